// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request handed to REST methods and guards, knowing the servlet and Java method it was
 * dispatched to and the resource's messages.
 */
public class RestRequest extends HttpServletRequestWrapper {

	private static final Pattern VAR = Pattern.compile("\\$([RL])\\{([^}]+)\\}");

	private final RestServletDefault servlet;
	private final Method javaMethod;
	private final SafeResourceBundle messages;

	RestRequest(HttpServletRequest req, RestServletDefault servlet, Method javaMethod, SafeResourceBundle messages) {
		super(req);
		this.servlet = servlet;
		this.javaMethod = javaMethod;
		this.messages = messages;
	}

	public RestServletDefault getServlet() {
		return servlet;
	}

	/**
	 * The Java method the request was dispatched to, or null when there is none.
	 */
	public Method getJavaMethod() {
		return javaMethod;
	}

	/**
	 * The resource's message for key, formatted with args.
	 */
	public String getMessage(String key, Object... args) {
		return messages.getString(key, args);
	}

	SafeResourceBundle getMessages() {
		return messages;
	}

	public VarResolver getVarResolver() {
		return new VarResolver();
	}

	/**
	 * Replaces $L{key} with the resource's message for key, and $R{servletURI} with the URI of the
	 * servlet this request reached. Other names are left as they are.
	 */
	public class VarResolver {

		public String resolve(String s) {
			Matcher m = VAR.matcher(s);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String value = m.group(1).equals("L") ? getMessage(m.group(2))
					: m.group(2).equals("servletURI") ? getContextPath() + getServletPath() : m.group();
				m.appendReplacement(sb, Matcher.quoteReplacement(value));
			}
			m.appendTail(sb);
			return sb.toString();
		}
	}
}
