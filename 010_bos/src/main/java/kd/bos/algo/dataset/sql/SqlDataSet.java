/*
 * Runs a single SQL SELECT over an input data set by turning it into chained data set operations.
 * build parses the statement and applies, in order: WHERE as a filter, then GROUP BY or a plain
 * select, then HAVING as a filter over the grouped output, then ORDER BY and LIMIT. The last data
 * set becomes innerDataSet, and row meta, iteration and closing are delegated to it. While
 * grouping, the group fields and the output names in selects are shared by buildGroupBy,
 * buildSingleGroupBy and the addGroupSelect methods, and they decide whether a final reordering
 * select is needed.
 */
package kd.bos.algo.dataset.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.util.Aggregator;

public class SqlDataSet extends AbstractDataSet {

	private String sql;
	private String[] groupFields;
	/**
	 * Output column names in select-list order, filled as grouped or aggregate items are added. It
	 * feeds the select applied after grouping.
	 */
	private ArrayList<String> selects = new ArrayList<String>();
	/**
	 * Set when a plain group field is selected after an aggregate, which always forces the final
	 * select.
	 */
	private boolean hasSimpleFieldAfterAggField = false;

	private DataSet innerDataSet;
	private SqlHint hint;

	public SqlDataSet(AbstractDataSet dataset, String sql, SqlHint hint) {
		super("sql", dataset);
		this.sql = sql;
		this.hint = hint;
		// The whole operation chain is built in the constructor, so a bad statement fails here.
		build(dataset);
	}

	private void build(DataSet dataset) {
		SqlParser parser = new SqlParser();
		kd.bos.algo.sql.tree.Statement stmt = parser.parseStatement(sql);
		kd.bos.algo.sql.tree.Query query = (kd.bos.algo.sql.tree.Query) stmt;
		kd.bos.algo.sql.tree.QueryBody queryBody = query.getQueryBody();
		if (!(queryBody instanceof kd.bos.algo.sql.tree.QuerySpecification)) {
			throw new AlgoException("Illegal sql query statment:" + sql);
		}
		kd.bos.algo.sql.tree.QuerySpecification qs = (kd.bos.algo.sql.tree.QuerySpecification) queryBody;

		Optional<kd.bos.algo.sql.tree.Expr> opt = qs.getWhere();
		if (opt.isPresent()) {
			// WHERE is applied to the input rows before grouping, using the expression's text.
			dataset = dataset.filter(opt.get().toString());
		}

		Optional<kd.bos.algo.sql.tree.GroupBy> optGrp = qs.getGroupBy();
		if (optGrp.isPresent()) {
			dataset = buildGroupBy(dataset, optGrp.get(), qs);
		} else {
			dataset = buildSelect(dataset, qs);

		}
		Optional<kd.bos.algo.sql.tree.Expr> optHaving = qs.getHaving();
		if (optHaving.isPresent()) {
			// HAVING is applied after grouping, so it sees the grouped output columns.
			dataset = buildHaving(dataset, optHaving.get());
		}
		Optional<kd.bos.algo.sql.tree.OrderBy> optOrderBy = qs.getOrderBy();
		if (optOrderBy.isPresent()) {
			dataset = buildOrderBy(dataset, optOrderBy.get());
		}
		Optional<kd.bos.algo.sql.tree.Limit> optLimit = qs.getLimit();
		if (optLimit.isPresent()) {
			// LIMIT runs last, after ordering.
			dataset = dataset.limit(optLimit.get().getStart(), optLimit.get().getLength());
		}
		this.innerDataSet = dataset;
	}

	private DataSet buildHaving(DataSet dataset, kd.bos.algo.sql.tree.Expr expr) {
		// Filters with the parsed expression itself rather than its text, which needs an
		// AbstractDataSet.
		return ((AbstractDataSet) dataset).filter(expr);
	}

	private DataSet buildOrderBy(DataSet dataset, kd.bos.algo.sql.tree.OrderBy orderBy) {
		List<kd.bos.algo.sql.tree.SortItem> list = orderBy.getSortItems();
		int len = list.size();
		String[] orders = new String[len];
		for (int i = 0; i < len; i++) {
			// Each sort item is passed on as its SQL text.
			orders[i] = list.get(i).sql();
		}
		return dataset.orderBy(orders);
	}

