/*
 * Plain bean for the fast index setting of one sharded entity: every column has a getter and a
 * setter, and there is no logic. configId is kept as a bare long; nothing here ties it to a config
 * row.
 */
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardFastIndexStatusEnum;

/**
 * A row of t_cbs_shard_fastindexcfg: the fast index setting of a sharded entity.
 */
public class ShardFastIndexConfigEntity {

	private long id;
	private long configId;
	private String entitynumber;
	/**
	 * The fast index is one string and is not parsed here.
	 */
	private String fastIndex;
	/**
	 * The status enum is null until it is set.
	 */
	private ShardFastIndexStatusEnum status;
	private String rwmark;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getConfigId() {
		return configId;
	}

	public void setConfigId(long configId) {
		this.configId = configId;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getFastIndex() {
		return fastIndex;
	}

	public void setFastIndex(String fastIndex) {
		this.fastIndex = fastIndex;
	}

	public ShardFastIndexStatusEnum getStatus() {
		return status;
	}

	public void setStatus(ShardFastIndexStatusEnum status) {
		this.status = status;
	}

	public String getRwmark() {
		return rwmark;
	}

	public void setRwmark(String rwmark) {
		this.rwmark = rwmark;
	}

}
