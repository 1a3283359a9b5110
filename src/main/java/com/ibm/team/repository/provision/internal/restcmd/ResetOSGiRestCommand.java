/*
 * Deletes built-on.txt from the servlet context's temporary directory to request an OSGi framework
 * reset, and reports one of three outcomes: file deleted, deletion failed or file not found. Each
 * outcome message is looked up in ClientMessages for the requesting client, and the two failure
 * messages get the temp directory path bound in. In text mode the message is written straight to
 * the response. In JSON mode it is stored under the output key, and the object is serialized once
 * at the end.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.provision.internal.ClientMessages;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Requests an OSGi framework reset by deleting the version file.
 * 
 */
public class ResetOSGiRestCommand extends AbstractRestCommand implements IRestCommand { 
    
    private static final String BUILT_ON_TXT = "built-on.txt";

    private static final String JAVAX_SERVLET_CONTEXT_TEMPDIR = "javax.servlet.context.tempdir";

    private static final String OUTPUT = "output";

    private static final String TEXT_JSON = "text/json";

    /**
     *  Constructor.
     * @param provisionService
     * @param bundleContext
     * @param packageAdmin
     * @param servlet
     */
    public ResetOSGiRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
        super(provisionService, bundleContext, packageAdmin, servlet);
    }

    /**
     *  Reset the OSGI framework.
     */
    public void processRestCmd(String cmdName, HttpServletRequest req, HttpServletResponse res) throws IOException {

        String contentType = setContentType(req, res);
        Writer w = res.getWriter();
        
        JSONObject resetStatus = JSONObjectProxy.createJSONObject();
        
        // The temp directory is read through the standard javax.servlet.context.tempdir attribute
        // of the context serving this request's path ("/" for the root context, whose path is "").
        File servletTemp = (File) servlet.getServletContext().getContext(req.getContextPath() + '/').getAttribute(JAVAX_SERVLET_CONTEXT_TEMPDIR);
        File versionFile = new File(servletTemp, BUILT_ON_TXT);
        // exists and delete are separate calls, so a file that vanishes in between lands in the
        // delete-failed branch rather than the not-found one.
        if (versionFile.exists()) {
            if (versionFile.delete()) {
                if (contentType.equals(TEXT_JSON)) {
                    resetStatus.put(OUTPUT, ClientMessages.getString("_NoId.ResetOSGiRestCommand.osgi.reset.requested", req));
                } else {
                    w.write(ClientMessages.getString("_NoId.ResetOSGiRestCommand.osgi.reset.requested", req));
                }
            } else {
                if (contentType.equals(TEXT_JSON)) {
                    // NLS.bind fills the message's {0} placeholder with the temp directory path,
                    // not the full file path, for example "/tmp/ctx" rather than
                    // "/tmp/ctx/built-on.txt".
                    resetStatus.put(OUTPUT, NLS.bind(ClientMessages.getString("ResetOSGiRestCommand.osgi.reset.version.file.delete.failed", req), servletTemp.getPath()));
                } else {
                    w.write(NLS.bind(ClientMessages.getString("ResetOSGiRestCommand.osgi.reset.version.file.delete.failed", req), servletTemp.getPath()));
                }
            }
        } else {
            if (contentType.equals(TEXT_JSON)) {
                resetStatus.put(OUTPUT, NLS.bind(ClientMessages.getString("_NoId.ResetOSGiRestCommand.osgi.reset.version.file.not.found", req), servletTemp.getPath()));
            } else {
                w.write(NLS.bind(ClientMessages.getString("_NoId.ResetOSGiRestCommand.osgi.reset.version.file.not.found", req), servletTemp.getPath()));
            }
        }
        // In text mode the message was already written, so only the JSON object still needs to be
        // sent.
        if (contentType.equals(TEXT_JSON)) {
            resetStatus.serialize(w, true);
        }
    }
}
