package com.ibm.team.repository.provision;

import com.ibm.team.repository.provision.internal.ClientMessages;
import com.ibm.team.repository.provision.internal.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The static methods in this class render the HTML and JSON responses for authentication,
 * logout and identity requests.
 */
@SuppressWarnings("nls")
public class AuthHelper {
    private static final String AUTHREQUIRED = "authrequired";
    private static final String AUTHFAILED = "authfailed";
    private static final String ERROR = "error";
    private static final String FORM = "Form";
    private static final String FORM_COOKIE_NAME = "JazzFormAuth";
    private static final String LOCATION = "Location";
    private static final String LOGGEDOUT = "loggedout";
    private static final String SSO_SESSION_COOKIE_NAME = "JSESSIONIDSSO";
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";
    private static final String TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=utf-8";
    private static final String WAS_LOGOUT_SERVLET_PATH = "/ibm_security_logout";
    private static final String WAS_SERVER_INFO_ID = "WebSphere";
    private static final String WAS_LIBERTY_PROFILE = "SMF WebContainer";
    private static final String X_AUTH_MSG = "X-com-ibm-team-repository-web-auth-msg";
    private static final String LOGGEDOUT_NOREDIRECT = "loggedout-no-redirect";
    private static final String X_AUTH_STATUS = "X-com-ibm-team-repository-auth-status";
    private static final String DELEGATED_AUTH_CLASS = "com.ibm.team.repository.service.internal.identity.DelegatedHttpRequest";
    
    public static final String REDIRECT_URL = "redirectURL";
    
    private static final String DISABLE_SECURE_MODE_FOR_COOKIES =
            "com.ibm.team.jfs.app.oauth.OAuthHelper.disableSecureCookies";

    private static final Log _logger = LogFactory.getLog(AuthHelper.class);

    /**
	 * This method renders the credential validation form (HTML document).
	 * A cookie is added that indicates, to the server, that form-auth is
	 * preferred, and a response header marks the response as requiring
	 * authentication.
	 */
    public static void handleAuthRequiredResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Headers and cookies are set before the first getWriter() output because once the body is
        // committed, later header and cookie changes are ignored.
        response.setContentType(TEXT_HTML_CHARSET_UTF_8);
	   
		// Set a cookie indicating that form login is preferred
		Cookie formCookie = new Cookie(FORM_COOKIE_NAME, FORM);
        // The form-preference cookie is scoped to the application's context path and marked
        // secure, so the browser returns it only over HTTPS and only under this application.
        formCookie.setPath(request.getContextPath());
        formCookie.setSecure(true);
		response.addCookie(formCookie);
	   
		// Add a header indicating that authentication is required
		response.setHeader(X_AUTH_MSG, AUTHREQUIRED);
	   
        generatePageHeader(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.jazz.login.required", request), request.getContextPath()); //$NON-NLS-1$
        generateAuthContent(response.getWriter(), request, null);
        generatePageFooter(response.getWriter());
    }

    /**
     * This method renders the credential validation form (HTML document)
     * together with an authentication failure message, and marks the
     * response as a failed authentication.
     */
    public static void handleAuthFailedResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Unlike the auth-required response, no form-preference cookie is added here. The page is
        // the same login form, with the failure text placed in its error area.
        response.setContentType(TEXT_HTML_CHARSET_UTF_8);

        // Note that we don't set the FORM_COOKIE_NAME cookie value
        response.setHeader(X_AUTH_MSG, AUTHFAILED);

        generatePageHeader(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.jazz.login.required", request), request.getContextPath()); //$NON-NLS-1$
        generateAuthContent(response.getWriter(), request, ClientMessages.getString("_NoId.AuthServlet.authentication.failed", request)); //$NON-NLS-1$
        generatePageFooter(response.getWriter());
    }

	public static void handleLogoutResponse(HttpServletRequest request, HttpServletResponse response, String serverInfo) throws IOException, ServletException {
        // The redirect target comes from the "redirectURL" request parameter and is null when that
        // parameter is absent.
        handleLogoutResponse(request, response, serverInfo, request.getParameter(REDIRECT_URL));
    }

