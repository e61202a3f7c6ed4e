/*
 * Keeps the data sync configuration table t_dts_datasyncconfig and its snapshot
 * t_dts_syncconfigsnapshot on the basedata route, and works out inserts, updates and deletes by
 * comparing the enabled rows of the two. getConfigInfo loads either table into a map keyed by
 * DtsUtils.getEntitySplitKey, getDtsConfigChanged compares the two maps, and update applies one
 * difference to the snapshot and then sets the item's status. Other methods suspend or resume
 * items by destination, region, entity and mapping rule; add, delete or enable configuration rows;
 * and list destinations or entity numbers. Each fstatus write clears DataSyncConfigCache
 * afterwards.
 */
package kd.bos.dts.init;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DtsPower;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

import org.apache.commons.lang.StringUtils;

public class DtsSnapConfigDao {

    /**
     * Shared instance; update reaches the comparison through it.
     */
    public static final DtsSnapConfigDao instance = new DtsSnapConfigDao();

    private static final Log log = LogFactory.getLog(DtsSnapConfigDao.class);

    /**
     * Stored as fmappingrule when no rule is given, so that a blank rule and a missing rule match
     * the same rows. Callers turn a blank rule into this value before they insert or match.
     */
    public static final String DEFAULT_MAPPINGRULE = " ";

    private static final String ALGO_KEY_DTS = "dtsRunCompareTask";

    /**
     * 这里单开事务
     */
    public void update(SyncConfigCompareInfo compare) {
        // The DtsThreadContext opens and closes together with the transaction. updateStatus and
        // updateTables each start a further requiresNew transaction of their own, so the status
        // and ftables writes do not ride on this one.
        try(final TXHandle h = TX.requiresNew(); DtsThreadContext dtsContext = DtsThreadContext.create()) {

            // Rereads both tables for compare's entity, destination type and mapping rule, and
            // keeps only the differences whose normalized region equals compare's region.
            List<SyncConfigCompareInfo> compareList = instance.getDtsConfigChanged(compare);

            // No difference means this key is already in sync. Several differences can occur
            // when no region is given. In both cases nothing is written.
            if (compareList.size() != 1) {
                return;
            }

            // From here on the freshly computed difference is used, not the caller's object, so
            // the operation type and fields reflect the tables as they are now.
            compare = compareList.get(0);

            if (OperationType.INSERT == compare.getOperationStates()) {
                // insertSnapshot reuses the configuration row's fid. That shared id is what later
                // lets updateSnapshot, deleteSnapshot and updateStatus address both tables with
                // one value.
                insertSnapshot(compare);
                updateStatus(compare, ConfigureItemStatus.working);
            } else if (OperationType.UPDATE == compare.getOperationStates()) {
                // An UPDATE difference carries the snapshot's columns plus the live field list,
                // and updateSnapshot writes that live list.
                updateSnapshot(compare);
                updateStatus(compare, ConfigureItemStatus.working);
            } else if (OperationType.DELETE == compare.getOperationStates()) {
                deleteSnapshot(compare);
                updateStatus(compare, ConfigureItemStatus.stopped);
                // Runs after the snapshot row is gone and the item is stopped. It clears ftables
                // on every configuration row of that entity number.
                updateTables(compare);
            }
        }
    }

    private void deleteSnapshot(SyncConfigCompareInfo compare) {
        String sql = "delete from  t_dts_syncconfigsnapshot where fid = ?";
        DB.execute(DBRoute.basedata,sql, new Object[] { compare.getFid() });
    }

    private void updateSnapshot(SyncConfigCompareInfo compare) {
        // Key columns are rewritten from the snapshot-based compare, so only fentityfields really
        // changes; it takes getConfiggedNewEntityFileds, the live configuration's list.
        String sql = "update  t_dts_syncconfigsnapshot set fentitynumber=? ,fentityfields=? ,fdestinationtype=? ,fregion=? ,fmappingrule=? ,ftimingsequence=? where fid = ?";
        DB.update(DBRoute.basedata, sql,
                new Object[] { compare.getEntitynumber(),
                        compare.getConfiggedNewEntityFileds(),
                        compare.getDestinationtype(), compare.getRegion(),
                        compare.getMappingrule(),compare.getTimingSequenceField(),
                        compare.getFid()});
    }

