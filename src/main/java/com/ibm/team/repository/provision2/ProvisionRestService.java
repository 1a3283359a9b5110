/*
 * Exposes an administrative REST interface over a provisioning service and the running OSGi
 * framework. It lists, installs, starts and removes features, lists and starts or stops bundles,
 * connects to an update site, installs from an uploaded zipped site, serves the install log and
 * requests a reset. Feature data comes from provisionService, while bundle lookups walk
 * bundleContext.getBundles() or ask packageAdmin by symbolic name. FeatureItem, BundleItem and
 * BundleItemDetailed are the response beans; their action links point back into this resource's
 * own paths. The three collaborators are set once in the constructor and shared by all requests,
 * and the two HTML templates are read there too and variable-resolved per request.
 */
package com.ibm.team.repository.provision2;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.utils.IOUtils;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.SafeResourceBundle;
import com.ibm.juno.server.annotation.Attr;
import com.ibm.juno.server.annotation.Header;
import com.ibm.juno.server.annotation.Messages;
import com.ibm.juno.server.annotation.Param;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.Link;
import com.ibm.juno.server.labels.ResourceDescription;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.JazzAdminsGuard;
import com.ibm.team.repository.provision.internal.JazzDebugGuard;
import com.ibm.team.repository.provision.internal.JazzRestServlet;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.Feature;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.startlevel.StartLevel;

/**
 * This class is responsible for managing Jazz provisions through a REST web service.
 */
@RestResource(
	messages="nls/messages",
	properties={
		@Property(name="RestServlet.allowMethodParam", value="true"),
		@Property(name="HtmlSerializer.title", value="$L{ResourceDescription}"),
		@Property(name="HtmlSerializer.description", value="$L{description}"),
		@Property(name="HtmlDocSerializer.links",value="{up:'$R{requestParentURI}',options:'?Method=OPTIONS'}")
	},
	guards=JazzAdminsGuard.class
)
public class ProvisionRestService extends JazzRestServlet {
	
	private static final long serialVersionUID = 1L;

	// Error messages
	private static final String 
		NLS_cannotCreateDir = "cannotCreateDir",
		NLS_paramNotFoundInFormPost = "paramNotFoundInFormPost",
		NLS_postOnlyAcceptMultipart = "postOnlyAcceptMultipart",
		NLS_cannotDeleteUploadZip="cannotDeleteUploadZip",
		NLS_cannotDeleteUploadDir="cannotDeleteUploadDir",
		NLS_noUrlProvided="noUrlProvided",
		NLS_notConnected="notConnected",
		NLS_featureNotFound="featureNotFound",
		NLS_bundleNotFound="bundleNotFound",
		NLS_startingFeature="startingFeature",
		NLS_stoppingFeature="stoppingFeature",
		NLS_removingFeature="stoppingFeature",
		NLS_resetRequestSuccessful="resetRequestSuccessful",
		NLS_resetPreviouslyRequested="resetPreviouslyRequested",
		NLS_resetFailed="resetFailed",
		NLS_installLogNotFound="installLogNotFound";

	// Constants
	private static final String
		PARAM_featureid = "featureid",
		PARAM_updatesite = "updatesite",
		UPLOAD_ZIP = "upload.zip", 
		UPLOAD_DIR = "upload", 
		OK = "OK";
	
	// Gives the integer OSGi bundle states readable names so response beans serialize them as
	// words rather than bit values.
	public static enum BundleState {UNINSTALLED, INSTALLED, RESOLVED, STARTING, STOPPING, ACTIVE;
		/**
		 * Maps a Bundle state constant to its enum name, for example Bundle.ACTIVE to ACTIVE; the
		 * getActions methods treat the null returned for any other value as having no actions.
		 */
		static BundleState forState(int state) {
			switch (state) {
				case Bundle.ACTIVE:
					return BundleState.ACTIVE;
				case Bundle.INSTALLED:
					return BundleState.INSTALLED;
				case Bundle.RESOLVED:
					return BundleState.RESOLVED;
				case Bundle.STARTING:
					return BundleState.STARTING;
				case Bundle.STOPPING:
					return BundleState.STOPPING;
				case Bundle.UNINSTALLED:
					return BundleState.UNINSTALLED;
			}
			return null;
	}}
	
