package com.ibm.team.repository.provision;

/*
 * Service used to check whether a callback URL / context name comes from a
 * trusted source.
 */
public interface ITrustedCallbackService {
	
	/**
	 * Returns true if the ContextName is from a trusted source. 
	 */
	public boolean isTrustedCallbackUrl(String contextName);
}
