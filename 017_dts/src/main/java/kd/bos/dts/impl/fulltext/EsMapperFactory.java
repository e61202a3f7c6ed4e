package kd.bos.dts.impl.fulltext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.FieldUtils;
import kd.bos.dts.es.Mapping;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.mapping.ESFullTextMapper;
import kd.bos.dts.impl.fulltext.mapping.WrapMapper;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.util.ExceptionUtils;

/**
 * Caches one Mapper per account, mapping rule and region. It builds the mapper on first request
 * from the rule's named extensions and applies the rule's properties to it, so later calls with
 * the same key share that instance.
 */
public class EsMapperFactory {

	private static ConcurrentHashMap<String, Mapper> poolMap = new ConcurrentHashMap<>();

	private static ExtensionFactory<Mapper> factory = ExtensionFactory.getExtensionFacotry(Mapper.class);// 扩展点工厂

	private static ExtensionFactory<Mapping> factorynew = ExtensionFactory.getExtensionFacotry(Mapping.class);// 扩展点工厂

	public static Mapper getMapper(String mappingRule, String region) {
		// The key joins account id, mapping rule and region with no separator; a null rule becomes
		// the text "null" in the key.
		String key = RequestContext.get().getAccountId() + mappingRule + region;
		return poolMap.computeIfAbsent(key, x -> {

			// A null or blank rule gives the default ESFullTextMapper for the region.
			if (mappingRule == null || mappingRule.trim().length() == 0) {
				return new ESFullTextMapper(region);
			}

			Map<String, Map<String, String>> rMap = DtsUtils.parseMappingRule(mappingRule);

			Mapper mapper = null;

			// Each entry names an extension and its property map. When the rule holds several
			// entries, each mapper is built and configured, but only the last one is returned and
			// cached.
			for (Map.Entry<String, Map<String, String>> entryset : rMap.entrySet()) {

				mapper = getMapperExtension(entryset.getKey(), region);

				setProperties(mapper, entryset.getValue());
			}

			return mapper;
		});
	}

	private static void setProperties(Mapper mapper, Map<String, String> value) {
		for (Map.Entry<String, String> entryset : value.entrySet()) {
			FieldUtils.setFiledValue(entryset.getKey(), mapper, entryset.getValue());
		}

	}

	/**
	 * Looks the name up first among Mapper extensions, ignoring lookup failures, then among
	 * Mapping extensions. A Mapping that is already a Mapper is used as is; any other is wrapped
	 * in WrapMapper. If neither lookup gives one, a KDException with DtsErrorCode.unsupport is
	 * thrown; otherwise the region is set before the mapper is returned.
	 */
	private static Mapper getMapperExtension(String mappingRule, String region) {

		Mapper mapper = null;
		try {
			mapper = factory.getExtension(mappingRule, false);
		} catch (Exception e) {// 兼容老的扩展点异常，兼容处理不抛出异常。
			ExceptionUtils.parseException(e);
		}

		if (mapper == null) {
			Mapping mapping = factorynew.getExtension(mappingRule, false);
			if (mapping != null) {// mapper 为空兼容处理

				if (mapping instanceof Mapper) {
					mapper = (Mapper) mapping;
				}

				else {
					mapper = new WrapMapper(mapping);
				}

			}
		}

		if (mapper == null) {
			throw new KDException(DtsErrorCode.unsupport,
					new Object[] { "unsupport EsTransmitter`s mappingRule type:" + mappingRule });
		}

		mapper.setRegion(region);

		return mapper;

	}

}
