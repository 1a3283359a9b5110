package com.ibm.team.repository.provision;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/*
 * Helper to get the context name from the JazzServlet and ContextNameCallback.
 * The servlet bridge classes are looked up reflectively so that there is no
 * direct dependency on the ServletBridge; if they do not exist, the helper
 * simply returns null from its calls.
 */
public class ContextNameCallbackHelper {

	private static Log s_logger = LogFactory.getLog(ContextNameCallbackHelper.class);
	
	private Object callback;
	private Class callbackClass;
	
	public static final String JAZZ_SERVLET_CLASS_NAME = "com.ibm.team.repository.server.servletbridge.JazzServlet";
	private static final String GET_CALLBACK_METHOD_NAME = "getCallback";
	public static final String CONTEXT_NAME_CALLBACK_CLASS_NAME = "com.ibm.team.repository.server.servletbridge.ContextNameCallback";
	private static final String GET_CONTEXT_PATH_METHOD_NAME = "getContextPath";
	private static final String SIGNAL_PROVISION_COMPLETE_METHOD_NAME = "signalProvisionComplete";
	private static final String STOP_WAITING_FOR_CONTEXT_PATH_ON_DEACTIVATION_METHOD_NAME = "stopWaitingForContextPathOnDeactivation";
	private static final String HAS_BRIDGE_SERVLET_BEEN_DESTROYED_METHOD_NAME = "hasBridgeServletBeenDestroyed";
	private static final String ERROR_READING_CONTEXT_ROOT_MESSAGE = "Error retrieving contextRoot";
	
	public ContextNameCallbackHelper(BundleContext context) {
		try {
			// Classes are loaded through the OSGi system bundle, so only classes visible
			// to it are found. If either class is missing, the fields stay null and every call on
			// this helper returns null.
			Class servletClass = context.getBundle(Constants.SYSTEM_BUNDLE_ID).loadClass(JAZZ_SERVLET_CLASS_NAME);
			Method getCallbackMethod = servletClass.getMethod(GET_CALLBACK_METHOD_NAME);
			// getCallback is called as a static method, so the target is null.
			this.callback = getCallbackMethod.invoke(null);
			// callback is set before this line, so if this lookup fails callback is non-null but
			// callbackClass is null; invoke still returns null.
			this.callbackClass = context.getBundle(Constants.SYSTEM_BUNDLE_ID).loadClass(CONTEXT_NAME_CALLBACK_CLASS_NAME);
			
		} catch (NoClassDefFoundError e) {
			s_logger.debug(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
	    } catch (ClassNotFoundException e) {
			s_logger.debug(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (SecurityException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (NoSuchMethodException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (IllegalArgumentException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (IllegalAccessException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (InvocationTargetException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		}
	}
	
	/**
	 * Takes already loaded classes instead of searching the system bundle. callbackClass is stored only if
	 * getCallback succeeded.
	 */
	public ContextNameCallbackHelper(Class servletClass, Class callbackClass) {
		try {
			
			Method getCallbackMethod = servletClass.getMethod(GET_CALLBACK_METHOD_NAME);
			this.callback = getCallbackMethod.invoke(null);
			this.callbackClass = callbackClass;
			
		} catch (NoClassDefFoundError e) {
			s_logger.debug(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (SecurityException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (NoSuchMethodException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (IllegalArgumentException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (IllegalAccessException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (InvocationTargetException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} 
	}
	
	public String getContextPathFromServletCallback() {
		// Null when the bridge is absent or the call failed. The callback's getContextPath must
		// return a String, or this cast throws.
		return (String)invoke(GET_CONTEXT_PATH_METHOD_NAME);
	}
	
	public void signalProvisionComplete() {
		invoke(SIGNAL_PROVISION_COMPLETE_METHOD_NAME);
	}
	
	public void stopWaitingForContextPathOnDeactivation() {
		invoke(STOP_WAITING_FOR_CONTEXT_PATH_ON_DEACTIVATION_METHOD_NAME);
	}
	
	public Boolean hasBridgeServletBeenDestroyed() {
		// May be null when the bridge is absent, so callers must not unbox the result directly.
		return (Boolean)invoke(HAS_BRIDGE_SERVLET_BEEN_DESTROYED_METHOD_NAME);
	}
	
	private Object invoke(String methodName) {
		// A null field means the constructor's lookup failed. Each call then quietly does nothing
		// and returns null.
		if (this.callbackClass == null || this.callback == null) {
			return null;
		}
		
		try {
			// The method is looked up by name on every call. It must be public and take no
			// arguments.
			Method invokedMethod = this.callbackClass.getMethod(methodName);
			return invokedMethod.invoke(this.callback);
				
		} catch (NoSuchMethodException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (IllegalArgumentException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (IllegalAccessException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} catch (InvocationTargetException e) {
			s_logger.warn(ERROR_READING_CONTEXT_ROOT_MESSAGE, e);
		} 
		return null;
	}
	
	
}
