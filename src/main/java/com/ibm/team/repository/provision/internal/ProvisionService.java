/*
 * Provisions OSGi bundles from an update site and keeps a record of which features are installed.
 * connect parses the site's site.xml into maps of available features and categories.
 * installFeature then installs a feature's plugin bundles, recursively installing the features
 * that provide its missing plugins, its feature dependencies and its included features, and it
 * rolls back its own bundles on failure. The installed-feature map is loaded from features.ser
 * when the service is built and written back by stop(). Profile installs repeat connect, install
 * and disconnect for each profile file, retry failed profiles while others still succeed, then
 * validate dependencies and start bundles, appending progress to install.log. Most operations are
 * synchronized on the service, so the connection fields and the installed map are shared under one
 * lock.
 */
package com.ibm.team.repository.provision.internal;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.xml.SiteXMLParser;
import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.DescriptorType;
import com.ibm.team.repository.provision.model.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.startlevel.StartLevel;
import org.xml.sax.SAXException;

/**
 * Suppresses deprecation warnings for the PackageAdmin and StartLevel services, which are used
 * throughout.
 */
@SuppressWarnings("deprecation")
public class ProvisionService implements IProvisionService {
	
	/**
	 * A single class-wide logger; progress messages are also written separately to the caller's
	 * writer or to install.log.
	 */
	private static Log logger = LogFactory.getLog(ProvisionService.class);
	
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * Keys read from each profile property file: url and featureid are required, while userid and
	 * password are optional credentials for the update site.
	 */
	private static final String FEATUREID = "featureid"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	private static final String USERID = "userid"; //$NON-NLS-1$
	private static final String URL = "url";//$NON-NLS-1$
	/**
	 * Name of the append-mode text log kept in the bundle's private data area, shared by every
	 * profile and connect-and-install run.
	 */
	private static final String INSTALL_LOG = "install.log"; //$NON-NLS-1$
	/**
	 * Prefix used to install a plugin by reference from a workspace directory instead of streaming
	 * a jar from the update site.
	 */
	private static final String REFERENCE_FILE_PREFIX = "reference:file:"; //$NON-NLS-1$
	private static final String JAR_SUFFIX = ".jar"; //$NON-NLS-1$
	private static final String PLUGINS = "/plugins/"; //$NON-NLS-1$
	private static final String SITE_XML = "/site.xml"; //$NON-NLS-1$
	/**
	 * Data-area file holding the serialized installed-feature map, read by the constructor and
	 * rewritten by stop().
	 */
	private static final String FEATURES_SER = "features.ser"; //$NON-NLS-1$
	/**
	 * System property naming a workspace directory; when set, plugins are first looked up there as
	 * directories named by their symbolic id.
	 */
	private static final String WORKSPACE_LOC = "com.ibm.team.repository.provision.workspaceLoc"; //$NON-NLS-1$
	private static final String LINE_SEPARATOR_PROPERTY = "line.separator"; //$NON-NLS-1$
	/**
	 * Key added to every loaded profile to record the file it came from, so error messages can
	 * name that file.
	 */
	private static final String PROFILE_FILENAME = "profile.filename"; //$NON-NLS-1$
	
	/**
	 * Localized message templates; placeholders such as {0} are filled in with NLS.bind at each
	 * use.
	 */
	private static final String FAILED_TO_CONNECT = Messages.getServerString("ProvisionService.failed.to.connect"); //$NON-NLS-1$
	private static final String NOT_CONNECTED = Messages.getServerString("ProvisionService.not.connected"); //$NON-NLS-1$
	private static final String UNABLE_TO_FIND_FEATURE = Messages.getServerString("ProvisionService.unable.to.find.feature"); //$NON-NLS-1$
	private static final String CATEGORY_NOT_FOUND = Messages.getServerString("ProvisionService.category.not.found"); //$NON-NLS-1$
	private static final String FEATURE_ALREADY_INSTALLED = Messages.getServerString("ProvisionService.feature.already.installed"); //$NON-NLS-1$
	private static final String INSTALLING_FEATURE = Messages.getServerString("ProvisionService.installing.feature"); //$NON-NLS-1$		
	private static final String INSTALLING_FEATURE_NEEDED_DEPENDENCY = Messages.getServerString("ProvisionService.installing.feature.because.of.dependency"); //$NON-NLS-1$
	private static final String DEPENDENCY_BUNDLE_NOT_INSTALLED = Messages.getServerString("ProvisionService.dependency.bundle.not.installed"); //$NON-NLS-1$
	private static final String DEPENDENCY_BUNDLE_NOT_ACTIVE = Messages.getServerString("ProvisionService.dependency.bundle.not.active"); //$NON-NLS-1$
	private static final String DEPENDENCY_FEATURE_NOT_FOUND = Messages.getServerString("ProvisionService.dependency.feature.not.found"); //$NON-NLS-1$
	private static final String DEPENDENCY_FEATURE_NOT_INSTALLED = Messages.getServerString("ProvisionService.dependency.feature.not.installed"); //$NON-NLS-1$
	private static final String INSTALLING_BUNDLE = Messages.getServerString("ProvisionService.installing.bundle"); //$NON-NLS-1$
	private static final String FAILED_TO_INSTALL_BUNDLE = Messages.getServerString("ProvisionService.failed.to.install.bundle"); //$NON-NLS-1$
	private static final String BUNDLE_ALREADY_INSTALLED = Messages.getServerString("ProvisionService.bundle.already.installed"); //$NON-NLS-1$
	private static final String STARTING_BUNDLE = Messages.getServerString("ProvisionService.starting.bundle"); //$NON-NLS-1$
	private static final String FAILED_TO_START_BUNDLE = Messages.getServerString("ProvisionService.failed.to.start.bundle"); //$NON-NLS-1$
	private static final String PLUGIN_LIST_NOT_FOUND = Messages.getServerString("ProvisionService.plugin.list.for"); //$NON-NLS-1$
	private static final String UNINSTALLING_BUNDLE = Messages.getServerString("ProvisionService.uninstalling.bundle"); //$NON-NLS-1$
	private static final String FAILED_TO_UNINSTALL_BUNDLE = Messages.getServerString("ProvisionService.failed.to.uninstall.bundle"); //$NON-NLS-1$
	private static final String REMOVING_FEATURE = Messages.getServerString("ProvisionService.removing.bundle"); //$NON-NLS-1$
	private static final String FEATURE_NOT_INSTALLED = Messages.getServerString("ProvisionService.feature.not.installed"); //$NON-NLS-1$
	private static final String FAILED_TO_WRITE_SERIALIZED_FILE = Messages.getServerString("ProvisionService.failed.to.write.ser.file"); //$NON-NLS-1$
	private static final String PROFILE_INSTALL = Messages.getServerString("ProvisionService.profile.install"); //$NON-NLS-1$
	private static final String CONNECT_INSTALL= Messages.getServerString("ProvisionService.connect.install"); //$NON-NLS-1$
	private static final String FETURE_INSTALLED= Messages.getServerString("ProvisionService.feature.installed"); //$NON-NLS-1$
	private static final String PROFILE_DOES_NOT_CONTAIN = Messages.getServerString("ProvisionService.install.profile.missing.info"); //$NON-NLS-1$
	private static final String FAILED_TO_LOAD_PROPERTIES = Messages.getServerString("ProvisionService.failed.to.load.properties.from.profile"); //$NON-NLS-1$
	private static final String FAILED_TO_INSTALL_PROFILE_FEATURE = Messages.getServerString("ProvisionService.failed.to.install.profile.feature"); //$NON-NLS-1$
	private static final String FAILED_TO_START_FEATURE_BUNDLES = Messages.getServerString("ProvisionService.failed.to.start.feature.bundles"); //$NON-NLS-1$
	private static final String FAILED_TO_DISCONNECT_FROM_UPDATE_SITE = Messages.getServerString("ProvisionService.failed.to.disconnect.from.update.site");  //$NON-NLS-1$
	private static final String FAILED_TO_READ_INSTALL_LOG = Messages.getServerString("ProvisionService.failed.to.read.install.log");  //$NON-NLS-1$
	private static final String BUNDLE_ALREADY_ACTIVE = Messages.getServerString("ProvisionService.bundle.is.already.active"); //$NON-NLS-1$
	private static final String CONNECTED_TO = Messages.getServerString("ProvisionService.connected.to"); //$NON-NLS-1$
	private static final String DISCONNECTED_FROM = Messages.getServerString("ProvisionService.disconnected.from"); //$NON-NLS-1$
	private static final String PROFILE_PATH_DOES_NOT_EXIST =  Messages.getServerString("ProvisionService.profile.path.does.not.exist"); //$NON-NLS-1$
	private static final String PROFILE_PATH_INVALID_SYNTAX =  Messages.getServerString("ProvisionService.profile.path.invalid.syntax"); //$NON-NLS-1$
	private static final String PROFILE_PATH_NOT_FILE_SYNTAX = Messages.getServerString("ProvisionService.profile.path.not.file.syntax"); //$NON-NLS-1$
	private static final String PROFILE_PATH_GENERIC_ERROR = Messages.getServerString("ProvisionService.profile.path.generic.error"); //$NON-NLS-1$
	private static final String PROFILE_PATH_NOT_SET = Messages.getServerString("ProvisionService.profile.path.not.set"); //$NON-NLS-1$
	private static final String PROFILE_PATH_MUST_BE_DIR =  Messages.getServerString("ProvisionService.profile.path.must.be.directory"); //$NON-NLS-1$
	private static final String NO_PROFILES_FOUND =  Messages.getServerString("ProvisionService.profile.no.profiles.found"); //$NON-NLS-1$
	private static final String FAILED_TO_LOCATE_AVAILABLE_FEATURE =  Messages.getServerString("ProvisionService.failed.to.locate.available.feature"); //$NON-NLS-1$
	private static final String FAILED_TO_RESOLVE_BUNDLE = Messages.getServerString("ProvisionService.failed.to.resolve.bundle"); //$NON-NLS-1$

	/**
	 * Joins a feature id and version into map keys, e.g. id "org.x" and version "1.0" give
	 * "org.x_1.0".
	 */
	private static final char UNDERSCORE = '_';
	private static final char SPACE = ' ';
	
