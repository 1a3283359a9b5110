/*
 * Answers whether the bundle with symbolic name com.ibm.team.repository.service is currently in
 * the ACTIVE state by scanning the bundles known to the bundle context. It writes the answer as a
 * JSON object with a single boolean repositoryAvailable field.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Reports whether the repository service bundle is active.
 * 
 */
public class CheckForRepositoryRestCommand extends AbstractRestCommand implements IRestCommand { 
    
    private static final String REPOSITORY_AVAILABLE = "repositoryAvailable";
    
    private static final String REPOSITORY_SERVICE_ID = "com.ibm.team.repository.service";
        
    /**
     * 
     * @param provisionService
     * @param bundleContext
     * @param packageAdmin
     * @param servlet
     */
    public CheckForRepositoryRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     *  Indicate whether the repository is available.
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
        
        // The negotiated type is set on the response, but the body below is serialized as JSON in
        // either case.
        setContentType(req, res);
        Writer w = res.getWriter();
        
        JSONObject isRepositoryAvailableResult = JSONObjectProxy.createJSONObject();
        Bundle bundles[] = bundleContext.getBundles();

        boolean isAvailable = checkAvailability(bundles);
        if (isAvailable) {
            isRepositoryAvailableResult.put(REPOSITORY_AVAILABLE, Boolean.TRUE);
        } else {
            isRepositoryAvailableResult.put(REPOSITORY_AVAILABLE, Boolean.FALSE);
        }
        isRepositoryAvailableResult.serialize(w, true);
    }
    
    /**
     * Returns true at the first bundle that has the repository symbolic name and is ACTIVE. A
     * matching bundle that is only INSTALLED, RESOLVED, STARTING or STOPPING yields false, as does
     * an empty array.
     */
    private boolean checkAvailability(Bundle bundles[]){
        for (int i = 0; i < bundles.length; i++) {
            // The constant is compared on the left, so a bundle with a null symbolic name simply
            // fails the match.
            if (REPOSITORY_SERVICE_ID.equals(bundles[i].getSymbolicName()) &&
                    bundles[i].getState() == Bundle.ACTIVE) {
                return true;
            }
        }
        return false;
    }    
   
}
