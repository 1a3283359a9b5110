package com.ibm.team.repository.provision.internal;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.Platform;

/**
 * The application modes can be configured using system properties or the
 * <code>com.ibm.team.jfs.app.appMode</code> extension point. Values contributed via the
 * extension point take precedence over the system properties.
 * <br>
 * Invoking determineAppMode will read the values from the extension points and system properties.
 */
public class AppMode {

    private static final String APP_TRANSITION_MODE_ENABLED_PROP_NAME = "com.ibm.team.jfs.app.transition.mode.enabled"; //$NON-NLS-1$
    private static final String USE_DELEGATED_AUTHENTICATION_PROP_NAME = "com.ibm.team.repository.servlet.useDelegatedAuthentication"; //$NON-NLS-1$
    private static final String OIDC_ENABLED_PROP_NAME = "com.ibm.team.repository.oidc.enabled"; //NON-NLS
    private static final String APP_MODE_EXTENSION_POINT_ID = "com.ibm.team.jfs.app.appMode"; //$NON-NLS-1$
    private static final String TRANSITIONING_ATTR_NAME = "transitioningToJAF"; //$NON-NLS-1$
    private static final String DELEGATING_AUTH_ATTR_NAME = "delegatingAuthentication"; //$NON-NLS-1$
    private static final String OIDC_ENABLED_ATTR_NAME = "oidcEnabled"; //$NON-NLS-1$
    private static final String MULTIPLE_EXTENSION_CONTRIBUTIONS_MSG = "More than one contribution to the \"{0}\" extension point defines a value for the \"{1}\" attribute"; //$NON-NLS-1$

    private static final Log LOG = LogFactory.getLog(AppMode.class);

    /**
     * These three values are recomputed whenever appMode extensions are added or removed, so they
     * can change after construction; volatile, since the registry's thread writes them.
     */
    private volatile boolean delegatingAuthentication;
    private volatile boolean transitioningToJAF;
    private volatile boolean oidcEnabled;
    private final String context;

    /**
     * Package-private; use getConfiguredAppMode, which also computes the initial values.
     */
    AppMode(String context) {
        this.context = context;
    }

    public boolean isDelegatingAuthentication() {
        return delegatingAuthentication;
    }

    public boolean isTransitioningToJAF() {
        return transitioningToJAF;
    }

    public boolean isOidcEnabled() {
        return oidcEnabled;
    }

    @Override
    public String toString() {
        return String.format("application mode: delegatingAuth=%s, transitioningToJAF=%s, oidcEnabled=%s", //$NON-NLS-1$
                        Boolean.toString(delegatingAuthentication), Boolean.toString(transitioningToJAF), Boolean.toString(oidcEnabled));
    }

    /**
     * Read the application mode configuration settings from the system properties and the appMode extension
     * points and return the application mode based on those settings.
     *
     * @return non-null instance
     */
    public static AppMode getConfiguredAppMode(String context) {
        AppMode appMode = new AppMode(context);
        appMode.determineAppMode();

        // listen for any application modes contributed via the extension point
        IRegistryEventListener listener = new AppModeExtensionListener(appMode);
        // Later contributions and removals re-run determineAppMode on this same instance.
        Platform.getExtensionRegistry().addListener(listener, APP_MODE_EXTENSION_POINT_ID);

        return appMode;
    }

    /**
     * Read the application mode configuration settings from the system properties and the appMode extension
     * points and set the appropriate attributes accordingly.
     *
     * @throws RuntimeException if more than one extension contributes a value for the same attribute
     */
    private void determineAppMode() {
        // A null value means no extension has set this attribute yet. This is how duplicate
        // contributions are detected.
        String delegatingAuthValue = null;
        String transitionModeValue = null;
        String oidcEnabledValue = null;

        // retrieve the app mode contributions. If multiple extensions contribute an attribute, that is an error
        IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(APP_MODE_EXTENSION_POINT_ID);
        if (configElements != null && configElements.length != 0) {
            // Each element may set any subset of the attributes. The same attribute set by two
            // elements throws, even if both give the same value.
            for (IConfigurationElement configElement : configElements) {
                String value = configElement.getAttribute(DELEGATING_AUTH_ATTR_NAME);
                if (value != null) {
                    if (delegatingAuthValue != null) {
                        throw new RuntimeException(MessageFormat.format(MULTIPLE_EXTENSION_CONTRIBUTIONS_MSG, APP_MODE_EXTENSION_POINT_ID, DELEGATING_AUTH_ATTR_NAME));
                    }
                    delegatingAuthValue = value;
                }

                value = configElement.getAttribute(TRANSITIONING_ATTR_NAME);
                if (value != null) {
                    if (transitionModeValue != null) {
                        throw new RuntimeException(MessageFormat.format(MULTIPLE_EXTENSION_CONTRIBUTIONS_MSG, APP_MODE_EXTENSION_POINT_ID, TRANSITIONING_ATTR_NAME));
                    }
                    transitionModeValue = value;
                }

                value = configElement.getAttribute(OIDC_ENABLED_ATTR_NAME);
                if (value != null) {
                    if (oidcEnabledValue != null) {
                        throw new RuntimeException(MessageFormat.format(MULTIPLE_EXTENSION_CONTRIBUTIONS_MSG, APP_MODE_EXTENSION_POINT_ID, OIDC_ENABLED_ATTR_NAME));
                    }
                    oidcEnabledValue = value;
                }
            }
        }

        // fall back to the system properties for values not contributed via the extension point
        if (delegatingAuthValue == null) {
            delegatingAuthValue = System.getProperty(USE_DELEGATED_AUTHENTICATION_PROP_NAME);
        }

        if (transitionModeValue == null) {
            transitionModeValue = System.getProperty(APP_TRANSITION_MODE_ENABLED_PROP_NAME);
        }

        if (oidcEnabledValue == null) {
            oidcEnabledValue = System.getProperty(OIDC_ENABLED_PROP_NAME);
        }

        // parseBoolean is true only for "true", ignoring case. Null, "yes" or "1" all give false.
        delegatingAuthentication = Boolean.parseBoolean(delegatingAuthValue);
        transitioningToJAF = Boolean.parseBoolean(transitionModeValue);
        oidcEnabled = Boolean.parseBoolean(oidcEnabledValue);
        if(LOG.isDebugEnabled()) {
        	// A null context is logged as "unknown".
        	LOG.debug(String.format("[%s] setting %s", (context == null ? "unknown" : context),toString())); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Recomputes all three modes when extensions change. Extension point changes are ignored.
     */
    private static class AppModeExtensionListener implements IRegistryEventListener {

        private final AppMode appMode;

        public AppModeExtensionListener(AppMode appMode) {
            this.appMode = appMode;
        }

        public void added(IExtension[] extensions) {
            // If a duplicate contribution is added at run time, this throws from the registry
            // callback. The fields keep their old values, because they are assigned only after the
            // loop.
            appMode.determineAppMode();
        }

        public void removed(IExtension[] extensions) {
            appMode.determineAppMode();
        }

        public void added(IExtensionPoint[] extensionPoints) {
            // do nothing
        }

        public void removed(IExtensionPoint[] extensionPoints) {
            // do nothing
        }
    }
}
