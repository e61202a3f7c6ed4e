/*
 * Holds one row as a fixed-width array of column values plus an integer tag, used as a hash key
 * when rows are compared. All set calls must come before finishSet, because the hash is computed
 * once there and hashCode returns 0 until then.
 */
package kd.bos.xdb.merge.resultset.memory;

import java.util.Arrays;
import java.util.Objects;

public final class Row {
	private int tag;
	private int hashCode = 0;
	
	private Object[] data;
	
	public Row(int cols) {
		// A row built without a tag gets -1.
		this(cols,-1);
	}
	
	public Row(int cols,int tag) {
		this.data = new Object[cols];
		this.tag = tag;
	}
	
	public void set(int col,Object value) {
		this.data[col] = value;
	}
	
	public void finishSet() {
		// The hash comes from the list's string form, so values 1 and "a" give the hash of "[1,
		// a]".
		this.hashCode = Arrays.asList(data).toString().hashCode();
	}
	
	public Object get(int col) {
		return this.data[col];
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Row) {
			// Differing stored hashes reject a match before any element is compared.
			if(hashCode()!=((Row)obj).hashCode()) {
				return false;
			}
			Object[] data2 = ((Row)obj).data;
			if(this.data.length==data2.length) {
				for(int i = 0;i < data.length;i++) {
					if(!Objects.equals(data[i], data2[i])) {
						return false;
					}
				}
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}

	@Override
	public String toString() {
		return Arrays.asList(data).toString();
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
	public int getTag() {
		return tag;
	}
}
