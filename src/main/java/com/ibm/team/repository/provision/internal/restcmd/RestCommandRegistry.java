/*
 * Builds each of the three REST commands once and passes all of them the same service, bundle
 * context, package admin and servlet. It maps each command under its name so a caller can fetch
 * the handler for a requested name.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Provides a look-up mechanism for REST commands.
 *  
 */
public class RestCommandRegistry {
    
    private IProvisionService provisionService = null;
    
    private BundleContext bundleContext = null;
    
    private PackageAdmin packageAdmin = null;
    
    private HttpServlet servlet = null;
    
    private Map cmdMap = null;

    /**
     * Constructor
     * 
     * @param provisionService
     * @param bundleContext
     * @param packageAdmin
     * @param servlet
     */
    public RestCommandRegistry(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
        super();
        this.provisionService = provisionService;
        this.bundleContext = bundleContext;
        this.packageAdmin = packageAdmin;
        this.servlet = servlet;
        // The map is filled only here, so the same command instances serve every later request and
        // lookups never change its contents.
        cmdMap = new HashMap();
        cmdMap.put("isRepositoryAvailable", new CheckForRepositoryRestCommand(this.provisionService, this.bundleContext, this.packageAdmin, this.servlet));
        cmdMap.put("requestReset", new ResetOSGiRestCommand(this.provisionService, this.bundleContext, this.packageAdmin, this.servlet));
        cmdMap.put("reloadLogSettings", new ReloadLogSettingsRestCommand(this.provisionService, this.bundleContext, this.packageAdmin, this.servlet));
    }
    
    /**
     * Names match exactly and case-sensitively, and an unknown or null name returns null, which
     * the caller must check.
     */
    public IRestCommand lookupCmd(String cmdName) {
        return (IRestCommand)cmdMap.get(cmdName);
    }

}
