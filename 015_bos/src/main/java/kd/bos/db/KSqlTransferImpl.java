/*
 * Translates KSQL text into a target database's SQL by mapping the xdb DBType enum onto this
 * package's DBType integer codes and handing that code to TransUtil.translate. The constructor is
 * private and one shared instance is exposed, so callers use instance. Unsupported types and
 * translation failures both surface as unchecked exceptions with localized messages.
 */
package kd.bos.db;

import kd.bos.bundle.Resources;
import kd.bos.ksql.TransUtil;
import kd.bos.xdb.ext.KSQLTransfer;

public final class KSqlTransferImpl implements KSQLTransfer {

    public final static KSqlTransferImpl instance = new KSqlTransferImpl();

    private KSqlTransferImpl() {
    }
    
    @Override
    public String trans(String kSql, kd.bos.xdb.datasource.DBType dbType) {
        // Each listed xdb type maps to the same-named constant here; for example oracle yields
        // code 2 and mysql yields code 6.
        int dbTypeVal;
        switch (dbType) {
        case mysql:
            dbTypeVal = DBType.MySQL.getValue();
            break;
        case oracle:
            dbTypeVal = DBType.Oracle.getValue();
            break;
        case dm:
            dbTypeVal = DBType.DM.getValue();
            break;
        case postgresql:
            dbTypeVal = DBType.PostgreSQL.getValue();
            break;
        case gs:
            dbTypeVal = DBType.GS.getValue();
            break;
        case gs100:
            dbTypeVal = DBType.GS100.getValue();
            break;
        case derby:
            dbTypeVal = DBType.Derby.getValue();
            break;
        case gaussdb:
            dbTypeVal = DBType.GaussDB.getValue();
            break;
        case kingbase:
            dbTypeVal = DBType.KingBase.getValue();
            break;
        case vastbase:
            dbTypeVal = DBType.Vastbase.getValue();
            break;
        case gbase:
            dbTypeVal = DBType.Gbase.getValue();
            break;
        case tdsql:
            dbTypeVal = DBType.TDSQL.getValue();
            break;
        case tidb:
            dbTypeVal = DBType.TiDB.getValue();
            break;
        case yasdb:
            dbTypeVal = DBType.YasDB.getValue();
            break;
        case oceanbase_oracle:
            dbTypeVal = DBType.OceanBase_Oracle.getValue();
            break;
        // Types with no case above end here, before any translation, with a localized message
        // followed by the type.
        default:
            throw new UnsupportedOperationException(Resources.get("bos-dbengine", "KSqlTransferImpl_0", "不支持的数据库类型: ", new Object[0])
                    + dbType);
        }
        try {
            return TransUtil.translate(kSql, dbTypeVal);
        }
        catch (Exception e) {
            // Any translation error is rethrown unchecked with the target type and the full KSQL
            // text in the message, and the original exception kept as the cause.
            throw new RuntimeException(Resources.get("bos-dbengine", "KSqlTransferImpl_1", "KSQL翻译错误(targetDBType=", new Object[0]) + dbType + "): " + kSql, e);
        }
    }

}