	// Source of the update-site connection, feature and plugin lists, and install and remove
	// operations; several handlers call it directly, so its exceptions reach the client.
	private IProvisionService provisionService = null;
	private BundleContext bundleContext = null;
	// Resolves a plugin descriptor id, with an optional version, to the installed bundles carrying
	// that symbolic name.
	private PackageAdmin packageAdmin = null;
	// Raw HTML templates read once at construction and passed through the request's variable
	// resolver on each GET.
	private String connectPage, uploadSitePage;
	
	/**
	 * 	Constructor.
	 * 	@throws RuntimeException The HTML pages could not be read.
	 */
	public ProvisionRestService(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin) {
		this.provisionService = provisionService;
		this.bundleContext = bundleContext;
		this.packageAdmin = packageAdmin;
		// Any exception while reading either page is rethrown unchecked, so construction fails
		// instead of leaving a template unset.
		try {
			connectPage = IOUtils.read(this.getClass().getResourceAsStream("Connect.html"));
			uploadSitePage = IOUtils.read(this.getClass().getResourceAsStream("UploadSite.html"));
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}

	// Describes the resource for OPTIONS on any subpath, built from this servlet and the current
	// request.
	@RestMethod(name="OPTIONS", path="/*")
	public ResourceOptions doOptions(RestRequest req) {
		return new ResourceOptions(this, req);
	}
	
	// Each entry pairs a subpath under admin/provision with its localized text from the
	// MethodDescription.* keys.
	@RestMethod(name="GET", path="/")
	public ResourceDescription[] getRoot(@Messages ResourceBundle nls) throws Exception {
		return new ResourceDescription[] {
			new ResourceDescription("admin/provision", "installLog", nls.getString("MethodDescription.installLog")),
			new ResourceDescription("admin/provision", "connection", nls.getString("MethodDescription.getConnection")),
			new ResourceDescription("admin/provision", "features", nls.getString("MethodDescription.getFeatures")),
			new ResourceDescription("admin/provision", "bundles", nls.getString("MethodDescription.getBundles")),
			new ResourceDescription("admin/provision", "startAll", nls.getString("MethodDescription.startAll")),
			new ResourceDescription("admin/provision", "stopAll", nls.getString("MethodDescription.stopAll")),
			new ResourceDescription("admin/provision", "removeAll", nls.getString("MethodDescription.removeAll")),
			new ResourceDescription("admin/provision", "uploadSite", nls.getString("MethodDescription.getUploadSitePage")),
			new ResourceDescription("admin/provision", "requestReset", nls.getString("MethodDescription.requestReset")),
		};
	}
	
	@RestMethod(name="GET", path="/installLog")
	public Object getInstallLog(RestRequest req, RestResponse res, @Header("Accept") String accept) throws Exception {
		if (accept == null || ! accept.equals("text/json"))
			accept = "text/plain";
		File installLog = bundleContext.getDataFile("install.log");
		if (installLog.exists()) {
			res.setContentType(accept);
			if (accept.equals("text/json")) {
				// The JSON branch reads the whole log into one string and closes the stream in the
				// finally block, even if reading fails.
				InputStream is = new FileInputStream(installLog);
				try {
					return new ObjectMap().append("installLogStatus", new ObjectMap().append("log", IOUtils.read(is, Charset.forName("UTF-8"))));
				} finally {
					is.close();
				}
			}
			// The plain-text branch returns an unread UTF-8 reader, so the response streams the
			// file rather than buffering it.
			return new InputStreamReader(new FileInputStream(installLog), "UTF-8");
		}
		// A missing log file is reported as 404 with a localized message.
		throw new RestException(404, req.getMessage(NLS_installLogNotFound));
	}
	
	// Derives the connected flag from whether the service has a URL, so no connection gives
	// {connected:false, url:null}.
	@RestMethod(name="GET", path="/connection", properties={
		@Property(name="HtmlSerializer.description", value="Current connection info."),
		@Property(name="HtmlDocSerializer.links",value="{up:'$R{requestURI}/..',options:'?Method=OPTIONS',connect:'$R{requestURI}/connect',disconnect:'$R{requestURI}/disconnect'}")})
	public ObjectMap getConnection() {
		String connectionURL = provisionService.getConnectionURL();
		return new ObjectMap()
			.append("connected", connectionURL != null)
			.append("url", connectionURL);
	}
	
	// Besides the class-level admin guard, the debug guard must also pass; the template's
	// variables are resolved against this request.
	@RestMethod(name="GET", path="/connection/connect", guards=JazzDebugGuard.class)
	public Reader getConnectPage(RestRequest req) {
		return new StringReader(req.getVarResolver().resolve(connectPage));
	}
	
	@RestMethod(name="POST", path="/connection/connect", rc={200,400}, guards=JazzDebugGuard.class)
	public List<FeatureItem> connect(RestRequest req, @Param("url") String url, @Param("userid") String userid, @Param("password") String password) throws Exception {
		if (url == null)
			throw new RestException(400, req.getMessage(NLS_noUrlProvided));
		
		// Normalize backslashes to forward slashes
		url = url.replace('\\', '/');
		
		// We'll assume file URL
		if (url.indexOf("://") == -1)
			url = "file:///" + url;
		
		// Connection failures propagate from here before any feature list is built.
		provisionService.connect(url, userid, password);
		
		// Every feature offered by the newly connected site is listed as not installed, whatever
		// is already installed; a failing feature query yields an empty list.
		List<FeatureItem> l = new LinkedList<FeatureItem>();
		for (Feature f : getAvailableFeatures())
			l.add(new FeatureItem(f, false));
		return l;
	}
	
	// Answers 304 when no connection URL is set, so disconnect is only attempted on a live
	// connection.
	@RestMethod(name="GET", path="/connection/disconnect", rc={200,304}, guards=JazzDebugGuard.class)
	public String disconnect() throws Exception {
		String url = provisionService.getConnectionURL();
		if (url == null)
			throw new RestException(304, NLS_notConnected);
		provisionService.disconnect();
		return OK;
	}
	
	// Sorts by the id link's name; because the comparator looks at nothing else, two items with
	// the same id collapse into the one added first.
	@RestMethod(name="GET", path="/features")
	public Set<FeatureItem> getFeatures() throws Exception {
		Set<FeatureItem> l = new TreeSet<FeatureItem>(
			new Comparator<FeatureItem>() {
				@Override
				public int compare(FeatureItem f1, FeatureItem f2) {
					return f1.id.getName().compareTo(f2.id.getName());
				}
			}
		);
		
		// Installed features are added first, so an id that is both installed and offered by the
		// site appears once, flagged installed.
		Set<String> installed = new HashSet<String>();
		for (Feature f : getInstalledFeatures()) {
			installed.add(f.getId());
			l.add(new FeatureItem(f, true));
		}
		
		for (Feature f : getAvailableFeatures())
			if (! installed.contains(f.getId()))
				l.add(new FeatureItem(f, false));
		
		return l;
	}
	
	// Installed features are searched before available ones, so an id found in both is returned
	// with installed=true.
	@RestMethod(name="GET", path="/features/{featureId}", rc={200,404})
	public FeatureItem getFeature(@Attr String featureId) throws Exception {
		for (Feature f : getInstalledFeatures())
			if (f.getId().equals(featureId))
				return new FeatureItem(f, true);
		
		for (Feature f : getAvailableFeatures())
			if (f.getId().equals(featureId))
				return new FeatureItem(f, false);
		
		// Can't find specified feature.
		throw new RestException(404, NLS_featureNotFound, featureId);
	}
	
	// Only a feature offered by the connected site can be installed, and the site's listed version
	// is used; the service's text output comes back as lines, so "a\nb\n" becomes ["a","b"] after
	// trimming.
	@RestMethod(name="GET", path="/features/{featureId}/install", rc={200,404}, guards=JazzDebugGuard.class)
	public String[] installFeature(@Attr String featureId) throws Exception {
		for (Feature f : getAvailableFeatures()) {
			if (f.getId().equals(featureId)) {
				StringWriter out = new StringWriter();
				provisionService.installFeature(featureId, f.getVersion(), out, false, true);
				return out.toString().trim().split("\n");
			}
		}
		// Can't find specified feature.
		throw new RestException(404,  NLS_featureNotFound, featureId);
	}
	
	// An unknown id fails with 404 inside findInstalledFeature before the service is called; the
	// installed version is the one started.
	@RestMethod(name="GET", path="/features/{featureId}/start", rc={200,404})
	public String startFeature(@Attr String featureId) throws Exception {
		Feature f = findInstalledFeature(featureId);
		provisionService.startFeature(featureId, f.getVersion());
		return OK;
	}
	
	// Removal output is returned as a single string, unlike installFeature, which splits it into
	// lines.
	@RestMethod(name="GET", path="/features/{featureId}/remove", rc={200,404}, guards=JazzDebugGuard.class)
	public String removeFeature(@Attr String featureId) throws Exception {
		Feature f = findInstalledFeature(featureId);
		StringWriter sw = new StringWriter();
		provisionService.removeFeature(featureId, f.getVersion(), sw, true);
		return sw.toString();
	}

	
	// Returns the first installed feature with the exact id, or fails with 404.
	private Feature findInstalledFeature(String featureId) throws Exception {
		for (Feature f : getInstalledFeatures())
			if (f.getId().equals(featureId))
				return f;
		
		// Can't find specified feature.
		throw new RestException(404, NLS_featureNotFound, featureId);
	}
	
	// Any ProvisionException becomes an empty array, so listing endpoints return empty results and
	// lookups return 404 instead of failing.
	private Feature[] getAvailableFeatures() {
		try {
			return provisionService.getAvailableFeatureList();
		} catch (ProvisionException e) {
			return new Feature[0];
		}
	}
	
	private Feature[] getInstalledFeatures() {
		try {
			return provisionService.getInstalledFeatureList();
		} catch (ProvisionException e) {
			return new Feature[0];
		}
	}
	
	
	// Orders bundles by symbolic name only, so several versions of one bundle collapse to the
	// first one the framework reports.
	@RestMethod(name="GET", path="/bundles")
	public Set<BundleItem> getBundles() throws Exception {
		Set<BundleItem> l = new TreeSet<BundleItem>(
			new Comparator<BundleItem>() {
				@Override
				public int compare(BundleItem b1, BundleItem b2) {
					return b1.id.compareTo(b2.id);
				}
			}
		);
		for (Bundle b : bundleContext.getBundles())
			l.add(new BundleItem(b));
		return l;
	}
	
	// The path value may be either a symbolic name or a numeric bundle id, so both
	// "org.example.core" and "42" match.
	@RestMethod(name="GET", path="/bundles/{symbolicNameOrId}")
	public Set<BundleItem> getBundleVersions(@Attr String symbolicNameOrId) throws Exception {
		Set<BundleItem> l = new TreeSet<BundleItem>(
				new Comparator<BundleItem>() {
					@Override
					public int compare(BundleItem b1, BundleItem b2) {
						// Same symbolic name with different versions must be kept apart
						int c = b1.id.compareTo(b2.id);
						// Versions are compared as strings, so "1.10.0" sorts before "1.9.0".
						return c != 0 ? c : b1.version.compareTo(b2.version);
					}
				}
			);
		for (Bundle b : bundleContext.getBundles())
			if (symbolicNameOrId.equals(b.getSymbolicName()) || symbolicNameOrId.equals(String.valueOf(b.getBundleId())))
				l.add(new BundleItem(b));
		return l;
	}
	
	@RestMethod(name="GET", path="/bundles/{symbolicName}/{version}", rc={200,404})
	public BundleItemDetailed getBundle(@Attr String symbolicName, @Attr String version) throws Exception {
		return new BundleItemDetailed(findBundle(symbolicName, version));
	}
	
	// findBundle raises 404 when nothing matches, so start is only called on an existing bundle.
	@RestMethod(name="GET", path="/bundles/{symbolicName}/{version}/start", rc={200,404})
	public String startBundle(@Attr String symbolicName, @Attr String version) throws Exception {
		findBundle(symbolicName, version).start();
		return OK;
	}
	
	@RestMethod(name="GET", path="/bundles/{symbolicName}/{version}/stop")
	public String stopBundle(@Attr String symbolicName, @Attr String version) throws Exception {
		findBundle(symbolicName, version).stop();
		return OK;
	}
	
	// The version must equal the bundle's version string exactly, so "1.0" does not match a bundle
	// at "1.0.0"; the name may also be the numeric bundle id.
	private Bundle findBundle(String symbolicName, String version) {
		for (Bundle b : bundleContext.getBundles())
			if ((symbolicName.equals(b.getSymbolicName()) || symbolicName.equals(String.valueOf(b.getBundleId()))) && version.equals(b.getVersion().toString()))
				return b;
		throw new RestException(404, NLS_bundleNotFound, symbolicName, version);
	}
	
	// Looks up the StartLevel service if one is registered, then, for each installed feature,
	// records a message and starts the first bundle of each installed plugin.
	@RestMethod(name="GET", path="/startAll")
	public List<String> startAll(@Messages SafeResourceBundle nls) throws Exception {
		ServiceReference reference = bundleContext.getServiceReference(StartLevel.class.getName());
		StartLevel startLevel = null;
		if (reference != null) {
		       startLevel = (StartLevel)bundleContext.getService(reference);
		}
		
		List<String> l = new LinkedList<String>();
		try {
			for (Feature f : provisionService.getInstalledFeatureList()) {
				l.add(nls.getString(NLS_startingFeature, f.getId()+'_'+f.getVersion()));
				for (Descriptor d : provisionService.getInstalledPluginList(f.getId(), f.getVersion())) {
					// With a null version all installed versions come back, or null when there are
					// none; only the first is used.
					Bundle[] b = packageAdmin.getBundles(d.getId(), null);
					// Fragments are skipped because they attach to a host bundle and are not
					// started themselves.
					if (b != null && ! isFragment(b[0])) {
						// When StartLevel is available, each bundle gets start level 5 before it
						// is started.
						if (startLevel != null)
							startLevel.setBundleStartLevel(b[0], 5);
						b[0].start();
					}
				}
			}
		} finally {
			// The service reference is released in finally, even when a feature query or a bundle
			// start throws.
			if (reference != null)
				bundleContext.ungetService(reference);
		}
		return l;
	}
	
	// A bundle is treated as a fragment exactly when its manifest has a Fragment-Host header.
	private boolean isFragment(Bundle b) {
		if (b.getHeaders().get(Constants.FRAGMENT_HOST) != null)
			return true;
		return false;
	}
	
	// Plugins come from the available (site) list for each installed feature, and each stopped
	// bundle is followed by a 50 ms pause; unlike the helpers, a ProvisionException here reaches
	// the client.
	@RestMethod(name="GET", path="/stopAll")
	public List<String> stopAll(@Messages SafeResourceBundle nls) throws Exception {
		List<String> l = new LinkedList<String>();
		for (Feature f : provisionService.getInstalledFeatureList()) {
			l.add(nls.getString(NLS_stoppingFeature, f.getId()+'_'+f.getVersion()));
			for (Descriptor d : provisionService.getAvailablePluginList(f.getId(), f.getVersion())) {
				Bundle[] b = packageAdmin.getBundles(d.getId(), null);
				if (b != null) {
					b[0].stop();
					Thread.sleep(50);
				}
			}
		}
		return l;
	}
	
	// For each installed feature, stops its active bundles, removes it and appends the removal
	// output lines to the message list.
	@RestMethod(name="GET", path="/removeAll", guards=JazzDebugGuard.class)
	public List<String> removeAll(@Messages SafeResourceBundle nls) throws Exception {
		List<String> l = new LinkedList<String>();
		// The installed list is read once up front, so the isFeatureInstalled check below sees
		// removals made during this loop.
		for (Feature f : provisionService.getInstalledFeatureList()) {
			// A feature removed with an earlier one that it depends on is not removed again.
			if (! provisionService.isFeatureInstalled(f.getId(), f.getVersion()))
				continue;
			l.add(nls.getString(NLS_stoppingFeature, f.getId()+'_'+f.getVersion()));
			for (Descriptor d : provisionService.getAvailablePluginList(f.getId(), f.getVersion())) {
				Bundle[] b = packageAdmin.getBundles(d.getId(), null);
				// Only ACTIVE bundles are stopped; bundles in other states are left as they are
				// before removal.
				if (b != null && b[0].getState() == Bundle.ACTIVE)
					b[0].stop();
			}
			
			StringWriter out = new StringWriter();
			provisionService.removeFeature(f.getId(), f.getVersion(), out, true);
			l.addAll(Arrays.asList(out.toString().split("\n")));
		}
		return l;
	}
	
	@RestMethod(name="GET", path="/uploadSite", guards=JazzDebugGuard.class)
	public Reader getUploadSitePage(RestRequest req) {
		return new StringReader(req.getVarResolver().resolve(uploadSitePage));
	}
	
	// Requires a multipart POST with a featureid form field and an updatesite file part. The file
	// is saved as upload.zip, unpacked into a fresh upload directory, and the service then
	// connects to that directory and installs the feature.
	@RestMethod(name="POST", path="/uploadSite", rc={200,400,500}, guards=JazzDebugGuard.class)
	public String[] uploadSite(RestRequest req) throws Exception {
		if (! ServletFileUpload.isMultipartContent(req))
			throw new RestException(400, req.getMessage(NLS_postOnlyAcceptMultipart));
		File uploadFile = bundleContext.getDataFile(UPLOAD_ZIP);
		// The previous upload.zip is removed first; if that fails the request ends with 500 before
		// any part is read.
		if (! delete(uploadFile))
			throw new RestException(500, req.getMessage(NLS_cannotDeleteUploadZip, uploadFile.getCanonicalPath()));
		
		ServletFileUpload upload = new ServletFileUpload();
		try {
			FileItemIterator iter = upload.getItemIterator(req);
			String featureId = null;
			boolean fileUploaded = false;
			
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				// featureid is taken only from a plain form field, while updatesite is accepted
				// either way; a repeated updatesite part rewrites the same file, so the last one
				// wins.
				if (name.equals(PARAM_featureid) && item.isFormField()) {
					featureId = Streams.asString(item.openStream());
				} else if (name.equals(PARAM_updatesite)) {
					IOUtils.pipe(item.openStream(), new BufferedOutputStream(new FileOutputStream(uploadFile)), true, true);
					fileUploaded = true;
				}
			}
			// Both checks run only after every part has been consumed, so the fields may come in
			// either order.
			if (featureId == null)
				throw new RestException(400, req.getMessage(NLS_paramNotFoundInFormPost, PARAM_featureid));
			if (! fileUploaded)
				throw new RestException(400, req.getMessage(NLS_paramNotFoundInFormPost, PARAM_updatesite));
			
			File uploadDir = bundleContext.getDataFile(UPLOAD_DIR);
			// The previous extraction is wiped so files from an earlier upload do not mix with
			// this site.
			if (! delete(uploadDir))
				throw new RestException(500, req.getMessage(NLS_cannotDeleteUploadDir, uploadDir.getCanonicalPath()));
			// The trailing separator makes the prefix test exact: with root /data/upload/, an
			// entry resolving to /data/uploadX/a fails the startsWith check and is skipped.
			String uploadRoot = uploadDir.getCanonicalPath() + File.separator;
			ZipFile uploadZip = new ZipFile(uploadFile);
			try {
				for (Enumeration e = uploadZip.entries(); e.hasMoreElements(); ) {
					ZipEntry zipEntry = (ZipEntry)e.nextElement();
					
					// Skip entries that would resolve outside the upload directory
					if (! new File(uploadDir, zipEntry.getName()).getCanonicalPath().startsWith(uploadRoot))
						continue;
					
					// Directory entries are created as they come; file entries create their parent
					// first because a zip may list files without their folder entries.
					if (zipEntry.isDirectory()) {
						File dir = new File(uploadDir, zipEntry.getName());
						if (! dir.exists() && ! dir.mkdirs())
							throw new RestException(500, req.getMessage(NLS_cannotCreateDir, dir.getCanonicalPath()));
					} else {
						File entry = new File(uploadDir, zipEntry.getName());
						File dir = entry.getParentFile();
						if (! dir.exists() && ! dir.mkdirs())
							throw new RestException(500, req.getMessage(NLS_cannotCreateDir, dir.getCanonicalPath()));
						IOUtils.pipe(uploadZip.getInputStream(zipEntry), new FileOutputStream(entry), true, true);
					}
				}
			} finally {
				uploadZip.close();
			}
			
			// The extracted directory becomes a file: URL, and connectAndInstall is called with a
			// null user id and password.
			String url = uploadDir.toURI().toURL().toExternalForm();
			StringWriter out = new StringWriter();
			provisionService.connectAndInstall(url, null, null, featureId, out);
			return out.toString().split("\n");
		} catch (RestException e) {
			throw e;
		} catch (Exception e) {
			throw new RestException(500, e);
		}
	}
	
