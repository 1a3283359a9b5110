/*
 * Writes update sites into fresh temporary directories in the layout that the provisioning code
 * reads. A site.xml lists features by url, id, version and category. features/ID_VER.jar holds a
 * single feature.xml, and plugins/ID_VER.jar holds a bundle whose jar has only a manifest. sample
 * and update build the two fixed sites, and tests can call feature, bundle and write to build
 * others.
 */
package com.ibm.team.repository.provision.it;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes update sites as this code reads them: site.xml, feature jars holding feature.xml, and
 * bundles at plugins/ID_VER.jar.
 */
public class Sites {

	/**
	 * sample.feature 1.0.0 (plugins sample.a and sample.b, importing the feature sample.base, in
	 * the Jazz Server Component category) and sample.base 1.0.0 (plugin sample.c).
	 */
	public static File sample() throws IOException {
		// Each call makes a new directory, so tests never share or overwrite a site.
		File site = Files.createTempDirectory("site").toFile();
		write(new File(site, "site.xml"), "<site>\n"
			+ " <feature url=\"features/sample.feature_1.0.0.jar\" id=\"sample.feature\" version=\"1.0.0\"><category name=\"Jazz Server Component\"/></feature>\n"
			+ " <feature url=\"features/sample.base_1.0.0.jar\" id=\"sample.base\" version=\"1.0.0\"/>\n"
			+ " <category-def name=\"Jazz Server Component\" label=\"Server components\"/>\n</site>\n");
		// Because sample.feature imports sample.base, installing it also installs sample.base.
		feature(site, "sample.feature", "1.0.0", "<requires><import feature=\"sample.base\"/></requires>"
			+ "<plugin id=\"sample.a\" version=\"1.0.0\"/><plugin id=\"sample.b\" version=\"1.0.0\"/>");
		feature(site, "sample.base", "1.0.0", "<plugin id=\"sample.c\" version=\"1.0.0\"/>");
		// All three plugins are written at 1.0.0, matching the versions the features name.
		for (String id : new String[] {"sample.a", "sample.b", "sample.c"})
			bundle(new File(site, "plugins/" + id + "_1.0.0.jar"), id, "1.0.0");
		return site;
	}

	/**
	 * A site holding sample.base 2.0.0 (plugin sample.c 2.0.0) alone.
	 */
	public static File update() throws IOException {
		File site = Files.createTempDirectory("site").toFile();
		write(new File(site, "site.xml"), "<site><feature url=\"features/sample.base_2.0.0.jar\" id=\"sample.base\" version=\"2.0.0\"/></site>");
		feature(site, "sample.base", "2.0.0", "<plugin id=\"sample.c\" version=\"2.0.0\"/>");
		bundle(new File(site, "plugins/sample.c_2.0.0.jar"), "sample.c", "2.0.0");
		return site;
	}

	/**
	 * The jar path must match the url in site.xml; for example, ("sample.base", "1.0.0") writes
	 * features/sample.base_1.0.0.jar, with the label "sample.base label".
	 */
	public static void feature(File site, String id, String version, String content) throws IOException {
		jar(new File(site, "features/" + id + "_" + version + ".jar"), new Manifest(), "feature.xml",
			"<feature id=\"" + id + "\" version=\"" + version + "\" label=\"" + id + " label\">" + content + "</feature>");
	}

	/**
	 * A bundle with no code; extra headers come as name, value pairs.
	 */
	public static void bundle(File jar, String id, String version, String... headers) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", id);
		main.putValue("Bundle-Version", version);
		// Headers are read in pairs, so their count must be even; an odd count throws at headers[i
		// + 1].
		for (int i = 0; i < headers.length; i += 2)
			main.putValue(headers[i], headers[i + 1]);
		// A null entry leaves the jar holding only its manifest.
		jar(jar, manifest, null, null);
	}

	static void jar(File jar, Manifest manifest, String entry, String content) throws IOException {
		// Creates missing folders such as features/ or plugins/ first.
		jar.getParentFile().mkdirs();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		// try-with-resources closes the stream, which finishes the jar file.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			if (entry != null) {
				out.putNextEntry(new JarEntry(entry));
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Creates the parent folders, then writes the text as UTF-8, replacing any existing file.
	 */
	static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
