/*
 * Contract for a sync output: apply one change, or apply it again with configured entity fields.
 */
package kd.bos.dts;

import kd.bos.orm.datasync.DataSyncValue;

public interface Output {
	void trans(String type, DataSyncValue value);
	
	/**
	 * 再次输出，同步二次配置的实体字段
	 */
	public void reTrans(String type, DataSyncValue value, String configOperateType, String entityfields);

    /**
     * 返回实体映射到数据库下的目标实体名称
     * 
     * @param entityNumber
     * @return
     */
    default String getMainEntity(String entityNumber) {
        // By default, each entity number maps to itself.
        return entityNumber;
    }

}
