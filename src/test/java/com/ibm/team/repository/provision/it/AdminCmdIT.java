/*
 * Checks the commands under /admin/cmd and the component query against the framework that
 * StartedHost keeps running, signed in as admin. The cmd helper sends an Accept header only when
 * given one, so each test can compare the plain answer with the text/json one.
 */
package com.ibm.team.repository.provision.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ibm.team.repository.provision.it.Host.Response;

/**
 * /admin/cmd and /admin/isComponentInstalled, in the framework as it starts.
 */
public class AdminCmdIT extends StartedHost {

	static final String JSON = "text/json";

	static Response cmd(String name, String accept) throws Exception {
		// A null accept sends no Accept header at all, which is the plain-text case.
		return accept == null ? host.get("/admin/cmd/" + name, "admin:admin") : host.get("/admin/cmd/" + name, "admin:admin", "Accept", accept);
	}

	@Test
	public void isComponentInstalledIsFalseForAnUnknownIdAndWithoutId() throws Exception {
		assertEquals("false", host.get("/admin/isComponentInstalled?id=no.such.feature", "admin:admin").body);
		assertEquals("false", host.get("/admin/isComponentInstalled", "admin:admin").body);
	}

	@Test
	public void isRepositoryAvailableAnswersJsonWhateverIsAccepted() throws Exception {
		Response plain = cmd("isRepositoryAvailable", null);
		assertTrue(plain.header("Content-Type").startsWith("text/plain"));
		// Whitespace is stripped before comparing, so both pretty-printed and compact JSON match.
		assertEquals("{\"repositoryAvailable\":false}", plain.body.replaceAll("\\s", ""));
		Response json = cmd("isRepositoryAvailable", JSON);
		assertTrue(json.header("Content-Type").startsWith(JSON));
		assertEquals(plain.body, json.body);
	}

	@Test
	public void requestResetDeletesTheVersionFileOfTheServletTempFolder() throws Exception {
		Response missing = cmd("requestReset", null);
		// With no version file the message names its folder, which the regex captures so the test
		// can create built-on.txt there and watch the command delete it.
		Matcher m = Pattern.compile("No version file was found in (.+): a reset was already requested.").matcher(missing.body);
		assertTrue(missing.body, m.matches());
		File versionFile = new File(m.group(1), "built-on.txt");
		assertTrue(versionFile.createNewFile());
		assertEquals("An OSGi framework reset was requested.", cmd("requestReset", null).body);
		assertFalse(versionFile.exists());

		// The file is made again so the JSON form has something to delete; the call after it finds
		// the file gone and reports that inside the output field.
		assertTrue(versionFile.createNewFile());
		assertEquals("{\"output\":\"AnOSGiframeworkresetwasrequested.\"}", cmd("requestReset", JSON).body.replaceAll("\\s", ""));
		assertTrue(cmd("requestReset", JSON).body.contains("\"output\" : \"No version file was found in "));
	}

	@Test
	public void reloadLogSettingsWithoutAConfigurationReloadsNothing() throws Exception {
		assertEquals("reloaded = false", cmd("reloadLogSettings", null).body);
		assertEquals("{\"reloaded\":false}", cmd("reloadLogSettings", JSON).body.replaceAll("\\s", ""));
	}

	@Test
	public void anUnknownCommandAnswersAJsonError() throws Exception {
		Response r = cmd("noSuchCommand", null);
		// An unknown command answers JSON even when no Accept header was sent.
		assertTrue(r.header("Content-Type").startsWith(JSON));
		assertEquals("{\"error\":\"The command noSuchCommand was not found.\"}", r.body);
	}
}