	/**
	 * Boolean system property; when true, startFeatureBundles only resolves bundles and starts
	 * just those in the must-start set.
	 */
	private static final String BUNDLE_RESOLVE_ONLY_PROPERTY =
		"com.ibm.team.repository.provision.bundle.resolve.only"; //$NON-NLS-1$
	/**
	 * Comma-separated list of extra symbolic names that are added to the must-start set used in
	 * resolve-only mode.
	 */
	private static final String BUNDLE_EARLY_START_PROPERTY =
		"com.ibm.team.repository.provision.bundle.early.start"; //$NON-NLS-1$

	/**
	 * This property can be set to define the context path to be used by
	 * getContextConfigurationUrl().  The system property will take
	 * priority over any context path set via setContextPath().
	 */
	private static final String CONTEXT_PATH_PROPERTY =
		"com.ibm.team.repository.provision.context.path"; //$NON-NLS-1$

	
	/**
	 * Zero-length arrays passed to toArray as type templates; toArray allocates a correctly sized
	 * array when the collection is non-empty.
	 */
	private static final Feature[] EMPTY_FEATURE_ARR = new Feature[0];
	private static final Category[] EMPTY_CATEGORY_ARR = new Category[0];

	private final BundleContext bundleContext;
	/**
	 * Available features of the connected site, looked up by id_version keys; null means not
	 * connected, and that is how the query methods detect the state.
	 */
	private Map<String, Feature> featureMap = null;
	/**
	 * Categories of the connected site by name; null while disconnected.
	 */
	private Map<String, Category> categoryMap = null;
	/**
	 * Installed features keyed by id_version; never null after construction, and persisted by
	 * stop() so it survives restarts.
	 */
	private Map<String, Feature> installedFeatures = null;
	/**
	 * Base URL of the connected site after relative-file fixup; plugin jar URLs and site.xml are
	 * built from it.
	 */
	private URL updateSiteURL = null;
	private PackageAdmin packageAdmin = null;
	/**
	 * The authenticator that connect installed as the JVM-wide default; kept so that disconnect
	 * resets the default only when this service set it.
	 */
	private JazzAdminAuthenticator jazzAdminAuthenticator = null;
	/**
	 * Context path normalized to have a leading and a trailing slash, or null when unset.
	 */
	private String contextPath = null;
	/**
	 * Receives each bundle that installFeature installs; the wait action of a profile install
	 * blocks on it.
	 */
	@SuppressWarnings("restriction")
	private BundleStateTracker tracker = null;

	/**
	 * Sets the initial start level and loads the installed-feature record. Reading features.ser is
	 * wrapped so that any failure, such as a corrupt file or an unknown class, is logged and
	 * replaced by an empty map rather than thrown.
	 */
	@SuppressWarnings("restriction")
	public ProvisionService(BundleContext bundleContext, PackageAdmin packageAdmin, StartLevel startLevel, BundleStateTracker tracker) throws IOException, SAXException {
		this.bundleContext = bundleContext;
		this.packageAdmin = packageAdmin;
		// Bundles installed after this call, including those installed by installFeature, get
		// start level 5.
		startLevel.setInitialBundleStartLevel(5);
		this.tracker = tracker;
		
		ObjectInputStream ois = null;
		try {
			// getDataFile resolves the name inside this bundle's private storage area, so the
			// record is per bundle.
			File featuresFile = bundleContext.getDataFile(FEATURES_SER);
			if (featuresFile.exists()) {
				ois = new ObjectInputStream(new FileInputStream(featuresFile));
				// Unchecked cast: the file contains whatever stop() serialized, which is the
				// installed-feature map.
				installedFeatures = (Map<String, Feature>) ois.readObject();
			} else {
				installedFeatures = new TreeMap<String, Feature>();
			}
		} catch (Exception e) {
			logger.error("Failed to read installed features serialized file", e); //$NON-NLS-1$
			installedFeatures = new TreeMap<String, Feature>();
		} finally {
			if (ois != null) {
				// A close failure is ignored because the map has already been read.
				try { ois.close(); } catch (IOException e) {}
			}
		}
	}
	
	/**
	 * If passed a relative file scheme URL, convert it into an absolute
	 * URL by sticking the current "JAZZ_HOME" path on the front.
	 * 
	 * If "JAZZ_HOME" is not set or is not a file: URL, if the input URL
	 * isn't a file: URL, has a host part, or already has an absolute
	 * path, then return it unchanged.
	 */
	private URL fixupRelativeFileUrl(URL in) throws MalformedURLException {
		String bootstrap = getBootstrapBaseUrl();
		if (bootstrap == null) {
			// A missing JAZZ_HOME is not an error here; the message goes to both the logger and
			// install.log and the URL is used as given.
			String message = NLS.bind(PROFILE_PATH_NOT_SET, "JAZZ_HOME"); //$NON-NLS-1$
			logger.info(message);
			writeToInstallLog(message);
			return in;
		}
		// JAZZ_HOME must parse as a URL; otherwise MalformedURLException propagates, and connect
		// reports it as a failure to connect.
		URL bootstrapUrl = new URL(bootstrap);
		if (!bootstrapUrl.getProtocol().equals("file")) return in; //$NON-NLS-1$
		if (!in.getProtocol().equals("file")) return in; //$NON-NLS-1$
		// A file URL with a host part is treated as already located and left alone.
		if ((in.getHost() != null) && (in.getHost().length() > 0)) {
			return in;
		}
		String filePathStr = in.getPath();
		File filePath = new File(filePathStr); // assumes there's no query string or ref part
		if (filePath.isAbsolute()) return in;
		// Example: JAZZ_HOME "file:/opt/s" and input "file:conf/site" have an empty host and the
		// relative path "conf/site", giving "file:/opt/s/conf/site".
		return new URL(bootstrap+"/" + in.getFile()); //$NON-NLS-1$
	}

	// (non-Javadoc)
	// @see com.ibm.team.repository.provision.IProvisionService#connect(java.lang.String, java.lang.String, java.lang.String)
	public synchronized void connect(String url, String userid, String password) throws ProvisionException {
		// Only a non-blank userid installs credentials; they become the process-wide default for
		// every URL connection until disconnect clears them.
		if (userid != null && userid.trim().length()>0) {
			jazzAdminAuthenticator = new JazzAdminAuthenticator(userid, password);
			Authenticator.setDefault(jazzAdminAuthenticator);
		}

		try {
			// featureMap is reset before parsing, so if fetching or parsing fails it stays an
			// empty non-null map while categoryMap keeps its previous value.
			featureMap = new TreeMap<String, Feature>();
			updateSiteURL = fixupRelativeFileUrl(new URL(url));
			
			SiteXMLParser siteXmlParser = new SiteXMLParser(updateSiteURL);
			siteXmlParser.parse(new URL(updateSiteURL.toString() + SITE_XML));
			
			featureMap = siteXmlParser.getFeatureMap();
			categoryMap = siteXmlParser.getCategoryMap();
			String message = NLS.bind(CONNECTED_TO, updateSiteURL.toExternalForm());
			logger.info(message);
		} catch (MalformedURLException e) {
			// Malformed URLs, XML errors and I/O errors are all reported the same way, with the
			// original URL string and the cause attached.
			String message = NLS.bind(FAILED_TO_CONNECT, url); 
			logger.error(message, e);
			throw new ProvisionException(message, e);
		} catch (SAXException e) {
			String message = NLS.bind(FAILED_TO_CONNECT, url); 
			logger.error(message, e);
			throw new ProvisionException(message, e);
		} catch (IOException e) {
			String message = NLS.bind(FAILED_TO_CONNECT, url); 
			logger.error(message, e);
			throw new ProvisionException(message, e);
		} 
		//this will succeed or throw an exception
	}

	/**
	 * Clears the connection fields so that the available-list queries throw NOT_CONNECTED again;
	 * the installed-feature map is not touched.
	 */
	public synchronized void disconnect() throws ProvisionException {
		if (updateSiteURL != null) {
			String message = NLS.bind(DISCONNECTED_FROM, updateSiteURL.toExternalForm());
			logger.info(message);
		}

		featureMap = null;
		categoryMap = null;
		updateSiteURL = null;
		// The default Authenticator is reset only when connect installed one for this service.
		if (jazzAdminAuthenticator != null) {
			Authenticator.setDefault(null);
			jazzAdminAuthenticator = null;
		}
	}
	
	/**
	 * Returns null while disconnected; otherwise the fixed-up site URL, not the string given to
	 * connect.
	 */
	public synchronized String getConnectionURL() {
		String connectionURL = null;
		if (updateSiteURL != null) {
			connectionURL = updateSiteURL.toString();
		}
		return connectionURL;
	}

	/**
	 * Array order follows the TreeMap keys, i.e. id_version strings sorted lexically.
	 */
	public synchronized Feature[] getAvailableFeatureList() throws ProvisionException{
		if (featureMap == null) {
			throw new ProvisionException(NOT_CONNECTED);
		}
		return featureMap.values().toArray(EMPTY_FEATURE_ARR);
	}

	/**
	 * Example: featureId "org.x" and version "1.0" look up the key "org.x_1.0"; a missing key is
	 * logged and thrown.
	 */
	public synchronized Descriptor[] getAvailablePluginList(String featureId, String version) throws ProvisionException {
		if (featureMap == null) {
			throw new ProvisionException(NOT_CONNECTED);
		}
		Feature feature = featureMap.get(featureId + UNDERSCORE + version);
		if (feature == null) {
			String message = NLS.bind(UNABLE_TO_FIND_FEATURE, featureId + UNDERSCORE + version);
			logger.error(message);
			throw new ProvisionException(message);
		}		
		return feature.getPlugins();
	}

	/**
	 * Works without a connection because it reads only the persisted installed map.
	 */
	public synchronized Feature[] getInstalledFeatureList() throws ProvisionException {
		return installedFeatures.values().toArray(EMPTY_FEATURE_ARR);
	}

