/*
 * Holds a feature's metadata. The id, version, URL, patch flag and category are set directly. The
 * label, plugins and plugin and feature dependencies are filled on first access by parsing the
 * feature XML at the URL. One parse fills all four lazy fields, so setUrl must be called before
 * any lazy getter.
 */
package com.ibm.team.repository.provision.model;

import com.ibm.team.repository.provision.internal.xml.FeatureXMLParser;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import org.xml.sax.SAXException;

public class Feature implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url = null;
	private String id = null; 
	private String version = null; 
	private String label = null;
	private boolean isPatch = false;
	private Descriptor[] plugins = null;
	private String[] pluginDependencies = null;
	private String[] featureDependencies = null;
	private String categoryName = null;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isPatch() {
		return isPatch;
	}
	public void setPatch(boolean isPatch) {
		this.isPatch = isPatch;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getLabel() {
		// The parse runs whenever this field is still null, so if a parse leaves it null, each
		// later call fetches and parses the URL again.
		if (label == null){
			parseFeature();
		}
		return label;
	}
	
	public Descriptor[] getPlugins() {
		if (plugins == null){
			parseFeature();
		}
		return plugins;
	}
	
	public String[] getPluginDependencies() {
		if (pluginDependencies == null){
			parseFeature();
		}
		return pluginDependencies;
	}
	public String[] getFeatureDependencies() {
		if (featureDependencies == null){
			parseFeature();
		}
		return featureDependencies;
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	// Lazily loads the label, plugins and dependencies from the feature XML at url.
	private void parseFeature() {
		try {
			FeatureXMLParser featureXmlParser = new FeatureXMLParser();
			// A malformed or null url throws MalformedURLException, which is an IOException and is
			// handled below.
			URL featureURL = new URL(url);
			featureXmlParser.parse(featureURL);
			this.plugins = featureXmlParser.getDescriptors();
			this.pluginDependencies = featureXmlParser.getPluginDependecies();
			this.featureDependencies = featureXmlParser.getFeatureDependecies();
			this.label = featureXmlParser.getLabel();
			// When the XML gives no label, the id is used instead.
			if (label == null){
				label = id;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
	}
	
	
}
