/*
 * Keeps a map from each app id to the app names that serve it, and picks one of those names for a
 * call. setAppSplitService rebuilds the map from entries keyed "instanceId(appName)" whose values
 * are comma-separated app ids, then swaps the new map in. getAppSplitService looks up the list for
 * an app id and picks one name through the configured balancing type, which always ends in a
 * random pick. A null app id gives the local app name.
 */
package kd.bos.mservice.appsplit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mservice.appsplit.loadbalance.AppLoadBalanceParam;
import kd.bos.mservice.appsplit.loadbalance.AppLoadBalanceType;
import kd.bos.mservice.appsplit.loadbalance.AppRandomLoadBalance;

public class AppSplitServiceManager {
	
	/**
	 * The whole map is replaced by setAppSplitService and not edited in place, so readers see
	 * either the old mapping or the new one.
	 */
	private static Map<String/*appid*/, List<String>/*appname list*/> appInstanceMap = new ConcurrentHashMap<>(8);
	
	/*key=instanceId(appName)*/
	public static void setAppSplitService(Map<String, String> appidConfigures) {
		// The new mapping is built in a fresh map and assigned only at the end, so lookups never
		// see it half filled. Example: {"i1(appA)":"x,y", "i2(appB)":"x"} gives x→[appA, appB] and
		// y→[appA].
		Map<String/*appid*/, List<String>> appTempMap = new ConcurrentHashMap<>(8);
		
		for(Map.Entry<String, String> m : appidConfigures.entrySet()) {
			String appName = getAppName(m.getKey());
			String value = m.getValue();
			
			// 拆分
			if(value==null || value.length()<=0) {
				continue;
			}
			String[] appids = value.split(",");
			// 将应用标识和应用名称绑定
			for(String appid : appids) {
				// Skips the empty pieces that doubled commas leave, as in "x,,y".
				if(appid.length()<=0) {
					continue;
				}
				setAppNameByAppId(appTempMap, appid, appName);
			}
		}
		// 切换map
		appInstanceMap = appTempMap;
	}
	
	/**
	 *	负载均衡算法获取应用
	 * @param appId
	 * @return
	 */
	public static String getAppSplitService(String appId) {
		// 默认随机
		if(null!=appId) {
			// An unknown or misspelled type name falls back to RANDOM in AppLoadBalanceType.type.
			String balanceType = System.getProperty("mservice.appsplit.balance.type", "random");
			return getAppSplitService(appId,
					new AppLoadBalanceParam(AppLoadBalanceType.type(balanceType)));
		}
		return Instance.getAppName();
	}
	
	/**
	 *	根据appId及负载均衡类型获取应用
	 * @param appId
	 * @param param
	 * @return
	 */
	public static String getAppSplitService(String appId, AppLoadBalanceParam param) {
		List<String> appNameList = null!=appId ? appInstanceMap.get(appId) : null;
		if(null!=appId) {
			// A known app id with no registered names returns null, not the local app name.
			return (null==appNameList || appNameList.size()==0)
					? null : getByBalanceType(appNameList, param);
		}
		return Instance.getAppName();
	}
	
	/**
	 *	应用标识和应用名称绑定
	 * @param appTempMap
	 * @param appId
	 * @param appName
	 */
	private static void setAppNameByAppId(Map<String, List<String>> appTempMap, String appId, String appName) {
		List<String> list = appTempMap.get(appId);
		// The name is appended again when two instances of one app list the same id, so "i1(appA)"
		// and "i2(appA)" both naming x give x→[appA, appA].
		if(null!=list && list.size()>0) {
			list.add(appName);
		} else {
			list = new ArrayList<>(1);
			list.add(appName);
			appTempMap.put(appId, list);
		}
	}
	
	/*获取一级应用名*/
	private static String getAppName(String instanceIdAndName) {
		// Takes the text between the first "(" and the first ")", so "i1(appA)" gives "appA"; a
		// key with no ")" makes substring throw.
		String appName = instanceIdAndName.substring(instanceIdAndName.indexOf("(") + 1, instanceIdAndName.indexOf(")"));
		return appName;
	}
	
	/**
	 *	根据负载均衡类型获取负载均衡
	 * @param list
	 * @param param
	 * @return
	 */
	private static String getByBalanceType(List<String> list, AppLoadBalanceParam param) {
		// A single candidate is returned without consulting any strategy.
		if(list.size()==1) {
			return list.get(0);
		}
		
		// No case returns here, so every type, ROUND_ROBIN and LEAST_ACTIVE included, reaches the
		// random pick below.
		switch(param.getLoadBalanceType()) {
			case RANDOM:
				break;
		}
		// default random;
		return new AppRandomLoadBalance().select(list, param);
	}

}
