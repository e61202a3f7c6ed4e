package kd.bos.cache;

/**
 * 增加一些获取和删除会话初始化数据的扩展
 */
public interface SessionableCacheExt extends DistributeSessionableCache {
	
	/**
	 * 获取会话数量
	 * @return
	 */
	default int getSessionCount() {
		// These defaults do nothing: the count is 0, adds and removes are ignored, and
		// existsSession is always false, unless an implementation overrides them.
		return 0;
	}
	
	/**
	 * 添加会话
	 * @param sessionId
	 * @param accountid
	 */
	default void addSessionId(String sessionId, String accountid){
		
	}
	
	/**
	 * 删除会话
	 * @param sessionId
	 */
	default void removeSessionId(String... sessionId){
		
	}
	
	/**
	 * 判断是否存在会话
	 * @param sessionId
	 * @return
	 */
	default boolean existsSession(String sessionId){
		return false;
	}
}