    private void insertSnapshot(SyncConfigCompareInfo compare) {
        // fenable is fixed at "1" so the new snapshot row passes getConfigInfo's fenable='1'
        // filter and is found on the next comparison.
        String sql = "insert into  t_dts_syncconfigsnapshot(fenable,fentitynumber,fentityfields,fdestinationtype,fregion,fmappingrule,ftimingsequence,fbusinesstype,fid) values(?,?,?,?,?,?,?,?,?)";
        DB.update(DBRoute.basedata, sql,
                new Object[] { "1", compare.getEntitynumber(),
                        compare.getConfiggedEntityfields(),
                        compare.getDestinationtype(), compare.getRegion(),
                        compare.getMappingrule(),compare.getTimingSequenceField(),
                        compare.getBusinessType(),compare.getFid()});
    }

    /**
     * Sets fstatus by fid in a new transaction, then drops the cached configuration so that
     * readers reload the new status.
     */
    public void updateStatus(SyncConfigCompareInfo compare ,ConfigureItemStatus stauts) {
        try(final TXHandle h = TX.requiresNew(); DtsThreadContext dtsContext = DtsThreadContext.create()) {
            String sql = "update  t_dts_datasyncconfig set fstatus=?  where fid = ?";
            DB.update(DBRoute.basedata, sql,
                    new Object[] { stauts, compare.getFid()});
            DataSyncConfigCache.get().removeCache();
        }
    }

    private void updateTables(SyncConfigCompareInfo compare) {
        // The filter is the entity number alone, so rows of every destination type for that entity
        // lose ftables. A failure is logged and not rethrown, so it does not propagate out of
        // update.
        try(final TXHandle h = TX.requiresNew()) {
            String sql = "update t_dts_datasyncconfig set ftables=? where fentitynumber=?";
            DB.execute(DBRoute.basedata, sql, new Object[]{null, compare.getEntitynumber()});
        }catch (Throwable e){
            log.error("dtserror:updateTables",e);
        }
    }

    /**
     * Every enabled configuration item whose business type DtsPower allows, keyed by its split
     * key.
     */
    public Map<String, SyncConfigInfo> getConfigItems() {
        Map<String, SyncConfigInfo> syncConfigMap = getConfigInfo(
                new HashMap<String, SyncConfigInfo>(),
                "t_dts_datasyncconfig", null, null, null, null);
        return syncConfigMap;
    }

    public Map<String, SyncConfigInfo> getConfigItem(String entityNumber) {
        Map<String, SyncConfigInfo> syncConfigMap = getConfigInfo(
                new HashMap<String, SyncConfigInfo>(),
                "t_dts_datasyncconfig", entityNumber, null, null, null);
        return syncConfigMap;
    }

    /**
     * Builds the select on tableName. Filters are added only when entityNumber, destType or region
     * is non-null, so a mapping rule given alone adds no condition. For example, (null, null,
     * null, "r") reads every enabled row.
     */
    private Map<String, SyncConfigInfo> getConfigInfo(
            HashMap<String, SyncConfigInfo> configMap, String tableName,
            String entityNumber, String destType, String region,
            String mappingRule) {
        StringBuilder sql = new StringBuilder(
                "select fid,fentitynumber,fentityfields,fdestinationtype,fregion,fmappingrule,ftimingsequence,fbusinesstype,fstatus from");
        sql.append(" ");
        sql.append(tableName);
        sql.append(" ");
        sql.append("where fenable='1'"); // enable=1
        List<Object> params = new ArrayList<>();
        if (entityNumber != null || destType != null || region != null) {
            if (entityNumber != null) {
                sql.append(" ");
                sql.append("and");
                sql.append(" ");
                sql.append("fentitynumber= ? ");
                params.add(entityNumber);
            }
            if (destType != null) {
                sql.append(" ");
                sql.append("and");
                sql.append(" ");
                sql.append("fdestinationtype= ? ");
                params.add(destType);
            }
            if (mappingRule != null) {
                // A blank rule is matched as the stored single-space default; for example "  "
                // becomes " ".
                if("".equals(mappingRule.trim())) {
                    mappingRule = DEFAULT_MAPPINGRULE;
                }
                sql.append(" ");
                sql.append("and");
                sql.append(" ");
                sql.append("fmappingrule = ? ");
                params.add(mappingRule);
            }
            if (region != null) {
                sql.append(" ");
                sql.append("and");
                sql.append(" ");
                // Region is matched as a substring of the stored list: "a" selects rows whose
                // fregion is "a,b" and also "ba".
                sql.append("fregion like ? ");
                params.add("%" + region + "%");
            }
        }

        try(final DataSet ds = DB.queryDataSet(ALGO_KEY_DTS,DBRoute.basedata, sql.toString(), params.toArray(new Object[0]))){
            ds.forEach(v -> {
                //权限控制
                String bussinesstype =  v.getString("fbusinesstype");
                // Rows whose business type is not enabled are left out of the map, so they produce
                // no difference in either direction.
                if(!DtsPower.isBusinessTypeEnable(bussinesstype)) {
                    return;
                }
                SyncConfigInfo scinfo = new SyncConfigInfo();
                scinfo.setFid(v.getLong("fid"));
                scinfo.setDestinationtype(v.getString("fdestinationtype"));
                scinfo.setConfiggedEntityfields(v.getString("fentityfields"));
                scinfo.setEntitynumber(v.getString("fentitynumber"));
                scinfo.setMappingrule(v.getString("fmappingrule"));
                String _region = v.getString("fregion");
                // Regions are normalized before they go into the key, so "a, b" and "a,b" yield
                // the same key.
                scinfo.setRegion(parseRegion(_region));
                scinfo.setTimingSequenceField(v.getString("ftimingsequence"));
                scinfo.setBusinessType(bussinesstype);
                scinfo.setStatus(v.getString("fstatus"));
                // If two rows share a key, the later row replaces the earlier one in the map.
                configMap.put(DtsUtils.getEntitySplitKey(scinfo.getEntitynumber(),
                            scinfo.getDestinationtype(),scinfo.getRegion(),scinfo.getMappingrule()), scinfo);

            });
        }
        return configMap;
    }

