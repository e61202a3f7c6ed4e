package kd.bos.dlock;

import java.util.Map;

import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分布式锁接口。<br>
 * <pre>用法: 
 * try (DLock lock = DLock.create(key)) {
 *     lock.lock();
 *     ... ...
 * }
 * </pre>
 */
@SdkPublic
public interface DLock extends AutoCloseable {

	public void lock();

	public boolean tryLock();

	public boolean tryLock(long timeout);

	public void unlock();

	/**
	 * Called by try-with-resources when the block exits, as in the usage shown above.
	 */
	@Override
	@SdkInternal
	public void close();

    @SdkInternal
    public DLock fastMode();

    @SdkInternal
    public DLock stableMode();
	
	/**
	 * 创建非重入分布式锁对象。
	 * 注意： 
	 * 		1、key 需要有唯一性，不同业务的同名 key，将导致死锁或者同步失败
	 * 		2、使用完后必须释放锁
	 * <br><pre>{@code
	 * // test
	 * System.out.println("before call DLock.create");
	 * try (DLock lock = DLock.create("test")) {
	 * 		//inner code block
	 * }
	 * System.out.println("call DLock.create done");
	 * }</pre>
	 * @param key 为锁路径（用于ZooKeeper/Redis节点名）
	 * @return 分布式锁对象
	 */
	public static DLock create(String key) {
		// Passes a null description, so stored lock info starts with an empty desc.
		return create(key, null);
	}

	/**
	 * 创建非重入分布式锁对象。
	 * @param key	为自定义key
	 * @param desc 	分布式锁描述
	 * @return 分布式锁对象
	 */
	public static DLock create(String key, String desc) {
		// The false flag makes this lock non-reentrant; createReentrant passes true.
		return DLockFactory.createDLock(key, desc, false);
	}
	
	/**
	 * 创建可重入分布式锁对象。
	 * 注意： 
	 * 		1、key 需要有唯一性，不同业务的同名 key，将导致死锁或者同步失败
	 * 		2、使用完后必须释放锁
	 * <br><pre>{@code
	 * // test
	 * System.out.println("before call DLock.createReentrant");
	 * try (DLock lock = DLock.createReentrant("test")) {
	 * 		//inner code block
	 * }
	 * System.out.println("call DLock.createReentrant done");
	 * }</pre>
	 * @param key	为自定义key
	 * @return 分布式锁对象
	 */
	public static DLock createReentrant(String key) {
		return createReentrant(key, null);
	}

	/**
	 * 创建可重入分布式锁对象。
	 * @param key	为自定义key
	 * @param desc 	分布式锁描述
	 * @return 分布式锁对象
	 */
	public static DLock createReentrant(String key, String desc) {
		return DLockFactory.createDLock(key, desc, true);
	}
	
	/**
	 * 获取所有分布式锁信息
	 * 
	 * @return 分布式锁描述
	 */
	@SdkInternal
	public static Map<String, DLockInfo> getAllLockInfo() {
		return DLockFactory.getAllLockInfo();
	}

	/**
	 * 获取指定分布式锁信息
	 * 
	 * @param key 锁的key
	 * @return 分布式锁描述
	 */
	@SdkInternal
	public static DLockInfo getLockInfo(String key) {
		return DLockFactory.getLockInfo(key);
	}

	/**
	 * 选择性手动解锁，慎用！
	 * @param keys 选定的锁
	 */
	@SdkInternal
	public static void forceUnlock(String... keys) {
		// Takes caller keys, not store keys. The factory masks them by overwriting the passed
		// array in place, so callers should not reuse the array afterwards.
		DLockFactory.forceUnlock(keys);
	}
	
	/**
	 * Keys are masked the same way as in forceUnlock, and the passed array is changed in place.
	 */
	@SdkInternal
	public static void forceClear(String... keys) {
		DLockFactory.forceClear(keys);
	}
	
	/**
	 * 检查实例是否在线
	 * @param instance 实例Id
	 * @return 实例是否在线
	 */
	@SdkInternal
	public static boolean isInstanceAlive(String instance) throws KDException {
		// Any reflective or lookup failure comes back as a KDException, not as false.
		return DLockUtil.isInstanceAlive(instance);
	}

}
