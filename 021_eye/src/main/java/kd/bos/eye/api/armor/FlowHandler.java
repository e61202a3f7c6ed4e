/*
 * Serves the flow-control rule page over an HttpExchange and keeps the ZooKeeper rule nodes in
 * step with the rules stored in MC. The first handler built in a JVM starts a background thread.
 * Under a distributed lock, that thread deletes the flow data source's ZooKeeper path and rewrites
 * each MC rule through saveRuleToDataSource, one JSON node per rule id. handle0 parses a
 * FlowRuleVo from the request and applies it unless it is a page-open request. It then answers
 * with the current rules, API list and app names and records an operation log entry.
 */
package kd.bos.eye.api.armor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.armor.dataSource.ZookeeperDataSource;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class FlowHandler extends ArmorRuleHandler<FlowRuleVo> {
    public FlowHandler() {
        // The flag is static, so init runs once per JVM however many handlers are constructed; it
        // is never reset here.
        if (starteded.compareAndSet(false, true)) {
            init();
        }
    }

    private static final OpLogger opLogger = OpLogManager.getLogger();

    /**
     * Lock name shared by every node, so at most one instance at a time rebuilds the ZooKeeper
     * flow rules.
     */
    private static final String lockPath = "/dlock/monitor/armor/flowRuleInit";

    private static Log log = LogFactory.getLog(FlowHandler.class);

    private static AtomicBoolean starteded = new AtomicBoolean(false);

    private void init() {
        // Runs on its own thread named InitFlowRule so the constructor returns without waiting on
        // the database, ZooKeeper or MC.
        new Thread(() -> {
            DLock dLock = null;
            try {
                // Returns before a lock is created, so the finally block sees a null dLock and
                // unlocks nothing.
                if (!DBHelper.dbIsConfigured() || !EyeZkFactory.isModifyZKUrl("flow")) {
                    return;
                }
                dLock = DLock.create(lockPath);
                // tryLock does not wait: an instance that loses the race skips the rebuild
                // entirely.
                if (dLock.tryLock()) {
                    // Raw cast assumes the flow data source is a ZookeeperDataSource; any other
                    // type throws ClassCastException, which the catch below only logs.
                    ZookeeperDataSource<List<FlowRule>> flowRuleDataSource = (ZookeeperDataSource) FlowRuleManager.getDataSource();
                    CuratorFramework client = flowRuleDataSource.getZkClient();
                    // getRule returns an empty list when MC cannot be read. The rules are read
                    // before anything is deleted, and in that case the existing children are kept.
                    List<FlowRuleVo> flowRuleVos = getRule(Grocery.FLOW_RULE_TYPE, FlowRuleVo.class);
                    if (flowRuleVos.isEmpty()) {
                        return;
                    }
                    // 清空本地规则后重新从MC加载
                    client.delete().deletingChildrenIfNeeded().forPath(flowRuleDataSource.getPath());
                    for (FlowRuleVo ruleVo : flowRuleVos) {
                        saveRuleToDataSource(ruleVo);
                    }
                } else {
                    //未抢到锁则退出
                    return;
                }
            } catch (Exception e) {
                log.error("FlowHandler initFlowRule error", e);
            } finally {
                // Unlocking in finally releases the lock after an early return or an exception
                // from MC or ZooKeeper alike.
                if (dLock != null) {
                    dLock.unlock();
                }
            }

        }, "InitFlowRule").start();
    }

    @Override
    protected List<FlowRuleVo> getRuleFromDataSource() {
        ZookeeperDataSource<List<FlowRule>> flowRuleDataSource = (ZookeeperDataSource) FlowRuleManager.getDataSource();
        return JSON.parseObject(flowRuleDataSource.readSource(), new TypeReference<List<FlowRuleVo>>() {
        });
    }

    @Override
    protected void saveRuleToDataSource(RuleVo ruleVo) {
        try {
            ZookeeperDataSource<List<FlowRule>> flowRuleDataSource = (ZookeeperDataSource) FlowRuleManager.getDataSource();
            CuratorFramework client = flowRuleDataSource.getZkClient();
            String value = JSON.toJSONString(ruleVo);
            String childrenPath = flowRuleDataSource.getPath() + '/' + ruleVo.getId();
            Stat exists = flowRuleDataSource.getZkClient().checkExists().forPath(childrenPath);
            if (exists == null) {
                client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                        .forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
            } else {
                client.setData().forPath(childrenPath, value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log.error("FlowHandler saveRuleToDataSource error", e);
        }
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // 用户未开启，不生效
        ApiResponse<Object> response = new ApiResponse<>();
        Map<String, Object> map = new HashMap<>(3);
        // With the breaker off, the answer is code 0 with enable=false and the config key to turn
        // on, and no rule is parsed or changed.
        if (!GovernConfigs.getBreakerEnable()) {
            response = new ApiResponse<>();
            response.setCode(0);
            map.put("enable", "false");
            map.put("key", "gov.breaker.enable");
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            opLogger.opLog(exchange, OpType.OPEN, "流控规则", "流控规则未开启");
            return;
        }
        try {
            FlowRuleVo flowRuleVo = ExchangeVueUtils.parseJsonFromPost(exchange, FlowRuleVo.class);
            // A new rule gets a generated long id as a string, which then also names its ZooKeeper
            // node.
            if (flowRuleVo.getId() == null) {
                flowRuleVo.setId(String.valueOf(ID.genLongId()));
            }
            // 不是打开规则设置页面操作
            if (flowRuleVo.getRequestType() != 1) {
                updateRules(flowRuleVo);
            }
            // Rules are read again after the update so the response shows what was stored.
            List<FlowRuleVo> flowRuleVos = getRule(Grocery.FLOW_RULE_TYPE, FlowRuleVo.class);
            map.put("rules", flowRuleVos);
            map.put("apiList", getApiList());
            map.put("appNames", getAppNames());
            response.setCode(0);
            response.setData(map);
            addOpLog(exchange, flowRuleVo.getRequestType());
        } catch (Exception e) {
            // Any failure, including a bad request body, gives code -1; no operation log is
            // written because addOpLog sits at the end of the try.
            response.setCode(-1);
            response.setMsg("flowRule exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Maps requestType to an operation type: 1 open, 0 add, 2 edit, 3 delete. Any other value logs
     * nothing.
     */
    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 1) {
            opLogger.opLog(exchange, OpType.OPEN, "流控规则", "打开流控规则页面");
        }
        if (requestType == 0) {
            opLogger.opLog(exchange, OpType.ADD, "流控规则", "新增流控规则数据");
        }
        if (requestType == 2) {
            opLogger.opLog(exchange, OpType.EDIT, "流控规则", "修改流控规则数据");
        }
        if (requestType == 3) {
            opLogger.opLog(exchange, OpType.DELETE, "流控规则", "删除流控规则数据");
        }
    }
}
