// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A resource bundle that never throws for a missing key or bundle: it answers "{!!key}" instead.
 */
public class SafeResourceBundle extends ResourceBundle {

	private final ResourceBundle bundle;

	/**
	 * @param bundle the wrapped bundle, or null when none could be loaded
	 */
	public SafeResourceBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * The message for key, formatted with args as a MessageFormat pattern.
	 */
	public String getString(String key, Object... args) {
		String s = getString(key);
		return args.length == 0 ? s : MessageFormat.format(s, args);
	}

	@Override
	protected Object handleGetObject(String key) {
		if (bundle != null && bundle.containsKey(key))
			return bundle.getObject(key);
		return "{!!" + key + "}";
	}

	@Override
	public Enumeration<String> getKeys() {
		return bundle == null ? Collections.<String>emptyEnumeration() : bundle.getKeys();
	}
}
