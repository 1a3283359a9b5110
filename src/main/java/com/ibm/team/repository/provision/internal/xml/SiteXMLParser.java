package com.ibm.team.repository.provision.internal.xml;

import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Feature;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is used to parse the site.xml file in the site URL
 * 
 */
public class SiteXMLParser extends AbstractXMLParser {
	private static final String DESCRIPTION = "description"; //$NON-NLS-1$
	private static final String CATEGORY = "category"; //$NON-NLS-1$
	private static final String LABEL = "label"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String CATEGORY_DEF= "category-def"; //$NON-NLS-1$
	private static final String FEATURE_XML_SUFFIX = "!/feature.xml"; //$NON-NLS-1$	  
    private static final String URL = "url"; //$NON-NLS-1$
    private static final String JAR_URL_PREFIX = "jar:"; //$NON-NLS-1$
    private static final String VERSION = "version"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    private static final String FEATURE = "feature"; //$NON-NLS-1$

	  
    protected Map<String, Feature> featureMap = null;
    protected Map<String, Category> categoryMap = null;
	protected Feature currentFeature = null;
	protected Category currentCategory = null;
	protected URL updateSiteURL = null;

    
	/**
	 * Constructor. The parsed features can be retrieved by the method
	 * "getFeatureMap".
	 * @param updateSiteURL The URL of the update site the feature URLs are relative to.
	 */
	public SiteXMLParser(URL updateSiteURL){
		this.updateSiteURL = updateSiteURL;
	}
	
	/**
	 * Parse the content of the passed XML URL.
	 */
	public void parse(URL url) throws SAXException, IOException {
		// Fresh maps on every call, so a second parse replaces earlier results. Both getters
		// return null before the first parse.
		featureMap = new TreeMap<String, Feature>();
		categoryMap = new TreeMap<String, Category>();
		invokeParser(url);
    }
    	 
	/**
	 * Return the map containing features for this update site.
	 * @return A Map containing feature objects
	 */
    public Map<String, Feature> getFeatureMap() {
    	return featureMap;
	}
    
    /**
	 * Return the map containing categories for this update site.
	 * @return A Map containing Category objects
	 */
    public Map<String, Category> getCategoryMap() {
    	return categoryMap;
	}

    
	@Override
	public void startElement(String namespaceURI, String localName, String elementName, Attributes attrs) throws SAXException {
		// Collect information for a feature
		if (elementName.equals(FEATURE)) {
			currentFeature = new Feature();
			currentFeature.setId(attrs.getValue(ID));
			currentFeature.setVersion(attrs.getValue(VERSION));
			// For example, site <site> and url feature/a_1.0.jar give
			// jar:<site>/feature/a_1.0.jar!/feature.xml.
			currentFeature.setUrl(JAR_URL_PREFIX + updateSiteURL.toString() + '/' + attrs.getValue(URL) + FEATURE_XML_SUFFIX);
			// The key is id_version, and a missing id becomes "null". A second feature with the
			// same id and version replaces the first.
			featureMap.put(currentFeature.getId() + '_' + currentFeature.getVersion(), currentFeature);
		} else if (elementName.equals(CATEGORY_DEF)) {
			// Both category-def and category create the category on demand, so either may come
			// first in the file. category-def only adds the label.
			String categoryName = attrs.getValue(NAME);
			currentCategory = categoryMap.get(categoryName);
			if (currentCategory == null) {
				currentCategory = new Category();
				currentCategory.setName(categoryName);
				categoryMap.put(categoryName, currentCategory);
			}
			currentCategory.setLabel(attrs.getValue(LABEL));
		} else if (elementName.equals(CATEGORY)) {
			String categoryName = attrs.getValue(NAME);
			currentCategory = categoryMap.get(categoryName);
			if (currentCategory == null) {
				currentCategory = new Category();
				currentCategory.setName(categoryName);
				categoryMap.put(categoryName, currentCategory);
			}			
			// A category element must follow a feature element, since it attaches to the feature
			// started last.
			currentCategory.addFeature(currentFeature.getId() + '_' + currentFeature.getVersion());
			// A feature listed in several categories keeps only the last name here, while each
			// category lists the feature.
			currentFeature.setCategoryName(categoryName);
		}

	    
	}   
}
