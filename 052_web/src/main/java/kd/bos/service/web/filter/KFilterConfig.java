/*
 * Builds one process-wide, name-unique list of filter handlers in the static initializer. It reads
 * the bundled kfilter.xml for the microkernel or webapp layout, then an optional SPI-provided
 * file, then any files listed in KFilterConfigFiles.config, and finally sorts everything by
 * filter-order. Each filter element becomes a KFilterHandler holding an initialised KFilter, its
 * name and its URL patterns. Patterns can be overridden per filter by system property or rewritten
 * through kfilter.urlPatternMapping.config. getKFilters exposes the result read-only to
 * KDCommonFilter.
 */
package kd.bos.service.web.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.env.Env;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.FileUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KFilterConfig {

	private static Logger logger = Logger.getLogger(KFilterConfig.class);

	/**
	 * Holds handlers in registration order until staticLoad sorts them.
	 */
	private static List<KFilterHandler> filters = new ArrayList<>();

	/**
	 * Keyed by filter name. The first handler registered under a name wins, and later ones with
	 * that name are logged and dropped, so entries in the bundled file take precedence over SPI
	 * and configured files.
	 */
	private static Map<String, KFilterHandler> filterHandleMap = new HashMap<>(8);

	/**
	 * Maps a url-pattern as written in XML to the pattern that replaces it.
	 */
	private static Map<String, String> urlPatternMappingMap = new HashMap<>(8);

	static {
		staticLoad();
	}

	private static void staticLoad() {
		String urlPatternMappingConfig = ConfigurationUtil.getString("kfilter.urlPatternMapping.config");
		if (urlPatternMappingConfig != null) {
			Properties p = new Properties();
			try {
				p.load(new StringReader(urlPatternMappingConfig));
				for (String key : p.stringPropertyNames()) {
					urlPatternMappingMap.put(key, p.getProperty(key));
				}
			} catch (IOException e) {
				logger.error("load urlPatternMapping error," + urlPatternMappingConfig, e);
			}
		}
		try {
			load();
			// Sorting runs after all sources are loaded. Collections.sort is stable, so handlers
			// with equal order keep their load order; this includes all handlers that lack
			// filter-order.
			Collections.sort(filters, new Comparator<KFilterHandler>() {

				public int compare(KFilterHandler o, KFilterHandler o1) {
					return Integer.compare(o.getOrder(), o1.getOrder());
				}
			});
		} catch (Exception e) {
			// The failure is logged rather than rethrown, so class initialisation still completes
			// and the list keeps whatever was registered before it.
			logger.error("Can't not load configuration", e);
		}
	}

	private static void load() {

		InputStream inputStream = null;
		try {
			if (Env.isMicroKernel()) {
				inputStream = KFilterConfig.class.getResourceAsStream("/microKernel/kfilter.xml");
			} else {
				inputStream = KFilterConfig.class.getResourceAsStream("/webapp/kfilter.xml");
			}
			load(inputStream);
		} catch (Exception | Error t) {
			logger.error("can't found actionconfig.xml");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "can't found actionconfig.xml" });
		}

		// The SPI source and the configured files are each optional: a failure in one is logged
		// and the next still runs.
		try {
			loadFromSPI();
		} catch (Exception | Error e) {
			logger.error("Can't not load loadFromSPI", e);
		}

		try {
			loadConfiggedActionFiles();
		} catch (Exception | Error e) {
			logger.error("Can't not load loadConfiggedActions", e);
		}

	}

	@SuppressWarnings("unchecked")
	private static void loadFromSPI() {
		final String spiFilterType = System.getProperty("spiFilter.type");
		// Only a non-blank spiFilter.type selects an extension, and its file is read only when the
		// extension reports itself enabled.
		if (spiFilterType != null && spiFilterType.trim().length() > 0) {
			ExtensionFactory<FilterProviderSPI> extensionFactory = ExtensionFactory
					.getExtensionFacotry(FilterProviderSPI.class);

			FilterProviderSPI filterProviderSPI = extensionFactory.getExtension(spiFilterType);
			if (filterProviderSPI.isEnable()) {
				load(filterProviderSPI.getFilterFileInputStream());
			}
		}
	}

	private static void loadConfiggedActionFiles() throws Exception {
		String configFiles = System.getProperty("KFilterConfigFiles.config");
		if (configFiles != null && configFiles.trim().length() > 0) {
			ByteArrayInputStream is = new ByteArrayInputStream(configFiles.getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String lineStr;
			while ((lineStr = br.readLine()) != null) {
				// Entries are dotted names ending in .xml. For example, kd.bos.myfilter.xml
				// becomes kd/bos/myfilter.xml and /kd.x.xml becomes kd/x.xml. Other lines are
				// logged and skipped.
				if (lineStr.trim().endsWith(".xml")) {
					lineStr = lineStr.trim();
					lineStr = lineStr.substring(0, lineStr.length() - 4).replaceAll("\\.", "/") + ".xml";
					if (lineStr.startsWith("/"))
						lineStr = lineStr.substring(1);
					parseInclude(lineStr);
				} else
					logger.error("config error actionfile:" + lineStr);
			}
		}

	}

	private static void parseInclude(String file) {
		// 支持从class的classpath中加载
		InputStream stream = null;
		try {
			// The classpath is tried first. Only when no resource exists is the name resolved as a
			// file path, and a file that cannot be opened logs a warning and is skipped.
			stream = KFilterConfig.class.getResourceAsStream("/" + file);
			if (stream == null) {
				stream = new FileInputStream(FileUtils.checkFileUrl(file));
			}
		} catch (Exception t) {
			logger.warn("can't found " + file);
			return;
		}
		if (stream != null) {
			load(stream);
		}

	}

	private static void load(InputStream inputStream) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations and external general and parameter entities are turned off
			// before parsing.
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = null;
			doc = builder.parse(inputStream);

			// Only the first web-app element is read. getElementsByTagName returns every filter
			// element beneath it, nested ones included, in document order.
			Element root = (Element) doc.getElementsByTagName("web-app").item(0);
			NodeList nodeList = root.getElementsByTagName("filter");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element ele = (Element) nodeList.item(i);
				parseFilter(ele);
			}
		} catch (Exception | Error t) {
			// Errors are logged per stream, so one bad file does not stop the other sources. The
			// finally block closes the stream either way.
			logger.error(t.getMessage(), t);
		} finally {
			try {
				inputStream.close();
			} catch (Exception | Error ingore) {
			}
		}
	}

	private static void parseFilter(Element ele) {
		final String filterNameStr = getSingleElementValue(ele, "filter-name");
		String filterClassStr = getSingleElementValue(ele, "filter-class");
		// A non-numeric filter-order throws outside the try below. load(InputStream) logs it, and
		// the remaining filters of that file are skipped.
		int order = getOrder(getSingleElementValue(ele, "filter-order"));
		final List<String> urlPattern = getFilterUrlPattern(ele, filterNameStr);
		NodeList nodeList = ele.getElementsByTagName("init-param");
		final Hashtable<String, String> paramsTable = new Hashtable<>(1);
		// Each param element under init-param contributes its paramname and paramvalue attributes.
		// A repeated name keeps the last value.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element childItemElement = (Element) nodeList.item(i);
			NodeList paramNodeList = childItemElement.getElementsByTagName("param");
			for (int j = 0; j < paramNodeList.getLength(); j++) {
				childItemElement = (Element) paramNodeList.item(j);
				String nameStr = childItemElement.getAttribute("paramname");
				String valueStr = childItemElement.getAttribute("paramvalue");
				paramsTable.put(nameStr, valueStr);
			}
		}

		try {
			Object obj = createByClass(filterClassStr);
			KFilterHandler kfilterHandler = new KFilterHandler();
			kfilterHandler.setOrder(order);
			KFilter kfilter;
			// Servlet API filters are adapted so that their init receives a FilterConfig backed by
			// the same parameters, with getServletContext returning null.
			if (obj instanceof Filter) {
				final Filter filter = (Filter) obj;
				kfilter = new KFilter() {
					@Override
					public void init(final KFilterParam param) throws ServletException {
						filter.init(new FilterConfig() {
							@Override
							public String getFilterName() {
								return param.getFilterName();
							}

							public ServletContext getServletContext() {
								return null;
							}

							public String getInitParameter(String name) {
								return param.getInitParameter(name);
							}

							public Enumeration<String> getInitParameterNames() {
								return param.getInitParameterNames();
							}
						});
					}

					@Override
					public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
							throws IOException, ServletException {
						filter.doFilter(request, response, filterChain);
					}
				};
			} else if (obj instanceof KFilter) {
				kfilter = (KFilter) obj;
			} else {
				// Any other type raises an exception that the catch below logs, leaving this
				// filter out.
				throw new KDException(BosErrorCode.systemError,
						new Object[] { "unsupport filter type :" + obj.getClass().getName() });
			}
			// init runs once, here at load time, with the parameters read from the XML, before the
			// handler is registered.
			kfilter.init(new KFilterParam() {
				@Override
				public String getFilterName() {
					return filterNameStr;
				}

				@Override
				public String getInitParameter(String name) {
					return paramsTable.get(name);
				}

				@Override
				public Enumeration<String> getInitParameterNames() {
					return paramsTable.keys();
				}
			});
			kfilterHandler.setFilter(kfilter);
			kfilterHandler.setName(filterNameStr);
			kfilterHandler.setUrlPartten(urlPattern);
			if (!filterHandleMap.containsKey(filterNameStr)) {
				filters.add(kfilterHandler);
				filterHandleMap.put(filterNameStr, kfilterHandler);
			} else {
				logger.error("cannt create filter beacause exists filter  " + filterNameStr);
			}
		} catch (Exception | Error e) {
			logger.error("Can't create Filter by " + filterClassStr, e);
		}
	}

	private static int getOrder(String val) {
		if (val == null) {
			// A missing filter-order sorts the filter after every numbered one.
			return Integer.MAX_VALUE;
		}
		return Integer.parseInt(val);
	}

	private static List<String> getFilterUrlPattern(Element ele, String filterName) {
		String configgedUrlPatternStr = System.getProperty("kfilter." + filterName + ".filter-mapping");
		if (configgedUrlPatternStr != null) {
			return Arrays.asList(configgedUrlPatternStr.split(","));
		} else {
			// Patterns come from the first filter-mapping element only. Each one found in
			// urlPatternMappingMap is swapped in place for its replacement.
			List<String> urlPatternList = getListElementValue(ele, "filter-mapping", "url-pattern");
			if (!urlPatternMappingMap.isEmpty()) {
				for (int i = 0; i < urlPatternList.size(); i++) {
					String pattern = urlPatternMappingMap.get(urlPatternList.get(i));
					if (pattern != null) {
						urlPatternList.set(i, pattern);
					}
				}
			}
			return urlPatternList;
		}
	}

	private static Object createByClass(String classNameStr) {
		try {
			// Needs an accessible no-arg constructor. Any reflection failure becomes a KDException
			// naming the class.
			return Class.forName(classNameStr).newInstance();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.cannotLoadBeanClass,
					new Object[] { "Can't create Filter by " + classNameStr });
		}
	}

	private static String getSingleElementValue(Element element, String nameStr) {
		NodeList nodes = element.getElementsByTagName(nameStr);
		if (nodes.getLength() == 0)
			return null;
		// Returns the text of the first matching descendant, or null when the tag is absent.
		return nodes.item(0).getFirstChild().getNodeValue();
	}

	private static List<String> getListElementValue(Element element, String nameStr, String childValue) {
		NodeList nodes = element.getElementsByTagName(nameStr);
		if (nodes.getLength() == 0)
			return new ArrayList<>(8);
		NodeList childList = ((Element) nodes.item(0)).getElementsByTagName(childValue);
		List<String> list = new ArrayList<>(8);
		for (int i = 0; i < childList.getLength(); i++) {
			Element childItem = (Element) childList.item(i);
			String urlParten = childItem.getFirstChild().getNodeValue();
			list.add(urlParten);
		}
		return list;
	}

	public static List<KFilterHandler> getKFilters() {
		// Returns a read-only view of the live list, not a copy.
		return Collections.unmodifiableList(filters);
	}

}
