/*
 * Holds one update-site category: a name, a label and the id_version keys of its features in the
 * order they were added.
 */
package com.ibm.team.repository.provision.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of an update site, holding the id_version keys of its features.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The zero-length array only gives toArray its element type, so getFeatures returns a new
	 * array each call and callers cannot change the list through it.
	 */
	private static final String[] EMPTY_STRING_ARR = new String[0];
	private String name = null;
	private String label = null;
	private List<String> features = new ArrayList<String>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void addFeature(String featureKey) {
		features.add(featureKey);
	}
	public String[] getFeatures() {
		return features.toArray(EMPTY_STRING_ARR);
	}
}
