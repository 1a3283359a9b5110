package com.ibm.team.repository.provision.internal;

import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestGuard;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Used by REST resources who should be accessible to users with the JazzDebug
 * role.  These include debugging services and pages.
 */
public class JazzDebugGuard extends RestGuard {

	private static final String NLS_accessDenied = "JazzDebugGuard.accessDenied";

	/**
	 * The key "" holds the plain property. Other keys hold the property-name suffix after the
	 * 34-character prefix and one separator character. For example,
	 * "com.ibm.team.repository.debugUsers.MyServlet.doGet" gives the key "MyServlet.doGet".
	 */
	private static Map<String,Set<String>> authorizedUsers = new HashMap<String,Set<String>>();

	static {
		// Read once at class load, so later property changes are not seen.
		for (Map.Entry<Object,Object> e : System.getProperties().entrySet()) {
			String pName = e.getKey().toString();
			if (pName.equals("com.ibm.team.repository.debugUsers"))
				authorizedUsers.put("", toSet(e.getValue()));
			else if (pName.startsWith("com.ibm.team.repository.debugUsers"))
				authorizedUsers.put(pName.substring(35), toSet(e.getValue()));
		}
	}

	/**
	 * Unlike JazzAdminsGuard, this never redirects; anonymous callers get 403 as well.
	 */
	@Override /* RestGuard */
	public boolean guard(RestRequest req, RestResponse res) throws RestException {
		if (! isRequestAllowed(req))
			throw new RestException(403, Messages.getServerString(NLS_accessDenied));
		return true;
	}

	/**
	 * Checked in order: the role, then global users, then per-servlet users, then per-method
	 * users.
	 */
	@Override /* RestGuard */
	public boolean isRequestAllowed(RestRequest req) {

		// If user is a JazzDebug user, they're allowed access.
		if (req.isUserInRole("JazzDebug"))
			return true;

		// If this user is specifically listed in com.ibm.team.repository.debugUsers, they're allowed access.
		if (containsUser(req, authorizedUsers.get("")))
			return true;

		// If this user is specifically listed in com.ibm.team.repository.debugUsers[SERVLET_NAME], they're allowed access.
		String cName = req.getServlet().getClass().getSimpleName();
		if (containsUser(req, authorizedUsers.get(cName)))
			return true;

		// If this user is specifically listed in com.ibm.team.repository.debugUsers[SERVLET_NAME].METHOD_NAME, they're allowed access.
		Method m = req.getJavaMethod();
		if (m != null) {
			String mName = req.getJavaMethod().getName();
			if (containsUser(req, authorizedUsers.get(cName + '.' + mName)))
				return true;
		}
		return false;
	}

	private boolean containsUser(RestRequest req, Set<String> s) {
		// unauthenticated requests have no principal and are never listed
		if (s != null && req.getUserPrincipal() != null) {
			String user = req.getUserPrincipal().getName();
			// "*" admits any user who is also in JazzAdmins, never anyone else.
			if (s.contains(user) || (s.contains("*") && req.isUserInRole("JazzAdmins")))
				return true;
		}
		return false;
	}

	/**
	 * For example, "a, b" gives {"a", "b"}. An empty value gives {""}.
	 */
	private static Set<String> toSet(Object val) {
		HashSet<String> s = new HashSet<String>();
		if (val != null)
			for (String v : val.toString().split(","))
				s.add(v.trim());
		return s;
	}
}
