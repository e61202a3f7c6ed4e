/*
 * Caches, per account, which database tables belong to an entity for data sync, and which relation
 * field links each table to it. Default tables come from config rows of type "1" in
 * T_DTS_TABLE_CONFIG and T_DTS_TABLE_CONFIG_ENTRY. If there are none, they are derived from the
 * entity's metadata and written back as type "1" rows. Extra relation tables come from type "0"
 * rows. get() picks the instance for the current request's account, and
 * getTableNamesByEntityNumber merges both sets into plain table names.
 */
package kd.bos.orm.datasync.agent;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

public class RelationTablesCache {

    /**
     * Keyed by the account id from RequestContext; each account gets its own cache, created lazily
     * in get(), and entries are never removed here.
     */
    private static Map<String,RelationTablesCache> instances = new ConcurrentHashMap<String, RelationTablesCache>(2);
    /**
     * 方案表名->实体编号
     */
    private ConcurrentHashMap<String, String> tableNameMap = new ConcurrentHashMap<String, String>(8);
    /**
     * Type "0" relation tables per entity, filled on the first miss in getRelationTableInfos and
     * overwritten by reloadRelationTableConfig.
     */
    private ConcurrentHashMap<String, Set<TableInfo>> relationTablesMap = new ConcurrentHashMap<String, Set<TableInfo>>(8);
    /**
     * Type "1" default tables per entity, computed once through getEntityTableInfos and kept for
     * the life of the instance.
     */
    private ConcurrentHashMap<String, Set<TableInfo>> defaultRelationTablesMap = new ConcurrentHashMap<String, Set<TableInfo>>(8);

    private RelationTablesCache() {
    }

    public static RelationTablesCache get() {
        String accountId = RequestContext.get().getAccountId();

        // computeIfAbsent makes concurrent first calls for one account share a single instance.
        return instances.computeIfAbsent(accountId,(id)-> new RelationTablesCache());
    }

    public Set<TableInfo> getEntityTableInfos(String entityNumber) {
        // The mapping function reads and may insert database rows; ConcurrentHashMap runs it at
        // most once per key, and other updates to the same bin wait meanwhile.
        return this.defaultRelationTablesMap.computeIfAbsent(entityNumber,(key)-> getDefaultTableInfos(entityNumber));
    }

    public void putTableNameEntityNumber(String tbName, String entityNumber) {
        this.tableNameMap.put(tbName, entityNumber);
    }

    public String getEntityNumberByTableName(String tbName) {
        if (tbName == null) {
            return null;
        } else {
            // The key is lower-cased here, but putTableNameEntityNumber stores it as given, so
            // only names registered in lower case can match.
            return this.tableNameMap.get(tbName.toLowerCase());
        }
    }

    public Set<String> getTableNamesByEntityNumber(String entityNumber) {
        Set<String> tables = new HashSet<>(16);

        // Any failure, such as a metadata lookup or database error, is logged and the names
        // collected so far are returned, so callers may get a partial or empty set instead of an
        // exception.
        try {
            Set<TableInfo> tableInfos = this.getEntityTableInfos(entityNumber);
            Iterator<TableInfo> iterator = tableInfos.iterator();

            TableInfo tableInfo;
            while(iterator.hasNext()) {
                tableInfo = iterator.next();
                tables.add(tableInfo.getTableName());
            }

            tableInfos = this.getRelationTableInfos(entityNumber);
            iterator = tableInfos.iterator();

            while(iterator.hasNext()) {
                tableInfo = iterator.next();
                tables.add(tableInfo.getTableName());
            }
        } catch (Exception e) {
            ExceptionLogger.error(DataSyncConfigCache.class, String.format("dts getTableNamesByEntityNumber %s error", entityNumber), e);
        }

        return tables;
    }

    public Set<TableInfo> getRelationTableInfos(String entityNumber) {
        // Check and put are separate steps, so two threads may both reload; the last put wins, and
        // both read the same rows.
        if (!this.relationTablesMap.containsKey(entityNumber)) {
            this.reloadRelationTableConfig(entityNumber);
        }

        return this.relationTablesMap.get(entityNumber);
    }

    public void reloadRelationTableConfig(String entityNumber) {
        this.relationTablesMap.put(entityNumber, getRelationTableConfig(entityNumber, "0"));
    }

