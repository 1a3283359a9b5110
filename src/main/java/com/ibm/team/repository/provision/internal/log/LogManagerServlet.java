/*
 * Exposes a log4j properties file over HTTP as a small JSON interface: GET reads the root level,
 * the layout pattern or the per-package levels, POST and PUT set them, and DELETE drops a package
 * entry. Each request splits its path info into slash-separated segments, and the first segment
 * ("package", "pattern" or "level") picks the property. Every handler rereads the file, so the
 * file is the only state shared between requests. A change writes the whole property set back and
 * then reapplies it to log4j through PropertyConfigurator, so new levels take effect at once.
 */
package com.ibm.team.repository.provision.internal.log;

import com.ibm.team.repository.provision.internal.json.JSONArray;
import com.ibm.team.repository.provision.internal.json.JSONArrayProxy;
import com.ibm.team.repository.provision.internal.json.JSONObject;
import com.ibm.team.repository.provision.internal.json.JSONObjectProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;

public class LogManagerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String PACKAGE_SEGMENT_NAME = "package";
	private static final String PATTERN_SEGMENT_NAME = "pattern";
	private static final String LEVEL_SEGMENT_NAME = "level";
	private static final String ROOT_LOGGER_NAME = "log4j.rootLogger";
	private static final String PATTERN_NAME = "log4j.appender.file.layout.ConversionPattern";
	private static final String PACKAGE_PREFIX = "log4j.logger.";
	private static final String TEXT_JSON = "text/json";
	private static final String PACKAGE_NAME = "package";
	private static final String LOG_LEVEL_NAME = "logLevel";
	private static final String PACKAGE_LOG_LEVELS_NAME = "packageLogLevels";
	private static final String LAYOUT_PATTERN_NAME = "layoutPattern";
	private static final String ROOT_LOG_LEVEL = "rootLogLevel";
	
	/**
	 * Path of the properties file that is read and rewritten on each request; the constructor sets
	 * it once.
	 */
	private File log4jPropertiesFile = null;
	
	public LogManagerServlet(File log4jPropertiesFile) {
		this.log4jPropertiesFile = log4jPropertiesFile;
	}
	
	/**
	 * Handles DELETE /package/<name> by removing the log4j.logger.<name> key, so DELETE
	 * /package/com.foo removes log4j.logger.com.foo. The reply is always an empty JSON object,
	 * even when no key matched.
	 */
	protected synchronized void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType(TEXT_JSON);
		JSONObject json = JSONObjectProxy.createJSONObject();
		String[] segments = getSegments(req.getPathInfo());
		if (segments[0].equals(PACKAGE_SEGMENT_NAME) && segments.length > 1) {
			Properties log4jProperties = readLog4jProperties();
			Enumeration e = log4jProperties.propertyNames();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				if (key.startsWith(PACKAGE_PREFIX)) {
					String packageName = key.substring(PACKAGE_PREFIX.length());
					if (packageName.equals(segments[1])) {
						log4jProperties.remove(key);
						writeLog4jProperties(log4jProperties, req.getContextPath());
					}
				}
			}
		}
		Writer w = resp.getWriter();
		json.serialize(w, true);		
	}

	/**
	 * Handles GET. /package/<name> returns that package's level, /package lists every
	 * log4j.logger.* entry under packageLogLevels, /pattern returns the appender's conversion
	 * pattern, and /level returns the root level. An unknown first segment, or a package with no
	 * entry, gives an empty object.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType(TEXT_JSON);
		JSONObject json = JSONObjectProxy.createJSONObject();
		String[] segments = getSegments(req.getPathInfo());
		Properties log4jProperties = readLog4jProperties();
		if (segments[0].equals(PACKAGE_SEGMENT_NAME)) {
			if (segments.length > 1) {
				Enumeration e = log4jProperties.propertyNames();
				while (e.hasMoreElements()) {
					String key = (String)e.nextElement();
					if (key.startsWith(PACKAGE_PREFIX)) {
						String packageName = key.substring(PACKAGE_PREFIX.length());
						if (packageName.equals(segments[1])) {
							String level = log4jProperties.getProperty(key);
							json.put(PACKAGE_NAME, segments[1]);
							json.put(LOG_LEVEL_NAME, level);
						}
					}
				}
			} else {
				JSONArray jsonArray = JSONArrayProxy.createJSONArray();
				// packageLogLevels is present in the reply even when the file has no package
				// entries.
				json.put(PACKAGE_LOG_LEVELS_NAME, jsonArray);
				Enumeration e = log4jProperties.propertyNames();
				while (e.hasMoreElements()) {
					String key = (String)e.nextElement();
					if (key.startsWith(PACKAGE_PREFIX)) {
						String level = log4jProperties.getProperty(key);
						JSONObject packageLogLevel = JSONObjectProxy.createJSONObject();
						packageLogLevel.put(PACKAGE_NAME, key.substring(PACKAGE_PREFIX.length()));
						packageLogLevel.put(LOG_LEVEL_NAME, level);
						jsonArray.add(packageLogLevel);
					}
				}
			}
		} else if (segments[0].equals(PATTERN_SEGMENT_NAME)) {
			String pattern = log4jProperties.getProperty(PATTERN_NAME);
			json.put(LAYOUT_PATTERN_NAME, pattern);
		} else if (segments[0].equals(LEVEL_SEGMENT_NAME)) {
			String rootLoggerValue = log4jProperties.getProperty(ROOT_LOGGER_NAME, "");
			// The level comes before the first comma; the appender list after it is optional.
			int comma = rootLoggerValue.indexOf(',');
			// "DEBUG, file, console" gives "DEBUG", a bare "INFO" gives "INFO", and a missing key
			// gives an empty string.
			String level = comma < 0 ? rootLoggerValue : rootLoggerValue.substring(0, comma);
			json.put(ROOT_LOG_LEVEL, level);
		}
		Writer w = resp.getWriter();
		json.serialize(w, true);		
	}

	/**
	 * POST and PUT share one update path, and the reply is an empty JSON object whether or not
	 * anything changed.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType(TEXT_JSON);
		String[] segments = getSegments(req.getPathInfo());
		JSONObject json = addUpdateLogProperties(segments, req.getContextPath());
		Writer w = resp.getWriter();
		json.serialize(w, true);		
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType(TEXT_JSON);
		String[] segments = getSegments(req.getPathInfo());
		JSONObject json = addUpdateLogProperties(segments, req.getContextPath());
		Writer w = resp.getWriter();
		json.serialize(w, true);		
	}
	
	/**
	 * Applies the one change the path selects. /package/<name>/level/<level> sets
	 * log4j.logger.<name>, /pattern/<p> replaces the conversion pattern, and /level/<level>
	 * replaces the root level. A path of any other shape leaves the file untouched and skips the
	 * rewrite.
	 */
	private synchronized JSONObject addUpdateLogProperties(String[] segments, String contextPath) throws IOException {
		JSONObject json = JSONObjectProxy.createJSONObject();
		Properties log4jProperties = readLog4jProperties();
		if (segments[0].equals(PACKAGE_SEGMENT_NAME)) {
			if (segments.length == 4 && segments[2].equals(LEVEL_SEGMENT_NAME)) {
				String packageName = segments[1];
				String logLevel = segments[3];
				log4jProperties.setProperty(PACKAGE_PREFIX + packageName, logLevel);
				writeLog4jProperties(log4jProperties, contextPath);
			}
		} else if (segments[0].equals(PATTERN_SEGMENT_NAME)) { 
			if (segments.length > 1) {
				// Because the path is split on '/', the pattern is a single segment, and any text
				// after a further slash is dropped.
				log4jProperties.setProperty(PATTERN_NAME, segments[1]);
				writeLog4jProperties(log4jProperties, contextPath);
			}
		} else if (segments[0].equals(LEVEL_SEGMENT_NAME)) { 
			if (segments.length > 1) {
				String rootLoggerValue = log4jProperties.getProperty(ROOT_LOGGER_NAME, "");
				int comma = rootLoggerValue.indexOf(',');
				// Only the level part of log4j.rootLogger is replaced and the appender list is
				// kept: "INFO, file" with /level/DEBUG becomes "DEBUG, file".
				String suffix = comma < 0 ? "" : rootLoggerValue.substring(comma);
				log4jProperties.setProperty(ROOT_LOGGER_NAME, segments[1] + suffix);
				writeLog4jProperties(log4jProperties, contextPath);
			}
		}
		return json;
	}
	
	/**
	 * Splits on '/' and skips empty tokens, so "/package/com.foo/" gives ["package", "com.foo"]
	 * and "//level//WARN" gives ["level", "WARN"].
	 */
	private static String[] getSegments(String pathInfo) {
		StringTokenizer st = new StringTokenizer(pathInfo, "/");
		String[] segments = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			segments[i++] = st.nextToken();
		}
		return segments;
	}
	
	/**
	 * Builds a fresh Properties from the file on each call. A missing or unreadable file is
	 * swallowed, which yields an empty or partly loaded set.
	 */
	private synchronized Properties readLog4jProperties() {
		Properties log4jProperties = new Properties();
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(log4jPropertiesFile));
			log4jProperties.load(is);
		} catch (IOException e) {
			// Ignore
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return log4jProperties;
	}
	
	/**
	 * Overwrites the file with the full set, with a header naming the context path, and then
	 * reconfigures log4j from the same in-memory set. A failure to open or store is printed and
	 * rethrown, so log4j is not reconfigured when the write fails.
	 */
	private synchronized void writeLog4jProperties(Properties log4jProperties, String contextPath) throws IOException {
		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(log4jPropertiesFile));
			log4jProperties.store(os, "log4j.properties for Jazz WAR [" + contextPath + "]");
			PropertyConfigurator.configure(log4jProperties);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}
}
