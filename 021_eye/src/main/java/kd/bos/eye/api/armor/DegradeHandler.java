/*
 * Sets up the degrade rule page on the base class's shared rule flow, handing it the degrade rule
 * type, the value class, a name, a title and the degrade rule manager's data source getter.
 */
package kd.bos.eye.api.armor;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.armor.core.slots.block.degrade.DegradeRuleManager;
import kd.bos.eye.api.armor.vo.DegradeRuleVo;

/**
 * 降级规则页面, 与流控规则同一流程(见ArmorRuleHandler)
 */
public class DegradeHandler extends ArmorRuleHandler<DegradeRuleVo> {

    private static AtomicBoolean starteded = new AtomicBoolean(false);

    public DegradeHandler() {
        super(Grocery.DEGRADE_RULE_TYPE, DegradeRuleVo.class, "degrade", "降级规则", DegradeRuleManager::getDataSource);
        // The flag is static and flips only once, so only the first instance built in the JVM runs
        // initRules.
        if (starteded.compareAndSet(false, true)) {
            initRules();
        }
    }
}
