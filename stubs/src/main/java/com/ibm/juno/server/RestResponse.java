// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response handed to REST methods and guards.
 */
public class RestResponse extends HttpServletResponseWrapper {

	public RestResponse(HttpServletResponse res) {
		super(res);
	}
}
