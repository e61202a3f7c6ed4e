/*
 * The tree node for a procedural block. Declarations and statements are kept as raw lists, and the
 * nested classes describe the two kinds of declaration, a variable and a cursor.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.stmt.SqlStmt;

/**
 * [DECLARE declItemList] BEGIN stmtList END.
 */
public class SqlBlockStmt extends SqlStmt {
	private static final long serialVersionUID = 1L;

	public List declItemList = new ArrayList();
	public List stmtList = new ArrayList();

	public SqlBlockStmt() {
		// BLOCK is the statement kind passed to SqlStmt.
		super(BLOCK);
	}

	/** One declaration of a block. */
	public abstract static class DeclItem extends SqlObject {
		private static final long serialVersionUID = 1L;

		public String name;
	}

	/** DECLARE @name dataType[(length | precision, scale)]. */
	public static class DeclVarItem extends DeclItem {
		private static final long serialVersionUID = 1L;

		public String dataType;
		public int length;
		/**
		 * precision starts at -1 while length and scale start at 0, so a declaration with no
		 * precision can be told apart from one with precision 0.
		 */
		public int precision = -1;
		public int scale;
		public SqlExpr defaultValueExpr;
	}

	/** DECLARE name CURSOR FOR select. */
	public static class DeclCurItem extends DeclItem {
		private static final long serialVersionUID = 1L;

		public SqlSelectBase select;
	}
}
