package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.fulltext.MatchProperty;
import kd.bos.lang.Lang;

/**
 * Stand-in (stubs/orm) for the platform's full-text service helper, which is not in this tree: the
 * full-text match properties of an entity, read from the ORM stand-in's entity metadata (setting
 * {@code orm.entity.<number>}). Each plain property gives one match property on the table its
 * column lives in, a multilingual text one per language of kd.bos.lang.Lang (on the main table; the
 * index files it under table + "_l"). Data types: String "text", Long "long", Integer "integer",
 * Date "date". Entries are left out; the metadata has no dynamic fields, so dynFieldReturn stays
 * empty.
 */
public final class FullTextMatchPropertiesHelper {

	private FullTextMatchPropertiesHelper() {
	}

	/**
	 * @param properties the property names to give, null for all
	 */
	public static List<MatchProperty> getMatchProperties(List<String> dynFieldReturn, String entityNumber,
			Collection<String> properties, String configgedFiledsStr, String specFieldsStr) {
		DynamicObjectType type = DataCacheReader.get().getDataEntityType(entityNumber);
		List<MatchProperty> match = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty || (properties != null && !properties.contains(p.getName()))) {
				continue;
			}
			if (p instanceof MuliLangTextProp) {
				for (Lang lang : Lang.values()) {
					match.add(new MatchProperty(p.getName(), type.getAlias(), p.getAlias(), lang.name(), "text"));
				}
			} else {
				String group = p.getTableGroup();
				String table = group == null || group.isEmpty() ? type.getAlias() : type.getAlias() + "_" + group;
				match.add(new MatchProperty(p.getName(), table, p.getAlias(), null, dataType(p.getPropertyType())));
			}
		}
		return match;
	}

	private static String dataType(Class<?> type) {
		if (type == Long.class) {
			return "long";
		} else if (type == Integer.class) {
			return "integer";
		} else if (type == Date.class) {
			return "date";
		}
		return "text";
	}
}
