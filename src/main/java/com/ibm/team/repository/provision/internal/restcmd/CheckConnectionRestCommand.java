/*
 * Reports the update site the provision service is connected to, as a JSON object with a
 * connectionURL field, or as an empty object when there is no URL.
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

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class CheckConnectionRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String CONNECTION_URL = "connectionURL";
	
	public CheckConnectionRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	@Override
	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject isConnectedResult = JSONObjectProxy.createJSONObject();
		// The service is asked twice. When it returns null, the field is left out instead of being
		// written as null, so the client must test for the field's presence.
		if (provisionService.getConnectionURL() != null) {
			isConnectedResult.put(CONNECTION_URL, provisionService.getConnectionURL());
		}
		isConnectedResult.serialize(w, true);
	}
}
