/*
 * Starts the bundles of one feature, named by the featureId and version parameters, through the
 * provisioning service. Each returned bundle goes into the bundleStatusArray of the JSON response
 * with its id, symbolic name, integer state and a localized message. A ProvisionException is
 * reported only as its message under output. Missing parameters leave the array empty.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.ClientMessages;
import com.ibm.team.repository.provision.internal.json.JSONArray;
import com.ibm.team.repository.provision.internal.json.JSONArrayProxy;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class StartFeatureRestCommand extends AbstractRestCommand implements IRestCommand {

    private static final String OUTPUT = "output"; //$NON-NLS-1$
    private static final String MSG = "msg"; //$NON-NLS-1$
    private static final String STATE = "state"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    private static final String VERSION = "version"; //$NON-NLS-1$
    private static final String FEATURE_ID = "featureId"; //$NON-NLS-1$
    private static final String BUNDLE_STATUS_ARRAY = "bundleStatusArray"; //$NON-NLS-1$

    public StartFeatureRestCommand(IProvisionService provisionService, BundleContext bundleContext,
            PackageAdmin packageAdmin, HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     * Start the bundles in the specified feature.
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        setContentType(req, res);
        Writer w = res.getWriter();
        JSONObject status = JSONObjectProxy.createJSONObject();
        JSONArray bundleStatusArray = JSONArrayProxy.createJSONArray();
        // The array is attached before the parameters are checked, so the bundleStatusArray key is
        // present in every response, even when no feature is started.
        status.put(BUNDLE_STATUS_ARRAY, bundleStatusArray);
        String featureId = req.getParameter(FEATURE_ID);
        String version = req.getParameter(VERSION);
        if (featureId != null && version != null) {
            try {
                // The returned bundles alone define the report; any bundle not in this array is
                // not listed.
                Bundle bundles[] = provisionService.startFeature(featureId, version);
                try {
                    // Pauses 100 ms after startFeature returns and before any state is read, so
                    // the reported states are sampled after that delay.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt only prints a stack trace. The loop still runs, and the
                    // thread's interrupt flag stays cleared.
                    e.printStackTrace();
                }
                for (int i = 0; i < bundles.length; i++) {
                    JSONObject bundleStatus = JSONObjectProxy.createJSONObject();
                    bundleStatus.put(ID, new Long(bundles[i].getBundleId()));
                    bundleStatus.put(NAME, bundles[i].getSymbolicName());
                    bundleStatus.put(STATE, new Integer(bundles[i].getState()));
                    // The message binds the symbolic name as the first argument and the numeric
                    // state as the second.
                    String message = NLS.bind(ClientMessages.getString("_NoId.StartFeatureRestCommand.start.bundle", req), bundles[i] //$NON-NLS-1$
                            .getSymbolicName(), new Integer(bundles[i].getState()));
                    bundleStatus.put(MSG, message);
                    bundleStatusArray.add(bundleStatus);
                }
            } catch (ProvisionException e) {
                status.put(OUTPUT, e.getMessage());
            }
        }
        status.serialize(w, true);
    }
}
