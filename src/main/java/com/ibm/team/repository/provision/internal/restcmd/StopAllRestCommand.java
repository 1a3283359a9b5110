/*
 * Stops the bundles of every installed feature and returns the progress text under the output key
 * of a JSON object. For each feature, it asks the provisioning service for the feature's available
 * plug-ins. It resolves each one by symbolic name through PackageAdmin, stops the bundle, and
 * pauses 50 ms after each stop. A ProvisionException or BundleException ends the whole run and
 * replaces the log with a failure message and stack trace.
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

public class StopAllRestCommand extends AbstractRestCommand implements IRestCommand {

    private static final String OUTPUT = "output"; //$NON-NLS-1$

    public StopAllRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     * Stop all the bundles
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        setContentType(req, res);
        Writer w = res.getWriter();
        JSONObject status = JSONObjectProxy.createJSONObject();
        try {
            StringWriter sw = new StringWriter();
            Feature[] features = provisionService.getInstalledFeatureList();
            for (int i = 0; i < features.length; i++) {
                // The plug-in list comes from getAvailablePluginList, whereas the start-all
                // command uses getInstalledPluginList.
                Descriptor bundles[] = provisionService.getAvailablePluginList(features[i].getId(), features[i].getVersion());
                String message = NLS.bind(ClientMessages.getString("_NoId.StopAllRestCommand.stopping.feature", req), features[i].getId() //$NON-NLS-1$
                        + '_' + features[i].getVersion());
                sw.write(message + '\n');
                for (int j = 0; j < bundles.length; j++) {
                    // Null means no installed bundle has that symbolic name, and the plug-in is
                    // skipped; otherwise index 0 is the highest version.
                    Bundle b[] = packageAdmin.getBundles(bundles[j].getId(), null);
                    if (b != null) {
                        // Unlike the start-all command, this loop does not filter out fragments,
                        // and a BundleException from any stop aborts all remaining features and
                        // bundles.
                        b[0].stop();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            status.put(OUTPUT, sw.toString());
        } catch (ProvisionException e) {
            StringWriter sw = new StringWriter();
            sw.write(ClientMessages.getString("StopAllRestCommand.stop.all.failed.prov.exception", req)); //$NON-NLS-1$
            e.printStackTrace(new PrintWriter(sw));
            status.put(OUTPUT, sw.toString());
        } catch (BundleException e) {
            StringWriter sw = new StringWriter();
            sw.write(ClientMessages.getString("StopAllRestCommand.stop.all.failed.bundle.exception", req)); //$NON-NLS-1$
            e.printStackTrace(new PrintWriter(sw));
            status.put(OUTPUT, sw.toString());
        }
        status.serialize(w, true);
    }
}
