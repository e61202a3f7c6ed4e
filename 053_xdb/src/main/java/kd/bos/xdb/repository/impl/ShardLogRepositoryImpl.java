/*
 * Writes migration task progress entries to t_cbs_shard_log and reads back the newest entry for a
 * task or an entity. One insert path builds the id, a timestamp prefix and the length limit
 * itself. The other stores a prebuilt OperationLogBody and also adds to per-task counters in
 * XDBManagerCache. Both inserts repeat the entry in the application log at info level. Both reads
 * map the row with the highest fid to a ShardLogEntity, or return null.
 */
package kd.bos.xdb.repository.impl;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.cache.XDBManagerCache;
import kd.bos.xdb.entity.ShardLogEntity;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.mq.OperationLogBody;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.util.DateUtil;

public class ShardLogRepositoryImpl implements ShardLogRepository {
	private static final Log logger = LogFactory.getLog(ShardLogRepositoryImpl.class);
	
	public static final ShardLogRepositoryImpl instance = new ShardLogRepositoryImpl();

	@Override
	public void insertOperationLog(long taskId, String entityName, String log, String progresstype) {
		String sql = "insert into t_cbs_shard_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values (?,?,?,?,?,?)";
		// The dialect marker is placed in front of the hinted SQL, not inside it.
		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
		// A null progress type is stored as an empty string.
		if(null == progresstype) {
			progresstype = "";
		}
		
		SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// The prefix is 26 characters: a bracket, 23 pattern characters, a bracket and a space. It
		// counts toward the limit below, so only messages up to 1307 characters stay whole.
		log = "[" + sdf.format(new Date()) + "] " + log;
		
		// fcreatetime uses a separate new Date(), so it can differ by a few milliseconds from the
		// prefix.
		long id = IDUtil.id();
		final int N = 1333;// 日志最大长度
		if (log.length() > N) {
			// Truncation keeps the start, so the timestamp survives. A 2000-character message plus
			// its prefix is cut to its first 1333 characters.
			log = log.substring(0, N);
		}
		
		DB.execute(DBRoute.base,sql, new Object[] {id,taskId,entityName,log,progresstype, new Date()});
		
		if (logger.isInfoEnabled()) {
			logger.info(MessageFormat.format("XdbTaskMovingLog, taskId:{0}, entitynumber:{1}, progresstype:{2}, log:{3}", taskId, entityName, progresstype, log));
		}
	}
	
	@Override
	public void insertOperationLog(OperationLogBody logBody) {
		String sql = "insert into t_cbs_shard_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) values (?,?,?,?,?,?)";
		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
		
		XDBManagerCache cache = XDBManagerCache.get();
		// The timing covers only DB.execute.
		long ts = System.currentTimeMillis();
		DB.execute(DBRoute.base,sql, new Object[] {logBody.getId(),logBody.getTaskId(),logBody.getEntityName(),logBody.getLog(),logBody.getProgresstype(), logBody.getDate()});
		long ms = System.currentTimeMillis() - ts;
		//#任务维度key prefix + taskId + progresstype + 后缀 
		String cacheQuerypkKey = "xdb-move-task#" + logBody.getTaskId()+ "#"+logBody.getProgresstype()+"#insertlog";
		// The counter rises by 2 per insert, so three inserts add 6. It has a one-day
		// time-to-live.
		cache.inc(cacheQuerypkKey,2L,(int)TimeUnit.DAYS.toSeconds(1));
		
		String cacheTotalMsKey = "xdb-move-task#" + logBody.getTaskId()+ "#"+logBody.getProgresstype()+"#insertlog#ms";
		// The total-ms key is incremented by the elapsed milliseconds, with no time-to-live given.
		cache.inc(cacheTotalMsKey,(int)ms);
		
		if (logger.isInfoEnabled()) {
			logger.info(MessageFormat.format("XdbTaskMovingLog,taskId:{0}, entitynumber:{1}, progresstype:{2}, log:{3}", logBody.getTaskId(), logBody.getEntityName(), logBody.getProgresstype(),logBody.getLog()));
		}
	}
	

	@Override
	public ShardLogEntity loadLatestLog(long taskid) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select top 1 ");
		sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
		sql.append(" from t_cbs_shard_log where ftaskid = ? ");
		sql.append(" order by fid desc ");
		return DB.query(DBRoute.base, sql.toString(), new Object[]{taskid}, rs -> {
			if (rs.next()) {
				ShardLogEntity logEntity = new ShardLogEntity();
				logEntity.setId(rs.getLong("fid"));
				logEntity.setTaskid(rs.getLong("ftaskid"));
				logEntity.setEntitynumber(rs.getString("fentitynumber"));
				logEntity.setOperationlog(rs.getString("foperationlog"));
				logEntity.setProgresstype(rs.getString("fprogresstype"));
				logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				return logEntity;
			}
			return null;
		});
	}

	@Override
	public ShardLogEntity loadLatestLog(String entitynumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select top 1 ");
		sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
		sql.append(" from t_cbs_shard_log where fentitynumber = ? ");
		sql.append(" order by fid desc ");
		return DB.query(DBRoute.base, sql.toString(), new Object[]{entitynumber}, rs -> {
			if (rs.next()) {
				ShardLogEntity logEntity = new ShardLogEntity();
				logEntity.setId(rs.getLong("fid"));
				logEntity.setTaskid(rs.getLong("ftaskid"));
				logEntity.setEntitynumber(rs.getString("fentitynumber"));
				logEntity.setOperationlog(rs.getString("foperationlog"));
				logEntity.setProgresstype(rs.getString("fprogresstype"));
				logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				return logEntity;
			}
			return null;
		});
	}

}
