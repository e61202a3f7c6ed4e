/*
 * Performs a star-shaped hash join in one pass: each left row's join keys are looked up in every
 * in-memory hash table, and the matches are combined into one output row. Output values come from
 * expressions compiled at construction: first the left field expressions against the left row,
 * then each table's select expressions against its looked-up row. A row is dropped when an
 * inner-join table has no match; for a left-join table, the missing row is passed as null to that
 * table's expressions. Closing releases the hash tables.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class StarHashJoinDataSet extends AbstractDataSet {
    private ArrayList<Field> targetFields;
    private Calc[] factCalcs;
    /**
     * Holds one compiled expression array per hash table, in table order, each evaluated against
     * that table's lookup row.
     */
    private ArrayList<Calc[]> lookupCalcs = new ArrayList<>(4);
    private HashTable[] hashTables;
    /**
     * The column index of each table's join key in the left input's row meta, resolved once at
     * construction.
     */
    private int[] joinKeyFieldIndexes;
    /**
     * True means INNER: a left row with no match in that table is skipped; this is the inverse of
     * the builder's includeNotExist.
     */
    private boolean[] unIncludeNotExists;
    
    public StarHashJoinDataSet(AbstractDataSet dataSet, HashJoinDataSetBuilder builder) {
        super("HashJoin", dataSet);

        hashTables = builder.getHashTables();
        String[] joinKeyFields = builder.getJoinKeyFields();

        if (hashTables.length != joinKeyFields.length) {
            throw new AlgoException("hash join key fields count not match hashTables count:" + hashTables.length + "!=" + joinKeyFields.length);
        }
        
        List<Boolean> includeNotExistsList = builder.getIncludeNotExists();
        unIncludeNotExists = new boolean[includeNotExistsList.size()];
        int count = unIncludeNotExists.length;
        for(int i = 0; i < count; i ++)
            unIncludeNotExists[i] = !includeNotExistsList.get(i);
        
        buildMeta(builder);
        
        joinKeyFieldIndexes = new int[joinKeyFields.length];
        int keyCount = joinKeyFields.length;
        for(int i = 0; i < keyCount; i ++) {
            // Key names are looked up in the left input's own row meta, not among aliases
            // introduced by the left field expressions.
            joinKeyFieldIndexes[i] = dataSet.getRowMeta().getFieldIndex(joinKeyFields[i]);
        }
    }
    
    private void buildMeta(HashJoinDataSetBuilder builder) {

        RowMeta factRowType = getInput(0).getRowMeta();
        targetFields = new ArrayList<Field>();
        ExprParser parser = new ExprParser(factRowType);
        
        Expr[] exprs = parser.parse(builder.getLeftFields());
        // Compiled against the input row meta, so the left field expressions can use any input
        // column.
        factCalcs = CalcCompiler.compile(factRowType, exprs);
        Alias[] factAlias = parser.transformAlias(exprs);
        addFieldsFromExprs(targetFields, factRowType, factAlias);

        for (int i = 0; i < hashTables.length; i++) {
            parser = new ExprParser(hashTables[i].getRowMeta());
            Alias[] hashAlias = null;
            String[] selectFields = builder.getHashTableFields(i);
            if (selectFields == null) {
                throw AlgoException.create("HashJoin should select hashTable fields");
            }
            hashAlias = parser.transformAlias(parser.parse(selectFields));
            for (Alias expr : hashAlias) {
                Field field = new Field(expr.getAlias(), expr.getDataType());
                targetFields.add(field);
            }
            
            Calc[] calcs = CalcCompiler.compile(hashTables[i].getRowMeta(), hashAlias);
            lookupCalcs.add(calcs);
        }
        rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
    }

    private void addFieldsFromExprs(ArrayList<Field> targetFields, RowMeta rowType, Alias[] exprs) {
        for (int i = 0; i < exprs.length; i++) {
            Field field = new Field(exprs[i].getAlias(), exprs[i].getDataType());
            targetFields.add(field);
        }
    }
    
    @Override
    public final RowMeta createTargetRowMeta() {
        return rowMeta;
    }

    @Override
    public InnerRowIterator createIterator() {
        checkClosed();
        // Each iterator reads a fresh inner iterator of the input, while the hash tables are
        // shared and only read.
        return new MyIterator(rowMeta, getInput(0).innerIterator(), targetFields);
    }
    
    @Override
    public void realClose() {
        for (HashTable hashTable : hashTables) {
            hashTable.close();
        }
    }
    
    /**
     * Looks ahead one row: currentRow holds the next output row, or null once the input is
     * exhausted.
     */
    private class MyIterator extends InnerRowIterator {
        private RowMeta rowMeta;
        private Iterator<Row> iter;
        private Row currentRow = null;
        private Row[] lrows;
        private int hashTableCount;
        
        public MyIterator(RowMeta rowMeta, Iterator<Row> iterator, ArrayList<Field> targetFields) {
            this.rowMeta = rowMeta;
            this.iter = iterator;
            this.hashTableCount = hashTables.length;
            // Reused for every input row; makeTargetRow copies the values out before the next
            // lookup overwrites them.
            this.lrows = new Row[hashTableCount];
            currentRow = nextRow();
        }
        
        private Row nextRow() {
            if (!iter.hasNext()){
                return null;
            }
            
            // A single-table fast path without the inner loop, using the same skip rule as below.
            if (hashTableCount == 1) {
                do {
                    Row row = iter.next();
                    Object key = row.get(joinKeyFieldIndexes[0]);
                    lrows[0] = ((AbstractHashTable) hashTables[0]).lookup(key);
                    if(lrows[0] != null || !unIncludeNotExists[0]) {
                        return makeTargetRow(row, lrows);
                    }
                } while(iter.hasNext());
                return null;
            }else {
                do {
                    Row row = iter.next();
                    boolean skip = false;
                    // Stops at the first inner-join table without a match; for example, if
                    // left-join table 0 has no match but inner-join table 1 finds one, the row is
                    // kept with lrows[0] null.
                    for (int i=0; i<hashTableCount; i++) {
                        Object key = row.get(joinKeyFieldIndexes[i]);
                        lrows[i] = ((AbstractHashTable) hashTables[i]).lookup(key);
                        if(lrows[i] == null && unIncludeNotExists[i]) {//找不到关联数据
                            skip = true;
                            break;
                        }
                    }
                    
                    if(!skip)
                        return makeTargetRow(row, lrows);
                }while (iter.hasNext());
                
                return null;
            }
        }
       
        /**
         * Values are laid out in rowMeta order: the left field values, then each table's selected
         * values in table order.
         */
        private Row makeTargetRow(Row row, Row[] lrows) {
            ArrayList<Object> list = new ArrayList<Object>();
            for(int i = 0; i < factCalcs.length; i ++) {
                list.add(factCalcs[i].execute(row, null));
            }
            for(int i = 0; i < lrows.length; i ++) {
                Calc[] calcs = lookupCalcs.get(i);
                for(int j = 0; j < calcs.length; j ++) {
                    list.add(calcs[j].execute(lrows[i], null));
                }
            }
            return RowFactory.createRow(rowMeta, list.toArray(new Object[list.size()]));
        }
        
        @Override
        public boolean _hasNext() {
            return currentRow != null;
        }

        @Override
        public Row _next() {
            // Returns the prefetched row and fetches the next one at once, so lookups run one row
            // ahead of the caller.
            Row ret = currentRow;
            currentRow = nextRow();
            return ret;
        }
        
        @Override
        public void remove() {
        }
    }
}
