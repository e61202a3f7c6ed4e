/*
 * Collects a left data set, hash tables with their left join keys, select fields and join types,
 * plus the left select fields, and picks an execution plan on finish. If every table stayed in
 * memory it returns a StarHashJoinDataSet that streams the left rows through lookups. If none did,
 * it returns a FakeHashJoinDataSet made of regular joins. Otherwise it runs a star join over the
 * in-memory tables followed by regular joins for the rest. The order in which tables were added
 * indexes the parallel lists and fixes the output column order.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;

public class HashJoinDataSetBuilder implements HashJoinDataSet {
    /**
     * Dropped after finish so the builder no longer holds the left input; transient keeps it out
     * of Java serialization.
     */
    private transient AbstractDataSet leftDataSet;
    /**
     * hashTables, includeNotExists, joinKeyFields and hashTableFieldss are parallel lists with one
     * entry per addHashTable call.
     */
    private ArrayList<HashTable> hashTables = new ArrayList<>();
    private ArrayList<Boolean> includeNotExists = new ArrayList<>();
    private ArrayList<String> joinKeyFields = new ArrayList<>();
    private String[] leftFields;
    private ArrayList<String[]> hashTableFieldss = new ArrayList<>();
    private ArrayList<JoinHint> hintList = new ArrayList<>();

    public HashJoinDataSetBuilder(AbstractDataSet leftDataSet) {
        this.leftDataSet = leftDataSet;
    }

    public HashJoinDataSetBuilder(AbstractDataSet leftDataSet, HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields,
            boolean includeNotExist) {
        this.leftDataSet = leftDataSet;
        addHashTable(hashTable, leftJoinKeyField, hashTableSelectFields, includeNotExist);
    }

    @Override
    public final HashJoinDataSet addHashTable(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields) {
        // Defaults to an INNER join, so left rows without a match are dropped.
        return addHashTable(hashTable, leftJoinKeyField, hashTableSelectFields, false);
    }

    @Override
    public final HashJoinDataSet addHashTable(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields, boolean includeNotExist) {
        hashTables.add(hashTable);
        joinKeyFields.add(leftJoinKeyField);
        hashTableFieldss.add(hashTableSelectFields);
        includeNotExists.add(includeNotExist);
        return this;
    }
    
    @Override
    public HashJoinDataSet selectLeftFields(String[] leftFields) {
        this.leftFields = leftFields;
        return this;
    }

    @Override
    public HashJoinDataSet hint(JoinHint hint) {
        hintList.add(hint);
        return this;
    }

    @Override
    public DataSet finish() {
        
        // Every plan needs the left fields, both for the output columns and for building the final
        // selection.
        if (leftFields == null) {
            throw new AlgoException("Left fields required, please invoke selectLeftFields(String[] leftFields) before finish()");
        }
        
        ArrayList<Integer> exceedHashTables = new ArrayList<Integer>(1);
        ArrayList<Integer> notExceedHashTables = new ArrayList<Integer>();
        // exceedMemory is read before any toDataSet call, because toDataSet also sets the state
        // that this flag reports.
        for (int i=0; i<hashTables.size(); i++) {
            HashTable ht = hashTables.get(i);
            if (((AbstractHashTable)ht).exceedMemory()) {
                exceedHashTables.add(i);
            }else {
                notExceedHashTables.add(i);
            }
        }
        
        if(exceedHashTables.size() > 0) {
             DataSet r ;
             //一个也没有成功，构建一个 FakeHashJoinDataSet
             if (notExceedHashTables.size() == 0) {
                 r = new FakeHashJoinDataSet(leftDataSet,this);
             }else{//构建一个混合体, 有的可以内存处理，但有的无法内存处理
                r = createHybridDataSet(exceedHashTables, notExceedHashTables);
             }
             leftDataSet = null;//内存中的节点清除
             return r;
        }else{
            //全部成功内存迭代
            DataSet r = new StarHashJoinDataSet(leftDataSet,this);
            leftDataSet = null;//内存中的节点清除
            return r;
        }
    }
    
    /**
     * Example: left fields {id, name}, table 0 in memory keyed by id, table 1 spilled keyed by
     * orgId; the star join outputs id, name, ALGO__orgId and table 0's fields, and table 1 is then
     * joined on ALGO__orgId.
     */
    private DataSet createHybridDataSet(ArrayList<Integer> exceedHashTables, ArrayList<Integer> notExceedHashTables) {
        HashJoinDataSetBuilder starBuilder = new HashJoinDataSetBuilder(leftDataSet);
        // This is the same list object, not a copy, so both builders see the same hints.
        starBuilder.hintList = hintList;

        //addTable
        ArrayList<String> newLeftFields = new ArrayList<String>();
        ArrayList<String> newJoinKeyFields = new ArrayList<String>();
        for (String field : leftFields) {
            newLeftFields.add(field);
        }
        
        for(Integer i : notExceedHashTables) {
            starBuilder.addHashTable(hashTables.get(i),joinKeyFields.get(i),hashTableFieldss.get(i),includeNotExists.get(i));
        }
        //build joinKeyFields
        newJoinKeyFields.addAll(joinKeyFields);
        for(Integer i : exceedHashTables) {
            // A spilled table's key must survive the star join, whose output holds only the new
            // left fields and the in-memory selections; the check is an exact string match against
            // the left field expressions.
            if(!newLeftFields.contains(newJoinKeyFields.get(i))){
                //新起个别名，加入到新的左侧列上
                String tempLeftJoinFieldAlias = "ALGO__" + newJoinKeyFields.get(i);
                String tempLeftJoinFieldExpr = newJoinKeyFields.get(i) + " as " + tempLeftJoinFieldAlias;
                // Two spilled tables that share a key reuse one aliased column.
                if(!newLeftFields.contains(tempLeftJoinFieldExpr))
                    newLeftFields.add(tempLeftJoinFieldExpr);
                newJoinKeyFields.set(i, tempLeftJoinFieldAlias);
            }
        }
        
        starBuilder.leftFields = newLeftFields.toArray(new String[newLeftFields.size()]);
        
        // The star join reads the original left input, so the keys of in-memory tables are
        // resolved against its columns.
        DataSet mainDataSet = new StarHashJoinDataSet(leftDataSet, starBuilder);
        //组建普通的 leftJoinTable
        for (Integer index : exceedHashTables) {
            AbstractHashTable hashTable = (AbstractHashTable) hashTables.get(index);
            DataSet ds = hashTable.toDataSet();
            String rightKeyField = hashTable.getKeyField();
            String[] rightFields = getHashTableFields(index);

            // Each spilled table is joined in turn, keeping all current columns so that later keys
            // and selections stay available.
            JoinDataSet joinDataSet = mainDataSet.join(ds, includeNotExists.get(index) ? JoinType.LEFT : JoinType.INNER);
            joinDataSet.on(newJoinKeyFields.get(index), rightKeyField);
            String[] leftAllFields = getAllFields(mainDataSet);
            joinDataSet.select(leftAllFields, rightFields);

            mainDataSet = joinDataSet.finish();
        }
        
       
        // 最终只保留原始左侧列和各 HashTable 的选择列，临时关联列在此去掉
        String[] resultFields = buildFinalFields(this);
        mainDataSet = mainDataSet.select(resultFields);
        return mainDataSet;
    }

    private String[] getAllFields(DataSet mainDataSet) {
        RowMeta rowMeta = mainDataSet.getRowMeta();
        String[] result = new String[rowMeta.getFieldCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rowMeta.getFieldAlias(i);
        }
        return result;
    }
    
    private String[] buildFinalFields(HashJoinDataSetBuilder builder) {
        RowMeta factRowType = leftDataSet.getRowMeta();
        HashTable[] hashTables = builder.getHashTables();
        ArrayList<String> targetFields = new ArrayList<String>();
        ExprParser parser = new ExprParser(factRowType);
        
        Expr[] exprs = parser.parse(builder.getLeftFields());
        Alias[] factAlias = parser.transformAlias(exprs);
        for(final Alias alias : factAlias)
        {
            targetFields.add(alias.getAlias());
        }

        for (int i = 0; i < hashTables.length; i++) {
            parser = new ExprParser(hashTables[i].getRowMeta());
            Alias[] hashAlias = null;
            String[] selectFields = builder.getHashTableFields(i);
            if (selectFields == null) {
                throw AlgoException.create("HashJoin should select hashTable fields");
            }
            hashAlias = parser.transformAlias(parser.parse(selectFields));
            for (Alias alias : hashAlias) {
                targetFields.add(alias.getAlias());
            }
        }
        return targetFields.toArray(new String[targetFields.size()]);
    }

    public String[] getLeftFields() {
        return leftFields;
    }
    
    /**
     * Returns the stored array as given, which can be null; the data sets reject null when they
     * build their meta.
     */
    public String[] getHashTableFields(int index) {
        return hashTableFieldss.get(index);
    }
    
    public List<JoinHint> getHintList() {
        return hintList;
    }

    /**
     * Returns a fresh array on each call, while getIncludeNotExists returns the live list.
     */
    public HashTable[] getHashTables() {
        return hashTables.toArray(new HashTable[hashTables.size()]);
    }
    
    public String[] getJoinKeyFields() {
        return joinKeyFields.toArray(new String[joinKeyFields.size()]);
    }

    public List<Boolean> getIncludeNotExists() {
        return includeNotExists;
    }

}
