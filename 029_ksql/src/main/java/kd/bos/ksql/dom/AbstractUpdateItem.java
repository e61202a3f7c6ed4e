/*
 * The common base of SET-list items, so an updateList can hold both simple and subquery
 * assignments.
 */
package kd.bos.ksql.dom;

/**
 * One item of an UPDATE's SET list.
 */
public abstract class AbstractUpdateItem extends SqlObject {
	private static final long serialVersionUID = 1L;
}
