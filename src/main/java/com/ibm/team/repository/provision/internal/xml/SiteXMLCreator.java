package com.ibm.team.repository.provision.internal.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SiteXMLCreator {
    private static final String _1_0 = "1.0";
    private static final String MANIFEST_VERSION = "Manifest-Version";
    private static final String FEATURE_XML = "feature.xml";
    private static final String SITE_XML = "site.xml";
    private static final String YES = "yes";
    private static final String INDENT = "indent";
    private static final String XML = "xml";
    private static final String METHOD = "method";
    private static final String LABEL = "label";
    private static final String CATEGORY_DEF = "category-def";
    private static final String JAZZ_SERVER_COMPONENT = "Jazz Server Component";
    private static final String NAME = "name";
    private static final String CATEGORY = "category";
    private static final String VERSION = "version";
    private static final String ID = "id";
    private static final String URL = "url"; //$NON-NLS-1$
    private static final String FEATURE = "feature";
    private static final String JAR_SUFFIX = ".jar";
    private static final String SITE = "site";
    private static final String COMMA = ",";

    
    public SiteXMLCreator(String featuresDir, String outputDir, String jazzServerComponents) {
        // here we have to create the site.xml for updating the features
        
        // we need to make a list of the jazz Server components from the comma separated list
        List jazzServerComponentList = new ArrayList();
        // StringTokenizer skips empty tokens and keeps surrounding spaces, so "a,,b" yields a and
        // b, while "a, b" yields a and " b", which then never equals a feature id.
        StringTokenizer st = new StringTokenizer(jazzServerComponents, COMMA);
        while(st.hasMoreTokens()) {
            String jazzComponentId = st.nextToken();
            System.out.println("Adding Jaxx Component Id ["+jazzComponentId+ ']'); //$NON-NLS-1$
            jazzServerComponentList.add(jazzComponentId);
        }
        
        
        
        File featuresDirectory = new File(featuresDir);
        System.out.println("Features Directory is set to ["+featuresDirectory+ ']'); //$NON-NLS-1$
        File outputDirectory = new File(outputDir);
        System.out.println("Output Directory is set to ["+outputDirectory+ ']'); //$NON-NLS-1$
        
        // A missing features directory only prints a message; no site.xml is written and nothing
        // is thrown.
        if(featuresDirectory.exists() && featuresDirectory.isDirectory()) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document siteXMLDoc = builder.newDocument();
                
                Element site = siteXMLDoc.createElement(SITE);
                // first add the site element to the document
                siteXMLDoc.appendChild(site);
                // The listing is taken once, so a jar created during this loop is not visited a
                // second time.
                File[] files = featuresDirectory.listFiles();
                for(int i = 0 ; i < files.length ; i++) {
                    String id = null;
                    String featureUrl = null;
                    // Directories are jarred next to themselves. A directory without feature.xml
                    // returns a null id and is left out, as is one jarred by an earlier run: its
                    // jar is listed.
                    if(files[i].isDirectory() && !new File(files[i].getPath() + JAR_SUFFIX).exists()) {
                        // need to create a jar file
                        id = createFeatureJar(files[i]);
                        // now add the .jar suffix
                        featureUrl = files[i].getName() + JAR_SUFFIX;
                    } else if (files[i].getName().endsWith(JAR_SUFFIX)){
                        // else if this is a *.jar file then use it as it is
                        id = files[i].getName().substring(0, files[i].getName().indexOf(JAR_SUFFIX));
                        featureUrl = files[i].getName();
                    }
                    
                    // A name without '_' names no version and is left out.
                    if(id != null && id.indexOf('_') != -1) {
                        // create "feature" element
                        String version = id.substring(id.indexOf('_') + 1);
                        id = id.substring(0, id.indexOf('_'));
                        Element feature = siteXMLDoc.createElement(FEATURE);
                        // The url always points under a feature folder, e.g.
                        // feature/a.b_1.0.0.jar, regardless of the directory the jar was found in.
                        feature.setAttribute(URL, FEATURE + '/' + featureUrl);
                        feature.setAttribute(ID, id);
                        feature.setAttribute(VERSION, version);
                        System.out.println("Adding Feature ["+id+"] ["+version+"] ["+featureUrl+"]"); //$NON-NLS-1$
                        
                        site.appendChild(feature);
                        
                        // Matched against the id with its version removed, so the component list
                        // must hold bare ids.
                        if(jazzServerComponentList.contains(id)) {
                            System.out.println("Feature ["+id+"] has been identified as a Jazz Server Component" );
                            // now add the category element
                            Element category = siteXMLDoc.createElement(CATEGORY);
                            category.setAttribute(NAME, JAZZ_SERVER_COMPONENT);
                            feature.appendChild(category);
                        }
                    }
                }
                
                // Added once after all features, whether or not any feature was put in the
                // category.
                Element categoryDef = siteXMLDoc.createElement(CATEGORY_DEF);
                categoryDef.setAttribute(NAME, JAZZ_SERVER_COMPONENT);
                categoryDef.setAttribute(LABEL, JAZZ_SERVER_COMPONENT );
                site.appendChild(categoryDef);
                
                // now write out the document to a file
                TransformerFactory tfactory = TransformerFactory.newInstance();
                Transformer serializer;
                serializer = tfactory.newTransformer();
                    //Setup indenting to "pretty print"
                Properties oprops = new Properties();
                oprops.put(METHOD, XML);
                oprops.put(INDENT, YES);


                serializer.setOutputProperties(oprops);
                
                // The result of mkdirs is unchecked; if the directory still cannot be made, the
                // FileWriter below throws and the catch turns that into an IllegalStateException.
                if(!outputDirectory.exists()) {
                    outputDirectory.mkdirs();
                }
                
                FileWriter writer = new FileWriter(new File(outputDirectory,SITE_XML));
                try {
                    Result result = new StreamResult(writer);
                    // Only the site element is serialized, through a DOMSource on that element
                    // rather than on the whole document.
                    serializer.transform(new DOMSource(site), result);
                } finally {
                    writer.close();
                }
                
            } catch (Exception e) {
                // Any parser, transformer or I/O failure here is rethrown unchecked with the cause
                // wrapped. Errors inside createFeatureJar are printed there instead and only leave
                // that feature out.
                throw new IllegalStateException(e);
            } 
        } else {
            System.out.println(featuresDirectory + " cannot be found or is not a directory");
        }
    }
    
    /**
     * Returns the directory name as the feature id when the directory directly contains
     * feature.xml and its sibling jar either already exists or is written. Returns null for a
     * directory without feature.xml or when writing fails.
     */
    private String createFeatureJar(File featureDirectory) {
        String id = null;
        File[] featureDirFiles = featureDirectory.listFiles();
        boolean isFeatureDir = false;
        File featureXmlFile = null;
        
        // first check to see if the dir is a feature dir
        for(int i = 0 ; i < featureDirFiles.length ; i++) {
            if(featureDirFiles[i].getName().equals(FEATURE_XML)) {
                isFeatureDir = true;
                featureXmlFile = featureDirFiles[i];
                break;
            }
        }
        
        // The jar sits next to the directory under the same name plus .jar, e.g. features/a_1.0
        // gives features/a_1.0.jar.
        File featureJarFile = new File(featureDirectory.getParentFile(), featureDirectory.getName()+JAR_SUFFIX);
        
        if(isFeatureDir) {
            // now create the jar file
            if(!featureJarFile.exists()) {
                JarOutputStream jos = null;
                InputStream is = null;
                try {
                    System.out.println("Creating feature jar for ["+featureDirectory+ ']');
                    // The manifest carries only Manifest-Version 1.0; JarOutputStream writes it as
                    // the first entry, before feature.xml.
                    Manifest manifest = new Manifest();
                    manifest.getMainAttributes().putValue(MANIFEST_VERSION, _1_0);
                    jos = new JarOutputStream(new FileOutputStream(featureJarFile), manifest);
                    is = new FileInputStream(featureXmlFile);
                    // feature.xml is stored at the jar root and is the only entry besides the
                    // manifest.
                    jos.putNextEntry(new JarEntry(featureXmlFile.getName()));
                    int len = 0;
                    byte[] buf = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of file.
                    while ((len = is.read(buf)) > 0) {
                        jos.write(buf, 0, len);
                    }
                    jos.closeEntry();
                    
                    // set the id to return
                    id = featureDirectory.getName();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if(jos != null)
                        try {
                            jos.close();
                        } catch (IOException e) {
                        }
                    if(is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                }
            } else {
                id = featureDirectory.getName();
            }
        }
        
        return id;
    }
      
    /**
     * Requires at least three arguments; otherwise it prints usage and writes nothing.
     */
    public static void main(String[] args) {
        if(args.length > 2) {
            // arg 1 is the features directory
            // arg 2 is the output directory for the site.xml
            // arg 3 is a comma separated list Jazz Server Components
           new SiteXMLCreator(args[0], args[1], args[2]);
        } else {
            System.out.println("Usage: SiteXMLCreator <features directory> <output directory> <Jazz Server Components id's (comma separated)>");
        }
    }
}
