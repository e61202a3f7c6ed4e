/*
 * Parses and classifies select expressions the same way as the plain builder, but sends computed
 * selections to SelectDataSetWithDistinct and column-only selections to
 * SimpleSelectDataSetWithDistinct. When the string list repeats the input aliases in order,
 * ignoring case, the input is wrapped in a ReferenceDataSet instead. Each expression is resolved
 * to an Alias and scanned for previous-row references, and its alias and type become an output
 * field.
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

public class SelectBuilderWithDistinct {

	public static DataSet build(AbstractDataSet dataSet, String[] exprs) {
		RowMeta rowMeta = dataSet.getRowMeta();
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

	/**
	 * Compares only the first exprs.length fields, which is why the caller checks that the counts
	 * match first.
	 */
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
		if (ex instanceof ExprList) {
			ExprList el = (ExprList) ex;
			// Each child of a parsed list becomes its own output column; for example, "a, b"
			// yields two columns.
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
			newExprs[i] = (Alias) ex.resolve(ColumnAliasTransformer.instance);
			// A new resolver is made for each expression so that the flag and the bound column
			// stay separate for each position i.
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
		// Once any expression refers to the prior row, the computing data set is needed so that
		// previous-row values are supplied during evaluation.
		if (hasPreRowValueExpr) {
			return new SelectDataSetWithDistinct(dataSet, newExprs, true);
		}
		if (hasExpr) {
			return new SelectDataSetWithDistinct(dataSet, newExprs, false);
		} else {
			return new SimpleSelectDataSetWithDistinct(dataSet, fieldRefs, targetFields);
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
		 * Each PreRowValueSelfExpr is given the alias and index of the column being built, tying
		 * it to that column of the previous output row.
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
