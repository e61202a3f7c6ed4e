/*
 * Loads every configured servlet once, when the class is initialised, into a static list that
 * getKServlets exposes read-only. The base kfilter.xml depends on whether the micro kernel is on.
 * Further files come from the KFilterConfigFiles.config system property and load in order after
 * it.
 */
package kd.bos.service.web.servlet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.env.Env;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the servlet elements of kfilter.xml (the same files as KFilterConfig, without the SPI
 * file): servlet-class (a KServlet) and servlet-mapping/url-pattern.
 */
public class KServletConfig {

	private static Logger logger = Logger.getLogger(KServletConfig.class);

	private static List<KServletHandler> servlets = new ArrayList<>();

	static {
		load(Env.isMicroKernel() ? "microKernel/kfilter.xml" : "webapp/kfilter.xml");
		String configFiles = System.getProperty("KFilterConfigFiles.config");
		if (configFiles != null) {
			// One file per line; any line that does not end in .xml is skipped.
			for (String line : configFiles.split("\n")) {
				line = line.trim();
				if (line.endsWith(".xml")) {
					// Dots before .xml become slashes, so a.b.kfilter.xml turns into
					// a/b/kfilter.xml. A leading slash is dropped because load adds its own.
					line = line.substring(0, line.length() - 4).replaceAll("\\.", "/") + ".xml";
					load(line.startsWith("/") ? line.substring(1) : line);
				}
			}
		}
	}

	private static void load(String file) {
		try (InputStream in = KServletConfig.class.getResourceAsStream("/" + file)) {
			// A file missing from the classpath is skipped without a log entry.
			if (in == null) {
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser rejects any document that has a doctype declaration.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = factory.newDocumentBuilder().parse(in).getElementsByTagName("servlet");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element ele = (Element) nodes.item(i);
				// A servlet element without servlet-class throws here, outside the inner try. The
				// outer catch logs it, and the rest of that file is skipped.
				String className = ele.getElementsByTagName("servlet-class").item(0).getTextContent().trim();
				try {
					List<String> patterns = new ArrayList<>();
					NodeList urls = ele.getElementsByTagName("url-pattern");
					for (int j = 0; j < urls.getLength(); j++) {
						patterns.add(urls.item(j).getTextContent().trim());
					}
					// Needs an accessible no-arg constructor. A failure is logged and skips only
					// this servlet.
					KServlet servlet = (KServlet) Class.forName(className).getDeclaredConstructor().newInstance();
					servlets.add(new KServletHandler(servlet, patterns));
				} catch (Exception | Error e) {
					logger.error("Can't create KServlet by " + className, e);
				}
			}
		} catch (Exception | Error e) {
			logger.error("Can't load servlets of " + file, e);
		}
	}

	public static List<KServletHandler> getKServlets() {
		return Collections.unmodifiableList(servlets);
	}
}
