/*
 * Drives the /admin/provision REST resources as admin against the sample update site from Sites,
 * in the shared framework of StartedHost. The get and post helpers prefix the resource path, and
 * get also asserts the status and returns the body. After each test the site is connected,
 * everything removed and the connection dropped, so each test starts with nothing installed. flat
 * strips whitespace so JSON compares whatever its layout.
 */
package com.ibm.team.repository.provision.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.provision.it.Host.Response;

/**
 * /admin/provision, signed in as the admin, against a small update site.
 */
public class ProvisionRestIT extends StartedHost {

	static final String ADMIN = "admin:admin";
	static File site;

	@BeforeClass
	public static void writeSite() throws Exception {
		site = Sites.sample();
	}

	@After
	public void removeEverything() throws Exception {
		// Connect, remove everything, then disconnect: the order lets the cleanup run whether or
		// not the test left a connection.
		connect();
		get("/removeAll", 200);
		host.get("/admin/provision/connection/disconnect", ADMIN);
	}

	static String get(String path, int status) throws Exception {
		Response r = host.get("/admin/provision" + path, ADMIN);
		// The whole response, status, headers and body, goes into the failure message.
		assertEquals(r.toString(), status, r.status);
		return r.body;
	}

	static Response post(String path, String contentType, byte[] body) throws Exception {
		return host.request("POST", "/admin/provision" + path, ADMIN, contentType, body);
	}

	static String connect() throws Exception {
		// The url field is a plain file path; the connection state later shows it kept as a file:
		// URL.
		Response r = post("/connection/connect", "application/x-www-form-urlencoded", ("url=" + site.getPath()).getBytes());
		assertEquals(r.toString(), 200, r.status);
		return r.body;
	}

	static String flat(String json) {
		return json.replaceAll("\\s", "");
	}

	@Test
	public void rootListsTheResourcesAndOptionsDescribesTheMethods() throws Exception {
		String root = flat(get("/", 200));
		// Each resource is listed as a name with an href relative to the server root,
		// admin/provision/ plus the name.
		for (String name : new String[] {"installLog", "connection", "features", "bundles", "startAll", "stopAll", "removeAll", "uploadSite", "requestReset"})
			assertTrue(name, root.contains("{\"name\":\"" + name + "\",\"href\":\"admin/provision/" + name + "\"}"));
		// OPTIONS lists each REST method with its HTTP method, path template and Java method name.
		Response options = host.request("OPTIONS", "/admin/provision", ADMIN, null, null);
		assertEquals(200, options.status);
		assertTrue(flat(options.body), flat(options.body).contains("{\"httpMethod\":\"GET\",\"path\":\"/features/{featureId}/install\",\"javaMethod\":\"installFeature\"}"));
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		assertEquals("{\"connected\":false,\"url\":null}", flat(get("/connection", 200)));
		// A form with no url field is refused with 400 and a plain-text message.
		Response r = post("/connection/connect", "application/x-www-form-urlencoded", "userid=a".getBytes());
		assertEquals(400, r.status);
		assertEquals("No update site URL was provided.", r.body);
		String features = flat(connect());
		// Connecting answers the site's features, none of them installed yet.
		assertTrue(features, features.contains("\"name\":\"sample.base\"") && features.contains("\"name\":\"sample.feature\"") && !features.contains("\"installed\":true"));
		assertTrue(flat(get("/connection", 200)).startsWith("{\"connected\":true,\"url\":\"file:"));
		// The first disconnect answers OK; a second one answers 304, as no connection is left.
		assertEquals("\"OK\"", get("/connection/disconnect", 200));
		get("/connection/disconnect", 304);
	}

	@Test
	public void connectAndUploadSitePagesPostTheirForms() throws Exception {
		// GET on connect serves an HTML form that posts url, userid and password back to the same
		// path.
		String connect = get("/connection/connect", 200);
		assertTrue(connect, connect.contains("action=\"/admin/provision/connection/connect\"") && connect.contains("name=\"url\"")
			&& connect.contains("name=\"userid\"") && connect.contains("name=\"password\"") && connect.contains("<title>Connect to an update site</title>"));
		String upload = get("/uploadSite", 200);
		assertTrue(upload, upload.contains("action=\"/admin/provision/uploadSite\" enctype=\"multipart/form-data\"")
			&& upload.contains("name=\"featureid\"") && upload.contains("name=\"updatesite\""));
	}

