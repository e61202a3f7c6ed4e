/*
 * Reads and writes the shard detail rows of entities in T_SHARD_DETAIL on the base route. Every
 * read passes through NoShardingHint.genNoShardingSQL, while the insert and delete are sent as
 * they are. A detail is always mapped through the one COLUMNS list, so the load, the insert and
 * the entity setters share a single column order.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.constant.ShardingFormConst;
import kd.bos.xdb.entity.ShardDetailEntity;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.repository.ShardDetailRepository;

public class ShardDetailRepositoryImpl implements ShardDetailRepository, ShardingFormConst {

	public static final ShardDetailRepositoryImpl instance = new ShardDetailRepositoryImpl();

	/**
	 * The order here fixes the result set indexes 1 to 14 in loadDetailList and the order of the
	 * 14 insert parameters, so a column added here must be added in both places.
	 */
	private static final String COLUMNS = "fid,fentitynumber,fname,ftablename,flevel,fdbroutekey,fparenttable,fparentfield,fjoinfield,fattribute,fshardproperties,findexproperties,fshardfield,findexfield";

	@Override
	public List<ShardDetailEntity> loadDetailList(String entityNumber) {
		// Sorted by level and then by id, so the details come back in level order and the result
		// is stable within a level.
		String sql = "select " + COLUMNS + " from " + T_SHARD_DETAIL + " where fentitynumber = ? order by flevel, fid";
		return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql), new Object[] { entityNumber }, rs -> {
			List<ShardDetailEntity> list = new ArrayList<>();
			while (rs.next()) {
				ShardDetailEntity e = new ShardDetailEntity();
				e.setId(rs.getLong(1));
				e.setEntitynumber(rs.getString(2));
				e.setName(rs.getString(3));
				e.setTablename(rs.getString(4));
				e.setLevel(rs.getInt(5));
				e.setDbRouteKey(rs.getString(6));
				e.setParenttable(rs.getString(7));
				e.setParentfield(rs.getString(8));
				e.setJoinfield(rs.getString(9));
				e.setAtrribute(rs.getString(10));
				e.setShardproperties(rs.getString(11));
				e.setIndexproperties(rs.getString(12));
				e.setShardfield(rs.getString(13));
				e.setIndexfield(rs.getString(14));
				list.add(e);
			}
			return list;
		});
	}

	@Override
	public long countDetail(String entityNumber) {
		return count("fentitynumber", entityNumber);
	}

	@Override
	public long countDetailByTable(String tableName) {
		return count("ftablename", tableName);
	}

	/**
	 * The column name is joined into the SQL text; the only callers pass the fixed names
	 * fentitynumber or ftablename.
	 */
	private long count(String column, String value) {
		String sql = "select count(1) from " + T_SHARD_DETAIL + " where " + column + " = ?";
		return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql), new Object[] { value }, rs -> {
			// count(1) with no group by always returns exactly one row, so next() is called
			// without a check; no match yields 0.
			rs.next();
			return rs.getLong(1);
		});
	}

	@Override
	public void insertDetail(List<ShardDetailEntity> detailEntityList) {
		String sql = "insert into " + T_SHARD_DETAIL + "(" + COLUMNS + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		for (ShardDetailEntity e : detailEntityList) {
			// An id of 0 marks a detail that has none yet. The new IDUtil id is set on the
			// caller's entity, so the caller sees the id that was stored.
			if (e.getId() == 0) {
				e.setId(IDUtil.id());
			}
			// Each detail runs as its own statement. An empty list inserts nothing, and when one
			// insert fails the rows before it have already been sent.
			DB.execute(DBRoute.base, sql, new Object[] { e.getId(), e.getEntitynumber(), e.getName(), e.getTablename(), e.getLevel(),
					e.getDbRouteKey(), e.getParenttable(), e.getParentfield(), e.getJoinfield(), e.getAtrribute(),
					e.getShardproperties(), e.getIndexproperties(), e.getShardfield(), e.getIndexfield() });
		}
	}

	@Override
	public int deleteDetail(String entityNumber) {
		// Returns the number of rows deleted, which is 0 when the entity has no details.
		return DB.update(DBRoute.base, "delete from " + T_SHARD_DETAIL + " where fentitynumber = ?", new Object[] { entityNumber });
	}
}
