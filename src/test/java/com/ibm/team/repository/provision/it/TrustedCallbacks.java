package com.ibm.team.repository.provision.it;

import com.ibm.team.repository.provision.ITrustedCallbackService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of a test bundle that registers an ITrustedCallbackService trusting the URLs of
 * http://trusted.example/ alone.
 */
public class TrustedCallbacks implements BundleActivator, ITrustedCallbackService {

	public boolean isTrustedCallbackUrl(String url) {
		return url.startsWith("http://trusted.example/");
	}

	public void start(BundleContext context) {
		context.registerService(ITrustedCallbackService.class.getName(), this, null);
	}

	public void stop(BundleContext context) {
	}
}
