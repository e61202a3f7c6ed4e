package kd.bos.orm.impl;

import java.util.Date;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Stand-in (stubs/) for the platform's entity ORM metadata, which is not in this tree (entity
 * types come from the form designer's metadata there). Here an entity type is read from the
 * setting {@code orm.entity.<number>}:
 * {@code <table>;<route key>;<pk name>:<type>[;<name>:<type>[:<table group>]]...}, type one of
 * Long, Integer, String, Date, MuliLangText (a multilingual String) or Entry, whose third part
 * names the entity number of the entry's rows (read from its own setting). The column of a
 * property is its name.
 */
public final class ORMConfiguration {

	private ORMConfiguration() {
	}

	public static DynamicObjectType innerGetDataEntityType(String entityNumber, Object option) {
		String def = System.getProperty("orm.entity." + entityNumber);
		if (def == null) {
			throw new IllegalArgumentException("Entity type not found: " + entityNumber + " (setting orm.entity." + entityNumber + ")");
		}
		String[] parts = def.split(";");
		DataEntityPropertyCollection props = new DataEntityPropertyCollection();
		ISimpleProperty pk = null;
		for (int i = 2; i < parts.length; i++) {
			String[] p = parts[i].trim().split(":");
			String name = p[0].trim();
			String type = p.length > 1 ? p[1].trim() : "String";
			String third = p.length > 2 && p[2].trim().length() > 0 ? p[2].trim() : null;
			if ("Entry".equals(type)) {
				props.add(new EntryProp(name, innerGetDataEntityType(third, option)));
				continue;
			}
			ISimpleProperty prop = "MuliLangText".equals(type) ? new MuliLangTextProp(name, third)
					: new DynamicSimpleProperty(name, typeOf(type), third);
			props.add(prop);
			if (pk == null) {
				pk = prop;
			}
		}
		return new DynamicObjectType(entityNumber, parts[0].trim(), parts.length > 1 ? parts[1].trim() : "", pk, props);
	}

	private static Class<?> typeOf(String name) {
		switch (name) {
		case "Long":
			return Long.class;
		case "Integer":
			return Integer.class;
		case "Date":
			return Date.class;
		case "String":
			return String.class;
		default:
			throw new IllegalArgumentException("Unsupported property type: " + name);
		}
	}
}