	@Test
	public void installStartAndRemoveAFeature() throws Exception {
		connect();
		assertTrue(flat(get("/features/sample.feature", 200)).contains("\"installed\":false"));
		// An unknown feature answers 404 with the body featureNotFound.
		assertEquals("featureNotFound", get("/features/no.such.feature", 404));
		String installed = get("/features/sample.feature/install", 200);
		// Installing sample.feature also installs sample.base, which the log names.
		assertTrue(installed, installed.contains("Installing the feature sample.base_1.0.0"));
		String feature = flat(get("/features/sample.feature", 200));
		// Installed bundles stay INSTALLED until started, and the feature then offers a start
		// link.
		assertTrue(feature, feature.contains("\"installed\":true") && feature.contains("\"state\":\"INSTALLED\"")
			&& feature.contains("{\"name\":\"start\",\"href\":\"admin/provision/features/sample.feature/start\"}"));
		// The category label is compared with whitespace stripped, hence it shows no spaces.
		assertTrue(flat(get("/features", 200)).contains("\"category\":\"JazzServerComponent\",\"installed\":true"));

		assertEquals("\"OK\"", get("/features/sample.feature/start", 200));
		// Starting the feature starts its bundles, so sample.b becomes ACTIVE.
		assertTrue(flat(get("/bundles/sample.b", 200)).contains("\"state\":\"ACTIVE\""));

		String removed = get("/features/sample.feature/remove", 200);
		assertTrue(removed, removed.contains("Removing the feature sample.feature_1.0.0") && removed.contains("Uninstalling the bundle sample.a"));
		// After removal the bundle query answers an empty list, and removing the feature again
		// answers 404.
		assertEquals("[]", flat(get("/bundles/sample.a", 200)));
		get("/features/sample.feature/remove", 404);
	}

	@Test
	public void showStartAndStopBundles() throws Exception {
		connect();
		get("/features/sample.feature/install", 200);
		// The bundle list gives each bundle a details link keyed by id and version.
		assertTrue(flat(get("/bundles", 200)).contains("{\"id\":\"sample.c\",\"version\":\"1.0.0\",\"details\":{\"name\":\"details\",\"href\":\"admin/provision/bundles/sample.c/1.0.0\"},\"state\":\"INSTALLED\""));
		String details = flat(get("/bundles/sample.c/1.0.0", 200));
		// The framework's numeric bundle id is read from the details and then used to look the
		// bundle up by number.
		Matcher id = Pattern.compile("\"id\":(\\d+),\"symbolicName\":\"sample.c\"").matcher(details);
		assertTrue(details, id.find() && details.contains("\"Bundle-SymbolicName\":\"sample.c\""));
		assertTrue(flat(get("/bundles/" + id.group(1), 200)).contains("\"id\":\"sample.c\""));

		assertEquals("\"OK\"", get("/bundles/sample.c/1.0.0/start", 200));
		// Starting makes the bundle ACTIVE with no registered services; stopping leaves it
		// RESOLVED, and an unknown bundle answers 404.
		assertTrue(flat(get("/bundles/sample.c/1.0.0", 200)).contains("\"state\":\"ACTIVE\",\"registeredServices\":[]"));
		assertEquals("\"OK\"", get("/bundles/sample.c/1.0.0/stop", 200));
		assertTrue(flat(get("/bundles/sample.c", 200)).contains("\"state\":\"RESOLVED\""));
		get("/bundles/no.such.bundle/1.0.0", 404);
		// A second version of sample.c is installed from the console, outside the REST install, to
		// show that the version in the path picks that exact bundle; finally uninstalls it before
		// the cleanup runs.
		host.console("c2 = $.context installBundle " + new File(Sites.update(), "plugins/sample.c_2.0.0.jar").toURI());
		try {
			assertTrue(flat(get("/bundles/sample.c/2.0.0", 200)).contains("\"version\":\"2.0.0\""));
		} finally {
			host.console("$c2 uninstall");
		}
	}

