package kd.bos.orm.impl;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Stand-in (stubs/) for the platform's entity ORM metadata, which is not in this tree (entity
 * types come from the form designer's metadata there). Here an entity type is read from the
 * setting {@code orm.entity.<number>}:
 * {@code <table>;<route key>;<pk name>:<type>[;<name>:<type>[:<table group>]]...}, type one of
 * Long, Integer, String, Date. The column of a property is its name.
 */
public final class ORMConfiguration {

	private ORMConfiguration() {
	}

	public static IDataEntityType innerGetDataEntityType(String entityNumber, Object option) {
		String def = System.getProperty("orm.entity." + entityNumber);
		if (def == null) {
			throw new IllegalArgumentException("Entity type not found: " + entityNumber + " (setting orm.entity." + entityNumber + ")");
		}
		String[] parts = def.split(";");
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		ISimpleProperty pk = null;
		for (int i = 2; i < parts.length; i++) {
			String[] p = parts[i].trim().split(":");
			Property prop = new Property(p[0].trim(), typeOf(p.length > 1 ? p[1].trim() : "String"), p.length > 2 ? p[2].trim() : "");
			props.put(prop.name, prop);
			if (pk == null) {
				pk = prop;
			}
		}
		String table = parts[0].trim();
		String route = parts.length > 1 ? parts[1].trim() : "";
		ISimpleProperty primaryKey = pk;
		Map<String, IDataEntityProperty> properties = Collections.unmodifiableMap(props);
		return new IDataEntityType() {
			@Override
			public String getName() {
				return entityNumber;
			}

			@Override
			public String getAlias() {
				return table;
			}

			@Override
			public String getDBRouteKey() {
				return route;
			}

			@Override
			public ISimpleProperty getPrimaryKey() {
				return primaryKey;
			}

			@Override
			public Map<String, IDataEntityProperty> getProperties() {
				return properties;
			}
		};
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

	private static final class Property implements ISimpleProperty {
		private final String name;
		private final Class<?> type;
		private final String group;

		Property(String name, Class<?> type, String group) {
			this.name = name;
			this.type = type;
			this.group = group;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getAlias() {
			return name;
		}

		@Override
		public Class<?> getPropertyType() {
			return type;
		}

		@Override
		public String getTableGroup() {
			return group;
		}
	}
}
