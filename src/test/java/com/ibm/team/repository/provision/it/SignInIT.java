/*
 * Checks what the users admin, user and jadmin, anonymous callers and callers with bad credentials
 * get from the identity, whoami and provisioning pages: redirects, Basic challenges, 403 refusals
 * and the role list.
 */
package com.ibm.team.repository.provision.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.repository.provision.it.Host.Response;

/**
 * Requests carry the user and roles that the sign-in stand-in gives them, and the guards and
 * pages act on them.
 */
public class SignInIT extends StartedHost {


	@Test
	public void identityListsTheUserAndRoles() throws Exception {
		// Whitespace is removed because the JSON is indented; userId must come first, followed by
		// the roles array.
		String body = host.get("/authenticated/identity", "admin:admin").body.replaceAll("\\s", "");
		assertTrue(body, body.startsWith("{\"userId\":\"admin\",\"roles\":["));
		assertTrue(body, body.contains("\"JazzAdmins\"") && body.contains("\"JazzUsers\""));
	}

	@Test
	public void whoamiShowsTheUser() throws Exception {
		// whoami names the user both in a response header and in the page.
		Response r = host.get("/auth/whoami", "user:user");
		assertEquals("user", r.header("X-com-ibm-team-repository-web-auth-msg"));
		assertTrue(r.body.contains("<div>user</div>"));
	}

	@Test
	public void provisionIsForJazzAdminsAndItsDebugMethodsForJazzDebug() throws Exception {
		assertEquals(200, host.get("/admin/provision/", "admin:admin").status);
		assertEquals(403, host.get("/admin/provision/", "user:user").status);
		assertEquals(200, host.get("/admin/provision/", "jadmin:jadmin").status);
		assertEquals(200, host.get("/admin/provision/connection/connect", "admin:admin").status);
		// Without the debug-user setting, jadmin passes the provisioning root but is refused the
		// debug method with the guard's own message, while admin reaches it.
		Response r = host.get("/admin/provision/connection/connect", "jadmin:jadmin");
		assertEquals(403, r.status);
		assertEquals("Access denied: the JazzDebug role is required.", r.body);
	}

	@Test
	public void anonymousCallersAreChallengedOrSentToTheIdentityServlet() throws Exception {
		// Provisioning pages redirect an anonymous caller to the identity servlet with the
		// original path as redirectPath, while the three paths below answer 401 with a Basic
		// challenge; whoami answers anonymous callers with 200.
		Response r = host.get("/admin/provision/features", null);
		assertEquals(302, r.status);
		assertTrue(r.header("Location"), r.header("Location").endsWith("/authenticated/identity?redirectPath=/admin/provision/features"));
		for (String path : new String[] {"/authenticated/identity", "/admin/cmd/isRepositoryAvailable", "/admin/isComponentInstalled"}) {
			r = host.get(path, null);
			assertEquals(path, 401, r.status);
			assertTrue(r.header("WWW-Authenticate").startsWith("Basic"));
		}
		assertEquals(200, host.get("/auth/whoami", null).status);
	}

	@Test
	public void wrongCredentialsGet401() throws Exception {
		// Both a wrong password and an unknown user get 401, not 403.
		assertEquals(401, host.get("/auth/whoami", "admin:wrong").status);
		assertEquals(401, host.get("/admin/provision/", "nobody:admin").status);
	}
}
