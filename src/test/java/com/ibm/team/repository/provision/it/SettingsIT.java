/*
 * Starts its own host with delegated authentication on, jadmin as a debug user and a chosen log4j
 * file, all set as launch properties rather than through StartedHost's default start. The tests
 * check the delegated redirect, the reported application mode, debug-only access and the reload of
 * log settings. The host is closed after the class.
 */
package com.ibm.team.repository.provision.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.provision.it.Host.Response;

/**
 * The jobs that settings change: delegated authentication, the debug users and the log4j
 * configuration.
 */
public class SettingsIT {

	static Host host;
	static File log4j;

	@BeforeClass
	public static void start() throws Exception {
		// The file sends the root logger to a NullAppender, so its output is discarded; the test
		// only needs the reload to find the file.
		log4j = Files.createTempFile("log4j", ".properties").toFile();
		Files.write(log4j.toPath(), "log4j.rootLogger=INFO, out\nlog4j.appender.out=org.apache.log4j.varia.NullAppender\n".getBytes());
		host = Host.start("-Dcom.ibm.team.repository.servlet.useDelegatedAuthentication=true",
			"-Dcom.ibm.team.repository.debugUsers=jadmin", "-Dlog4j.configuration=" + log4j.toURI());
	}

	@AfterClass
	public static void stop() {
		host.close();
	}

	@Test
	public void delegatedAuthenticationRedirectsToTheDelegatedIdentity() throws Exception {
		// With delegated authentication, the identity URL redirects to authenticated_identity and
		// keeps the redirectPath query, under /team and at the root alike.
		Response r = host.get("/team/authenticated/identity?redirectPath=/x", "user:user");
		assertEquals(302, r.status);
		assertTrue(r.header("Location"), r.header("Location").endsWith("/team/authenticated_identity?redirectPath=/x"));
		assertTrue(host.get("/authenticated/identity", "user:user").header("Location").endsWith("/authenticated_identity"));
	}

	@Test
	public void publicHelpersReadTheSettingsAndTheMissingServletBridge() throws Exception {
		host.console("b = ($.context getServiceReference com.ibm.team.repository.provision.IProvisionService) bundle");
		// ("" class) is String.class, the parameter type of getConfiguredAppMode; invoking it with
		// $nothing as the target calls it as a static method.
		host.console("m = ($b loadClass com.ibm.team.repository.provision.internal.AppMode) getMethod getConfiguredAppMode (\"\" class)");
		assertEquals("application mode: delegatingAuth=true, transitioningToJAF=false, oidcEnabled=false", host.console("($m invoke $nothing test) toString"));
		// The helper gives an empty context path here.
		assertEquals("", host.console("(new ($b loadClass com.ibm.team.repository.provision.ContextNameCallbackHelper) $.context) contextPathFromServletCallback"));
	}

	@Test
	public void aDebugUserReachesJazzDebugMethods() throws Exception {
		// jadmin is a debug user only in this host, so it reaches the debug method, while in
		// SignInIT the same request gets 403.
		assertEquals(200, host.get("/admin/provision/connection/connect", "jadmin:jadmin").status);
		assertEquals(403, host.get("/admin/provision/connection/connect", "user:user").status);
	}

	@Test
	public void reloadLogSettingsReadsTheConfiguredFile() throws Exception {
		assertEquals("reloaded = true", host.get("/admin/cmd/reloadLogSettings", "admin:admin").body);
		// Asking for text/json gives JSON instead of the plain text form; whitespace is stripped
		// because the JSON is indented.
		assertEquals("{\"reloaded\":true}", host.get("/admin/cmd/reloadLogSettings", "admin:admin", "Accept", "text/json").body.replaceAll("\\s", ""));
	}
}
