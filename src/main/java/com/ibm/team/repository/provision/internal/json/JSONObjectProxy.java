package com.ibm.team.repository.provision.internal.json;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSONObject in use: an ordered map whose writing is handed to Jackson. Values may be
 * strings, numbers, booleans, null and nested JSONObjects or JSONArrays.
 */
public class JSONObjectProxy extends LinkedHashMap<Object, Object> implements JSONObject {

	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	public static JSONObject createJSONObject() {
		return new JSONObjectProxy();
	}

	public void serialize(Writer out) throws IOException {
		serialize(out, false);
	}

	public void serialize(Writer out, boolean indent) throws IOException {
		write(this, out, indent);
	}

	static void write(Object value, Writer out, boolean indent) throws IOException {
		if (indent) {
			MAPPER.writerWithDefaultPrettyPrinter().writeValue(out, value);
		} else {
			MAPPER.writeValue(out, value);
		}
		out.flush();
	}
}
