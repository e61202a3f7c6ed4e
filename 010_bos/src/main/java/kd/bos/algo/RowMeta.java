/*
 * Describes the columns of a row as an ordered array of Field objects and resolves column names or
 * aliases to positions. The constructor indexes every name and alias in lowercase and copies each
 * field's nullability. Name lookups go through getFieldIndex, which tries the exact spelling
 * first, then the lowercase form, and caches the spelling that matched. getField, toMap and the
 * array accessors all read the same fields array by position. fromResultSet builds an instance
 * from JDBC column labels and types.
 */
package kd.bos.algo;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.util.StringIntMap;
import kd.sdk.annotation.SdkPublic;

/**
 * RowMeta 是描述数据行内容的元信息。
 * DataSet 需要提供 RowMeta 用于描述 DataSet 的范式。
 */
@SdkPublic
public final class RowMeta implements Serializable {

    private static final long serialVersionUID = -3482884151225986183L;
    /**
     * The caller's array is kept and getFields() returns it as-is, so changing a Field's name or
     * alias afterwards does not update aliasIndexes.
     */
    private final Field[] fields;
    /**
     * Maps lowercase names and aliases, plus any exact spellings already looked up, to field
     * positions; this code treats a result of -1 as not found.
     */
    private final StringIntMap aliasIndexes;
    private int[] dataTypeOrdinals;//此数组不需要与fields同步，因为它是通过fields自行构造的
    /**
     * Nullability copied from each Field when the meta is built.
     */
    private final boolean[] nullables;

	public RowMeta(String[] fieldNames, DataType[] dataTypes) {
		this(createFields(fieldNames, dataTypes));
	}

	private static Field[] createFields(String[] fieldNames, DataType[] dataTypes) {
        // If the lengths differ, an IllegalArgumentException naming both lengths is raised before
        // any Field is created.
        Preconditions.checkArgument(fieldNames.length == dataTypes.length,
                "fieldNames length must equals to dataTypes, but %d <> %d.", fieldNames.length, dataTypes.length);
		Field[] fields = new Field[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			fields[i] = new Field(fieldNames[i], dataTypes[i]);
		}
		return fields;
	}

