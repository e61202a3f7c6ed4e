/*
 * Pairs an entity number with one of its transfer rules and builds the label used for that pair in
 * logs; instances are only made through get.
 */
package kd.bos.dts.define;

import kd.bos.orm.datasync.DestinationTransRule;

/**
 * 实体在一个同步目标(业务类型、区域、目标类型、映射规则)上的配置
 */
public class DestinationRuleConfig {
	private final String entityNumber;
	private final DestinationTransRule rule;

	private DestinationRuleConfig(String entityNumber, DestinationTransRule rule) {
		this.entityNumber = entityNumber;
		this.rule = rule;
	}

	public static DestinationRuleConfig get(String entityNumber, DestinationTransRule rule) {
		return new DestinationRuleConfig(entityNumber, rule);
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public DestinationTransRule getRule() {
		return rule;
	}

	/**
	 * 日志中的显示名, 如 "bd_material-fulltext-default"
	 */
	public String getShowName() {
		StringBuilder sb = new StringBuilder(entityNumber);
		// The type part is left out when the rule has no type, but the region is always appended,
		// so a missing region shows as "null".
		if (rule.getType() != null) {
			sb.append('-').append(rule.getType().getName());
		}
		sb.append('-').append(rule.getRegion());
		String mapping = rule.getMappingrule();
		// An empty or null mapping rule adds nothing, so the label never ends with a dash.
		if (mapping != null && mapping.length() > 0) {
			sb.append('-').append(mapping);
		}
		return sb.toString();
	}
}
