/* Stand-in for the armor library's flow rule manager (the library is not in this tree): the relocated core's own
 * manager (BaseFlowRuleManager after shading) plus the rule data source that armor's init functions register. */
package kd.bos.armor.core.slots.block.flow;

import java.util.List;

// Compiled against Sentinel's own packages; the module's shade step relocates them.
import com.alibaba.csp.sentinel.datasource.ReadableDataSource;
import com.alibaba.csp.sentinel.init.InitExecutor;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;

public final class FlowRuleManager {

    private static volatile ReadableDataSource<?, List<FlowRule>> dataSource;

    private FlowRuleManager() {
    }

    public static void loadRules(List<FlowRule> rules) {
        com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager.loadRules(rules);
    }

    /**
     * The rules follow the data source's property from now on.
     */
    public static void registerDataSource(ReadableDataSource<?, List<FlowRule>> source) {
        dataSource = source;
        com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager.register2Property(source.getProperty());
    }

    /**
     * The registered data source; runs the init functions first (once per JVM), which register it. doInit returns
     * at once while another caller runs them, so callers take turns: the flow and degrade ones wait for each other.
     */
    public static ReadableDataSource<?, List<FlowRule>> getDataSource() {
        synchronized (InitExecutor.class) {
            InitExecutor.doInit();
        }
        return dataSource;
    }
}