	private DataSet buildSelect(DataSet dataset, kd.bos.algo.sql.tree.QuerySpecification qs) {
		kd.bos.algo.sql.tree.Select select = qs.getSelect();
		List<kd.bos.algo.sql.tree.SelectItem> items = select.getSelectItems();
		boolean hasAgg = false;
		boolean hasAttribute = false;
		boolean hasAll = false;
		// Classifies the select list: an aggregate call sets hasAgg, a bare column sets
		// hasAttribute, and other expressions set neither.
		for (kd.bos.algo.sql.tree.SelectItem item : items) {
			if (item instanceof kd.bos.algo.sql.tree.AllColumns) {
				hasAll = true;
				continue;
			}
			kd.bos.algo.sql.tree.SingleColumn column = (kd.bos.algo.sql.tree.SingleColumn) item;
			kd.bos.algo.sql.tree.Expr expr = column.getExpression();
			if (expr instanceof kd.bos.algo.sql.tree.UnresolvedFuncall) {
				kd.bos.algo.sql.tree.UnresolvedFuncall funcall = (kd.bos.algo.sql.tree.UnresolvedFuncall) expr;
				String funcName = funcall.getName();
				if (isAggregator(funcName)) {
					hasAgg = true;
				}
			} else if (expr instanceof kd.bos.algo.sql.tree.UnresolvedAttribute) {
				hasAttribute = true;
			}
		}

		// With an aggregate and no GROUP BY, the whole input is aggregated, so '*' and bare
		// columns are rejected; "select sum(a), b" throws.
		if (hasAgg) {
			if (hasAll) {
				throw new AlgoException("Illegal '*' in aggregation statement, sql is: " + sql);
			}
			if (hasAttribute) {
				throw new AlgoException(
						"Only aggregator expressions supported in aggregation statement, sql is: " + sql);
			}
			return buildSingleGroupBy(dataset, qs);
		} else {
			return buildSimpleSelect(dataset, qs);
		}

	}

	private DataSet buildSimpleSelect(DataSet dataset, kd.bos.algo.sql.tree.QuerySpecification qs) {
		kd.bos.algo.sql.tree.Select select = qs.getSelect();
		List<kd.bos.algo.sql.tree.SelectItem> items = select.getSelectItems();
		// A local list: the selects field is not touched on this path.
		ArrayList<String> selects = new ArrayList<String>();
		HashSet<String> set = new HashSet<String>();
		for (kd.bos.algo.sql.tree.SelectItem item : items) {
			if (item instanceof kd.bos.algo.sql.tree.AllColumns) {
				for (String field : dataset.getRowMeta().getFieldNames()) {
					// Only '*' expansions go into the set, so "select *, *" throws on the first
					// repeated name, while explicitly listed columns are not checked.
					if (!set.add(field)) {
						throw new AlgoException("Duplicated field: " + field + ", sql is: " + sql);
					}
					selects.add(field);
				}
			} else {
				kd.bos.algo.sql.tree.SingleColumn column = (kd.bos.algo.sql.tree.SingleColumn) item;
				selects.add(column.toString());
			}
		}
		return dataset.select(select.isDistinct(), selects.toArray(new String[selects.size()]));
	}

	private DataSet buildSingleGroupBy(DataSet dataset, kd.bos.algo.sql.tree.QuerySpecification qs) {
		// Passes no group fields, because this path only serves aggregate selects without GROUP
		// BY.
		GroupbyDataSet gds = dataset.groupBy(null);
		kd.bos.algo.sql.tree.Select select = qs.getSelect();
		List<kd.bos.algo.sql.tree.SelectItem> items = select.getSelectItems();
		boolean hasNotAggField = false;
		for (kd.bos.algo.sql.tree.SelectItem item : items) {
			if (item instanceof kd.bos.algo.sql.tree.AllColumns) {
				throw new AlgoException("Not support * in group by statement: " + sql);
			} else {
				kd.bos.algo.sql.tree.SingleColumn column = (kd.bos.algo.sql.tree.SingleColumn) item;
				kd.bos.algo.sql.tree.Expr expr = column.getExpression();
				if (expr instanceof kd.bos.algo.sql.tree.UnresolvedFuncall) {
					kd.bos.algo.sql.tree.UnresolvedFuncall funcall = (kd.bos.algo.sql.tree.UnresolvedFuncall) expr;
					String funcName = funcall.getName();
					String[] fields = funcall.getArguments();
					String child2 = null;
					// A literal second argument is passed on as child2, which group_concat takes
					// as an extra parameter. Any other kind of second argument leaves child2 null.
					if (funcall.getChildrenCount() > 1) {
						Expr child = funcall.getChild(1);
						if (child instanceof Literal) {
							Literal child1 = (Literal) child;
							child2 = child1.getValue().toString();
						}
					}
					gds = addGroupSelect(dataset, gds, funcName, fields, column.getAlias().orElse(null), child2,
							funcall.isDistinct());
				} else {
					// Items that are not function calls are evaluated only by the select applied
					// after finish, over the aggregated columns.
					selects.add(column.sql());
					hasNotAggField = true;
				}
			}
		}
		DataSet result = gds.finish();
		if (hasNotAggField) {
			result = result.select(select.isDistinct(), selects.toArray(new String[selects.size()]));
		}
		return result;
	}