	// Recursive delete that reports true for a missing file; only the final delete of f decides
	// the result, so a directory with an undeletable child reports false.
	private boolean delete(File f) throws IOException {
		if (! f.exists())
			return true;
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		return f.delete();
	}
	
	// Deleting built-on.txt records the reset request. Success returns a message, a failed delete
	// is a 500, and an absent file is a 304 meaning a reset was already requested.
	@RestMethod(name="GET", path="/requestReset", rc={200,304,500})
	public String requestReset(RestRequest req) {
		// built-on.txt is looked up in the servlet container's temporary directory for this
		// request's context ("/" for the root context, whose path is "").
		File servletTemp = (File)getServletContext().getContext(req.getContextPath() + '/').getAttribute("javax.servlet.context.tempdir");
		File versionFile = new File(servletTemp, "built-on.txt");
		if (versionFile.exists()) {
			if (versionFile.delete()) {
				return req.getMessage(NLS_resetRequestSuccessful);
			}
			throw new RestException(500, req.getMessage(NLS_resetFailed, versionFile.getAbsolutePath()));
		}
		throw new RestException(304, req.getMessage(NLS_resetPreviouslyRequested));
	}
	
	/** Feature summary */
	public class FeatureItem {
		/**
		 * The link text is the feature id and its target is the feature's own path.
		 */
		public Link id;
		public String version, category;
		public boolean installed, patch;
		/**
		 * One entry per plugin descriptor of the feature, each looked up in packageAdmin by id and
		 * version.
		 */
		public List<BundleItem> bundles = new LinkedList<BundleItem>();
		
