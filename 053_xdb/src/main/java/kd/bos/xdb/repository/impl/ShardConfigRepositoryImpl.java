/*
 * Reads and updates t_cbs_shard_config rows on the base route. loadConfigList builds a select with
 * an optional raw condition and maps each row to a ShardConfigEntity. loadConfig narrows that
 * select to one entity number. The status and rwmark updates apply only when the row's current
 * status matches, and they return the number of rows changed. ignoreConfigError is kept in step
 * with configuration and decides whether a failed load returns an empty list or throws.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.constant.ShardingFormConst;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardConfigRepository;

public class ShardConfigRepositoryImpl implements ShardConfigRepository, ShardingFormConst {
	private static final Log log = LogFactory.getLog(ShardConfigRepositoryImpl.class);

	/**
	 * Shared instance that callers use.
	 */
	public static final ShardConfigRepositoryImpl instance = new ShardConfigRepositoryImpl();

	/**
	 * Starts false and is replaced by the configuration observer registered below.
	 */
	private static boolean ignoreConfigError = false;

	static {
		// The current field value is the default. The callback overwrites the field whenever the
		// setting changes.
		ConfigurationUtil.observeBoolean("xdb.manager.ignore_config_error", ignoreConfigError, value -> ignoreConfigError = (boolean)value);
	}

	@Override
	public List<ShardConfigEntity> loadConfigList() {
		return loadConfigList(null);
	}

	/**
	 * condition is appended verbatim after "where", so callers must quote any values in it. null
	 * selects every row.
	 */
	public List<ShardConfigEntity> loadConfigList(String condition) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" select ");
			sql.append(" fid,fentitynumber,fshardingfields,fstrategyparams,fstrategy,fconfigstatus,fversion,frwmark ");
			sql.append(" from t_cbs_shard_config ");
			if (condition != null) {
				sql.append(" where ").append(condition);
			}
			// The mapper reads columns by position in select order: 1 fid through 8 frwmark.
			// Reordering the select list means renumbering the reads.
			return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql.toString()), rs -> {
				List<ShardConfigEntity> ret = new ArrayList<>(100);

				while (rs.next()) {
					ShardConfigEntity configEntity = new ShardConfigEntity();
					configEntity.setId(rs.getLong(1));
					configEntity.setEntitynumber(rs.getString(2));

					String shardingFields = rs.getString(3);
					// fshardingfields is split on commas, for example "forgid,fdate" becomes
					// ["forgid","fdate"]. A null value throws here and ends in the catch below.
					configEntity.setShardingProperties(shardingFields.split(","));
					configEntity.setShardingfields(shardingFields);
					configEntity.setStrategyparams(rs.getString(4));
					configEntity.setStrategy(rs.getString(5));
					configEntity.setConfigstatus(ShardConfigStatusEnum.from(rs.getString(6)));
					configEntity.setVersion(rs.getLong(7));
					configEntity.setRwmark(rs.getString(8));
					ret.add(configEntity);
				}

				return ret;
			});
		} catch (Exception e) {
			RequestContext rc = RequestContext.get();
			// When ignoring, the same message is logged as a warning and an empty list is
			// returned, so loadAll sees no entities. Otherwise it is logged as an error and
			// rethrown.
			if (ignoreConfigError) {
				log.warn(BosRes.get("bos-xdb-manager", "ShardingServiceImpl_0", "帐套{0}#{1}加载分片配置错误，请检查元数据{2}、表结构是否正确", new Object[]{rc.getTenantId(), rc.getAccountId(), "bos_cbs_shard_config"}), e);
				return Collections.emptyList();
			}
			log.error(BosRes.get("bos-xdb-manager", "ShardingServiceImpl_0", "帐套{0}#{1}加载分片配置错误，请检查元数据{2}、表结构是否正确", new Object[]{rc.getTenantId(), rc.getAccountId(), "bos_cbs_shard_config"}), e);
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public ShardConfigEntity loadConfig(String entityNumber) {
		// 转义单引号，防止拼接条件被注入
		String safeNumber = entityNumber == null ? null : entityNumber.replace("'", "''");
		// A null entityNumber is concatenated as the text null, giving fentitynumber = 'null'.
		String condition = " fentitynumber = '" + safeNumber + "' ";
		List<ShardConfigEntity> ret = loadConfigList(condition);
		// If several rows match, the first one is returned. The query sets no order.
		return ret.isEmpty() ? null : ret.get(0);
	}

	@Override
	public int setConfigstatus(long configId, ShardConfigStatusEnum curConfigStatus, ShardConfigStatusEnum nextConfigStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_config ");
		sql.append(" set fconfigstatus = ? ");
		sql.append(" where fid = ? and fconfigstatus = ? ");

		return DB.update(DBRoute.base, sql.toString(), new Object[]{nextConfigStatus.getKey(), configId, curConfigStatus.getKey()});
	}

	@Override
	public int setConfigRWmark(long configId, String rwmark,ShardConfigStatusEnum curConfigStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_config ");
		sql.append(" set frwmark = ?, fversion = fversion + 1 ");
		sql.append(" where fid = ? and fconfigstatus = ? ");
		return DB.update(DBRoute.base, sql.toString(), new Object[]{rwmark, configId,curConfigStatus.getKey()});
	}

	@Override
	public int setConfigParameter(long configId,String shardingParameter){
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_config");
		sql.append(" set fstrategyparams=?");
		sql.append(" where fid = ?");
		return DB.update(DBRoute.base, sql.toString(),new Object[]{shardingParameter,configId});
	}
}
