/*
 * Looks up localized client message strings in a properties bundle for the locales an HTTP request
 * accepts, falling back to English. Bundles are loaded through a LocaleLookupClassLoader wrapping
 * the receiver's class loader, kept one per loader in a shared cache. A missing key or bundle
 * yields a marked string instead of an exception.
 */
package com.ibm.team.repository.provision.internal;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.osgi.util.NLS;

public class ClientMessages {

	private static final String MISSING_BUNDLE = "!Missing bundle {0}!";
	private static final String MISSING_KEY = "!{0}!";
	private static final String BUNDLE_NAME = "com.ibm.team.repository.provision.internal.clientmessages"; //$NON-NLS-1$
	/**
	 * Weak keys let an entry be dropped once its class loader is no longer referenced elsewhere.
	 */
	private static Map<ClassLoader, LocaleLookupClassLoader> cache = new WeakHashMap<ClassLoader, LocaleLookupClassLoader>();

    private static Class<?> getClass(Object object) {
    	Class<?> clazz;
    	if (object instanceof Class) {
    		clazz = (Class<?>) object;
    	} else {
        	clazz = object.getClass();
    	}
    	return clazz;
    }
    
	private static ClassLoader getClassLoader(Object object) {
    	Class<?> clazz = getClass(object);
		ClassLoader classLoader = clazz.getClassLoader();
		// WeakHashMap is not thread-safe, so every read and insert holds the map's lock.
		synchronized (cache) {
			LocaleLookupClassLoader result = cache.get(classLoader);
			if (result == null) {
				result = new LocaleLookupClassLoader(classLoader);
				cache.put(classLoader, result);
			}
			return result;
		}
	}

	private static String getEnglishString(Object receiver, String bundleName, String key) {
        ClassLoader classLoader = getClassLoader(receiver);
    	String message;
		try {
			// Through the wrapping loader, a missing "_en.properties" resolves to the base
			// ".properties" file.
			ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader);
			message = getMessage(key, resourceBundle);
		} catch (MissingResourceException e) {
			message = getMissingBundleMessage(bundleName);
		}
		return message;
	}

    private static String getMessage(String key, ResourceBundle resourceBundle) {
        String message;
        try {
        	message = resourceBundle.getString(key);
        } catch (MissingResourceException e){
        	// For example, key "title" yields "!title!".
        	message = NLS.bind(MISSING_KEY, key); //return a marked string
        }
		return message;
	}
	
	private static String getMissingBundleMessage(String bundleName) {
		String message = NLS.bind(MISSING_BUNDLE, bundleName);
		return message;
	}
	
	public static String getString(String key, HttpServletRequest request) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null"); //$NON-NLS-1$
        }
    	Enumeration<Locale> locales = request.getLocales();
        String message = getString(ClientMessages.class, BUNDLE_NAME, key, locales);
        return message;
    }

    private static String getString(Object receiver, String bundleName, String key, Enumeration<Locale> locales) {
	    String message = null;
	    ClassLoader classLoader = getClassLoader(receiver);
	    ResourceBundle resourceBundle = null;
        try {
        	// Since getMessage returns a marked string rather than null, the loop ends after the
        	// first locale; only an empty enumeration leaves message null.
        	while (message == null && locales.hasMoreElements()) {
            	Locale locale = locales.nextElement();
    			resourceBundle = ResourceBundle.getBundle(bundleName, locale, classLoader);
                message = getMessage(key, resourceBundle);
        	}
        } catch (MissingResourceException e){
        	message = getMissingBundleMessage(bundleName);
        }
        if (message == null) {
        	message = getEnglishString(receiver, bundleName, key);
        }
		return message;
    }

    /**
     * Only static methods are offered, so no instances are created.
     */
    private ClientMessages() {
	}
}
