/*
 * Describes one column of a row layout: a name, an alias that falls back to the name, a data type
 * and a nullability flag. The copy and derive methods build new Field objects, while the setters
 * change this one in place. Equality and hashing use only the alias and the data type, so the name
 * plays no part in them.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkPublic;

/**
 * 字段元信息。
 * {@link RowMeta} 中的每个字段用一个 Field 来表述。
 * <p>
 * 数据集中 SQL 语句查询字段时：如果未指定别名，最终返回的结果为 {@code name=别名}
 *
 */
@SdkPublic
public final class Field implements Serializable {

	private static final long serialVersionUID = -2442422083866675398L;

    /**
     * Package-private so that RowMeta can read name and alias directly when it builds its lookup
     * index.
     */
    String name;
    String alias;
    private DataType dataType;
    private boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, dataType, false);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, name, dataType, nullable);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable){
        this.name = name;
        // A null alias is replaced by the name here; only setAlias can make it null later.
        this.alias = (alias == null) ? name : alias;
    	this.dataType = dataType;
        this.nullable = nullable;
    }

	public void setName(String name) {
		this.name = name;
	}

    public String getName() {
        return name;
    }

    /**
     * 字段别名。
     * 如果未指定别名，则返回字段名称。
     * @return {@code String} 字段别名
     */
    public String getAlias(){
        return alias==null?name:alias;
    }

    public void setAlias(String alias) {
        this.alias=alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType type) {
        this.dataType = type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Field copy() {
        return new Field(name, alias, dataType, nullable);
    }

    public Field deriveAlias(String newAlias) {
        return new Field(name, newAlias, dataType, nullable);
    }

    public Field deriveName(String newName) {
        // Unlike deriveAlias, this resets the alias to the new name instead of keeping the old
        // alias.
        return new Field(newName, newName, dataType, nullable);
    }

    public Field derive(String newName, String newAlias) {
        return new Field(newName, newAlias, dataType, nullable);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Field)) return false;
        Field other = (Field) obj;
        // Example: Field("a","x",T) equals Field("b","x",T) because only the alias and the type
        // are compared; hashCode uses the same pair so it matches equals.
        return Objects.equals(getAlias(), other.getAlias())
                && Objects.equals(getDataType(), other.getDataType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAlias(), getDataType());
    }

    @Override
    public String toString(){
        String r = name;
        if (alias != null && !alias.equals(name)) {
            r += " as " + alias;
        }
    	return r;
    }
}