    /**
     * Example: main alias "T_X" with a property in table group "A", a multi-language text property
     * and an entry whose item alias is "T_X_E" yields t_x, t_x_a, t_x_l and t_x_e. Each is paired
     * with the lower-cased primary key alias of the main entity.
     */
    public Set<TableInfo> getDefaultTableInfos(String entityNumber) {
        Set<TableInfo> tableInfoSet = getRelationTableConfig(entityNumber,"1");

        // Only when no type "1" rows exist is the set derived from metadata; after the insert
        // below, later calls read the stored rows instead.
        if(tableInfoSet.isEmpty()) {
            DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);
            Set<String> tables = new HashSet<>();
            String tableName = entityType.getAlias().toLowerCase();
            tables.add(tableName);
            AtomicBoolean hasMultiFiled = new AtomicBoolean(false);

            entityType.getProperties().forEach((property) -> {
                if (!(property instanceof DynamicCollectionProperty)) {
                    try {
                        // The class is loaded by name at runtime; if it cannot be found, the
                        // exception becomes a KDException and aborts the whole derivation.
                        if (Class.forName("kd.bos.entity.property.MuliLangTextProp").isAssignableFrom(property.getClass())) {
                            hasMultiFiled.set(true);
                        }

                        String alias = property.getAlias();
                        if (alias != null && alias.length() > 0) {
                            String tableGroup = property.getTableGroup();
                            if (tableGroup != null) {
                                tables.add(tableName + "_" + tableGroup.toLowerCase());
                            }
                        }

                    } catch (Exception e) {
                        throw new KDException(e, BosErrorCode.findPropertyFailed, new Object[]{"MuliLangTextProp not found"});
                    }
                } else {
                    try {
                        // Collection properties that are not entries add no tables.
                        if (!Class.forName("kd.bos.entity.property.EntryProp").isAssignableFrom(property.getClass())) {
                            return;
                        }

                        DynamicCollectionProperty entry = (DynamicCollectionProperty)property;
                        if (entry.getItemType().getAlias() != null) {
                            String entryTableName = entry.getItemType().getAlias().toLowerCase();
                            if (entryTableName.length() > 0) {
                                tables.add(entryTableName);
                            }

                            // Nested collections inside an entry are skipped, so only one level of
                            // entries contributes tables.
                            entry.getItemType().getProperties().forEach((itemProperty) -> {
                                String itemAlias = itemProperty.getAlias();
                                if (!(itemProperty instanceof DynamicCollectionProperty) && itemAlias != null && itemAlias.length() > 0) {
                                    String itemTableGroup = itemProperty.getTableGroup();
                                    if (itemTableGroup != null) {
                                        tables.add(entryTableName + "_" + itemTableGroup.toLowerCase());
                                    }
                                }

                            });
                        }

                    } catch (Exception e) {
                        throw new KDException(e, BosErrorCode.findPropertyFailed, new Object[]{"EntryProp not found"});
                    }
                }
            });
            if (hasMultiFiled.get()) {
                tables.add(tableName + "_l");
            }

            // Every table, entry tables included, gets the main entity's primary key alias as its
            // relation field.
            String relationField = entityType.getPrimaryKey().getAlias().toLowerCase();
            Iterator<String> iterator = tables.iterator();
            while(iterator.hasNext()) {
                String table = iterator.next();
                tableInfoSet.add(new TableInfo(table, relationField));
            }

            insertDefaultTablesConfig(entityNumber, tableInfoSet);
        }

        return tableInfoSet;
    }

    private Set<TableInfo> getRelationTableConfig(String entityNumber,String configType) {
        String sql = "SELECT B.FRELATIONTABLE,B.FRELATIONFIELD FROM T_DTS_TABLE_CONFIG A JOIN T_DTS_TABLE_CONFIG_ENTRY B ON A.fid = B.fid  WHERE A.FENTITYNUMBER = ? AND B.FCONFIGTYPE = ?";
        // Runs in its own new transaction, independent of any caller transaction, inside a
        // DtsExcludeSyncContext; both are closed when the block ends.
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create(); TXHandle txHandle = TX.requiresNew()) {
            return DB.query(DBRoute.basedata, sql, new Object[]{entityNumber,configType}, new ResultSetHandler<Set<TableInfo>>() {
                @Override
                public Set<TableInfo> handle(ResultSet rs) throws Exception {
                    // No matching rows give an empty set, never null, which getDefaultTableInfos
                    // relies on for its isEmpty check.
                    Set<TableInfo> tempTableSet = new HashSet<>(5);

                    while(rs.next()) {
                        TableInfo info = new TableInfo();
                        info.setTableName(rs.getString("FRELATIONTABLE"));
                        info.setRelationField(rs.getString("FRELATIONFIELD"));
                        tempTableSet.add(info);
                    }

                    return tempTableSet;
                }
            });
        }
    }

    private void insertDefaultTablesConfig(String entityNumber,Set<TableInfo> tableSet) {
        String mainSql = "INSERT INTO T_DTS_TABLE_CONFIG(FID, FENTITYNUMBER) VALUES(?, ?)";
        String entrySql = "INSERT INTO T_DTS_TABLE_CONFIG_ENTRY(FID, FENTRYID, FSEQ, FRELATIONTABLE, FRELATIONFIELD, FCONFIGTYPE) VALUES(?, ?, ?, ?, ?, ?)";
        // One header row is written per call, and every entry row points to it through FID.
        long mainId = DB.genGlobalLongId();
        try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create();TXHandle txHandle = TX.requiresNew()) {
            DB.execute(DBRoute.basedata, mainSql, new Object[]{mainId, entityNumber});
            long[] entryIds = DB.genGlobalLongIds(tableSet.size());
            int i = 0;
            List<Object[]> paramsList = new ArrayList<>(tableSet.size());
            for (TableInfo tableInfo : tableSet) {
                // FSEQ counts from 1 in the set's iteration order, and the same counter indexes
                // entryIds, so each row gets a distinct id.
                paramsList.add(new Object[]{mainId, entryIds[i], i + 1, tableInfo.getTableName(), tableInfo.getRelationField(), "1"});
                i++;
            }
            // All entry rows go in one batch with config type "1", so the next
            // getRelationTableConfig call with "1" finds them.
            DB.executeBatch(DBRoute.basedata, entrySql, paramsList);
        }
    }
}
