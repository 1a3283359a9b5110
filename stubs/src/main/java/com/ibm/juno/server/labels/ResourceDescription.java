// Stand-in for the maker's com.ibm.juno REST framework, which is not served: only what this project calls.
package com.ibm.juno.server.labels;

/**
 * A child resource: its name, linked below the parent path, and what it does.
 */
public class ResourceDescription {

	private final Link name;
	private final String description;

	public ResourceDescription(String parentPath, String name, String description) {
		this.name = new Link(name, parentPath + '/' + name);
		this.description = description;
	}

	public Link getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
