/*
 * Writes one flow or degrade rule change to two stores in a fixed order: first a row in the
 * t_monitor_armor_rule table, then a ZooKeeper child node named by the rule id under the path of
 * the rule manager's data source. The rule's request type picks the operation in both stores: 0
 * creates, 2 updates, 3 deletes. ZooKeeper is touched only when the database call reports at least
 * one affected row, and a failed ZooKeeper create deletes the row just inserted. The node data and
 * the stored value are the same JSON text of the whole rule.
 */
package kd.bos.eye.api.armor.dataSource;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.armor.core.log.RecordLog;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.armor.transport.datasource.WritableDataSource;
import kd.bos.eye.api.armor.vo.DegradeRuleVo;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.api.log.KDException;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Statement;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

public class ZookeeperWritableSource implements WritableDataSource<RuleVo> {

    /**
     * 保存zookeeper中节点数据
     * @param updateType
     * @param id
     * @param childrenPath
     * @param value
     */
    private static void saveZK(int updateType, String id, String childrenPath, String value) {
        // Any failure from the ZooKeeper client, including the IllegalArgumentException for an
        // unknown update type, reaches the catch below.
        try {
            // Hosts are read from the configUrl system property on every call.
            String hosts = System.getProperty("configUrl");
            CuratorFramework client = ZKFactory.getZKClient(hosts);

            switch (updateType) {
                case 0:
                    // Missing parent nodes on the path are created first, so the first rule under
                    // a fresh base path still succeeds; the node is persistent and outlives the
                    // client session.
                    client.create()
                        .creatingParentContainersIfNeeded()
                        .withMode(CreateMode.PERSISTENT)
                        .withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                        .forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
                    break;
                case 2:
                    client.setData()
                        .forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
                    break;
                case 3:
                    // Deleting a node that does not exist raises an exception, which is logged and
                    // rethrown below.
                    client.delete().forPath(childrenPath);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // On a ZooKeeper failure while creating, the database row with this id is deleted.
            // The error is then logged and rethrown as KDException.
            if (updateType == 0) {
                rollBack(id);
            }
            RecordLog.error("[ZookeeperWritableSource] Error when saveZK", e);
            throw new KDException("bos-exception", e);
        }
    }

    /**
     * 持久化到数据库
     * @param updateType
     * @param id
     * @param type
     * @param resource
     * @param value
     * @return
     */
    private static boolean persistentSave(int updateType, String id, String type, String resource, String value) {

        DBRequest dbRequest = new DBRequest();
        Statement statement = MetadataFactory.getStatement();

        switch (updateType) {
            case 0:
                // The six values bind by position to the table's columns: id, cluster name, rule
                // type, resource, JSON value and current time.
                final String insertSql = "insert into t_monitor_armor_rule values(?,?,?,?,?,?)";
                List<Serializable> insertList = new ArrayList<>(6);
                Collections.addAll(insertList, id, Instance.getClusterName(), type, resource, value, LocalDateTime.now());
                dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
                // True only for a positive row count, which is the condition write uses before
                // going on to ZooKeeper.
                return (statement.executeInsert(dbRequest)) > 0;
            case 2:
                final String updateSql = "update t_monitor_armor_rule set fvalue= ?,fupdatetime = ? where fid = ?";
                List<Serializable> updateList = new ArrayList<>(3);
                Collections.addAll(updateList, value, LocalDateTime.now(), id);
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql,updateList));
                // An id with no matching row yields 0 here, so the ZooKeeper node is left as it
                // was.
                return (statement.executeUpdate(dbRequest)) > 0;
            case 3:
                final String deleteSql =  "delete from t_monitor_armor_rule where fid = ?";
                List<String> deleteList = new ArrayList<>(1);
                Collections.addAll(deleteList,id);
                dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql,deleteList));
                return (statement.executeDelete(dbRequest)) > 0;
            default:
                // Request type 1 or any other value lands here, so write skips ZooKeeper and never
                // reaches saveZK's default branch.
                return false;
        }
    }

    /**
     * 回滚数据库
     * @param id
     * @return
     */
    private static boolean rollBack(String id) {

        DBRequest dbRequest = new DBRequest();
        final String deleteSql =  "delete from t_monitor_armor_rule where fid = ?";
        List<String> deleteList = new ArrayList<>(1);
        Collections.addAll(deleteList,id);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql,deleteList));
        return (MetadataFactory.getStatement().executeDelete(dbRequest)) > 0;
    }

    @Override
    public void write(final RuleVo ruleVo) {
        String resource = null;
        // The full rule, request type included, is serialized once and used as both the database
        // value and the node data.
        final String jsonValue = JSON.toJSONString(ruleVo);
        String type = null;
        final String id = ruleVo.getId();
        final int updateType = ruleVo.getRequestType();

        if(ruleVo instanceof FlowRuleVo) {
            // Slashes in the resource become dashes, so "a/b" is stored as "a-b"; the resource
            // goes only to the database, while the node is named by id.
            resource = ((FlowRuleVo)ruleVo).getResource().replaceAll("/","-");
            type = "flow";

            // The manager's data source is cast to ZookeeperDataSource to read its base path; a
            // rule with id 42 under base path P is written to P/42.
            ZookeeperDataSource<List<FlowRule>> flowRuleDataSource = (ZookeeperDataSource)FlowRuleManager.getDataSource();
            String childrenPath = flowRuleDataSource.getPath() + '/' + id;
            if (persistentSave(updateType, id, type, resource, jsonValue)) {
                saveZK(updateType, id, childrenPath, jsonValue);
            }
        } else {

            // Any rule that is not a FlowRuleVo is treated as a DegradeRuleVo.
            resource = ((DegradeRuleVo)ruleVo).getResource().replaceAll("/","-");
            type = "degrade";

            ZookeeperDataSource<List<DegradeRule>> flowRuleDataSource = (ZookeeperDataSource)DegradeRuleManager.getDataSource();
            String childrenPath = flowRuleDataSource.getPath() + '/' + id;
            if (persistentSave(updateType, id, type, resource, jsonValue)) {
                saveZK(updateType, id, childrenPath, jsonValue);
            }
        }

    }

    public void close() {

    }
}