	/**
	 * Uses the same id_version key as the available lookup, but against installed features, so it
	 * needs no connection.
	 */
	public synchronized Descriptor[] getInstalledPluginList(String featureId, String version) throws ProvisionException {
		Feature feature = installedFeatures.get(featureId + UNDERSCORE + version);
		if (feature == null) {
			String message = NLS.bind(UNABLE_TO_FIND_FEATURE, featureId + UNDERSCORE + version);
			logger.error(message);
			throw new ProvisionException(message);
		}		
		return feature.getPlugins();
	}

	public synchronized Category[] getAvailableCategoryList() throws ProvisionException {
		if (categoryMap == null) {
			throw new ProvisionException(NOT_CONNECTED);
		}		
				
		return categoryMap.values().toArray(EMPTY_CATEGORY_ARR);
	}

	/**
	 * Result order follows the category's feature id list; each id is looked up directly in
	 * featureMap, so an id absent from it leaves a null element.
	 */
	public synchronized Feature[] getFeaturesForCategory(String categoryName)
			throws ProvisionException {
		if (categoryMap == null) {
			throw new ProvisionException(NOT_CONNECTED);
		}
		Category category = categoryMap.get(categoryName);
		if (category == null) {
			String message = NLS.bind(CATEGORY_NOT_FOUND, categoryName);
			logger.error(message);
			throw new ProvisionException(message);
		}
		String[] featuresIds = category.getFeatures();		
		Feature[] features = new Feature[featuresIds.length];
		for (int i = 0; i < featuresIds.length; i++) {
			features[i] = featureMap.get(featuresIds[i]);
		}
		return features;
	}

	// (non-Javadoc)
	// @see com.ibm.team.repository.provision.IProvisionService#installFeature(java.lang.String, java.lang.String, java.io.Writer, boolean, boolean)
	public synchronized Feature[] installFeature(String featureId, String version, Writer out, boolean start, boolean installDependencies) throws ProvisionException {
		try {
			return installFeature(featureId, version, out, start, installDependencies, true);
		} catch (ProvisionException e) {
			logProvisionException(e);
			throw e;
		}
	}
	
	/**
	 * Walks the cause chain so the innermost ProvisionException is logged first. Example: A caused
	 * by B caused by an IOException logs B with the IOException trace, then A's message.
	 */
	private void logProvisionException(ProvisionException exp) {
		Throwable cause = exp.getCause();
		if (cause == null) {
			logger.error(exp.getMessage());
		} else if (cause instanceof ProvisionException) {
			logProvisionException((ProvisionException) cause);
			logger.error(exp.getMessage());
		} else {
			logger.error(exp.getMessage(), cause);
		}
	}
	
	/**
	 * Installs one feature and returns the dependency features installed on the way, not the
	 * feature itself. Plugin dependencies are satisfied first by installing the smallest providing
	 * feature, then feature dependencies by id, then the feature's own plugins and included
	 * features. The feature is recorded only after all of that succeeds, and bundles installed by
	 * this invocation are uninstalled if it throws.
	 */
	protected synchronized Feature[] installFeature(String featureId, String version, Writer out, boolean start, boolean installDependencies, boolean failOnMissingDependency) throws ProvisionException {
		if (featureMap == null) {
			throw new ProvisionException(NOT_CONNECTED);
		}
		
		List<Feature> featuresInstalledList = new ArrayList<Feature>();
		
		PrintWriter pw = null;
		// A caller's PrintWriter is used directly; any other writer is wrapped, and a null writer
		// sends output to a discarded StringWriter.
		if (out != null) {
			if (out instanceof PrintWriter) {
				pw = (PrintWriter)out;
			} else {
				pw = new PrintWriter(out);		
			}
		} else {
			pw = new PrintWriter(new StringWriter());
		}
		
		// The check is by id only, so any installed version counts. With installDependencies,
		// which recursive dependency installs always pass, it quietly returns an empty result;
		// without it, it throws.
		if (isFeatureIdInstalled(featureId)) {
			String message = NLS.bind(FEATURE_ALREADY_INSTALLED, featureId);
			logger.info(message);
			if (!installDependencies) {
				throw new ProvisionException(message);
			} else {
				return new Feature[0];
			}
		}
		String message = NLS.bind(INSTALLING_FEATURE, featureId + UNDERSCORE + version);
		pw.println(message);
		logger.info(message);
		// The exact id_version must be on the connected site; otherwise the message is echoed and
		// thrown.
		Feature feature = featureMap.get(featureId + UNDERSCORE + version);
		if (feature == null) {
			message = NLS.bind(UNABLE_TO_FIND_FEATURE, featureId + UNDERSCORE + version);
			pw.println(message);
			throw new ProvisionException(message);
		}
		String[] pluginDependencies = feature.getPluginDependencies();
		for (int i = 0; i < pluginDependencies.length; i++) {
			// With a null version range, getBundles returns every installed bundle with that
			// symbolic name, or null when there is none.
			Bundle[] bundles = packageAdmin.getBundles(pluginDependencies[i], null);
			if (bundles == null) {
				// Candidates are every available feature whose plugin list contains the missing
				// bundle id.
				Set<Feature> featuresProvidingBundle = getFeaturesProvidingBundle(pluginDependencies[i]);
				// null when no feature provides the plugin, or each one needs a feature that is not available
				Feature availableFeature = findSmallestInstallableFeature(featuresProvidingBundle);
				if (availableFeature == null) {
					message = NLS.bind(DEPENDENCY_BUNDLE_NOT_INSTALLED, pluginDependencies[i]);
					pw.println(message);
					throw new ProvisionException(message);
				} else {
					// Without dependency installation the caller is told which feature would have
					// supplied the plugin, and the install stops.
					if (!installDependencies) {
						message = NLS.bind("The plugin {0} is required by feature {1} and the plugin is provided by feature {2}, but the plugin was not installed because dependency installation was not requested.", new Object[] {pluginDependencies[i], featureId, availableFeature.getId()});
						pw.println(message);
						throw new ProvisionException(message);
					} else {
						String reasonForInstallMessage = NLS.bind(INSTALLING_FEATURE_NEEDED_DEPENDENCY, new String[] {availableFeature.getId(), pluginDependencies[i], featureId});
						pw.println(reasonForInstallMessage);
						logger.info(reasonForInstallMessage);
						// The recursive install's own dependencies are added before the providing
						// feature, so the list follows completion order.
						Feature[] dependencyFeatures = installFeature(availableFeature.getId(), availableFeature.getVersion(), out, start, installDependencies, failOnMissingDependency);
						for (int j = 0; j < dependencyFeatures.length; j++) {
							featuresInstalledList.add(dependencyFeatures[j]);
						}
						featuresInstalledList.add(availableFeature);
					}
					// Queried again because the providing feature should have installed the
					// bundle; if it is still absent, the install fails.
					bundles = packageAdmin.getBundles(pluginDependencies[i], null);
					if (bundles == null) {
						message = NLS.bind("The feature {0} was installed to provide plugin {1}, but after installation the plugin was still not available.", availableFeature.getId(), pluginDependencies[i]);
						pw.println(message);
						throw new ProvisionException(message);
					}
				}
			} 
			// Only the first bundle with the name is checked; with start requested, every plugin
			// dependency must already be ACTIVE.
			if (bundles[0].getState() != Bundle.ACTIVE && start) {
				message = NLS.bind(DEPENDENCY_BUNDLE_NOT_ACTIVE, pluginDependencies[i]);
				pw.println(message);
				throw new ProvisionException(message);
			}
		}
		String[] featureDependencies = feature.getFeatureDependencies();
		// Dependencies are matched by id against installed features, ignoring version; the first
		// available feature with that id in sorted key order is chosen to install.
		for (int i = 0; i < featureDependencies.length; i++) {
			if (findFeature(featureDependencies[i]) == null) {
				if (installDependencies) {
					Feature availableFeature = null;
					for (Feature f : featureMap.values()) {
						if (f.getId().equals(featureDependencies[i])) {
							availableFeature = f;
							break;
						}
					}
					if (availableFeature != null) {
						Feature[] dependencyFeatures = installFeature(availableFeature.getId(), availableFeature.getVersion(), out, start, installDependencies, failOnMissingDependency);
						for (int j = 0; j < dependencyFeatures.length; j++) {
							featuresInstalledList.add(dependencyFeatures[j]);
						}
						featuresInstalledList.add(availableFeature);
					} else if (failOnMissingDependency) {		
						message = NLS.bind(DEPENDENCY_FEATURE_NOT_FOUND, featureId + UNDERSCORE + version, featureDependencies[i]);
						pw.println(message);
						throw new ProvisionException(message);
					}
				} else {
					message = NLS.bind(DEPENDENCY_FEATURE_NOT_INSTALLED, featureDependencies[i]);
					pw.println(message);
					throw new ProvisionException(message);
				}					
			}
		}
		// Holds only the bundles this invocation installed; whatever is still listed when the
		// finally block runs is uninstalled.
		List<Bundle> installedBundles = new ArrayList<Bundle>();
		try {
			Descriptor[] plugins = feature.getPlugins();
			if (plugins != null) {
				for (int i = 0; i < plugins.length; i++) {
					Descriptor descriptor = plugins[i];
					// Non-plugin descriptors are included features and are installed recursively
					// with the same flags; a failure there propagates and rolls back this call's
					// bundles.
					if (!descriptor.getType().equals(DescriptorType.pluginDescriptorType)) {
						Feature[] dependencyFeatures = installFeature(descriptor.getId(), descriptor.getVersion(), out, start, installDependencies, failOnMissingDependency);
						for (int j = 0; j < dependencyFeatures.length; j++) {
							featuresInstalledList.add(dependencyFeatures[j]);
						}
					} else {
						// A bundle already present under that symbolic name is reused and never
						// rolled back.
						Bundle[] bundles = packageAdmin.getBundles(descriptor.getId(), null);
						if (bundles == null) {
							InputStream is = null;
							try {
								URL pluginURL = null;
								String workspaceLoc = System.getProperty(WORKSPACE_LOC);
								if (workspaceLoc == null) {
									pluginURL = new URL(updateSiteURL.toString() + PLUGINS + descriptor.getId() + UNDERSCORE + descriptor.getVersion() + JAR_SUFFIX);
									is = pluginURL.openStream();
								}
								else {									
									// Backslashes are turned into forward slashes so a platform
									// path forms a valid URL; the trailing slash references the
									// plugin's directory.
									pluginURL = new URL(REFERENCE_FILE_PREFIX + workspaceLoc.replace('\\', '/') + '/' + descriptor.getId() + '/');
									try {
										is = pluginURL.openStream();
									} catch (IOException e) {
										// if a jar does not exist in the workspace, try to resolve against update site
										pluginURL = new URL(updateSiteURL.toString() + PLUGINS + descriptor.getId() + UNDERSCORE + descriptor.getVersion() + JAR_SUFFIX);
										is = pluginURL.openStream();										
									}	
								}								
								// Reports the URL that actually opened, which is either the
								// workspace reference or the site jar.
								message = NLS.bind(INSTALLING_BUNDLE, pluginURL);
								pw.println(message);
								logger.info(message);
								// The URL string is the bundle location and the opened stream
								// supplies its content.
								Bundle bundle = bundleContext.installBundle(pluginURL.toString(), is);
								// Tracked before being listed for rollback, so a later wait for
								// started bundles includes it.
								tracker.addBundleToTracker(bundle);
								installedBundles.add(bundle);
							} catch (BundleException e) {
								// The message always names the update-site jar URL, even when the
								// workspace location was tried.
								message = NLS.bind(FAILED_TO_INSTALL_BUNDLE, updateSiteURL.toString() + PLUGINS + descriptor.getId() + UNDERSCORE + descriptor.getVersion() + JAR_SUFFIX);
								pw.println(message);
								e.printStackTrace(pw);
								throw new ProvisionException(message, e);
							} catch (IOException e) {
								message = NLS.bind(FAILED_TO_INSTALL_BUNDLE, updateSiteURL.toString() + PLUGINS + descriptor.getId() + UNDERSCORE + descriptor.getVersion() + JAR_SUFFIX);
								pw.println(message);
								e.printStackTrace(pw);
								throw new ProvisionException(message, e);
							} finally {
								// The stream is closed only after installBundle has consumed it.
								if (is != null) {
									try { is.close(); } catch (IOException e) {}
								}
							}
						} else {
							message = NLS.bind(BUNDLE_ALREADY_INSTALLED, descriptor.getId());
							logger.info(message);
							pw.println(message);
						}
					}
				}
				// Bundles installed by this call are only resolved here, never started; the
				// boolean result is not used, and startFeatureBundles resolves again later.
				if (start) {
					int count = installedBundles.size();
					Bundle[] bundles = new Bundle[count];
					installedBundles.toArray(bundles);
					packageAdmin.resolveBundles(bundles);
				}
				pw.println();
				// installation succeeded, so the bundles are kept
				installedBundles.clear();
				// Recorded only after every plugin succeeded, so a failure leaves no record of the
				// feature.
				installedFeatures.put(featureId + UNDERSCORE + version, feature);
			} else {
				// A feature whose plugin list is null is treated as an error and nothing is
				// recorded.
				message = NLS.bind(PLUGIN_LIST_NOT_FOUND, featureId + UNDERSCORE + version);
				pw.println(message);
				throw new ProvisionException(message);
			}
		} finally {
			// roll back the bundles installed before a failure
			for (Bundle bundle : installedBundles) {
				try {
					message = NLS.bind(UNINSTALLING_BUNDLE, bundle.getSymbolicName());
					logger.info(message);
					pw.println(message);
					// Uninstalls in installation order; a failed uninstall is reported and the
					// loop moves on to the rest.
					bundle.uninstall();
				} catch (BundleException e) {
					message = NLS.bind(FAILED_TO_UNINSTALL_BUNDLE, bundle.getSymbolicName());
					logger.error(message, e);
					pw.println(message);
					e.printStackTrace(pw);
				}
			}
		}
		// Contains only dependency features; callers that list results do not see the requested
		// feature itself.
		Feature[] depedencyFeaturesInstalled = new Feature[featuresInstalledList.size()];
		depedencyFeaturesInstalled = featuresInstalledList.toArray(depedencyFeaturesInstalled);
		return depedencyFeaturesInstalled;
	}
	
