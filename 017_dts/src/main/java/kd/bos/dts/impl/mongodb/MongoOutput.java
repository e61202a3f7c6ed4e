/*
 * Applies change batches to MongoDB through the indexable table storage. Deletes build an "_id in
 * (...)" filter, inserts add rows, and updates store rows. Each row written carries an _id from
 * MongoUtils.getRowKey. Every delete also clears the matching locale rows from the table's _l
 * companion. DDL is ignored.
 */
package kd.bos.dts.impl.mongodb;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dts.AbstractOutput;
import kd.bos.dts.RowInfo;
import kd.bos.lang.Lang;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.nosql.Row;
import kd.bos.nosql.StorageFactory;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * MONGODB 实现。
 * 
 *
 */
public class MongoOutput extends AbstractOutput {

    private IndexableTableStorage storage;

    public MongoOutput(DestinationTransRule destinationRule) {
        super(destinationRule);
        storage = StorageFactory.getIndexableSotrage();
    }

    @Override
    public void deleteTrans(List<RowInfo> esconsumers) {
        // The batch must be non-empty and all of its rows must belong to the same table as the
        // first row.
        String table = esconsumers.get(0).getTable();
        StringBuilder filter = new StringBuilder();
        StringBuilder multiLangfilter = new StringBuilder();
        esconsumers.forEach(v -> {
            filter.append("'").append(v.getKey()).append("',");
            for(Lang lang: Lang.values()) {
                // Builds one candidate id per language by appending that language's string form to
                // the key, mirroring the key-plus-flocaleid ids getRowKey gives _l rows.
                multiLangfilter.append("'").append(v.getKey()).append(lang).append("',");
            }
        });
        // deleteCharAt removes the trailing comma. With keys 1 and 2, the condition becomes _id in
        // ('1','2').
        storage.delete(table, MongoUtils.FILTERCONDITION.replaceAll(MongoUtils.EXP, filter.deleteCharAt(filter.length() - 1).toString()));
        storage.delete(table + "_l", MongoUtils.FILTERCONDITION.replaceAll(MongoUtils.EXP, multiLangfilter.deleteCharAt(multiLangfilter.length() - 1).toString()));
    }

    @Override
    public void insertTrans(List<RowInfo> esconsumers) {
        String table = esconsumers.get(0).getTable();
        List<Row> rows = esconsumers.stream().map(r -> {
            Row row = Row.of(r.getData());
            row.add(MongoUtils.MONGOKEY, MongoUtils.getRowKey(table, String.valueOf(r.getKey()), row));
            return row;
        }).collect(Collectors.toList());
        storage.add(table, rows.iterator());
    }

    @Override
    public void updateTrans(List<RowInfo> esconsumers) {
        String table = esconsumers.get(0).getTable();
        List<Row> rows = esconsumers.stream().map(r -> {
            Row row = Row.of(r.getData());
            row.add(MongoUtils.MONGOKEY, MongoUtils.getRowKey(table, String.valueOf(r.getKey()), row));
            return row;
        }).collect(Collectors.toList());
        // Updates go through store, while insertTrans uses add; both derive _id the same way, so a
        // row keeps the id it was inserted with.
        storage.store(table, rows.iterator());
    }

    @Override
    public void ddlTrans(String ddl) {
        //不支持 DDL
    }
}