		FeatureItem(Feature f, boolean installed) throws Exception {
			this.id = new Link(f.getId(), String.format("admin/provision/features/%s", f.getId()));
			this.version = f.getVersion();
			this.category = f.getCategoryName();
			this.patch = f.isPatch();
			this.installed = installed;
			
			for (Descriptor d : f.getPlugins()){
				bundles.add(new BundleItem(d));
			}
		}
		
		/**
		 * Installed features offer remove and start; all others offer install.
		 */
		public List<Link> getActions() {
			List<Link> l = new LinkedList<Link>();
			if (installed) {
				l.add(new Link("remove", String.format("admin/provision/features/%s/remove", id)));
				l.add(new Link("start", String.format("admin/provision/features/%s/start", id)));
			} else {
				l.add(new Link("install", String.format("admin/provision/features/%s/install", id)));
			}
			return l;
		}
	};
	
	/** Bundle summary */
	public class BundleItem {
		public String id, version;
		public Link details;
		public BundleState state;
		/**
		 * Stays false for items built from descriptors, since only the Bundle constructor checks
		 * the manifest.
		 */
		private boolean isFragment;
		
		/**
		 * The state is looked up by exact id and version; when no bundle matches, it stays null
		 * and details stays null, so no actions are offered.
		 */
		BundleItem(Descriptor d) {
			this.id = d.getId();
			this.version = d.getVersion();
			Bundle[] b = packageAdmin.getBundles(id, version);
			if (b != null && b.length > 0)
				this.state = BundleState.forState(b[0].getState());
		}