	/**
	 * Returns the candidate needing the fewest distinct bundles, with ties kept by the first one
	 * in the set's iteration order. An empty set, or one where every candidate needs an
	 * unavailable feature, yields null because a size of MAX_VALUE is never less than the starting
	 * best.
	 */
	private Feature findSmallestInstallableFeature(Set<Feature> features) throws ProvisionException {
		int bestSize = Integer.MAX_VALUE;
		Feature bestFeature = null;		
		for (Feature feature : features) {
			// Passing the current best lets calculateFeatureSize stop counting as soon as a
			// candidate can no longer win.
			int size = calculateFeatureSize(bestSize, feature);
			if (size < bestSize) {
				bestSize = size;
				bestFeature = feature;
			}
		}
		return bestFeature;
	}
	
	/**
	 * Counts distinct bundle ids over the feature and its not-yet-installed feature dependencies.
	 * Example: F has plugins a and b, plugin dependency c, and depends on uninstalled G with
	 * plugins b and d; F gives 3, then G adds d for 4. With a bestSize of 3, the count stops at G
	 * and returns 4.
	 */
	private int calculateFeatureSize(final int bestSize, final Feature feature)
			throws ProvisionException {
		Feature currentFeature = feature;
		Set<String> bundleIds = new HashSet<String>();
		Set<String> featuresSearched = new HashSet<String>();
		Set<String> featuresToSearch = new HashSet<String>();
		do {
			featuresSearched.add(currentFeature.getId());
			for (Descriptor descriptor : currentFeature.getPlugins()) {
				bundleIds.add(descriptor.getId());
			}
			for (final String pluginId : currentFeature.getPluginDependencies()) {
				bundleIds.add(pluginId);
			}
			// A partial count already larger than the best is enough to reject the candidate, so
			// the walk stops early.
			if (bundleIds.size() > bestSize) {
				return bundleIds.size();
			}
			for (String featureId : currentFeature.getFeatureDependencies()) {
				featuresToSearch.add(featureId);
			}
			currentFeature = null;
			// Each id is removed when taken; ids already searched or already installed are dropped
			// without expanding, so installed features add nothing to the count.
			for (final Iterator<String> iter = featuresToSearch.iterator(); iter.hasNext();) {
				final String nextFeatureId = iter.next();
				iter.remove();
				if (!featuresSearched.contains(nextFeatureId) && findFeature(nextFeatureId) == null) {
					currentFeature = findAvailableFeature(nextFeatureId);
					if (currentFeature == null) {
						// A dependency feature missing from the site makes this candidate
						// impossible to install.
						return Integer.MAX_VALUE;
					}
					break;
				}
			}
		} while (currentFeature != null);
		return bundleIds.size();
	}

	/**
	 * Scans every available feature and adds each one at most once; it throws NOT_CONNECTED
	 * through getAvailableFeatureList when disconnected.
	 */
	private Set<Feature> getFeaturesProvidingBundle(String bundleId) throws ProvisionException {
		Set<Feature> providingFeatures = new HashSet<Feature>();
		for (Feature feature : getAvailableFeatureList()) {
			for (Descriptor pluginDescriptor : feature.getPlugins()) {
				if (bundleId.equals(pluginDescriptor.getId())) {
					providingFeatures.add(feature);
					break;
				}
			}
		}
		return providingFeatures;
	}

	/**
	 * Collects the not-yet-active bundles of an installed feature and its included features,
	 * refreshes packages for them, waits for the refresh, then starts them in collection order.
	 * The first start failure throws and leaves the remaining bundles unstarted.
	 */
	public synchronized Bundle[] startFeature(String featureId, String version) throws ProvisionException {
		List<Bundle> bundleList = new ArrayList<Bundle>();
		List<String> bundleIdList = new ArrayList<String>();
		internalStartFeature(featureId, version, bundleIdList, bundleList);
		Bundle[] bundles = new Bundle[bundleList.size()];
		bundles = bundleList.toArray(bundles);
		// The refresh runs on another thread; the bundles are started once it has ended.
		final CountDownLatch refreshed = new CountDownLatch(1);
		FrameworkListener listener = new FrameworkListener() {
			public void frameworkEvent(FrameworkEvent event) {
				if (event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
					refreshed.countDown();
				}
			}
		};
		// The listener is registered before the refresh is requested, so the PACKAGES_REFRESHED
		// event cannot be missed.
		bundleContext.addFrameworkListener(listener);
		packageAdmin.refreshPackages(bundles);
		try {
			// The timeout result is not checked; after 60 seconds the bundles are started whether
			// or not the refresh finished.
			refreshed.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and starting proceeds anyway.
			Thread.currentThread().interrupt();
		} finally {
			bundleContext.removeFrameworkListener(listener);
		}
		for (Bundle bundle : bundles) {
			try {
				bundle.start();
			} catch (BundleException e) {
				String message = NLS.bind(FAILED_TO_START_BUNDLE, bundle.getSymbolicName() + ' ' + bundle.getVersion());
				logger.error(message, e);
				throw new ProvisionException(message, e);
			}
		}
		return bundles;		
	}

