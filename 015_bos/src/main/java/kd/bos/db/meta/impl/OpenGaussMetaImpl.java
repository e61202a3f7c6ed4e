/*
 * All behaviour comes from PostgreSqlMetaImpl; this adds only a shared instance.
 */
package kd.bos.db.meta.impl;

/**
 * openGauss/GaussDB: reads its catalogue as PostgreSQL does.
 */
public class OpenGaussMetaImpl extends PostgreSqlMetaImpl {
	public static final OpenGaussMetaImpl instance = new OpenGaussMetaImpl();
}
