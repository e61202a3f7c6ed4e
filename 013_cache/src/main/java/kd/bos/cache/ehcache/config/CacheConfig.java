/*
 * Reads the cache region definitions by unmarshalling XML with JAXB into a CacheConfig that holds
 * a list of RegionDef. get() first tries XML text held in a JVM system property. It falls back to
 * a bundled classpath resource when that property is absent, empty or fails to parse. Both sources
 * go through the private parse methods, which build a StAX reader with external entities disabled
 * and turn any failure into a KDException.
 */
package kd.bos.cache.ehcache.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@XmlRootElement(name = "root")
public class CacheConfig {
	private static Log log = LogFactory.getLog(CacheConfig.class);
	public static final String CACHE_CONFIG_IN_JVM = "bos.jvmcache.config";
	private List<RegionDef> regions;

	/**
	 * Each region element under the root becomes one RegionDef, in document order.
	 */
	@XmlElements(@XmlElement(name = "region", type = RegionDef.class))
	public List<RegionDef> getRegions() {
		return regions;
	}

	public void setRegions(List<RegionDef> regions) {
		this.regions = regions;
	}

	/**
	 * 先从jvm的System.property中读取缓存配置,如果没有或解析失败再读取默认的配置文件.
	 */
	public static CacheConfig get() {
		String xml = System.getProperty(CACHE_CONFIG_IN_JVM);
		if (xml != null && xml.length() > 0) {
			try {
				return parse(xml);
			} catch (Exception e) {
				log.warn("parse jvmcache config error from System.getProperty");
			}
		}
		try (InputStream in = CacheConfig.class.getResourceAsStream("/kd/bos/cache/ehcache/CacheConfig.xml")) {
			xml = StringUtils.fromInputStream(in, "UTF-8");
		} catch (IOException e) {
			log.error("Can't load /kd/bos/cache/CacheConfig.xml", e);
			// An I/O failure while reading the bundled file ends the whole JVM rather than
			// returning.
			System.exit(-1);
		}
		// A null read result makes get() return null instead of failing inside parse.
		if (xml == null) {
			return null;
		}
		return parse(xml);
	}

	private static CacheConfig parse(String xml) {
		return parse(new StringReader(xml));
	}

	private static CacheConfig parse(Reader reader) {
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(CacheConfig.class);
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// External entities are turned off while DTDs stay allowed, so a DOCTYPE still parses
			// but cannot pull in outside content.
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, true);
			XMLStreamReader xsr = xif.createXMLStreamReader(reader);
			Unmarshaller un = jaxbContext.createUnmarshaller();
			CacheConfig usageConfig = (CacheConfig) un.unmarshal(xsr);
			return usageConfig;
		} catch (Exception e) {
			// Only the system-property path catches this; a parse error in the bundled file
			// propagates out of get().
			throw new KDException(BosErrorCode.mqServerConfiguration, "cache usage config parse error", e);
		}
	}
}
