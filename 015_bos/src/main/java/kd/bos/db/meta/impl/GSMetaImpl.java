/*
 * All behaviour comes from PostgreSqlMetaImpl; this adds only a shared instance.
 */
package kd.bos.db.meta.impl;

/**
 * GS (GaussDB on the PostgreSQL driver): reads its catalogue as PostgreSQL does.
 */
public class GSMetaImpl extends PostgreSqlMetaImpl {
	public static final GSMetaImpl instance = new GSMetaImpl();
}
