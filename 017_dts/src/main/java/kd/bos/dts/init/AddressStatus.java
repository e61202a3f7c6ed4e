/*
 * Mutable bean describing one sync target address as a destination type plus a region, together
 * with the status text of its configuration.
 */
package kd.bos.dts.init;

/**
 * 同步目标地址(目标类型 + 区域)及其配置状态
 */
public class AddressStatus {
	private String destinationtype;
	private String region;
	private String status;

	public String getDestinationtype() {
		return destinationtype;
	}

	public void setDestinationtype(String destinationtype) {
		this.destinationtype = destinationtype;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
