/*
 * Seeds the monitoring dashboard tables with default rows from classpath resources, under a
 * distributed lock so concurrent callers do not load the same data at once. init takes the lock,
 * then runs initData for each table in TABLE_LIST order. initData leaves a table alone when it is
 * absent or already has rows. It fills t_monitor_dashboard from scripts/dashboard.json through
 * initDashboard and insertDashboard, and for the other tables it splits scripts/{table}.sql on
 * blank lines and runs each piece through insertData. updateData applies scripts/update.sql the
 * same blank-line way, but init does not call it.
 */
package kd.bos.eye.api.dashboard.init;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 初始化仪表盘的相关数据
 */
public class DashboardHelper {

    /**
     * Split on commas in init; this order is the load order, so t_monitor_dashboard is filled
     * before the widget and relation tables.
     */
    private static final String TABLE_LIST = "t_monitor_dashboard,t_monitor_widgets,t_monitor_dashboard_relation";
    /**
     * The one table seeded from JSON by initDashboard instead of from a .sql script.
     */
    private static final String EXCLUDE_TABLE = "t_monitor_dashboard";
    private static Log log = LogFactory.getLog(AbstractDashboardHandler.class);
    private static final String LOCK_PATH = "/dlock/monitor/dashboard/dashboardDataInit";

    private static boolean needUpdate;


    public static void init(){
        DLock dlock = null;
        try {
            // Without a configured database there is nothing to query, so seeding is skipped
            // silently.
            if (!DBHelper.dbIsConfigured()){
                return;
            }
            dlock = DLock.create(LOCK_PATH);
            // tryLock does not wait: if another holder has the lock, this call returns and leaves
            // seeding to it.
            if(!dlock.tryLock()){
                return;
            }

            String[] tables = TABLE_LIST.split(",");
            for (String table : tables){
                // initData catches its own failures, so a table that fails to load does not stop
                // the tables after it.
                initData(table);
            }
        }catch (Exception e){
            log.error("DashboardHelper init data error",e);
        }finally{
            if(Objects.nonNull(dlock)){
                dlock.unlock();
            }
        }

    }

    // 初始化表 路径 scripts/{tableName}.sql
    public static void initData ( String tableName ) {
        // Tables that are missing or already hold rows are skipped, which keeps repeated runs from
        // inserting the defaults twice.
        if (!existTable(tableName) || existData(tableName)  ) {
            needUpdate = true;
            return;
        }else if ( EXCLUDE_TABLE.equals(tableName) ){
            initDashboard();
            return;
        }

        String fileName = tableName + ".sql";
        List<String> sqlList = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" + fileName);
                InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                BufferedReader reader = new BufferedReader(inputStreamReader)) {


            String line;
            // A blank line ends a statement and other lines are joined with no separator, so the
            // lines INSERT ..., VALUES (...), blank, INSERT ... yield two statements, and a
            // multi-line statement needs its own spacing within the lines.
            while ((line = reader.readLine()) != null) {
                if("".equals(line)){
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }else{
                    sb.append(line);
                }

            }
            // Flushes the last statement, which has no blank line after it; a trailing or doubled
            // blank line adds an empty string to the list.
            sqlList.add(sb.toString());

            // The catch is outside this loop, so the first failing insert ends loading for this
            // table and its remaining statements are not run.
            for( String sql : sqlList ){
                insertData(sql);
            }
        }catch (Exception e){
            log.warn("DashboardHelper init "+ tableName +" data error",e);
        }
    }

    /**
     * 查询表中是否有数据
     * @param tableName 表名称
     * @return 是否有数据
     */
    public static boolean existData( String tableName ){
        String sql = "SELECT COUNT(*) AS num FROM " + tableName;
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, Collections.emptyList()));
        List<Result> list = MetadataFactory.getStatement().executeQuery(dbRequest);

        // COUNT(*) returns one row whose num column is read as a string, so a count of 3 gives "3"
        // and true, and 0 gives false.
        String num = list.get(0).getString("num");

        return Integer.parseInt(num) > 0;
    }

    private static boolean existTable(String table){
        // Looks the name up in the KSQL_USERTABLES catalog; any returned row means the table
        // exists.
        String exist = String.format("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s'", table);

        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(exist, Collections.emptyList()));
        List<Result> list = MetadataFactory.getStatement().executeQuery(dbRequest);

        return !list.isEmpty();
    }

    /**
     * 新增一条数据
     * @param sql sql语句
     */
    public static void insertData( String sql ){
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql,  java.util.Collections.emptyList()));

        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    /**
     * 初始化dashboard仪表盘的数据
     */
    public static void initDashboard(){
        String fileName = "dashboard.json";
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" + fileName);
                InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                BufferedReader reader = new BufferedReader(inputStreamReader)) {


            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            // Lines are joined without newlines, which JSON parsing tolerates outside strings; the
            // file must hold an array of Dashboard objects.
            List<Dashboard> dashboards = JSONUtils.cast(sb.toString(), List.class,Dashboard.class);

            for ( Dashboard dashboard : dashboards ){
                insertDashboard(dashboard);
            }
        }catch (Exception e){
            log.warn("DashboardHelper init t_monitor_dashboard data error",e);
        }
    }

    /**
     * 新增一条仪表盘
     */
    public static void insertDashboard( Dashboard dashboard ){
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());

        // The values follow the table's column order: the seven fields above, then the two now()
        // columns, then dashboardStyle as the tenth column.
        String sql = "insert into t_monitor_dashboard values(?,?,?,?,?,?,?,now(),now(),?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql,paramList));

        MetadataFactory.getStatement().executeInsert(dbRequest);
    }


    /*
    执行升级脚本 scripts/update.sql
    脚本中的sql语句以空行分隔
     */
    public static void updateData(){
        String fileName = "update.sql";
        List<String> sqlList = new ArrayList<>(2);
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" + fileName);
                InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                BufferedReader reader = new BufferedReader(inputStreamReader)) {


            String line;
            while ((line = reader.readLine()) != null) {
                if("".equals(line)){
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }else{
                    sb.append(line);
                }

            }
            sqlList.add(sb.toString());

            // Each statement runs as an update in file order; a failure stops the remaining
            // statements and is only logged.
            for( String sql : sqlList ){
                DBRequest dbRequest = new DBRequest();
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, Collections.emptyList()));

                MetadataFactory.getStatement().executeUpdate(dbRequest);
            }
        }catch (Exception e){
            log.warn("DashboardHelper init data error",e);

        }
    }


}
