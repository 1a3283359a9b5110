/*
 * Stops one bundle given by its numeric bundleId request parameter. It returns JSON with a message
 * and, on success, a bundleStatus object holding the bundle's id, state and symbolic name. A
 * missing parameter, or an id with no installed bundle, yields an empty JSON object. A non-numeric
 * id or a failed stop yields the failure message plus stack trace under output.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.internal.ClientMessages;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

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

public class StopBundleRestCommand extends AbstractRestCommand implements IRestCommand {

    private static final String BUNDLE_STATUS = "bundleStatus"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String STATE = "state"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    private static final String OUTPUT = "output"; //$NON-NLS-1$
    private static final String BUNDLE_ID = "bundleId"; //$NON-NLS-1$

    public StopBundleRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     * Stop a specific bundle
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        setContentType(req, res);
        Writer w = res.getWriter();
        JSONObject status = JSONObjectProxy.createJSONObject();
        String bundleId = req.getParameter(BUNDLE_ID);
        if (bundleId != null) {
            try {
                // Long.valueOf parses only a decimal integer, so 12 works while abc or 1.5 throws
                // NumberFormatException and is reported through the first catch.
                long id = Long.valueOf(bundleId);
                Bundle bundle = bundleContext.getBundle(id);
                // No bundle is installed under this id
                if (bundle != null) {
                    // The success message and bundleStatus are built only after stop() returns
                    // without throwing, so a failed stop never reports success.
                    bundle.stop();
                    String message = NLS.bind(ClientMessages.getString("_NoId.StopBundleRestCommand.stop.bundle.succeeded", req), bundleId); //$NON-NLS-1$
                    status.put(OUTPUT, message);
                    JSONObject bundleStatus = JSONObjectProxy.createJSONObject();
                    bundleStatus.put(ID, new Long(bundle.getBundleId()));
                    // The state is read right after stop() and is reported as an integer Bundle
                    // state constant.
                    bundleStatus.put(STATE, new Integer(bundle.getState()));
                    bundleStatus.put(NAME, bundle.getSymbolicName());
                    status.put(BUNDLE_STATUS, bundleStatus);
                }
            } catch (NumberFormatException e) {
                StringWriter sw = new StringWriter();
                // Both failure paths bind the raw parameter text, so the client sees exactly what
                // it sent, for example abc.
                String message = NLS.bind(ClientMessages.getString("StopBundleRestCommand.stop.bundle.failed", req), bundleId); //$NON-NLS-1$
                sw.write(message);
                e.printStackTrace(new PrintWriter(sw));
                status.put(OUTPUT, sw.toString());
            } catch (BundleException e) {
                StringWriter sw = new StringWriter();
                String message = NLS.bind(ClientMessages.getString("StopBundleRestCommand.stop.bundle.failed", req), bundleId); //$NON-NLS-1$
                sw.write(message);
                e.printStackTrace(new PrintWriter(sw));
                status.put(OUTPUT, sw.toString());
            }
        }
        // Runs on every path, so a request without bundleId still gets a JSON body, with no keys.
        status.serialize(w, true);
    }
}
