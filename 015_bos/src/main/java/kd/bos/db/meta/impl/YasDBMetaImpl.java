/*
 * A singleton that runs every Oracle catalogue query unchanged.
 */
package kd.bos.db.meta.impl;

/**
 * YasDB: reads its catalogue as Oracle does.
 */
public class YasDBMetaImpl extends OracleMetaImpl {
	public static final YasDBMetaImpl instance = new YasDBMetaImpl();
}
