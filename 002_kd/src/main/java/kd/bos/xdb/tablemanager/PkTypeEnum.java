/*
 * Primary key kinds, each pairing a short type name with its SQL column type, bigint or
 * varchar(64).
 */
package kd.bos.xdb.tablemanager;

public enum  PkTypeEnum {
    pk_long("long","bigint"),
    pk_string("string","varchar(64)");

    private String typeName;
    private String value;

    public String getValue() {
        return value;
    }

    public String getTypeName() {
        return typeName;
    }

    PkTypeEnum(String typeName, String value) {
        this.typeName = typeName;
        this.value = value;
    }
}
