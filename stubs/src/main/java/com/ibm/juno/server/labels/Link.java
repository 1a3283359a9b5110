// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server.labels;

/**
 * A named link, written as {"name": ..., "href": ...}. Its string form is its name.
 */
public class Link {

	private final String name, href;

	public Link(String name, String href) {
		this.name = name;
		this.href = href;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}

	@Override
	public String toString() {
		return name;
	}
}
