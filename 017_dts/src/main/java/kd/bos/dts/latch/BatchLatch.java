/*
 * Contract for a counter shared across processes: it keeps produced and consumed item totals per
 * batch, tells whether a batch was already counted, marks the end of production, and can wait or
 * report when the totals meet.
 */
package kd.bos.dts.latch;

public interface BatchLatch {
    
    /**
     * 消费不同的批次，计数时请传入不同的批次号
     * @param batchId
     * @param count
     * @return
     */
    long countConsume(String batchId,int count);
    /**
     * 判断批次是否被统计过
     * @param batchId
     * @return
     */
    boolean existsConsumeBatchId(String batchId);
    
    long countProduce(String batchId,int count);
    
    boolean existsPorduceBatchId(String batchId);
    
    void endProduce();
    boolean isFinish();
    void await();
    void clear();
    void preCountConsume(String batchId, int batchCount);
    boolean existsPreConsumeBatchId(String batchid);
    
    void clear(String batch);
    void clearAll();
}
