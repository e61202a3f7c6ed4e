/*
 * Tracks the progress of a sharding move task: total and moved record counts, run rounds, used
 * time, the current step, a resume key and a three-level description map. store writes a readable
 * summary, the description map and a Base64 Java-serialized copy of the whole object into the task
 * row, and publishes a log entry and bumps a cache counter. When a task resumes, of turns that
 * stored copy back into an object through a stream that only accepts classes from a fixed package
 * list; if the copy is blank or cannot be read, a fresh progress is created. Transient fields are
 * not carried over, so of re-creates what they need.
 */
package kd.bos.xdb.task.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDExceptionKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.xdb.cache.XDBManagerCache;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.util.DateUtil;

public class MainProgress implements IProgress, Serializable {

	private static final long serialVersionUID = -5029384120877610858L;
	private static final Log log = LogFactory.getLog(MainProgress.class);

	/**
	 * 进度标记中允许出现的类所在的包
	 */
	private static final Set<String> PROGRESS_SIGN_PACKAGES = new HashSet<String>(Arrays.asList(
			"java.lang", "java.math", "java.util", "java.util.concurrent.atomic"));
	
	private long taskId;
	private String entitynumber;

	/**
	 * 利用对象序列化来存储进度信息；能还原已存进度时按继续分表处理，否则新建进度
	 */
	public static MainProgress of(long taskId, String entitynumber, String progressSign) {
		MainProgress result = null;
		if (progressSign == null || progressSign.trim().length() == 0) {
			result = new MainProgress();
		} else {
			try {
				result = unserialize(progressSign);
				// Elapsed time for the new run is counted from now, so the gap between runs is not
				// added to tsUsed.
				result.tsLastFrom = System.currentTimeMillis();
				result.continueSharding = true;
				result.needDel = true;
				result.setExecSql(null);//重新设置sql为空
				// The semaphore is transient, and deserialization runs neither constructors nor
				// field initializers, so it would be null here without this line.
				result.deletePKSemaphore = new Semaphore(1);// 初始化为一个值
				return result;
			} catch (Exception e) {
				// Any failure to decode or restore falls back to a fresh progress, which restarts
				// the task instead of failing it.
				result = new MainProgress();
			}
		}
		
		result.taskId = taskId;
		result.entitynumber = entitynumber;
		
		return result;
	}

	private int sourceTableCount = 0; // 当前 源到目标 迁移时的源表数
	// 总迁移记录数
	private AtomicLong totalRecord = new AtomicLong(0);
	// 已迁移记录数
	private AtomicLong movedRecord = new AtomicLong(0);
	
	// 已执行次数
	private int runRound = 0;

	// 总用时
	private long tsUsed = 0;
	// 最后一次开始时间    
	private long tsLastFrom = 0;
	
	// 是否为继续分表任务
	private boolean continueSharding = false;
	
	@Override
	public boolean isContinueSharding() {
		return this.continueSharding;
	}

	private boolean needDel = false; 
	
	@Override
	public boolean isNeedDel() {
		return needDel;
	}
	@Override
	public void setNeedDel(boolean needDel) {
		this.needDel = needDel;
	}
	public void setContinueSharding(boolean continueSharding) {
		this.continueSharding = continueSharding;
	}
	
	/**
	 * 当前步骤是否已执行
	 */
	private boolean curStepExecuted = false;
	
	/**
	 * 当前的 table PK
	 */
	private Object toPk;
	
	/**
	 * step内部循环时使用当前 tableIndex
	 */
	private long movingShardingIndex = -1;

	/**
	 * 上次持久化的时间
	 */
	private transient long tsLastStore = 0;

	/**
	 * 执行步骤描述，如：正在执行拷贝
	 */
	private String progressType;
	
	/**
	 * 正在执行的SQL
	 */
	private String execSql;
	
	/**
	 * pk集中临时表是否已重命名
	 */
	private boolean isRenamePKTempTable = false;
	
	/**
	 * 描述信息 map，存放进度信息
	 */
	private Map<String, Object> progressDescMap = new HashMap<String, Object>(); 

	
	public MainProgress() {    	
    	tsLastFrom = System.currentTimeMillis();
    }

	
	// 删除PK缓存集锁
	private transient Semaphore deletePKSemaphore = new Semaphore(1);

