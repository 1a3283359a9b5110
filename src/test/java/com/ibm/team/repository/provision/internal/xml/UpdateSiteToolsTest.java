/*
 * Tests run SiteXMLCreator and OSGiDevPropertyGenerator through their main methods on temporary
 * folders built with the Sites helpers, then read the results back: the generated site.xml through
 * SiteXMLParser, a feature.xml inside a jar through FeatureXMLParser, and dev.properties through
 * Properties. FEATURE_CONTENT is the body of every test feature, so the counts asserted in the
 * tests follow from it.
 */
package com.ibm.team.repository.provision.internal.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.ibm.team.repository.provision.it.Sites;
import com.ibm.team.repository.provision.model.Category;
import com.ibm.team.repository.provision.model.Descriptor;
import com.ibm.team.repository.provision.model.DescriptorType;
import com.ibm.team.repository.provision.model.Feature;

/**
 * The two command-line tools, run as the README shows, and the parsers that read what they and
 * update sites hold.
 */
public class UpdateSiteToolsTest {

	/**
	 * One included feature and two plugins give three descriptors, in document order; the two
	 * imports are one plugin dependency and one feature dependency, which the parser returns apart
	 * from the descriptors.
	 */
	static final String FEATURE_CONTENT = "<includes id=\"inc.feature\" version=\"3.0.0\"/><plugin id=\"p.one\" version=\"1.0.0\"/>"
		+ "<plugin id=\"p.two\" version=\"1.0.0\"/><requires><import plugin=\"dep.plugin\"/><import feature=\"dep.feature\"/></requires>";

	@Test
	public void siteXMLCreatorListsFeatureFoldersAndJarsWithTheirCategory() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		File features = new File(site, "feature");
		File folder = new File(features, "a.feature_1.0.0");
		folder.mkdirs();
		// The folder holds an unpacked feature; the creator is expected to pack it into a sibling
		// jar of the same name, checked after the run.
		Files.write(new File(folder, "feature.xml").toPath(), ("<feature id=\"a.feature\" version=\"1.0.0\" label=\"A\">" + FEATURE_CONTENT + "</feature>").getBytes());
		File b = new File(features, "b.feature_2.0.0.jar");
		// The expected map keys show that this jar is listed under the id and version in its file
		// name.
		Sites.bundle(b, "not.read", "1.0.0");
		// A file that is not a jar, and a jar whose name has no _version part, are both absent
		// from the expected keys.
		new File(features, "notes.txt").createNewFile();
		Sites.bundle(new File(features, "unversioned.jar"), "not.read", "1.0.0");

		// The arguments are the features folder, the folder that receives site.xml, and a comma
		// list of feature ids; of these only a.feature exists, so only it gets the category while
		// b.feature gets none.
		SiteXMLCreator.main(new String[] {features.getPath(), site.getPath(), "a.feature,other"});

		assertTrue(new File(features, "a.feature_1.0.0.jar").isFile());
		SiteXMLParser parser = new SiteXMLParser(site.toURI().toURL());
		parser.parse(new File(site, "site.xml").toURI().toURL());
		assertEquals("[a.feature_1.0.0, b.feature_2.0.0]", parser.getFeatureMap().keySet().toString());
		Feature a = parser.getFeatureMap().get("a.feature_1.0.0");
		assertEquals("Jazz Server Component", a.getCategoryName());
		assertNull(parser.getFeatureMap().get("b.feature_2.0.0").getCategoryName());
		Category category = parser.getCategoryMap().get("Jazz Server Component");
		assertEquals("Jazz Server Component", category.getLabel());
		assertArrayEquals(new String[] {"a.feature_1.0.0"}, category.getFeatures());
		assertEquals("A", a.getLabel());
		// Three matches FEATURE_CONTENT: the included feature counts with the two plugins.
		assertEquals(3, a.getPlugins().length);
	}

	@Test
	public void featureXMLParserReadsPluginsIncludesAndImports() throws Exception {
		File site = Files.createTempDirectory("site").toFile();
		Sites.feature(site, "x.feature", "1.0.0", FEATURE_CONTENT);
		FeatureXMLParser parser = new FeatureXMLParser();
		// A jar: URL ending in !/feature.xml reads the file straight out of the feature jar that
		// Sites.feature wrote under features/.
		parser.parse(new URL("jar:" + new File(site, "features/x.feature_1.0.0.jar").toURI() + "!/feature.xml"));
		Descriptor[] descriptors = parser.getDescriptors();
		assertEquals(3, descriptors.length);
		assertEquals("inc.feature", descriptors[0].getId());
		assertEquals("3.0.0", descriptors[0].getVersion());
		assertEquals(DescriptorType.includesDescriptorType, descriptors[0].getType());
		assertEquals("p.two", descriptors[2].getId());
		assertEquals(DescriptorType.pluginDescriptorType, descriptors[2].getType());
		assertArrayEquals(new String[] {"dep.plugin"}, parser.getPluginDependecies());
		assertArrayEquals(new String[] {"dep.feature"}, parser.getFeatureDependecies());
		assertEquals("x.feature label", parser.getLabel());
	}

	@Test
	public void osgiDevPropertyGeneratorMapsFeaturePluginsToTheirOutputFolders() throws Exception {
		File features = Files.createTempDirectory("features").toFile();
		Sites.feature(features, "x.feature", "1.0.0", FEATURE_CONTENT);
		File workspace = Files.createTempDirectory("workspace").toFile();
		new File(workspace, "p.one").mkdir();
		// p.one has one source and two output entries; the expected value "bin,classes" holds only
		// the outputs, comma-joined in file order.
		Files.write(new File(workspace, "p.one/.classpath").toPath(), ("<classpath><classpathentry kind=\"src\" path=\"src\"/>"
			+ "<classpathentry kind=\"output\" path=\"bin\"/><classpathentry kind=\"output\" path=\"classes\"/></classpath>").getBytes());
		// p.two gets no .classpath, and the test expects no dev.properties entry for it.
		new File(workspace, "p.two").mkdir();

		File jars = new File(features, "features");
		// The first argument is the folder of feature jars, where dev.properties is written; the
		// second is the workspace with a folder per plugin.
		OSGiDevPropertyGenerator.main(new String[] {jars.getPath(), workspace.getPath()});

		Properties dev = new Properties();
		try (FileInputStream in = new FileInputStream(new File(jars, "dev.properties"))) {
			dev.load(in);
		}
		assertEquals("bin,classes", dev.getProperty("p.one"));
		assertFalse(dev.containsKey("p.two"));
		// Besides the plugin entries the file carries @ignoredot@=true and an entry mapping this
		// project's own bundle to bin, neither taken from the workspace.
		assertEquals("true", dev.getProperty("@ignoredot@"));
		assertEquals("bin", dev.getProperty("com.ibm.team.repository.provision"));
	}
}
