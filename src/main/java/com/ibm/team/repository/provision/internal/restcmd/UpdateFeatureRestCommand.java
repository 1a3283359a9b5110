/*
 * Declares an update-feature command that takes the same provisioning service, bundle context,
 * package admin and servlet as the other commands. Its processRestCmd body is empty: it sets no
 * content type, writes no body and leaves the response untouched.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class UpdateFeatureRestCommand extends AbstractRestCommand implements IRestCommand {

    public UpdateFeatureRestCommand(IProvisionService provisionService,
            BundleContext bundleContext, PackageAdmin packageAdmin,
            HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res)
            throws IOException {

    }

}
