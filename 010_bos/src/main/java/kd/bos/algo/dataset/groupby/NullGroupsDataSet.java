/*
 * Aggregates an entire input into a single output row whose group columns are typed
 * DataType.NullType and always left null, followed by one column per aggregate. buildMeta compiles
 * the aggregate expressions and picks an aggregator for each function name. createIterator opens
 * the input and returns an iterator that yields exactly one row, built by nextGroup draining the
 * whole input, or no rows when the input is empty.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class NullGroupsDataSet extends AbstractDataSet {
  private GroupbyInfo info;
  private Aggregator[] aggregators;
  private Iterator<Row> iter;
  private Calc[] aggCalcs;
  /**
   * Number of leading null group columns in every output row.
   */
  private int nullGroupCount;

  public NullGroupsDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
    super("SingleGroupBy", dataSet);
    this.info = info;
    buildMeta();
    // Set after buildMeta from the same group list that sized the leading fields.
    nullGroupCount = info.getGroups().length;
  }

  public RowMeta createTargetRowMeta() {
    return rowMeta;
  }

  public InnerRowIterator createIterator() {
    checkClosed();
    AbstractDataSet dataSet = getInput(0);
    iter = dataSet.innerIterator();
    // An empty input yields no row at all, not a row of empty aggregates.
    if (!iter.hasNext()) {
      return InnerRowIterator.EMPTY;
    }
    return new InnerRowIterator() {
      private boolean nexted = false;

      @Override
      public boolean _hasNext() {
        return !nexted;
      }

      @Override
      public Row _next() {
        if (nexted)
          throw new NoSuchElementException();
        // nextGroup drains the whole input held in the outer field iter, so this single call
        // yields the only row.
        Row next = NullGroupsDataSet.this.nextGroup();
        nexted = true;
        return next;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

    };
  }

  private void buildMeta() {
    AbstractDataSet dataSet = getInput(0);
    RowMeta innerRowType = dataSet.getRowMeta();
    ExprParser parser = new ExprParser(innerRowType);
    Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));

    aggCalcs = CalcCompiler.compile(innerRowType, aggAliasExprs);
    ArrayList<Field> targetFields = new ArrayList<Field>();
    // add group's fields
    String[] groupFields = info.getGroups();
    for (int i = 0; i < groupFields.length; i++) {
      // NullType fits because these columns are never given a value.
      Field targetField = new Field(groupFields[i], DataType.NullType);
      targetFields.add(targetField);
    }

    // add agg's fields
    aggregators = new Aggregator[aggAliasExprs.length];
    for (int i = 0; i < aggAliasExprs.length; i++) {
      IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
      // The aggregator is chosen from the function name alone.
      aggregators[i] = Aggregator.getAggregator(aggExpr.getFunc());
      String alias = aggAliasExprs[i].getAlias();
      DataType dataType = aggExpr.getDataType();
      Field targetField = new Field(alias, dataType);
      targetFields.add(targetField);
    }
    rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
  }

  public Row nextGroup() {
    // Each row feeds every aggregator in turn; appendValue returns the new running value, starting
    // from null.
    Object[] aggValues = new Object[aggregators.length];
    while (iter.hasNext()) {
      Row row = iter.next();
      for (int i = 0; i < aggregators.length; i++) {
        Object v = aggCalcs[i].execute(row, null);
        aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
      }
    }
    Row targetRow = makeTargetRow(aggValues);
    return targetRow;
  }

  private Row makeTargetRow(Object[] aggValues) {
    // Group slots come first and stay null, then final aggregate values; with 2 group fields and 3
    // aggregates the array has 5 slots and slots 2 to 4 are filled.
    Object[] values = new Object[nullGroupCount + aggValues.length];
    for (int i = 0; i < aggValues.length; i++) {
      values[i + nullGroupCount] = aggregators[i].getValue(aggValues[i]);
    }
    return RowFactory.createRow(rowMeta, values);
  }

  @Override
  public void realClose() {
  }

}
