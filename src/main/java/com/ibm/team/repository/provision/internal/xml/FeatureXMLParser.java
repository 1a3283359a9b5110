/*
 * Reads a feature.xml through the superclass's invokeParser and collects what its elements
 * declare. Plugin and includes elements become typed Descriptor objects, import elements become
 * plugin or feature dependency ids, and the feature element supplies the label. parse must run
 * before any getter, because the lists are null until then. Each parse call starts fresh lists, so
 * one instance can be reused across several files, and the getters return arrays built from the
 * latest parse.
 */
package com.ibm.team.repository.provision.internal.xml;

import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.DescriptorType;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FeatureXMLParser extends AbstractXMLParser {
    private static final String LABEL = "label"; //$NON-NLS-1$
    private static final String FEATURE = "feature"; //$NON-NLS-1$
    private static final String IMPORT = "import"; //$NON-NLS-1$
    private static final String INCLUDES = "includes"; //$NON-NLS-1$
    private static final String VERSION = "version"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    private static final String PLUGIN = "plugin"; //$NON-NLS-1$
    
    private static final Descriptor[] EMPTY_DESCRIPTOR_ARR = new Descriptor[]{};
    private static final String[] EMPTY_STRING_ARR = new String[]{};
    
    protected List pluginList = null;
    protected List pluginDependencyList = null;
    protected List featureDependencyList = null;
    protected String label = null;
    
    public FeatureXMLParser() {
        super();
    }
    
    public void parse(URL url) throws SAXException, IOException {
        pluginList = new ArrayList();
        pluginDependencyList = new ArrayList();
        featureDependencyList = new ArrayList();
        
        invokeParser(url);
    }

    /**
     * toArray with the empty typed array yields a new Descriptor[] sized to the list, so a feature
     * with no plugins gives a zero-length array rather than null.
     */
    public Descriptor[] getDescriptors() {
        return (Descriptor[])pluginList.toArray(EMPTY_DESCRIPTOR_ARR);
    }
    
    public String[] getPluginDependecies() {
        return (String[])pluginDependencyList.toArray(EMPTY_STRING_ARR);
    }
    
    public String[] getFeatureDependecies() {
        return (String[])featureDependencyList.toArray(EMPTY_STRING_ARR);
    }
    
    public String getLabel() {
        return label;
    }

    /**
     * Matches on the qualified element name, not localName. Elements other than the four handled
     * ones are ignored, and a missing id, version or label attribute is stored as null.
     */
    public void startElement(String namespaceURI, String localName, String elementName, Attributes attrs) throws SAXException {
        if(elementName.equals(PLUGIN)) {
            String id = attrs.getValue(ID);
            String version = attrs.getValue(VERSION);
            
            Descriptor descriptor = new Descriptor();
            descriptor.setId(id);
            descriptor.setVersion(version);
            descriptor.setType(DescriptorType.pluginDescriptorType);
            
            pluginList.add(descriptor);
        } else if(elementName.equals(INCLUDES)) {
            String id = attrs.getValue(ID);
            String version = attrs.getValue(VERSION);
            
            Descriptor descriptor = new Descriptor();
            descriptor.setId(id);
            descriptor.setVersion(version);
            descriptor.setType(DescriptorType.includesDescriptorType);
            
            pluginList.add(descriptor);
        } else if(elementName.equals(IMPORT)) {
            String plugin = attrs.getValue(PLUGIN);
            String feature = attrs.getValue(FEATURE);
            
            // An import that names both a plugin and a feature is recorded only as a plugin
            // dependency.
            if(plugin != null) {
                pluginDependencyList.add(plugin);}
            else if (feature != null) {
                featureDependencyList.add(feature);
            }
        } else if (elementName.equals(FEATURE)) {
            label = attrs.getValue(LABEL);
        }
            
    }
}
