// Sign-in stand-in: the servlet container did the sign-in for this project; the OSGi HttpService
// does none. This plain stand-in is not a sign-in service.
package stubs.signin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.Filter;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.PrototypeServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the {@link SignInFilter} as an HTTP whiteboard filter on the HttpService's servlets,
 * with the users of the file named by the setting "stubs.signin.users". The HttpService gives
 * each registration its own context, and each context needs its own filter, so the service is a
 * prototype.
 */
public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		Hashtable<String,Object> properties = new Hashtable<String,Object>();
		properties.put("osgi.http.whiteboard.filter.pattern", "/*");
		properties.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.httpservice=*)");
		final Properties users = new Properties();
		String usersFile = context.getProperty("stubs.signin.users");
		if (usersFile != null) {
			InputStream in = new FileInputStream(usersFile);
			try {
				users.load(in);
			} finally {
				in.close();
			}
		}
		context.registerService(Filter.class.getName(), new PrototypeServiceFactory<Filter>() {
			public Filter getService(Bundle bundle, ServiceRegistration<Filter> registration) {
				return new SignInFilter(users);
			}

			public void ungetService(Bundle bundle, ServiceRegistration<Filter> registration, Filter filter) {
			}
		}, properties);
	}

	public void stop(BundleContext context) throws Exception {
	}
}
