/*
 * Holds one sharding field's name, its position and the parameter values bound to it, taken from a
 * ParamsGroup entry.
 */
package kd.bos.xdb.sharding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.ParamsGroup;

/**
 * 分库字段值.
 *
 */
public class ShardingFieldValue {

	/**
	 * 分库字段名.
	 */
	private final String field;
	/**
	 * 字段位置.
	 */
	private final int posIndex;
	/**
	 * 字段值.
	 */
	private final List<Object> values;
	
	public ShardingFieldValue(ParamsGroup.ParameterKey pk, ParamsGroup pg) {
		// Looks up the values stored for pk in pg, then copies them.
		this(pk, pg.get(pk));
	}

	public ShardingFieldValue(ParamsGroup.ParameterKey pk, List<Object> values) {
		this.field = pk.field;
		this.posIndex = pk.posIndex;
		// The copy keeps later changes to the caller's list out of this object. A null list throws
		// NullPointerException.
		this.values = new ArrayList<>(values);
	}

	public String getField() {
		return field;
	}

	public List<Object> getValues() {
		return values;
	}

	public int getPosIndex() {
		return posIndex;
	}

	@Override
	public String toString() {
		// A single value prints bare, e.g. fid:5, and several values print as a list, e.g. fid:[5,
		// 6].
		return field + ':' + (values.size() == 1 ? values.get(0) : values);
	}
	

}
