/*
 * Proxy result set whose close also closes an extra resource. When spaceAsEmptyString is on, it
 * turns single-space values into empty strings. The constructor reads metadata once and records
 * each character-typed column as 1-based index mapped to lowercased column name. getString
 * converts any column. The getObject variants convert only recorded columns, matched by index or
 * by the lowercased label against the recorded names.
 */
package kd.bos.xdb.merge;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;

public class WrapCloseResultSet extends ProxyResultSet {

	private final AutoCloseable onClose;
	
	private final boolean spaceAsEmptyString;
	
	/**
	 * Built only when spaceAsEmptyString is true and null otherwise. Every read checks the flag
	 * first, so it is never consulted while null.
	 */
	private Map<Integer, String> spaceAsEmptyStringColumnMap;
	
	/**
	 * JDBC character types whose values are eligible for conversion; numeric, date and other
	 * columns are never altered by getObject.
	 */
	private static Set<Integer> explicitTypes = new HashSet<>(7);
	
	static{
		explicitTypes.addAll(Arrays.asList(Types.VARCHAR, Types.CHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NVARCHAR, Types.NCLOB, Types.LONGVARCHAR));
	}
	
	public WrapCloseResultSet(ResultSet rs, AutoCloseable onClose) throws SQLException {
		// Takes the conversion setting from XDBConfig.
		this(rs, onClose, XDBConfig.get().isSpaceAsEmptyString());
	}
	
	public WrapCloseResultSet(ResultSet rs, AutoCloseable onClose, boolean spaceAsEmptyString) throws SQLException {
		super(rs);
		this.onClose = onClose;
		this.spaceAsEmptyString = spaceAsEmptyString;
		if(spaceAsEmptyString) {
			ResultSetMetaData md = rs.getMetaData();
			this.spaceAsEmptyStringColumnMap = new HashMap<>();
			int n = md.getColumnCount();
			int type;
	        for(int i=1;i<=n;i++) {
	        	type = md.getColumnType(i);
	            if(explicitTypes.contains(type)) {
	            	// Stores the column name rather than the label. Label lookups therefore
	            	// convert only when the lowercased label equals a recorded name.
	            	spaceAsEmptyStringColumnMap.put(i, md.getColumnName(i).toLowerCase());
	            }
	        }
		}
	}
	
	@Override
	public void close() throws SQLException {
		// The wrapped set is closed first, and onClose runs only if that succeeds. onClose may be
		// null, as union passes for branches.
		rs.close();
		if(onClose != null) {
			try {
				onClose.close();
			} catch (Exception e) {
				// Any non-SQL exception from onClose is rethrown as a SQLException through
				// ExceptionUtil.
				throw ExceptionUtil.as(SQLException.class, e);
			} 
		}
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		// Unlike getObject, this applies the conversion to every column regardless of its type.
		return spaceAsEmptyString ? uncodeSpaceAsEmptyString(rs.getString(columnIndex)) : rs.getString(columnIndex);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return spaceAsEmptyString ? uncodeSpaceAsEmptyString(rs.getString(columnLabel)) : rs.getString(columnLabel);
	}
	
	@Override
    public Object getObject(int columnIndex) throws SQLException {
        Object value = rs.getObject(columnIndex);
        // A null value passes through unchanged, because the conversion returns null for null.
        // Non-String objects such as driver LOB instances are left as they are.
        if(spaceAsEmptyString && (value == null || value instanceof String) && spaceAsEmptyStringColumnMap.containsKey(columnIndex)) {
        	value = uncodeSpaceAsEmptyString((String)value);
        }
        return value;
    }
	
	@Override
    public Object getObject(String columnLabel) throws SQLException {
        Object value = rs.getObject(columnLabel);
        // containsValue scans all recorded entries, so the lookup cost grows with the number of
        // text columns.
        if(spaceAsEmptyString && (value == null || value instanceof String) && spaceAsEmptyStringColumnMap.containsValue(columnLabel.toLowerCase())) {
        	value = uncodeSpaceAsEmptyString((String)value);
        }
        return value;
    }
	
	@Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        Object value = rs.getObject(columnIndex, map);
        if(spaceAsEmptyString && (value == null || value instanceof String) && spaceAsEmptyStringColumnMap.containsKey(columnIndex)) {
        	value = uncodeSpaceAsEmptyString((String)value);
        }
        return value;
    }
	
	@Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        Object value = rs.getObject(columnLabel, map);
        if(spaceAsEmptyString && (value == null || value instanceof String) && spaceAsEmptyStringColumnMap.containsValue(columnLabel.toLowerCase())) {
        	value = uncodeSpaceAsEmptyString((String)value);
        }
        return value;
    }
	
	@Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		T value = rs.getObject(columnIndex, type);
        if(spaceAsEmptyString && (value == null || value instanceof String) && spaceAsEmptyStringColumnMap.containsKey(columnIndex)) {
        	// The cast holds because value is null or a String at this point.
        	value = (T) uncodeSpaceAsEmptyString((String) value);
        }
        return value;
    }
	
	@Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		T value = rs.getObject(columnLabel, type);
        if(spaceAsEmptyString && (value == null || value instanceof String) && spaceAsEmptyStringColumnMap.containsValue(columnLabel.toLowerCase())) {
        	value = (T) uncodeSpaceAsEmptyString((String) value);
        }
        return value;
    }
	
	private String uncodeSpaceAsEmptyString(String value) {
		// Only a value of exactly one space becomes "". For example " " gives "", while "  " and
		// "a " are returned unchanged.
		if(value != null && value.length() == 1 && " ".equals(value)) {
			return "";
		}
		return value;
	}
	
}
