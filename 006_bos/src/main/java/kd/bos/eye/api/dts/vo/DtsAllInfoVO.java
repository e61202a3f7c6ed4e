/*
 * A plain bean that gathers the page's whole state, with one DtsAccountVO per account and one
 * DtsAppVO per node, set and read as they are.
 */
package kd.bos.eye.api.dts.vo;

import java.util.List;

/**
 * The DTS page's data: the switches, the running app, the DTS accounts and the nodes.
 */
public class DtsAllInfoVO {
	/**
	 * A Boolean, so it stays null until set, unlike bizRunEnable, which defaults to false.
	 */
	private Boolean isEnable;
	private String dtsRunAppid;
	private boolean bizRunEnable;
	/**
	 * Lists are held as given, neither copied nor defaulted, so they stay null until set.
	 */
	private List<DtsAccountVO> dtsAccountVOS;
	private List<DtsAppVO> dtsAppVOS;

	public Boolean getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(Boolean isEnable) {
		this.isEnable = isEnable;
	}

	public String getDtsRunAppid() {
		return dtsRunAppid;
	}

	public void setDtsRunAppid(String dtsRunAppid) {
		this.dtsRunAppid = dtsRunAppid;
	}

	public boolean isBizRunEnable() {
		return bizRunEnable;
	}

	public void setBizRunEnable(boolean bizRunEnable) {
		this.bizRunEnable = bizRunEnable;
	}

	public List<DtsAccountVO> getDtsAccountVOS() {
		return dtsAccountVOS;
	}

	public void setDtsAccountVOS(List<DtsAccountVO> dtsAccountVOS) {
		this.dtsAccountVOS = dtsAccountVOS;
	}

	public List<DtsAppVO> getDtsAppVOS() {
		return dtsAppVOS;
	}

	public void setDtsAppVOS(List<DtsAppVO> dtsAppVOS) {
		this.dtsAppVOS = dtsAppVOS;
	}
}
