/*
 * A serializable holder for a tenant's id and name. It has plain accessors with no checks, and
 * both fields stay null until set.
 */
package kd.bos.tenant;

import java.io.Serializable;

/**
 * 租户: 租户 id 与名称
 */
public class TenantInfo implements Serializable {

	/**
	 * A fixed id, so serialized instances still read back after a recompile that leaves the fields
	 * unchanged.
	 */
	private static final long serialVersionUID = 4213520519523163520L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
