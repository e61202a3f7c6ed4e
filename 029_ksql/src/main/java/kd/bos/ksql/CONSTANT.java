/*
 * Translator switches, each read once from a system property when the class loads.
 * CONNECTION_SHARD is false unless its property is set, while EXTENSION_PG_PARSE is true unless
 * its property is set to something other than "true".
 */
package kd.bos.ksql;

/**
 * Switches read by the translator, from system properties.
 */
public final class CONSTANT {
	/** Sharded connections: schema-dependent metadata queries use the current schema. */
	public static final boolean CONNECTION_SHARD = Boolean.getBoolean("ksql.connection.shard");

	/** PostgreSQL extensions in KSQL, such as CREATE INDEX ... USING GIN. */
	public static final boolean EXTENSION_PG_PARSE = Boolean.parseBoolean(System.getProperty("ksql.extension.pg.parse", "true"));

	private CONSTANT() {
	}
}
