package com.ibm.team.repository.provision.internal.auth;

import com.ibm.team.repository.provision.AuthHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Provide the user's identity.  If the user requested the identity, redirect the
 * user.  If the user is using the servlet, set a cookie (for loop avoidance) and
 * provide the user's identity as xml
 */
public class AuthenticatedIdentityServlet extends HttpServlet {

    private static final long serialVersionUID = 6739676395238963579L;

    /**
     * @sig void service(HttpServletRequest, HttpServletResponse) throws ServletException, IOException
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This is checked before anything else. In delegated mode, no session or cookie is set and
        // the redirect path is not validated here; the query string is forwarded unchanged.
        if (useDelegatedAuthentication()) {
            // We're in "delegated authentication mode", which means we're servlet-only.  Redirect to servlet-only
            // version of this URL.
            redirectToDelegatedAuthenticatedIdentityServlet(request, response);
            return;
        }
        
        // A session is created only for authenticated requests, so anonymous calls never start
        // one.
        if (request.getRemoteUser() != null) {
            // For repositories, this is the hook for the session to be made available
            // to the client via cookies.  Make sure for authenticated requests that the session
            // is available for use next time
            request.getSession(true);
        }
        
        // Add cookie to indicate that we're in browser mode.
        Cookie loopAvoidanceCookie = new Cookie("X-com-ibm-team-foundation-auth-loop-avoidance", Boolean.FALSE.toString()); //$NON-NLS-1$
        // The secure flag is added only when the helper asks for it. Otherwise the cookie is also
        // sent over plain HTTP.
        if (AuthHelper.shouldUseSecureModeForCookies()) loopAvoidanceCookie.setSecure(true);
        response.addCookie(loopAvoidanceCookie);
        
        // parseBoolean is true only for "true" in any case. An absent parameter or any other value
        // means the redirect branch runs.
        if (!Boolean.parseBoolean(request.getParameter("X-com-ibm-team-repository-servlet-identity-no-redirect"))) { //$NON-NLS-1$
            // Redirect unless the no-redirect parameter is set to true

            // The issue here is that we need to double-check the path after the ?
            // For example, if a caller is using the following URL:
            //
            // http://localhost:9444/ccm/authenticated/identity?redirectPath=../../../../../../../../etc/passwd
            //
            // and we're not careful, we'll allow the redirect to say
            //
            // http://localhost:9444/etc/passwd

            String redirectPath = request.getQueryString();
            // The query string must begin with "redirectPath=". Everything after the first '=' is
            // taken as the path, including any later "&name=value" pairs.
            if (redirectPath != null && redirectPath.startsWith("redirectPath=")) {
                // "redirectPath".length() + 1 is 13, which skips the name and the '='. For
                // example, "redirectPath=%2Fccm%2Fweb" leaves "%2Fccm%2Fweb".
                redirectPath = redirectPath.substring("redirectPath".length() + 1); //$NON-NLS-1$
                try {
                    // Decoding happens before the URI checks, so an encoded scheme or an encoded "//"
                    // is examined in decoded form. For example, "%2Fccm%2Fweb" becomes "/ccm/web".
                    // A decoded space is encoded again, so that the path is a valid URI.
                    redirectPath = decode(redirectPath).replace(" ", URL_ENCODED_SPACE);
                    URI uri = new URI(redirectPath);
                    // This rejects a scheme ("http:..."), any authority, and a leading "//", which
                    // browsers treat as a link to another host. Relative paths such as "../x" or
                    // "/ccm/web" pass.
                    if (uri.isAbsolute() || uri.getRawAuthority() != null || redirectPath.startsWith("//")) { //$NON-NLS-1$
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The redirect URL must be a relative URL.");
                        return;
                    }
                } catch (URISyntaxException | IllegalArgumentException e) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The redirect URL must be a valid relative URL.");                    
                    return;
                }
                response.sendRedirect(convertServerRelativePathToAbsolute(request, redirectPath));
                return;
            }
        }

        // No redirect parameter found, hand off to the whoami stuff
        AuthHelper.handleAuthenticatedIdentityResponse(request, response);
        return;
    }

    /**
     * 
     * @sig void redirectToDelegatedAuthenticatedIdentityServlet(HttpServletRequest, HttpServletResponse) throws IOException
     */
    private void redirectToDelegatedAuthenticatedIdentityServlet(
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Example: "/ccm/authenticated/identity" yields "/ccm" (index - 1 also drops the slash
        // before the match) plus "/authenticated_identity".
        String uri = request.getRequestURI();
        int index = uri.indexOf("authenticated/identity"); //$NON-NLS-1$
        StringBuilder location = new StringBuilder(uri.substring(0, index - 1));
        location.append("/authenticated_identity"); //$NON-NLS-1$
        String query = request.getQueryString();
        // '?' is added only for a non-empty query, so no dangling '?' is produced.
        if (query != null && query.length() != 0) {
            location.append('?');
            location.append(query);
        }
        response.sendRedirect(convertServerRelativePathToAbsolute(request, location.toString()));
    }
    
    /**
     * Convert a redirectURL relative to the server (starting with a '/' like '/jazz/web' into
     * an absolute URL (ex:  https://server.example/jazz/web) if the system property
     * "com.ibm.team.repository.service.internal.manuallyProcessHostHeader" is 
     * true.
     * 
     * @sig String convertServerRelativePathToAbsolute(HttpServletRequest, String)
     * @param request
     * @param redirectPath
     * @return String redirectURL
     */
    private String convertServerRelativePathToAbsolute(HttpServletRequest request, String redirectPath) {
        // The system property is read on every call, so changing it takes effect for the next
        // redirect.
        boolean useHostHeader = Boolean.getBoolean("com.ibm.team.repository.service.internal.manuallyProcessHostHeader"); //$NON-NLS-1$
        if (useHostHeader && redirectPath != null && redirectPath.startsWith("/")) { //$NON-NLS-1$
            String host = request.getHeader("Host"); //$NON-NLS-1$
            if (host != null) {
                String scheme = request.getScheme();
                redirectPath = scheme + "://" + host + redirectPath; //$NON-NLS-1$
            }
        }
        return redirectPath;
    }

    private static final String URL_ENCODED_SPACE = "%20"; //$NON-NLS-1$

    private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

    /**
     * Decodes with UTF-8. URLDecoder turns both '+' and "%20" into a space. A malformed '%'
     * sequence makes it throw IllegalArgumentException, which service answers with 400.
     */
    private static String decode(String str) throws IOException {
		if (str == null) {
			throw new IllegalArgumentException("str must not be null"); //$NON-NLS-1$
		}
		str = str.replace(URL_ENCODED_SPACE, "+"); //$NON-NLS-1$
		try {
			return URLDecoder.decode(str, UTF_8);
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this branch is not expected to run.
			String msg = String.format("Unexpected decoding error during the %s decoding of URI \"%s\": Exception message: %s\nThe request URI is expected to be encoded using %s", UTF_8, str, e.getMessage(), UTF_8); //$NON-NLS-1$
			throw new IOException(msg);
		}
	}
    
    /**
     * The mode is computed on the first call and then cached for the life of the JVM. Later
     * changes to the property or to the extension contributions are ignored.
     */
    private static AtomicBoolean authModeInitialized = new AtomicBoolean();
    private static boolean delegatingAuth = false;
    
    private static final String APP_MODE_EXTENSION_POINT_ID = "com.ibm.team.jfs.app.appMode"; //$NON-NLS-1$
    private static final String DELEGATING_AUTH_ATTR_NAME = "delegatingAuthentication"; //$NON-NLS-1$
    private static final String USE_DELEGATED_AUTHENTICATION_PROP_NAME="com.ibm.team.repository.servlet.useDelegatedAuthentication";
    
    /**
     * 
     * @sig boolean useDelegatedAuthentication()
     * @return boolean
     */
    private static boolean useDelegatedAuthentication() {
        if (!authModeInitialized.get()) {
            IConfigurationElement[] extensions =
                Platform.getExtensionRegistry().getConfigurationElementsFor(APP_MODE_EXTENSION_POINT_ID);
                // With no contribution, the system property decides. With exactly one, its
                // attribute decides, and a missing attribute means false.
                if (extensions == null || extensions.length == 0) {
                    delegatingAuth = 
                        Boolean.getBoolean(USE_DELEGATED_AUTHENTICATION_PROP_NAME);
                } else if (extensions.length > 1) {
                    throw new RuntimeException(MessageFormat.format(
                        "No more than one contribution to the \"{0}\" extension point is allowed; there are {1}", //$NON-NLS-1$
                        APP_MODE_EXTENSION_POINT_ID, extensions.length));
                } else {
                    String attrValue = extensions[0].getAttribute(DELEGATING_AUTH_ATTR_NAME);
                    delegatingAuth = Boolean.parseBoolean(attrValue); 
                }
                // The flag is set only after a successful computation. With more than one
                // contribution, the exception is therefore thrown again on every request.
                authModeInitialized.set(true);
            
        }
        return delegatingAuth;
    }

}
