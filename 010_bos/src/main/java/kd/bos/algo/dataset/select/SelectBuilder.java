/*
 * Turns select expressions into the cheapest data set that can compute them. A string array whose
 * entries equal the input aliases in order, ignoring case, yields a ReferenceDataSet. Otherwise
 * each expression is parsed, resolved to an Alias and scanned for previous-row references.
 * Selections made only of plain column references go to SimpleSelectDataSet; anything else goes to
 * SelectDataSet, with the previous-row flag set when any expression refers to the prior row.
 */
package kd.bos.algo.dataset.select;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.resolve.ColumnAliasTransformer;
import kd.bos.algo.sql.resolve.TraverResolver;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.PreRowValueExpr;
import kd.bos.algo.sql.tree.PreRowValueSelfExpr;
import kd.bos.algo.sql.tree.bind.ColumnRef;

public class SelectBuilder {

	public static DataSet build(AbstractDataSet dataSet, String[] exprs) {
		RowMeta rowMeta = dataSet.getRowMeta();
		// The shortcut needs the same count and the same alias at each position; for fields a,b
		// the list "A","b" matches, but "b","a" does not.
		if (rowMeta.getFieldCount() == exprs.length) {
			if (allSame(rowMeta, exprs))
				return new ReferenceDataSet(dataSet);
		}
		ExprParser executor = new ExprParser(rowMeta);
		Expr[] exs = new Expr[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			exs[i] = executor.parse(exprs[i]);
		}
		return build(dataSet, exs);
	}

	private static boolean allSame(RowMeta rowMeta, String[] exprs) {
		for (int i = 0; i < exprs.length; i++) {
			if (!rowMeta.getField(i).getAlias().equalsIgnoreCase(exprs[i])) {
				return false;
			}
		}
		return true;
	}

	public static DataSet build(AbstractDataSet dataSet, String expr) {
		RowMeta rowMeta = dataSet.getRowMeta();
		ExprParser executor = new ExprParser(rowMeta);
		Expr ex = executor.parse(expr);
		Expr[] exprs;
		// When the parsed string is an ExprList, such as "a, b + 1", each child becomes a separate
		// output column.
		if (ex instanceof ExprList) {
			ExprList el = (ExprList) ex;
			exprs = el.getChildren().toArray(new Expr[0]);
		} else {
			exprs = new Expr[] { ex };
		}
		return build(dataSet, exprs);
	}

	private static DataSet build(AbstractDataSet dataSet, Expr[] exprs) {
		Field[] targetFields = new Field[exprs.length];
		String[] fieldRefs = new String[exprs.length];
		Alias[] newExprs = new Alias[exprs.length];
		boolean hasExpr = false;
		boolean hasPreRowValueExpr = false;
		for (int i = 0; i < exprs.length; i++) {
			Expr ex = exprs[i];
			// The cast relies on alias resolution returning an Alias: its alias names the output
			// field and its child is the expression to compute.
			newExprs[i] = (Alias) ex.resolve(ColumnAliasTransformer.instance);
			PreRowValueResolver resolver = new PreRowValueResolver(newExprs[i].getAlias(), i);
			newExprs[i].resolve(resolver);
			if (resolver.hasPreRowValueExpr) {
				hasPreRowValueExpr = true;
			}
			Expr child = newExprs[i].getChild();
			if (child instanceof ColumnRef) {
				fieldRefs[i] = ((ColumnRef) child).getName();
			} else {
				hasExpr = true;
			}
			DataType dataType = ex.getDataType();
			targetFields[i] = new Field(newExprs[i].getAlias(), dataType);
		}
		// Previous-row handling takes priority, so a prior-row reference forces SelectDataSet even
		// when every child is a plain column.
		if (hasPreRowValueExpr) {
			return new SelectDataSet(dataSet, newExprs, true);
		}
		if (hasExpr) {
			return new SelectDataSet(dataSet, newExprs, false);
		} else {
			return new SimpleSelectDataSet(dataSet, fieldRefs, targetFields);
		}
	}

	static class PreRowValueResolver extends TraverResolver {

		private boolean hasPreRowValueExpr;

		private String alias;

		private int fieldIndex;

		public PreRowValueResolver(String alias, int fieldIndex) {
			this.alias = alias;
			this.fieldIndex = fieldIndex;
		}

		/**
		 * Records whether the tree holds a prior-row reference, and binds each self-reference to
		 * the alias and position of the output column being built.
		 */
		protected Expr resolveSelf(Expr expr) {
			if (expr instanceof PreRowValueExpr) {
				hasPreRowValueExpr = true;
			} else if (expr instanceof PreRowValueSelfExpr) {
				hasPreRowValueExpr = true;
				((PreRowValueSelfExpr) expr).setFieldName(alias);
				((PreRowValueSelfExpr) expr).setFieldIndex(fieldIndex);
			}
			return expr;
		}

	}
}
