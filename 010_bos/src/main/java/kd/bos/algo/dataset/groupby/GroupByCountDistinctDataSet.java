/*
 * Computes group-by results that include a count-distinct aggregate, using one of two strategies.
 * With the "order" policy, or when forced, every input row is written to a store sorted by the
 * group keys and then by the distinct fields. OrderCountDistinctIterator then counts the changes
 * in that sorted stream. Otherwise a hash grouper takes rows up to a configured limit. If it takes
 * every row, its result is returned directly. If not, the remaining rows are sorted into a store
 * and merged with the hash map's entries. Only the first count-distinct aggregate drives the
 * sorting.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.sql.tree.calc.CountDistinctCalc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

class GroupByCountDistinctDataSet extends AbstractDataSet {

	private GroupbyInfo info;

	private String[] groupFields;

	private boolean forceOrderByPolicy;

	private boolean[] descs;

	private Aggregator[] aggregators;

	private Calc[] groupCalcs;

	private Calc[] aggCalcs;
	
	private OrderItem[] orderItems;

	private Store orderStore;

	private AbstractDataSet input = null;
	
	private int hashLimit = 0;
	
	private boolean groupIsAllNulls;
	
	/**
	 * Read once, when the data set is built. Any value other than "order" chooses the hash
	 * strategy, unless forceOrderByPolicy is set.
	 */
	private String policy = AlgoConfiguration.COUNTDISTINCT_POLICY.getString();

	public GroupByCountDistinctDataSet(AbstractDataSet dataSet, GroupbyInfo info, boolean forceOrderByPolicy) {
		super("GroupBy", dataSet);
		this.info = info;
		this.groupFields = info.getGroups();
		this.forceOrderByPolicy = forceOrderByPolicy;
		// buildMeta runs first because it sets groupCalcs, aggCalcs, aggregators and the output
		// row meta that later steps use.
		buildMeta();
		buildOrderItems();
		// When there are no groups, the flag keeps its default of false.
		if(info.getGroups() != null) {
			groupIsAllNulls = groupIsAllNulls();
		}
		hashLimit = AlgoConfiguration.GROUPBY_HASH_TRESHOLD.getInt();
	}

	private void buildOrderItems() {

		if (this.groupFields != null && this.groupFields.length > 0) {
			String[] orderKeys = info.getGroups();
			this.descs = info.getOrderByDescs();
			// With no sort directions given, the new array is all false, so every key gets true,
			// the negation of "descending".
			if (this.descs == null) {
				this.descs = new boolean[orderKeys.length];
			}
			orderItems = new OrderItem[orderKeys.length];
			for (int i = 0; i < orderKeys.length; i++) {
				orderItems[i] = new OrderItem(orderKeys[i], !(descs[i]));
			}
		}
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		
		if ("order".equals(policy)||forceOrderByPolicy) {
			// 使用排序来实现 countDistinct：根据distinct条件将原数据先排序存储，再获取有效数目
			checkClosed();
			this.input = getInput(0);
			final List<Calc> countDistinctCalcs = getCountDistinctCalc(this.aggCalcs);
			// Requires at least one count-distinct aggregate, because get(0) is used.
			final CountDistinctCalc calc = (CountDistinctCalc) countDistinctCalcs.get(0);
			final int[] distinctFieldIndices = calc.getDistinctFieldIndices();
			// For example, groups [a, b] and distinct field index 3 give the sort keys a, b and
			// then the name of input field 3.
			orderItems = rebuildOrderItems(calc.getDistinctFieldIndices());
			orderStore = StoreFactory.createOrderStore(input.getRowMeta(), orderItems);
			// The whole input is consumed into the store before the inputs are detached.
			orderStore.write(this.input.innerIterator());
			
			detachInputs(false);

			return new OrderCountDistinctIterator(orderStore.getRowIterator(), this.groupCalcs, this.aggCalcs, this.aggregators, rowMeta, distinctFieldIndices, groupIsAllNulls);
		}
		
		checkClosed();
		this.input = getInput(0);
		final Iterator<Row> sourceIter = this.input.innerIterator();
		 
		final FunctionParam param = new FunctionParam(this.groupCalcs, this.aggCalcs, this.aggregators, this.descs);
		LimitedHashCountDistinctGrouper countDistinctGrouper = new LimitedHashCountDistinctGrouper(sourceIter, param, rowMeta,groupIsAllNulls);
		// build returns whether the grouper finished within hashLimit. The source is also checked,
		// because it may still have rows that the grouper did not take.
		boolean finished = countDistinctGrouper.build(hashLimit);
		if(finished && !sourceIter.hasNext()){
			detachInputs(true);
			return countDistinctGrouper.getIterator(true);
		} else {
			List<Calc> countDistinctCalcs = getCountDistinctCalc(aggCalcs);
			// The hash results so far and the rest of the same source iterator are combined in one
			// merged iterator.
			return this.handleOneCountDistinct(countDistinctGrouper.getMapIter(true), countDistinctCalcs, sourceIter, param);
		}
	}

	//只处理第一个countDistinct，两个或多个countDistinct不支持
	private MergedCountDistinctIterator handleOneCountDistinct(Iterator<Map.Entry<ArrayKey, Object[]>> mapIterator, List<Calc> countDistinctCalcs,
			Iterator<Row> sourceIter, FunctionParam param) {
		CountDistinctCalc calc = (CountDistinctCalc) countDistinctCalcs.get(0);
		this.orderItems = rebuildOrderItems(calc.getDistinctFieldIndices());
		orderStore = StoreFactory.createOrderStore(input.getRowMeta(), orderItems);
		// Only the rows the grouper did not consume are written here. The groups already built by
		// hashing come in through groupParam.
		orderStore.write(sourceIter);
		Iterator<Row> rowIter = orderStore.getRowIterator();
		detachInputs(true);
		GroupParam groupParam = new GroupParam(mapIterator, calc.getDistinctFieldIndices(),groupIsAllNulls);
		MergedCountDistinctIterator iter = new MergedCountDistinctIterator(rowIter, param, rowMeta,groupParam);
		return iter;
	}

	private List<Calc> getCountDistinctCalc(Calc[] aggCalcs) {
		List<Calc> list = new ArrayList<Calc>(4);
		for (Calc calc : aggCalcs) {
			if (calc instanceof CountDistinctCalc) {
				list.add(calc);
			}
		}
		return list;
	}

	private OrderItem[] rebuildOrderItems(int[] distinctFieldIndices) {
		int orderLength = 0;
		// When every group field has NullType, the group keys are left out, so the sort is by the
		// distinct fields alone.
		if(orderItems != null&&!groupIsAllNulls) {
			orderLength = orderItems.length;
		}
		
		OrderItem[] newOrderItems = new OrderItem[orderLength + distinctFieldIndices.length];
		if(orderItems != null&&!groupIsAllNulls) {
			for(int i = 0; i < this.orderItems.length; ++i) {
				newOrderItems[i] = this.orderItems[i];
			}
		}
		

		RowMeta rowMeta = this.getInput(0).getRowMeta();
		for(int i = 0; i < distinctFieldIndices.length; ++i) {
			// Each distinct field is sorted with the flag true and is found by name in the input
			// row meta.
			newOrderItems[i + orderLength] = new OrderItem(rowMeta.getField(distinctFieldIndices[i]).getName(), true);
		}

		return newOrderItems;
	}


	private void buildMeta() {
		AbstractDataSet dataSet = getInput(0);
		RowMeta innerRowType = dataSet.getRowMeta();
		ExprParser parser = new ExprParser(innerRowType);
		// Aggregate expressions are resolved and aliased against the input row meta. The alias
		// names become the output column names.
		Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));
		aggCalcs = new Calc[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			aggCalcs[i] = CalcCompiler.compile(innerRowType, aggAliasExprs[i]);
		}
		// The output columns are the group fields first, each under its alias and expression type,
		// followed by one column per aggregate.
		ArrayList<Field> targetFields = new ArrayList<Field>();
		if (groupFields != null && groupFields.length > 0) {
			Alias[] groupExprs = new Alias[groupFields.length];
			groupCalcs = new Calc[groupFields.length];
			for (int i = 0; i < groupFields.length; i++) {
				Expr expr = parser.parse(groupFields[i]);
				groupCalcs[i] = CalcCompiler.compile(innerRowType, expr);
				groupExprs[i] = parser.transformAlias(expr);
				Field targetField = new Field(groupExprs[i].getAlias(), expr.getDataType());
				targetFields.add(targetField);
			}
		}
		aggregators = new Aggregator[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
			aggregators[i] = AggregatorUtils.getAggregator(aggExpr);
			String alias = aggAliasExprs[i].getAlias();
			DataType dataType = aggExpr.getDataType();
			Field targetField = new Field(alias, dataType);
			targetFields.add(targetField);
		}
		this.rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}
	
	/**
	 * Returns true only if every group field's type in the input is NullType. An empty group array
	 * also gives true.
	 */
	private boolean groupIsAllNulls() {
		String[] orderKeys = this.info.getGroups();
        RowMeta rowMeta = this.getInput(0).getRowMeta();
        
        for (int i = 0; i < orderKeys.length; ++i) {
        	DataType dataType = rowMeta.getField(orderKeys[i]).getDataType();
        	if(!(dataType instanceof NullType)){
        		return false;
        	}
        }
        
		return true;
	}

	/**
	 * Closes only what createIterator set, which is the sort store and the input.
	 */
	@Override
	public void realClose() {
		if (orderStore != null)
			orderStore.close();
		if(input != null)
			input.close();

	}

}
