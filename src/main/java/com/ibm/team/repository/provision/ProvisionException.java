package com.ibm.team.repository.provision;

/**
 * Thrown when a provisioning request cannot be carried out.
 */
public class ProvisionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProvisionException(String message) {
		super(message);
	}

	public ProvisionException(String message, Throwable cause) {
		super(message, cause);
	}
}
