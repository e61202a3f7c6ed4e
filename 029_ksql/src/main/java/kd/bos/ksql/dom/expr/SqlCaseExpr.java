/*
 * Holds a CASE expression: itemList keeps the WHEN/THEN items in order, and valueExpr and elseExpr
 * stay null unless set.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * CASE [valueExpr] WHEN ... THEN ... [ELSE elseExpr] END.
 */
public class SqlCaseExpr extends SqlExpr {
	private static final long serialVersionUID = 1L;

	public SqlExpr valueExpr;
	public List itemList = new ArrayList();
	public SqlExpr elseExpr;

	public SqlCaseExpr() {
		super(CASE);
	}
}
