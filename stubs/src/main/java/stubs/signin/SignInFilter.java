// Sign-in stand-in: the servlet container did the sign-in for this project; the OSGi HttpService
// does none. This plain stand-in is not a sign-in service.
package stubs.signin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks HTTP Basic credentials against a users file whose lines read
 * {@code user = password, role, role...}, and passes the request on with that user, principal
 * and roles. Wrong credentials get 401 with a Basic challenge, and so do requests without
 * credentials under /authenticated/ and /admin/, as the container's security constraints did.
 * /admin/provision is left to its own guard, which sends anonymous callers to the identity
 * servlet. Other paths stay open to anonymous callers.
 */
public class SignInFilter implements Filter {

	private final Properties users;

	SignInFilter(Properties users) {
		this.users = users;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		String authorization = req.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			String entry = users.getProperty(credentials[0]);
			List<String> values = entry == null ? null : Arrays.asList(entry.split("\\s*,\\s*"));
			if (values != null && credentials.length == 2 && values.get(0).equals(credentials[1])) {
				chain.doFilter(new SignedInRequest(req, credentials[0], values.subList(1, values.size())), response);
				return;
			}
			challenge((HttpServletResponse)response);
			return;
		}
		String path = req.getRequestURI().substring(req.getContextPath().length());
		if (path.contains("/authenticated/") || (path.startsWith("/admin/") && ! path.startsWith("/admin/provision"))) {
			challenge((HttpServletResponse)response);
			return;
		}
		chain.doFilter(request, response);
	}

	private void challenge(HttpServletResponse res) throws IOException {
		res.setHeader("WWW-Authenticate", "Basic realm=\"security\"");
		res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	private static class SignedInRequest extends HttpServletRequestWrapper {

		private final String user;
		private final List<String> roles;

		SignedInRequest(HttpServletRequest req, String user, List<String> roles) {
			super(req);
			this.user = user;
			this.roles = roles;
		}

		@Override
		public String getRemoteUser() {
			return user;
		}

		@Override
		public Principal getUserPrincipal() {
			return () -> user;
		}

		@Override
		public boolean isUserInRole(String role) {
			return roles.contains(role);
		}
	}
}
