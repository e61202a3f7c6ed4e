/*
 * Buffers API metadata writes in memory and persists them in batches from a daemon thread. save
 * turns each APIMetaData into a DBRequest and appends it to a shared list under a lock. The thread
 * drains that list, takes a distributed lock, runs a batch update and inserts only the requests
 * whose update matched no row. If the distributed lock is busy, the drained requests go back into
 * the buffer for a later attempt.
 */
package kd.bos.government.metadata.api;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.dlock.DLock;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.apicall.APIMetaData;

/**
 * 管理api的元数据
 */
public class ApiMetadataManager {
	
	/**
	 * Guards the shared list between save callers and the background drain.
	 */
	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	private static final String dLockPath = "/dlock/monitor/apiMetadataManager/db/save";
	private static boolean stop;
	private static List<Request> list;
	private static Log log;
	/**
	 * Time of the last flush. When no flush has happened for more than 120000 ms, which is two
	 * minutes, a non-empty buffer is saved even if it holds fewer than 1000 entries.
	 */
	private static Long lastTime;
	
	static {
		stop = false;
		list = new ArrayList<>(256);
		log = LogFactory.getLog(ApiMetadataManager.class);
		lastTime = System.currentTimeMillis();
		//后台线程：缓存满1000条或距上次保存超过2分钟时批量保存
		Thread t = new Thread(() -> {
			while(!stop) {
				try {
					// An empty buffer waits 30 seconds and skips the timing check, so lastTime is
					// not advanced while the buffer is idle.
					if(list.size() == 0) {
						TimeUnit.SECONDS.sleep(30);
						continue;
					}
					if(list.size() >= 1000 || System.currentTimeMillis() - lastTime > 120000) {
						toSaveDB();
						lastTime = System.currentTimeMillis();
					}else {
						TimeUnit.SECONDS.sleep(5);
					}
				}catch(Exception e) {
					log.warn("ApiMetadataManager: run task of save apiMetadata ", e);
				}
			}
		}, "ApiMetadataManager-save");
		t.setDaemon(true);
		t.start();
	}
	
	private static void toSaveDB() {
		// Draining into a local copy lets the database work run without holding the lock, so save
		// callers are not blocked during it.
		List<Request> copyList = new ArrayList<>(8);
		try {
			lock.readLock().lock();
			copyList.addAll(list);
			list.clear();
		}finally {
			lock.readLock().unlock();
		}
		DLock dLock = DLock.create(dLockPath);
		try {
			if (!dLock.tryLock()) {
				// 锁被占用时放回缓存, 下次再存
				try {
					lock.writeLock().lock();
					// Inserting at index 0 keeps the older requests ahead of any requests saved in
					// the meantime.
					list.addAll(0, copyList);
				} finally {
					lock.writeLock().unlock();
				}
				TimeUnit.SECONDS.sleep(5);
				return;
			}
			List<Request> insertList = new ArrayList<>(copyList.size());
			//批量更新
	        int[] updateResultArr = MetadataFactory.getStatement().executeUpdateBatch(copyList);
	        // Result i belongs to copyList.get(i). A count of 0 means no existing row matched that
	        // cluster, app and signature, so that request is inserted instead.
	        for(int i = 0; i < updateResultArr.length; i++) {
	        	if(updateResultArr[i] == 0) {
	        		insertList.add(copyList.get(i));
	        	}
	        }
	        //批量插入
	        MetadataFactory.getStatement().executeInsertBatch(insertList);
		} catch (InterruptedException e) {
			log.warn("ApiMetadataManager.toSaveDB error:", e);
		} finally {
			dLock.unlock();
		}
	}
	
	/**
	 * 保存元数据
	 * @param metaData
	 */
	public static void save(APIMetaData metaData) {
		Request dbRequest = creatAPIMetaDataRequest(metaData);
		try {
			lock.writeLock().lock();
			list.add(dbRequest);
		}finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * 组装DBRequest请求
	 * @param metaData
	 * @return
	 */
	private static DBRequest creatAPIMetaDataRequest(APIMetaData metaData) {
		DBRequest dbRequest = new DBRequest();
		String querySql = "select fid from t_monitor_api_metadata where fclustername = ? and fappid = ? and fapiname = ?";
		List<Serializable> queryList = new ArrayList<>(4);
		// A null app id is stored as an empty string, and the same value is used in the query,
		// insert and update, so all three address the same row.
		String appId = metaData.getAppId() == null ? "" : metaData.getAppId();
		Collections.addAll(queryList, Instance.getClusterName(), appId, metaData.getSignature());
		
		String insertSql = "insert into t_monitor_api_metadata values(?,?,?,?,?,?,?)";
		List<Serializable> insertList = new ArrayList<>(6);
		// Seven values fill the seven placeholders: a generated id, the cluster, the app id, the
		// signature, the type, the current time and an empty last column.
		Collections.addAll(insertList, ID.genLongId(), Instance.getClusterName(), appId, metaData.getSignature(), metaData.getType(), 
				LocalDateTime.now(), "");
		
		String updateSql = "update t_monitor_api_metadata set ftype= ?,fupdatetime = ? where fclustername= ? and fappid= ? and fapiname = ?";
		List<Serializable> updateList = new ArrayList<>(5);
		Collections.addAll(updateList, metaData.getType(), LocalDateTime.now(), Instance.getClusterName(), 
				appId, metaData.getSignature());
		
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
		dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
		dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
		
		return dbRequest;
	}
}
