/*
 * Base of all expression nodes. Each subclass passes its type code to the constructor, and
 * toString renders any node through DrSQLFormater. A lazily created subquery list is reached
 * through subQueries() and shared with subclasses that hold on to it.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlObject;
import kd.bos.ksql.formater.DrSQLFormater;
import kd.bos.ksql.formater.FormaterException;

/**
 * An expression; type is one of the codes SQLFormater.formatExpr dispatches on.
 */
public abstract class SqlExpr extends SqlObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes run without gaps from 0 to 31, and each subclass passes exactly one of them in its
	 * constructor.
	 */
	public static final int BINARY_OP = 0, INT = 1, DOUBLE = 2, VARIANT = 3, IDENTIFIER = 4, CHAR = 5, NCHAR = 6,
			IDENTITY = 7, ALL_COLUMN = 8, NOT = 9, METHOD_INVOKE = 10, AGGREGATE = 11, CASE = 12, IN_SUBQUERY = 13,
			IN_LIST = 14, EXISTS = 15, ALL = 16, BETWEEN = 17, ANY = 18, SOME = 19, NULL = 20, DATE_TIME = 21,
			CONVERT_TYPE = 22, OVER = 23, QUERY = 24, PRIOR_IDENTIFIER = 25, JAVA_OBJECT_VALUE = 26, LONG = 27,
			EMPTY = 28, DECLARE_VARIANT = 29, XIN_LIST = 30, OBJECT_CREATE = 31;

	public int type;

	/**
	 * Created on the first call to subQueries(), so a node that never asks for it allocates no
	 * list.
	 */
	private List subQueries;

	protected SqlExpr(int type) {
		this.type = type;
	}

	public List subQueries() {
		if (subQueries == null) {
			subQueries = new ArrayList();
		}
		return subQueries;
	}

	/**
	 * Returns the runtime class's simple name, e.g. SqlIntExpr, not the numeric type code.
	 */
	public String typename() {
		return getClass().getSimpleName();
	}

	/**
	 * The expression's KSQL text, as DrSQLFormater writes KSQL (the leaf expressions give theirs
	 * directly); an expression it cannot write keeps Object's text.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		try {
			new DrSQLFormater(text).formatExpr(this, false);
		} catch (FormaterException e) {
			return super.toString();
		}
		return text.toString();
	}
}
