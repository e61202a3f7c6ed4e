/*
 * Times a write-then-read of one key in the distributed sessionless cache and turns recent timings
 * and failures into a health level for this node. doTest does the round trip, checkException
 * decides whether a failure counts as an error, and getHealthLevel compares the inherited average
 * time against ItemConfig thresholds. Along the way it passes exceptions and details to the Redis
 * diagnosis assistant. actionsWhenExceptions builds a pause action, plus a delayed restart when
 * autoRestart is on.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.action.Action;
import kd.bos.mservice.monitor.action.ActionFactory;
import kd.bos.mservice.monitor.action.ActionParam;
import kd.bos.mservice.monitor.assistant.RedisAssistDiagnose;
import kd.bos.mservice.monitor.healthmanage.config.CommonIndicatorItemConfig;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorConfigurable;
import kd.bos.mservice.monitor.healthmanage.config.IndicatorItemConfig;
import kd.bos.util.EnvUtils;

import redis.clients.jedis.exceptions.JedisClusterException;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * 测试数据读写性能
 */
public class RedisIndicator extends AbstractIndicator implements IndicatorConfigurable
{
	private DistributeSessionlessCache dcache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	private String cacheUrl=null;
	private RedisAssistDiagnose assist = RedisAssistDiagnose.getInstance();
	private ItemConfig config = new ItemConfig();
	/**
	 * App name and instance id are in the key, so each instance writes and reads its own entry.
	 */
	private static final String redisKey = "redishealthtest_" + Instance.getAppName()+"_"+Instance.getInstanceId();//key格式:redishealthtest_localAppName_instanceId

    @Override
    public HealthLevel getHealthLevel()
    {
        // Any test exception wins over timing: it goes to the assistant, and isError picks ERROR,
        // otherwise OVERLOAD.
        if (getTestException() != null) {
        	assist.setException(getTestException());
            return isError() ? HealthLevel.ERROR : HealthLevel.OVERLOAD;
        } else {
            //测试到异常后，会直接跳出来了。能走到这里，就不会有异常
        	assist.setException(null);//异常恢复，清理诊断协助过程中的异常，让恢复过程有异常时可以再次协助自动修复
			// An inherited count above 3 gives OVERLOAD before timing is looked at, with the
			// detail "over 3 times speedTest not response".
			if (count.get() > 3) {
				assist.setHealthDetail(getHealthDetail());
				return HealthLevel.OVERLOAD;
			}

			int avgMs = getAvgMs();//最近几个测试的平均响应时间
			// With the defaults 50/100/1000: an average of 40 gives NORMAL and 80 gives BUSY; 500
			// gives BUSY unless the over-threshold count exceeds 2.
			if (avgMs <= config.normalMaxValue)
				return HealthLevel.NORMAL;

			if (avgMs <= config.busyMaxValue)
				return HealthLevel.BUSY;

			// Both branches act the same, so an average above overloadMaxValue still gives BUSY
			// unless more than 2 results exceeded that threshold.
			if (avgMs <= config.overloadMaxValue) {
				if (getOverTimeCount(config.overloadMaxValue) > 2) {// 超过2次超过过载阈值
					assist.setHealthDetail(getTestTime());
					return HealthLevel.OVERLOAD;
				}else {
					return HealthLevel.BUSY;
				}
			} else {
				if (getOverTimeCount(config.overloadMaxValue) > 2) {// 超过2次超过过载阈值
					assist.setHealthDetail(getTestTime());
					return HealthLevel.OVERLOAD;
				}else {
					return HealthLevel.BUSY;
				}
			}
        }
    }

    @Override
    public String getName()
    {
        return "redis";
    }
    
    @Override
    public String getDesc()
    {
        return getName() + ":" + BosRes.get("bos-monitor", "RedisIndicator_1","当前节点访问redis的时间，当超过阀值时，该节点比较繁忙或者过载");
    }
    
    /**
     * 测试redis读写时间
     */
	@Override
	public void doTest()
	{
		// Removing the key first means the get reads the value just put, not a leftover; the put
		// also carries a 60 timeout.
		dcache.remove(redisKey);// 例行删除
		dcache.put(redisKey, Instance.getInstanceId(), 60);
		dcache.get(redisKey);
	}
    
    @Override
    protected boolean checkException(Exception ex)
    {
    	boolean isError =false;
    	//配置为可恢复时不当作异常
    	if ("true".equals(System.getProperty("bos.redis.indicator.errorcanrecover", "false"))) {
			return false;
		}

    	// The code is null for non-KDException failures, so only a KDException can match the first
    	// branch.
    	ErrorCode code = ex instanceof KDException ? ((KDException)ex).getErrorCode() : null;
    	String msg = ex.getMessage();
    	// A KDException with a Redis-unavailable or connection code, or with "LOADING Redis is
    	// loading" or "READONLY" in its message, is not an error; a Jedis connection or cluster
    	// cause also is not; anything else is.
    	if (ex instanceof KDException //
    			&& (BosErrorCode.redisNotAvailable.equals(code)
    	    			||BosErrorCode.redisConnection.equals(code)
    	    			||(msg!=null && (msg.indexOf("LOADING Redis is loading")>=0 ||msg.indexOf("READONLY")>0)))){
    		
    		isError =false;
    	}else if(ex.getCause() instanceof  JedisConnectionException ||ex.getCause() instanceof JedisClusterException){
    		isError =false;
    	}
    	else {
    		isError =true;
    	}
    	return isError;
    }