    /**
     * Compares the whole configuration table with the whole snapshot, with no filter.
     */
    public List<SyncConfigCompareInfo> getDtsConfigChanged() {
        return getDtsConfigChanged(null, null, null, null);
    }

    /**
     * The changes of the key of compare, whose region is normalized: it is matched exactly against
     * the normalized regions, not by a LIKE on the stored ones.
     */
    public List<SyncConfigCompareInfo> getDtsConfigChanged(SyncConfigCompareInfo compare) {
        String region = compare.getRegion();
        List<SyncConfigCompareInfo> compareList = getDtsConfigChanged(compare.getEntitynumber(),
                compare.getDestinationtype(), null, compare.getMappingrule());
        if (region != null) {
            compareList = compareList.stream().filter(c -> region.equals(c.getRegion())).collect(Collectors.toList());
        }
        return compareList;
    }

    /**
     * Loads the enabled rows of both tables with the same filters. A key present only in the
     * configuration yields INSERT, a key present in both with different fentityfields yields
     * UPDATE, and a key present only in the snapshot yields DELETE. Other columns are not
     * compared, so a change to ftimingsequence alone yields nothing.
     */
    public List<SyncConfigCompareInfo> getDtsConfigChanged(String entityNumber,
            String destType, String region, String mappingRule) {
        /**
         * 找出变化的，需要更新或者删除的
         */
        Map<String, SyncConfigInfo> syncConfigMap = getConfigInfo(
                new HashMap<String, SyncConfigInfo>(),
                "t_dts_datasyncconfig", entityNumber, destType, region,
                mappingRule);

        Map<String, SyncConfigInfo> syncConfigMapSnapshot = getConfigInfo(
                new HashMap<String, SyncConfigInfo>(),
                "t_dts_syncconfigsnapshot", entityNumber, destType, region,
                mappingRule);

        List<SyncConfigCompareInfo> compareList = new ArrayList<>();
        syncConfigMap.forEach((k, v) -> {
            if (syncConfigMapSnapshot.containsKey(k)) {
                SyncConfigInfo snapshot = syncConfigMapSnapshot.get(k);
                if (!snapshot.getConfiggedEntityfields().equals(
                        v.getConfiggedEntityfields())) {
                    // Built from the snapshot, so it keeps the snapshot's fid and columns; only
                    // the new field list and the business type are taken from the live
                    // configuration.
                    SyncConfigCompareInfo scci = new SyncConfigCompareInfo(
                            snapshot);
                    scci.setOperationStates(OperationType.UPDATE);
                    scci.setConfiggedNewEntityFileds(v
                            .getConfiggedEntityfields());
                    scci.setBusinessType(v.getBusinessType());
                    compareList.add(scci);
                }
            } else {
                SyncConfigCompareInfo scci = new SyncConfigCompareInfo(v);
                scci.setOperationStates(OperationType.INSERT);
                compareList.add(scci);
            }
        });

        // Runs after the first pass, so DELETE entries follow all INSERT and UPDATE entries in the
        // list.
        syncConfigMapSnapshot.forEach((k, v) -> {
            if (!syncConfigMap.containsKey(k)) {
                SyncConfigCompareInfo scci = new SyncConfigCompareInfo(v);
                scci.setOperationStates(OperationType.DELETE);
                compareList.add(scci);
            }
        });
        return compareList;
    }