    public static void handleLogoutResponse(HttpServletRequest request, HttpServletResponse response, String serverInfo, String redirectUrl) throws IOException, ServletException {
        response.setContentType(TEXT_HTML_CHARSET_UTF_8);
        // A blank redirect URL is no redirect: the plain logout page is shown.
        if (redirectUrl != null && redirectUrl.trim().length() == 0) {
            redirectUrl = null;
        }

        // fetch the existing session, if any, without creating a new one
        HttpSession session = request.getSession(false);
     
        // The session and Jazz auth cookies are cleared for every request, including delegated
        // ones. Only the steps inside the following branch depend on the request type.
        clearCookiesByName(request, response, SESSION_COOKIE_NAME, request.getContextPath());
        clearJazzAuthCookies(request, response);
        // The check compares the runtime class name of the request. Only a request of exactly that
        // class counts as delegated, which keeps the session, the SSO cookie and the server logout
        // forward in place.
        boolean isNotDelegatedAuth = !DELEGATED_AUTH_CLASS.equals(request.getClass().getName());
        if (isNotDelegatedAuth) {
            if (session != null) {
                session.invalidate();
            }
            
            // Clear the SSO session cookie but ONLY if it's not a delegated authentication context.
            clearCookiesByName(request, response, SSO_SESSION_COOKIE_NAME, "/"); //$NON-NLS-1$
        }

        /*
         * Two supported behaviors are:
         * 1) Perform client redirect if the trusted callback service allows the provided redirect.
         * 2) Display generic logout page
         */
        if (redirectUrl != null && isTrustedCallbackUrl(redirectUrl)) {
            // This branch is reached only when the callback service accepts the URL.
            response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
            response.setHeader(LOCATION, redirectUrl);
        } else {
            response.setHeader(X_AUTH_MSG, LOGGEDOUT);
            // A rejected redirect still gets the logout page. The extra status header lets clients
            // tell a rejected redirect apart from a plain logout.
            if (redirectUrl != null) {
                response.setHeader(X_AUTH_STATUS, LOGGEDOUT_NOREDIRECT);
            }

            generatePageHeader(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.jazz.logout", request), request.getContextPath()); //$NON-NLS-1$
            if (redirectUrl == null) {
                generateLogoutMsg(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.logout.successful", request)); //$NON-NLS-1$
            } else {
                // The URL is echoed into HTML, so it is escaped with full=true. The log message on
                // the next line uses the raw value.
                generateLogoutMsg(response.getWriter(), NLS.bind(ClientMessages.getString("AuthServlet.logout.successful.badRedirect", request), encode(redirectUrl, true)));
                final String msg = NLS.bind(Messages.getServerString("AuthHelper.UntrustedRedirectWarning"), redirectUrl, ITrustedCallbackService.class.getSimpleName());
                _logger.warn(msg);
            }
            generatePageFooter(response.getWriter());
        }

        // invoke the WAS specific form security check to invalidate the WAS login token
        if (serverInfo != null) {
            // Either identifier may appear anywhere in serverInfo. A null serverInfo skips the
            // forward entirely.
            boolean isWAS = serverInfo.indexOf(WAS_SERVER_INFO_ID) != -1 || serverInfo.indexOf(WAS_LIBERTY_PROFILE) != -1;

            // We don't support the WAS specific form security check when we're using delegated authentication
            if (isWAS && isNotDelegatedAuth) {
                // The forward runs after the cookies, headers and page above. Under the servlet
                // rules it discards uncommitted buffered body content and throws
                // IllegalStateException if the response is already committed.
                RequestDispatcher rd = request.getRequestDispatcher(WAS_LOGOUT_SERVLET_PATH);
                rd.forward(request, response);
            }
        }
	}
	
    /**
     * "&" must be replaced first so the entities added later are not escaped again. With
     * full=true, quotes and "/" are also escaped for attribute contexts, e.g. a<"b/ becomes
     * a&lt;&quot;b&#x2F;. With full=false, only &, < and > change.
     */
    private static String encode(String text, boolean full) {
        text = text.replaceAll("&", "&amp;")  //$NON-NLS-1$//$NON-NLS-2$
                   .replaceAll("<", "&lt;")  //$NON-NLS-1$//$NON-NLS-2$
                   .replaceAll(">", "&gt;"); //$NON-NLS-1$//$NON-NLS-2$
        if (full) {
            text = text.replaceAll("\"", "&quot;") //$NON-NLS-1$//$NON-NLS-2$
                       .replaceAll("'", "&#x27;") //$NON-NLS-1$//$NON-NLS-2$
                       .replaceAll("/", "&#x2F;"); //$NON-NLS-1$//$NON-NLS-2$
        }

        return text;
    }
	
	/**
	 * Determine if the provided URL is registered as a trusted callback URL to support client
	 * redirects.
	 * If an {@link ITrustedCallbackService} is found by the {@link BundleContext} obtained from
	 * this class's bundle, this method will delegate to {@link ITrustedCallbackService#isTrustedCallbackUrl(String)}
	 * to check if the URL provided is trusted for redirection.
	 * @param url the URL to check
	 * @return <code>true</code> if the URL is trusted, <code>false</code> if it is not trusted or if
	 * no configuration service is available.
	 */
	private static boolean isTrustedCallbackUrl(final String url) {
        // A blank URL such as "  " is rejected here as well, because it is trimmed before the
        // length check.
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("url must not be null or empty");
        }

        // Both values start as null so the finally block ungets only a reference that was actually
        // obtained.
        BundleContext bundleContext = null;
        ServiceReference serviceReference = null;
        boolean retval = false;

        try {
            // A bundle that is not active has no BundleContext, so no callback service can be
            // found and nothing is treated as trusted.
            bundleContext = FrameworkUtil.getBundle(AuthHelper.class).getBundleContext();
            if (bundleContext == null) {
                _logger.error(Messages.getServerString("AuthHelper.TrustedCallbackServiceLoadFailure"));
                return false;
            }
    
            // Every lookup failure below returns false, so a missing service refuses redirects
            // rather than allowing them.
            serviceReference = bundleContext.getServiceReference(ITrustedCallbackService.class.getCanonicalName());
            if (serviceReference == null) {
                _logger.error(Messages.getServerString("AuthHelper.TrustedCallbackServiceLoadFailure"));
                return false;
            }
    
            ITrustedCallbackService callbackService = (ITrustedCallbackService) bundleContext.getService(serviceReference);
            if (callbackService == null) {
                _logger.error(Messages.getServerString("AuthHelper.TrustedCallbackServiceLoadFailure"));
                bundleContext.ungetService(serviceReference);
                return false;
            }
            
            retval = callbackService.isTrustedCallbackUrl(url);
        } finally {
            // This releases the reference obtained by getService on every path that reached the
            // lookup, including when isTrustedCallbackUrl throws.
            if (bundleContext != null && serviceReference != null) {
                bundleContext.ungetService(serviceReference);
            }
        }

        return retval;
    }
	
	/**
	 * The OAuth token and request-token cookies are matched by prefix because their names carry
	 * suffixes. The auth token and realm mapping cookies are matched by exact name.
	 */
	private static void clearJazzAuthCookies(HttpServletRequest request, HttpServletResponse response) {
		// Unset any cookies that are related to jazz auth
		clearCookiesByName(request, response, UserIdentityConstants.JAZZ_AUTH_TOKEN_COOKIE_NAME, request.getContextPath());
		clearCookiesByName(request, response, UserIdentityConstants.JAF_ACCESS_TOKEN_PREFIX, request.getContextPath(), true);
		clearCookiesByName(request, response, UserIdentityConstants.JAF_ACCESS_TOKEN_SECRET_PREFIX, request.getContextPath(), true);
		clearCookiesByName(request, response, UserIdentityConstants.JAF_LEGACY_REALM_MAPPING, request.getContextPath());
		clearCookiesByName(request, response, UserIdentityConstants.JAF_REQUEST_TOKEN_COOKIE_PREFIX, request.getContextPath(), true);
	}
	
	/**
	 * Only cookies sent with this request can be cleared. With no cookies, getCookies() returns
	 * null and nothing is added. Duplicate names, such as the same cookie under several paths,
	 * each get their own clearing cookie with the given path.
	 */
	private static void clearCookiesByName(HttpServletRequest request, HttpServletResponse response, String name, String path, boolean startsWith) {
		// if a cookie by the given name exists, clear it!
		if (request.getCookies() == null) {
            return;
        }
        for (Cookie cookie : request.getCookies()) {
            if ((startsWith && cookie.getName().startsWith(name)) || (!startsWith && cookie.getName().equals(name))) {
                // Make a clone that we can reset
                Cookie cookieToClear = new Cookie(cookie.getName(), cookie.getValue());
                cookieToClear.setSecure(cookie.getSecure());
                // Clients sometimes do not send cookies to servers because the cookie path doesn't match.
                // If we have a path to set, make sure that we set it so that the cookie is more likely to be cleared.
                if (path != null) {
                    cookieToClear.setPath(path);
                }
                // Setting the MaxAge to zero tells the browser to remove this cookie.
                cookieToClear.setMaxAge(0);
                response.addCookie(cookieToClear);
            }
        }
	}
	
	/**
	 * This overload uses exact-name matching.
	 */
	private static void clearCookiesByName(HttpServletRequest request, HttpServletResponse response, String name, String path) {
		clearCookiesByName(request, response, name, path, false);
	}
	
	/**
	 * The user name is written to the X_AUTH_MSG header after CR/LF replacement, and into the page
	 * body after HTML escaping.
	 */
	public static void handleWhoamiResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType(TEXT_HTML_CHARSET_UTF_8);

        String remoteUser = request.getRemoteUser();
        if (remoteUser != null) {
            remoteUser = remoteUser.replace('\r', ' ').replace('\n', ' '); //protect against injected responses
        }

        response.setHeader(X_AUTH_MSG, remoteUser);

        generatePageHeader(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.jazz.current.user", request), request.getContextPath()); //$NON-NLS-1$
        generateUserMsg(response.getWriter(), remoteUser);
        generatePageFooter(response.getWriter());
    }
	
	/**
     * Render the current authenticated user's identity and role
     * membership. The response will consist of a JSON document, typically
     * having this form:
     * 
     * {@code { "userId": "fred", "roles": ["JazzAdmins","JazzUsers"] }}
     */
	public static void handleAuthenticatedIdentityResponse(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // The response is JSON in UTF-8, and it is written through the raw output stream rather
        // than getWriter().
        response.setContentType("text/json; charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);

        final OutputStream output = response.getOutputStream();
        try {
            OutputStreamWriter outWriter;
            try {
                // Every Java platform supports UTF-8, so this catch only adapts the checked
                // exception to the method's IOException signature.
                outWriter = new OutputStreamWriter(output, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                final IOException ioex = new IOException();
                ioex.initCause(e);
                throw ioex;
            }

            // Valid roles
            final String[] roleNames = new String[] { "JazzAdmins", "JazzDWAdmins", "JazzGuests", "JazzUsers", "JazzProjectAdmins" }; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$ 
            final Set<String> inRoles = new HashSet<String>(roleNames.length);
            for (String roleName : roleNames) {
                if (request.isUserInRole(roleName)) {
                    inRoles.add(roleName);
                }
            }

            final String userId = request.getRemoteUser();
            final PrintWriter writer = new PrintWriter(outWriter);
            try {
                writer.println('{');
                if (userId != null) {
                    String u = userId;
                    // escape backslashes first so the quote escapes stay intact
                    u = u.replace("\\", "\\\\");
                    if (u.indexOf('"') != -1) {
                        u = u.replace("\"", "\\\"");
                    }
                    // For example, the user a"b\c is written as "a\"b\\c".
                    u = new StringBuilder(u.length() + 2)
                        .append("\"").append(u).append("\"").toString();
                    writer.println(String.format("\t\"%s\": %s,", UserIdentityConstants.ATTR_USERID, u));
                } else {
                    // With no authenticated user, the literal JSON null is written: "userId":
                    // null,
                    writer.println(String.format("\t\"%s\": %s,", UserIdentityConstants.ATTR_USERID, userId));
                }
                writer.println(String.format("\t\"%s\": [", UserIdentityConstants.ATTR_ROLES));

                // A comma follows every role except the last, which is followed directly by "]".
                // Two roles render as "JazzAdmins",⏎"JazzUsers"] and no roles render as an empty
                // array.
                for (Iterator<String> iter = inRoles.iterator(); iter.hasNext(); ) {
                    writer.write("\t\t\"");
                    writer.write(iter.next());
                    writer.write('"');
                    if (iter.hasNext()) {
                        writer.println(',');
                    }
                }
                writer.println(']');
                writer.println('}');
            } finally {
                // Closing the PrintWriter also closes the wrapped writer and stream. The outer
                // finally still closes the stream if the writer was never created.
                writer.close();
            }
        } finally {
            output.close();
        }
    }

	public static void handle401Response(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType(TEXT_HTML_CHARSET_UTF_8);

        generatePageHeader(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.jazz.authentication.required", request), request.getContextPath()); //$NON-NLS-1$
        generate401Msg(response.getWriter(), request);
        generatePageFooter(response.getWriter());
    }

	public static void handle403Response(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType(TEXT_HTML_CHARSET_UTF_8);

        generatePageHeader(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.jazz.permission.denied", request), request.getContextPath()); //$NON-NLS-1$
        generate403Msg(response.getWriter(), request);
        generatePageFooter(response.getWriter());
    }

    public static void handleErrorResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setContentType(TEXT_HTML_CHARSET_UTF_8);

        response.setHeader(X_AUTH_MSG, ERROR);

        generatePageHeader(response.getWriter(), ClientMessages.getString("_NoId.AuthServlet.jazz.error", request), request.getContextPath()); //$NON-NLS-1$
        generateErrorMsg(response.getWriter(), request.getPathInfo(), request);
        generatePageFooter(response.getWriter());
    }

    /**
     * Every handler pairs this header, which opens <body>, with generatePageFooter. The title and
     * contextPath are inserted as given.
     */
    private static void generatePageHeader(PrintWriter writer, String title, String contextPath) {
        writer.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
        writer.println();
        writer.println("<!--"); //$NON-NLS-1$
        writer.println();
        writer.println("  Licensed Materials - Property of Example Corp"); //$NON-NLS-1$
        writer.println("  (c) Copyright Example Corp 2005-2006. All Rights Reserved."); //$NON-NLS-1$
        writer.println();
        writer.println("  Note to U.S. Government Users Restricted Rights:"); //$NON-NLS-1$
        writer.println("  Use, duplication or disclosure restricted by GSA ADP Schedule"); //$NON-NLS-1$
        writer.println("  Contract with Example Corp."); //$NON-NLS-1$
        writer.println();
        writer.println("-->"); //$NON-NLS-1$
        writer.println();
        writer.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">"); //$NON-NLS-1$
        writer.println("<head>"); //$NON-NLS-1$
        writer.println("  <title>" + title + "</title>"); //$NON-NLS-1$ //$NON-NLS-2$
        writer.println("  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + contextPath + "/web/jazz.app/internal/templates/StaticLoginWidget.css\"/>"); //$NON-NLS-1$
        writer.println("</head>"); //$NON-NLS-1$
        writer.println("<body>"); //$NON-NLS-1$
    }

    /**
     * Renders a login form that performs a POST to &lt;context&gt;/j_security_check
     * with the following parameters:
     * 	• j_username - text: the username
     *  • j_password - text: the password
     */
    private static void generateAuthContent(PrintWriter writer, HttpServletRequest request, String errMessage) {
        String contextPath = request.getContextPath();
        // j_security_check, j_username and j_password are the servlet container's form-login
        // names, so they must not be renamed.
        writer.println("\t<form method=\"POST\" action=\"" + contextPath + "/j_security_check\">");
        writer.println("\t\t<div id=\"jazz-app-StaticLoginWidget\">");
        writer.println("\t\t\t<div wairole=\"dialog\" tabindex=\"0\" class=\"dijitDialogTitleBar\" dojoattachpoint=\"titleBar\" role=\"wairole:dialog\">");
        writer.println("\t\t\t\t<span class=\"dijitDialogTitle\" dojoattachpoint=\"titleNode\"></span>");
        writer.println("\t\t\t</div>");
        writer.println("\t\t\t<div>");
        writer.println("\t\t\t\t<div class=\"loginDialogContentWrapper\">");
        writer.println("\t\t\t\t\t<div class=\"loginDialogContent\">");
        writer.println("\t\t\t\t\t\t<div class=\"illustration\"></div>");
        writer.println("\t\t\t\t\t\t<div class=\"form\">");
        writer.println("\t\t\t\t\t\t\t<div class=\"label\">" + ClientMessages.getString("_NoId.AuthServlet.userid", request) + "</div>");
        writer.println("\t\t\t\t\t\t\t<div class=\"field\"><input type=\"text\" name=\"j_username\" value=\"\"/></div>");
        writer.println("\t\t\t\t\t\t\t<div class=\"label\">" + ClientMessages.getString("_NoId.AuthServlet.password", request) + "</div>");
        writer.println("\t\t\t\t\t\t\t<div class=\"field\"><input type=\"password\" name=\"j_password\" value=\"\"/></div>");
        writer.println("\t\t\t\t\t\t\t<button type=\"submit\">" + ClientMessages.getString("_NoId.AuthServlet.login", request) + "</button>");
        writer.println("\t\t\t\t\t\t</div>");
        writer.println("\t\t\t\t\t</div>");
        writer.println("\t\t\t\t\t<div class=\"loginErrorMessage\">");
        // A null errMessage leaves the error area empty. handleAuthFailedResponse passes the
        // localized failure text.
        if (errMessage != null) {
            writer.println(errMessage);
        }
        writer.println("                    </div>");

        writer.println("\t\t\t\t\t<div class=\"loginDialogFooter\">");
        writer.println("\t\t\t\t\t\t" + ClientMessages.getString("_NoId.AuthServlet.copyright1", request) + " &copy; " + ClientMessages.getString("_NoId.AuthServlet.copyright2", request));
        writer.println("\t\t\t\t\t</div>");
        writer.println("  \t\t\t\t</div>");
        writer.println("\t\t\t\t<div class=\"logos\">");
        writer.println("\t\t\t\t\t<a href=\"http://www.vendor.example/software/rational/\" target=\"_blank\" class=\"rational-logo\"></a>"); //$NON-NLS-1$ //$NON-NLS-2$
        writer.println("\t\t\t\t\t<a class=\"ibm-logo\"></a>"); //$NON-NLS-1$
        writer.println("\t\t\t\t</div>");
        writer.println("\t\t\t</div>");
        writer.println("\t\t</div>");
        writer.println("\t</form>");
    }

    private static void generateLogoutMsg(PrintWriter writer, String msg) {
        writer.println("  <div>" + msg + "</div>"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void generateUserMsg(PrintWriter writer, String remoteUser) {
        if (remoteUser != null) {
            // Plain-text escaping is enough because the name lands in element content. A null user
            // renders an empty div.
            remoteUser = encode(remoteUser, false);
        } else {
            remoteUser = ""; //$NON-NLS-1$
        }

        writer.println("  <div>" + remoteUser + "</div>"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void generate401Msg(PrintWriter writer, HttpServletRequest request) {
        writer.println("  <h2>" + ClientMessages.getString("_NoId.AuthServlet.authentication.required", request) + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
        writer.println("  <div>" + ClientMessages.getString("_NoId.AuthServlet.authenticate.successfully", request) + "</div>"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void generate403Msg(PrintWriter writer, HttpServletRequest request) {
        writer.println("  <h2>" + ClientMessages.getString("_NoId.AuthServlet.permission.denied", request) + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
        writer.println("  <div>" + ClientMessages.getString("_NoId.AuthServlet.no.group.access", request) + "</div>"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static void generateErrorMsg(PrintWriter writer, String errorPath, HttpServletRequest request) {
        if (errorPath != null) {
            errorPath = encode(errorPath, false);
        }

        // When the request has no path info, string concatenation prints the word "null" after the
        // label.
        writer.println("  <div>" + ClientMessages.getString("_NoId.AuthServlet.invalid.path", request) + ": " + errorPath + "</div>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

	private static void generatePageFooter(PrintWriter writer) {
		writer.println("</body>"); //$NON-NLS-1$
		writer.println("</html>"); //$NON-NLS-1$
    }
    
    /**
     * @return <code>true</code> if secure mode is to be used (which is the default), <code>false</code> otherwise.
     */
    @Deprecated
    public static boolean shouldUseSecureModeForCookies() {
        // Boolean.valueOf is true only for "true", ignoring case. Any other value, including an
        // unset property, keeps secure mode on, e.g. "yes" still returns true.
        boolean disabled =
                Boolean.valueOf(
                    System.getProperty(
                        DISABLE_SECURE_MODE_FOR_COOKIES, "false"));
        return !disabled;
    }
}
