/* Stand-in for the armor library's degrade rule manager (the library is not in this tree): the relocated core's own
 * manager (BaseDegradeRuleManager after shading) plus the rule data source that armor's init functions register. */
package kd.bos.armor.core.slots.block.degrade;

import java.util.List;

// Compiled against Sentinel's own packages; the module's shade step relocates them.
import com.alibaba.csp.sentinel.datasource.ReadableDataSource;
import com.alibaba.csp.sentinel.init.InitExecutor;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;

public final class DegradeRuleManager {

    private static volatile ReadableDataSource<?, List<DegradeRule>> dataSource;

    private DegradeRuleManager() {
    }

    public static void loadRules(List<DegradeRule> rules) {
        com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager.loadRules(rules);
    }

    /**
     * The rules follow the data source's property from now on.
     */
    public static void registerDataSource(ReadableDataSource<?, List<DegradeRule>> source) {
        dataSource = source;
        com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager.register2Property(source.getProperty());
    }

    /**
     * The registered data source; runs the init functions first (once per JVM), which register it. doInit returns
     * at once while another caller runs them, so callers take turns: the flow and degrade ones wait for each other.
     */
    public static ReadableDataSource<?, List<DegradeRule>> getDataSource() {
        synchronized (InitExecutor.class) {
            InitExecutor.doInit();
        }
        return dataSource;
    }
}