	@Override
	public boolean isOnlyMservice()
	{
		return false;
	}
	
	@Override
	public String getHealthDetail() {
		if(count.get()>3){
			return "over 3 times speedTest not response";
		}
		Throwable ex =getTestException();
		// The Redis address and the exception message are added only when there is an exception,
		// e.g. "avg access time(ms): 40" when there is none.
		return "avg access time(ms): " + getAvgMs()+(ex==null?"":getRedisUrl()+ ","+ex.getMessage());
	}
	
	/**
	 * The result is cached after the first call. It keeps the text before the first '/' of the
	 * sessionless config property, so "host:6379/db" gives "host:6379"; with no slash, or one at
	 * index 0, the whole string is kept.
	 */
	private String getRedisUrl() {
		if(cacheUrl!=null) return cacheUrl;
		String url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null), "");
		int index =url.indexOf('/');
		if(index>0) {
			cacheUrl =url.substring(0, index);
		}else {
			cacheUrl = url;
		}
		return cacheUrl;
	}
	
	@Override
	public boolean $configEnable() {
		return config.isEnable();
	}

	/**
	 * The field initial values match the defaults declared in initFieldMeta; autoRestart starts as
	 * whether the process runs inside a container.
	 */
	private static class ItemConfig extends CommonIndicatorItemConfig{
		private int normalMaxValue = 50;//最大正常值ms
		private int busyMaxValue = 100;//最大忙碌值
		private int overloadMaxValue = 1000;//最大过载值
		private boolean autoRestart =EnvUtils.isRunningInsideContainer();
		private int restartAfterSeconds =60;//重启前延迟时间,默认60秒
		@Override
		public void initFieldMeta() {
			super.initFieldMeta();
			
			// Each entry is stored in initInfosMap under its field name, with a display label and
			// a default.
			ConfigItemMeta normalMaxValueFiledMeta =new ConfigItemMeta("normalMaxValue").withDefaultValue(50).withDisplayLabelName("正常最大阀值(ms)");
			initInfosMap.put(normalMaxValueFiledMeta.getFiledName(), normalMaxValueFiledMeta);
			
			ConfigItemMeta busyMaxValueFiledMeta =new ConfigItemMeta("busyMaxValue").withDefaultValue(100).withDisplayLabelName("繁忙最大阀值(ms)");
			initInfosMap.put(busyMaxValueFiledMeta.getFiledName(), busyMaxValueFiledMeta);
			
			ConfigItemMeta overloadMaxValueFiledMeta =new ConfigItemMeta("overloadMaxValue").withDefaultValue(1000).withDisplayLabelName("过载最大阀值(ms)");
			initInfosMap.put(overloadMaxValueFiledMeta.getFiledName(), overloadMaxValueFiledMeta);
			
			ConfigItemMeta autoRestartFiledMeta =new ConfigItemMeta("autoRestart").withDefaultValue(EnvUtils.isRunningInsideContainer()).withDisplayLabelName("异常自动重启");
			initInfosMap.put(autoRestartFiledMeta.getFiledName(), autoRestartFiledMeta);
			
			ConfigItemMeta restartAfterSecondsFiledMeta =new ConfigItemMeta("restartAfterSeconds").withDefaultValue(60).withDisplayLabelName("重启延迟(s)");
			initInfosMap.put(restartAfterSecondsFiledMeta.getFiledName(), restartAfterSecondsFiledMeta);
			
		}

	}

	@Override
	public IndicatorItemConfig getIndicatorConfig() {
		
		return config;
	}

	@Override
	public Set<String> getAssistDiagnoseType() {
		// Names the two assist diagnoses used for this indicator.
		Set<String> s =new HashSet<>(2);
		s.add("redisAssist");
		s.add("backendthreadstack");
		return s;
	}
	@Override
	public List<Action> actionsWhenExceptions() {
		List<Action> ls =new ArrayList<>(2);
		 // The level is computed once and shared by both actions; calling getHealthLevel also
		 // updates the assistant's state.
		 int leve = this.getHealthLevel().getLevel();
		
		//暂停动作
		Action pause =ActionFactory.getExcutor("pause")
				.withParam(new ActionParam()
						.withIndicator(getName())
						.withDesc(getHealthDetail())
						.withLevel(leve));
		ls.add(pause);
		// The restart is added only when autoRestart is set, waiting restartAfterSeconds (60 by
		// default).
		if(config.autoRestart) {
			//延迟重启动作
			Action restart =ActionFactory.getExcutor("restart")
					.withParam(new ActionParam()
							.withIndicator(getName())
							.withDesc(getHealthDetail())
							.withWaitSeconds(config.restartAfterSeconds)
							.withLevel(leve)
							);
			ls.add(restart);
		}
		return ls;
	}
}
