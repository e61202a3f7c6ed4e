/*
 * Inherits OracleMetaImpl unchanged, so table names are upper-cased before querying.
 */
package kd.bos.db.meta.impl;

/**
 * GS100 (GaussDB 100): reads its catalogue as Oracle does.
 */
public class GS100MetaImpl extends OracleMetaImpl {
	public static final GS100MetaImpl instance = new GS100MetaImpl();
}
