/*
 * Re-reads the log4j configuration on request. It takes the properties URL from the provisioning
 * service's context configuration URL or, when that is null, from the log4j.configuration system
 * property. It then resets log4j, applies the file and reports whether a reload took place, as
 * JSON or as plain text.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Reloads LOG4J settings.
 * 
 */
public class ReloadLogSettingsRestCommand extends AbstractRestCommand implements IRestCommand { 
    
    private static final String TEXT_JSON = "text/json";

    /**
     * Constructor
     * 
     * @param provisionService
     * @param bundleContext
     * @param packageAdmin
     * @param servlet
     */
    public ReloadLogSettingsRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     *  Reload the log4j configuration.
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {

        String contentType = setContentType(req, res);
        Writer w = res.getWriter();
        
        JSONObject status = JSONObjectProxy.createJSONObject();
        
        String urlString = null;
        boolean reset = false;

        String contextConfigurationUrl = provisionService.getContextConfigurationUrl();
        if (null == contextConfigurationUrl) {
        	// Get log4j configuration URL: If context URL is set, this will override
            urlString = System.getProperty("log4j.configuration");
        } else {
            // Use the log4j configuration under the context configuration URL
        	urlString = contextConfigurationUrl + "log4j.properties";
        }
        
        if (urlString != null) {
	        // The string is parsed before the existing configuration is reset, so a malformed URL
	        // throws MalformedURLException out of this method and leaves the current log4j setup
	        // in place.
	        URL configURL = new URL(urlString);
	        LogManager.resetConfiguration();
	        PropertyConfigurator.configure(configURL);
	        reset = true;
        }

        // When neither source is set, nothing is touched and the reply is false, for example the
        // plain-text body "reloaded = false".
        if (contentType.equals(TEXT_JSON)) {
            status.put("reloaded", reset);
            status.serialize(w, true);
        } else {
            w.write("reloaded = " + reset);
        }
    }
}
