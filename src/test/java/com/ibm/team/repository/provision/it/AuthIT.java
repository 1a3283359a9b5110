/*
 * Exercises the /auth pages, the identity servlets and service registration against the running
 * framework from StartedHost. Requests carry Basic credentials, or none for pages meant for
 * signed-out users, and assertPage checks status, title and that no message key was left
 * unresolved. One test builds and installs a bundle from TrustedCallbacks to show that a logout
 * redirect is followed only while such a bundle runs, and uninstalls it afterwards.
 */
package com.ibm.team.repository.provision.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import com.ibm.team.repository.provision.it.Host.Response;

/**
 * The /auth pages and the identity servlets, in the framework as it starts.
 */
public class AuthIT extends StartedHost {


	static void assertPage(Response r, String title) {
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("<title>" + title + "</title>"));
		// Messages marks a missing key as !key!, so any such token in the page means a lookup
		// failed; (?s) lets the pattern span lines.
		assertFalse("unresolved message in " + r.body, r.body.matches("(?s).*![\\w.]+!.*"));
	}

	@Test
	public void startRegistersTheServiceAndEveryServlet() throws Exception {
		// The console's services command, given the interface name, must list the provision
		// service.
		assertTrue(host.console("services com.ibm.team.repository.provision.IProvisionService").contains("IProvisionService"));
		// Any status below 400 passes, so both redirects and plain success count as a registered
		// servlet.
		for (String path : new String[] {"/auth/whoami", "/admin/isComponentInstalled", "/admin/provision/", "/authenticated/identity",
				"/team/authenticated/identity", "/secure/authenticated/identity", "/admin/cmd/isRepositoryAvailable"})
			assertTrue(path, host.get(path, "admin:admin").status < 400);
		// An error during start-up would leave a .log file in the configuration folder, so the
		// listing must be empty.
		assertEquals("no framework error log", 0, host.configuration.list((dir, name) -> name.endsWith(".log")).length);
	}

	@Test
	public void authRequiredRendersTheLoginFormWithItsCookie() throws Exception {
		Response r = host.get("/auth/authrequired", null);
		assertPage(r, "Login Required");
		// The header names which auth page was served; authrequired also sets the form-auth
		// cookie, while authfailed below sets none.
		assertEquals("authrequired", r.header("X-com-ibm-team-repository-web-auth-msg"));
		assertTrue(r.header("Set-Cookie"), r.header("Set-Cookie").startsWith("JazzFormAuth=Form"));
		assertTrue(r.body.contains("j_security_check") && !r.body.contains("Authentication failed"));
	}

	@Test
	public void authFailedRendersTheFormWithTheFailure() throws Exception {
		Response r = host.get("/auth/authfailed", null);
		assertPage(r, "Login Required");
		assertEquals("authfailed", r.header("X-com-ibm-team-repository-web-auth-msg"));
		assertNull(r.header("Set-Cookie"));
		assertTrue(r.body.contains("Authentication failed"));
	}

	@Test
	public void logoutClearsTheAuthCookies() throws Exception {
		// Only the session, the auth token and the numbered access-token cookie are expected to be
		// cleared; the unrelated other cookie must be left alone.
		Response r = host.get("/auth/logout", null, "Cookie", "JSESSIONID=1; JAZZ_AUTH_TOKEN=2; jfs-oauth-access-token7=3; other=4");
		assertPage(r, "Logout");
		assertEquals("loggedout", r.header("X-com-ibm-team-repository-web-auth-msg"));
		String cookies = r.header("Set-Cookie");
		for (String name : new String[] {"JSESSIONID=", "JAZZ_AUTH_TOKEN=", "jfs-oauth-access-token7="})
			assertTrue(cookies, cookies.contains(name));
		assertFalse(cookies, cookies.contains("other="));
		// Either form of expiry is accepted: Max-Age=0 or an Expires date at the epoch.
		assertTrue(cookies, cookies.contains("Max-Age=0") || cookies.contains("Expires=Thu, 01-Jan-1970"));
		assertTrue(r.body.contains("You have been logged out."));
		// A redirectURL of a single space counts as none: the page renders and no auth-status
		// header is set.
		r = host.get("/auth/logout?redirectURL=%20", null);
		assertPage(r, "Logout");
		assertNull(r.header("X-com-ibm-team-repository-auth-status"));
	}

	@Test
	public void logoutRefusesAnUntrustedRedirectAndFollowsATrustedOne() throws Exception {
		// With no callback bundle the URL is not trusted, so the page stays, the status header
		// says no redirect, and the URL is echoed HTML-escaped, slashes and the < included.
		Response r = host.get("/auth/logout?redirectURL=http://trusted.example/a%3Cb", null);
		assertPage(r, "Logout");
		assertEquals("loggedout-no-redirect", r.header("X-com-ibm-team-repository-auth-status"));
		assertTrue(r.body, r.body.contains("http:&#x2F;&#x2F;trusted.example&#x2F;a&lt;b"));

		File jar = Files.createTempFile("trusted", ".jar").toFile();
		// The manifest makes the jar a bundle whose activator is TrustedCallbacks, and the class
		// file itself is copied in from the test classpath.
		Manifest m = new Manifest();
		m.getMainAttributes().putValue("Manifest-Version", "1.0");
		m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		m.getMainAttributes().putValue("Bundle-SymbolicName", "trusted.callbacks");
		m.getMainAttributes().putValue("Bundle-Activator", TrustedCallbacks.class.getName());
		m.getMainAttributes().putValue("Import-Package", "com.ibm.team.repository.provision,org.osgi.framework");
		String entry = TrustedCallbacks.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), m); InputStream in = getClass().getResourceAsStream("/" + entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}
		// Gogo installs the jar from its file URI through the bundle context and starts it in one
		// line.
		host.console("($.context installBundle " + jar.toURI() + ") start");
		try {
			r = host.get("/auth/logout?redirectURL=http://trusted.example/home", null);
			// With the bundle started the same URL now gets a 302, while a different host still
			// gets the page with status 200.
			assertEquals(302, r.status);
			assertEquals("http://trusted.example/home", r.header("Location"));
			assertEquals(200, host.get("/auth/logout?redirectURL=http://elsewhere.example/", null).status);
		} finally {
			host.console("uninstall trusted.callbacks");
		}
	}

	@Test
	public void whoamiWithoutAUserShowsAnEmptyName() throws Exception {
		Response r = host.get("/auth/whoami", null);
		assertPage(r, "Current User");
		// With no user the name element is empty.
		assertTrue(r.body.contains("<div></div>"));
	}

	@Test
	public void errorPages() throws Exception {
		assertPage(host.get("/auth/error401", null), "Authentication Required");
		assertPage(host.get("/auth/error403", null), "Permission Denied");
		// The unknown path holds an encoded <, which the error page must echo escaped.
		Response r = host.get("/auth/nothing%3Chere", null);
		assertPage(r, "Error");
		assertEquals("error", r.header("X-com-ibm-team-repository-web-auth-msg"));
		assertTrue(r.body, r.body.contains("Invalid path: /nothing&lt;here"));
	}

	@Test
	public void identityAnswersOnItsThreePaths() throws Exception {
		// Each of the three paths answers the same JSON for user, with a single role, and resets
		// the loop-avoidance cookie to false.
		for (String path : new String[] {"/authenticated/identity", "/team/authenticated/identity", "/secure/authenticated/identity"}) {
			Response r = host.get(path, "user:user");
			assertEquals(200, r.status);
			assertTrue(r.header("Content-Type").startsWith("text/json"));
			assertTrue(r.body, r.body.replaceAll("\\s", "").equals("{\"userId\":\"user\",\"roles\":[\"JazzUsers\"]}"));
			assertTrue(r.header("Set-Cookie").startsWith("X-com-ibm-team-foundation-auth-loop-avoidance=false"));
		}
	}

	@Test
	public void identityRedirectsToRelativePathsOnly() throws Exception {
		// An encoded relative path is followed with a 302 to that path.
		Response r = host.get("/authenticated/identity?redirectPath=%2Fadmin%2Fprovision%2F", "user:user");
		assertEquals(302, r.status);
		assertTrue(r.header("Location"), r.header("Location").endsWith("/admin/provision/"));
		// A full URL, a protocol-relative //host path and a path with a space and a pipe are each
		// refused with 400.
		assertEquals(400, host.get("/authenticated/identity?redirectPath=http://elsewhere.example/", "user:user").status);
		assertEquals(400, host.get("/authenticated/identity?redirectPath=%2F%2Felsewhere.example%2F", "user:user").status);
		assertEquals(400, host.get("/authenticated/identity?redirectPath=a%20b%7C", "user:user").status);
		// The no-redirect parameter makes the servlet answer 200 even with a valid redirectPath.
		assertEquals(200, host.get("/authenticated/identity?redirectPath=/x&X-com-ibm-team-repository-servlet-identity-no-redirect=true", "user:user").status);
	}
}
