/*
 * Measures how long a pooled database connection takes to serve "select 1". It times four phases:
 * getting a connection from the data source found by tenant, route key and account, preparing the
 * statement, running it and reading the first column, and closing. test() runs doTest(), which
 * stores the summed time in testTime and a per-phase text in lastDetailTestInfo. getTestResult()
 * then turns that total into status 1, 2 or 3 using the slow and supperSlow limits. The tenant,
 * account and route key setters must be called before a test, because doTest() passes those fields
 * to DataSourceFactory as they stand.
 */
package kd.bos.eye.api.speedtest;

import kd.bos.monitor.testspeed.TestResultInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.monitor.testspeed.DetailSpeedItem;

public class KDConnectionSpeedTest implements SpeedTest {
    private String url;
    private String user;
    private String lastDetailTestInfo = "";

    /**
     * Holds the user that doTest() sets on every run and the password set by setPassword().
     */
    Properties p = new Properties();

    private String tenantId;
    private String accountId;
    private String routeKey;

    /**
     * Limits in ms on the summed time: up to slow gives status 1, up to supperSlow gives 2, and
     * above that gives 3; for example a 40 ms total gives status 2.
     */
    private int slow = 10;
    private int supperSlow = 100;

    private long testTime;

    public KDConnectionSpeedTest(String url, String user) {
        this.url = url;
        this.user = user;
    }

    @Override
    public void doTest() {
        try {
            p.setProperty("user", user);
            List<DetailSpeedItem> ls = new ArrayList<>(2);
            StringBuilder builder = new StringBuilder("测试语句：select 1\n");
            long totalTime = 0L;
            long spend = 0L;

            // The clock starts before the data source lookup, so the getConnection phase includes
            // the lookup as well as taking a connection from the pool.
            long l = System.currentTimeMillis();
            DataSourceInfo dataSourceInfo = DataSourceFactory.getDataSource(tenantId, routeKey, accountId, false);
            try (Connection con = dataSourceInfo.getXDataSource().getConnection()) {
                spend = System.currentTimeMillis() - l;
                totalTime = totalTime + spend;
                ls.add(new DetailSpeedItem("getConnection", spend));
                l = System.currentTimeMillis();

                try (PreparedStatement st = con.prepareStatement("select 1")) {
                    spend = System.currentTimeMillis() - l;
                    totalTime = totalTime + spend;
                    ls.add(new DetailSpeedItem("prepareStatement", spend));
                    l = System.currentTimeMillis();

                    try (ResultSet rs = st.executeQuery()) {
                        // Reading the first column makes sure the row is really fetched, so the
                        // executeQuery phase covers getting the result and not only sending the
                        // query.
                        if (rs.next()) {
                            rs.getString(1);
                        }
                        spend = System.currentTimeMillis() - l;
                        totalTime = totalTime + spend;
                        ls.add(new DetailSpeedItem("executeQuery", spend));
                        l = System.currentTimeMillis();
                    }
                }
            }
            // By the time this runs, the try-with-resources blocks have closed the result set, the
            // statement and the connection. So the closeConnection phase counts all three closes
            // since the last mark.
            spend = System.currentTimeMillis() - l;
            totalTime = totalTime + spend;
            // testTime is only updated when every phase succeeds; on a failure the exception
            // leaves through the catch below instead.
            this.testTime = totalTime;
            ls.add(new DetailSpeedItem("closeConnection", spend));

            ls.forEach(item -> builder.append(item.toString()).append("\n"));
            this.lastDetailTestInfo = builder.toString();
        } catch (Exception e) {
            // Every failure, including SQLException, is rethrown unchecked; getTestResult()
            // catches it and reports -1 with the message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return "DbConnection";
    }

    @Override
    public String getUrl() {
        String name = url.substring(url.indexOf(":jdbc:") + 6);

        if (name.startsWith("oracle")) {
            return name.split("\\?")[0] + "$" + user;
        }

        return name.split("\\?")[0];
    }

    @Override
    public String getDes() {
        return "测试类型：连接池\n";
    }

    @Override
    public String getLastDetailTestInfo() {
        return lastDetailTestInfo;
    }

    public void setPassword(String password) {
        p.setProperty("password", password);
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes() + " " + getLastDetailTestInfo());

            // With the default limits, 10 ms gives status 1, 11 ms gives 2 and 101 ms gives 3; a
            // negative total sets no status.
            if (timestamp >= 0 && timestamp <= slow) {
                info.setStatus(1);
            } else if (timestamp > slow && timestamp <= supperSlow) {
                info.setStatus(2);
            } else if (timestamp > supperSlow) {
                info.setStatus(3);
            }
            info.setTimestap(timestamp);
        } catch (Exception e) {
            // A time of -1 marks a failed run; the handler shows it as "-".
            info.setTimestap(-1L);
            info.setDes(getDes() + ",exception:" + e.getMessage());
        }
    }

    @Override
    public long test() {
        // Returns the sum of the four timed phases rather than the wall time around doTest(), so
        // building the detail text is not counted.
        doTest();
        return this.testTime;
    }

}