		/**
		 * Built from a live bundle, so the state, fragment flag and details link are always filled
		 * in.
		 */
		BundleItem(Bundle b) {
			this.id = b.getSymbolicName();
			this.version = b.getVersion().toString();
			this.state = BundleState.forState(b.getState());
			isFragment = ProvisionRestService.this.isFragment(b);
			this.details = new Link("details", String.format("admin/provision/bundles/%s/%s", id, version));
		}
		
		/**
		 * Offers nothing for fragments or unknown states; start for INSTALLED or RESOLVED, stop
		 * for ACTIVE, and nothing for STARTING, STOPPING or UNINSTALLED.
		 */
		public List<Link> getActions() {
			List<Link> l = new LinkedList<Link>();
			if (state != null && ! isFragment) {
				if (state == BundleState.INSTALLED || state == BundleState.RESOLVED)
					l.add(new Link("start", String.format("admin/provision/bundles/%s/%s/start", id, version)));
				if (state == BundleState.ACTIVE)
					l.add(new Link("stop", String.format("admin/provision/bundles/%s/%s/stop", id, version)));
			}
			return l;
		}
	}
	
	/** Detailed bundle summary */
	public static class BundleItemDetailed {
		public long id;
		public String symbolicName, version;
		/**
		 * Holds the manifest headers except the Export-Package, Import-Package and Require-Bundle
		 * lists, which go into the sorted sets below.
		 */
		public Map<String,Object> headers = new TreeMap<String,Object>();
		public Date lastModified;
		public String location;  
		public BundleState state;
		public Set<String> registeredServices = new TreeSet<String>(), servicesInUse = new TreeSet<String>();
		public Set<String> exportedPackages = new TreeSet<String>(), importedPackages = new TreeSet<String>(), requiredBundles = new TreeSet<String>();
		public String dataRoot;
		
