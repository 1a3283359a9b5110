/*
 * Drives the provisioning service through the framework's console and checks its text replies and
 * the REST admin pages. Before each test the service is fetched into the console variable s, and a
 * StringWriter w is created to collect progress messages. The tests connect to update sites
 * written by Sites, then install, start, update and remove features. After each test every
 * installed feature is removed and the service disconnected, so each test starts from an empty
 * install whatever order the tests run in. One host is shared by the whole class through
 * StartedHost.
 */
package com.ibm.team.repository.provision.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The registered IProvisionService, called from the Gogo console as the README shows.
 */
public class ProvisionServiceIT extends StartedHost {

	/**
	 * URI string of the sample site; it is written once per class and the tests only read it.
	 */
	static String site;

	@BeforeClass
	public static void writeSite() throws Exception {
		site = Sites.sample().toURI().toString();
	}

	@Before
	public void getService() throws Exception {
		// Gogo session variables such as s and w persist across console calls, so later commands
		// refer to them as $s and $w; a restart loses them (see installedFeaturesSurviveARestart).
		host.console("s = $.context getService ($.context getServiceReference com.ibm.team.repository.provision.IProvisionService)");
		host.console("w = new java.io.StringWriter");
	}

	@After
	public void removeEverything() throws Exception {
		// Uses the id and version of each feature in the installed list; without this, a feature
		// left by one test would change the isFeatureInstalled and connectAndInstall answers of
		// later ones.
		host.console("each ($s getInstalledFeatureList) { $s removeFeature ($it id) ($it version) $nothing false }");
		host.console("$s disconnect");
	}

	/**
	 * Prefixes "$s ", so call("disconnect") runs "$s disconnect"; failures come back as console
	 * text starting "gogo:" rather than as Java exceptions.
	 */
	static String call(String call) throws Exception {
		return host.console("$s " + call);
	}

	@Test
	public void connectListsFeaturesAndCategories() throws Exception {
		// Before any connect the service answers with a ProvisionException, which the console
		// prints as text.
		assertTrue(call("getAvailableFeatureList").startsWith("gogo: ProvisionException: Not connected to an update site."));
		call("connect " + site + " $nothing $nothing");
		assertEquals(site, call("getConnectionURL"));
		// The sample site.xml lists two features, sample.feature and sample.base.
		assertEquals("2", host.console("($s getAvailableFeatureList) length"));
		assertEquals("Jazz Server Component", host.console("each ($s getAvailableCategoryList) { $it name }"));
		assertEquals("sample.feature", host.console("each ($s getFeaturesForCategory 'Jazz Server Component') { $it id }"));
		assertTrue(call("getFeaturesForCategory nothing").contains("The category nothing was not found."));
		call("disconnect");
		// After disconnecting, the connection URL reads as an empty string.
		assertEquals("", call("getConnectionURL"));
	}

	@Test
	public void installStartAndRemoveAFeature() throws Exception {
		call("connect " + site + " $nothing $nothing");
		// The returned list names only sample.base, the feature that sample.feature imports.
		assertEquals("sample.base", host.console("each ($s installFeature sample.feature 1.0.0 $w false true) { $it id }"));
		assertTrue(host.console("$w toString").contains("Installing the bundle " + site));
		assertEquals("true", call("isFeatureInstalled sample.feature 1.0.0"));
		assertEquals("false", call("isFeatureInstalled sample.feature 2.0.0"));
		assertEquals("true", call("isFeatureIdInstalled sample.base"));
		// Starting sample.feature yields its two plugins in order; each joins the results with a
		// newline.
		assertEquals("sample.a\nsample.b", host.console("each ($s startFeature sample.feature 1.0.0) { $it symbolicName }"));
		assertTrue(host.get("/admin/provision/bundles/sample.b", "admin:admin").body.contains("\"state\" : \"ACTIVE\""));
		call("removeFeature sample.base 1.0.0 $w true");
		// Removing sample.base also leaves sample.feature reported as not installed, and a second
		// removal reports the feature missing.
		assertEquals("false", call("isFeatureIdInstalled sample.feature"));
		assertTrue(call("removeFeature sample.base 1.0.0 $w true").contains("The feature sample.base is not installed."));
	}

