/*
 * Decides for each app whether this node deploys that app's consumers, using the app ids the
 * instance was configured with.
 */
package kd.bos.mq.support;

import java.util.Arrays;

import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

/**
 * 消费者部署判断
 */
public class ConsumerSupport {

	private ConsumerSupport() {
	}

	/**
	 * 本节点是否部署应用 appId 的消费者: 未指定应用、或本节点未配置 appIds(部署全部应用)、或 appIds 含它
	 */
	public static boolean isNeedDeploy(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return true;
		}
		// Null means every app; an empty array matches no app, since contains finds nothing in it.
		String[] appIds = Instance.getAppIds();
		return appIds == null || Arrays.asList(appIds).contains(appId);
	}
}
