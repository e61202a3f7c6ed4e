/*
 * Shared names: system property keys read through System.getProperty or ConfigurationUtil, and the
 * message queue names used when publishing.
 */
package kd.bos.dts;

public class Constant {
	
    public final static String DTS_REGION="dts";
    
    public final static String DTS_QUEUE_SPLIT = "dts.queue.split.enable";
    
    /**
     * Holds one %s placeholder, to be filled with String.format before use.
     */
    public final static String DTS_QUEUE_BUSSINESSTYPE_SPLIT = "dts.queue.split.%s.enable";
    
    /**
     * Also holds one %s placeholder for String.format.
     */
    public final static String DTS_QUEUE_BUSINESSTYPE_SPLIT_TYPE = "dts.queue.split.%s.type";
    
    /**
     * DtsUtils.dtsBizRunEnable reads this with default false, and also requires queue splitting
     * and an app-split instance.
     */
    public final static String DTS_BIZ_RUN_ENABLE = "dts.biz.run.enable";
    
    public final static String DTS_QUEUE_SPLIT_TYPE = "dts.queue.split.type";
    
    /**
     * DtsUtils.dtsEnable reads this with default true.
     */
    public final static String DATA_SYNC_ENABLE = "dts.sync.enable";
    
    public final static String DATA_INIT_ASYNC_ENABLE="dts.init.import.async";
    
    public final static String RECORD_SQL_ENABLE="dts.ksql.log.enable";
    
    public final static String DTS_ELECT_MODE="dts.elect.mode";
    
    public final static String DATA_SYNC_QUEUE = "kd.bos.service.dts.sync_data_queue";
    
    public final static String DATA_SYNC_WAITINIT_QUEUE = "kd.bos.service.dts.sync_data_waitinitqueue";
    
    /**
     * DtsMsgSender does not publish a message for this queue that lacks dts_config_change_key; it
     * runs a local config init instead.
     */
    public final static String DTS_CONFIG_QUEUE = "kd.bos.service.dts.init_config_queue";
    
    public final static String DTS_RETRY_QUEUE = "kd.bos.service.dts.sync_data_retry_queue";
    
    public final static String DTS_ASYNC_INIT_QUEUE="kd.bos.service.dts.async_initialize_import_queue";
    
    public final static String DTS_CONSUMER_FASTMODE = "dts.data.consumer.fastmode.enable";
    
    public final static String DTS_CONSUMER_FASTMODE_MAXTHREAD = "dts.data.consumeasyncthread.max";
    
    public final static String DTS_RUNNING_APPID_PROPERTY = "dts.running.appid";
	
	public final static String DESTINATION_DEFAULT_REGION="quicksearch";
	
	public final static String EMPTY_STRING = "";
	
	/**
	 * DtsUtils observes this at runtime with default false; it gates DtsUtils.logInfo.
	 */
	public final static String DTS_DEBUG_LOG = "dts.debug.log";
	
	public static final String DTS_EXCEED_CONFIGURE_INIT_LIMIT = "dts.exceed.configure.init.limit";//超过配置上限值
}
