/*
 * The single-SELECT node, with every clause as a public field; clauses that were not written stay
 * null or empty. Its clone copies the select and group-by lists, so changing one query's list does
 * not reach the other, while the clause objects inside stay shared.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One SELECT; distinct is 1 for DISTINCT, 0 otherwise.
 */
public class SqlSelect extends SqlSelectBase {
	private static final long serialVersionUID = 1L;

	public int distinct;
	public List selectList = new ArrayList();
	public SqlSelectInto into;
	public SqlTableSourceBase tableSource;
	public SqlExpr condition;
	public List groupBy = new ArrayList();
	public boolean hasWithRollUp;
	public SqlExpr having;
	public SqlSelectLimit limit;
	public HierarchicalQueryClause hierarchicalQueryClause;
	public Map selectItemAliasMap;
	private Map optionMap;

	/** The OPTION (...) settings of the query, or null when it has none. */
	public Map getOptionMapDirect() {
		return optionMap;
	}

	/**
	 * Creates an insertion-ordered map on first call, so options keep the order they were added
	 * in. Use getOptionMapDirect to test for options without creating a map.
	 */
	public Map getOptionMap() {
		if (optionMap == null) {
			optionMap = new LinkedHashMap();
		}
		return optionMap;
	}

	@Override
	public Object clone() {
		// optionMap and selectItemAliasMap are not copied, so a clone shares them with the
		// original.
		SqlSelect copy = (SqlSelect) super.clone();
		copy.selectList = new ArrayList(selectList);
		copy.groupBy = new ArrayList(groupBy);
		return copy;
	}
}