	public Semaphore getDeletePKSemaphore() {
		return this.deletePKSemaphore;
	}

	

	@Override
	public Object getToPk() {
		return toPk;
	}
	@Override
	public void setToPk(Object toPk) {
		this.toPk = toPk;
	}

	@Override
	public void setMovingShardingIndex(long movingShardingIndex) {
		this.movingShardingIndex = movingShardingIndex;
	}

	public long getMovingShardingIndex() {
		return movingShardingIndex;
	}

	/**
	 * A null value removes the key, so cleared levels disappear from the description string
	 * instead of showing as null.
	 */
	@Override
	public void setProgressDesc(String key, Object value) {
		if (value == null) {
			progressDescMap.remove(key);
		} else {
			progressDescMap.put(key, value);	
		}
	}
	
	@Override
	public void setProgressDesc_1(Object value) {
		setProgressDesc("p1", value);
		setProgressDesc_2(null);
		setProgressDesc_3(null);
		
		if (value != null) {
			log.info("[进度信息] " + value);	
		}
	}
	
	@Override
	public void setProgressDesc_2(Object value) {
		setProgressDesc("p2", value);
		setProgressDesc_3(null); // 2级进度改变，把3级进度重置一下
		
		if (value != null) {
			log.info("[进度信息] " + value);	
		}
	}
	
	@Override
	public void setProgressDesc_3(Object value) {
		setProgressDesc("p3", value);
		
		if (value != null) {
			log.info("[进度信息] " + value);	
		}
	}
	
	// 累计总量
	public void setTotalRecord(long totalRecord) {
		// Replaces the counter object, so a reference obtained earlier from getTotalRecord no
		// longer follows later changes.
		this.totalRecord = new AtomicLong(totalRecord);
	}

	public synchronized void incTotalRecord(long incTotalRecord) {
		this.totalRecord.getAndAdd(incTotalRecord);
	}

	public AtomicLong getTotalRecord() {
		return this.totalRecord;
	}


	// 累计已迁移量
	public void setMovedRecord(long movedRecord) {
		this.movedRecord = new AtomicLong(movedRecord);
	}

	public synchronized void incMovedRecord(long incMovedRecord) {
		this.movedRecord.getAndAdd(incMovedRecord);
	}

	public AtomicLong getMovedRecord() {
		return this.movedRecord;
	}

	
	public void incRunRound() {
		this.runRound++;
	}

	public int getSourceTableCount() {
		return sourceTableCount;
	}

	public void setSourceTableCount(int sourceTableCount) {
		this.sourceTableCount = sourceTableCount;
	}

	
	// 给出描述信息，如：正在执行拷贝
	public String getProgressType() {
		return progressType;
	}

	public void setProgressType(String progressType) {
		this.progressType = progressType;
	}

	@Override
	public void setExecSql(String execSql) {
		this.execSql = execSql;
	}

