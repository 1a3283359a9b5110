package com.ibm.team.repository.provision.model;

import java.io.Serializable;

/**
 * A plugin or an included feature of a feature, named by id and version.
 */
public class Descriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id = null;
	private String version = null;
	private DescriptorType type = null;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public DescriptorType getType() {
		return type;
	}
	public void setType(DescriptorType type) {
		this.type = type;
	}
}
