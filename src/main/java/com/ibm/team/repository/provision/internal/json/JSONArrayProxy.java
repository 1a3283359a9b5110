package com.ibm.team.repository.provision.internal.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The JSONArray in use: a list whose writing is handed to Jackson, as for JSONObjectProxy. The
 * list is raw, as the JSONArray methods are.
 */
@SuppressWarnings("rawtypes")
public class JSONArrayProxy extends ArrayList implements JSONArray {

	private static final long serialVersionUID = 1L;

	public static JSONArray createJSONArray() {
		return new JSONArrayProxy();
	}

	public void serialize(Writer out) throws IOException {
		serialize(out, false);
	}

	public void serialize(Writer out, boolean indent) throws IOException {
		JSONObjectProxy.write(this, out, indent);
	}
}
