/*
 * Shared base for the REST commands: it holds the provisioning service, OSGi bundle context,
 * package admin and servlet handed in by the constructor, and works out the response content type
 * from the request's Accept header.
 */
package com.ibm.team.repository.provision.internal.restcmd;

import com.ibm.team.repository.provision.IProvisionService;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

public abstract class AbstractRestCommand  {    
    
    private static final String TEXT_PLAIN = "text/plain";
    
    private static final String TEXT_JSON = "text/json";

    private static final String UTF_8 = "utf-8";
    
    private static final String ACCEPT = "Accept";

    protected IProvisionService provisionService = null;
    
    protected BundleContext bundleContext = null;
    
    protected PackageAdmin packageAdmin = null;
    
    protected HttpServlet servlet = null;
    
    public AbstractRestCommand(IProvisionService provisionService, BundleContext bundleContext, PackageAdmin packageAdmin, HttpServlet servlet) {
        super();
        this.bundleContext = bundleContext;
        this.provisionService = provisionService;
        this.packageAdmin = packageAdmin;
        this.servlet = servlet;
    }
    
    /**
     * Set content type based on request.
     * @param req
     * @param res
     * @return the content type that was set
     */
    protected String setContentType(HttpServletRequest req, HttpServletResponse res) {
        String contentType = null;
        String acceptHeader =  req.getHeader(ACCEPT);
        if (acceptHeader != null && acceptHeader.equals(TEXT_JSON)) {
            contentType = TEXT_JSON;
        } else {
            contentType = TEXT_PLAIN;
        }
        res.setContentType(contentType);
        // Subclasses call this before res.getWriter(), because the servlet API ignores a character
        // encoding set after the writer has been obtained.
        res.setCharacterEncoding(UTF_8);
        return contentType;
    }

    
    
    
    
    
}
