// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server.labels;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestServletDefault;
import com.ibm.juno.server.annotation.RestMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The answer to OPTIONS: the resource's description and its REST methods (HTTP method, path and
 * Java method), ordered by path.
 */
public class ResourceOptions {

	private final String description;
	private final List<ObjectMap> methods = new ArrayList<ObjectMap>();

	public ResourceOptions(RestServletDefault servlet, RestRequest req) {
		this.description = req.getMessage("description");
		for (Method m : servlet.getClass().getMethods()) {
			RestMethod rm = m.getAnnotation(RestMethod.class);
			if (rm != null)
				methods.add(new ObjectMap().append("httpMethod", rm.name()).append("path", rm.path()).append("javaMethod", m.getName()));
		}
		methods.sort(Comparator.comparing((ObjectMap o) -> (String)o.get("path")).thenComparing(o -> (String)o.get("httpMethod")));
	}

	public String getDescription() {
		return description;
	}

	public List<ObjectMap> getMethods() {
		return methods;
	}
}
