/*
 * Resolves the destination rule config for one entity, region and destination type, optionally
 * narrowed by mapping rule. Both overloads first scan the rules held in DataSyncConfigCache and
 * wrap the first match through DestinationRuleConfig.get. If nothing matches, they scan the
 * snapshot entries from DtsSnapConfigDao and build a new DestinationTransRule from the arguments
 * plus the entry's mapping rule. Each overload returns null when neither source matches.
 */
package kd.bos.dts.syncconfig;

import java.util.Map;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

/**
 *
 * 按实体、区域、目标类型(及映射规则)查找同步目标规则配置.
 *
 * */

public class DestinationRuleConfigHelper {

	/**
	 * A cached rule is returned as it stands, so businessType only takes effect when the match
	 * comes from the snapshot, and any mapping rule is accepted.
	 */
	public static DestinationRuleConfig getDestinationConfig(String businessType,String region, String destinationType, String entityNumber) {

		DestinationTransRule[] rules = DataSyncConfigCache.get().getEntitySyncDestinationType(entityNumber);
		for (DestinationTransRule rule : rules) {
			if (rule.getRegion().equals(region) && rule.getType().getName().equals(destinationType)) {
				DestinationRuleConfig config = DestinationRuleConfig.get(entityNumber, rule);
				return config;
			}
		}
		// 缓存中未找到时,从快照配置中查找
		Map<String, SyncConfigInfo> map = DtsSnapConfigDao.instance.getConfigItem(entityNumber);
		// The first matching entry in the map's iteration order wins.
		for (Map.Entry<String, SyncConfigInfo> entry : map.entrySet()) {
			SyncConfigInfo sci = entry.getValue();
			if (!sci.getRegion().equals(region)) {
				continue;
			}
			if (!sci.getDestinationtype().equals(destinationType)) {
				continue;
			}
			{
				DestinationTransRule rule = new DestinationTransRule();
				rule.setBusinessType(businessType);
				rule.setRegion(region);
				rule.setType(DestinationType.getType(destinationType));
				rule.setMappingrule(sci.getMappingrule());
				DestinationRuleConfig config = DestinationRuleConfig.get(entityNumber, rule);
				return config;
			}
		}
		return null;
	}

	public static DestinationRuleConfig getDestinationConfig(String businessType,String region, String mappingRule, String destinationType, String entityNumber) {

		// A null or blank mapping rule is compared as "", which is the value
		// SyncConfigInfo.setMappingrule stores for blank input; for example "  " only matches
		// entries without a mapping rule.
		if (mappingRule == null || mappingRule.trim().length() == 0) {
			mappingRule = "";
		}

		DestinationTransRule[] rules = DataSyncConfigCache.get().getEntitySyncDestinationType(entityNumber);
		for (DestinationTransRule rule : rules) {
			if (rule.getRegion().equals(region) && rule.getType().getName().equals(destinationType)) {
				// Region and type alone are not enough here: a cached rule with a different
				// mapping rule is skipped and the scan goes on.
				if (!rule.getMappingrule().equals(mappingRule))
					continue;
				DestinationRuleConfig config = DestinationRuleConfig.get(entityNumber, rule);
				return config;
			}
		}
		// 缓存中未找到时,从快照配置中查找
		Map<String, SyncConfigInfo> map = DtsSnapConfigDao.instance.getConfigItem(entityNumber);
		for (Map.Entry<String, SyncConfigInfo> entry : map.entrySet()) {
			SyncConfigInfo sci = entry.getValue();
			if (!sci.getRegion().equals(region)) {
				continue;
			}
			if (!sci.getDestinationtype().equals(destinationType)) {
				continue;
			}
			if (!sci.getMappingrule().equals(mappingRule)) {
				continue;
			}
			{
				DestinationTransRule rule = new DestinationTransRule();
				rule.setBusinessType(businessType);
				rule.setRegion(region);
				rule.setType(DestinationType.getType(destinationType));
				rule.setMappingrule(sci.getMappingrule());
				DestinationRuleConfig config = DestinationRuleConfig.get(entityNumber, rule);
				return config;
			}
		}
		return null;
	}

}
