/*
 * Produces an execution plan for a caller-supplied SQL statement on MySQL, PostgreSQL or Oracle
 * and returns it as a JSON array of rows. explain builds a JDBC URL from the address, schema and
 * database type. For MySQL and PostgreSQL it runs EXPLAIN directly; Oracle goes to oracleExplain,
 * which writes the plan and then reads it back. Both paths pass the resulting rows to getResult,
 * which turns each row into an object keyed by column position.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;
import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SqlExplainExecutorImpl implements SqlExplainExecutor, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(SqlExplainExecutorImpl.class);

    @Override
    public JSONArray explain(ExplainParam db) {

        // MySQL and PostgreSQL both accept the statement with a plain EXPLAIN prefix, so this
        // default serves both.
        String cmd = "EXPLAIN";

        String URL_PATH = db.getAddress() + "/" + db.getSchema();
        String url;

        switch (db.getType()) {
            case "MySQL":
                url = "jdbc:mysql://" + URL_PATH;
                break;
            case "PostgreSQL":
                url = "jdbc:postgresql://" + URL_PATH;
                break;
            case "Oracle":
                // Oracle's EXPLAIN PLAN FOR stores the plan in the plan table instead of returning
                // it, so Oracle needs a separate two-step path.
                cmd = "EXPLAIN PLAN FOR ";
                String url1 = "jdbc:oracle:thin:@" + URL_PATH;
                return oracleExplain(url1, cmd, db);
            default:
                url = "";
        }

        try (Connection conn = getConnection(url, db)){
            // Read-only mode plus a non-autocommit transaction keeps whatever the explained
            // statement touches inside a transaction that the finally block rolls back.
            conn.setReadOnly(true);
            conn.setAutoCommit(false);
            try (PreparedStatement statement = conn.prepareStatement(cmd + " " + db.getSql())){
                try (ResultSet resultSet = statement.executeQuery()){
                    return getResult(resultSet);
                }
            } finally {
                // Runs after the statement and result set are closed but before the connection
                // closes, whether explaining succeeded or threw.
                conn.rollback();
            }
        }catch (SQLException | ClassNotFoundException e){
            log.error("sql explain query error: ", e);
            throw new KDException("explain error");
        }
    }

    private JSONArray oracleExplain(String url, String cmd, ExplainParam db){
        try (Connection conn = getConnection(url, db)) {
            try (PreparedStatement statement = conn.prepareStatement(cmd + " " + db.getSql())){
                try (ResultSet resultSet = statement.executeQuery()){
                    // DBMS_XPLAN.DISPLAY shows the plan most recently written by this session, so
                    // it must run on the same connection that ran EXPLAIN PLAN.
                    PreparedStatement stmt = conn.prepareStatement("SELECT * FROM TABLE(DBMS_XPLAN.DISPLAY)");
                    return getResult(stmt.executeQuery());
                }
            }
        }catch (SQLException | ClassNotFoundException e){
            log.error("oracle explain query error: ", e);
            throw new KDException("explain error");
        }
    }

    /**
     * Column names are read once from the metadata. Each row then becomes an object keyed "0",
     * "1", … by column position, with every value wrapped as {key: column name, value: text}. For
     * example, columns id=1 and type=null give
     * {"0":{"key":"id","value":"1"},"1":{"key":"type","value":""}}.
     */
    private JSONArray getResult(ResultSet resultSet) throws SQLException {

        JSONArray result = new JSONArray();

        List<String> keys = new ArrayList<>(16);
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            keys.add(metaData.getColumnName(i));
        }

        while(resultSet.next()){
            JSONObject jsonObject = new JSONObject();
            for (int j = 0; j < keys.size(); j++) {
                Object obj = resultSet.getObject(keys.get(j));
                JSONObject fieldObj = new JSONObject();
                fieldObj.put("key", keys.get(j));
                // SQL NULL becomes an empty string; any other value is rendered with
                // String.valueOf.
                fieldObj.put("value", obj == null?"":String.valueOf(obj));
                jsonObject.put(String.valueOf(j), fieldObj);
            }
            result.add(jsonObject);
        }

        return result;
    }
}
