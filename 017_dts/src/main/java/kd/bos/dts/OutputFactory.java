/*
 * Caches one Output per destination rule key, building it on first request through the
 * OutputCreator extension registered under the destination type name. Plain and SQL outputs live
 * in separate maps, so one rule key can hold one of each. getOutputterIUD reuses the plain map.
 */
package kd.bos.dts;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.factorycreator.OutputCreator;
import kd.bos.extension.ExtensionFactory;
import kd.bos.orm.datasync.DestinationTransRule;

public class OutputFactory {

    private static ConcurrentHashMap<String, Output> outputMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Output> sqloutputMap = new ConcurrentHashMap<>();
    private static ExtensionFactory<OutputCreator> lookupFactory =
            ExtensionFactory.getExtensionFacotry(OutputCreator.class);

    public static Output getOutputter(DestinationTransRule ruleType) {
        String destType = ruleType.getType().getName();
        String region = ruleType.getRegion();
        String mappingRule=ruleType.getMappingrule();
        // The key joins type name, region and mapping rule with no separator, e.g. "es", "r1", "m"
        // gives "esr1m".
        String key = destType + region+mappingRule;
        return outputMap.computeIfAbsent(key, x -> {
            OutputCreator creator = lookupFactory.getExtension(destType, false);
            // The creator gets the rule before building, so the first rule seen for a key decides
            // the cached Output and later equal keys reuse it.
            creator.setRuleType(ruleType);
            return creator.createOutput();
        });
    }

    public static Output getSqlOutputter(DestinationTransRule ruleType) {
        String destType = ruleType.getType().getName();
        String region = ruleType.getRegion();
        String mappingRule=ruleType.getMappingrule();
        String key = destType + region+mappingRule;
        return sqloutputMap.computeIfAbsent(key, x -> {
            OutputCreator creator = lookupFactory.getExtension(destType, false);
            creator.setRuleType(ruleType);
            return creator.createSqlOutput();
        });
    }

    public static OutputIUD getOutputterIUD(DestinationTransRule ruleType) {
        // Throws ClassCastException if the cached plain output does not implement OutputIUD.
        return (OutputIUD) getOutputter(ruleType);
    }

}