    /**
     * DISTINCT applies to the raw region, so "a,b" and "a, b" come back as two entries that both
     * carry the region "a,b" after parseRegion.
     */
    public List<AddressStatus> getDestinationInfo() {
        List<AddressStatus> configList = new ArrayList<>();
        StringBuilder sql = new StringBuilder(
                "select distinct fdestinationtype,fregion,fstatus from t_dts_datasyncconfig ");
        sql.append("where fenable='1'"); // enable=1
        try(final DataSet ds = DB.queryDataSet(ALGO_KEY_DTS,DBRoute.basedata, sql.toString())){
            ds.forEach(v -> {
                String _region = v.getString("fregion");
                AddressStatus as = new AddressStatus();
                as.setDestinationtype(v.getString("fdestinationtype"));
                as.setRegion(parseRegion(_region));
                as.setStatus(v.getString("fstatus"));
                configList.add(as);
            });
        }
        return configList;
    }

    /**
     * Same as getDestinationInfo, restricted to rows that are working or suspended.
     */
    public List<AddressStatus> getDestinationInfoForWork() {
        List<AddressStatus> configList = new ArrayList<>();
        StringBuilder sql = new StringBuilder(
                "select distinct fdestinationtype,fregion,fstatus from t_dts_datasyncconfig ");
        sql.append("where fenable='1' and fstatus in ('working','suspend')"); // enable=1
        try(final DataSet ds = DB.queryDataSet(ALGO_KEY_DTS,DBRoute.basedata, sql.toString())){
            ds.forEach(v -> {
                String _region = v.getString("fregion");
                AddressStatus as = new AddressStatus();
                as.setDestinationtype(v.getString("fdestinationtype"));
                as.setRegion(parseRegion(_region));
                as.setStatus(v.getString("fstatus"));
                configList.add(as);
            });
        }
        return configList;
    }

    /**
     * Distinct entity numbers of all enabled configuration rows.
     */
    public Set<String> getEntityNumberSet() {
        Set<String> numberSet = new HashSet<>(10);
        StringBuilder sql = new StringBuilder(
                "select distinct fentitynumber from t_dts_datasyncconfig ");
        sql.append("where fenable='1'"); // enable=1
        try(final DataSet ds = DB.queryDataSet(ALGO_KEY_DTS,DBRoute.basedata, sql.toString())){
            ds.forEach(v -> {
                numberSet.add(v.getString("fentitynumber"));
            });
        }
        return numberSet;
    }

    /**
     * Trims each comma-separated part and drops empty ones: " a, ,b " becomes "a,b", and "" stays
     * "". Null is returned as null.
     */
    private String parseRegion(String region) {
        if (region == null) {
            return null;
        }
        String[] details = region.split(",");
        List<String> detailSet = new ArrayList<>();
        for (String detail : details) {
            if (detail.trim().length() > 0) {
                detailSet.add(detail.trim());
            }
        }
        return detailSet.stream().collect(Collectors.joining(","));
    }

    /**
     * Switches every working row of the destination whose region contains region to suspended,
     * across all entities and mapping rules.
     */
    public void suspend(String destype, String region) {
        suspendOrResume(true, destype, region, null);
    }

