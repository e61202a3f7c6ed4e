/*
 * Names the ways queues can be split and maps each name string back to its constant.
 */
package kd.bos.dts;

import java.util.HashMap;

public enum DtsQueueSplitType {
	
	account("account"),//按数据中心拆分
	businesstype("businesstype"),//按类型拆分
	cloud("cloud"),//按云拆分
	application("application"),//按应用拆分
	entity("entity"),//按实体拆分
	
	region("region");//按目标类型拆分

	private String name = "";

	/**
	 * Has no initializer because enum constants are built before other static fields are set. Each
	 * constructor fills the map through getMap, and nothing overwrites it afterwards.
	 */
	private static HashMap<String, DtsQueueSplitType> map;

	DtsQueueSplitType(String name) {
		this.name = name;
		getMap().put(name, this);
	}

	public String getName() {
		return this.name;
	}

	private synchronized static HashMap<String, DtsQueueSplitType> getMap() {
		if (map == null) {
			map = new HashMap<String, DtsQueueSplitType>(4);
		}
		return map;
	}
  /**
   * 通过name获取回DtsQueueSplitType枚举
   * @param name
   * @return
   */
	public static DtsQueueSplitType getType(String name) {

		// Returns null for an unknown name.
		return map.get(name);
	}
}
