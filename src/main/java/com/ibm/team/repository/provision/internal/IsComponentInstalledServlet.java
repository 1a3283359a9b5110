package com.ibm.team.repository.provision.internal;

import com.ibm.team.repository.provision.IProvisionService;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns whether a Repository component is installed.
 * 
 * <p>The caller specifies the feature id of the component to check.
 * Writes {@code true} to the response if it is installed,
 * {@code false} if it is not installed or if no id is given.
 */
public class IsComponentInstalledServlet extends HttpServlet {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * IProvisionService ID parameter name
     */
    private static final String ID = "id"; //$NON-NLS-1$

    /**
     * text/plain
     */
    private static final String TEXT_PLAIN = "text/plain"; //$NON-NLS-1$

    /**
     * IProvisionService service
     */
    private IProvisionService provisionService = null;
    
    /**
     * Constructs a new instance
     * @param provisionService the service
     */
    public IsComponentInstalledServlet(IProvisionService provisionService) {
        this.provisionService = provisionService;
    }

    /**
     * Overrides service, so every HTTP method gets the same answer.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType(TEXT_PLAIN);
        final Writer w = response.getWriter();
        final String componentId = request.getParameter(ID);
        // A missing id gives "false", the same as an uninstalled feature. An empty id is passed to
        // the service unchanged.
        if (componentId != null) {
            // Writes the literal text "true" or "false".
            w.write(String.valueOf(provisionService.isFeatureIdInstalled(componentId)));
        } else {
            w.write(String.valueOf(false));
        }
    }

}
