/*
 * Handles a remove-feature REST request. It reads the featureId and version query parameters, asks
 * the provisioning service to remove that feature, and serializes a JSON object. The output key
 * holds either the text the service wrote or the ProvisionException message. When either parameter
 * is missing, nothing is removed and an empty JSON object is returned.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class RemoveFeatureRestCommand extends AbstractRestCommand implements IRestCommand {
    
    private static final String OUTPUT = "output"; //$NON-NLS-1$
    private static final String VERSION = "version"; //$NON-NLS-1$
    private static final String FEATURE_ID = "featureId"; //$NON-NLS-1$

    public RemoveFeatureRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     * Remove the specified feature identifier and version
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Called before getWriter because the servlet API only applies a response character
        // encoding that is set before the writer is obtained.
        setContentType(req, res);
        Writer w = res.getWriter();
        JSONObject installResult = JSONObjectProxy.createJSONObject();
        String featureId = req.getParameter(FEATURE_ID);
        String version = req.getParameter(VERSION);
        if (featureId != null && version != null) {
            try {
                // Collects the service's progress text in memory so it can be returned as one JSON
                // string value rather than streamed to the response.
                StringWriter sw = new StringWriter();
                provisionService.removeFeature(featureId, version, sw, true);
                installResult.put(OUTPUT, sw.toString());
            } catch (ProvisionException e) {
                // A failed removal still yields a normal JSON response; only the exception
                // message, not the stack trace, is reported.
                installResult.put(OUTPUT, e.getMessage());
            }
        }
        installResult.serialize(w);
    }
}
