/*
 * Turns each query row into an INSERT RowInfo for the entity's main table, keyed by the primary
 * key. Only columns found in fieldsMap are kept, renamed to lowercase database aliases. It also
 * collects the batch's keys and the first and last timing-sequence values seen. QueryAndImport
 * reads these as the batch's progress bounds before clear() resets them.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dts.RowInfo;
import kd.bos.orm.datasync.OperationType;

public class QueryGenRow extends AbstractRowGenerator {
	private static final long serialVersionUID = -7033916388692702163L;

	private String tableName;
	private String pkName;
	private String entityNumber;
	private Map<String, String> fieldsMap;
	private String timingSequenceField;
	private List<Object> pkList = new ArrayList<>();

	private Object batchLowTimeSeqValue = null;
	private Object batchHighTimeSeqValue = null;

	public QueryGenRow(String entityNumber, String tableName, String pkName, Map<String, String> fieldsMap,
			String timingSequenceField) {
		this.entityNumber = entityNumber;
		this.tableName = tableName;
		this.pkName = pkName;
		this.fieldsMap = fieldsMap;
		this.timingSequenceField = timingSequenceField;
	}

	public String getName() {
		return "QueryGenRow";
	}

	/**
	 * The low value is set only while it is null, so it comes from the first row, or a later one
	 * if earlier values were null. The high value is overwritten on each row. When rows arrive in
	 * ascending timing order, the two are the batch's smallest and largest values.
	 */
	public void gen(Row r, String[] fieldNames) {
		RowInfo ri = new RowInfo();
		ri.setType(OperationType.INSERT.getName());
		ri.setTable(tableName);
		ri.setEntityNumber(entityNumber);
		ri.setKey(r.get(pkName));
		pkList.add(r.get(pkName));

		for (String fieldName : fieldNames) {
			String dbFieldName = fieldsMap.get(fieldName);
			if (dbFieldName != null) {
				final Object v = r.get(fieldName);
				ri.getData().put(dbFieldName.toLowerCase(), v);

				if (fieldName.equals(timingSequenceField)) {
					// 如果是时序字段，则提取低位和高位值
					if (batchLowTimeSeqValue == null) {
						batchLowTimeSeqValue = v;
					}
					batchHighTimeSeqValue = v;
				}
			}
		}
		consumrDatas.add(ri);
	}

	public Object getBatchLowTimeSeqValue() {
		return batchLowTimeSeqValue;
	}

	public Object getBatchHighTimeSeqValue() {
		return batchHighTimeSeqValue;
	}

	public List<Object> getPKList() {
		return pkList;
	}

	/**
	 * This is true whenever a field name is set. If that column is absent from the query, both
	 * bounds stay null.
	 */
	public boolean hasTimingSequenceField(){
		return timingSequenceField != null;
	}

	/**
	 * Resets the keys and bounds along with the pending rows, so each batch's progress starts
	 * empty.
	 */
	public void clear() {
		super.clear();
		pkList.clear();
		batchLowTimeSeqValue = null;
		batchHighTimeSeqValue = null;
	}

	public int getCount() {
		return consumrDatas.size();
	}

	public String getEntityNumber() {
		return entityNumber;
	}

}
