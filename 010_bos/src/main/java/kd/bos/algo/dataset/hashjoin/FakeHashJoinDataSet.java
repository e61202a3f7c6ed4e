/*
 * Runs a multi-table hash join entirely with ordinary DataSet joins, and is used when no hash
 * table fits in memory. The constructor pairs hash tables with left join keys and builds the
 * output row meta from the left field expressions followed by each table's selected fields.
 * Iteration joins the left input with one table at a time, then selects only the left fields and
 * the added right columns. Closing releases every hash table and the last joined data set.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;

public class FakeHashJoinDataSet extends AbstractDataSet {
    /**
     * Output columns: the left field aliases first, then each hash table's selected aliases in
     * table order.
     */
    private ArrayList<Field> targetFields;
    private HashTable[] hashTables;
    private String[] joinKeyFields;
    /**
     * Per-table flag in the same order as hashTables: true gives a LEFT join, false an INNER join.
     */
    private List<Boolean> includeNotExists;
    private HashJoinDataSetBuilder builder;
    private DataSet mainDataSet = null;
    
    public FakeHashJoinDataSet(AbstractDataSet dataSet, HashJoinDataSetBuilder builder) {
        super("HashJoin", dataSet);
        this.builder = builder;

        if (builder.getHashTables().length != builder.getJoinKeyFields().length) {
            throw new AlgoException("hash join key fields count not match hashTables count:" + builder.getHashTables().length + "!=" + builder.getJoinKeyFields().length);
        }
        hashTables = builder.getHashTables();
        joinKeyFields = builder.getJoinKeyFields();
        includeNotExists = builder.getIncludeNotExists();
        buildMeta(builder);
    }
    
    /**
     * Output types come from parsing each expression against its own source row meta, so a table
     * added with null select fields fails here at construction.
     */
    private void buildMeta(HashJoinDataSetBuilder builder) {

        RowMeta factRowType = getInput(0).getRowMeta();
        HashTable[] hashTables = builder.getHashTables();
        targetFields = new ArrayList<Field>();
        ExprParser parser = new ExprParser(factRowType);
        
        Expr[] exprs = parser.parse(builder.getLeftFields());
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
        // Each call restarts the chain from the raw input and replaces any earlier chain held in
        // mainDataSet.
        this.mainDataSet = getInput(0);
        // Collects the names to keep at the end: the left field expressions, then each table's
        // added column aliases as joinTable appends them.
        ArrayList<String> resultFields = new ArrayList<String>();
        for (String field : builder.getLeftFields()) {
            resultFields.add(field);
        }
        for (int i = 0; i < hashTables.length; i++) {
            mainDataSet = joinTable(mainDataSet, i, resultFields);
        }
        mainDataSet = mainDataSet.select(resultFields.toArray(new String[0]));
        return InnerRowIterator.wrapper(mainDataSet);
    }

    /**
     * Joins one hash table's rows onto the current chain, matching this table's left key to the
     * table's own key column, and carries all current columns forward so later joins can still
     * reach their keys.
     */
    private DataSet joinTable(DataSet mainDataSet, int index, ArrayList<String> resultFields) {
        AbstractHashTable hashTable = (AbstractHashTable)hashTables[index];
        DataSet ds = hashTable.toDataSet();
        String rightKeyField = hashTable.getKeyField();
        String[] rightFields = builder.getHashTableFields(index);
        
        JoinDataSet joinDataSet = mainDataSet.join(ds, includeNotExists.get(index) ? JoinType.LEFT : JoinType.INNER);
        joinDataSet.on(joinKeyFields[index], rightKeyField);
        String[] leftFields = getLeftFields(mainDataSet);
        joinDataSet.select(leftFields, rightFields);
        
        DataSet result = joinDataSet.finish();
        
        // 记录本次关联新增的右侧列
        RowMeta rowMeta = result.getRowMeta();
        // Right columns follow the left ones; for example, 5 left columns and 2 selected right
        // fields give a 7-column result, so the aliases at positions 5 and 6 are added.
        for (int i = leftFields.length; i < rowMeta.getFieldCount(); i++) {
            resultFields.add(rowMeta.getFieldAlias(i));
        }
        
        return result;
    }

    private String[] getLeftFields(DataSet mainDataSet) {
        RowMeta rowMeta = mainDataSet.getRowMeta();
        String[] result = new String[rowMeta.getFieldCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rowMeta.getFieldAlias(i);
        }
        return result;
    }
    
    @Override
    public void realClose() {
        for (HashTable hashTable : hashTables) {
            hashTable.close();
        }
        if (mainDataSet != null) {
            mainDataSet.close();
        }
    }

}
