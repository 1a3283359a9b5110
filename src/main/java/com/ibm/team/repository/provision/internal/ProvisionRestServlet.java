/*
 * HTTP servlet that takes the path after its alias as a command name, runs the matching command
 * handler, and replies with a JSON error object when no handler is found. The constructor builds a
 * RestCommandRegistry from the provision service, bundle context and package admin together with
 * this servlet, and every request is resolved against that registry.
 */
package com.ibm.team.repository.provision.internal;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;
import com.ibm.team.repository.provision.internal.restcmd.IRestCommand;
import com.ibm.team.repository.provision.internal.restcmd.RestCommandRegistry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public class ProvisionRestServlet extends HttpServlet {

	
	private static final long serialVersionUID = 1L;
	private static final String TEXT_JSON = "text/json";
	private static final String ERROR = "error";
	private IProvisionService provisionService = null;
	private BundleContext bundleContext = null;
	private PackageAdmin packageAdmin = null;
	private RestCommandRegistry restCommandRegistry = null;
	
	public ProvisionRestServlet(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin){
		this.provisionService = provisionService;
		this.bundleContext = bundleContext;
		this.packageAdmin = packageAdmin;
		this.restCommandRegistry = new RestCommandRegistry(this.provisionService, this.bundleContext, this.packageAdmin, this);
	}
	
	/**
	 * Overriding service rather than doGet or doPost sends every HTTP method through the same
	 * command dispatch.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException 
	{
		// The command is the path after the alias without its leading slash, e.g. /admin/cmd/foo
		// gives "foo"; the alias alone gives "".
		String command = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		// A null result means no handler is registered for the name. This includes the empty
		// command produced by a request to the bare alias.
		IRestCommand cmdProcessor = this.restCommandRegistry.lookupCmd(command);
		if(cmdProcessor != null){
			cmdProcessor.processRestCmd(command, request, response);
		}else{
			// The command name is inserted into the localized message so the client can see which
			// name was rejected.
			String message = NLS.bind(ClientMessages.getString("ProvisionRestServlet.rest.cmd.not.found", request), command);
			writeErrorResponse(message, response);
		}
	}	
	
	/**
	 * The response is a JSON object with a single "error" member holding the message, sent as
	 * text/json. The status code is not changed here.
	 */
	private void writeErrorResponse(String message, HttpServletResponse response) throws IOException {
		response.setContentType(TEXT_JSON);
		JSONObject error = JSONObjectProxy.createJSONObject();
		error.put(ERROR, message);
		error.serialize(response.getWriter());
	}

}
