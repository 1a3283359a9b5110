/*
 * Bundle activator that tracks the PackageAdmin, StartLevel and HttpService services, creates and
 * registers the provision service once both PackageAdmin and StartLevel are known, and then mounts
 * the admin, auth and identity servlets on each tracked HttpService that does not have them yet.
 * The tracker callbacks drive all of this: addingService records each service as it arrives and
 * then retries the pending registrations, so the services can appear in any order. The
 * servletsRegistered map records, for each HttpService, whether the servlets are mounted.
 * removedService undoes the provision service or the servlets when a dependency leaves.
 */
package com.ibm.team.repository.provision.internal;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.internal.auth.AuthServlet;
import com.ibm.team.repository.provision.internal.auth.AuthenticatedIdentityServlet;
import com.ibm.team.repository.provision2.ProvisionRestService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.startlevel.StartLevel;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.xml.sax.SAXException;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	
	private final static String AUTH_ALIAS = "/auth";
	private final static String ADMIN_CMD_ALIAS = "/admin/cmd";
	private final static String IS_COMPONENT_INSTALLED_ALIAS = "/admin/isComponentInstalled";
	private final static String LOG_CONFIG_FILENAME = "log4j.properties"; //$NON-NLS-1$
	
	/**
	 * Each of these aliases gets its own AuthenticatedIdentityServlet instance, and each one is
	 * unregistered separately in unregisterServlets.
	 */
	private final static String[] IDENTITY_SERVLET_PATHS = {"/authenticated/identity", "/team/authenticated/identity", "/secure/authenticated/identity"};	

	private static Log logger = LogFactory.getLog(Activator.class);
	
	private ProvisionService provisionService = null;
	private ServiceTracker packageAdminTracker = null;
	private ServiceTracker startLevelTracker = null;
	private PackageAdmin packageAdmin = null;
	private BundleContext context = null;
	private StartLevel startLevel = null;

	private ServiceTracker httpServiceTracker = null;
	private BundleStateTracker bundleStateTracker = null;
	/**
	 * FALSE means the HttpService has been seen but nothing is mounted on it yet, and TRUE means
	 * registerServlets has run for it. The entry is removed when its servlets are unregistered.
	 */
	private Map<HttpService, Boolean> servletsRegistered = new HashMap<HttpService, Boolean>();
	private ServiceRegistration provisionServiceRegistration;

	public void start(BundleContext context) throws Exception {
		this.context = context;
		
		//need to set up logger so we can log info in the start method
		setupLogger();
		
		this.packageAdminTracker = new ServiceTracker(context, PackageAdmin.class.getName(), this);
		this.packageAdminTracker.open();
		
		this.startLevelTracker = new ServiceTracker(context, StartLevel.class.getName(), this);
		this.startLevelTracker.open();
		
		this.httpServiceTracker = new ServiceTracker(context, HttpService.class.getName(), this);
		this.httpServiceTracker.open();
		
		// The bundle listener is added last, after all three trackers are open; stop removes it
		// first.
		getBundleStateTracker().start(context);
	}

	public void stop(BundleContext context) throws Exception {
		getBundleStateTracker().stop(context);
		this.packageAdminTracker.close();
		this.startLevelTracker.close();
		this.httpServiceTracker.close();
	}
	
	/**
	 * Synchronized lazy creation keeps a single tracker instance, which is shared with the
	 * ProvisionService built in registerProvisionService.
	 */
	public synchronized BundleStateTracker getBundleStateTracker() {
		if (this.bundleStateTracker == null) {
			this.bundleStateTracker = new BundleStateTracker();
		}
		return this.bundleStateTracker;
	}

	/**
	 * Only the first PackageAdmin and the first StartLevel are kept, and later ones are tracked
	 * but ignored. Returning the service object makes the tracker track it, and the same object
	 * comes back in removedService.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = this.context.getService(reference);
		if (service instanceof HttpService) {
			if (!this.servletsRegistered.containsKey(service)) {
				this.servletsRegistered.put((HttpService) service, Boolean.FALSE);
			}
		} else if (service instanceof PackageAdmin && this.packageAdmin==null) {
			this.packageAdmin = (PackageAdmin) service;
		} else if (service instanceof StartLevel && this.startLevel==null) {
			this.startLevel = (StartLevel) service;
		}
		
		// This runs again on every added service, so whichever of PackageAdmin and StartLevel
		// arrives second triggers registration. Further calls return at once because
		// provisionService is already set.
		if ((this.packageAdmin != null) && (this.startLevel != null)) {
			try {
				registerProvisionService();
			} catch (IOException e) {
				logger.error("Failed to register Provision Service", e);
			} catch (SAXException e) {
				logger.error("Failed to register Provision Service", e);
			}
		}

		if ((this.packageAdmin != null) && (this.startLevel != null)) {
			// Servlets wait until both services are present because they are built with the
			// provision service and packageAdmin. For example, if HttpService arrives first, its
			// entry stays FALSE, and it is mounted when StartLevel later completes the pair.
			ensureAllServeltsRegistered();
		}

		return service;
	}

	private void ensureAllServeltsRegistered() {
		for (Map.Entry<HttpService, Boolean> registered : this.servletsRegistered.entrySet()) {
			if (Boolean.FALSE.equals(registered.getValue())) {
				registerServlets(registered.getKey());
			}
		}
	}

	/**
	 * The method is idempotent: a second call returns without creating another service or
	 * registration.
	 */
	private void registerProvisionService() throws IOException, SAXException {

		if (this.provisionService != null) {
			return;
		}
				
		this.provisionService = new ProvisionService(this.context, this.packageAdmin, this.startLevel, getBundleStateTracker());
		this.provisionServiceRegistration = this.context.registerService(IProvisionService.class.getName(), this.provisionService, null);
	}
	
	/**
	 * The OSGi registration is withdrawn before the service object is stopped. The null check
	 * turns a second call, made when the other dependency is also removed, into a no-op.
	 */
	private void unregisterProvisionService() {
		if (this.provisionServiceRegistration == null) {
			return;
		}
		
		this.provisionServiceRegistration.unregister();
		this.provisionServiceRegistration = null;

		this.provisionService.stop();
		this.provisionService = null;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof PackageAdmin && this.packageAdmin != null) {
			unregisterProvisionService();
			this.packageAdmin = null;
		}
		if (service instanceof StartLevel && this.startLevel != null) {
			unregisterProvisionService();
			this.startLevel = null;
		}
		if (service instanceof HttpService) {
			unregisterServlets((HttpService) service);
		}
	}
		
	/**
	 * The entry becomes TRUE even if an alias fails with NamespaceException or ServletException,
	 * so ensureAllServeltsRegistered does not retry this HttpService.
	 */
	private void registerServlets(HttpService httpService) {
		if (Boolean.TRUE.equals(this.servletsRegistered.get(httpService))) {
			return;
		}		
		
		// registers servlets with the runtime
		try {
			ProvisionRestServlet restServlet = new ProvisionRestServlet(this.provisionService,this.context, this.packageAdmin);
			httpService.registerServlet(ADMIN_CMD_ALIAS, restServlet, null, null);
			
			AuthServlet authServlet = new AuthServlet();
			httpService.registerServlet(AUTH_ALIAS, authServlet, null, null);
			
			IsComponentInstalledServlet isComponentInstalledServlet = new IsComponentInstalledServlet(this.provisionService);
			httpService.registerServlet(IS_COMPONENT_INSTALLED_ALIAS, isComponentInstalledServlet, null, null);
			
			// This registration has its own try block, so a failure while building or mounting
			// ProvisionRestService is logged and the identity servlets are still registered.
			try {
				ProvisionRestService provisionRestService = new ProvisionRestService(this.provisionService, this.context, this.packageAdmin);
				httpService.registerServlet("/admin/provision", provisionRestService, null, null);
			} catch (Exception e) {
				logger.error("Failed to register ProvisionRestService", e);
			}
						
			for (String path : IDENTITY_SERVLET_PATHS) {
				AuthenticatedIdentityServlet identityServlet = new AuthenticatedIdentityServlet();
				httpService.registerServlet(path, identityServlet, null, null);
			}
			
		} catch (NamespaceException e) {
			logger.error("Failed to register an Admin Servlet", e);
		} catch (ServletException e) {
			logger.error("Failed to register an Admin Servlet", e);
		}
		this.servletsRegistered.put(httpService, Boolean.TRUE);		
	}
	
	/**
	 * Only an HttpService marked TRUE is touched. Removing its entry means that if the same
	 * service is added again, it starts over as FALSE.
	 */
	private void unregisterServlets(HttpService httpService) {
		if (!Boolean.TRUE.equals(this.servletsRegistered.get(httpService))) {
			return;
		}		
		
		httpService.unregister(ADMIN_CMD_ALIAS);
		httpService.unregister(AUTH_ALIAS);
		httpService.unregister(IS_COMPONENT_INSTALLED_ALIAS);
		for (String path : IDENTITY_SERVLET_PATHS) {
			httpService.unregister(path);
		}
		httpService.unregister("/admin/provision");
		this.servletsRegistered.remove(httpService);
	}
	
	/**
	 * Locates and configures the logger.
	 */
	private void setupLogger() {
		// Obtain a handle to the configuration file.
		File logConfigFile = this.context.getDataFile(LOG_CONFIG_FILENAME);
		// Logging is configured only when the file exists in the bundle's data area. If loading
		// fails partway, configure is still called with whatever properties were read.
		if (logConfigFile.exists()) {
			InputStream is = null;
			Properties loggingProperties = new Properties();
			try {
				is = new BufferedInputStream(new FileInputStream(logConfigFile));
				loggingProperties.load(is);
			} catch (IOException e) {
				// The stack trace goes to standard error because logging has not been configured
				// yet at this point.
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ie) {
						// closing quietly
					}
					is = null;
				}
			}
			// configure logging with the selected configuration file contents.
			PropertyConfigurator.configure(loggingProperties);
		}
	}

}