	/**
	 * Collect the not yet active bundles of a feature and of any included
	 * features.  Track the bundle id's that may be included multiple times,
	 * which happens for included features.
	 */
	private void internalStartFeature(String featureId, String version, List<String> bundleIdList, List<Bundle> bundleList) throws ProvisionException {
		// Included features must be installed at exactly the referenced version, or
		// getInstalledPluginList throws and the whole start is aborted.
		Descriptor[] descriptors = getInstalledPluginList(featureId, version);
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getType().equals(DescriptorType.includesDescriptorType)) {
				internalStartFeature(descriptors[i].getId(), descriptors[i].getVersion(), bundleIdList, bundleList);
			} else {
				Bundle[] bundles = packageAdmin.getBundles(descriptors[i].getId(), null);
				if (bundles != null) {
					// Only the first bundle with the name is considered, and bundles not installed
					// at all are skipped.
					Bundle bundle = bundles[0];
					// Deduplication by symbolic name keeps a bundle shared by several included
					// features from being started twice.
					if (!bundleIdList.contains(bundle.getSymbolicName())) {
						if (bundle.getState() != Bundle.ACTIVE) {
							bundleList.add(bundle);
							bundleIdList.add(bundle.getSymbolicName());
						}
					}
				}
			}		
		}
	}

	/**
	 * Requires a connection, an installed feature with this id in any version, and the target
	 * version on the site. It then removes the installed version without its dependents and
	 * installs the new one with dependencies but without starting. If the install throws, the old
	 * version stays removed.
	 */
	public synchronized void updateFeature(String featureId, String version, Writer out) throws ProvisionException {
		if (featureMap == null) {
			throw new ProvisionException(NOT_CONNECTED);
		}
		Feature installed = findFeature(featureId);
		if (installed == null) {
			throw new ProvisionException(NLS.bind(FEATURE_NOT_INSTALLED, featureId));
		}
		if (!featureMap.containsKey(featureId + UNDERSCORE + version)) {
			throw new ProvisionException(NLS.bind(UNABLE_TO_FIND_FEATURE, featureId + UNDERSCORE + version));
		}
		removeFeature(featureId, installed.getVersion(), out, false);
		installFeature(featureId, version, out, false, true);
	}

	/**
	 * Removes an installed id_version, optionally removing dependents first, then uninstalls its
	 * plugin bundles in reverse order and recursively removes included features. A feature that is
	 * not installed at that exact version is logged and thrown.
	 */
	public synchronized void removeFeature(String featureId, String version, Writer out, boolean removeDependents) throws ProvisionException {
		PrintWriter pw = null;
		if (out != null) {
			if (out instanceof PrintWriter) {
				pw = (PrintWriter)out;
			} else {
				pw = new PrintWriter(out);		
			}
		} else {
			pw = new PrintWriter(new StringWriter());
		}
			
		if (isFeatureInstalled(featureId, version)) {
			// The feature's data is fetched by id, which returns the first installed feature with
			// that id.
			Feature feature = findFeature(featureId);
			if (feature == null) {
				String message = NLS.bind(UNABLE_TO_FIND_FEATURE, featureId + UNDERSCORE + version);
				logger.error(message);
				throw new ProvisionException(message);
			}
			
			// Dependents are installed features listing this id among their feature dependencies;
			// they are removed first and recursively, so none remains installed depending on it.
			if (removeDependents) {
				Feature[] dependentFeatures = findDependents(feature);
				for (int i = 0; i < dependentFeatures.length; i++) {
					if(isFeatureInstalled(dependentFeatures[i].getId(), dependentFeatures[i].getVersion())) {
						removeFeature(dependentFeatures[i].getId(), dependentFeatures[i].getVersion(), out, removeDependents);
					}
				}
			}
			
			String message = NLS.bind(REMOVING_FEATURE, featureId + UNDERSCORE + version);
			pw.println(message);
			logger.info(message);
			Descriptor[] plugins = feature.getPlugins();
			// Reverse order undoes the declaration order that installFeature followed.
			for (int i = plugins.length-1; i > -1; i--) {
				Descriptor descriptor = plugins[i];
				if (descriptor.getType().equals(DescriptorType.pluginDescriptorType)) {
					// The first bundle with the symbolic name is uninstalled whatever its version;
					// an absent bundle is skipped.
					Bundle[] bundles = packageAdmin.getBundles(descriptor.getId(), null);
					if (bundles != null) {
						try {
							message = NLS.bind(UNINSTALLING_BUNDLE, bundles[0].getSymbolicName());
							pw.println(message);
							logger.info(message);
							bundles[0].uninstall();								
						} catch (BundleException e) {
							message = NLS.bind(FAILED_TO_UNINSTALL_BUNDLE, bundles[0].getSymbolicName());
							logger.error(message, e);
							pw.println(message);
							e.printStackTrace(pw);
							// A failed uninstall aborts the removal, and the feature stays
							// recorded even though earlier bundles may already be gone.
							throw new ProvisionException(message, e);
						}
					} 
				} else if (descriptor.getType().equals(DescriptorType.includesDescriptorType)) {
					// Included features are removed only when installed at exactly the referenced
					// version.
					if (isFeatureInstalled(descriptor.getId(), descriptor.getVersion())) {
						removeFeature(descriptor.getId(), descriptor.getVersion(), out, removeDependents);
					}
				}
			}
			// Dropped from the record only after every bundle was handled.
			installedFeatures.remove(featureId + UNDERSCORE + version);
		} else {
			// feature not installed
			String message = NLS.bind(FEATURE_NOT_INSTALLED, featureId);
			logger.error(message);
			throw new ProvisionException(message);
		}
	}

	/**
	 * Overwrites features.ser with the current installed map so the constructor can restore it;
	 * any failure is logged and printed, not thrown.
	 */
	synchronized void stop() {		
		ObjectOutputStream oos = null;
		try {
			File featuresFile = bundleContext.getDataFile(FEATURES_SER);
			oos = new ObjectOutputStream(new FileOutputStream(featuresFile));
			oos.writeObject(installedFeatures);
		} catch (Exception e) {
			logger.error(FAILED_TO_WRITE_SERIALIZED_FILE, e);
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try { oos.close(); } catch (IOException e) {}
			}
		}		
	}

	/**
	 * Exact id_version match, unlike isFeatureIdInstalled, which accepts any version of the id.
	 */
	public synchronized boolean isFeatureInstalled(String featureId, String version) {
		return installedFeatures.containsKey(featureId + UNDERSCORE + version);
	}
	
	public synchronized boolean isFeatureIdInstalled(String featureId) {
		if (findFeature(featureId) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Answers every authentication request made through the default Authenticator with the fixed
	 * userid and password while it is installed.
	 */
	public class JazzAdminAuthenticator extends Authenticator {
		private String userid = null;
		private String password = null;
		public JazzAdminAuthenticator(String userid, String password) {
			this.userid = userid;
			this.password = password;
		}
		protected PasswordAuthentication getPasswordAuthentication() {
			// A null password is sent as an empty character array.
			return new PasswordAuthentication(userid, password == null ? new char[0] : password.toCharArray());
		}
	}

	
	/**
	 * Validate that the string is a valid URL, and that it is a
	 * file URL, and that it points to something that exists.  If
	 * the URL points to a directory, then return the full path to all
	 * the files directly in that directory.  If it points to a file,
	 * the files of its parent directory are returned.
	 * 
	 * Error messages will be written to the PrintWriter if anything
	 * is not valid.
	 * 
	 * @param filename the URL that points to a profile or a profiles directory
	 * @param pw the PrintWriter where errors can be written
	 * @return the full path to all the individual profiles files
	 */
	private String[] getProfileFilenames(String filename, PrintWriter pw) {
		// An empty array is returned on every failure path, and each problem is written to both
		// the logger and pw.
		String[] result = {};
		
		try {
			File file = null;
			
			try {
				URL url = new URL(filename);
				// A URL with another scheme is only warned about; file stays null, so the string
				// is then tried as a plain path.
				if (!url.getProtocol().equals("file")) { //$NON-NLS-1$
					String message = NLS.bind(PROFILE_PATH_NOT_FILE_SYNTAX, 
							filename, "JAZZ_HOME"); //$NON-NLS-1$
					logger.warn(message);
					pw.println(message);
				} else {
					try {
				    	// toURI followed by new File needs a hierarchical file URI; e.g.
				    	// "file:profiles" is opaque and fails with IllegalArgumentException.
				    	file = new File(url.toURI());
					} catch (URISyntaxException e) {
						String[] args = {filename, "JAZZ_HOME", e.getMessage()}; //$NON-NLS-1$
						String message = NLS.bind(PROFILE_PATH_INVALID_SYNTAX, args);
						logger.warn(message); 
						pw.println(message);
					} catch (IllegalArgumentException e) {
						String[] args = {filename, "JAZZ_HOME", e.getMessage()}; //$NON-NLS-1$
						String message = NLS.bind(PROFILE_PATH_INVALID_SYNTAX, args);
						logger.warn(message); 
						pw.println(message);
					}
				}				
			} catch (MalformedURLException e) {
				String[] args = {filename, "JAZZ_HOME", e.getMessage()}; //$NON-NLS-1$ 
				String message = NLS.bind(PROFILE_PATH_INVALID_SYNTAX, args);
				logger.warn(message); 
				pw.println(message);
			} 	
			
			// If the file still hasn't been initialized due to not
			// being in URL syntax still try to convert the string
			// to a file, just in case the user provided a plain
			// file path.
			if (file == null) {
				file = new File(filename);
			}
			if (file.exists()) {
				if (file.isFile()) {
					File parent = file.getParentFile();
					if (parent == null) {
						// A bare filename has no parent, so the current directory is used.
						parent = new File('.' + File.separator);
					}
					String message = NLS.bind(PROFILE_PATH_MUST_BE_DIR, file.getPath(), parent);
					logger.warn(message); 
					pw.println(message);
					// The given file is replaced by its directory, so every file beside the named
					// profile is loaded too.
					file = parent;
				}
				List<String> list = new ArrayList<String>(5);
				for (File f : file.listFiles()) {
					// Subdirectories are skipped, and the order is whatever listFiles returns, not
					// sorted.
					if (f.isFile()) {
						list.add(f.getPath());
					}
				}
				int size = list.size();
				result = new String[size];
				list.toArray(result);
			} else {
				String message = NLS.bind(PROFILE_PATH_DOES_NOT_EXIST, file.getPath(), "JAZZ_HOME"); //$NON-NLS-1$
				logger.error(message); 
				pw.println(message);
			}
		} catch (Exception e) {
			String[] args = {filename, "JAZZ_HOME", e.getMessage()}; //$NON-NLS-1$
			String message = NLS.bind(PROFILE_PATH_GENERIC_ERROR, args);
			logger.error(message); 
			pw.println(message);
		}
		return result;
	}
	
	/**
	 * Returns the first available feature with the id in sorted key order, i.e. the lexically
	 * smallest id_version: "x_1.10" comes before "x_1.9". It throws NOT_CONNECTED when
	 * disconnected.
	 */
	private Feature findAvailableFeature(String featureId) throws ProvisionException {
		for (Feature feature : getAvailableFeatureList()) {
			if (feature.getId().equals(featureId)) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * Opens install.log for appending and hands the writer to the private overload, which closes
	 * it; false is returned if the log cannot be opened.
	 */
	public synchronized boolean installFromProfiles(List<Properties> propertiesList) {
		FileWriter fw = null;
		PrintWriter pw = null;
		File installLog = bundleContext.getDataFile(INSTALL_LOG);
		try {
			fw = new FileWriter(installLog, true);
			pw = new PrintWriter(fw);
		} catch (IOException e) {
			logger.error(e);
			return false;
		} 
		return installFromProfiles(propertiesList, pw);
	}
		
	/**
	 * A profile is valid when it has both url and featureid; the error names the source file
	 * recorded under PROFILE_FILENAME, which is null for properties not loaded from a file.
	 */
	private void validateProfileProperties(Properties profileProperties, PrintWriter pw) throws ProvisionException {
		String url = profileProperties.getProperty(URL);
		String featureId = profileProperties.getProperty(FEATUREID);
		if (url != null && featureId != null) {
			return;
		}
		String message = NLS.bind(PROFILE_DOES_NOT_CONTAIN, profileProperties.getProperty(PROFILE_FILENAME)); 
		throw new ProvisionException(message);
	}
		
	/**
	 * Installs the feature of one profile. A feature id already installed in any version is
	 * reported and returns false without error. Otherwise it connects, picks the version through
	 * findAvailableFeature, installs with dependencies but without starting, and always
	 * disconnects. It returns true only when an install ran.
	 */
	private synchronized boolean installFromProfileProperties(Properties profileProperties, PrintWriter pw) throws ProvisionException {
		boolean featuresInstalled = false;
		
		String url = profileProperties.getProperty(URL);
		String userid = profileProperties.getProperty(USERID);
		String password = profileProperties.getProperty(PASSWORD);
		String featureId = profileProperties.getProperty(FEATUREID);
		if (url != null && featureId != null) {
			if (!isFeatureIdInstalled(featureId)) {
				try {	
					connect(url, userid, password);
					Feature feature = findAvailableFeature(featureId);
					// version is null when the site has no feature with that id.
					String version = feature == null ? null : feature.getVersion();
					if (version == null) {
						String message = NLS.bind(FAILED_TO_LOCATE_AVAILABLE_FEATURE, 
								new Object[] {featureId, url, profileProperties.getProperty(PROFILE_FILENAME)});
						pw.println(message);
						throw new ProvisionException(message);
					}
					String message = NLS.bind(PROFILE_INSTALL, url, new Date());
					pw.println(message);
					pw.println();
					// failOnMissingDependency is false, so a missing dependency feature does not
					// abort the install; validateFeature reports it before starting.
					installFeature(featureId, version, pw, false, true, false);
					featuresInstalled = true;
				} catch (ProvisionException e) {
					String message = NLS.bind(FAILED_TO_INSTALL_PROFILE_FEATURE, 
							new Object[] {featureId, url, profileProperties.getProperty(PROFILE_FILENAME)});
					pw.println(message);
					e.printStackTrace(pw);
					// Every failure, including the feature-not-found case above, is rethrown with
					// a message naming the feature, URL and profile file.
					throw new ProvisionException(message, e);
				} finally {
					// Disconnecting on both success and failure clears the site state and the
					// default authenticator before the next profile connects.
					try {
						disconnect();
					} catch (ProvisionException e) {
						logger.error(FAILED_TO_DISCONNECT_FROM_UPDATE_SITE, 
								e);
					} 
				}
			} else {
				String message = NLS.bind(FEATURE_ALREADY_INSTALLED, featureId);
				logger.info(message);
				pw.println(message);
			}
		} else {
			String message = NLS.bind(PROFILE_DOES_NOT_CONTAIN, profileProperties.getProperty(PROFILE_FILENAME)); 
			pw.println(message);
			throw new ProvisionException(message);
		}
		return featuresInstalled;
	}

	/**
	 * Installs all valid profiles with retry: each pass tries every remaining profile and removes
	 * the ones that succeed, and passes repeat while the previous pass had at least one success.
	 * Example: pass one fails A and installs B; pass two retries A, which succeeds, and the set is
	 * empty. If A failed again with no other success, the loop would end with success false.
	 */
	private synchronized boolean installFromProfiles(List<Properties> propertiesList, PrintWriter pw) {
		List<Properties> validProfiles = pruneInvalidProfiles(propertiesList, pw);
		boolean featuresInstalled = false;
		// Properties compares by content, so profiles with identical entries count once; those
		// loaded from files differ by their recorded filename.
		Set<Properties> leftToInstall = new HashSet<Properties>(validProfiles);
		// Keeps only the latest failure of each profile and clears it on a later success, so only
		// final failures are logged afterwards.
		Map<Properties, ProvisionException> failure = new HashMap<Properties, ProvisionException>();
		boolean madeProgress;
		do {
			madeProgress = false;
			for (Iterator<Properties> iter = leftToInstall.iterator(); iter.hasNext(); ) {
				Properties profileProperties = iter.next();
				try {
					if (failure.containsKey(profileProperties)) {
						String url = profileProperties.getProperty(URL);
						String featureId = profileProperties.getProperty(FEATUREID);
						pw.println(NLS.bind("Attempting to re-install feature \"{0}\" from update site \"{1}\" because some other profiles were installed since the last attempt.", featureId, url));
					}
					boolean installed = installFromProfileProperties(profileProperties, pw);
					if (installed) {
						featuresInstalled = true;
					}
					// Progress counts any profile that did not throw, including one skipped
					// because its feature was already installed.
					madeProgress = true;
					iter.remove();
					failure.remove(profileProperties);
				} catch (ProvisionException exp) {
					failure.put(profileProperties, exp);
					String url = profileProperties.getProperty(URL);
					String featureId = profileProperties.getProperty(FEATUREID);
					pw.println(NLS.bind("An error occurred while installing the feature \"{0}\" from update site \"{1}\".  The installation of that feature will be attempted again if other profiles are installed successfully.", featureId, url));
				}
			}
		} while (!leftToInstall.isEmpty() && madeProgress);
		// Profiles pruned as invalid do not count here, so success means every valid profile
		// installed or was already installed.
		boolean success = leftToInstall.isEmpty();
		for (ProvisionException exp : failure.values()) {
			logProvisionException(exp);
		}

		// Validation and starting happen only when at least one feature was actually installed and
		// every valid profile succeeded.
		if (featuresInstalled) {
			if (success) {
				try {
					// All installed features are checked and started, not only those from this
					// run.
					Feature[] features = getInstalledFeatureList();
					List<String> validated = new ArrayList<String>();
					//Validate new profile was connected before starting features
					boolean valid = true;
					for (int i = 0; i < features.length; i++) {
						// The shared visited list checks each feature once; the first invalid
						// feature stops validation and nothing is started.
						valid = validateFeature(features[i], validated, pw);
						if (!valid) break;
					}
					if (valid) {
						List<String> started = new ArrayList<String>();
						for (int i = 0; i < features.length; i++) {
							// The shared list ensures each feature's bundles are handled once
							// across all the recursive calls.
							startFeatureBundles(features[i], started, pw);
						}
					}
				} catch (Exception e) {
					logger.error(FAILED_TO_START_FEATURE_BUNDLES, 
							e);
					if (pw != null) {
						pw.println(FAILED_TO_START_FEATURE_BUNDLES);
						e.printStackTrace(pw);
					}
					success = false;
				}
			} 
		}
		if (pw != null) {
			// Closing pw also closes the install log writer it wraps.
			pw.close();
		}
		return success;
	}
	
	/**
	 * Given a list of profile properties, filter out all entries that
	 * do not contain a URL and a feature ID.  An error will be printed
	 * to the PrintWriter so the user can fix the problem.
	 * 
	 * @param propertiesList
	 * @param pw
	 * @return a new list that contains only valid profiles
	 */
	private List<Properties> pruneInvalidProfiles(List<Properties> propertiesList, PrintWriter pw) {
		// Works on a copy, so the caller's list is left unchanged.
		List<Properties> validProfiles = new ArrayList<Properties>(propertiesList);
		for (Iterator<Properties> iter = validProfiles.iterator(); iter.hasNext(); ) {
			Properties properties = iter.next();
			try {
				validateProfileProperties(properties, pw);
			} catch (ProvisionException e) {
				iter.remove();
				// Invalid profiles are reported through the logger's exception-chain output.
				logProvisionException(e);
			}
		}
		return validProfiles;
	}
	
	// (non-Javadoc)
	// @see com.ibm.team.repository.provision.IProvisionService#installFromProfile(java.lang.String)
	public synchronized boolean installFromProfile(String filename) {
		// Runs the no-wait install, then blocks on the calling thread, while holding the service
		// lock, until the tracker's wait returns. An exception from that wait, including an
		// interruption wrapped as a RuntimeException, yields false.
		InstallResult result = installFromProfileNoWait(filename);
		boolean success = result.getSuccess();
		Runnable action = result.getWaitForStartAction();
		if (action != null) {
			try {
				action.run();
			} catch (Exception e) {
				return false;
			}
		}
		return success;
	}


	// (non-Javadoc)
	// @see com.ibm.team.repository.provision.IProvisionService#installFromProfileNoWait(java.lang.String)
	public synchronized InstallResult installFromProfileNoWait(String filename) {
		// A null path is logged and written to install.log, then thrown as
		// IllegalArgumentException instead of returning a failed result.
		if (filename == null) {
			String message = NLS.bind(PROFILE_PATH_NOT_SET, "JAZZ_HOME"); //$NON-NLS-1$
			logger.info(message);
			writeToInstallLog(message);
			throw new IllegalArgumentException(message);
		}

		InputStream is = null;
		FileWriter fw = null;
		PrintWriter pw = null;		
		// If the log cannot be opened, the result is a failure with no wait action.
		File installLog = bundleContext.getDataFile(INSTALL_LOG);
		try {
			fw = new FileWriter(installLog, true);
			pw = new PrintWriter(fw);
		} catch (IOException e) {
			logger.error(e);
			return new InstallResultImpl(false, null);
		}
		
		// Resolves the path to the files of a directory, or of the directory containing the named
		// file.
		String[] profileFiles = getProfileFilenames(filename, pw);
		List propertiesList = new ArrayList();
		
		if (profileFiles.length != 0) {
			// Each file is loaded as properties; a file that cannot be read or parsed is reported
			// and skipped while the rest continue.
			for (int i = 0; i < profileFiles.length; i += 1) {
				Properties profileProperties = new Properties();
				try {
					is = new FileInputStream(profileFiles[i]);
					profileProperties.load(is);
					// The source path is stored in the profile so later messages can name it.
					profileProperties.setProperty(PROFILE_FILENAME, profileFiles[i]); 
					propertiesList.add(profileProperties);
				} catch (Throwable e) {
					String message = NLS.bind(FAILED_TO_LOAD_PROPERTIES, profileFiles[i]);
					logger.warn(message, e);
					pw.println(message);
				} finally {
					if (is != null) {
						try { is.close(); } catch (IOException e) {}
					}
				}
			}
		} else {
			// With no profiles the install still runs on an empty list, which makes
			// installFromProfiles return true.
			String message = NLS.bind(NO_PROFILES_FOUND, "JAZZ_HOME"); //$NON-NLS-1$
			logger.error(message);
			pw.println(message);
		}
		// Flushed so that messages written before the install reach the log first.
		pw.flush();
		// The result is computed now, while bundle starting is left to the returned action.
		final boolean success = installFromProfiles(propertiesList, pw);
		// The wait action is returned even on failure; only the caller decides whether to run it.
		return new InstallResultImpl(success, new Runnable(){
			public void run() {
				try {
					waitForAllProvisionedBundlesStarted();
				} catch (InterruptedException e) {
					// The interruption is wrapped because Runnable.run cannot throw checked
					// exceptions; installFromProfile turns it into false.
					throw new RuntimeException(e);
				}
			}
		});
	}

	// (non-Javadoc)
	// @see com.ibm.team.repository.provision.IProvisionService#installFromContextConfigurationUrl()
	public synchronized boolean installFromContextConfigurationUrl() {
				
		// Null when JAZZ_HOME or every context path source is unset, in which case there is
		// nothing to install from.
		String url = getContextConfigurationUrl();
		if (url == null) {
			return false;
		}
		
		// The context URL already ends with a slash, e.g. "file:/opt/s" + "/app/" +
		// "provision_profiles" gives "file:/opt/s/app/provision_profiles".
		url += "provision_profiles"; //$NON-NLS-1$		

		return installFromProfile(url);
	}
	
	/**
	 * Each call opens install.log for appending, writes one line and closes it; an I/O failure is
	 * only logged.
	 */
	private void writeToInstallLog(String message) {
		FileWriter fw = null;
		PrintWriter pw = null;		
		File installLog = bundleContext.getDataFile(INSTALL_LOG);
		try {
			fw = new FileWriter(installLog, true);
			pw = new PrintWriter(fw);
			pw.println(message);
		} catch (IOException e) {
			logger.error(e);
			return;
		} finally {
			// Closing the PrintWriter also closes the FileWriter it wraps.
			if (pw != null) pw.close();
		}
	}

	/**
	 * Connects, installs the first listed version of a not-yet-installed feature, reports the
	 * installed dependency features to out, then starts bundles of every installed feature. It
	 * returns true only when all of that completes. False results from an already installed id, an
	 * id absent from the site, or an I/O or provisioning failure reported to out. It always
	 * disconnects.
	 */
	public synchronized boolean connectAndInstall(String url, String userid, String password, String featureId, Writer out) {
		boolean success = false;
		FileWriter fw = null;
		try {
			if (!isFeatureIdInstalled(featureId)) {
				connect(url, userid, password);
				
				Feature[] availableFeatures = getAvailableFeatureList();
				String version = null;
				for (int i = 0; i < availableFeatures.length; i += 1) {
					if (availableFeatures[i].getId().equals(featureId)) {
						version = availableFeatures[i].getVersion();
						break;
					}
				}
				// If the id is not on the site, success stays false and nothing more is written to
				// out.
				if (version != null) {
					File installLog = bundleContext.getDataFile(INSTALL_LOG);
					fw = new FileWriter(installLog, true);
					// Every message written to w goes to both install.log and the caller's writer.
					Writer w = new DualWriter(fw, out);					
					
					String message = NLS.bind(CONNECT_INSTALL, url, new Date());
					w.write(message);
					w.write(System.getProperty(LINE_SEPARATOR_PROPERTY));
					w.write(System.getProperty(LINE_SEPARATOR_PROPERTY));
					
					// Send log writer and output writer to install feature method in order to capture all dependency messages
					Feature[] installedFeatures = installFeature(featureId, version, w, false, true);										
					// installFeature returns only dependency features, so the requested feature is
					// not listed here.
					for (int j = 0; j < installedFeatures.length; j += 1) {
						message = NLS.bind(FETURE_INSTALLED, installedFeatures[j].getId() + UNDERSCORE + installedFeatures[j].getVersion());
						out.write(message);
						out.write(System.getProperty(LINE_SEPARATOR_PROPERTY));
					}
					
					Feature[] features = getInstalledFeatureList();
					List<String> startedList = new ArrayList<String>();
					for (int j = 0; j < features.length; j++) {					
						// Starts bundles of every installed feature, with a shared list so each
						// feature is handled once.
						startFeatureBundles(features[j], startedList, w);
					}
					success = true;
				}
			} else {
				String message = NLS.bind(FEATURE_ALREADY_INSTALLED, featureId);
				out.write(message);
				out.write(System.getProperty(LINE_SEPARATOR_PROPERTY));
			}
			
		} catch (IOException e) { 
			// Failures are printed to out as stack traces and the method returns false instead of
			// throwing.
			e.printStackTrace(new PrintWriter(out));
		} catch (ProvisionException e) {
			e.printStackTrace(new PrintWriter(out));
		} finally {
			// Only the log file writer is closed; closing the DualWriter would also close the
			// caller's out.
			if (fw != null) 
				try { fw.close(); } catch (IOException e) { }
			
			try {
				disconnect();
			} catch (ProvisionException e) {
				e.printStackTrace(new PrintWriter(out));
			}
		}
		return success;
	}

	/**
	 * Reads the whole log with line endings normalized to '\n'. A missing file gives an empty
	 * string, and a read error is logged and returns whatever was read before it.
	 */
	public synchronized String getInstallLog() {
		StringBuffer installLog = new StringBuffer();
		File installLogFile = bundleContext.getDataFile(INSTALL_LOG);
		if (installLogFile.exists()) {
			FileReader fr = null;
			try {
				fr = new FileReader(installLogFile);			    
			    BufferedReader in = new BufferedReader(fr);
			    String s = EMPTY_STRING;
			    while ((s = in.readLine()) != null) {
			        installLog.append(s);
			        installLog.append('\n');
			    }			    
			} catch (IOException e) {
				String message = NLS.bind(FAILED_TO_READ_INSTALL_LOG, installLogFile.getPath());
				logger.error(message, e);
			} finally {
				if (fr != null) {
					try { fr.close(); } catch (IOException e) { }
				}
			}			    
		}

		return installLog.toString();
	}	
	
	/**
	 * Depth-first check that every feature dependency, matched by id in any installed version, is
	 * itself installed and valid. Example: A depends on B and B on a missing C; B's check reports
	 * C and returns false, which A passes up. A key already in the visited list returns true at
	 * once.
	 */
	private boolean validateFeature(Feature feature, List installedFeatures, Writer out) {
		boolean isValid = true;
		
		if (!installedFeatures.contains(feature.getId() + UNDERSCORE + feature.getVersion())) {
			installedFeatures.add(feature.getId() + UNDERSCORE + feature.getVersion());
			String[] dependencies = feature.getFeatureDependencies();
			for (int i = 0; i < dependencies.length; i++) {
				Feature dependentFeature = findFeature(dependencies[i]);
				if (dependentFeature == null) {				
					String message = NLS.bind(DEPENDENCY_FEATURE_NOT_FOUND, feature.getId() + UNDERSCORE + feature.getVersion(), dependencies[i]);
					logger.error(message);
					try {
						out.write(message);
						out.write(System.getProperty(LINE_SEPARATOR_PROPERTY)); 
					} catch (IOException e) { }
					isValid = false;
					break;
				} else {				
					isValid = validateFeature(dependentFeature, installedFeatures, out);
					if (!isValid) {
						break;
					}
				}			
			}
		}
		
		return isValid;
	}
	
	/**
	 * True when any of the bundles carries an Eclipse-PlatformFilter that does not match the
	 * system properties; startFeatureBundles uses this to stay silent about bundles meant for
	 * another platform. A filter with bad syntax is logged at debug level and treated as matching.
	 */
	private boolean isForAnotherPlatform(Bundle[] bundles) {
		for (Bundle b : bundles) {
			Dictionary headers = b.getHeaders();
			String platformFilter = (String) headers.get("Eclipse-PlatformFilter"); //$NON-NLS-1$
			try {
				if (platformFilter != null) {
					// System properties can be passed as a Dictionary because Properties extends
					// Hashtable.
					if (!bundleContext.createFilter(platformFilter).match((Dictionary) System.getProperties())) {
						logger.debug("Ignoring bundle " + b.getSymbolicName() + " because it is for a different platform: " + platformFilter); //$NON-NLS-1$ //$NON-NLS-2$
						return true;
					}
				}
			} catch (InvalidSyntaxException e) {
				logger.debug("Bad Eclipse-PlatformFilter for bundle " + b.getSymbolicName() + ": " + platformFilter); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return false;
	}

	/**
	 * Handles installed dependency features first, then the feature's plugins and included
	 * features, resolving each bundle and starting it where allowed. A feature is recorded as
	 * started only after all of that, and a start failure is reported without stopping the rest.
	 */
	private void startFeatureBundles(Feature feature, List startedFeatures, Writer out) throws IOException, ProvisionException {
		if (!startedFeatures.contains(feature.getId() + UNDERSCORE + feature.getVersion())) {
			for (int i = 0; i < feature.getFeatureDependencies().length; i++) {
				Feature dependencyFeature = findFeature(feature.getFeatureDependencies()[i]);
				if (dependencyFeature != null) {
					startFeatureBundles(dependencyFeature, startedFeatures, out);
				}
			}
			Descriptor[] descriptors = feature.getPlugins();
			
			// The resolve-only flag and the must-start set are read from system properties on each
			// call.
			boolean resolveOnly = isResolveOnlyPropertySet();
			Set<String> symbolicNamesOfBundlesThatMustBeStarted =
				getSymbolicNamesOfBundlesThatMustBeStarted();
			
			for (int i = 0; i < descriptors.length; i++) {
				if (descriptors[i].getType().equals(DescriptorType.includesDescriptorType)) {
					Feature includeFeature = findFeature(descriptors[i].getId());
					if (includeFeature != null) {
						startFeatureBundles(includeFeature, startedFeatures, out);
					}
				} else {
					String bundleSymbolicName = descriptors[i].getId();

					Bundle b[] = packageAdmin.getBundles(bundleSymbolicName, null);
					if (b != null) {
						// All bundles with the name are resolved; a failure is reported unless the
						// bundle targets another platform.
						boolean resolved = packageAdmin.resolveBundles(b); 
						if (!resolved && !isForAnotherPlatform(b)) {
							String message = NLS.bind(FAILED_TO_RESOLVE_BUNDLE, bundleSymbolicName);
							out.write(message);
							out.write(System.getProperty(LINE_SEPARATOR_PROPERTY)); 
							logger.error(message);
						}
						// Example: with resolve-only on, "org.eclipse.equinox.ds" is in the
						// must-start set and is started, while any other resolved bundle is only
						// resolved.
						boolean autoStartBundle = 			        
							resolved && 
							(!resolveOnly || symbolicNamesOfBundlesThatMustBeStarted.contains(
								bundleSymbolicName));
						
						if (autoStartBundle) {
							// Only the first bundle with the name is started.
							Bundle bundle = b[0];
							Dictionary headers = bundle.getHeaders();
							// Fragments declare Fragment-Host and cannot be started, so they are
							// skipped after resolving.
							if (headers.get("Fragment-Host")==null) { //$NON-NLS-1$
								String bundleVersion = (String) headers.get("Bundle-Version"); //$NON-NLS-1$
								int state = bundle.getState();
								if (state != Bundle.ACTIVE) {
									try {								
										String message = NLS.bind(STARTING_BUNDLE, bundleSymbolicName + ' ' + bundleVersion);	
										out.write(message);
										out.write(System.getProperty(LINE_SEPARATOR_PROPERTY)); 
										logger.info(message);
										bundle.start();
									} catch (BundleException e) {
										String message = NLS.bind(FAILED_TO_START_BUNDLE, bundleSymbolicName + ' ' + bundleVersion);
										out.write(message);
										out.write(System.getProperty(LINE_SEPARATOR_PROPERTY));
										e.printStackTrace(new PrintWriter(out));
										logger.error(message, e);
									}
								} else {
									String message = NLS.bind(BUNDLE_ALREADY_ACTIVE, bundleSymbolicName, bundleVersion);
									out.write(message);
									out.write(System.getProperty(LINE_SEPARATOR_PROPERTY));
									logger.info(message);
								}
							}
						}
					}
				}
			}	
			startedFeatures.add(feature.getId() + UNDERSCORE + feature.getVersion());
		}
	}
		
	public static boolean isResolveOnlyPropertySet() {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		return Boolean.getBoolean(BUNDLE_RESOLVE_ONLY_PROPERTY );
	}
	
	/**
	 * Returns a new set on each call: two fixed names plus any listed in the early-start property.
	 */
	public static Set<String> getSymbolicNamesOfBundlesThatMustBeStarted() {
        Set<String> symbolicNames = new HashSet<String>(15);
        symbolicNames.add("com.ibm.team.jfs.app.servlet");
        symbolicNames.add("org.eclipse.equinox.ds");
        
        collectAdditionalEarlyStartBundles(symbolicNames);
        
        return symbolicNames;
	}

	private static void collectAdditionalEarlyStartBundles(Set<String> symbolicNames) {
	        String value = System.getProperty(BUNDLE_EARLY_START_PROPERTY);
	        if(value==null)
	                return;
	        collectTokens(value, symbolicNames);
	}

	/**
	 * Example: " a , b,,c" yields "a", "b" and "c"; StringTokenizer skips the empty token between
	 * adjacent commas.
	 */
	private static void collectTokens(String value, Set<String> tokens) {
	        StringTokenizer tokenizer = new StringTokenizer(value, ",");
	        while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                token = token.trim();
                tokens.add(token);
	        }
     }

	/**
	 * Returns the first installed feature with the id, in any version, in sorted key order, or
	 * null; many paths use it as the installed-by-id check.
	 */
	private Feature findFeature(String featureId) {	
		Feature feature = null;
		for (Feature installedFeature : installedFeatures.values()) {
			if (installedFeature.getId().equals(featureId)) {
				feature = installedFeature;
				break;
			}
		}
		return feature;
	}	
	
	/**
	 * Collects installed features whose feature dependencies name this feature's id, ignoring
	 * version; a feature listing the id twice appears twice.
	 */
	private Feature[] findDependents(Feature feature) {	
		List<Feature> dependentFeaturesList = new ArrayList<Feature>();
		
		for (Feature installedFeature : installedFeatures.values()) {
			String[] featureDependencies = installedFeature.getFeatureDependencies(); 
			for (int i = 0; i < featureDependencies.length; i++) {
				if (featureDependencies[i].equals(feature.getId())) {
					dependentFeaturesList.add(installedFeature);
				}
			}		
		}
		Feature[] dependentFeatures = new Feature[dependentFeaturesList.size()];
		dependentFeatures = dependentFeaturesList.toArray(dependentFeatures);
		return dependentFeatures;
	}
	
	/**
	 * Mirrors every write, flush and close to both writers in order; an exception from the first
	 * writer stops before the second. Writer's other write methods funnel into write(char[], int,
	 * int), so overriding it covers all of them.
	 */
	public class DualWriter extends Writer {
		private Writer writer1 = null;
		private Writer writer2 = null;

		public DualWriter(Writer writer1, Writer writer2) {
			this.writer1 = writer1;
			this.writer2 = writer2;
		}

		public void close() throws IOException {
			writer1.close();
			writer2.close();
		}

		public void flush() throws IOException {
			writer1.flush();
			writer2.flush();
		}

		public void write(char[] cbuf, int off, int len) throws IOException {
			writer1.write(cbuf, off, len);
			writer2.write(cbuf, off, len);
		}
	}

	/**
	 * Return the URL to look in for installation profiles and exchange partner configuration.
	 *
	 * If the <code>com.ibm.team.repository.provision.context.path</code> system
	 * property is set, it takes priority over the context path set via
	 * <code>setContextPath()</code>.
	 * 
	 * @return "<JAZZ_HOME><contextPath>". Returns null if JAZZ_HOME or contextPath not set/found.
	 */
	public String getContextConfigurationUrl() {
		
		// JAZZ_HOME unset is logged and written to install.log before null is returned.
		String homePath = getBootstrapBaseUrl();
		if (homePath==null) {
			String message = NLS.bind(PROFILE_PATH_NOT_SET, "JAZZ_HOME"); //$NON-NLS-1$
			logger.info(message);
			writeToInstallLog(message);			
			return null;
		}
		
		// The system property wins over the value given to setContextPath.
		String computedContextPath = getExternallyDefinedContextPath();
		if (computedContextPath == null) {
			computedContextPath = contextPath;
		}
		if (computedContextPath == null) {
			return null;
		}
		// Plain concatenation, e.g. "file:/opt/s" + "/app/" gives "file:/opt/s/app/".
		return getBootstrapBaseUrl() + computedContextPath;
	}

	/**
	 * Set the context path under JAZZ_HOME to be used by
	 * getContextConfigurationUrl().  This context path is not used
	 * if the com.ibm.team.repository.provision.context.path system property
	 * is defined.
	 * @param contextPath via which to look in for installation profiles
	 * and exchange partner configuration files
	 */
	public void setContextPath(String contextPath) {
		// Example: "app" is stored as "/app/"; null stays null and clears the path.
		this.contextPath = withLeadingAndTrailingSlash(contextPath);
	}

	/**
	 * Adds a slash at either end only when it is missing: "/app" gives "/app/" and "" gives "/".
	 */
	private String withLeadingAndTrailingSlash(String input) {
		if(input == null)
			return null;
		
		StringBuffer output = new StringBuffer(input.length() + 2);
		if(!input.startsWith("/"))
			output.append('/');
		output.append(input);
		if(output.charAt(output.length()-1) != '/')
			output.append('/');
		return output.toString();
	}

	/**
	 * Read fresh on every call, so a changed JAZZ_HOME takes effect on the next use; callers parse
	 * it as a URL.
	 */
	private String getBootstrapBaseUrl() {
		return System.getProperty("JAZZ_HOME"); //$NON-NLS-1$
	}
	
    /**
     * Normalized the same way as setContextPath, so both sources give "/path/" forms.
     */
    private String getExternallyDefinedContextPath() {
            return withLeadingAndTrailingSlash(System.getProperty(
                    CONTEXT_PATH_PROPERTY));
    }

	/**
	 * Blocks in the tracker, which installFeature fed with each bundle it installed.
	 */
	@SuppressWarnings("restriction")
	private void waitForAllProvisionedBundlesStarted() throws InterruptedException {
		tracker.waitForAllTrackedBundlesStarted();
	}
	
	/**
	 * Immutable pair of the install outcome and an optional wait action, which is null when the
	 * install log could not be opened.
	 */
	class InstallResultImpl implements InstallResult {

		private final boolean success;
		private final Runnable runnable;
		
		InstallResultImpl(boolean success, Runnable runnable) {
			this.success = success;
			this.runnable = runnable;
		}
		
		public boolean getSuccess() {
			return success;
		}

		public Runnable getWaitForStartAction() {
			return runnable;
		}
	}

	/**
	 * Returns the value given to setContextPath after normalization, not the system property
	 * override.
	 */
	public String getContextPath() {
		return contextPath;
	}
}
