/*
 * Carries shard change tasks between nodes through a watched configuration key.
 * registerChangeTaskListener subscribes a listener that decodes each new value with
 * ShardChangeTaskListener.fromKey. fireChangeTask encodes a record name with currentKey and hands
 * it to the inherited fireLimit together with a fixed lock path. Any error while decoding or
 * handling is rethrown wrapped from onChange.
 */
package kd.bos.xdb.changetask;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class ShardChangeTaskNotifier extends ZKWatchValueNotifier {

  private static final String SHARD_TASK_CHANGE_WATCHER = "shard.task.change.watcher";
  private static final String FIRE_SHARD_TASK_CHANGE_LOCK_KEY = "/shard/fire_change_task";

  public static void registerChangeTaskListener(ShardChangeTaskListener l) {
    ConfigurationUtil.observeChange(
        SHARD_TASK_CHANGE_WATCHER,
        new ConfigurationChangeListener() {

          @Override
          public void onChange(Object key, Object newValue) {
            try {
              ShardChangeTaskInfo info = ShardChangeTaskListener.fromKey((String) newValue);
              l.onReceiveChangeTask(info);
            } catch (Throwable e) {
              throw ExceptionUtil.wrap(e);
            }
          }
        });
  }

  public static void fireChangeTask(String recordName) {
    String value = ShardChangeTaskListener.currentKey(recordName);
    log.info("ShardChangeTaskNotifier fireChangeTask " + recordName + " " + value);
    fireLimit(FIRE_SHARD_TASK_CHANGE_LOCK_KEY, SHARD_TASK_CHANGE_WATCHER, value);
  }
}
