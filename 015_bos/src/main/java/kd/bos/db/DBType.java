/*
 * Enumerates the supported database kinds, each with a fixed integer code that getValue returns,
 * the form in which KSqlTransferImpl passes the target type to TransUtil.translate.
 */
package kd.bos.db;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * @see kd.bos.xdb.datasource.DBType
 */
@SdkPublic
public enum DBType {
    Oracle(2),

    SQLServer(3),

    PostgreSQL(5),

    MySQL(6),

    Derby(10),

    DM(11),

    @SdkInternal
    GS(12),

    @SdkInternal
    GS100(13),

    GaussDB(14),

    KingBase(15),

    Vastbase(16),

    TDSQL(17),

    Gbase(18),

    TiDB(19),

    YasDB(20),

    OceanBase_Oracle(21),

    /**
     * HANA数据库
     */
    HANA(101);

    private int value;

    private DBType(int type) {
        value = type;
    }

    public int getValue() {
        return value;
    }
}
