// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server;

/**
 * Decides whether a request may reach a REST method.
 */
public abstract class RestGuard {

	/**
	 * Returns true to let the request through. Returning false ends the request as it stands
	 * (the guard has answered it itself); a refused request gets 403.
	 */
	public boolean guard(RestRequest req, RestResponse res) throws RestException {
		if (! isRequestAllowed(req))
			throw new RestException(403, "Access denied by guard");
		return true;
	}

	public abstract boolean isRequestAllowed(RestRequest req);
}
