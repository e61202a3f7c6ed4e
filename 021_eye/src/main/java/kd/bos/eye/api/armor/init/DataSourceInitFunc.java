/*
 * Registers ZooKeeper-backed readable data sources for flow rules and degrade rules with their
 * rule managers, each parsing the node's JSON text into a rule list. The constructor fixes the
 * ZooKeeper address and a group path made of the ZooKeeper root path plus the cluster name; init
 * then builds both sources from these and two fixed data ids.
 */
package kd.bos.eye.api.armor.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.armor.core.init.InitFunc;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.armor.core.slots.block.flow.FlowRuleManager;
import kd.bos.armor.transport.datasource.ReadableDataSource;
import kd.bos.eye.api.armor.dataSource.ZookeeperDataSource;
import kd.bos.eye.util.EyeZkFactory;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * initialize zookeeper datasource
 *
 */
public class DataSourceInitFunc implements InitFunc {

    /**
     * Static, so registration happens once per loaded class no matter how many instances call
     * init.
     */
    private static AtomicBoolean starteded = new AtomicBoolean(false);
    final String remoteAddress;
    final String groupId;

    private static String getRootPath() {
        String hosts = EyeZkFactory.getZKUrl();
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName();

    }
    public DataSourceInitFunc() {
        remoteAddress = EyeZkFactory.getZKUrl();
        groupId = getRootPath();
    }

    private static final String flowDataId = "/runtime/monitor/config/armorRule/flowRule";
    private static final String degradeDataId = "/runtime/monitor/config/armorRule/degradeRule";

    @Override
    public void init() {

        // compareAndSet lets only the first caller through, even when calls run concurrently.
        if (!starteded.compareAndSet(false, true)) {
            return;
        }

        ReadableDataSource<String, List<FlowRule>> flowRuleDataSource = new ZookeeperDataSource<>(remoteAddress,
            groupId, flowDataId,
            source -> JSON.parseObject(source, new TypeReference<List<FlowRule>>() {
            }));
        FlowRuleManager.registerDataSource(flowRuleDataSource);

        ReadableDataSource<String, List<DegradeRule>> degradeRuleDataSource = new ZookeeperDataSource<>(remoteAddress,
            groupId, degradeDataId,
            source -> JSON.parseObject(source, new TypeReference<List<DegradeRule>>() {
            }));
        DegradeRuleManager.registerDataSource(degradeRuleDataSource);
    }
}