    /**
     * notResume must not be null. An empty list resumes everything that matches. Otherwise each
     * suspended entity number outside the excluded ids is resumed on its own through resumeEntity.
     * The select has no DISTINCT, so an entity with several rows is resumed more than once; the
     * later calls find no suspended rows left.
     */
    public void resume(String destype, String region, List<Long> notResume) {
        if(notResume.isEmpty()) {
            suspendOrResume(false, destype, region, null);
        } else {
            StringBuilder querySql = new StringBuilder("select fentitynumber from t_dts_datasyncconfig where fstatus='suspend' and fdestinationtype= ?  and fregion like ? and fid not in (");
            List<Object> params = new ArrayList<>();
            params.add(destype);
            params.add("%" + region + "%");
            notResume.forEach(v -> {
                params.add(v);
                querySql.append("?,");
            });
            // Drops the trailing comma; with ids 7 and 9 the clause ends as "fid not in (?,?)".
            querySql.setLength(querySql.length()-1);
            querySql.append(")");
            try(final DataSet ds = DB.queryDataSet(ALGO_KEY_DTS,DBRoute.basedata, querySql.toString(), params.toArray(new Object[0]))) {
                ds.forEach(v -> {
                    String entityNumber = v.getString("fentitynumber");
                    resumeEntity(destype, region, entityNumber, notResume);
                });
            }
        }
    }

    private void suspendOrResume(boolean isSuspend, String destype,
            String region, String entityNumber) {
        suspendOrResume(isSuspend, destype,region, entityNumber, false, null);
    }

    /**
     * Moves the entity's suspended rows back to working, except those whose fid is listed, in a
     * new transaction, then clears the cache. The parameters are logged after the transaction
     * closes.
     */
    private void resumeEntity(String destype, String region, String entityNumber, List<Long> notResume) {
        List<Object> params = new ArrayList<>();
        try(TXHandle h = TX.requiresNew()) {
            StringBuilder sql = new StringBuilder("update  t_dts_datasyncconfig set fstatus= ?  where  fenable='1' and fstatus = ? and fdestinationtype= ?  and fregion like ?  and fentitynumber= ? and fid not in (");
            params.add(ConfigureItemStatus.working);
            params.add(ConfigureItemStatus.suspend);
            params.add(destype);
            params.add("%" + region + "%");
            params.add(entityNumber);
            notResume.forEach(v -> {
                params.add(v);
                sql.append("?,");
            });
            sql.setLength(sql.length()-1);
            sql.append(")");
            DB.update(DBRoute.basedata, sql.toString(), params.toArray(new Object[0]));
            DataSyncConfigCache.get().removeCache();
        }
        ExceptionLogger.log(DtsSnapConfigDao.class, "resume dts info: " + JSON.toJSON(params));
    }

    /**
     * Parameters are added in the same order as the placeholders: new status, old status,
     * destination, optional mapping rule, region pattern, optional entity. Suspending sets suspend
     * where the status is working; resuming does the reverse. Rows already in the target state do
     * not match, so a repeated call changes nothing.
     */
    private void suspendOrResume(boolean isSuspend, String destype,
            String region, String entityNumber, boolean isMappingFliter, String mappingRule) {
        List<Object> params = new ArrayList<>();
        try(TXHandle h = TX.requiresNew()) {

            StringBuilder sql = new StringBuilder("update  t_dts_datasyncconfig set fstatus= ?  where  fenable='1' and fstatus = ? and fdestinationtype= ? ");
            if(isMappingFliter) {
                sql.append(" and fmappingrule= ? ");
            }
            sql.append(" and fregion like ? ");
            if (entityNumber != null) {
                sql.append(" and fentitynumber= ? ");
            }
            if (isSuspend) {
                params.add(ConfigureItemStatus.suspend);
                params.add(ConfigureItemStatus.working);
            } else {
                params.add(ConfigureItemStatus.working);
                params.add(ConfigureItemStatus.suspend);
            }
            params.add(destype);
            if(isMappingFliter) {
                params.add(mappingRule);
            }
            params.add("%" + region + "%");
            if (entityNumber != null) {
                params.add(entityNumber);
            }

            DB.update(DBRoute.basedata, sql.toString(), params.toArray(new Object[0]));
            DataSyncConfigCache.get().removeCache();
        }
        ExceptionLogger.log(DtsSnapConfigDao.class,
                (isSuspend ? "suspend dts " : "resume dts ") + "info: "
                        + JSON.toJSON(params));
    }

    /**
     * Only an exactly empty rule becomes the single-space default here; a rule of spaces or null
     * is passed on unchanged. The filter covers the entity, destination type, mapping rule and
     * region.
     */
    public void suspendOnlineException(String entityNumber,  DestinationTransRule destination) {
        String mappingRule = destination.getMappingrule();
        if("".equals(mappingRule)) {
            mappingRule = DEFAULT_MAPPINGRULE;
        }
        suspendOrResume(true, destination.getType().getName(), destination.getRegion(), entityNumber, true, mappingRule);
    }

