/*
 * Lifecycle service that, on start, builds one reporter per storage route through
 * StorageReporterFactory, registers them and the Elasticsearch searcher in the global registers,
 * then starts historical data cleanup. Stop only clears the started flag and does not undo
 * anything registered.
 */
package kd.bos.government;

import kd.bos.framework.lifecycle.Service;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.storage.HistoricalDataClearService;
import kd.bos.government.storage.impl.elasticsearch.ExtensionElasticsearchClientFactory;

/**
 * 存储管理服务，初始化存储对象，各类型的对象都通过该接口进行申请
 */
public class StorageReporterService implements Service {

  //标志开关
  private boolean started = false;

  @Override
  public String getName() {
    return "StorageReporterService";
  }

  @Override
  public void start() {
    started = true;
    // The no-argument lookup reads only the base storage-type property, so with that property
    // unset this resolves to ESReporter.
    StorageReporter esReporter = StorageReporterFactory.getStorageReporter();
    // Each keyed lookup can be redirected by a property suffixed with the metric name; otherwise
    // the given default type applies.
    StorageReporter jdbcReporter = StorageReporterFactory.getStorageReporter(Constant.API_METADATA, StorageType.DB);
    StorageReporter mcReporter = StorageReporterFactory.getStorageReporter(Constant.API_METADATA, StorageType.MC);
    StorageReporter kafkaReporter = StorageReporterFactory.getStorageReporter(Constant.SWORD, StorageType.KAFKA);

    //注册各存储方式的数据保存实现
    StorageReporterRegister.setEsImpl(esReporter);
    //api元数据，默认保存在本集群数据库中
    StorageReporterRegister.setDbImpl(jdbcReporter);
    //使用mc
    StorageReporterRegister.setMcImpl(mcReporter);
    // 完整链路默认使用kafka传输数据
    StorageReporterRegister.setKafkaImpl(kafkaReporter);

    StorageSearcherRegister.setEsImpl(ExtensionElasticsearchClientFactory.getStorageExtensionSearcher());

    //启动数据清理服务
    HistoricalDataClearService.INSTANCE.start();
  }

  @Override
  public void stop() {
    started = false;

  }

  @Override
  public boolean isStarted() {
    return started;
  }

}
