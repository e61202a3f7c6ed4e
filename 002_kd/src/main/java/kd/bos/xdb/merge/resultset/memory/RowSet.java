/*
 * Buffers a whole MergeSet or JDBC ResultSet into a LinkedList of Rows, optionally stopping at
 * fetchSize rows. It also keeps a map from lowercase column name to zero-based index, built from
 * the source metadata. next() removes the head row, so the list shrinks as it is read and any work
 * on getRows must happen first. The source is kept only so close can release it.
 */
package kd.bos.xdb.merge.resultset.memory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.orderby.OrderByComparator;
import kd.bos.xdb.merge.orderby.ReduceOrderByColumnResultSetMetaData;
import kd.bos.xdb.merge.resultset.MergeSet;

public class RowSet {
	private LinkedList<Row> rows = new LinkedList<>();
	private Map<String,Integer> colIndexMap = new HashMap<>(16);
	private AutoCloseable xset;
	private ResultSetMetaData md;
	private Row cur;
	
	public RowSet(MergeSet ms) throws SQLException {
		this(ms,-1);
	}
	public RowSet(MergeSet ms,int fetchSize) throws SQLException {
		this.xset = ms;
		this.md = ms.getMetaData();
		int cols = md.getColumnCount();
		for(int i = 0;i < cols;i++) {
			// JDBC metadata counts from 1 but the map stores 0-based indexes; a repeated name
			// keeps the later column.
			colIndexMap.put(md.getColumnName(i+1).toLowerCase(), i);
		}
		// A fetchSize of zero or less reads every row; with 100 the loop stops right after the
		// 100th row and does not advance the source again.
		boolean limit = fetchSize>0;
		int n = 0;
		while(ms.next()) {
			Row row = new Row(cols);
			for(int i = 0; i < cols; i++) {
				// MergeSet.get takes the 0-based index, while the ResultSet constructor calls
				// getObject(i+1).
				row.set(i, ms.get(i, Object.class));
			}
			row.finishSet();
			this.rows.add(row);
			n++;
			if(limit && n==fetchSize) {
				break;
			}
		}
	}
	public RowSet(ResultSet rs) throws SQLException {
		this(rs, -1);
	}
	public RowSet(ResultSet rs,int fetchSize) throws SQLException {
		this.xset = rs;
		this.md = rs.getMetaData();
		int cols = md.getColumnCount();
		for(int i = 0;i < cols;i++) {
			colIndexMap.put(md.getColumnName(i+1).toLowerCase(), i);
		}
		boolean limit = fetchSize>0;
		int n = 0;
		while(rs.next()) {
			Row row = new Row(cols);
			for(int i = 0; i < cols; i++) {
				row.set(i, rs.getObject(i+1));
			}
			row.finishSet();
			this.rows.add(row);
			n++;
			if(limit && n==fetchSize) {
				break;
			}
		}
	}
	List<Row> getRows(){
		return rows;
	}
	public boolean next() {
		if(rows.isEmpty())return false;
		// The row is removed from the list, and cur keeps it until the next call.
		cur = rows.removeFirst();
		return true;
	}
	public Row getRow() {
		return cur;
	}
	public void close() throws SQLException {
		if(xset!=null) {
			try {
				xset.close();
			}catch(Exception e) {
				throw ExceptionUtil.as(SQLException.class, e);
			}
			xset=null;
			rows=null;
		}
	}
	public int getColumnIndex(String columnName) {
		// An unknown name makes the map return null, and unboxing it throws NullPointerException.
		return colIndexMap.get(columnName.toLowerCase());
	}
	public ResultSetMetaData getMetaData() {
		return md;
	}
	public Map<String, Integer> getColumnIndexMap() {
		return colIndexMap;
	}
	void setInnerData(List<Row> rows) {
		// A LinkedList is used as given rather than copied; any other list is copied into a new
		// one.
		if(rows instanceof LinkedList) {
			this.rows = (LinkedList<Row>) rows;
		}else {
			this.rows = new LinkedList<>(rows);
		}
	}
	void orderBy(OrderByComparator obc) {
		Collections.sort(rows, obc);
		// When the select list was widened for sorting, the extra trailing columns are dropped
		// after the sort. For example, with originalCount 3 and 5 mapped names, indexes 3 and 4
		// are removed and the metadata is wrapped to report 3 columns.
		if(obc.getOrderByInfo().isResetSelect()) {
			int originalCount = obc.getOrderByInfo().getOriginalSelectColumnCount();
			if(colIndexMap.size()>originalCount) {
				int n = colIndexMap.size();
				for(int i = originalCount;i < n; i++) {
					String key = null;
					// clear colIndexMap
					for(Map.Entry<String, Integer> entry:colIndexMap.entrySet()) {
						if(entry.getValue()==i) {
							key = entry.getKey();
							break;
						}
					}
					if(key!=null)colIndexMap.remove(key);
				}
				md = new ReduceOrderByColumnResultSetMetaData(md, originalCount);
			}
		}
	}
}
