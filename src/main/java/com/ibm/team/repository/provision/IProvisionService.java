package com.ibm.team.repository.provision;

import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.Feature;

import java.io.Writer;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * This provides an API for provisioning features for a repository.
 */
public interface IProvisionService  {

    public static final String PROVISION_PROFILE_PROPERTY_KEY = "com.ibm.team.repository.provision.profile";
    public static final String BOOTSTRAP_BASE_URL_PROPERTY = "JAZZ_HOME";
    public static final String BOOTSTRAP_PROFILE_DIR_NAME = "provision_profiles";

    public void connect(
        String serverUrl,
        String userId,
        String password)  throws ProvisionException;

    public void disconnect() throws ProvisionException;

    public String getConnectionURL();

    public Feature[] getAvailableFeatureList() throws ProvisionException;
    public Feature[] getInstalledFeatureList() throws ProvisionException;
 
    public Category[] getAvailableCategoryList() throws ProvisionException;
    public Feature[] getFeaturesForCategory(String categoryId) throws ProvisionException;
     
    public Descriptor[] getAvailablePluginList(String featureId, String version) throws ProvisionException;
    public Descriptor[] getInstalledPluginList(String featureId, String version) throws ProvisionException;

	/**
	 * The start and installDependencies flags are passed through with the feature id and version.
	 * The returned array holds Feature values, not Bundles.
	 */
	public Feature [] installFeature( String featureId, String featureVersion, Writer log, boolean start, boolean installDependencies)
			throws ProvisionException;

	/**
	 * The started features are reported as OSGi Bundles, unlike the install methods, which report
	 * Features.
	 */
	public Bundle []  startFeature( String featureId, String featureVersion) throws ProvisionException;

    public void updateFeature( String featureId, String version, Writer log) throws ProvisionException;

    public void removeFeature( String featureId, String version, Writer log, boolean removeDependents) throws ProvisionException;

    public boolean isFeatureInstalled( String featureId, String version);

    public boolean isFeatureIdInstalled( String featureId);
    
    public boolean installFromProfile(String profilePath);

    /**
     * Asynchronous installation of features from a profile.
     * Starting the installed features is done by
     * the runnable {@link InstallResult#getWaitForStartAction()}.
     * 
     * @param profilePath
     *            path to a profile
     *            
     * @return InstallResult
     * 
     * @see IProvisionService#installFromProfile(String)
     */
    public InstallResult installFromProfileNoWait(String profilePath);

    public boolean installFromContextConfigurationUrl();

    public boolean installFromProfiles(List<Properties> profiles);
    
    public boolean connectAndInstall(String serverUrl, String userId, String password, String installId, Writer log);
    
    public String getInstallLog();
    
	/**
	 *
	 * Set the context path of the application requiring provisioning
	 * 
	 * @param contextPath the context path
	 */
	public void setContextPath(String contextPath);
	
	/**
	 * 
	 * Get the constructed URL that will access the configuration data for the requestor's installation scheme.
	 */
	public String getContextConfigurationUrl();
	
	/**
	 * 
	 * Get the context path of the application requiring provisioning
	 */
	public String getContextPath();
	
	/**
	 * The result of installFromProfileNoWait. Callers that need the installed features started
	 * must run getWaitForStartAction themselves.
	 */
	public static interface InstallResult {
		/**
		 * @return boolean indicating success or failure of an installation.
		 */
		public boolean getSuccess();
		
		/**
		 * @return a {@link Runnable} that, when invoked, waits for the
		 * installation and starts the installed features.
		 */
		public Runnable getWaitForStartAction();
	}
}
