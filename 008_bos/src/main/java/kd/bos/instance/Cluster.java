/*
 * Resolves which cloud an application id runs in for each account, and parses the application ids
 * registered for this cluster. Provider mappings found by ServiceLoader are loaded once, lazily,
 * by getAppCloudMapping. That load also fills the shared map of entries common to all accounts,
 * which getCloudByApp falls back on. Application ids named by the excludeFromCloudNode setting
 * resolve to null in every lookup, and that set is rebuilt whenever the setting changes.
 */
package kd.bos.instance;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.SystemProperties;

public class Cluster {

	/**
	 * Parsed registered-id sets keyed by the raw property string, so an unchanged property value
	 * is split only once.
	 */
	private static Map<String, Set<String>> clusterAppIds = new ConcurrentHashMap<>(1);
	private static Map<String,HashMultimap<String,String>> appCloudMapping=new HashMap<String,HashMultimap<String,String>>(2);
	/**
	 * Appid to cloud pairs that every loaded account maps identically; only loadAppCloudMapping
	 * fills it.
	 */
	private static Map<String,String> mapingCommonInAllAccount=new HashMap<String,String>(1);
	/**
	 * Guards the single load in getAppCloudMapping; nothing here resets it, so providers are read
	 * once per class load.
	 */
	private static AtomicBoolean appCloudMappingInited = new AtomicBoolean(false);
	//部分appid不随部署在多个云
	private static Set<String> cloudDeployAloneAppSet = new HashSet<>(1);
	static {
		try{
			// A failure at class load leaves the empty set, so no application id is excluded.
			cloudDeployAloneAppSet=initDeployCloudAppSet();
		}catch(Exception e) {	}
		ConfigurationUtil.observeChange("appIds.excludeFromCloudNode", new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// Builds a fresh set from the current setting on each change instead of adding to
				// the old one.
				cloudDeployAloneAppSet = initDeployCloudAppSet();			}
		});
	}
	/**
	 * 加载部分appid不随部署在多个云
	 * @return
	 */
	private static Set<String> initDeployCloudAppSet(){
		String  appdisDeployAloneFromCloud =SystemProperties.getWithEnv("appIds.excludeFromCloudNode");
		Set<String> _cloudDeployAppSet=new HashSet<>(1);
		if(appdisDeployAloneFromCloud!=null) {
			// Either separator splits, so "a,b;c" gives {a, b, c}.
			String appidsDeployAlone[]=appdisDeployAloneFromCloud.split(",|;");
			for(String appidDA:appidsDeployAlone) {
				_cloudDeployAppSet.add(appidDA);
			}
		}
		return _cloudDeployAppSet;
	}
	
    //注册到当前集群组中的已注册appid集合
    public static RegiestAppids getClusterRegiestAppIds() {
        String strAppIds = System.getProperty("registedAppIds");
        RegiestAppids regAppids = new RegiestAppids();
        // With no registedAppIds property the result keeps its empty set and fromcache stays
        // false.
        if (strAppIds != null) {
            Set<String> appIds = clusterAppIds.get(strAppIds);
            if (appIds == null) {
                String[] arrayAppids = strAppIds.split(",");
                appIds = new HashSet<>(arrayAppids.length);
                for (String id : arrayAppids) {
                    appIds.add(id);
                }

                // Bounds the cache by emptying it once it holds more than ten distinct property
                // values.
                if (clusterAppIds.size() > 10) {
                    clusterAppIds.clear();
                }
                clusterAppIds.put(strAppIds, appIds);
                regAppids.fromcache = false;
            } else {
                regAppids.fromcache = true;
            }

            regAppids.appids = Collections.unmodifiableSet(appIds);
        }

        return regAppids;
    }

    public static class RegiestAppids {
        private boolean fromcache = false;
        private Set<String> appids = Collections.emptySet();

        public boolean isFromcache() {
            return fromcache;
        }

        public Set<String> getAppids() {
            return appids;
        }
    }

    /**
     * cloud和appid的相互关联
     * 部分appid不随机部署在多个cloud，
     * @return  appid="ABCD"->cloud="test"
     * @return  appid="ABCD"->cloud="prod01"
     *      @{link  getAppCloudMapping 返回结果 ：
     *      account1=
     *          "prod01":appid1,appid2
     *          "dev":appid1,appid2
     *      account2=
     *          "dev" :appid1,appid2
     *   }
     */
	protected static synchronized Map<String, HashMultimap<String, String>> getAppCloudMapping() {
		// compareAndSet inside this synchronized method means only the first call loads the
		// providers; each account's mapping is then also published as a system property.
		if (appCloudMappingInited.compareAndSet(false, true) ) {
			appCloudMapping = loadAppCloudMapping();
			appCloudMapping.forEach((account, m) -> {
				System.setProperty("cloud--appCloudMapping-" + account, m.toString());
			});
		}
		return appCloudMapping;
	}
    /**
     *   cloud和appid的相互关联
     * @return
     */
    public static Map<String, String> getCloudAppidMapping(){
    	Map<String,HashMultimap<String,String>> m=getAppCloudMapping();
     	Map<String,String> ret = new HashMap<>(2);
    	// Flattens every account into appid to cloud; when an appid sits under several clouds or
    	// accounts, the entry iterated last wins.
    	m.forEach((k,v)->{
    		v.forEach((cloud,appid)->{
    			ret.put(appid, cloud);
    		});
  		});
     	return ret;
     }
	/**
	 * 根据appid、accountId获取其所在的cloud
	 *    getAppCloudMapping.accountId={
	 *                 cloudid:[ appid1,appid2]
	 *               }
	 *  1. 从account纬度寻找
	 *  2.如果找不到，在公共数据中寻找
	 * @param accountId  可以为null,从公共可以找
	 * @param appid
	 * @return
	 */
	public static String getCloudByApp(String appid,String accountId) {
		if (appid == null)
			return null;
		if(cloudDeployAloneAppSet.contains(appid)) {
			return null;
		}
		
		//全部租户公共部分
		if(accountId==null && !mapingCommonInAllAccount.isEmpty()) {
			return mapingCommonInAllAccount.get(appid);
		}
		Map<String,HashMultimap<String,String>> mapping=getAppCloudMapping();
		HashMultimap<String,String> hmmap = mapping.get(accountId);
		if (hmmap == null) {
			return mapingCommonInAllAccount==null?null:mapingCommonInAllAccount.get(appid);
		}

		// Returns the first cloud whose entry holds the appid; if several clouds hold it, multimap
		// iteration order decides which one.
		for (Map.Entry<String, String> entry : hmmap.entries()) {
			if (appid.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	private static Map<String,HashMultimap<String,String>> loadAppCloudMapping() {
		// Every AppCloudMapping provider contributes; an account returned by several providers has
		// its cloud entries merged.
		ServiceLoader<AppCloudMapping> loaders = ServiceLoader.load(AppCloudMapping.class);
		Map<String,HashMultimap<String,String>> mapingMap=new HashMap<>(2);
		Map<String,String> mapingcommon=null;
		for (AppCloudMapping loader : loaders) {
			Map<String,HashMultimap<String,String>>  m = null;
			try {
				m = loader.getAppidsInClouds();
			} catch (Exception e) {
				// A failing provider is recorded in a system property and skipped, so the others
				// still load.
				System.setProperty("cloud--appCloudMapping-load exception ", String.valueOf(e.getMessage()));
			}
			//合并 M
			if(m!=null) {
				for(Map.Entry<String, HashMultimap<String, String>> entryM:m.entrySet()) {
					String k=entryM.getKey();//account
					HashMultimap<String, String> v=entryM.getValue(); //cloud,appid
					HashMultimap<String, String> hmmap = mapingMap.computeIfAbsent(k,key->HashMultimap.create());
					hmmap.putAll(v);
					//取公共部分
					Map<String,String> _mapingcommon=new HashMap<>(2);
					for (Map.Entry<String, String> entry : v.entries()) {
						String cloud=entry.getKey();
						String appid =entry.getValue();
						_mapingcommon.put(appid, cloud);
					}
					if(mapingcommon==null) {
						mapingcommon=_mapingcommon;
					}else {
						// entriesInCommon keeps only pairs with equal appid and cloud: {A=prod01,
						// B=dev} and {A=prod01, B=test} give {A=prod01}.
						mapingcommon=Maps.difference(mapingcommon, _mapingcommon).entriesInCommon();
					}
				}
			}
		}
		
		//更新公共
		if(mapingcommon!=null) {
			mapingCommonInAllAccount=mapingcommon;
		}
		
		return mapingMap;
	}
}