    /**
     * Mirror of suspendOnlineException, moving matching suspended rows back to working.
     */
    public void resumeOnlineException(String entityNumber, DestinationTransRule destination) {
        String mappingRule = destination.getMappingrule();
        if("".equals(mappingRule)) {
            mappingRule = DEFAULT_MAPPINGRULE;
        }
        suspendOrResume(false, destination.getType().getName(), destination.getRegion(), entityNumber, true, mappingRule);
    }

    /**
     * Writes only the configuration row, with a new id and the fields joined by commas. If it is
     * enabled with "1", the next comparison finds no snapshot for its key and reports it as
     * INSERT.
     */
    public void insertDataSyncConfig (DtsConfigOperatorInfo info) {
        long id = IDService.get().genLongId();
        String mappingRule  = info.getMappingRule();
        if(mappingRule == null ||  "".equals(mappingRule.trim())) {
            mappingRule = DEFAULT_MAPPINGRULE;
        }
        String entityFields= StringUtils.join(info.getEntityFields(),",");
        String sql = "insert into t_dts_datasyncconfig(fentitynumber,fdestinationtype,fregion,fbusinesstype,fmappingrule,fentityfields,fenable,ftimingsequence,fid) values(?,?,?,?,?,?,?,?,?)";
        DB.update(DBRoute.basedata, sql,
                new Object[] { info.getEntityNumber(), info.getDtsDestType().getCode(),
                        info.getRegion(), info.getBusinessType(), mappingRule,entityFields,info.getEnable(), info.getTimingSequence(),id});
    }

    /**
     * Matches region exactly, unlike the LIKE used when suspending. Once the row is gone its
     * snapshot key exists only in the snapshot, and the next comparison reports it as DELETE.
     */
    public void deleteDataSyncConfig(String entityNumber,String region ,String businessType ,String mappingRule,String destType) {
        if(mappingRule == null ||  "".equals(mappingRule.trim())) {
            mappingRule = DEFAULT_MAPPINGRULE;
        }
            String sql = "delete from t_dts_datasyncconfig where fentitynumber = ? and fregion = ? and fbusinesstype = ?" +
                    " and fmappingrule= ? and fdestinationtype= ? ";
            DB.execute(DBRoute.basedata,sql,new Object[]{entityNumber,region,businessType,mappingRule,destType});
    }

    /**
     * Writes "1" or "0" to fenable. A row set to "0" drops out of getConfigInfo, so a snapshot for
     * the same key is then reported as DELETE.
     */
    public void updateDataSyncConfigStatus(boolean enable,String entityNumber,String region ,String businessType ,String mappingRule,String destType) {
        if(mappingRule == null ||  "".equals(mappingRule.trim())) {
            mappingRule = DEFAULT_MAPPINGRULE;
        }
        String enableStr = enable ? "1" : "0";
        String sql = "update t_dts_datasyncconfig set fenable = ? " +
                " where fentitynumber = ? and fregion = ? and fbusinesstype = ?" +
                " and fmappingrule= ? and fdestinationtype= ? ";
        DB.update(DBRoute.basedata,sql,new Object[]{enableStr,entityNumber,region,businessType,mappingRule,destType});
    }

    /**
     * True when at least one snapshot row matches all five values exactly.
     */
    public boolean existsSyncConfigSnapshot(String entityNumber,String region ,String businessType ,String mappingRule,String destType){
        if(mappingRule == null ||  "".equals(mappingRule.trim())) {
            mappingRule = DEFAULT_MAPPINGRULE;
        }
        String sql = "select fentitynumber  from t_dts_syncconfigsnapshot where fentitynumber = ? and fregion = ? and fbusinesstype = ?" +
                " and fmappingrule= ? and fdestinationtype= ? ";
        try(final DataSet ds = DB.queryDataSet(ALGO_KEY_DTS,DBRoute.basedata, sql
                ,new Object[]{entityNumber,region,businessType,mappingRule,destType})){
               if(ds.isEmpty()) {
                   return false;
               }
        }
        return true;
    }

    /**
     * Truncate removes every row of t_dts_log.
     */
    public void deleteDataSyncLog() {
        String sql = "truncate table t_dts_log ";
        DB.execute(DBRoute.basedata,sql,new Object[]{});
    }
}
