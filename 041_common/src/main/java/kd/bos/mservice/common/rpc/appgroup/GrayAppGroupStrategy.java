/*
 * Both the name a provider registers under and the group a consumer looks up come from the same
 * AppGroup call, so the two always agree for one app id.
 */
package kd.bos.mservice.common.rpc.appgroup;

import kd.bos.instance.AppGroup;

/**
 * 灰度升级的应用分组策略(扩展名 "gray"): 注册与查找都用 AppGroup 的注册分组, 即灰度节点用本节点分组
 * (curAppGroup), 其他节点用应用的主分组(mainAppGroup), 调用因此留在同一分组内。未开启灰度升级
 * (isGrayUpgrade, 需 appSplit)时为 defaultGroup。
 */
public class GrayAppGroupStrategy implements AppGroupStrategy {

	@Override
	public String getRegisterAppName(String appId) {
		return AppGroup.getRegistyAppGroup(appId);
	}

	@Override
	public String getAppGroup(String appId) {
		return AppGroup.getRegistyAppGroup(appId);
	}
}
