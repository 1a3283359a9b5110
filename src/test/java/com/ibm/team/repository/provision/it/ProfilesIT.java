/*
 * Each test starts its own Host with JAZZ_HOME set to a temporary folder holding two profile sets:
 * ctx with a complete sample profile and bad with one lacking featureid. start stores the
 * IProvisionService in the console variable s, and each test drives it with Gogo commands and
 * checks that the sample feature ends up installed with sample.c active.
 */
package com.ibm.team.repository.provision.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Installs from provision profiles (url, featureid) through the IProvisionService, each in a
 * framework of its own, with JAZZ_HOME set.
 */
public class ProfilesIT {

	static File home;
	static String site;

	@BeforeClass
	public static void writeProfiles() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		site = Sites.sample().toURI().toString();
		// A profile is a properties file naming the update site url and the featureid to install
		// from it.
		Sites.write(new File(home, "ctx/provision_profiles/sample.ini"), "url=" + site + "\nfeatureid=sample.feature\n");
		// This profile has no featureid, so installing from it must log a message rather than
		// install.
		Sites.write(new File(home, "bad/provision_profiles/bad.ini"), "url=" + site + "\n");
	}

	static Host start() throws Exception {
		File log4j = new File(home, "log4j.properties");
		// Errors go to the console with a bare %m%n pattern, so they appear in the framework
		// output that host.console returns; that is how the bad profile's message is read.
		Sites.write(log4j, "log4j.rootLogger=ERROR, out\nlog4j.appender.out=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.out.layout=org.apache.log4j.PatternLayout\nlog4j.appender.out.layout.ConversionPattern=%m%n\n");
		// The trailing slash is cut from the home URI; getContextConfigurationUrl is later
		// expected to give home plus ctx/.
		Host host = Host.start("-DJAZZ_HOME=" + home.toURI().toString().replaceAll("/$", ""), "-Dlog4j.configuration=" + log4j.toURI());
		host.console("s = $.context getService ($.context getServiceReference com.ibm.team.repository.provision.IProvisionService)");
		return host;
	}

	static void assertStarted(Host host) throws Exception {
		assertEquals("true", host.console("$s isFeatureIdInstalled sample.feature"));
		assertTrue(host.get("/admin/provision/bundles/sample.c", "admin:admin").body.contains("\"state\" : \"ACTIVE\""));
	}

	@Test
	public void installFromContextConfigurationUrlReadsTheProfilesOfTheContextPath() throws Exception {
		try (Host host = start()) {
			// Before a context path is set there are no profiles to read, so the call answers
			// false.
			assertEquals("false", host.console("$s installFromContextConfigurationUrl"));
			host.console("$s setContextPath ctx");
			assertEquals(home.toURI() + "ctx/", host.console("$s getContextConfigurationUrl"));
			assertEquals("true", host.console("$s installFromContextConfigurationUrl"));
			assertStarted(host);
			assertTrue(host.console("$s getInstallLog").contains("Installing from the update site " + site));
		}
	}

	@Test
	public void installFromProfileNoWaitLeavesTheWaitToItsCaller() throws Exception {
		try (Host host = start()) {
			host.console("r = $s installFromProfileNoWait " + new File(home, "ctx/provision_profiles/sample.ini").toURI());
			assertEquals("true", host.console("$r success"));
			// waitForStartAction gives a runnable; running it returns once the installed bundles
			// are started.
			host.console("($r waitForStartAction) run");
			assertStarted(host);
			// After the feature is removed, running the same wait again must return within 30
			// seconds, since removed bundles are not waited for.
			host.console("$s removeFeature sample.feature 1.0.0 $nothing true");
			long start = System.currentTimeMillis();
			host.console("($r waitForStartAction) run");
			assertTrue("removed bundles are not waited for", System.currentTimeMillis() - start < 30000);
		}
	}

	@Test
	public void installFromProfilesTakesPropertiesAndABadProfileIsLogged() throws Exception {
		try (Host host = start()) {
			String logged = host.console("$s installFromProfile " + new File(home, "bad/provision_profiles").toURI());
			// The bad profile's message is printed before the command's result, so the output ends
			// with true even though nothing was installed.
			assertTrue(logged, logged.contains("bad.ini does not name both a url and a featureid.") && logged.endsWith("true"));
			assertEquals("false", host.console("$s isFeatureIdInstalled sample.feature"));
			host.console("p = new java.util.Properties");
			host.console("$p setProperty url " + site);
			host.console("$p setProperty featureid sample.feature");
			// installFromProfiles takes a list of Properties, each shaped like a profile file.
			host.console("l = new java.util.ArrayList");
			host.console("$l add $p");
			assertEquals("true", host.console("$s installFromProfiles $l"));
			assertStarted(host);
		}
	}
}
