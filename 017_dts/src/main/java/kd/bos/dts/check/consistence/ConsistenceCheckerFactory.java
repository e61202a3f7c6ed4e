/*
 * Keeps one ConsistenceChecker for each combination of destination type, region and mapping rule.
 * Each checker is loaded as an extension and given the rule's region before it is shared.
 */
package kd.bos.dts.check.consistence;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;
import kd.bos.orm.datasync.DestinationTransRule;

public class ConsistenceCheckerFactory {

	private static ConcurrentHashMap<String, ConsistenceChecker> outputMap = new ConcurrentHashMap<>();
	private static ExtensionFactory<ConsistenceChecker> lookupFactory = ExtensionFactory.getExtensionFacotry(ConsistenceChecker.class);


	public static ConsistenceChecker getChecker(DestinationTransRule ruleType) {

		String destType = ruleType.getType().getName();
		String region = ruleType.getRegion();
		String mappingRule = ruleType.getMappingrule();
		String key = destType + region + mappingRule;
		return outputMap.computeIfAbsent(key, x -> {
			
			ConsistenceChecker creator;
			// With a mapping rule, the extension named type.rule is tried first, so rule "x" on
			// type "fulltext" looks up "fulltext.x"; if that lookup throws, the plain type
			// extension is used instead.
			if (mappingRule != null && mappingRule.length() > 0) {
				
				try {
					creator = lookupFactory.getExtension(destType + "." + mappingRule, false);
				} catch (Exception e) {
					
					creator = lookupFactory.getExtension(destType, false);
				}
			} else {
				creator = lookupFactory.getExtension(destType, false);
			}
			// This runs inside computeIfAbsent, so each new checker gets its region once, before
			// any caller receives it.
			creator.setRegion(ruleType.getRegion());
			return creator;
		});
	}
}
