// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.core;

import java.util.LinkedHashMap;

/**
 * A map of named values, kept in the order they were appended, written out as a JSON object.
 */
public class ObjectMap extends LinkedHashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds a value and returns this map, so that calls can be chained.
	 */
	public ObjectMap append(String key, Object value) {
		put(key, value);
		return this;
	}
}
