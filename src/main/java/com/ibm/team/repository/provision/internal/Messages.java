package com.ibm.team.repository.provision.internal;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * The server's own messages, for logs and exceptions, from messages.properties beside this class.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.repository.provision.internal.messages"; //$NON-NLS-1$
	private static final String MISSING_KEY = "!{0}!"; //$NON-NLS-1$

	/**
	 * A missing key yields a marked "!key!" string instead of an exception.
	 */
	public static String getServerString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, Locale.ROOT, Messages.class.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return NLS.bind(MISSING_KEY, key);
		}
	}

	private Messages() {
	}
}
