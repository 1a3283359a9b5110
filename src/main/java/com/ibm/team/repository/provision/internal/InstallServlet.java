package com.ibm.team.repository.provision.internal;

import com.ibm.team.repository.provision.IProvisionService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * <code>InstallServlet</code> executes the profile provisioning for a server instance.
 *
 * The {@link org.osgi.service.http.HttpService} is used on successful completion of the
 * profile provision to free the setup alias (if one is configured).
 *
 */
public class InstallServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String PROFILE_FILENAME = "profile.filename"; //$NON-NLS-1$
	private static final String JAZZ_INSTALL_CONTEXT_PATH = "jazzinstall"; //$NON-NLS-1$
	private static final String FEATURE_ID_PROPERTY_NAME = "featureid"; //$NON-NLS-1$
	private static final String URL_PROPERTY_NAME = "url"; //$NON-NLS-1$
	private static final String UPDATE_SITE_DIR_NAME = "update-site";  //$NON-NLS-1$
	private static final String INSTALL_BEAN_NAME = "installResults"; //$NON-NLS-1$
	private static final String PROVISION_PROFILE_NAME = "profile.ini"; //$NON-NLS-1$
	private static final String PROVISION_PROFILES_DIRECTORY = "provision_profiles"; //$NON-NLS-1$
	private static final String SETUP_ALIAS_PROPERTY_NAME = "setupAlias"; //$NON-NLS-1$
	private IProvisionService provisionService = null;
	private HttpService httpService = null;
	private BundleContext bundleContext = null;

	public InstallServlet(IProvisionService provisionService, HttpService httpService, BundleContext bundleContext) {
		this.provisionService = provisionService;
		this.httpService = httpService;
		this.bundleContext = bundleContext;
	}

	/**
	 * This method is called whenever an HTTP request is received by the servlet associated
	 * with this object.
	 *
	 * If the jazzinstall context provides an update site, the profiles are taken from the
	 * request path info or from the profile.ini of that context. Otherwise the profile
	 * library is read from
	 *
	 * ${JAZZ_HOME}/${contextPath}/provision_profiles
	 *
	 * Each line in this file ending in ".ini" names a profile property file, relative to
	 * this file, that should be loaded.
	 *
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String isCompletelyDisabledProperty =
							System.getProperty("com.ibm.team.repository.provision.internal.InstallServlet.completelyDisabled", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		if(Boolean.parseBoolean(isCompletelyDisabledProperty)) {
			// If the install servlet has been disabled via this property, return
			// a forbidden error regardless of the content of the request
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		String contextPath = request.getContextPath();
		String setupAlias = null;

		synchronized (this) {
			// Multipart requests are rejected with HTTP 403
			if(ServletFileUpload.isMultipartContent(request)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}


			// Bean to tabulate the results of the installation
			InstallBean installBean = new InstallBean();

			List<Properties> profileList = null;

			ServletContext jazzInstallContext = getServletContext().getContext("/" + JAZZ_INSTALL_CONTEXT_PATH); //$NON-NLS-1$
			if (jazzInstallContext != null &&
				jazzInstallContext.getResource("/" + UPDATE_SITE_DIR_NAME + "/site.xml") != null) { //$NON-NLS-1$ //$NON-NLS-2$
				URL logConfigURL = new URL(request.getScheme(), request.getLocalName(), request.getLocalPort(),
						"/" + JAZZ_INSTALL_CONTEXT_PATH + contextPath + '/' + "log4j.properties"); //$NON-NLS-1$ //$NON-NLS-2$
				// Configure the logger
				setupLogger(logConfigURL, contextPath);

				URL profileFileURL = new URL(request.getScheme(), request.getLocalName(), request.getLocalPort(),
						"/" + JAZZ_INSTALL_CONTEXT_PATH + contextPath + '/' + PROVISION_PROFILE_NAME); //$NON-NLS-1$

				String urlFeatureId = request.getPathInfo(); //if path info is specified explicitly then it takes precedence.
				if (urlFeatureId != null) {
					if (urlFeatureId.charAt(0) == '/') {
						urlFeatureId = urlFeatureId.substring(1);
					}
					profileList = new ArrayList<Properties>();
					Properties props = new Properties();
					props.setProperty(URL_PROPERTY_NAME, new URL(request.getScheme(), request.getLocalName(),
							request.getLocalPort(), "/" + JAZZ_INSTALL_CONTEXT_PATH + '/' + UPDATE_SITE_DIR_NAME).toExternalForm()); //$NON-NLS-1$
					props.setProperty(FEATURE_ID_PROPERTY_NAME, urlFeatureId);
					props.setProperty(PROFILE_FILENAME, profileFileURL.toExternalForm());
					profileList.add(props);
				} else {
					// Read the feature ids from the profile file of the jazzinstall context.
					Properties profileProperties =	new Properties();
					InputStream is = null;
					try {
						is = profileFileURL.openStream();
						profileProperties.load(is);
						String featureIds = profileProperties.getProperty(FEATURE_ID_PROPERTY_NAME);
						if (featureIds != null) {
							profileList = new ArrayList<Properties>();
							StringTokenizer st = new StringTokenizer(featureIds, ","); //$NON-NLS-1$
							while (st.hasMoreTokens()) {
								String featureId = st.nextToken();
								Properties props = new Properties();
								props.setProperty(URL_PROPERTY_NAME, new URL(request.getScheme(), request.getLocalName(),
										request.getLocalPort(), "/" + JAZZ_INSTALL_CONTEXT_PATH + '/' + UPDATE_SITE_DIR_NAME).toExternalForm()); //$NON-NLS-1$
								props.setProperty(FEATURE_ID_PROPERTY_NAME, featureId);
								props.setProperty(PROFILE_FILENAME, profileFileURL.toExternalForm());
								profileList.add(props);
							}
						}
						setupAlias = profileProperties.getProperty(SETUP_ALIAS_PROPERTY_NAME);
					} catch (IOException e) {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						installBean.setFailed(true);
						installBean.setStackTrace(sw.toString());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				}
			} else {
				// Look for property files in the profile library
				String profileBaseURL = System.getProperty("JAZZ_HOME"); //$NON-NLS-1$
				if (profileBaseURL != null) {
					if (contextPath.equals("")) { //$NON-NLS-1$
						contextPath = "/"; //$NON-NLS-1$
					}
					// Get the list of profiles to load from the associated JAZZ_HOME
					List<String> profileFileNameList = new ArrayList<String>();
					URL profileURL = null;

					try {
						profileURL = new URL(profileBaseURL + contextPath + '/' + PROVISION_PROFILES_DIRECTORY);
					} catch (MalformedURLException e) {
						// JAZZ_HOME may be a plain path rather than a URL
						profileURL = new URL("file:///" + profileBaseURL + contextPath + '/' + PROVISION_PROFILES_DIRECTORY); //$NON-NLS-1$
					}

					URL logConfigURL = new URL(profileURL.getProtocol(), profileURL.getHost(), (profileURL.getFile() + "/log4j.properties")); 	 	 //$NON-NLS-1$
					// Configure the logger
					setupLogger(logConfigURL, contextPath);

					InputStream is = null;
					try {
						is = profileURL.openStream();
						//Read list of profile property file filenames from the library.
						BufferedReader r = new BufferedReader(new InputStreamReader(is));
						String s = null;
						while ((s = r.readLine()) != null) {
							if(s.endsWith(".ini"))  { //$NON-NLS-1$
								profileFileNameList.add(s);
							}
						}

						// Get the list of profiles to install
						profileList = getProfiles(profileURL.toExternalForm(), profileFileNameList);

					} catch (IOException e) {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						installBean.setFailed(true);
						installBean.setStackTrace(sw.toString());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				}
			}
			if(profileList != null && !installBean.isFailed()) {
				// Check if one of the profile property files defines the setup alias
				Iterator<Properties> itr = profileList.iterator();
				while(itr.hasNext()) {
					Properties p = itr.next();
					if(p.containsKey(SETUP_ALIAS_PROPERTY_NAME)) {
						setupAlias = p.getProperty(SETUP_ALIAS_PROPERTY_NAME);
						break;
					}
				}

				boolean successful = provisionService.installFromProfiles(profileList);
				// On successful installation, register and then unregister the setup alias
				// so that it is freed
				if(successful && setupAlias != null) {
					try {
						httpService.registerResources(setupAlias, "", null); //$NON-NLS-1$
						httpService.unregister(setupAlias);
						// No redirect to the alias is needed afterwards
						setupAlias = null;
					} catch (NamespaceException e) {
						//ignore
					}
				}
				installBean.setLog(provisionService.getInstallLog());
			}
			request.setAttribute(INSTALL_BEAN_NAME, installBean);
			// Redirect to the setup alias if it is still set
			if(setupAlias != null) {
				response.sendRedirect(request.getContextPath() + setupAlias);
			}
		}
	}

	/**
	 *
	 * Extract useful properties from a given URL for an ini file.
	 *
	 * @param baseURL The URL that the profileList entries should be associated with.
	 * @param profileList A list of paths relative to the baseURL describing ini files that should be loaded.
	 * @return A List of Properties created by loading the contents of the ini file located relative to the baseURL
	 *
	 * @throws IOException
	 */
	private List<Properties> getProfiles(String baseURL, List<String> profileList) throws IOException {
		List<Properties> profiles = new ArrayList<Properties>();
		Iterator<String> itr = profileList.iterator();
		while(itr.hasNext()) {
			String profileFileName = itr.next();
			Properties profileProperties = new Properties();
			InputStream is = null;
			try {
				URL url = new URL(baseURL + '/' + profileFileName);
				is = url.openStream();
				profileProperties.load(is);
				profileProperties.setProperty(PROFILE_FILENAME, baseURL + '/' + profileFileName);
				profiles.add(profileProperties);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(IOException e) {
						//ignore
					}
				}
			}
		}
		return profiles;
	}

	/**
	 * If no log4j.properties exists in the bundle data area, this method configures log4j
	 * using the properties located at the specified logConfigURL, or default properties
	 * derived from the given contextPath if those cannot be read, and stores them there.
	 * @param logConfigURL
	 * @param contextPath
	 */
	private void setupLogger(URL logConfigURL, String contextPath) {
		File logConfigFile = bundleContext.getDataFile("log4j.properties");  //$NON-NLS-1$
		if (!logConfigFile.exists())
		{
			InputStream is = null;
			Properties loggingProperties = new Properties();
			try {
				is = logConfigURL.openStream();
				loggingProperties.load(is);
			} catch (IOException e) {
				loggingProperties.setProperty("log4j.rootLogger", "WARN, file");  //$NON-NLS-1$   //$NON-NLS-2$
				loggingProperties.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");  //$NON-NLS-1$   //$NON-NLS-2$
				loggingProperties.setProperty("log4j.appender.file.File", (contextPath.startsWith("/") ? contextPath.substring(1) : contextPath) + ".log"); //$NON-NLS-1$   //$NON-NLS-2$
				loggingProperties.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout"); //$NON-NLS-1$   //$NON-NLS-2$
				loggingProperties.setProperty("log4j.appender.file.layout.ConversionPattern", "%d{ABSOLUTE} [%t] %5p %-50.50c  - %m%n");  //$NON-NLS-1$   //$NON-NLS-2$
			} finally {
				if (is != null) {
					try
					{
						is.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
			PropertyConfigurator.configure(loggingProperties);
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(logConfigFile));
				loggingProperties.store(os, "log4j.properties for Jazz WAR [" + contextPath + "]"); //$NON-NLS-1$   //$NON-NLS-2$
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}
}
