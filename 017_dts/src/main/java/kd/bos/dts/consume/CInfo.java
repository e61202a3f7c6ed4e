/*
 * Extends the account pair with a destination, region, mapping rule and entity number, each set
 * after construction.
 */
package kd.bos.dts.consume;

//同变更任务(队列任务)

public class CInfo extends CAccountInfo {

	private String destination;
	private String region;
	private String mappingRule;
	private String entityNumber;

	public CInfo(String accountid, String tenantid) {
		super(accountid, tenantid);
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getMappingRule() {
		return mappingRule;
	}

	public void setMappingRule(String mappingRule) {
		this.mappingRule = mappingRule;
	}
	
	/**
	 * Joins the fields with no separator. For example, account "a1", destination "es", region "r",
	 * rule "m" and entity "e" give "a1esrme", and an unset field adds "null".
	 */
	public String key() {
		return getAccountid() + destination + region + mappingRule + entityNumber;
	}
}
