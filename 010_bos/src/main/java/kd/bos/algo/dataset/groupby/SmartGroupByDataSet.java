/*
 * Groups input rows by hashing first and falls back to sorting when hashing does not finish.
 * createIterator feeds the input to a LimitedHashGrouper bounded by hashLimit and returns its
 * result directly if the grouper finished and no source rows remain. Otherwise it writes each
 * batch of partial groups into an order store sorted on the group fields, starting new groupers
 * until one reports finished. OrderGrouperIterator then merges adjacent partial rows with equal
 * keys. Output rows hold group fields followed by aggregate fields, which is the layout
 * OrderGrouperIterator expects.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;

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
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class SmartGroupByDataSet extends AbstractDataSet {

	private GroupbyInfo info;

	private String[] groupFields;

	/**
	 * Per-group-field descending flags; defaulted to all false when the info supplies none.
	 */
	private boolean[] descs;

	private Aggregator[] aggregators;

	private Calc[] groupCalcs;

	private Calc[] aggCalcs;

	/**
	 * Sort order for the order store, one item per group field.
	 */
	private OrderItem[] orderItems;

	private Store orderStore;

	/**
	 * Kept so that realClose can close the input.
	 */
	private AbstractDataSet input = null;

	private LimitedHashGrouper limitHashGrouper;

	/**
	 * Read from configuration in the constructor; setHashLimit can override it before
	 * createIterator runs.
	 */
	private int hashLimit = 0;

	public SmartGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
		super("GroupBy", dataSet);
		this.info = info;
		this.groupFields = info.getGroups();
		buildMeta();
		buildOrderItems();
		hashLimit = AlgoConfiguration.GROUPBY_HASH_TRESHOLD.getInt();
	}

	/**
	 * 设置hash算法限制
	 * @param limit
	 */
	public void setHashLimit(int limit) {
		this.hashLimit = limit;
	}

	private void buildOrderItems() {
		// With no group fields, descs and orderItems stay null.
		if (groupFields == null || groupFields.length <= 0) {
			return;
		}
		String[] orderKeys = info.getGroups();
		descs = info.getOrderByDescs();
		if(descs == null){
			descs = new boolean[orderKeys.length];
		}
		orderItems = new OrderItem[orderKeys.length];
		for (int i = 0; i < orderKeys.length; i++) {
			// Passes the negation of the descending flag.
			orderItems[i] = new OrderItem(orderKeys[i], !descs[i]);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see kd.bos.algo.dataset.AbstractDataSet#createTargetRowMeta()
	 */
	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see kd.bos.algo.dataset.AbstractDataSet#createIterator()
	 */
	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		input = getInput(0);
		Iterator<Row> sourceIter = input.innerIterator();
		limitHashGrouper = new LimitedHashGrouper(sourceIter, groupCalcs, descs, aggCalcs, aggregators, rowMeta);
		boolean finished = limitHashGrouper.build(hashLimit);
		// The first hash pass completed and consumed all input, so its result is the final answer.
		if (finished && !sourceIter.hasNext()) {
			detachInputs(true);
			return limitHashGrouper.getIterator(true);
		}
		orderStore = StoreFactory.createOrderStore(rowMeta, orderItems);
		// Partial groups from the first pass go into the sorted store.
		orderStore.write(limitHashGrouper.getIterator(false));
		limitHashGrouper.close();

		do {
			// Each new grouper continues from where sourceIter stopped.
			limitHashGrouper = new LimitedHashGrouper(sourceIter, groupCalcs, descs, aggCalcs, aggregators, rowMeta);
			finished = limitHashGrouper.build(hashLimit);
			orderStore.write(limitHashGrouper.getIterator(false));
			limitHashGrouper.close();
		} while (!finished);

		Iterator<Row> rowIter = orderStore.getRowIterator();
		detachInputs(true);
		// The first groupCalcs.length columns of the stored rows are group keys and the rest are
		// partial aggregates.
		return new OrderGrouperIterator(rowIter, groupCalcs.length, aggregators, rowMeta);
	}

	private void buildMeta() {
		AbstractDataSet dataSet = getInput(0);
		RowMeta innerRowType = dataSet.getRowMeta();
		ExprParser parser = new ExprParser(innerRowType);

		// 聚集字段可以重复
		Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));
		aggCalcs = new Calc[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			// Compiled one expression at a time, so that aggCalcs[i] matches aggregators[i].
			aggCalcs[i] = CalcCompiler.compile(innerRowType, aggAliasExprs[i]);
		}

		ArrayList<Field> targetFields = new ArrayList<Field>();
		// Group fields come first, so output column i is group field i.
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

		// Aggregate fields follow the group fields in expression order.
		aggregators = new Aggregator[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
			aggregators[i] = AggregatorUtils.getAggregator(aggExpr);
			// 获取到字段的别名
			String alias = aggAliasExprs[i].getAlias();
			DataType dataType = aggExpr.getDataType();
			Field targetField = new Field(alias, dataType);
			targetFields.add(targetField);
		}
		rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}

	/* (non-Javadoc)
	 * @see kd.bos.algo.dataset.AbstractDataSet#realClose()
	 */
	@Override
	public void realClose() {
		// Either may be null if createIterator never ran or returned from the hash path before the
		// store was created.
		if (orderStore != null) {
			orderStore.close();
		}
		if (input != null) {
			input.close();
		}
	}

}
