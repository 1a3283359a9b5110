/*
 * Starts a single bundle chosen by the bundleId or bundleName request parameter. It returns JSON
 * with a message and, on success, a bundleStatus object holding the bundle's id, state and
 * symbolic name. A numeric id is looked up in the bundle context, and a name is resolved through
 * PackageAdmin. If bundleId is present, bundleName is ignored. When neither parameter leads to a
 * bundle, no start is attempted.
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

public class StartBundleRestCommand extends AbstractRestCommand implements IRestCommand {

    private static final String BUNDLE_STATUS = "bundleStatus"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String STATE = "state"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    private static final String OUTPUT = "output"; //$NON-NLS-1$
    private static final String BUNDLE_NAME = "bundleName"; //$NON-NLS-1$
    private static final String BUNDLE_ID = "bundleId"; //$NON-NLS-1$

    public StartBundleRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     * Start a specific bundle.
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        setContentType(req, res);
        Writer w = res.getWriter();
        JSONObject status = JSONObjectProxy.createJSONObject();
        String bundleId = req.getParameter(BUNDLE_ID);
        String bundleName = req.getParameter(BUNDLE_NAME);
        Bundle bundle = null;
        // Holds the raw parameter value that selected the bundle; it is reused as the argument of
        // both the success and the failure message.
        String identifier = null;
        if (bundleId != null) {
            identifier = bundleId;
            try {
                // A non-numeric value such as abc throws NumberFormatException, which is reported
                // as a failed start with its stack trace. The bundle stays null, so no start is
                // attempted.
                long id = Long.valueOf(bundleId);
                // Returns null when no bundle has this id; the response is then an empty JSON
                // object.
                bundle = bundleContext.getBundle(id);
            } catch (NumberFormatException e) {
                StringWriter sw = new StringWriter();
                String message = NLS.bind(ClientMessages.getString("StartBundleRestCommand.start.bundle.failed", req), bundleId); //$NON-NLS-1$
                sw.write(message);
                e.printStackTrace(new PrintWriter(sw));
                status.put(OUTPUT, sw.toString());
            }
        } else if (bundleName != null) {
            identifier = bundleName;
            Bundle[] bundles = packageAdmin.getBundles(bundleName, null);
            if (bundles != null) {
                // Matches come back highest version first, so the newest bundle with this symbolic
                // name is started.
                bundle = bundles[0];
            }
        }
        if (bundle != null) {
            try {
                bundle.start();
                String message = NLS.bind(ClientMessages.getString("_NoId.StartBundleRestCommand.start.bundle.succeeded", req), identifier); //$NON-NLS-1$
                status.put(OUTPUT, message);
                JSONObject bundleStatus = JSONObjectProxy.createJSONObject();
                // The state is read after start() returns, so the client sees whatever integer
                // Bundle state constant the framework reports at that moment.
                bundleStatus.put(ID, new Long(bundle.getBundleId()));
                bundleStatus.put(STATE, new Integer(bundle.getState()));
                bundleStatus.put(NAME, bundle.getSymbolicName());
                status.put(BUNDLE_STATUS, bundleStatus);
            } catch (BundleException e) {
                // A BundleException sets output to the failure message followed by the stack
                // trace, and no bundleStatus is added.
                StringWriter sw = new StringWriter();
                String message = NLS.bind(ClientMessages.getString("StartBundleRestCommand.start.bundle.failed", req), identifier); //$NON-NLS-1$
                sw.write(message);
                e.printStackTrace(new PrintWriter(sw));
                status.put(OUTPUT, sw.toString());
            }
        }
        status.serialize(w, true);
    }

}
