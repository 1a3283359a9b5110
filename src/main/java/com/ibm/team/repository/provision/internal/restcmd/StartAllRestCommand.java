/*
 * Starts every bundle belonging to every installed feature and reports progress as one JSON text
 * under output. For each feature from the provisioning service, it lists the feature's installed
 * plug-ins and resolves each one by symbolic name through PackageAdmin. It skips fragments, sets
 * the bundle's start level to 5 when the StartLevel service is available, and starts the bundle. A
 * failure to start one bundle is appended to the log and the loop continues; a ProvisionException
 * replaces the whole log with a failure message and stack trace. The StartLevel service reference
 * is released on every path.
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
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.startlevel.StartLevel;

public class StartAllRestCommand extends AbstractRestCommand implements IRestCommand {

    private static final String OUTPUT = "output"; //$NON-NLS-1$

    public StartAllRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     * Start all the bundles.
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        setContentType(req, res);
        Writer w = res.getWriter();
        JSONObject status = JSONObjectProxy.createJSONObject();
        // The StartLevel service is optional; when no reference exists, bundles are started
        // without changing their start level.
        ServiceReference reference = bundleContext.getServiceReference(StartLevel.class.getName());
        try {
            StartLevel startLevel = null;
            if (reference != null) {
                startLevel = (StartLevel) bundleContext.getService(reference);
            }
            Feature features[] = provisionService.getInstalledFeatureList();
            StringWriter sw = new StringWriter();
            for (int i = 0; i < features.length; i++) {
                Descriptor bundles[] = provisionService.getInstalledPluginList(features[i].getId(), features[i]
                        .getVersion());
                // For a feature with id com.example and version 1.0.0, the bound argument is
                // com.example_1.0.0.
                String message = NLS.bind(ClientMessages.getString("_NoId.StartAllRestCommand.starting.feature", req), features[i].getId() //$NON-NLS-1$
                        + '_'
                        + features[i].getVersion());
                sw.write(message + '\n');
                for (int j = 0; j < bundles.length; j++) {
                    // PackageAdmin returns null when no installed bundle has that symbolic name;
                    // otherwise it orders matches highest version first, so b[0] is the newest.
                    Bundle b[] = packageAdmin.getBundles(bundles[j].getId(), null);
                    // Fragments are skipped because the OSGi framework rejects start() on a
                    // fragment bundle with a BundleException.
                    if (b != null && !isFragment(b[0])) {
                        if (startLevel != null) {
                            startLevel.setBundleStartLevel(b[0], 5);
                        }
                        try {
                            b[0].start();
                        } catch (BundleException e) {
                            sw.write(ClientMessages.getString("StartAllRestCommand.start.all.failed.bundle.exception", req)); //$NON-NLS-1$
                            // The stack trace is written into the same log, so the client sees it
                            // inline after the failure message for that bundle, followed by the
                            // remaining bundles.
                            e.printStackTrace(new PrintWriter(sw));
                        }
                    }
                }
            }
            status.put(OUTPUT, sw.toString());
        } catch (ProvisionException e) {
            StringWriter sw = new StringWriter();
            sw.write(ClientMessages.getString("StartAllRestCommand.start.all.failed.prov.exception", req)); //$NON-NLS-1$
            e.printStackTrace(new PrintWriter(sw));
            status.put(OUTPUT, sw.toString());
        } finally {
            // Released in finally so the getService call above is balanced even when the
            // provisioning service throws.
            if (reference != null) {
                bundleContext.ungetService(reference);
            }
        }
        status.serialize(w, true);
    }

    /**
     * Test if the Bundle is a fragment bundle.
     * @param b the Bundle
     * @return did we find a fragment header?
     */
    private boolean isFragment(Bundle b) {
        return b.getHeaders().get("Fragment-Host") != null; //$NON-NLS-1$
    }
}
