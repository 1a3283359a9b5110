package com.ibm.team.repository.provision.internal.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base for the update site files. Subclasses handle the elements.
 */
public abstract class AbstractXMLParser extends DefaultHandler {

	/**
	 * Parses the document at a file:, http: or jar: URL with this handler. Caches are bypassed,
	 * so a feature jar that was replaced is read anew.
	 */
	protected void invokeParser(URL url) throws SAXException, IOException {
		URLConnection connection = url.openConnection();
		connection.setUseCaches(false);
		InputStream is = connection.getInputStream();
		try {
			InputSource source = new InputSource(is);
			source.setSystemId(url.toExternalForm());
			SAXParserFactory.newInstance().newSAXParser().parse(source, this);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} finally {
			is.close();
		}
	}
}
