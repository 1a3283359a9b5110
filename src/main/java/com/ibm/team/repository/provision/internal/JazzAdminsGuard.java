package com.ibm.team.repository.provision.internal;

import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestGuard;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;

import java.io.IOException;

/**
 * Used whenever a Jazz administrator role is required for a REST resource.
 * Requests for this role redirect to the authenticated/identity servlet for
 * challenges if the user has not yet been authenticated.
 */
public class JazzAdminsGuard extends RestGuard {

	private static final String NLS_accessDenied = "JazzAdminsGuard.accessDenied";

	/* (non-Javadoc)
	 * @see com.ibm.juno.server.RestGuard#guard(com.ibm.juno.server.RestRequest, com.ibm.juno.server.RestResponse)
	 */
	@Override /* RestGuard */
	public boolean guard(RestRequest req, RestResponse res) throws RestException {
		// An authenticated user without the role gets 403. An anonymous user is redirected to the
		// identity servlet with the requested URI as redirectPath, and false stops the resource
		// from running.
		try {
			if (isRequestAllowed(req))
				return true;
			if (req.getRemoteUser() != null)
				throw new RestException(403, Messages.getServerString(NLS_accessDenied));

			String originalPath = req.getRequestURI();
			res.sendRedirect(req.getContextPath() + "/authenticated/identity?redirectPath=" + originalPath);
			return false;
		}
		catch (IOException e) {
			// An IOException from sendRedirect becomes a 500.
			throw new RestException(500, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.juno.server.RestGuard#isRequestAllowed(com.ibm.juno.server.RestRequest)
	 */
	@Override /* RestGuard */
	public boolean isRequestAllowed(RestRequest req) {
		return req.isUserInRole("JazzAdmins");
	}
}
