/*
 * All behaviour comes from PostgreSqlMetaImpl; this adds a shared instance.
 */
package kd.bos.db.meta.impl;

/**
 * KingBase: reads its catalogue as PostgreSQL does.
 */
public class KingBaseMetaImpl extends PostgreSqlMetaImpl {
	public static final KingBaseMetaImpl instance = new KingBaseMetaImpl();
}
