/*
 * Keeps one Initialize per destination type, region and mapping rule. On the first request for a
 * key it fetches the InitializeCreator extension registered under the destination type name, gives
 * it the rule and stores what create returns. Later calls with the same key receive that same
 * instance.
 */
package kd.bos.dts.init;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.factorycreator.InitializeCreator;
import kd.bos.extension.ExtensionFactory;
import kd.bos.orm.datasync.DestinationTransRule;

public class InitializeFactory {

    private static ConcurrentHashMap<String, Initialize> channelMap = new ConcurrentHashMap<>();

    private static ExtensionFactory<InitializeCreator> lookupFactory = ExtensionFactory
            .getExtensionFacotry(InitializeCreator.class);

    public static Initialize getInitializer(DestinationTransRule ruleType) {
        String destType   = ruleType.getType().getName();
        String region = ruleType.getRegion();  //  目标地址
        String  mappingRule   = ruleType.getMappingrule()   ;   // 规则
        // Joined without a separator: type "es", region "a,b" and rule " " give "esa,b ", and a
        // null region becomes "null".
        String key = destType + region + mappingRule ;
        return channelMap.computeIfAbsent(key, x -> {
            InitializeCreator creator = lookupFactory.getExtension(destType, false);
            creator.setRuleType(ruleType);
            return creator.create();
        });
    }

}
