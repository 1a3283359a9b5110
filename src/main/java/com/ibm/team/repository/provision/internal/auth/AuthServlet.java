package com.ibm.team.repository.provision.internal.auth;

import com.ibm.team.repository.provision.AuthHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet answers questions like:
 * <ul>
 * <li>Who are you?</li>
 * <li>This was an invalid request</li>
 * <li>You failed to authenticate</li>
 * <li>This request was logged out</li>
 * </ul>
 * 
 * 
 */
public class AuthServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    private static final String ERROR403 = "error403"; //$NON-NLS-1$
    private static final String ERROR401 = "error401"; //$NON-NLS-1$
    private static final String WHOAMI = "whoami"; //$NON-NLS-1$
    private static final String LOGOUT = "logout"; //$NON-NLS-1$
    private static final String AUTHFAILED = "authfailed"; //$NON-NLS-1$
    private static final String AUTHREQUIRED = "authrequired";  //$NON-NLS-1$

    /**
     * @sig void service(HttpServletRequest, HttpServletResponse) throws ServletException, IOException
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Each branch compares the whole path info exactly, so a trailing slash, a different case
        // or an extra segment does not match and falls through to the generic error response.
        if (("/" + AUTHREQUIRED).equals(request.getPathInfo())) {  //$NON-NLS-1$
            AuthHelper.handleAuthRequiredResponse(request, response);
            return;
        }
        if (("/" + AUTHFAILED).equals(request.getPathInfo())) {  //$NON-NLS-1$
            AuthHelper.handleAuthFailedResponse(request, response);
            return;
        }
        if (("/" + LOGOUT).equals(request.getPathInfo())) {  //$NON-NLS-1$
            // Only the logout handler is given the container's server info string. The other
            // handlers get just the request and response.
            AuthHelper.handleLogoutResponse(request, response, this.getServletContext().getServerInfo());
            return;
        }
        if (("/" + WHOAMI).equals(request.getPathInfo())) {  //$NON-NLS-1$
            AuthHelper.handleWhoamiResponse(request, response);
            return;
        }
        if (("/" + ERROR401).equals(request.getPathInfo())) {  //$NON-NLS-1$
            AuthHelper.handle401Response(request, response);
            return;
        }
        if (("/" + ERROR403).equals(request.getPathInfo())) {  //$NON-NLS-1$
            AuthHelper.handle403Response(request, response);
            return;
        }
        // Any path info not listed above, including one that is merely similar or none, ends up here.
        AuthHelper.handleErrorResponse(request, response);
        return;        
    }
}
