// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.juno.server.annotation.Attr;
import com.ibm.juno.server.annotation.Header;
import com.ibm.juno.server.annotation.Messages;
import com.ibm.juno.server.annotation.Param;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that dispatches each request to the public method of its subclass whose
 * {@link RestMethod} matches the HTTP method and the path under the servlet. The guards of
 * {@link RestResource} run first, then the method's own. A Reader result is copied out as it is,
 * any other result is written as JSON. A {@link RestException} answers with its status and
 * message, anything else thrown with 500.
 */
public class RestServletDefault extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Pattern PATH_VAR = Pattern.compile("\\{[^}]+\\}");
	private static final ObjectMapper JSON = new ObjectMapper()
		.enable(SerializationFeature.INDENT_OUTPUT)
		.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	private final List<Method> methods = new ArrayList<Method>();
	private final List<Pattern> patterns = new ArrayList<Pattern>();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		for (Method m : getClass().getMethods()) {
			RestMethod rm = m.getAnnotation(RestMethod.class);
			if (rm != null) {
				methods.add(m);
				patterns.add(toPattern(rm.path()));
			}
		}
	}

	/**
	 * "/features/{featureId}" matches "/features/a" with "a" as its one variable; a trailing "/*"
	 * matches the path before it and anything below it.
	 */
	private static Pattern toPattern(String path) {
		boolean wildcard = path.endsWith("/*");
		String p = wildcard ? path.substring(0, path.length() - 2) : path;
		StringBuilder regex = new StringBuilder();
		Matcher v = PATH_VAR.matcher(p);
		int last = 0;
		while (v.find()) {
			regex.append(Pattern.quote(p.substring(last, v.start()))).append("([^/]+)");
			last = v.end();
		}
		regex.append(Pattern.quote(p.substring(last)));
		if (wildcard)
			regex.append("(?:/.*)?");
		return Pattern.compile(regex.toString());
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		Method method = null;
		Matcher vars = null;
		for (int i = 0; i < methods.size() && method == null; i++) {
			Matcher m = patterns.get(i).matcher(path);
			if (m.matches() && methods.get(i).getAnnotation(RestMethod.class).name().equals(req.getMethod())) {
				method = methods.get(i);
				vars = m;
			}
		}
		SafeResourceBundle messages = getMessages(req.getLocale());
		RestRequest rreq = new RestRequest(req, this, method, messages);
		RestResponse rres = new RestResponse(res);
		try {
			RestResource resource = getClass().getAnnotation(RestResource.class);
			if (resource != null && ! passGuards(resource.guards(), rreq, rres))
				return;
			if (method == null)
				throw new RestException(404, "No method answers {0} {1}", req.getMethod(), path);
			if (! passGuards(method.getAnnotation(RestMethod.class).guards(), rreq, rres))
				return;
			Object result = method.invoke(this, arguments(method, vars, rreq, rres));
			write(result, res);
		} catch (InvocationTargetException e) {
			fail(e.getCause(), res);
		} catch (Exception e) {
			fail(e, res);
		}
	}

	private boolean passGuards(Class<? extends RestGuard>[] guards, RestRequest req, RestResponse res) throws Exception {
		for (Class<? extends RestGuard> g : guards)
			if (! g.getDeclaredConstructor().newInstance().guard(req, res))
				return false;
		return true;
	}

	private Object[] arguments(Method method, Matcher vars, RestRequest req, RestResponse res) {
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		Object[] args = new Object[types.length];
		int var = 1;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == RestRequest.class)
				args[i] = req;
			else if (types[i] == RestResponse.class)
				args[i] = res;
			for (Annotation a : annotations[i]) {
				if (a instanceof Attr)
					args[i] = vars.group(var++);
				else if (a instanceof Param)
					args[i] = req.getParameter(((Param)a).value());
				else if (a instanceof Header)
					args[i] = req.getHeader(((Header)a).value());
				else if (a instanceof Messages)
					args[i] = req.getMessages();
			}
		}
		return args;
	}

	/**
	 * The bundle named by {@link RestResource#messages()}, relative to this class's package.
	 */
	private SafeResourceBundle getMessages(Locale locale) {
		RestResource resource = getClass().getAnnotation(RestResource.class);
		ResourceBundle bundle = null;
		if (resource != null && resource.messages().length() > 0) {
			String name = getClass().getName();
			String baseName = name.substring(0, name.lastIndexOf('.') + 1) + resource.messages().replace('/', '.');
			try {
				bundle = ResourceBundle.getBundle(baseName, locale, getClass().getClassLoader());
			} catch (MissingResourceException e) {
				log("No messages bundle " + baseName, e);
			}
		}
		return new SafeResourceBundle(bundle);
	}

	private void write(Object result, HttpServletResponse res) throws IOException {
		res.setCharacterEncoding("UTF-8");
		if (result instanceof Reader) {
			if (res.getContentType() == null)
				res.setContentType("text/html");
			Reader in = (Reader)result;
			try {
				Writer out = res.getWriter();
				char[] buffer = new char[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				in.close();
			}
		} else {
			if (res.getContentType() == null)
				res.setContentType("application/json");
			// This stub writes every result that is not a Reader as indented JSON, whatever the
			// request's Accept header asks for, unlike Juno's RestServletDefault, which picks
			// among its serializers (JSON, XML, HTML and others) by the Accept header.
			JSON.writeValue(res.getWriter(), result);
		}
	}

	private void fail(Throwable t, HttpServletResponse res) throws IOException {
		int status = 500;
		if (t instanceof RestException)
			status = ((RestException)t).getStatus();
		else
			log("REST method failed", t);
		if (res.isCommitted())
			return;
		res.reset();
		res.setStatus(status);
		res.setContentType("text/plain");
		res.setCharacterEncoding("UTF-8");
		res.getWriter().print(t.getLocalizedMessage() == null ? t.toString() : t.getLocalizedMessage());
	}
}
