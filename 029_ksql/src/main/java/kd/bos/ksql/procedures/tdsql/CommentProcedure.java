/*
 * Reuses the MySQL comment procedure unchanged for TDSQL through inheritance.
 */
package kd.bos.ksql.procedures.tdsql;

public class CommentProcedure extends kd.bos.ksql.procedures.mysql.CommentProcedure {}
