/*
 * Tests how SecureExceptionUtil treats SQL errors depending on the system property
 * sql.exception.showflag. When it is unset, the original SQLException is rethrown or kept as cause
 * with its message. When it is set to "no", a KDException with a generic code and message and no
 * cause takes its place.
 */
package kd.bos.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SecureExceptionUtilTest {
    private static final String SHOWFLAG = "sql.exception.showflag";

    @AfterEach
    void clear() {
        // System properties are JVM-wide, so the flag is cleared after every test to keep it from
        // leaking into the next one.
        System.clearProperty(SHOWFLAG);
    }

    @Test
    void shownByDefaultKeepsTheSqlError() {
        SQLException sql = new SQLException("duplicate key t_a");
        // With the flag unset, the rethrow passes the very same SQLException through.
        assertSame(sql, assertThrows(SQLException.class, () -> SecureExceptionUtil.rethrowSQLException(sql)));
        KDException e = SecureExceptionUtil.wrapDuplicateKeyException(sql);
        assertSame(sql, e.getCause());
        assertSame(BosErrorCode.sQLDuplicateKey, e.getErrorCode());
        assertEquals("duplicate key t_a", e.getMessage());
    }

    @Test
    void hiddenDropsMessageAndCause() {
        SQLException sql = new SQLException("select secret from t");
        // With the flag set to no, the rethrow becomes a KDException with the generic sql code and
        // message. It has no cause, so the query text is not carried along.
        System.setProperty(SHOWFLAG, "no");
        KDException thrown = assertThrows(KDException.class, () -> SecureExceptionUtil.rethrowSQLException(sql));
        assertSame(BosErrorCode.sQL, thrown.getErrorCode());
        assertEquals("sql exception", thrown.getMessage());
        assertNull(thrown.getCause());
        // The sharding-limit wrapper also drops the cause when hidden, but it keeps its own
        // specific error code.
        KDException limit = SecureExceptionUtil.wrapExceedShardingTbQueryLimitException(sql);
        assertEquals("xdb.exceedShardingTableQueryLimit", limit.getErrorCode().getCode());
        assertNull(limit.getCause());
    }
}
