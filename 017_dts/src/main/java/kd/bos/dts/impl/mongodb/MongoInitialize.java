/*
 * Initializes a MongoDB destination through the indexable table storage that StorageFactory
 * supplies at construction. deleteEntity reads the entity's runtime type from the data cache and
 * drops the collections backing it: the main table, the "_l" multi-language table when a
 * multi-language text property exists, and each entry table with one suffixed table per table
 * group of its properties. doTransmitData turns a RowInfo batch into storage rows whose _id comes
 * from MongoUtils.getRowKey and adds them in one call.
 */
package kd.bos.dts.impl.mongodb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.init.AbstractInitialize;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.exception.KDException;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.nosql.Row;
import kd.bos.nosql.StorageFactory;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * 初始化  MONGODB实现。
 * 
 *
 */
public class MongoInitialize extends AbstractInitialize {

    private IndexableTableStorage storage;

    public MongoInitialize(DestinationTransRule destinationRule) {
        super(destinationRule);
        storage = StorageFactory.getIndexableSotrage();
    }

    @Override
    public void deleteEntity(SyncConfigInfo compare) {
        String entityNumber = compare.getEntitynumber();
        String table = DtsUtils.getTableNameByEntityNumber(entityNumber);
        DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);
        AtomicBoolean hasMultiFiled = new AtomicBoolean(false);
        List<Object> other = new ArrayList<>();
        // Splits the properties in one pass: non-collection properties are only tested for the
        // multi-language type, and collection properties are kept in other for the entry pass
        // below.
        entityType.getProperties().forEach(v -> {
            if (!(v instanceof DynamicCollectionProperty)) {
                // 多语言
                try {
                    // The property class is resolved by name at runtime rather than imported; if
                    // the lookup fails, the whole delete stops with a KDException before anything
                    // is dropped.
                    if (Class.forName("kd.bos.entity.property.MuliLangTextProp")
                        .isAssignableFrom(((Object) v).getClass())) {
                        hasMultiFiled.set(true);
                    }
                } catch (Exception e) {
                    throw new KDException(e, DtsErrorCode.dtserror, "MuliLangTextProp not found");
                }

            } else {
                other.add(v);
            }
        });

        // 主表
        storage.drop(table);
        // 多语言
        if (hasMultiFiled.get()) {
            // Multi-language values sit in a table named after the main table plus "_l", the same
            // suffix MongoUtils.getRowKey checks.
            storage.drop(table + "_l");
        }
        // 分录
        other.forEach(v -> {
            try {
                // Only collection properties whose class is EntryProp are dropped; any other
                // collection property in other is passed over.
                if (Class.forName("kd.bos.entity.property.EntryProp")
                    .isAssignableFrom(v.getClass())) {
                    String entryTable = ((DynamicCollectionProperty)v).getItemType().getAlias();
                    // An entry whose item type has no alias has none of its tables dropped.
                    if (entryTable != null) {
                        // 基础分录
                        storage.drop(entryTable.toLowerCase());
                        // 扩展分录
                        Set<String> splitTable_suff = new HashSet<>();
                        ((DynamicCollectionProperty)v).getItemType().getProperties()
                            .forEach(property -> splitTable_suff.add(property.getTableGroup()));
                        // The set removes repeated groups, so each suffix is dropped once. For
                        // example, entry table t_e with properties in groups a, a and b drops
                        // t_e_a and t_e_b.
                        splitTable_suff.forEach(suff -> storage.drop(entryTable.toLowerCase() + "_" + suff));
                    }
                }
            } catch (Exception e) {
                throw new KDException(e, DtsErrorCode.dtserror, "EntryProp not found");
            }
        });
    }

    @Override
    protected int getBatchSize() {
        // Reads the JVM system property dts.mongo.init.querybatchsize; Integer.getInteger returns
        // 5000 when the property is absent or not a valid integer.
        return Integer.getInteger("dts.mongo.init.querybatchsize", 5000);
    }

    @Override
    public void doTransmitData(List<RowInfo> esconsumers) {
        this.store(esconsumers);
    }

    private void store(List<RowInfo> esconsumers) {
        // The table is taken from the first row, so the batch must be non-empty (get(0) throws
        // otherwise) and every row is written to that one table.
        String table = esconsumers.get(0).getTable();
        List<Row> rows = esconsumers.stream().map(r -> {
            Row row = Row.of(r.getData());
            // The _id is the source key as a string; for a table ending in _l, flocaleid is
            // appended, so each locale gets its own document.
            row.add(MongoUtils.MONGOKEY, MongoUtils.getRowKey(table, String.valueOf(r.getKey()), row));
            return row;
        }).collect(Collectors.toList());
        // Writes with add, the same call MongoOutput.insertTrans uses, rather than store.
        storage.add(table, rows.iterator());
    }

    @Override
    protected void deleteEntityFileds(SyncConfigCompareInfo compare, String deleteFileds) {
    }
}
