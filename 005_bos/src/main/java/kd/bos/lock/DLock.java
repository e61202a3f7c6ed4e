package kd.bos.lock;

import java.util.List;

import kd.bos.exception.KDException;

/**
 * Distributed lock plus node read and write calls. Paths are full and carry no cluster name. In
 * CuratorLocker only lock() adds the root and cluster prefix; get, getChildren, set, setEphemeral
 * and del use the path exactly as given. close() comes from AutoCloseable.
 */
public interface DLock extends AutoCloseable{
	/**
	 * 普通锁, 同步锁	<br/>
	 * @param path path必须完整，不能包含集群名称		<br/>
	 * 			   path例如 /groupData/ut2_DBLock/1554251190			<br/>
	 * @param h 锁定后执行的handler   <br/>
	 * @return
	 * @throws KDException
	 */
	<T> T lock(String path,DLockHandler<T> h) throws KDException;
	
	/**
	 * 普通锁,
	 * 异步锁 <br/>
	 * @param path path必须完整，不能包含集群名称		<br/>
	 * 			   path例如 /groupData/ut2_DBLock/1554251190						<br/>
	 * @param h 锁定后执行的handler
	 * @throws KDException
	 * @see lock()
	 */
	<T> void lockAsync(String path,DLockHandler<T> h) throws KDException;
	
	/**
	 * 获取信息
	 * @param path path必须完整，不能包含集群名称	<br/>
	 * @return
	 * @throws KDException
	 */
	String get(String path) throws KDException;
	
	/**
	 * 获取子路径
	 * @param path path必须完整，不能包含集群名称	<br/>
	 * @return
	 * @throws KDException
	 */
	List<String> getChildren(String path) throws KDException;
	
	/**
	 * 设置信息
	 * @param path path必须完整，不能包含集群名称					<br/>
	 * 			  path例如 /groupData/ut2_DBLock/sessionId=1554251190,groupId=xxxxx	<br/>
	 * @param value null将作为空值保存
	 * @throws KDException
	 */
	void set(String path, String value) throws KDException;
	
	/**
	 * 创建临时节点，一般来说，程序会立即删除临时节点，否则，会等到连接的session过期后才会删除临时节点
	 * @param path path必须完整，不能包含集群名称					<br/>
	 * 			  path例如 /groupData/ut2_DBLock/sessionId=1554251190,groupId=xxxxx	<br/>
	 * @param value null将作为空值保存
	 * @throws KDException
	 */
	void setEphemeral(String path, String value) throws KDException;
	
	/**
	 * 删除信息
	 * @param path path必须完整，不能包含集群名称							<br/>
	 * 			  	 也可以是子路径，  sessionId=1554251190,groupId=xxxxx	<br/>
	 * @throws KDException
	 */
	void del(String path) throws KDException;
}
