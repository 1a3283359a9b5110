/*
 * Removes every installed feature in one request and replies with a JSON object whose "output"
 * holds the log text. For each installed feature, a localized progress line is written first. Any
 * active bundle matching the feature's plugin descriptors is then stopped, and the provision
 * service removes the feature, appending its own output to the same buffer. A ProvisionException
 * or BundleException ends the loop.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.ClientMessages;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.Feature;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.PackageAdmin;

public class RemoveAllRestCommand extends AbstractRestCommand implements IRestCommand {

    private static final String OUTPUT = "output"; //$NON-NLS-1$

    public RemoveAllRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    @Override
    public void processRestCmd(String cmdName, HttpServletRequest req,
            HttpServletResponse res) throws IOException {
        setContentType(req, res);
        //Get writer and data to write
        Writer w = res.getWriter();
        JSONObject status = JSONObjectProxy.createJSONObject();
        try {
            Feature[] features = provisionService.getInstalledFeatureList();
            StringWriter sw = new StringWriter();
            // Features are removed one after another, so those handled before a failure stay
            // removed.
            for (int i = 0; i < features.length; i++) {

                // The available plugin list supplies the descriptor ids used to find the matching
                // bundles.
                Descriptor[] bundles = provisionService.getAvailablePluginList(features[i].getId(), features[i].getVersion());
                String message = NLS.bind(ClientMessages
                        .getString("_NoId.RemoveAllRestCommand.removing.feature", req),//$NON-NLS-1$
                        features[i].getId() + '_' + features[i].getVersion());
                sw.write(message + '\n');
                for (int j =0; j < bundles.length; j++) {
                    Bundle[] b = packageAdmin.getBundles(bundles[j].getId(), null);
                    // Only the first bundle returned for the id is checked, and it is stopped only
                    // when ACTIVE; bundles in other states are left as they are.
                    if (b!= null && b[0].getState() == Bundle.ACTIVE) {
                        b[0].stop();
                    }
                }
                // The shared writer lets the removal output follow the progress line for the same
                // feature.
                provisionService.removeFeature(features[i].getId(), features[i]
                        .getVersion(), sw, true);
            }
            status.put(OUTPUT, sw.toString());
        } catch (ProvisionException e) {
            // A fresh writer is used, so the reply holds only the failure message and stack trace,
            // not the progress lines.
            StringWriter sw = new StringWriter();
            sw.write(ClientMessages.getString(
                            "RemoveAllRestCommand.stop.all.features.failed.prov.exception",//$NON-NLS-1$
                            req));
            e.printStackTrace(new PrintWriter(sw));
            status.put(OUTPUT, sw.toString());

        } catch (BundleException e) {
            StringWriter sw = new StringWriter();
            sw.write(ClientMessages.getString(
                            "RemoveAllRestCommand.stop.all.features.failed.bundle.exception",//$NON-NLS-1$
                            req));
            e.printStackTrace(new PrintWriter(sw));
            status.put(OUTPUT, sw.toString());
        }
        // The reply is written after success and after either caught failure.
        status.serialize(w, true);
    }
}
