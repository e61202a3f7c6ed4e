/*
 * Groups an input by sorting it first: the whole input is written into an order store sorted on
 * the group fields, then OrderBasedGroupByIterator walks the sorted rows and emits one row per run
 * of equal group keys. buildMeta compiles one Calc per group field and per aggregate and lays out
 * output rows as group columns followed by aggregate columns; buildOrderItems turns the same group
 * names into sort items. The store and input are kept in fields after createIterator so realClose
 * can close them.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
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

public class OrderBasedGroupByDataSet extends AbstractDataSet {

  private GroupbyInfo info;
  private String[] groupFields;
  private Aggregator[] aggregators;
  private Calc[] groupCalcs;
  private Calc[] aggCalcs;
  private OrderItem[] orderItems;
  private Store orderStore;

  /**
   * Set by createIterator and closed in realClose.
   */
  private AbstractDataSet input = null;

  public OrderBasedGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
    super("GroupBy", dataSet);
    this.info = info;
    this.groupFields = info.getGroups();
    buildMeta();
    buildOrderItems();
  }

  /**
   * Builds no sort items when there are no group fields, leaving orderItems null.
   */
  private void buildOrderItems() {
    if (groupFields != null && groupFields.length > 0) {
      String[] orderKeys = info.getGroups();
      boolean[] descs = info.getOrderByDescs();
      orderItems = new OrderItem[orderKeys.length];
      for (int i = 0; i < orderKeys.length; i++) {
        // The flag passed is true when no desc flags are given, otherwise the inverse of descs[i];
        // a non-null descs needs an entry for each group field.
        orderItems[i] = new OrderItem(orderKeys[i], descs == null ? true : !descs[i]);
      }
    }
  }

  public RowMeta createTargetRowMeta() {
    return rowMeta;
  }

  @Override
  public InnerRowIterator createIterator() {
    checkClosed();
    input = getInput(0);
    // Sorting makes equal group keys adjacent, which the iterator needs because it merges only
    // neighbouring rows with the same key.
    orderStore = StoreFactory.createOrderStore(input.getRowMeta(), orderItems);
    // The whole input is read into the store here, before any group row is produced.
    orderStore.write(input.innerIterator());
    detachInputs(false);
    return new OrderBasedGroupByIterator(orderStore.getRowIterator(), groupCalcs, aggCalcs, aggregators, rowMeta);
  }

  private void buildMeta() {
    AbstractDataSet dataSet = getInput(0);
    RowMeta innerRowType = dataSet.getRowMeta();
    ExprParser parser = new ExprParser(innerRowType);
    Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));

    aggCalcs = new Calc[aggAliasExprs.length];
    for (int i = 0; i < aggAliasExprs.length; i++) {
      aggCalcs[i] = CalcCompiler.compile(innerRowType, aggAliasExprs[i]);
    }

    ArrayList<Field> targetFields = new ArrayList<Field>();

    // add group's fields
    if (groupFields != null && groupFields.length > 0) {
      Alias[] groupExprs = new Alias[groupFields.length];
      groupCalcs = new Calc[groupFields.length];
      for (int i = 0; i < groupFields.length; i++) {
        // Each group name is parsed as an expression, so its output field takes that expression's
        // alias and data type.
        Expr expr = parser.parse(groupFields[i]);
        groupCalcs[i] = CalcCompiler.compile(innerRowType, expr);
        groupExprs[i] = parser.transformAlias(expr);
        Field targetField = new Field(groupExprs[i].getAlias(), expr.getDataType());
        targetFields.add(targetField);
      }
    }

    // add agg's fields
    aggregators = new Aggregator[aggAliasExprs.length];
    for (int i = 0; i < aggAliasExprs.length; i++) {
      IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
      // The aggregator is picked from the whole aggregate expression through AggregatorUtils.
      aggregators[i] = AggregatorUtils.getAggregator(aggExpr);
      String alias = aggAliasExprs[i].getAlias();
      DataType dataType = aggExpr.getDataType();
      Field targetField = new Field(alias, dataType);
      targetFields.add(targetField);
    }
    // Output rows hold group columns in declared order, then aggregates in declared order;
    // GroupByRow is built against this meta.
    rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
  }

  @Override
  public void realClose() {
    if (orderStore != null) {
      orderStore.close();
    }
    if (input != null) {
      input.close();
    }
  }

}
