/*
 * Moves one page of rows. The rows are batch-inserted into the main table's shard for the sub
 * task's shard index. Every direct child table then copies the rows whose join field matches the
 * moved keys from its original table into its own shard. Finally the last key and the moved count
 * are saved in the sub task's progress without a main log.
 */
package kd.bos.xdb.task.service.enablemove.writer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.enablemove.reader.DataMoveReader;
import kd.bos.xdb.taskgroup.Writer;

/**
 * Writes the rows a DataMoveReader read into the main table's shard of the sub task's index, and
 * the rows of the child tables that join them into the children's shards; the last key written is
 * the sub task's progress.
 */
public class DataMoveWriter implements Writer {

	private final ShardProgressEntity progressEntity;
	private final Configuration configuration;
	private final SubProgress subProgress;

	public DataMoveWriter(ShardProgressEntity progressEntity, Configuration configuration, SubProgress subProgress) {
		this.progressEntity = progressEntity;
		this.configuration = configuration;
		this.subProgress = subProgress;
	}

	@Override
	public void write(List<Object[]> rows) {
		DBRoute route = configuration.getRoute();
		long index = progressEntity.getShardIndex();
		// The column list is read from the source table, so the target shard must have those same
		// column names.
		List<String> cols = DataMoveReader.columns(route, progressEntity.getShardTable());
		String pk = DataMoveReader.pkField(configuration);
		int pkPos = cols.indexOf(pk.toLowerCase());
		// The target is the main table's shard for this sub task's index, whatever table the rows
		// were read from.
		String target = TableName.of(configuration.getMainTable()).getShardingTable(index);
		String insert = "insert into " + target + "(" + String.join(",", cols) + ") values ("
				+ String.join(",", Collections.nCopies(cols.size(), "?")) + ")";
		// The statement is set before it runs, so the description stored later shows what was
		// executed.
		subProgress.setExecSql(insert);
		DB.executeBatch(route, ActionUtil.wrapSQL(insert, false, true), rows);
		List<Object> pks = new ArrayList<>(rows.size());
		for (Object[] row : rows) {
			pks.add(row[pkPos]);
		}
		// One placeholder per moved key. An empty page would leave "in ()", so write expects a
		// page with at least one row; 1095 also needs one.
		String in = String.join(",", Collections.nCopies(pks.size(), "?"));
		for (ShardingConfig sc : configuration.getShardingConfigs()) {
			// Only children whose parent is the main config itself (compared by identity) are
			// copied; deeper levels are not.
			if (sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).getParent() == configuration.getMainShardingConfig()) {
				TableName tn = TableName.of(sc.getTable());
				// select * copies every column of the child rows in table order, so the child's
				// shard must have the same columns in the same order as its original table.
				String sql = "insert into " + tn.getShardingTable(index) + " select * from " + tn.getOriginalName() + " where "
						+ ((ChildrenTableConfig) sc).getJoinField() + " in (" + in + ")";
				DB.execute(route, ActionUtil.wrapSQL(sql, false, true), pks.toArray());
			}
		}
		// The reader sorts rows by key, so the last row carries the largest key moved, which
		// becomes the resume point.
		subProgress.setToPk(pks.get(pks.size() - 1));
		subProgress.incMovedRecord(rows.size());
		// Passing false writes only the sub task row; the main progress is not stored and no
		// operation log is written for each page.
		subProgress.store(false);
	}
}