		/**
		 * Snapshots a bundle's identity, manifest, state, service usage and package wiring when it
		 * is constructed.
		 */
		BundleItemDetailed(Bundle b) {
			this.id = b.getBundleId();
			this.symbolicName = b.getSymbolicName();
			
			Dictionary h = b.getHeaders();
			for (Enumeration e = h.keys(); e.hasMoreElements();) {
				String key = e.nextElement().toString();
				if (! key.equals(Constants.EXPORT_PACKAGE) && ! key.equals(Constants.IMPORT_PACKAGE) && ! key.equals(Constants.REQUIRE_BUNDLE))
					this.headers.put(key, h.get(key));
			}
			this.lastModified = new Date(b.getLastModified());
			this.location = b.getLocation();
			this.state = BundleState.forState(b.getState());
			this.version = b.getVersion().toString();
			ServiceReference[] srs = b.getRegisteredServices();
			if (srs != null) {
				for (ServiceReference sr : srs) {
					// Each service reference lists the interface names it was registered under in
					// objectClass; the sets gather their sorted union.
					for (String oc : (String[])sr.getProperty(Constants.OBJECTCLASS)) {
						if (! this.registeredServices.contains(oc))
							this.registeredServices.add(oc);
					}
				}
			}
			srs = b.getServicesInUse();
			if (srs != null) {
				for (ServiceReference sr : srs) {
					for (String oc : (String[])sr.getProperty(Constants.OBJECTCLASS)) {
						if (! this.servicesInUse.contains(oc))
							this.servicesInUse.add(oc);
					}
				}
			}
			// The bundle context is null when the bundle is not active, and getDataFile("") gives
			// the data area root or null; in either case dataRoot stays null.
			BundleContext bc = b.getBundleContext();
			if (bc != null) {
				File dataFile = bc.getDataFile("");
				if (dataFile != null)
					this.dataRoot = dataFile.getPath();
			}
			
			// Splits on commas together with the whitespace around them, so "a.b, c.d;version=1"
			// gives "a.b" and "c.d;version=1".
			String eps = (String)b.getHeaders().get(Constants.EXPORT_PACKAGE);
			if (eps != null)
				this.exportedPackages.addAll(Arrays.asList(eps.split("\\s*,\\s*")));
			String ips = (String)b.getHeaders().get(Constants.IMPORT_PACKAGE);
			if (ips != null)
				this.importedPackages.addAll(Arrays.asList(ips.split("\\s*,\\s*")));
			String rbs = (String)b.getHeaders().get(Constants.REQUIRE_BUNDLE);
			if (rbs != null)
				this.requiredBundles.addAll(Arrays.asList(rbs.split("\\s*,\\s*")));
		}
		
		/**
		 * Links use the numeric bundle id in the name slot, which findBundle accepts because it
		 * also matches the id's string form.
		 */
		public List<Link> getActions() {
			List<Link> l = new LinkedList<Link>();
			if (state != null) {
				if (state == BundleState.INSTALLED || state == BundleState.RESOLVED)
					l.add(new Link("start", String.format("admin/provision/bundles/%s/%s/start", id, version)));
				if (state == BundleState.ACTIVE)
					l.add(new Link("stop", String.format("admin/provision/bundles/%s/%s/stop", id, version)));
			}
			return l;
		}
	}
}