	/**
	 * @return 迁移百分比、源表数、执行次数、已用时及最近开始时间
	 */
	public String progress() {
		return BosRes.get("bos-xdb-manager",
        		"ShardingMovingProgress_0", "{0}, 源表{1}个, 已执行{2}次, 已用时{3}, 最近开始时间{4}", new Object[] {
        				recordPercent(),
        				sourceTableCount,
        				runRound,
        				formatUsedTS(),
        				DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsLastFrom)),
        		});
	}
	
	private String formatUsedTS() {
		// Example: tsUsed 3725000 ms gives 3725 s and 62 minutes, which is 60 or more, so the
		// result is 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds.
		long ts = tsUsed / 1000;
		if (ts < 60) {
			return BosRes.get("bos-xdb-manager",
	        		"ShardingMovingProgress_4", "{0}秒", new Object[] {ts});	
		} else {
			long ts60 = ts / 60;
			if (ts60 < 60) {
				return BosRes.get("bos-xdb-manager",
		        		"ShardingMovingProgress_5", "{0}分钟{1}秒", new Object[] {ts60, ts % 60});
			} else {
				long ts60_60 = ts60 / 60;
				
				return BosRes.get("bos-xdb-manager",
		        		"ShardingMovingProgress_6", "{0}时{1}分钟{2}秒", new Object[] {ts60_60, ts60 % 60, ts % 60});
			}
		}
	}

    public String recordPercent() {
    	// A zero total returns early, which avoids dividing by zero below.
    	if (totalRecord.get() == 0) {
			return "0%, 0/0";
		}
		
		// Computes moved × 100 / total to two decimals; moved 1 and total 3 give "33.33%, 1/3".
		BigDecimal percent = new BigDecimal(
				movedRecord + "")
				.multiply(new BigDecimal("100"))
				.divide(new BigDecimal(totalRecord + ""), 2, BigDecimal.ROUND_HALF_DOWN);
	
		return percent + "%, " + movedRecord + "/" + totalRecord;
	}
	
	/**
	 * 描述信息
	 */
	String progressDesc() {
		return progressDescMap.toString();
	}
	
	/**
	 * 标记
	 */
	String progressSign() {
		return serialize();
	}
	
	private String serialize() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(this);
			
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception ex) {
			throw KDExceptionKit.wrapRuntimeException(ex);
		}
	}
	
	private static MainProgress unserialize(String base64) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
			// resolveClass checks every class named in the stream before it is loaded into the
			// object graph, so an unexpected class stops the read with InvalidClassException.
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> clazz = super.resolveClass(desc);
					if (!isProgressSignClass(clazz)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in progress sign");
					}
					return clazz;
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					// Proxy classes are always rejected, whatever interfaces they implement.
					throw new InvalidClassException("Proxy", "Unexpected class in progress sign");
				}
			};
			
			return (MainProgress)ois.readObject();
		} catch (Exception ex) {
			throw KDExceptionKit.wrapRuntimeException(ex);
		}
	}

	private static boolean isProgressSignClass(Class<?> clazz) {
		// Arrays are judged by their innermost component type, so long[][] passes as a primitive
		// and String[] by its java.lang package.
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		if (clazz.isPrimitive() || clazz == MainProgress.class) {
			return true;
		}
		String name = clazz.getName();
		int idx = name.lastIndexOf('.');
		String pkg = idx < 0 ? "" : name.substring(0, idx);
		return PROGRESS_SIGN_PACKAGES.contains(pkg);
	}



	public boolean isCurStepExecuted() {
		return curStepExecuted;
	}

	public void setCurStepExecuted(boolean curStepExecuted) {
		this.curStepExecuted = curStepExecuted;
	}


	// 持久化记录进度
	@Override
	public void store(boolean isLog) {
		long tsFrom; 
		
		// Before the first store of a run, time is measured from tsLastFrom; afterwards from the
		// previous store. For example, a run started at 0 s and stored at 30 s and 50 s adds 30 s
		// and then 20 s to tsUsed.
		if (tsLastStore == 0) {
			tsFrom = System.currentTimeMillis() - tsLastFrom;
		} else {
			tsFrom = System.currentTimeMillis() - tsLastStore;
		}
		
		tsUsed += tsFrom;
		
		tsLastStore = System.currentTimeMillis();
		
		
		// 更新数据库
		String sql = "update t_cbs_shard_task set fprogress = ?, fprogressdesc = ?, fprogresssign = ? where fid = ? ";
		
		// progressSign serializes the object after tsUsed has been updated, so the stored copy
		// includes the time of this run so far.
		Object[] params = new Object[] {
				progress(), 
				progressDesc(), 
				progressSign(), 
				taskId
		};
		
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, params);
		
		
		// 发布操作日志

		String logErroMessage =progress() + "\r\n" + progressDesc();
		if (!StringUtils.isEmpty(execSql)) {//有正在执行的sql时一并记录
			logErroMessage = logErroMessage + "\r\n" + execSql;
		}

		if (isLog) {
			ShardLogPublish.get().publishOperationLog(taskId, entitynumber, logErroMessage, progressType);
		}
		
		// progressType must be set before store, since it is lower-cased here; with taskId 5 and
		// type "Copy" the key is "xdb-move-task#5#copystore", which is raised by 2 on every store.
		String cacheKey = "xdb-move-task#" + taskId + "#" + progressType.toLowerCase() + "store";
		XDBManagerCache.get().inc(cacheKey, 2L);
	}
	
	@Override
	public void store() {
		// The no-argument form always publishes the operation log.
		this.store(true);
	}


	public void setRenamePkTempTable() {
		this.isRenamePKTempTable = true;
	}

	public boolean isRenamePkTempTable() {
		return this.isRenamePKTempTable;
	}

}
