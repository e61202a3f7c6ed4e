/*
 * Exposes a RowMeta as a SQL schema table, building a CommonColumn from each field and its
 * position so that columns can be listed or looked up by name.
 */
package kd.bos.algo.dataset.schema;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.schema.Table;

public class DataSetTable implements Table {
	
	private RowMeta meta;
	private String name;
	private Schema schema;
	
	public DataSetTable(Schema schema, RowMeta meta, String name){
		this.meta = meta;
		this.name = name;
		this.schema = schema;
	}
	
	
	/**
	 * Upper-cases the key only when the owning schema ignores case; otherwise the key is returned
	 * unchanged.
	 */
	private String makeKey(String key){
		return schema.isIgnoreCase() ? key.toUpperCase() : key;
	}
	
	public Schema getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public Column[] getColumns() {
		int size = meta.getFieldCount();
		Column[] columns = new Column[size];
		for(int i = 0; i < size; i ++){
			columns[i] = new CommonColumn(this, meta.getField(i) , i);
		}
		return columns;
	}

	/**
	 * A negative index from getFieldIndex means no match, so null is returned instead of a column.
	 */
	public Column lookupColumn(String name) {
		int index = meta.getFieldIndex(name, false);
		if(index < 0)return null;
		Field field = meta.getField(index);
		return new CommonColumn(this, field , index);
	}

}