	@Test
	public void startAllStopAllAndRemoveAll() throws Exception {
		connect();
		get("/features/sample.feature/install", 200);
		// startAll and stopAll answer one message per installed feature, sample.base before
		// sample.feature.
		assertEquals("[\"Startingthefeaturesample.base_1.0.0\",\"Startingthefeaturesample.feature_1.0.0\"]", flat(get("/startAll", 200)));
		assertTrue(flat(get("/bundles/sample.a", 200)).contains("\"state\":\"ACTIVE\""));
		assertEquals("[\"Stoppingthefeaturesample.base_1.0.0\",\"Stoppingthefeaturesample.feature_1.0.0\"]", flat(get("/stopAll", 200)));
		assertTrue(flat(get("/bundles/sample.a", 200)).contains("\"state\":\"RESOLVED\""));
		String removed = get("/removeAll", 200);
		assertTrue(removed, removed.contains("Removing the feature sample.feature_1.0.0") && removed.contains("Uninstalling the bundle sample.c"));
		// Some feature must show installed false and none installed true.
		assertTrue(flat(get("/features", 200)).contains("\"installed\":false") && !flat(get("/features", 200)).contains("\"installed\":true"));
	}

	@Test
	public void uploadAZippedSiteInstallsAndLogs() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The site folder is zipped with paths relative to its root, and an empty plugins/
		// directory entry is added at the end.
		try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(site.toPath())) {
			for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				out.putNextEntry(new ZipEntry(site.toPath().relativize(p).toString()));
				out.write(Files.readAllBytes(p));
			}
			out.putNextEntry(new ZipEntry("plugins/"));
		}
		// The form carries the featureid field and the zip as the updatesite file, split by the
		// boundary XyZ.
		Response r = post("/uploadSite", "multipart/form-data; boundary=XyZ", multipart("featureid", "sample.feature", zip.toByteArray()));
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("Installed the feature sample.base_1.0.0") && r.body.contains("Starting the bundle sample.a 1.0.0"));
		// The upload installs and starts in one request, which the component query then confirms.
		assertEquals("true", host.get("/admin/isComponentInstalled?id=sample.feature", ADMIN).body);

		String log = get("/installLog", 200);
		assertTrue(log, log.contains("Installing from the update site file:") && log.contains("Installing the bundle"));
		// The install log is plain text by default; with Accept text/json it comes as an object
		// that wraps the log under installLogStatus.
		Response json = host.get("/admin/provision/installLog", ADMIN, "Accept", "text/json");
		assertTrue(json.header("Content-Type").startsWith("text/json"));
		assertTrue(json.body, flat(json.body).startsWith("{\"installLogStatus\":{\"log\":\"") && json.body.contains("Installing from the update site"));

		// A multipart body without featureid, and a body that is not multipart, are both refused
		// with 400.
		assertEquals(400, post("/uploadSite", "multipart/form-data; boundary=XyZ", multipart(null, null, zip.toByteArray())).status);
		assertEquals(400, post("/uploadSite", "application/x-www-form-urlencoded", "featureid=a".getBytes()).status);
	}

	/**
	 * Builds a multipart/form-data body for the boundary XyZ: an optional text field, left out
	 * when field is null, then the zip as the updatesite part, then the closing boundary, with
	 * CRLF line ends as the format requires.
	 */
	static byte[] multipart(String field, String value, byte[] file) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (field != null)
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write("--XyZ\r\nContent-Disposition: form-data; name=\"updatesite\"; filename=\"site.zip\"\r\nContent-Type: application/zip\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return body.toByteArray();
	}

	@Test
	public void installLogIsNotFoundBeforeAnyInstall() throws Exception {
		// A framework of its own is used because the shared one may hold an install log from
		// earlier tests.
		try (Host fresh = Host.start()) {
			Response r = fresh.get("/admin/provision/installLog", ADMIN);
			assertEquals(404, r.status);
			assertEquals("There is no install log yet.", r.body);
		}
	}

	@Test
	public void requestResetDeletesTheVersionFile() throws Exception {
		Response missing = host.get("/admin/cmd/requestReset", ADMIN);
		// The admin command names the version file's folder in its message, and the regex captures
		// it; with no file there, the REST requestReset answers 304.
		List<String> path = Pattern.compile("found in (.+): ").matcher(missing.body).results().map(m -> m.group(1)).collect(Collectors.toList());
		get("/requestReset", 304);
		File versionFile = new File(path.get(0), "built-on.txt");
		assertTrue(versionFile.createNewFile());
		// Once the file exists the reset is accepted and the file deleted.
		assertEquals("\"An OSGi framework reset was requested.\"", get("/requestReset", 200));
		assertTrue(!versionFile.exists());
	}
}
