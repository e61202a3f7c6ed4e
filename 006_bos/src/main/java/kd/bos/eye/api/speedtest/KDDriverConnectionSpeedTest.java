/*
 * Measures how long a direct, non-pooled database connection takes to serve "select 1". It opens
 * it with KDDriverUtil from the given URL and properties, then times connect, prepare, execute
 * with a read of the first column, and close. test() runs doTest(), which stores the summed time
 * and a per-phase text; getTestResult() grades that total against limits the constructor picks.
 * For Oracle URLs the limits are 100/150 ms instead of 50/100 ms, and getStatusDes() reports the
 * matching text. setPassword() must be called before a test, since the same Properties object is
 * handed to the driver.
 */
package kd.bos.eye.api.speedtest;

import kd.bos.monitor.testspeed.TestResultInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.ksql.shell.KDDriverUtil;
import kd.bos.monitor.testspeed.DetailSpeedItem;

public class KDDriverConnectionSpeedTest implements SpeedTest {
    private String url;
    private String user;
    private String lastDetailTestInfo = "";
    /**
     * Passed to KDDriverUtil.connect(), so the user set in doTest() and the password from
     * setPassword() both reach the driver.
     */
    Properties p = new Properties();

    /**
     * Default limits in ms; the constructor raises them to 100 and 150 when the URL names Oracle.
     */
    private int slow = 50;
    private int supperSlow = 100;
    private boolean isOracle = false;

    private long testTime;

    public KDDriverConnectionSpeedTest(String url, String user) {
        this.url = url;
        this.user = user;
        // Uses the same parsing as getUrl(): for example "x:jdbc:oracle:thin:@h:1521/s" leaves
        // "oracle:thin:@h:1521/s", which marks the test as Oracle.
        String name = url.substring(url.indexOf(":jdbc:") + 6);

        if (name.startsWith("oracle")) {
            this.slow = 100;
            this.supperSlow = 150;
            this.isOracle = true;
        }
    }

    @Override
    public void doTest() {
        try {
            p.setProperty("user", user);
            List<DetailSpeedItem> ls = new ArrayList<>(2);
            StringBuilder builder = new StringBuilder("测试语句：select 1\n");
            long totalTime = 0L;
            long spend = 0L;

            long l = System.currentTimeMillis();

            // A new physical connection is opened on every run, so the getConnection phase is the
            // full connect time, with no pool involved.
            try (Connection con = KDDriverUtil.connect(url, p)) {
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
            // The time since the last mark covers closing the result set, the statement and the
            // connection, because the try-with-resources blocks have already finished.
            spend = System.currentTimeMillis() - l;
            totalTime = totalTime + spend;
            this.testTime = totalTime;
            ls.add(new DetailSpeedItem("closeConnection", spend));

            ls.forEach(item -> builder.append(item.toString()).append("\n"));
            this.lastDetailTestInfo = builder.toString();
        } catch (Exception e) {
            // Failures are rethrown unchecked; getTestResult() turns them into a time of -1 and an
            // exception description.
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
        return "测试类型：非连接池\n";
    }

    @Override
    public String getLastDetailTestInfo() {
        return lastDetailTestInfo;
    }

    public void setPassword(String password) {
        p.setProperty("password", password);
    }

    @Override
    public void getTestResult(TestResultInfo info) {
        try {
            long timestamp = test();
            info.setDes(getDes() + " " + getLastDetailTestInfo());

            // For an Oracle URL a 120 ms total is above slow (100) and at or below supperSlow
            // (150), so it gives status 2.
            if (timestamp >= 0 && timestamp <= this.slow) {
                info.setStatus(1);
            } else if (timestamp > this.slow && timestamp <= this.supperSlow) {
                info.setStatus(2);
            } else if (timestamp > this.supperSlow) {
                info.setStatus(3);
            }
            info.setTimestap(timestamp);
        } catch (Exception e) {
            info.setTimestap(-1L);
            info.setDes(getDes() + ",exception:" + e.getMessage());
        }
    }

    @Override
    public String getStatusDes() {
        // Must stay in step with the limits the constructor sets, since it is the text shown next
        // to the status.
        if (this.isOracle) {
            return "正常：<=100ms, 慢：>100ms&<=150ms, 超慢：>150ms";
        }

        return "正常：<=50ms, 慢：>50ms&<=100ms, 超慢：>100ms";
    }

    @Override
    public long test() {
        // Returns the summed phase times that doTest() stored, not the wall time of the whole
        // call.
        doTest();
        return this.testTime;
    }

}
