/*
 * Reuses the MySQL comment procedure unchanged for TiDB through inheritance.
 */
package kd.bos.ksql.procedures.tidb;

public class CommentProcedure extends kd.bos.ksql.procedures.mysql.CommentProcedure {}