	private boolean isAggregator(String funcName) {
		// Functions registered in the hint take priority over the built-in aggregator names.
		if (hint.getAggFunction(funcName) != null) {
			return true;
		}
		return Aggregator.isAggregator(funcName);
	}

	private DataSet buildGroupBy(DataSet dataset, kd.bos.algo.sql.tree.GroupBy groupBy,
			kd.bos.algo.sql.tree.QuerySpecification qs) {
		// Only the first grouping element is read.
		kd.bos.algo.sql.tree.GroupingElement ge = groupBy.getGroupingElements().get(0);
		groupFields = new String[ge.getChildren().size()];
		for (int i = 0; i < groupFields.length; i++) {
			groupFields[i] = ge.getChildren().get(i).toString();
		}
		GroupbyDataSet gds = dataset.groupBy(groupFields);

		kd.bos.algo.sql.tree.Select select = qs.getSelect();
		List<kd.bos.algo.sql.tree.SelectItem> items = select.getSelectItems();
		boolean hasUnresolvedFuncall = false;
		boolean hasOtherExpr = false;
		for (kd.bos.algo.sql.tree.SelectItem item : items) {
			if (item instanceof kd.bos.algo.sql.tree.AllColumns) {
				throw new AlgoException("Not support * in group by statement: " + sql);
			} else {
				kd.bos.algo.sql.tree.SingleColumn column = (kd.bos.algo.sql.tree.SingleColumn) item;
				kd.bos.algo.sql.tree.Expr expr = column.getExpression();
				if (expr instanceof kd.bos.algo.sql.tree.UnresolvedFuncall) {
					// Every function call here is treated as an aggregate, and addGroupSelect
					// throws for names it does not know.
					hasUnresolvedFuncall = true;
					kd.bos.algo.sql.tree.UnresolvedFuncall funcall = (kd.bos.algo.sql.tree.UnresolvedFuncall) expr;
					String funcName = funcall.getName();
					String[] fields = funcall.getArguments();
					String child2 = null;
					if (funcall.getChildrenCount() > 1) {
						Expr child = funcall.getChild(1);
						if (child instanceof Literal) {
							Literal child1 = (Literal) child;
							child2 = child1.getValue().toString();
						}
					}
					gds = addGroupSelect(dataset, gds, funcName, fields, column.getAlias().orElse(null), child2,
							funcall.isDistinct());
				} else if (expr instanceof kd.bos.algo.sql.tree.UnresolvedAttribute) {
					if (hasUnresolvedFuncall) {
						this.hasSimpleFieldAfterAggField = true;
					}
					String field = ((kd.bos.algo.sql.tree.UnresolvedAttribute) expr).sql();
					gds = addGroupSelect(dataset, gds, field, column.getAlias().orElse(null));
				} else {
					// Other expressions are kept as text and force the final select.
					selects.add(column.sql());
					hasOtherExpr = true;
				}
			}
		}
		/*
		 * An extra select is needed when the select list does not match the group fields in order.
		 */
		DataSet result = gds.finish();
		if (hasOtherExpr || notEqualsSelect()) {
			result = result.select(select.isDistinct(), selects.toArray(new String[selects.size()]));
		}
		return result;
	}

	private boolean notEqualsSelect() {
		if (hasSimpleFieldAfterAggField) {
			return true;
		}
		for (int i = 0; i < groupFields.length; i++) {
			// A case-sensitive check by position. With GROUP BY a,b, "select a,b,sum(c)" gives
			// selects [a,b,c] and returns false. "select b,a,sum(c)" compares a with b and returns
			// true. An alias on a group field, or fewer selected names than group fields, also
			// returns true.
			if (i >= selects.size() || !groupFields[i].equals(selects.get(i))) {
				return true;
			}
		}
		return false;
	}