	@Test
	public void updateFeatureBringsTheFeatureToTheSitesVersion() throws Exception {
		// updateFeature checks the connection before anything else, even though nothing is
		// installed yet.
		assertTrue(call("updateFeature sample.base 2.0.0 $w").contains("Not connected"));
		call("connect " + site + " $nothing $nothing");
		call("installFeature sample.feature 1.0.0 $w false true");
		// The update site holds only sample.base 2.0.0, so asking for 3.0.0 fails while 2.0.0
		// replaces 1.0.0.
		call("connect " + Sites.update().toURI() + " $nothing $nothing");
		assertTrue(call("updateFeature sample.base 3.0.0 $w").contains("Unable to find the feature sample.base_3.0.0."));
		call("updateFeature sample.base 2.0.0 $w");
		String log = host.console("$w toString");
		assertTrue(log, log.contains("Removing the feature sample.base_1.0.0") && log.contains("Installing the bundle file:") && log.contains("sample.c_2.0.0.jar"));
		assertEquals("true", call("isFeatureInstalled sample.base 2.0.0"));
		assertEquals("false", call("isFeatureInstalled sample.base 1.0.0"));
		assertTrue(host.get("/admin/provision/bundles/sample.c", "admin:admin").body.contains("\"version\" : \"2.0.0\""));
	}

	@Test
	public void aPluginThatOnlyUninstallableFeaturesProvideStopsTheInstall() throws Exception {
		// Plugin needed.plugin is provided only by prov, and prov imports missing.feature, which
		// no site holds, so installing top must fail on the plugin.
		File other = Files.createTempDirectory("site").toFile();
		Sites.write(new File(other, "site.xml"), "<site><feature url=\"features/top_1.0.0.jar\" id=\"top\" version=\"1.0.0\"/>"
			+ "<feature url=\"features/prov_1.0.0.jar\" id=\"prov\" version=\"1.0.0\"/></site>");
		Sites.feature(other, "top", "1.0.0", "<requires><import plugin=\"needed.plugin\"/></requires>");
		Sites.feature(other, "prov", "1.0.0", "<requires><import feature=\"missing.feature\"/></requires><plugin id=\"needed.plugin\" version=\"1.0.0\"/>");
		call("connect " + other.toURI() + " $nothing $nothing");
		assertTrue(call("installFeature top 1.0.0 $w false true").contains("The required plugin needed.plugin is not installed"));
	}

	@Test
	public void connectAndInstallInstallsAndStartsOnce() throws Exception {
		// Returns true the first time and false once the feature is installed; it leaves the
		// service disconnected, while getInstallLog keeps the record.
		assertEquals("true", call("connectAndInstall " + site + " $nothing $nothing sample.feature $w"));
		String log = host.console("$w toString");
		assertTrue(log, log.contains("Installed the feature sample.base_1.0.0") && log.contains("Starting the bundle sample.b 1.0.0"));
		assertEquals("", call("getConnectionURL"));
		assertTrue(call("getInstallLog").contains("Installing from the update site " + site));
		assertEquals("false", call("connectAndInstall " + site + " $nothing $nothing sample.feature $w"));
		assertTrue(host.console("$w toString").contains("The feature sample.feature is already installed."));
	}

	@Test
	public void bundleDiagnoserReportsWhyABundleDoesNotResolve() throws Exception {
		File jar = Files.createTempFile("bad", ".jar").toFile();
		// Imports a package that no bundle exports, so the bundle cannot resolve.
		Sites.bundle(jar, "sample.bad", "1.0.0", "Import-Package", "no.such.pkg");
		host.console("bad = $.context installBundle " + jar.toURI());
		try {
			host.console("l = new java.util.ArrayList");
			// The list holds the system bundle (id 0) and the bad bundle; the report must begin
			// with the bad bundle's line, so the resolved system bundle adds nothing before it.
			host.console("$l add ($.context bundle 0)");
			host.console("$l add $bad");
			host.console("b = new java.lang.StringBuffer");
			// BundleDiagnoser is loaded through the bundle that registered the service.
			host.console("d = (($.context getServiceReference com.ibm.team.repository.provision.IProvisionService) bundle) loadClass com.ibm.team.repository.provision.BundleDiagnoser");
			host.console("(new $d $.context $b) diagnose $l");
			String report = host.console("$b toString");
			assertTrue(report, report.matches("(?s)The bundle sample.bad \\[\\d+\\] is not RESOLVED.\n.*no.such.pkg.*"));
		} finally {
			// Uninstalled in finally, so a failed assertion does not leave an unresolved bundle
			// for later tests.
			host.console("$bad uninstall");
		}
	}

	@Test
	public void installedFeaturesSurviveARestart() throws Exception {
		call("connect " + site + " $nothing $nothing");
		call("installFeature sample.feature 1.0.0 $w false true");
		host.restart();
		// The restart drops the console session, so s and w are created again.
		getService();
		assertEquals("true", call("isFeatureInstalled sample.feature 1.0.0"));
		assertEquals("true", host.get("/admin/isComponentInstalled?id=sample.base", "admin:admin").body);
		call("connect " + site + " $nothing $nothing");
	}
}
