package com.ibm.team.repository.provision;

import java.net.URL;

/**
 * Service that reports where the Jazz app keeps its conf directory, as a URL.
 */
public interface IAppConfDirectoryService
{
    /**
     * Returns the conf directory for the Jazz app.
     * @return The URL of the conf directory
     */
    public URL getConfDirectory();
}
