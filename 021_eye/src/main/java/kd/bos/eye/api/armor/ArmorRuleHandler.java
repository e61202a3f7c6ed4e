/*
 * Base for the flow and degrade rule pages. The subclass supplies the rule type, VO class, name,
 * title and a supplier of its ZooKeeper data source. handle0 answers early when the breaker is
 * off; otherwise it assigns an id, applies add, edit or delete through updateRules, and returns
 * the MC rules. updateRules writes the rule first, then stores the data source's full rule list in
 * MC. initRules rebuilds the ZooKeeper children from MC at startup on whichever node wins a
 * distributed lock.
 */
package kd.bos.eye.api.armor;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.armor.dataSource.ZookeeperDataSource;
import kd.bos.eye.api.armor.dataSource.ZookeeperWritableSource;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.armor.vo.RuleVo;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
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

/**
 * 流控/降级规则页面的基类: 规则存于MC(Grocery), 并经数据库与zookeeper数据源下发到节点
 */
public abstract class ArmorRuleHandler<T extends RuleVo> extends AbstractHttpHandler {

    /**
     * Rules without an app name are stored in MC under this key.
     */
    private static final String DEFAULT_APP = "default";

    private static final OpLogger opLogger = OpLogManager.getLogger();

    private final String ruleType;
    private final Class<T> ruleClass;
    /** 规则名, 如 degrade: 用于zk开关、锁路径、线程名和消息 */
    private final String name;
    /** 操作日志中的页面名, 如 降级规则 */
    private final String title;
    /**
     * The supplier is called on each use, so the data source is resolved lazily rather than at
     * construction.
     */
    private final Supplier<Object> dataSource;

    /** 子类自己实现取/存数据源与页面请求 */
    protected ArmorRuleHandler() {
        // Every field stays null here, and capitalName and ruleDataSource dereference name and
        // dataSource.
        this(null, null, null, null, null);
    }

    protected ArmorRuleHandler(String ruleType, Class<T> ruleClass, String name, String title, Supplier<Object> dataSource) {
        this.ruleType = ruleType;
        this.ruleClass = ruleClass;
        this.name = name;
        this.title = title;
        this.dataSource = dataSource;
    }

    private Log log() {
        // The logger is taken for the concrete class, so entries name the subclass.
        return LogFactory.getLog(getClass());
    }

