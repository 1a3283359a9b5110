/*
 * Connects the provision service to a URL taken from request parameters, and can install a feature
 * in the same call. When featureId is given, connectAndInstall writes its output straight to the
 * response writer. Without featureId the command only connects and answers with a JSON object that
 * carries either an output message naming the URL or the ProvisionException's text under error.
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

public class ConnectRestCommand extends AbstractRestCommand implements IRestCommand {

	private static final String ERROR = "error";
	private static final String OUTPUT = "output";
	private static final String PASSWORD = "password";
	private static final String USERID = "userid";
	private static final String URL = "url";
	private static final String FEATURE_ID = "featureId";

	public ConnectRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
		super(provisionService, bundleContext, packageAdmin, servlet);
	}

	@Override
	public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {
		setContentType(req, res);
		Writer w = res.getWriter();
		String url = req.getParameter(URL);
		String userid = req.getParameter(USERID);
		String password = req.getParameter(PASSWORD);
		String featureId = req.getParameter(FEATURE_ID);
		if (featureId != null) {
			if (url != null) {
				// userid and password come straight from the request and may be absent; they are
				// passed on as they are.
				provisionService.connectAndInstall(url, userid, password, featureId, res.getWriter());
			} else {
				// This branch replies with a plain line of localized text, not a JSON object.
				res.getWriter().println(ClientMessages.getString("ConnectRestCommand.no.url.provided", req));
			}
		} else {
			JSONObject connectResult = JSONObjectProxy.createJSONObject();
			if (url != null) {
				try {
					provisionService.connect(url, userid, password);
					// The localized text is a pattern whose placeholder NLS.bind fills with the
					// URL that was connected.
					String message = ClientMessages.getString("_NoId.ConnectRestCommand.connect.to", req);
					message = NLS.bind(message, url);
					connectResult.put(OUTPUT, message);
				} catch (ProvisionException e) {
					connectResult.put(ERROR, e.getMessage());
				}
			} else {
				// A missing url is reported under error in the JSON reply, unlike the featureId
				// branch above.
				connectResult.put(ERROR, ClientMessages.getString("ConnectRestCommand.no.url.provided", req));
			}
			connectResult.serialize(w);
		}
	}
}
