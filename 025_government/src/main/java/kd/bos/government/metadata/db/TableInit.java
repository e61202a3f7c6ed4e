/*
 * Creates the monitoring schema on a database reached through DBConfig, guarded by a distributed
 * lock so that only the caller holding it does the work. After the lock is taken, the KSQL driver
 * is loaded, two contexts are set up, and one JDBC connection and one Statement are opened and
 * reused for every step. For each of twenty-two tables it runs a guarded CREATE TABLE, then a
 * primary-key query from DBHelper. When that query returns no rows, it runs P_ALTERPK, may add an
 * index, and for two tables inserts one seed row. Every step checks the catalog first, so repeated
 * calls skip work already done, and the lock is released in a finally block.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DBType;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * Has only static members, so it is never instantiated, and all working state lives in locals of
 * initMonitorTable or in the database it changes.
 */
public class TableInit {

    /**
     * Written only on the checked-exception path, just before that exception is rethrown wrapped
     * in a KDException.
     */
    private static final Log logger = LogFactory.getLog(TableInit.class);
    /**
     * Returns true when the lock was obtained and every step that is not wrapped in its own catch
     * succeeded. Returns false when tryLock fails; in that case no driver is loaded and no
     * connection is opened. A ClassNotFoundException or SQLException is logged and rethrown as a
     * KDException. Any other exception, such as the NullPointerException from a null dbConfig at
     * the getEnumDbType call, escapes unwrapped, although the finally block still runs.
     */
    public static boolean initMonitorTable(DBConfig dbConfig) {
        // Created outside the try so that the finally block can reach it; the key comes from
        // getPath, so every call contends for the same lock.
        DLock dLock = DLock.create(getPath());
        try {
            // When tryLock returns false, the whole body is skipped and control falls through to
            // return false, so callers must read false as "did not run here" rather than as a
            // failed run.
            if (dLock.tryLock()) {
                // Loads the KSQL shell driver class so that DriverManager can resolve the URL
                // built below; if the class is absent, the resulting ClassNotFoundException
                // reaches the catch at the end and becomes a KDException.
                Class.forName("kd.bos.ksql.shell.Driver");
                // Both contexts are created after the lock is held and before the connection
                // opens, so every statement below runs with them in place.
                DtsExcludeSyncContext.create();
                RequestContext.create(true);
                // The database type is used only to pick the dialect of the primary-key lookup
                // that DBHelper builds for each table.
                DBType dbType = dbConfig.getEnumDbType();
                String url = DBHelper.getDbUrl(dbConfig);
                // The resources close in reverse order, statement first and then connection, on
                // both the return and the exception paths. Under JDBC, running another execute on
                // the same Statement closes any result set it has open. Inside each key check
                // below, the result set is read with a single next() call before the Statement is
                // reused, so that implicit close drops nothing still needed.
                try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                     Statement statement = connection.createStatement()) {

                    // Each table follows the same pattern: the IF NOT EXISTS test against
                    // KSQL_USERTABLES makes the CREATE a no-op once the table exists. An existing
                    // table keeps its old columns, apart from the FDESC column added further down.
                    // The defaults are a single space rather than an empty string.
                    String creatTableApiMetadata = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_API_METADATA') \n" +
                            "CREATE TABLE T_MONITOR_API_METADATA (\n" +
                            "FID         BIGINT NOT NULL,\n" +
                            "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FAPPID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                            "FAPINAME        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                            "FTYPE      VARCHAR(10) NOT NULL DEFAULT ' ',\n" +
                            "FUPDATETIME DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(creatTableApiMetadata);
                    // The lookup's only effect here is whether it returns at least one row; the
                    // contents of the rows are never read.
                    String sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_API_METADATA");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        // The index is created only in this no-key branch. For example, on a first
                        // run the table is new, the query returns nothing, and P_ALTERPK and the
                        // index both run; on the next run the query returns a row and the block is
                        // skipped. A table that already reports a key therefore never gets this
                        // index from here.
                        if (!resultSet.next()) {
                            // The procedure receives the constraint name, the table, the column
                            // FID and '1'; a failure here raises a SQLException that stops all
                            // remaining tables, while tables already created stay in place.
                            sql = "EXEC P_ALTERPK 'PK_MONITOR_API_METADATA', 'T_MONITOR_API_METADATA', 'FID', '1'";
                            statement.execute(sql);
                            sql = "CREATE INDEX IDX_MONITOR_METADATA_NAME ON T_MONITOR_API_METADATA ( FAPINAME )";
                            statement.execute(sql);
                        }
                    }
                    // The CREATE above does not declare FDESC, so a fresh install also reaches the
                    // ALTER, and later runs find the column's catalog row and skip it; this is the
                    // only column added to an existing table.
                    sql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MONITOR_API_METADATA' AND KSQL_COL_NAME ='FDESC'";
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            statement.execute("ALTER TABLE T_MONITOR_API_METADATA ADD FDESC VARCHAR(1000)");
                        }
                    }


