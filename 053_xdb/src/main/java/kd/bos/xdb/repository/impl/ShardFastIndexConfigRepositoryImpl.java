/*
 * Reads and guards the fast index config rows of T_SHARD_FASTINDEX_CONFIG on the base route. Both
 * updates act as compare-and-set on fstatus, so a caller learns from a 0 result that the row is no
 * longer in the status it expected.
 */
package kd.bos.xdb.repository.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.constant.ShardingFormConst;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;

public class ShardFastIndexConfigRepositoryImpl implements ShardFastIndexConfigRepository, ShardingFormConst {

	public static final ShardFastIndexConfigRepositoryImpl instance = new ShardFastIndexConfigRepositoryImpl();

	@Override
	public ShardFastIndexConfigEntity loadFastIndexConfig(String entityNumber) {
		String sql = "select fid,fconfigid,fentitynumber,ffastindex,fstatus,frwmark from " + T_SHARD_FASTINDEX_CONFIG
				+ " where fentitynumber = ?";
		return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql), new Object[] { entityNumber }, rs -> {
			// Returns null when the entity has no config. If several rows match, only the first
			// one is mapped.
			if (!rs.next()) {
				return null;
			}
			ShardFastIndexConfigEntity e = new ShardFastIndexConfigEntity();
			e.setId(rs.getLong(1));
			e.setConfigId(rs.getLong(2));
			e.setEntitynumber(rs.getString(3));
			e.setFastIndex(rs.getString(4));
			// fstatus holds an enum key, which from() turns back into a ShardFastIndexStatusEnum.
			e.setStatus(ShardFastIndexStatusEnum.from(rs.getString(5)));
			e.setRwmark(rs.getString(6));
			return e;
		});
	}

	@Override
	public int setFastIndexConfigStatus(long id, ShardFastIndexStatusEnum curStatus, ShardFastIndexStatusEnum nextStatus) {
		// Changes the status only while fid matches and fstatus still holds curStatus. For
		// example, when two callers both move a config from one status to the next, the first gets
		// 1 and the second gets 0.
		return DB.update(DBRoute.base, "update " + T_SHARD_FASTINDEX_CONFIG + " set fstatus = ? where fid = ? and fstatus = ?",
				new Object[] { nextStatus.getKey(), id, curStatus.getKey() });
	}

	@Override
	public int setFastIndexConfigRWMark(long id, String rwmark, ShardFastIndexStatusEnum curStatus) {
		// Writes the read/write mark only while the config is in curStatus, and returns 0
		// otherwise.
		return DB.update(DBRoute.base, "update " + T_SHARD_FASTINDEX_CONFIG + " set frwmark = ? where fid = ? and fstatus = ?",
				new Object[] { rwmark, id, curStatus.getKey() });
	}
}
