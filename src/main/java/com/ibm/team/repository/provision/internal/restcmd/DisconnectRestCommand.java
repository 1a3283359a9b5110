/*
 * Disconnects the provision service from its current update site and replies with a JSON object
 * holding either a localized output message or an error.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.ProvisionException;
import com.ibm.team.repository.provision.internal.ClientMessages;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class DisconnectRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String ERROR = "error";
	private static final String OUTPUT = "output";

	public DisconnectRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	@Override
	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		JSONObject disconnectResult = JSONObjectProxy.createJSONObject();
		try {
			// The URL is read before disconnect so the success message can name the site that was
			// just left.
			String url = provisionService.getConnectionURL();
			provisionService.disconnect();
			disconnectResult.put(OUTPUT, NLS.bind(ClientMessages.getString("_NoId.DisconnectRestCommand.disconnected.from.updatesite", req), url));
		} catch (ProvisionException e) {
			// A ProvisionException from the try block leaves output out and reports only the
			// exception message under error.
			disconnectResult.put(ERROR, e.getMessage());
		}
		disconnectResult.serialize(w);
	}
}
