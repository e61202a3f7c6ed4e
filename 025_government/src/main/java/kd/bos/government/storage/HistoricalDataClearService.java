package kd.bos.government.storage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.government.Constant;
import kd.bos.government.StorageType;
import kd.bos.government.metadata.api.ApiMetadataHistoricalDataClean;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 历史数据清理服务
 */
public enum HistoricalDataClearService {

    /**
     * Instance.
     */
    INSTANCE;
    private static Log logger = LogFactory.getLog(HistoricalDataClearService.class);
    /**
     * Read once when the class loads, so changing this property later has no effect on the storage
     * used here.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type"));

    private static final Storage store = StorageFactory.getStorage(storageType);

    /**
     * 定时任务,一天执行一次
     */
    public void start() {
        // Each call creates its own executor and schedule, so calling start twice runs the cleanup
        // twice per cycle.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "HistoricalDataClearService"));
        // The first run is one hour after start. Each later run starts 24 hours after the previous
        // one ends. An exception in runTask is logged and later runs continue.
        executorService.scheduleWithFixedDelay(() -> {
            try {
                runTask();
            } catch (Exception e) {
                logger.error("apm history data clear task failed", e);
            }
        }, 1, 24, TimeUnit.HOURS);
        logger.info("apm history data clear service start...");
    }

    private void runTask() {
        //清理历史数据
        store.clearHistoryData(Constant.STORAGE_DAYS_MAX);
        //清理已删除的API血缘
        ApiMetadataHistoricalDataClean.clear();
    }


}
