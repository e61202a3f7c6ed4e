/*
 * Removes duplicate rows from another MergeSet in memory while streaming them. Each source row is
 * copied into a Row and placed in a bucket keyed by its hash code. The row is returned only if no
 * equal Row is already in that bucket. Values are then served from the copied row, by position or
 * by a case-insensitive column name. Every distinct row stays in memory until close.
 */
package kd.bos.xdb.merge.distinct;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.merge.resultset.memory.Row;

/**
 * 去重,实现去重操作
 *
 */
@Deprecated
public final class DistinctMergeSet implements MergeSet {

	private Map<String,Integer> colIndexMap=new HashMap<>(16);
	private MergeSet ms;
	private Row curRow;
	private Map<Integer, List<Row>> loadedMap = new HashMap<>(16);
	private final int cols;
	public DistinctMergeSet(MergeSet ms) throws SQLException {
		this.ms = ms;
		ResultSetMetaData md = ms.getMetaData();
		this.cols=md.getColumnCount();
		for(int i=0;i<this.cols;i++) {
			// Keys are lowercased names and values are zero-based Row positions, so a column ID at
			// JDBC position 1 becomes id -> 0.
			colIndexMap.put(md.getColumnName(i+1).toLowerCase(), i);
		}
	}
	
	@Override
	public boolean next() throws SQLException {
		while (ms.next()) {
			Row row = nextRow();
			// Rows with equal hashes share one bucket list, and equals() then decides whether a
			// row is a true duplicate or only a hash collision.
			int h = row.hashCode();
			List<Row> list = loadedMap.get(h);
			if (list == null) {
				list = new ArrayList<Row>(1);
				loadedMap.put(h, list);
				list.add(row);
				curRow = row;
				return true;
			} else {
				boolean exists = false;
				for (Row loaded : list) {
					if (row.equals(loaded)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					list.add(row);
					curRow = row;
					return true;
				}
			}
		}
		return false;
	}

	private Row nextRow() throws SQLException {
		Row row = new Row(cols);
		for(int i=0;i<cols;i++) {
			row.set(i, ms.get(i, Object.class));
		}
		row.finishSet();
		return row;
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return ObjectConverter.convert(curRow.get(columnIndex), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		// The name is lowercased so that it matches the keys built in the constructor.
		return ObjectConverter.convert(curRow.get(colIndexMap.get(columnName.toLowerCase())), type);
	}

	@Override
	public void close() throws SQLException {
		// The null check makes a second close a no-op.
		if (ms != null) {
			ms.close();
			ms = null;
			curRow = null;
			loadedMap = null;
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return ms.getMetaData();
	}

}
