/*
 * Initializes the base REST servlet through a wrapping ServletConfig whose servlet name and init
 * parameters come straight from the container's config. Its servlet context is an anonymous
 * adapter over the container's context. Every context method forwards unchanged to that captured
 * context except getContextPath, so attributes, resources, dispatchers and logging behave as in
 * the container. The wrapper is built before super.init runs, so the base class sees the adjusted
 * path from its first use.
 */
package com.ibm.team.repository.provision.internal;

import com.ibm.juno.server.RestServletDefault;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A subclass of {@link RestServletDefault} that remaps the context path.
 *
 * A trailing "null" in the context path of the wrapped servlet context is removed.
 *
 */
public class JazzRestServlet extends RestServletDefault {
	private static final long serialVersionUID = 1L;
	
    @Override
    public synchronized void init(final ServletConfig servletConfig) throws ServletException {
        // Captured once as a final local so each method of the anonymous adapter can delegate to
        // the same container context.
        final ServletContext ctx = servletConfig.getServletContext();
        super.init(new ServletConfig() {
            @Override
            public String getServletName() {
                return servletConfig.getServletName();
            }
            @Override
            public ServletContext getServletContext() {
                // A new adapter instance is created on every call, so two calls return objects
                // that are not identical, although both delegate to the same ctx and share its
                // state.
                return new ServletContext(){
                    @Override
                    public ServletContext getContext(String uripath) {
                        return ctx.getContext(uripath);
                    }

                    @Override
                    public String getContextPath() {
                        // A context path without the suffix, including the empty root path "", is
                        // returned exactly as the container reports it.
                        String contextPath = ctx.getContextPath();
                        // The check is a plain suffix match on the characters, with no separator
                        // required, so a path such as "/ccmnull" is also shortened.
                        if(contextPath.endsWith("null")) {
                        	// Four is the length of "null"; for example "/ccm/null" has length 9,
                        	// so substring(0, 5) yields "/ccm/", keeping the slash that preceded
                        	// the suffix.
                        	contextPath = contextPath.substring(0, contextPath.length() - 4);
                        }
                        return contextPath;
                    }

                    @Override
                    public int getMajorVersion() {
                        return ctx.getMajorVersion();
                    }

                    @Override
                    public int getMinorVersion() {
                        return ctx.getMinorVersion();
                    }

                    @Override
                    public String getMimeType(String file) {
                        return ctx.getMimeType(file);
                    }

                    @Override
                    public Set getResourcePaths(String path) {
                        return ctx.getResourcePaths(path);
                    }

                    @Override
                    public URL getResource(String path) throws MalformedURLException {
                        // Resources are looked up against the container's context, so the path
                        // adjustment does not affect resource resolution.
                        return ctx.getResource(path);
                        }

                    @Override
                    public InputStream getResourceAsStream(String path) {
                        return ctx.getResourceAsStream(path);
                        }

                    @Override
                    public RequestDispatcher getRequestDispatcher(String path) {
                        // Dispatch paths are resolved by the container's context, which still uses
                        // its unadjusted context path.
                        return ctx.getRequestDispatcher(path);
                    }

                    @Override
                    public RequestDispatcher getNamedDispatcher(String name) {
                        return ctx.getNamedDispatcher(name);
                    }

                    @Override
                    public Servlet getServlet(String name) throws ServletException {
                        return ctx.getServlet(name);
                    }

                    @Override
                    public Enumeration getServlets() {
                        return ctx.getServlets();
                    }

                    @Override
                    public Enumeration getServletNames() {
                        return ctx.getServletNames();
                    }

                    @Override
                    public void log(String msg) {
                        ctx.log(msg);
                    }

                    @Override
                    public void log(Exception exception, String msg) {
                        ctx.log(exception, msg);
                    }

                    @Override
                    public void log(String message, Throwable throwable) {
                    	ctx.log(message, throwable);
                    }

                    @Override
                    public String getRealPath(String path) {
                    	return ctx.getRealPath(path);
                    }

                    @Override
                    public String getServerInfo() {
                        return ctx.getServerInfo();
                    }

                    @Override
                    public String getInitParameter(String name) {
                        return ctx.getInitParameter(name);
                    }

                    @Override
                    public Enumeration getInitParameterNames() {
                        return ctx.getInitParameterNames();
                    }

                    @Override
                    public Object getAttribute(String name) {
                    	return ctx.getAttribute(name);
                    }

                    @Override
                    public Enumeration getAttributeNames() {
                        return ctx.getAttributeNames();
                    }

                    @Override
                    public void setAttribute(String name, Object object) {
                    	// Attributes written through the adapter land in the container's context,
                    	// so they are visible to other servlets and to later adapter instances.
                    	ctx.setAttribute(name, object);
                    }

                    @Override
                    public void removeAttribute(String name) {
                    	ctx.removeAttribute(name);
                    }

                    @Override
                    public String getServletContextName() {
                        return ctx.getServletContextName();
                    }
                };
            }

            @Override
            public String getInitParameter(String name) {
                // Init parameters are read from the original servlet config, not from the context,
                // so servlet-level settings reach the base class unchanged.
                return servletConfig.getInitParameter(name);
            }
            @Override
            public Enumeration getInitParameterNames() {
                return servletConfig.getInitParameterNames();
            }
        });
    }
}
