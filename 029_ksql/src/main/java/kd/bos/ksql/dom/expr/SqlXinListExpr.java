/*
 * Holds the tested expression and a list the caller fills with the XIN arguments. There is no
 * negation flag, unlike SqlInListExpr.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * expr XIN (?, count, dataType): a parameter list of a given size.
 */
public class SqlXinListExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlExpr expr;
	public List targetList = new ArrayList();

	public SqlXinListExpr(SqlExpr expr) {
		super(XIN_LIST);
		this.expr = expr;
	}
}
