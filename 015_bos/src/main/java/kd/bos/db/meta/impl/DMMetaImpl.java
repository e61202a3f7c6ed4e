/*
 * Inherits OracleMetaImpl unchanged, so table names are upper-cased before querying.
 */
package kd.bos.db.meta.impl;

/**
 * DM (Dameng): reads its catalogue as Oracle does.
 */
public class DMMetaImpl extends OracleMetaImpl {
	public static final DMMetaImpl instance = new DMMetaImpl();
}