    private String capitalName() {
        // For example, name "degrade" gives "Degrade", which yields the thread name
        // "InitDegradeRule". An empty name makes charAt throw.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @SuppressWarnings("unchecked")
    private ZookeeperDataSource<Object> ruleDataSource() {
        return (ZookeeperDataSource<Object>) dataSource.get();
    }

    /**
     * 启动时(单独线程, 抢到分布式锁的节点)清空zookeeper中的规则, 再从MC重新加载; MC没有读到规则时保留原规则
     */
    protected void initRules() {
        new Thread(() -> {
            DLock dLock = null;
            try {
                // Nothing happens without a configured database, or when
                // EyeZkFactory.isModifyZKUrl(name) is false.
                if (!DBHelper.dbIsConfigured() || !EyeZkFactory.isModifyZKUrl(name)) {
                    return;
                }
                dLock = DLock.create("/dlock/monitor/armor/" + name + "RuleInit");
                // tryLock does not wait. Nodes that lose skip the reload, so only one node
                // rebuilds the ZooKeeper children.
                if (dLock.tryLock()) {
                    ZookeeperDataSource<Object> ruleDataSource = ruleDataSource();
                    CuratorFramework client = ruleDataSource.getZkClient();
                    // getRule returns an empty list when MC cannot be read, so the existing children are kept then
                    List<T> rules = getRule(ruleType, ruleClass);
                    if (rules.isEmpty()) {
                        return;
                    }
                    // The parent and all children are deleted before the rewrite, so rules missing
                    // from MC disappear from ZooKeeper. saveRuleToDataSource recreates the parent
                    // through creatingParentContainersIfNeeded.
                    client.delete().deletingChildrenIfNeeded().forPath(ruleDataSource.getPath());
                    for (T ruleVo : rules) {
                        saveRuleToDataSource(ruleVo);
                    }
                }
            } catch (Exception e) {
                log().error(getClass().getSimpleName() + " init" + capitalName() + "Rule error", e);
            } finally {
                // finally also runs after the empty-rules return, and the unlock is skipped only
                // when DLock.create failed.
                if (dLock != null) {
                    dLock.unlock();
                }
            }
        }, "Init" + capitalName() + "Rule").start();
    }

    /**
     * zookeeper数据源中的当前规则
     */
    protected List<T> getRuleFromDataSource() {
        // readSource's text is parsed as a JSON array of the subclass's VO type.
        return JSON.parseArray(ruleDataSource().readSource(), ruleClass);
    }

    /**
     * 写一条规则到zookeeper数据源(子节点名为规则id), 失败只记日志
     */
    protected void saveRuleToDataSource(RuleVo ruleVo) {
        try {
            ZookeeperDataSource<Object> ruleDataSource = ruleDataSource();
            CuratorFramework client = ruleDataSource.getZkClient();
            byte[] value = JSON.toJSONString(ruleVo).getBytes(StandardCharsets.UTF_8);
            // The child name is the rule id, so the data-source path "/p" with id "42" gives
            // "/p/42". Saving the same id again overwrites that node instead of adding one.
            String childrenPath = ruleDataSource.getPath() + '/' + ruleVo.getId();
            Stat exists = client.checkExists().forPath(childrenPath);
            if (exists == null) {
                // A new child is persistent, gets any missing parent containers, and uses the open
                // ACL. An existing child only has its data replaced.
                client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                        .forPath(childrenPath, value);
            } else {
                client.setData().forPath(childrenPath, value);
            }
        } catch (Exception e) {
            log().error(getClass().getSimpleName() + " saveRuleToDataSource error", e);
        }
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        Map<String, Object> map = new HashMap<>(3);
        // When the breaker is off, the body is never parsed. The answer is code 0 with enable
        // "false" and the setting's key, and the page-open log comes after the response is
        // written.
        if (!GovernConfigs.getBreakerEnable()) {
            response.setCode(0);
            map.put("enable", "false");
            map.put("key", "gov.breaker.enable");
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            opLogger.opLog(exchange, OpType.OPEN, title, title + "未开启");
            return;
        }
        try {
            T ruleVo = ExchangeVueUtils.parseJsonFromPost(exchange, ruleClass);
            // A rule arriving without an id gets a freshly generated long id, which becomes its
            // ZooKeeper child name.
            if (ruleVo.getId() == null) {
                ruleVo.setId(String.valueOf(ID.genLongId()));
            }
            // Request type 1 only opens the page. Types 0, 2 and 3 change a rule before the lists
            // are read.
            if (ruleVo.getRequestType() != 1) {
                updateRules(ruleVo);
            }
            // The rules are read from MC after updateRules, so the answer shows the saved state.
            map.put("rules", getRule(ruleType, ruleClass));
            map.put("apiList", getApiList());
            map.put("appNames", getAppNames());
            response.setCode(0);
            response.setData(map);
            addOpLog(exchange, ruleVo.getRequestType());
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(name + "Rule exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * 1 is open, 0 add, 2 edit and 3 delete. Any other value writes no log.
     */
    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 1) {
            opLogger.opLog(exchange, OpType.OPEN, title, "打开" + title + "页面");
        }
        if (requestType == 0) {
            opLogger.opLog(exchange, OpType.ADD, title, "新增" + title + "数据");
        }
        if (requestType == 2) {
            opLogger.opLog(exchange, OpType.EDIT, title, "修改" + title + "数据");
        }
        if (requestType == 3) {
            opLogger.opLog(exchange, OpType.DELETE, title, "删除" + title + "数据");
        }
    }

    protected List<T> getRule(String ruleType, Class<T> clazz) {
        return Grocery.getRule(ruleType, clazz);
    }

    protected List<Map<String, Object>> getApiList() {
        return Grocery.getApiList();
    }

    protected Set<String> getAppNames() {
        return Grocery.getAppNames();
    }

    /**
     * 新增(0)、修改(2)或删除(3)一条规则: 先写数据库和zookeeper数据源, 再把数据源中的规则存入MC并推送到应用的节点
     */
    protected void updateRules(T ruleVo) {
        new ZookeeperWritableSource().write(ruleVo);
        // The MC rule type is taken from the VO's class, not from the ruleType field. A FlowRuleVo
        // counts as a flow rule, and anything else counts as a degrade rule.
        String ruleType = ruleVo instanceof FlowRuleVo ? Grocery.FLOW_RULE_TYPE : Grocery.DEGRADE_RULE_TYPE;
        String appName = ruleVo.getAppName() == null ? DEFAULT_APP : ruleVo.getAppName();
        // The whole current data-source list, not just this rule, replaces the app's MC entry. A
        // false result throws only after ZooKeeper was written, and handle0 reports that throw as
        // code -1.
        if (!Grocery.saveRule(appName, ruleType, JSON.toJSONString(getRuleFromDataSource()))) {
            throw new KDException("save " + ruleType + " rules to MC failed");
        }
    }
}