                    // Same create-then-key pattern, with FTIMEOUT defaulting to 0 and a non-unique
                    // index on FAPINAME, so several rows may share an API name.
                    String creatTableRpcConfig = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_RPC_CONFIG') \n" +
                            "CREATE TABLE T_MONITOR_RPC_CONFIG (\n" +
                            "FID         BIGINT NOT NULL,\n" +
                            "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FAPPID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                            "FAPINAME        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                            "FTIMEOUT      INT NOT NULL DEFAULT 0,\n" +
                            "FUPDATETIME DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(creatTableRpcConfig);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_RPC_CONFIG");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_MONITOR_RPC_CONFIG', 'T_MONITOR_RPC_CONFIG', 'FID', '1'";
                            statement.execute(sql);
                            sql = "CREATE INDEX IDX_MONITOR_RPC_NAME ON T_MONITOR_RPC_CONFIG ( FAPINAME )";
                            statement.execute(sql);
                        }
                    }
                    // The index on FGOVKEY is created without UNIQUE, so the same governance key
                    // may appear in several rows, for example once per cluster name.
                    String creatTableGovConfig = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_GOVERN_CONFIG') \n" +
                            "CREATE TABLE T_MONITOR_GOVERN_CONFIG (\n" +
                            "FID         BIGINT NOT NULL,\n" +
                            "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FGOVKEY       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                            "FGOVVALUE        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                            "FUPDATETIME DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(creatTableGovConfig);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_GOVERN_CONFIG");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_MONITOR_GOVERN_CONFIG', 'T_MONITOR_GOVERN_CONFIG', 'FID', '1'";
                            statement.execute(sql);
                            sql = "CREATE INDEX IDX_MONITOR_GOVERN_CONFIG ON T_MONITOR_GOVERN_CONFIG ( FGOVKEY )";
                            statement.execute(sql);
                        }
                    }
                    // The key column is spelled Fkey here and also in the index statement below;
                    // both spellings must change together if either is renamed.
                    String creatTableArmorRule = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ARMOR_RULE') \n" +
                            "CREATE TABLE T_MONITOR_ARMOR_RULE (\n" +
                            "FID         BIGINT NOT NULL,\n" +
                            "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FTYPE       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                            "Fkey       VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                            "FVALUE        VARCHAR(500) NOT NULL DEFAULT ' ',\n" +
                            "FUPDATETIME DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(creatTableArmorRule);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_ARMOR_RULE");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_MONITOR_ARMOR_RULE', 'T_MONITOR_ARMOR_RULE', 'FID', '1'";
                            statement.execute(sql);
                            sql = "CREATE INDEX IDX_MONITOR_ARMOR_RULE ON T_MONITOR_ARMOR_RULE ( Fkey )";
                            statement.execute(sql);
                        }
                    }

                    // FID is VARCHAR rather than BIGINT, FUSERDESCRIPTION and FEXPIREDATE are
                    // nullable, and only the key is added, with no secondary index.
                    String createTableUser = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_USER') \n" +
                            "CREATE TABLE T_MONITOR_USER (\n" +
                            "FID              VARCHAR(100) NOT NULL,\n" +
                            "FUSERNAME        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FUSERPASSWORD    VARCHAR(256)  NOT NULL DEFAULT ' ',\n" +
                            "FUSERSOURCE      VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FUSERROLE        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FUSERDESCRIPTION NCLOB        DEFAULT ' ',\n" +
                            "FEXPIREDATE      VARCHAR(100) DEFAULT ' '\n" +
                            ");";
                    statement.execute(createTableUser);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_USER");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_MONITOR_USER', 'T_MONITOR_USER', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // Like the user table, it uses a string FID and gets only a key; FROLERESOURCE
                    // is an NCLOB that cannot be null and defaults to a space.
                    String createTableRole = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ROLE') \n" +
                            "CREATE TABLE T_MONITOR_ROLE (\n" +
                            "FID              VARCHAR(100) NOT NULL,\n" +
                            "FROLENAME        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FROLERESOURCE    NCLOB NOT NULL DEFAULT ' ',\n" +
                            "FROLEDESCRIPTION VARCHAR(100) DEFAULT ' '\n" +
                            ");";
                    statement.execute(createTableRole);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_ROLE");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_MONITOR_ROLE', 'T_MONITOR_ROLE', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // One formatter, local to this call, serves both seed inserts. It uses the
                    // 24-hour HH pattern and the JVM's default time zone, and its output is placed
                    // inside a JDBC {ts'...'} timestamp escape.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Holds key/value switch rows; FVALUE is an NCLOB, and FDESCRIPTION is the
                    // only nullable column.
                    String createTableCageSwitch = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CAGE_SWITCH') \n" +
                            "CREATE TABLE T_MONITOR_CAGE_SWITCH (\n" +
                            "FID              VARCHAR(100) NOT NULL,\n" +
                            "FKEY        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FVALUE    NCLOB NOT NULL DEFAULT ' ',\n" +
                            "FDESCRIPTION VARCHAR(100) DEFAULT ' ',\n" +
                            "FUPDATETIME DATETIME NOT NULL \n" +
                            ");";
                    statement.execute(createTableCageSwitch);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_CAGE_SWITCH");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_CAGE_SWITCH', 'T_MONITOR_CAGE_SWITCH', 'FID', '1'";
                            statement.execute(sql);
                            // The unique index on FKEY is built before the seed insert, so the
                            // seed row is checked against it, and any later row with the key
                            // cageSwitch is rejected.
                            sql = "CREATE UNIQUE INDEX IDX_MONITOR_CAGE_SWITCH ON T_MONITOR_CAGE_SWITCH ( FKEY )";
                            statement.execute(sql);
                            // The seed is written only in the no-key branch, so a rerun that finds
                            // the key does not insert a duplicate.
                            String date = sdf.format(new Date());
                            StringBuffer sqlInitData = new StringBuffer();
                            // The INSERT names no columns, so the five values map by position to
                            // FID '1', FKEY 'cageSwitch', FVALUE 'OFF', FDESCRIPTION '' and
                            // FUPDATETIME. The built text reads INSERT INTO T_MONITOR_CAGE_SWITCH
                            // VALUES('1','cageSwitch','OFF','',{ts'<now>'}). Adding or reordering
                            // columns in the CREATE above would break this statement.
                            sqlInitData.append("INSERT INTO T_MONITOR_CAGE_SWITCH VALUES(")
                                    .append("'1','cageSwitch','OFF','',")
                                    .append("{ts'").append(date).append("'})");
                            statement.execute(sqlInitData.toString());
                        }
                    }
                    // FQUOTA is stored as text of at most six characters with default '0', and
                    // FTYPE is nullable with default 'CPU'.
                    String createTableCageQuota = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CAGE_QUOTA') \n" +
                            "CREATE TABLE T_MONITOR_CAGE_QUOTA (\n" +
                            "FID         BIGINT NOT NULL,\n" +
                            "FTENANTID        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FQUOTA      VARCHAR(6) NOT NULL DEFAULT '0',\n" +
                            "FUPDATETIME DATETIME  NOT  NULL,\n" +
                            "FTYPE        VARCHAR(6) DEFAULT 'CPU'\n" +
                            ");";
                    statement.execute(createTableCageQuota);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_CAGE_QUOTA");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_CAGE_QUOTA', 'T_MONITOR_CAGE_QUOTA', 'FID', '1'";
                            statement.execute(sql);
                            String date = sdf.format(new Date());
                            // The unique index is on FTENANTID alone, so each tenant id can hold
                            // one quota row whatever its FTYPE; the seeded 'default' tenant takes
                            // its slot.
                            sql = "CREATE UNIQUE INDEX IDX_MONITOR_CAGE_QUOTA ON T_MONITOR_CAGE_QUOTA ( FTENANTID )";
                            statement.execute(sql);
                            StringBuffer sqlInitData = new StringBuffer();
                            // Values map by position: FID -1 is left unquoted because the column
                            // is BIGINT, then FTENANTID 'default', FQUOTA '80' as text,
                            // FUPDATETIME from the formatter, and FTYPE 'CPU'.
                            sqlInitData.append("INSERT INTO T_MONITOR_CAGE_QUOTA  VALUES(")
                                    .append("-1,'default','80',")
                                    .append("{ts'").append(date).append("'},'CPU')");
                            statement.execute(sqlInitData.toString());
                        }
                    }
                    // An operation-log table that gets only a primary key; every column is NOT
                    // NULL, and all but FID and FOPTIME have a space default.
                    String createTableOpLog = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_OPLOG') \n" +
                            "CREATE TABLE T_MONITOR_OPLOG (\n" +
                            "FID          BIGINT       NOT NULL,\n" +
                            "FUSERNAME    VARCHAR(36)  NOT NULL DEFAULT ' ',\n" +
                            "FOPTIME      DATETIME     NOT NULL,\n" +
                            "FCLIENTIP    VARCHAR(45)  NOT NULL DEFAULT ' ',\n" +
                            "FOPTYPE      VARCHAR(45)  NOT NULL DEFAULT ' ',\n" +
                            "FOPOBJ       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FDESCRIPTION VARCHAR(255) NOT NULL DEFAULT ' '\n" +
                            ");";
                    statement.execute(createTableOpLog);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_OPLOG");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_OPLOG', 'T_MONITOR_OPLOG', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // FVERSION is an INT defaulting to 0, and only the key is added, so nothing
                    // stops two rows from sharing an FKEY.
                    String createTableConfig = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CONFIG') \n" +
                            "CREATE TABLE T_MONITOR_CONFIG (\n" +
                            "FID          BIGINT       NOT NULL,\n" +
                            "FKEY         VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FVALUE       VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                            "FMODULE      VARCHAR(40)  NOT NULL DEFAULT ' ',\n" +
                            "FVERSION     INT          NOT NULL DEFAULT 0,\n" +
                            "FDESCRIPTION VARCHAR(300) NOT NULL DEFAULT ' '\n" +
                            ");";
                    statement.execute(createTableConfig);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_CONFIG");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_CONFIG', 'T_MONITOR_CONFIG', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // FENABLEACTION and FISADDMETRICS are CHAR(1) flags defaulting to a space; the
                    // metric, action and extension payloads are NCLOB columns.
                    String createTableAlarmConfig = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ALARM_CONFIG') \n" +
                            "CREATE TABLE T_MONITOR_ALARM_CONFIG (\n" +
                            "FID BIGINT NOT NULL,\n" +
                            "FNAME  VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                            "FDES  VARCHAR(50)  DEFAULT ' ',\n" +
                            "FENABLEACTION CHAR(1) NOT NULL DEFAULT ' ',\n" +
                            "FISADDMETRICS CHAR(1) NOT NULL DEFAULT ' ',\n" +
                            "FMETRICS NCLOB NOT NULL DEFAULT ' ',\n" +
                            "FACTIONS NCLOB NOT NULL DEFAULT ' ',\n" +
                            "FUPDATEUSER  VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                            "FUPDATETIME DATETIME NOT NULL,\n" +
                            "FEXTJSON NCLOB NOT NULL DEFAULT ' '\n" +
                            ");";
                    statement.execute(createTableAlarmConfig);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_ALARM_CONFIG");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_ALARM_CONFIG', 'T_MONITOR_ALARM_CONFIG', 'FID', '1'";
                            statement.execute(sql);
                            // The unique index on FNAME means an insert whose alarm name already
                            // exists fails instead of adding a second configuration.
                            sql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ALARM_CONFIG_FNAME ON T_MONITOR_ALARM_CONFIG ( FNAME )";
                            statement.execute(sql);
                        }
                    }
                    // FIP, FALARMID, FALARMNAME, FMETRICNAME, FSTARTTIME and FLASTTIME have no
                    // default, so every insert must supply them; FRESTORETIME is the only nullable
                    // column.
                    String createTableAlarmRecord = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ALARM_RECORD') \n" +
                            "CREATE TABLE T_MONITOR_ALARM_RECORD (\n" +
                            "FID BIGINT NOT NULL,\n" +
                            "FAPPNAME VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                            "FIP VARCHAR(50)  NOT NULL,\n" +
                            "FALARMID BIGINT NOT NULL,\n" +
                            "FALARMNAME VARCHAR(50)  NOT NULL,\n" +
                            "FLEVEL VARCHAR(20)  NOT NULL DEFAULT ' ',\n" +
                            "FMETRICNAME VARCHAR(50)  NOT NULL,\n" +
                            "FSTATE VARCHAR(20)  NOT NULL DEFAULT ' ',\n" +
                            "FALARMMSG VARCHAR(500) NOT NULL DEFAULT ' ',\n" +
                            "FSTARTTIME DATETIME NOT NULL,\n" +
                            "FLASTTIME DATETIME NOT NULL,\n" +
                            "FTOTALNUMBER INT NOT NULL DEFAULT 0,\n" +
                            "FDURATION INT NOT NULL DEFAULT 0,\n" +
                            "FRESTORETIME DATETIME,\n" +
                            "FEXTJSON NCLOB NOT NULL DEFAULT ' '\n" +
                            ");";
                    statement.execute(createTableAlarmRecord);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_ALARM_RECORD");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_ALARM_RECORD', 'T_MONITOR_ALARM_RECORD', 'FID', '1'";
                            statement.execute(sql);
                            // A second record with the same FIP, FALARMNAME and FMETRICNAME is
                            // rejected even when its FALARMID differs.
                            sql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ALARM_RECORD_IAM ON T_MONITOR_ALARM_RECORD ( FIP,FALARMNAME,FMETRICNAME )";
                            statement.execute(sql);
                        }
                    }
                    // Unlike most tables here, FUPDATETIME is nullable, and FFILESOURCE is a
                    // nullable NCLOB, so a task row can be inserted before those fields are
                    // filled.
                    String createTableFlameGraph = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_FLAMEGRAPH') \n" +
                            "CREATE TABLE T_MONITOR_FLAMEGRAPH (\n" +
                            "FID         BIGINT NOT NULL,\n" +
                            "FEVENT       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                            "FAPPNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FINSTANCEID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                            "FREMARK       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FCREATORUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FTASKSTATUS       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                            "FERRORMSG       VARCHAR(200) NOT NULL DEFAULT ' ',\n" +
                            "FFLAMEGRAPHID       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FFILESOURCE    NCLOB DEFAULT ' ', \n" +
                            "FSAMPLETIMESECONDS      INT NOT NULL DEFAULT 0,\n" +
                            "FCREATETIME DATETIME NOT NULL,\n" +
                            "FUPDATETIME DATETIME \n" +
                            ");";
                    statement.execute(createTableFlameGraph);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_FLAMEGRAPH");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_FLAMEGRAPH', 'T_MONITOR_FLAMEGRAPH', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // Holds the storage-days and sampling-seconds limits, both defaulting to 0,
                    // plus creator and updater audit columns; only the key is added.
                    String createTableFlameConfig = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_FLAMECONFIG') \n" +
                            "CREATE TABLE T_MONITOR_FLAMECONFIG (\n" +
                            "FID         BIGINT NOT NULL,\n" +
                            "FMAXSTOREDAYS      INT NOT NULL DEFAULT 0,\n" +
                            "FMAXSAMPLETIMESECONDS      INT NOT NULL DEFAULT 0,\n" +
                            "FCREATORUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FCREATETIME DATETIME NOT NULL,\n" +
                            "FUPDATEUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FUPDATETIME DATETIME NOT NULL \n" +
                            ");";
                    statement.execute(createTableFlameConfig);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_FLAMECONFIG");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_FLAMECONFIG', 'T_MONITOR_FLAMECONFIG', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // Most columns are declared explicitly NULL; only FID, FHOME and the two
                    // timestamps must be given, with FHOME defaulting to 0.
                    String createTableDashboard = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_DASHBOARD') \n" +
                            "CREATE TABLE T_MONITOR_DASHBOARD (\n" +
                            "FID            VARCHAR(100) NOT NULL,\n" +
                            "FTITLE         VARCHAR(200) NULL,\n" +
                            "FBGIMG         VARCHAR(100) NULL,\n" +
                            "FHOME          INT NOT NULL DEFAULT 0,\n" +
                            "FLAYOUT        NCLOB NULL,\n" +
                            "FWIDGETS       VARCHAR(500) NULL,\n" +
                            "FREMARK        VARCHAR(500) NULL,\n" +
                            "FCREATED       DATETIME NOT NULL,\n" +
                            "FUPDATED       DATETIME NOT NULL,\n" +
                            "FSTYLE         VARCHAR(200) NULL\n" +
                            ");";
                    statement.execute(createTableDashboard);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_DASHBOARD");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_DASHBOARD', 'T_MONITOR_DASHBOARD', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // A second dashboard table, close to the one above but with FLEVEL in place of
                    // FBGIMG and FWIDGETS.
                    String createTableComicDashboard = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_DASHBOARD') \n" +
                            "CREATE TABLE T_MONITOR_COSMICEYE_DASHBOARD (\n" +
                            "FID            VARCHAR(100) NOT NULL,\n" +
                            "FTITLE         VARCHAR(200) NULL,\n" +
                            "FLEVEL         VARCHAR(100) NULL,\n" +
                            "FHOME          INT NOT NULL DEFAULT 0,\n" +
                            "FLAYOUT        NCLOB NULL,\n" +
                            "FREMARK        VARCHAR(500) NULL,\n" +
                            "FSTYLE         VARCHAR(500) NULL,\n" +
                            "FCREATED       DATETIME NOT NULL,\n" +
                            "FUPDATED       DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(createTableComicDashboard);
                    // The key check for this table is wrapped in catch (Exception), so a failed
                    // lookup or P_ALTERPK call is printed to standard error and the run goes on.
                    // The CREATE on the line above is not wrapped, so an error there still ends
                    // the run.
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_COSMICEYE_DASHBOARD");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_DASHBOARD', 'T_MONITOR_COSMICEYE_DASHBOARD', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // FUSED is an INT defaulting to 0, and FPARAMS is an NCLOB; only the key is
                    // added.
                    String createTableWidgets = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_WIDGETS') \n" +
                            "CREATE TABLE T_MONITOR_WIDGETS (\n" +
                            "FID            VARCHAR(100) NOT NULL,\n" +
                            "FTITLE         VARCHAR(200) NULL,\n" +
                            "FTIPS          VARCHAR(500) NULL,\n" +
                            "FMETRICS       VARCHAR(500) NULL,\n" +
                            "FPARAMS        NCLOB NULL,\n" +
                            "FUSED          INT NOT NULL DEFAULT 0,\n" +
                            "FCHARTNAME     VARCHAR(100) NULL,\n" +
                            "FCHARTTYPE     VARCHAR(100) NULL,\n" +
                            "FCREATED       DATETIME NOT NULL,\n" +
                            "FUPDATED       DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(createTableWidgets);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_WIDGETS");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_WIDGETS', 'T_MONITOR_WIDGETS', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }

                    // A second widget table, with FMETRICS as an NCLOB and an extra FVALUETYPE
                    // column.
                    String createTableCosmicWidgets = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_WIDGETS') \n" +
                            "CREATE TABLE T_MONITOR_COSMICEYE_WIDGETS (\n" +
                            "FID            VARCHAR(100) NOT NULL,\n" +
                            "FTITLE         VARCHAR(200) NULL,\n" +
                            "FMETRICS       NCLOB NULL,\n" +
                            "FUSED          INT NOT NULL DEFAULT 0,\n" +
                            "FCHARTNAME     VARCHAR(100) NULL,\n" +
                            "FCHARTTYPE     VARCHAR(100) NULL,\n" +
                            "FVALUETYPE     VARCHAR(100) NULL,\n" +
                            "FCREATED       DATETIME NOT NULL,\n" +
                            "FUPDATED       DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(createTableCosmicWidgets);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_COSMICEYE_WIDGETS");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_WIDGETS', 'T_MONITOR_COSMICEYE_WIDGETS', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }
                    // Links an owner to a dashboard with an FSORT position defaulting to 0; FOWNER
                    // and FDASHBOARD are nullable, and nothing makes an owner-dashboard pair
                    // unique.
                    String createDashboardRelation = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_DASHBOARD_RELATION') \n" +
                            "CREATE TABLE T_MONITOR_DASHBOARD_RELATION (\n" +
                            "FID            VARCHAR(100) NOT NULL,\n" +
                            "FOWNER         VARCHAR(200) NULL,\n" +
                            "FDASHBOARD     VARCHAR(100) NULL,\n" +
                            "FSORT          INT NOT NULL DEFAULT 0\n" +
                            ");";
                    statement.execute(createDashboardRelation);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_DASHBOARD_RELATION");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_DASHBOARD_RELATION', 'T_MONITOR_DASHBOARD_RELATION', 'FID', '1'";
                            statement.execute(sql);
                        }
                    }

                    String createComicDashboardRelation = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_RELATION') \n" +
                            "CREATE TABLE T_MONITOR_COSMICEYE_RELATION (\n" +
                            "FID            VARCHAR(100) NOT NULL,\n" +
                            "FOWNER         VARCHAR(200) NULL,\n" +
                            "FDASHBOARD     VARCHAR(100) NULL,\n" +
                            "FSORT          INT NOT NULL DEFAULT 0\n" +
                            ");";
                    // Both the CREATE and the key check for this second relation table are wrapped
                    // in their own catch, so no error in either can stop the run. If the CREATE
                    // fails, the key lookup that follows may fail too, and that error is also
                    // printed and passed over.
                    try{
                        statement.execute(createComicDashboardRelation);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_COSMICEYE_RELATION");
                    try {
                        try (ResultSet resultSet = statement.executeQuery(sql)) {
                            if (!resultSet.next()) {
                                sql = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_RELATION', 'T_MONITOR_COSMICEYE_RELATION', 'FID', '1'";
                                statement.execute(sql);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // FDBTYPE, FDBNAME, FUSER, FPSD and FDBADDRESS are required with no default,
                    // while FDBVERSION and FEXTFIELD allow up to 2000 characters.
                    String createMonitorDB = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MONITOR_DB') \n" +
                            "CREATE TABLE T_MONITOR_MONITOR_DB (\n" +
                            "FID            VARCHAR(100) NOT NULL,\n" +
                            "FDBTYPE        VARCHAR(100) NOT NULL,\n" +
                            "FDBNAME        VARCHAR(100) NOT NULL,\n" +
                            "FDBVERSION     VARCHAR(2000) DEFAULT ' ',\n" +
                            "FUSER          VARCHAR(100) NOT NULL,\n" +
                            "FPSD           VARCHAR(100) NOT NULL,\n" +
                            "FDBADDRESS     VARCHAR(100) NOT NULL,\n" +
                            "FUPDATEUSER    VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                            "FEXTFIELD      VARCHAR(2000) DEFAULT ' ',\n" +
                            "FCREATED       DATETIME NOT NULL,\n" +
                            "FUPDATED       DATETIME NOT NULL\n" +
                            ");";
                    statement.execute(createMonitorDB);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_MONITOR_DB");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_MONITOR_DB', 'T_MONITOR_MONITOR_DB', 'FID', '1'";
                            statement.execute(sql);
                            // The unique pair means only one row per database type and address;
                            // registering the same type at the same address twice fails.
                            sql = "CREATE UNIQUE INDEX IDX_T_MONITOR_MONITOR_DB ON T_MONITOR_MONITOR_DB (FDBTYPE,FDBADDRESS )";
                            statement.execute(sql);
                        }
                    }
                    // All identifying columns are NOT NULL with no default, and FMSG defaults to a
                    // space.
                    String createTableIllegalFilePathRecord = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ILLEGALFILEPATH') \n" +
                            "CREATE TABLE T_MONITOR_ILLEGALFILEPATH (\n" +
                            "FID BIGINT NOT NULL,\n" +
                            "FPATH VARCHAR(500)  NOT NULL,\n" +
                            "FTENANTID VARCHAR(100)  NOT NULL,\n" +
                            "FACCOUNTID VARCHAR(100)  NOT NULL,\n" +
                            "FLASTACCESSTIME DATETIME NOT NULL,\n" +
                            "FMSG VARCHAR(500) NOT NULL DEFAULT ' '\n" +
                            ");";
                    statement.execute(createTableIllegalFilePathRecord);
                    sql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_ILLEGALFILEPATH");
                    try (ResultSet resultSet = statement.executeQuery(sql)) {
                        if (!resultSet.next()) {
                            sql = "EXEC P_ALTERPK 'PK_T_MONITOR_ILLEGALFILEPATH', 'T_MONITOR_ILLEGALFILEPATH', 'FID', '1'";
                            statement.execute(sql);
                            // A path recorded again for the same tenant and account is rejected by
                            // this index, so writers must update the existing row instead of
                            // inserting a new one.
                            sql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ILLEGALFILEPATH_PTA ON T_MONITOR_ILLEGALFILEPATH ( FPATH,FTENANTID,FACCOUNTID )";
                            statement.execute(sql);
                        }
                    }
                    // Reached only after every step outside a local catch has succeeded, so a
                    // caller seeing true knows that at least those steps finished.
                    return true;
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            // Only the exception's string form is appended to the message; the exception is then
            // passed as the single argument of a KDException with the sQL error code. Tables
            // created before the failure remain, and a rerun picks up from the IF NOT EXISTS
            // guards.
            logger.error("MonitorTableInit initMonitorTable error:" + e);
            throw new KDException(BosErrorCode.sQL, new Object[]{e});
        } finally {
            // Runs on every path: after success, after a wrapped or unwrapped exception, and also
            // when tryLock returned false.
            dLock.unlock();
        }
        // Reached only when tryLock returned false, since the locked branch either returns true or
        // throws.
        return false;
    }
    /**
     * A fixed key shared by every call, so concurrent callers all contend for the same lock.
     */
    private static String getPath() {
        return "/dlock/monitor/tableInit/initMonitorTable";
    }
}