	private GroupbyDataSet addGroupSelect(DataSet dataset, GroupbyDataSet gds, String field, String alias) {
		try {
			// Confirms that the field exists in the input, adding the SQL text to the error if it
			// does not.
			dataset.getRowMeta().getField(field);
		} catch (AlgoException e) {
			throw new AlgoException(e, e.getMessage() + ", sql is " + sql);
		}
		boolean found = false;
		for (int i = 0; i < groupFields.length; i++) {
			// Group field names match case-insensitively here, unlike the comparison in
			// notEqualsSelect.
			if (groupFields[i].equalsIgnoreCase(field)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new AlgoException("Select field '" + field + "' is illegal or not in group by fields, sql is " + sql);
		}
		// The grouped data set itself is unchanged; only the output name is recorded.
		selects.add(alias == null ? field : alias);
		return gds;
	}

	private String buildExpr(String[] fields) {
		// Joins names with commas, so [a, b] gives "a,b".
		StringBuilder expr = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			expr.append(fields[i]);
			if (i < fields.length - 1) {
				expr.append(",");
			}
		}
		return expr.toString();
	}

	private GroupbyDataSet addGroupSelect(DataSet dataset, GroupbyDataSet gds, String funcName, String[] fields,
			String alias, String child2, boolean isDistinct) {
		if (funcName.equalsIgnoreCase("count")) {
			if (isDistinct) {
				if (alias != null) {
					gds = gds.countDistinct(fields, alias);
				} else {
					gds = gds.countDistinct(fields);
				}
				// Without an alias, a distinct count over several fields is named "countdistinct"
				// and one over a single field takes that field's name. count returns early so that
				// the name is not recorded a second time below.
				selects.add(alias == null ? (fields.length > 1 ? "countdistinct" : fields[0]) : alias);
				return gds;
			}
			if (alias != null) {
				gds = gds.count(alias);
			} else {
				gds = gds.count();
			}
			selects.add(alias == null ? "count" : alias);
			return gds;
		} else if (funcName.equalsIgnoreCase("sum")) {
			if (alias != null) {
				gds = gds.sum(fields[0], alias);
			} else {
				gds = gds.sum(fields[0]);
			}
		} else if (funcName.equalsIgnoreCase("max")) {
			if (alias != null) {
				gds = gds.max(fields[0], alias);
			} else {
				gds = gds.max(fields[0]);
			}
		} else if (funcName.equalsIgnoreCase("min")) {
			if (alias != null) {
				gds = gds.min(fields[0], alias);
			} else {
				gds = gds.min(fields[0]);
			}
		} else if (funcName.equalsIgnoreCase("avg")) {
			if (alias != null) {
				gds = gds.avg(fields[0], alias);
			} else {
				gds = gds.avg(fields[0]);
			}
		} else if (funcName.equalsIgnoreCase("group_concat")) {
			if (alias != null) {
				gds = gds.groupConcat(fields[0], alias, child2);
			} else {
				gds = gds.groupConcat(fields[0], null, child2);
			}
		} else if (funcName.equalsIgnoreCase("countdistinct")) {
			if (alias != null) {
				gds = gds.countDistinct(fields, alias);
			} else {
				gds = gds.countDistinct(fields);
			}
		} else if (hint.containsAggFunction(funcName)) {
			if (alias != null) {
				gds = gds.agg(hint.getAggFunction(funcName), fields[0], alias);
			} else {
				// With no alias, a hint-registered aggregate is named after its first argument.
				gds = gds.agg(hint.getAggFunction(funcName), fields[0], fields[0]);
			}
		} else {
			// Names that are neither built in nor registered in the hint fail here.
			throw new AlgoException("Not support aggregate function: " + funcName);
		}
		// Records the alias, or else the first argument, so sum(amount) records "amount".
		selects.add(alias == null ? fields[0] : alias);
		return gds;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return innerDataSet.getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		// Iterates the last data set of the chain built by build, which must be an
		// AbstractDataSet.
		return ((AbstractDataSet) innerDataSet).innerIterator();
	}

	@Override
	public void realClose() {
		// Closes the last data set of the chain assigned in build.
		if (innerDataSet != null) {
			innerDataSet.close();
		}
	}

}
