package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 统一缓存服务
 */
public interface DistributeSessionlessCache extends SessionlessCache<String>{
    int addList(String key,String[] values);
    /**
     * Passes timeoutSeconds unchanged as SECONDS, so 60 means one minute. Implementations need
     * only the TimeUnit form.
     */
    default int addList(String key,String[] values,int timeoutSeconds){
        return addList(key,values,timeoutSeconds,TimeUnit.SECONDS);
    }
    int addList(String key,String[] values,int timeout,TimeUnit timeUnit);
    /**
     * 清除原有的列表，然后使用新的值进行保存
     * @param key
     * @param values
     * @param timeoutSeconds
     * @return
     */
    default int resetList(String key, String[] values, int timeoutSeconds){
        // Same seconds delegation as addList.
        return resetList(key, values,  timeoutSeconds, TimeUnit.SECONDS);
    }
    int resetList(String key, String[] values, int timeout, TimeUnit timeUnit);
    /**
     * 从指定下标开始插入数据,下标从0开始
     * @param key
     * @param index
     * @param values
     * @return
     */
    int insertList(String key,int index,String[] values);
    /**
     * 设置指定下表的值,下标从0开始
     * @param key
     * @param index
     * @param values
     */
    void setListObject(String key,int index,String values);
    /**
     * 取出列表中的所有元素
     * @param key
     * @return
     */
    String[] getList(String key);
    /**
     * 根据区间取出相应的元素,索引从0到n
     * @param key
     * @param start
     * @param end
     * @return
     */
    String[] getList(String key,int start,int end);
    /**
     * 根据索引取出相应的元素,索引从0到n
     * @param key
     * @param index
     * @return
     */
    String getListObject(String key,int index);
    /**
     * 移除指定下标的元素
     * @param key
     * @param index
     */
    void removeListObject(String key,int index);
    /**
     * 根据下标的开始结束位置移除区间的元素
     * @param key
     * @param index
     * @param index1
     */
    void removeListObjects(String key,int index,int index1);
    /**
     * 获取列表的长度
     * @param key
     * @return
     */
    int getListLength(String key);
    int addToSet(String key,String[] values);
    /**
     * Same seconds delegation as addList.
     */
    default int addToSet(String key,String[] values,int timeoutSeconds){
        return addToSet(key,values,timeoutSeconds,TimeUnit.SECONDS);
    }
    int addToSet(String key,String[] values,int timeout,TimeUnit timeUnit);
    void removeSetValues(String key,String[] keys);
    String[] getSetValues(String key);
    int getSetLength(String type);
   
    /**
     * These overloads sit beside put(String, String) and put(String, Map) from SessionlessCache,
     * so a bare null value won't compile without a cast.
     */
    void put(String key,byte[] bvalue);
    /**
     * There is no TimeUnit variant; this timeout is always in seconds.
     */
    void put(String key,byte[] bvalue,int timeoutSeconds);
    public byte[] getByteValue(String key);

    void hset(String key,byte[] field,byte[] value);
    void hset(String key,byte[] field,byte[] value,int timeoutSeconds);
    void hmset(String key,Map<byte[],byte[]> holder);
    void hmset(String key,Map<byte[],byte[]> holder,int timeoutSeconds);
    public byte[] hget(String key,byte[] field);
    Map<byte[], byte[]> hgetAll(String key);
    List<byte[]> hmget(String key,byte[]... fields);
    
    /**
     * 使用lua执行脚本
     *
     * @param script 要执行的脚本
     * @param keys   脚本参数
     * @param args   脚本参数
     * @return 执行结果
     */
    @Deprecated
    Object eval(String script, String keys, List<String> args);

    /**
     * Implementations that don't override this always report available.
     */
    default boolean isAvailable() {
        return true;
    }
}
