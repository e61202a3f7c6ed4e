/*
 * Reads back the rows of one stored page, by position.
 */
package kd.bos.algo.dataset.cache.kv;

public interface KVDeserializer<T> {

  /**
   * 根据指定的序号返回一行的数据
   * @param index
   * @return
   */
  T deserialize(int index);

  /**
   * 序列化结束进行清理动作
   */
  void close();

}
