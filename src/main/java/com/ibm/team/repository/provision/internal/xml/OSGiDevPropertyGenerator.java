/*
 * Builds an OSGi dev.properties file that maps bundle ids to class output folders. The constructor
 * seeds fixed ids with "bin", then reads the feature.xml inside each jar in the features directory
 * with FeatureXMLParser. For every plugin or includes descriptor it asks getClasspathValue for the
 * output paths listed in the .classpath of a workspace project with the same name, parsed by the
 * nested ClasspathFileParser. The collected properties are written to dev.properties in the
 * features directory, and a failure on one jar or project is printed and skipped, so the run
 * continues.
 */
package com.ibm.team.repository.provision.internal.xml;

import com.ibm.team.repository.provision.model.Descriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OSGiDevPropertyGenerator {
    /**
     * These ids get the value "bin" unless a parsed feature names a workspace project with the
     * same id and a .classpath, whose output paths then replace it.
     */
    private final String[] IDs = new String[]{"com.ibm.team.repository.web","com.ibm.team.repository.common.json","com.ibm.team.repository.provision","com.ibm.team.repository.jndi","com.ibm.team.server.embedded.jetty","net.galbenia.ajax"};
    
    private static final String CLASSPATH_SUFFIX = ".classpath";
    private static final String DEV_PROPERTIES = "dev.properties";
    private static final String FEATURE_XML_SUFFIX = "!/feature.xml";
    private static final String JAR_URL_PREFIX = "jar:";
    private static final String JAR = ".jar";
    private final String INGNORE_DOT = "@ignoredot@";
    private static final String BIN = "bin";
    
    public OSGiDevPropertyGenerator(String featuresDir, String workspaceDir) { 
        
        Properties osgiDevProperties = new Properties();
        osgiDevProperties.put(INGNORE_DOT, String.valueOf(true));
        for(int i = 0 ; i < IDs.length ; i++) {
            osgiDevProperties.put(IDs[i], BIN);
        }
        // now parse the features XML for all of the features and extract all the
        // plugin ids
        
        FeatureXMLParser featureXMLParser = new FeatureXMLParser();

        File featuresDirectory = new File(featuresDir);
        File workspaceDirectory = new File(workspaceDir);
        
        if(featuresDirectory.exists() && featuresDirectory.isDirectory()) {
            // this is the features dir
            File[] files = featuresDirectory.listFiles();
            for(int i = 0 ; i < files.length ; i++) {
                if(files[i].getName().endsWith(JAR)) {
                    // this needs to go the feature.xml conversation
                    try {
                        // Builds a jar URL that points at the feature.xml inside the archive, e.g.
                        // file /f/a_1.0.jar gives jar:file:/f/a_1.0.jar!/feature.xml.
                        URL url = new URL(JAR_URL_PREFIX + files[i].toURL().toExternalForm() + FEATURE_XML_SUFFIX);
                        // now call parse
                        
                        featureXMLParser.parse(url);
                        // now get the list of descriptors
                        
                        Descriptor[] descriptors = featureXMLParser.getDescriptors();
                        
                        for(int j = 0 ; j < descriptors.length ; j++) {
                            String id = descriptors[j].getId();
                            String claaspathValue = getClasspathValue(workspaceDirectory, id);
                            
                            // A null value means no matching project with a .classpath was found,
                            // so any existing entry for the id stays. An empty string, from a
                            // .classpath without output entries, is still stored.
                            if(claaspathValue != null) {
                                osgiDevProperties.put(id, claaspathValue);
                            }
                        }
                        
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // now write out the osgi.dev property file
        File osgiDevPropertiesFile = new File(featuresDirectory, DEV_PROPERTIES);
        
        OutputStream os = null;
        try {
            os = new FileOutputStream(osgiDevPropertiesFile);
            // With a null comment, Properties.store still writes its timestamp comment line before
            // the entries.
            osgiDevProperties.store(os, null);
            
        } catch (IOException e) {
            e.printStackTrace();
        }  finally {
            if(os != null)
                try {
                    os.close();
                } catch (IOException e) {
                }
        }
        
    }
    
    /**
     * Looks only at direct subdirectories of the workspace whose name equals the id exactly.
     * Returns the joined output paths from that project's .classpath, or null when there is no
     * such project or file, or when parsing fails.
     */
    private String getClasspathValue(File workspaceDirectory, String id) {
        String claaspathValue = null;
        File[] files = workspaceDirectory.listFiles();
        // A missing or unreadable workspace has no projects.
        for(int i = 0 ; files != null && i < files.length ; i++) {
            if(files[i].isDirectory()) {
               if(files[i].getName().equals(id)) {
                 // check to see if there is a .classpath file
                  File classpathFile = new File(files[i], CLASSPATH_SUFFIX);
                  if(classpathFile.exists()) {
                    try {
                        // we found the .classpath file
                        ClasspathFileParser parser = new ClasspathFileParser();
                        claaspathValue = parser.parse(classpathFile.toURL());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                      
                  }
               }
            }
        }
        return claaspathValue;
    }
    
    /**
     * Needs at least two arguments; with fewer it does nothing and prints nothing.
     */
    public static void main(String[] args) {
        if(args.length > 1) {
            // first argument is the feature directory
            // second arguemnt is the workspace directory
           new OSGiDevPropertyGenerator(args[0], args[1]);
        }
    }
    
    /**
     * Collects the path attribute of every classpathentry whose kind is output, in document order,
     * joined by commas; e.g. two entries with paths bin and bin2 give "bin,bin2".
     */
    private static class ClasspathFileParser extends AbstractXMLParser {
        private static final String PATH = "path";
        private static final String OUTPUT = "output";
        private static final String KIND = "kind";
        private static final String CLASSPATHENTRY = "classpathentry";
        private static final String EMPTY_STRING = "";
        private String claaspathValue;
        
        public ClasspathFileParser() {
            super();
            claaspathValue = EMPTY_STRING;
        }
        
        public String parse(URL url) throws SAXException, IOException {
            // Reset before each parse so that a reused parser does not append to a previous file's
            // result.
            claaspathValue = EMPTY_STRING;
            invokeParser(url);
            
            return claaspathValue;
        }
        
        public void startElement(String namespaceURI, String localName, String elementName, Attributes attrs) throws SAXException {
            if(elementName.equals(CLASSPATHENTRY)) {
                String kindAttr = attrs.getValue(KIND);
                if(kindAttr != null && kindAttr.equals(OUTPUT)) {
                    String path = attrs.getValue(PATH);
                    if(!claaspathValue.equals(EMPTY_STRING)) {
                        claaspathValue = claaspathValue + ',';
                    }
                    claaspathValue = claaspathValue + path;
                }
            }
        }
        
    }
}
