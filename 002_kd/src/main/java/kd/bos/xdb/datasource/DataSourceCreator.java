/*
 * Builds pooled DataSources from properties, using either HikariCP or Druid. Both paths first
 * merge the caller's properties over a fixed set of defaults. They then take the pool name from
 * the name property, or generate one, and replace every character that is not an ASCII letter or
 * digit with an underscore so it can serve as a JMX name. Hikari gets selected settings copied
 * explicitly, plus the whole merged set as data source properties; Druid reads the merged set
 * through its factory.
 */
package kd.bos.xdb.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.sql.DataSource;

class DataSourceCreator {
    private static final long CONNECTION_TIMEOUT_MS = 60_000;
    private static final int SET_MINIMUM_IDLE = 2;
    private static final int SET_MAXIMUM_POOL_SIZE = 200;

    public static HikariDataSource hikariDataSource(Properties ps) throws Exception {
        Properties pros = createPropertiesWithDefault(ps);

        HikariConfig config = new HikariConfig();
        
        String driverClassName = pros.getProperty("driverClassName");
        if (driverClassName != null) {
        	config.setDriverClassName(driverClassName);
        }
        config.setJdbcUrl(pros.getProperty("url"));
        
        config.setUsername(pros.getProperty("username"));
        config.setPassword(pros.getProperty("password"));
        config.setAutoCommit(false);
        // The lowercase fallback applies only if validationQuery is absent, but setDefault always
        // puts it, so SELECT 1 is used unless the caller overrides it.
        config.setConnectionTestQuery(pros.getProperty("validationQuery", "select 1"));
        config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
        config.setMinimumIdle(SET_MINIMUM_IDLE);
        config.setMaximumPoolSize(SET_MAXIMUM_POOL_SIZE);
        // A max lifetime of zero tells Hikari never to retire connections by age.
        config.setMaxLifetime(0);
        config.setPoolName(maskJMXName(getDSName(pros)));
        config.setDataSourceProperties(pros);

        return new HikariDataSource(config);
    }

    public static DataSource druidDataSource(Properties ps) throws Exception {
        Properties pros = createPropertiesWithDefault(ps);
        DruidDataSource ds = (DruidDataSource) DruidDataSourceFactory.createDataSource(pros);
        ds.setName(maskJMXName(getDSName(pros)));
        return ds;
    }

    private static String getDSName(Properties ps) {
        String name = ps.getProperty("name");
        if (name == null) {
            name = "DataSourcePool";
            try {
                name += "-" + InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
            }
            // If the host lookup fails, the address part is skipped, giving
            // DataSourcePool-<millis>.
            name += "-" + System.currentTimeMillis();
        }
        return ps.getProperty("name", name);
    }

    private static String maskJMXName(String dsName) {
        StringBuilder s = new StringBuilder(dsName.length());
        for (char ch : dsName.toCharArray()) {
            // 只保留字母与数字，其余字符替换为下划线，作为JMX名称使用
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                s.append(ch);
            } else {
                s.append('_');
            }
        }

        return s.toString();
    }

    private static Properties createPropertiesWithDefault(final Properties ps) {
        Properties pros = new Properties();

        setDefault(pros);
        if (ps != null) {
            // Caller values are put after the defaults, so they replace any default with the same
            // key.
            pros.putAll(ps);
        }

        return pros;
    }

    private static void setDefault(Properties ps) {
        ps.setProperty("defaultAutoCommit", "false");
        ps.setProperty("validationQuery", "SELECT 1");
        ps.setProperty("testOnBorrow", "true");
        ps.setProperty("testWhileIdle", "true");
        ps.setProperty("timeBetweenEvictionRunsMillis", "600000");//ms
        ps.setProperty("timeBetweenConnectErrorMillis", "180000");//ms
    }
}
