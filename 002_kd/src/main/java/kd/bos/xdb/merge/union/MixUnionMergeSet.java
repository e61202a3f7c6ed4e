/*
 * Streams rows from a list of ResultSets in order and applies the union type of each boundary.
 * Rows from a set reached through a unoin boundary are skipped if an equal row was already
 * emitted, while union-all rows are always emitted. Every emitted row is kept in loadedMap,
 * bucketed by hash, so memory grows with the output. Column names and metadata come from the first
 * result set.
 */
package kd.bos.xdb.merge.union;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.merge.resultset.memory.Row;

public final class MixUnionMergeSet implements MergeSet {
	private Map<String,Integer> colIndexMap = new HashMap<>(16);
	private Row curRow;
	private Map<Integer, List<Row>> loadedMap = new HashMap<>(16);
	private final int cols;
	private final List<UnionType> unionTypes;
	private final List<ResultSet> rss;
	private ResultSet firstRS;
	private final int rssSize;
	private ResultSet curRS;
	private int curRSIndex = 0;
	/**
	 * The first set has no boundary before it, so its rows are treated as union all and its
	 * duplicates are kept.
	 */
	private UnionType curUnionType = UnionType.unoin_all;
	
	public MixUnionMergeSet(List<UnionType> unionTypes,List<ResultSet> rss) throws SQLException {
		this.unionTypes = unionTypes;
		this.rss = rss;
		this.rssSize = rss.size();
		this.firstRS = rss.get(0);
		ResultSetMetaData md = firstRS.getMetaData();
		this.cols = md.getColumnCount();
		for(int i = 0; i < cols; i++) {
			colIndexMap.put(md.getColumnName(1+i).toLowerCase(), i);
		}
		curRS = firstRS;
	}
	private boolean moveNext() throws SQLException {
		// Empty sets are skipped by recursing until a row is found or the last set is used up.
		if(!curRS.next()) {
			if(curRSIndex==rssSize-1)return false;
			curRSIndex++;
			curRS = rss.get(curRSIndex);
			// Entry i-1 describes the boundary between set i-1 and set i, so unionTypes needs at
			// least rssSize-1 entries.
			curUnionType = unionTypes.get(curRSIndex-1);
			return moveNext();
		}
		return true;
	}
	@Override
	public boolean next() throws SQLException {
		while (moveNext()) {
			Row row = nextRow();
			int h = row.hashCode();
			List<Row> list = loadedMap.get(h);
			// The first row with a given hash is always emitted.
			if(list==null) {
				list=new ArrayList<>(1);
				loadedMap.put(h, list);
				list.add(row);
				curRow = row;
				return true;
			}
			boolean exists = false;
			// Deduplication compares against every earlier emitted row in the bucket, including
			// rows that came from union-all sets.
			if(curUnionType==UnionType.unoin) {
				for(Row loaded:list) {
					if(row.equals(loaded)) {
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				list.add(row);
				curRow = row;
				return true;
			}
		}
		return false;
	}
	private Row nextRow() throws SQLException {
		Row row = new Row(cols);
		for(int i = 0; i < cols; i++) {
			row.set(i, curRS.getObject(1+i));
		}
		row.finishSet();
		return row;
	}
	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return ObjectConverter.convert(curRow.get(columnIndex),type);
	}
	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		return ObjectConverter.convert(curRow.get(colIndexMap.get(columnName.toLowerCase())),type);
	}
	@Override
	public void close() throws SQLException {
		// curRS stays on the last set once reading ends, so it serves as the "not yet closed"
		// flag.
		if(curRS!=null) {
			for(ResultSet rs:rss) {
				rs.close();
			}
			curRS=null;
			curRow=null;
			firstRS = null;
			loadedMap = null;
		}
	}
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return firstRS.getMetaData();
	}
}
