package com.ibm.team.repository.provision.internal;

/**
 * The results of an installation run by InstallServlet, handed on as a request attribute.
 */
public class InstallBean {
	private boolean failed = false;
	private String stackTrace = null;
	private String log = null;

	public boolean isFailed() {
		return failed;
	}
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	public void setLog(String log) {
		this.log = log;
	}
}
