/*
 * Keeps idempotency records as rows of t_idem_rpcidempotentprocess on the given route. save
 * inserts a row. renewal pushes its frenewaltime forward while status is '0' and the row has not
 * expired. executeCompleted closes it with status '1' and a result, and executeException closes it
 * with status '2'. copySuccessResult reads a finished result back, cleanHistory deletes expired
 * rows, and deleteIdem deletes one key. Every write runs under TX.notSupported except
 * executeCompleted, which uses TX.required.
 */
package kd.bos.kdtx.common.idemponent.storage;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;

/**
 * <p>
 *    幂等数据库存储实现
 * </p>
 *
 */
public class IdempotentDbStorageImpl implements IdempotentStorageService {

    /** 续约间隔*/
    private static final Long RENEWAL_INTERVAL = 60 * 1000L;

    @Override
    public void save(DBRoute dbRoute, RpcIdempotentProcess rpcIdempotentProcess) {
        try {
            // fresult is not inserted, so a new row has no result until executeCompleted writes
            // one.
            String sql    = "insert into t_idem_rpcidempotentprocess(fidempotentkey,fcreatedtime,frenewalinstance,frenewaltime,falivedtime,fexecutestatus) "
                             + "values (?, ?, ?, ?, ?, ?)";
            String idempotentKey = rpcIdempotentProcess.getIdempotentKey();
            Date     createdTime = rpcIdempotentProcess.getCreatedTime();
            String renewalInstance = rpcIdempotentProcess.getRenewalInstance();
            Long    renewalTime    = rpcIdempotentProcess.getRenewalTime();
            Long    alivedTime     = rpcIdempotentProcess.getAliveTime();
            String executeStatus   = rpcIdempotentProcess.getExecuteStatus();

            Object[] param = new Object[] { idempotentKey, createdTime, renewalInstance, renewalTime, alivedTime,
                                            executeStatus };
            try (TXHandle tx = TX.notSupported()) {
                DB.execute(dbRoute, sql, param);
            }
        } catch (Exception e) {
            // Any failure while building or running the insert is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public RpcIdempotentProcess get(DBRoute dbRoute, String idempotentKey) {
        // Only four columns are read, so the returned object has null created time, renewal
        // instance and result.
        String sql = "select fidempotentkey,fexecutestatus,frenewaltime,falivedtime from t_idem_rpcidempotentprocess where fidempotentkey = ?";
        return DB.query(dbRoute, sql, new Object[] { idempotentKey }, new ResultSetHandler<RpcIdempotentProcess>() {
            @Override
            public RpcIdempotentProcess handle(ResultSet resultSet) throws Exception {
                // Only the first matching row is used, and the method returns null when the key
                // has no row.
                if (resultSet.next()) {
                    RpcIdempotentProcess rpcIdempotentProcess = new RpcIdempotentProcess();
                    rpcIdempotentProcess.setIdempotentKey(resultSet.getString("fidempotentkey"));
                    rpcIdempotentProcess.setExecuteStatus(resultSet.getString("fexecutestatus"));
                    // ResultSet.getLong returns 0 for SQL NULL, so missing times come back as 0L,
                    // not null.
                    rpcIdempotentProcess.setRenewalTime(resultSet.getLong("frenewaltime"));
                    rpcIdempotentProcess.setAliveTime(resultSet.getLong("falivedtime"));
                    return rpcIdempotentProcess;
                }
                return null;
            }
        });
    }

    @Override
    public void renewal(DBRoute dbRoute, String renewalInstance) {
        // Each call adds RENEWAL_INTERVAL (60,000 ms) to the rows of this instance that are still
        // in status '0' and not yet expired. Example: with frenewaltime 1,000,000 and falivedtime
        // 30,000, a call at 1,020,000 matches because 1,030,000 is greater, and frenewaltime
        // becomes 1,060,000. At 1,040,000 the row does not match, so an expired row is never
        // revived.
        String sql = "update t_idem_rpcidempotentprocess SET frenewaltime = frenewaltime + ? WHERE frenewalinstance = ? AND fexecutestatus = '0' AND frenewaltime + falivedtime > ?";
        try (TXHandle h = TX.notSupported()) {
            DB.execute(dbRoute, sql, new Object[] { RENEWAL_INTERVAL, renewalInstance, System.currentTimeMillis() });
        }
    }

    @Override
    public String copySuccessResult(DBRoute dbRoute, String idempotentKey) {
        // Only a row with status '1' can supply a result.
        String sql    = "select fresult from t_idem_rpcidempotentprocess where fidempotentkey = ? and fexecutestatus = '1'";
        return DB.query(dbRoute, sql, new Object[] { idempotentKey }, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("fresult");
            }
            // An empty string, not null, is returned when no succeeded row exists.
            return "";
        });
    }

    @Override
    public void executeCompleted(DBRoute dbRoute, String idempotentKey, String result) {
        String sql = "update t_idem_rpcidempotentprocess set fresult = ?, fexecutestatus = ?, frenewaltime = ? where fidempotentkey = ?";
        try (TXHandle h = TX.required()) {
            // Setting frenewaltime to now makes the lifetime count from completion, and status '1'
            // stops further renewal.
            DB.execute(dbRoute, sql, new Object[] { result, "1", System.currentTimeMillis(), idempotentKey });
        }
    }

    @Override
    public void executeException(DBRoute dbRoute, String idempotentKey) {
        String sql = "update t_idem_rpcidempotentprocess set fexecutestatus = ?, frenewaltime = ? where fidempotentkey = ?";
        try (TXHandle h = TX.notSupported()) {
            // Status '2' excludes the row from renewal, and the reset frenewaltime makes it expire
            // falivedtime after the failure.
            DB.execute(dbRoute, sql, new Object[] { "2", System.currentTimeMillis(), idempotentKey });
        }
    }

    @Override
    public void cleanHistory(DBRoute dbRoute) {
        // Example: with frenewaltime 1,000,000 and falivedtime 30,000, the row is deleted once now
        // exceeds 1,030,000. When the sum equals now exactly, renewal (which needs a sum greater
        // than now) and this delete (which needs a sum less than now) both skip the row.
        String sql = "delete from t_idem_rpcidempotentprocess where frenewaltime + falivedtime < ?";
        try (TXHandle h = TX.notSupported()) {
            DB.execute(dbRoute, sql, new Object[] { System.currentTimeMillis() });
        }
    }

    @Override
    public void deleteIdem(DBRoute dbRoute, String idempotentKey) {
        // Deletes the row whatever its status or expiry.
        String sql = "delete from t_idem_rpcidempotentprocess where fidempotentkey = ?";
        try (TXHandle h = TX.notSupported()) {
            DB.execute(dbRoute, sql, new Object[] { idempotentKey });
        }
    }
}
