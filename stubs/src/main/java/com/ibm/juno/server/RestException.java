// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server;

import java.text.MessageFormat;

/**
 * Ends a request with an HTTP status and a message. The message is formatted with its arguments
 * as a MessageFormat pattern.
 */
public class RestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int status;

	public RestException(int status, String message, Object... args) {
		super(args.length == 0 ? message : MessageFormat.format(message, args));
		this.status = status;
	}

	public RestException(int status, Throwable cause) {
		super(cause.getLocalizedMessage(), cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
