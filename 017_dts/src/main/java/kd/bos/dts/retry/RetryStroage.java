package kd.bos.dts.retry;

import java.util.List;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.orm.datasync.DestinationTransRule;

/*
 *  Storage of the ids waiting for retry
 */
public interface RetryStroage{

	/**
	 * Every caller obtains storage through this accessor, backed by RetryStroageDbImpl. Ids are
	 * kept per config id, so store, query and removeItem must use the same config.
	 */
	static RetryStroage get() {
		return RetryStroageDbImpl.getInstance();
	}

    /**
     * Store the failed ids for retry
     * 
     * @param destination
     * @param entityNumber
     * @param ids
     */
    void store(DestinationTransRule destination, String entityNumber, List<Object> ids);

    /**
     * RetryConfig ids.
     * 
     * @return the config ids
     */
    List<Long> queryRetryList();

    /**
     * Specified Configed's retry ids
     * 
     * @param configId
     * @return the retry ids
     */
    List<Object> queryRetryIds(Long configId);

    /**
     * Query the config from the id
     * 
     * @param configId
     */
    DestinationRuleConfig getConfig(Long configId);

    /**
     * Remove the retry item.
     * 
     * @param configId
     */
    void removeItem(Long configId);

}
