/*
 * Keeps one context per thread in a ThreadLocal. get reads it, getOrCreate makes and stores one on
 * the first call, and clear drops it.
 */
package kd.bos.ksql.schema;

/**
 * The database schema of the current thread, used when connections are sharded.
 */
public class KSQLSchemaContext {
	private static final ThreadLocal<KSQLSchemaContext> CURRENT = new ThreadLocal<>();

	private String schema;

	private String routeKey;

	private boolean changeSchema;

	public KSQLSchemaContext(String schema) {
		this.schema = schema;
	}

	public static KSQLSchemaContext get() {
		return CURRENT.get();
	}

	public static KSQLSchemaContext getOrCreate() {
		return getOrCreate(null);
	}

	/**
	 * The schema argument applies only when this thread has no context yet; an existing context
	 * keeps its own schema.
	 */
	public static KSQLSchemaContext getOrCreate(String schema) {
		KSQLSchemaContext context = CURRENT.get();
		if (context == null) {
			context = new KSQLSchemaContext(schema);
			CURRENT.set(context);
		}
		return context;
	}

	/**
	 * A pooled thread keeps its context until this runs.
	 */
	public static void clear() {
		CURRENT.remove();
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setRouteKey(String routeKey) {
		this.routeKey = routeKey;
	}

	public void setChangeSchema(boolean changeSchema) {
		this.changeSchema = changeSchema;
	}
}
