/*
 * Test helper that points an account at a PostgreSQL database and rebuilds the DTS tables there.
 * routes writes the system properties the account settings are read from, context sets the
 * thread's tenant and account, and create drops and recreates the tables on the basedata route.
 * Tests are skipped, not failed, when no database URL is configured.
 */
package kd.bos.orm.datasync.agent;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The DTS tables on PostgreSQL (KSQL_PG_URL/USER/PASSWORD, system property or environment) for one
 * account, routes "sys" and "basedata" of the account directory settings mc.accounts /
 * mc.dbinstances. t_dts_datasyncconfig and t_dts_table_config as 017_dts's TableInitialize creates
 * them, t_dts_table_config_entry from this part's schema.
 */
final class DtsTables {

    private DtsTables() {
    }

    private static String setting(String name) {
        String v = System.getProperty(name);
        // Null when neither is set. Only the URL is checked, so a missing user or password becomes
        // the text null inside the settings.
        return v != null ? v : System.getenv(name);
    }

    static void routes(String tenant, String account) {
        String url = setting("KSQL_PG_URL");
        assumeTrue(url != null, "KSQL_PG_URL is not set");
        URI u = URI.create(url.substring(5));
        String inst = "\"dbtype\":\"1\",\"dbip\":\"" + u.getHost() + "\",\"dbport\":\"" + u.getPort() + "\",\"dbInsatnce\":\""
                + u.getPath().substring(1) + "\",\"dbuser\":\"" + setting("KSQL_PG_USER") + "\",\"dbpassword\":\""
                + setting("KSQL_PG_PASSWORD") + '"';
        String accounts = System.getProperty("mc.accounts", "");
        String instances = System.getProperty("mc.dbinstances", "{}").trim();
        // Appends tenant:account to any accounts already listed, so several accounts can be
        // registered in one JVM.
        System.setProperty("mc.accounts", (accounts.isEmpty() ? "" : accounts + ",") + tenant + ":" + account);
        // Reopens the JSON object by cutting its closing brace and adds a comma only if it already
        // has members (longer than "{}"); {} becomes {"acc":[...]}. Both routes of the account
        // share one instance.
        System.setProperty("mc.dbinstances", instances.substring(0, instances.length() - 1) + (instances.length() > 2 ? "," : "")
                + "\"" + account + "\":[{\"routeKey\":\"sys\"," + inst + "},{\"routeKey\":\"basedata\"," + inst + "}]}");
        System.setProperty("clusterName", "dts047");
    }

    static void context(String tenant, String account) {
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(tenant);
        rc.setAccountId(account);
    }

    static void create() throws IOException {
        for (String t : new String[] { "t_dts_datasyncconfig", "t_dts_table_config", "t_dts_table_config_entry" }) {
            // Dropping first makes every call start from empty tables.
            if (DB.exitsTable(DBRoute.basedata, t)) {
                DB.execute(DBRoute.basedata, "DROP TABLE " + t);
            }
        }
        DB.execute(DBRoute.basedata, "CREATE TABLE t_dts_datasyncconfig (FId BIGINT NOT NULL, fstatus NVARCHAR(100) DEFAULT(' ') NOT NULL,"
                + " fenable varchar(1) default('0') NOT NULL, fentitynumber NVARCHAR(36) DEFAULT(' ') NOT NULL,"
                + " fdestinationtype NVARCHAR(30) DEFAULT(' ') NOT NULL, fentityfields NVARCHAR(100) DEFAULT(' ') NOT NULL,"
                + " ftimingsequence NVARCHAR(100) DEFAULT(' ') NOT NULL, fregion NVARCHAR(100) DEFAULT(' ') NOT NULL,"
                + " fmappingrule NVARCHAR(100) DEFAULT(' ') NOT NULL, ftables NVARCHAR(500), fbusinesstype NVARCHAR(50),"
                + " CONSTRAINT pk_dts_datasyncconfig PRIMARY KEY(FId))");
        DB.execute(DBRoute.basedata, "CREATE TABLE t_dts_table_config (FId BIGINT NOT NULL, fentitynumber NVARCHAR(36) DEFAULT(' ') NOT NULL,"
                + " fappid NVARCHAR(50), fcloudid NVARCHAR(50), CONSTRAINT pk_dts_table_config PRIMARY KEY(FId))");
        try (InputStream in = DtsTables.class.getResourceAsStream("/kd/bos/orm/datasync/dts_table_config_entry.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Runs only lines that start with CREATE, each cut at its last semicolon, so every
                // statement in the resource must sit on one line and end with ';'.
                if (line.startsWith("CREATE")) {
                    DB.execute(DBRoute.basedata, line.substring(0, line.lastIndexOf(';')));
                }
            }
        }
    }
}
