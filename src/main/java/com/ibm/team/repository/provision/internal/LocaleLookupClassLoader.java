package com.ibm.team.repository.provision.internal;

import java.net.URL;

/**
 * Class loader that, when a resource ending in "_en.properties" cannot be found,
 * falls back to the same resource ending in ".properties".
 * 
 * Used by the ClientMessages class so that the default strings serve as English.
 */
class LocaleLookupClassLoader extends ClassLoader {

    private static final String EN_PROPERTIES_SUFFIX = "_en.properties"; //$NON-NLS-1$
	private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$

	LocaleLookupClassLoader(ClassLoader parent) {
		super(parent);
	}
		
    /**
     * See {@link java.lang.ClassLoader#getResource(String)}
     * If an "_en.properties" resource cannot be found, tries the resource without the "_en" part.
     */
    @Override
    public URL getResource(String resName) {
        // The parent lookup runs first; the fallback is tried only if it finds nothing.
        URL resource = super.getResource(resName);
        
        // This applies only to names ending in "_en.properties". For example,
        // "msgs/client_en.properties" falls back to "msgs/client.properties".
        if (resource == null && resName != null && resName.endsWith(EN_PROPERTIES_SUFFIX)) {
            String withoutSuffix = resName.substring(0, resName.length() - EN_PROPERTIES_SUFFIX.length());
			String newResourceName = withoutSuffix + PROPERTIES_SUFFIX;
			resource = super.getResource(newResourceName); 
        }
        
        return resource;
    }


}
