package com.ibm.team.repository.provision.internal;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * This class listens to bundles changed and
 * provides a method to wait for all tracked bundles to be active.
 * 
 */
public class BundleStateTracker {

	/**
	 * Comma-separated bundle symbolic names. If the property is set, it replaces the defaults
	 * entirely.
	 */
	private static final String BUNDLES_TO_SKIP_PROPERTY_NAME = "com.ibm.team.repository.provision.internal.BundleStateTracker.bundlesToSkip";

	//Default symbolic names of bundles that are not waited for
	private static final String DEFAULT_BUNDLES_TO_SKIP = "com.ibm.team.repotools.commands.remote," +
														 "com.ibm.team.repotools.commands.remote.stats," +
														 "com.ibm.team.repotools.commands.discovery," +
														 "com.ibm.team.scm.repotools," +
														 "com.ibm.rdm.fronting.server.repotools";
	
	private final List<String> bundlesToSkip;
	private final Set<Bundle> bundles;
	private final BundleListener listener;
	private static final long MAX_WAIT_MS = 60000;
	
	public BundleStateTracker() {
		this.bundles = new HashSet<Bundle>(250); //expect this to be a big list
		this.listener = createBundleListener();
		this.bundlesToSkip = new LinkedList<String>();
		// Blank entries are dropped, e.g. " a, ,b " gives [a, b].
		String skipSpec = System.getProperty(BUNDLES_TO_SKIP_PROPERTY_NAME, DEFAULT_BUNDLES_TO_SKIP);
		String[] bundlesToSkipArray = skipSpec.split(",");
		for (String bundleToSkip : bundlesToSkipArray) {
			String trimmed = bundleToSkip.trim();
			if (trimmed.length() > 0) {
				this.bundlesToSkip.add(trimmed);
			}
		}
	}
	
	private BundleListener createBundleListener() {
		return new BundleListener() {
			public void bundleChanged(BundleEvent event) {
				doBundleChanged(event);
			}
		};
	}
	
	public void start(BundleContext context) {
		context.addBundleListener(this.listener);
	}
	
	public void stop(BundleContext context) {
		//remove the listener to prevent memory leaks
		context.removeBundleListener(this.listener);
	}
	
	/**
	 * Each event that leaves a bundle ready adds one permit, waking a waiter to re-check. Permits
	 * that pile up while no one waits only cause extra loop passes.
	 */
	protected void doBundleChanged(BundleEvent event) {
		if (isBundleReady(event.getBundle())) {
			sem.release();
		}
	}
	
	/**
	 * A bundle is ready if it is ACTIVE, or if it is RESOLVED and has no Bundle-Activator, since
	 * it then has nothing to start. STARTING, or RESOLVED with an activator, is not ready.
	 */
	private boolean isBundleReady (Bundle b) {
		//first test whether bundle has been started
		int state = b.getState();
		if (state == Bundle.ACTIVE) {
			return true;
		}
		//otherwise determine if it is a real bundle. To do that we check whether it
		//has an Activator
		Dictionary headers = b.getHeaders();
		boolean hasActivator = (headers.get("Bundle-Activator") != null);
		if (! hasActivator && state == Bundle.RESOLVED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fragments are never tracked.
	 */
	public void addBundleToTracker(Bundle bundle) {
		if (! bundleShouldBeTracked(bundle)) {
			return;
		}
		synchronized(this.bundles) {
			this.bundles.add(bundle);
		}
	}
	
	private boolean bundleShouldBeTracked(Bundle bundle) {
		if (isFragment(bundle)) {
			return false;
		}
		return true;
	}
	
	private boolean isFragment(Bundle bundle) {
		Dictionary headers = bundle.getHeaders();
		if (headers.get("Fragment-Host") != null) {
			//we never want to cause the frameworks to wait for fragments to start
			//as a matter of fact, these are 'phantom' bundles and in general
			//we shouldn't even be aware of them (since they have no state)
			return true;
		}
		return false;
	}
	
	/**
	 * Returns normally after at most 60 s even if bundles are still not ready. Every exit releases
	 * a permit so that another thread waiting here also wakes and re-checks.
	 */
	public void waitForAllTrackedBundlesStarted() throws InterruptedException {
		long maxWaitTimeout = System.currentTimeMillis()+MAX_WAIT_MS;
		while (System.currentTimeMillis() < maxWaitTimeout) {
			
			if (allAreStarted()) {
				this.sem.release();
				return;
			}
			
			// Remaining time is recomputed after each wakeup, so the total wait never exceeds 60
			// s. For example, after 45 s the next wait is at most 15 s.
			long waitPeriod = maxWaitTimeout-System.currentTimeMillis();
			if (waitPeriod <= 0) {
				this.sem.release();
				return;//must exit because we waited 60s
			}
			//now wait for going through the for loop after a release
			this.sem.tryAcquire(waitPeriod, TimeUnit.MILLISECONDS);//this way we won't block forever
		}
		this.sem.release();//we have exited because we waited 60s
		return;		
	}
	
	//semaphore that is released on every bundle changed event that makes a bundle ready
	private final Semaphore sem = new Semaphore(0);
	
	private boolean allAreStarted() {
		// Same lock as addBundleToTracker, so the set is not changed during iteration.
		synchronized(this.bundles) {
			for (Bundle b : this.bundles) {
				// A bundle removed since it was tracked has nothing left to start.
				if (b.getState() == Bundle.UNINSTALLED || bundleDoesNotHaveToStart(b)) {
					continue;
				}
				//every other bundle needs to be active
				if (!isBundleReady(b)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The skip list always wins. In resolve-only mode, only bundles in the must-be-started set are
	 * required.
	 */
	private boolean bundleDoesNotHaveToStart( Bundle b) {
		if (this.bundlesToSkip.contains(b.getSymbolicName())) {
			return true;
		}
		if (! ProvisionService.isResolveOnlyPropertySet()) {
			//if resolve-only mode isn't enabled, then this doesn't apply
			return false;
		}
		
		//if symbolic name is in the set, return false otherwise true
		if (ProvisionService.getSymbolicNamesOfBundlesThatMustBeStarted().contains(b.getSymbolicName())) {
			return false;
		}
		//if we get here, then we were in resolve-only mode with a resolve-set, but it didn't match:
		return true;
	}
	
}