    public RowMeta(Field... fields) {
	    this.fields = fields;
        this.aliasIndexes = new StringIntMap(fields.length);
        this.nullables = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Names are indexed in a first pass and aliases in a second, so when one field's alias
            // equals another field's name, the alias entry is written last; e.g. fields "x as y"
            // and "y as z" put y->1, then y->0.
            this.aliasIndexes.put(fields[i].name.toLowerCase(), i);
            this.nullables[i] = fields[i].isNullable();
        }
        for (int i = 0; i < fields.length; i++) {
            // A null alias, possible after setAlias(null), is skipped, and the field can still be
            // found by its name.
            if (fields[i].alias != null) {
                this.aliasIndexes.put(fields[i].alias.toLowerCase(), i);
            }
        }
    }

    /**
     * 获取字段个数。
     * @return 字段个数
     */
    public int getFieldCount() {
        return fields.length;
    }

    /**
     * 获取所有字段元信息
     * @return 所有字段信息
     */
    public Field[] getFields() {
        return fields;
    }


    /**
     * 获取指定字段的字段元信息。
     * @param index 字段索引
     * @return 指定字段的字段信
     */
    public Field getField(int index) {
        return fields[index];
    }

    /**
     * 获取指定字段元信息。
     * @param nameOrAlias 字段别/名称
     * @return 指定字段元信息。没有则抛出异常
     */
    public Field getField(String nameOrAlias) {
        return getField(nameOrAlias, true);
    }

    /**
     * 获取指定字段元信息。
     * @param nameOrAlias 字段别/名称
     * @param throwException 找不到字段时是否抛出异常
     * @return 指定字段元信息。没有且不抛出异常时返回为 null
     */
    public Field getField(String nameOrAlias, boolean throwException) {
        int index = getFieldIndex(nameOrAlias, throwException);
        // getFieldIndex returns -1 only when throwException is false; this method turns that into
        // null.
        if (index > -1) {
            return fields[index];
        }
        return null;
    }

    /**
     * 根据字段名称获取字段下标。
     * @param nameOrAlias 字段别/名称
     * @return 指定字段下标。没有则抛出异常
     */
    public int getFieldIndex(String nameOrAlias) {
        Preconditions.checkNotNull(nameOrAlias, "Argument field name is null");
        return getFieldIndex(nameOrAlias, true);
    }

    /**
     * 根据字段名称获取字段下标。
     * 当没有直接匹配到指定字段信息时，从所有字段名称的小写形式中找到对应的字段下标，
     * 找到则将指定名称加入字段索引中。
     * 如果还是没有获取到，按 throwException 抛出异常或返回-1。
     *
     * @param nameOrAlias 字段别/名称
     * @param throwException 找不到字段时是否抛出异常
     * @return 指定字段下标。没有且不抛出异常时返回为-1
     */
    public int getFieldIndex(String nameOrAlias, boolean throwException) {
        // Example: for a field named amount, looking up "Amount" misses here and hits on "amount"
        // below. That lookup then stores "Amount" in the index, so the next lookup with that
        // spelling succeeds on this first read.
        int index = this.aliasIndexes.get(nameOrAlias);
        if (index == -1) {
            index = this.aliasIndexes.get(nameOrAlias.toLowerCase(Locale.ENGLISH));
            if (index != -1) {
                this.aliasIndexes.put(nameOrAlias, index);
                return index;
            }

            if (throwException) {
                throw AlgoException.create("field %s not found.", nameOrAlias);
            }
            return -1;
        }
        return index;
    }

    /**
     * 根据下标获取字段姓名。
     * @param index 字段下标
     * @return 字段姓名
     */
    public String getFieldName(int index){
        return fields[index].getName();
    }

    /**
     * 根据下标获取字段别名。
     * @param index 字段下标
     * @return 字段别名
     */
    public String getFieldAlias(int index){
        return fields[index].getAlias();
    }

    /**
     * 根据下标获取字段类型。
     * @param index 字段下标
     * @return 字段类型
     */
    public DataType getFieldDataType(int index){
        return fields[index].getDataType();
    }

    /**
     * 根据下标判断字段是否可为 null。
     * @param index 字段下标
     * @return 字段是否可为 null
     */
    public final boolean isNullable(int index){
        return nullables[index];
    }

    /**
     * 将行数据转换为key(emum)-value(obj)的Map，读取Map中的基础值键应使用字段别名。
     * @param row 待转换行数据
     * @return key(emum)-value(obj)的Map
     */
    public Map<String, Object> toMap(Row row){
        Map<String, Object> map = new HashMap<>();
        toMap(row, map);
        return map;
    }

    /**
     * 将行数据转换key(emum)-value(obj)的Map，并将其加入指定的Map中。读取Map中的基础值键应使用字段别名。
     * @param row 待转换的行数据
     * @param map 临时的Map
     */
    public void toMap(Row row, Map<String, Object> map){
        for(int i = 0; i < fields.length; i++) {
            // 这里不使用row[i]以便于特殊datatype的处理
            Object value = row.get(i);
            // Each value is converted with its field's data type before it is stored. Keys are
            // aliases, so a later field with the same alias overwrites an earlier one in the map.
            value = DataType.convertValue(fields[i].getDataType(), value);
            map.put(fields[i].getAlias(), value);
        }
    }

    public Field[] getFields(String[] fieldNames) {
        Field[] newFields = new Field[fieldNames.length];
        for (int i = 0; i < newFields.length; i++) {
            // An unknown name throws from getFieldIndex; each field that is found is copied, so
            // changes to the returned Fields leave this meta untouched.
            Field field = getField(fieldNames[i]);
            if (field != null) {
                newFields[i] = field.copy();
            }
        }
        return newFields;
    }

	public static RowMeta fromResultSet(ResultSet rs) {
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			Field[] fields = new Field[rsmd.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				// JDBC column indexes start at 1. The label is used, so SQL column aliases become
				// field names, and every field is marked nullable.
				int sqlType = rsmd.getColumnType(i + 1);
				String name = rsmd.getColumnLabel(i + 1);
				fields[i] = new Field(name, DataType.fromSqlType(sqlType), true);
			}
			return new RowMeta(fields);
		}
		catch (SQLException e) {
			// A SQLException from the metadata calls is wrapped in an unchecked AlgoException.
			throw new AlgoException(e);
		}
	}

	@Override
	public String toString() {
		return String.format("RowMeta%s", Arrays.toString(fields));
	}

    public List<DataType> getTypes(){
        return Arrays.asList(fields).stream().map(Field::getDataType).collect(ImmutableList.toImmutableList());
    }

    /**
     * 获取所有字段别名。
     * @return 所有字段别名
     */
    public String[] getFieldNames() {
        String[] names = new String[fields.length];
	    for(int i = 0;i < names.length; i++){
            // Despite the method name, this collects aliases; getAlias falls back to the name when
            // no alias is set.
            names[i] = this.fields[i].getAlias();
        }
        return names;
    }

    /**
     * 获取所有字段类型。
     * @return 所有字段类型。
     */
    public DataType[] getDataTypes(){
        DataType[] types = new DataType[fields.length];
        for(int i = 0; i < types.length; i++){
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    /**
     * 缓存该RowMeta所有字段的类型。
     * @return 字段类型值
     */
    public int[] getDataTypeOrdinals(){
        if (dataTypeOrdinals == null) {
            // Built on the first call and reused afterwards, so all callers share one array; a
            // type changed later through Field.setDataType is not reflected.
            int[] ret = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                ret[i] = fields[i].getDataType().ordinal;
            }

            this.dataTypeOrdinals = ret;
        }
        return dataTypeOrdinals;
    }

    /**
     * 获取指定下标字段的字段类型。
     * @param index 字段下标。
     * @return 指定字段的类型。
     */
    public DataType getDataType(int index){
        return fields[index].getDataType();
    }
}
