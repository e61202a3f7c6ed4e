/*
 * Wraps a mocked KDConnection in ConnectionAOP and checks that the statements it hands out are
 * instrumented. Every execution is counted on the kd.metrics.sql.execute timer. Executions over
 * the trace.jdbc.slow threshold are written with their SQL text through the SlowLogger logback
 * logger. A list appender on that logger collects those lines and is detached after each test,
 * along with the threshold property.
 */
package kd.bos.trace.instrument.jdbc;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import kd.bos.ksql.shell.KDConnection;
import kd.bos.metric.MetricSystem;
import kd.bos.slowlog.SlowLogger;

class ConnectionAOPTest {

	private final ListAppender<ILoggingEvent> slowLog = new ListAppender<>();
	private KDConnection raw;

	@BeforeEach
	void setUp() throws SQLException {
		slowLog.start();
		((Logger) LoggerFactory.getLogger(SlowLogger.class)).addAppender(slowLog);
		raw = mock(KDConnection.class);
		// unwrap and each statement's getConnection all lead back to the same mock.
		when(raw.unwrap(KDConnection.class)).thenReturn(raw);
		PreparedStatement ps = mock(PreparedStatement.class);
		when(ps.getConnection()).thenReturn(raw);
		when(raw.prepareStatement(anyString())).thenReturn(ps);
		Statement st = mock(Statement.class);
		when(st.getConnection()).thenReturn(raw);
		when(raw.createStatement()).thenReturn(st);
	}

	@AfterEach
	void tearDown() {
		((Logger) LoggerFactory.getLogger(SlowLogger.class)).detachAppender(slowLog);
		System.clearProperty("trace.jdbc.slow");
	}

	@Test
	void sqlIsTimedAndSlowSqlGoesToTheSlowLog() throws Exception {
		System.setProperty("trace.jdbc.slow", "-1"); // every statement counts as slow
		// Read first because the timer is shared across the JVM and may already hold counts.
		long before = MetricSystem.timer("kd.metrics.sql.execute").getCount();
		Connection con = new ConnectionAOP(raw);
		PreparedStatement ps = con.prepareStatement("select fid from t_user");
		assertTrue(ps instanceof PreparedStatementAOP);
		ps.executeQuery();
		con.createStatement().executeUpdate("update t_user set fname='x'");
		// Compared with >= because other code in the same JVM may also add to the shared timer.
		assertTrue(MetricSystem.timer("kd.metrics.sql.execute").getCount() >= before + 3);
		// Joins every captured slow-log message into one string so the checks can search across
		// entries.
		String log = slowLog.list.stream().map(ILoggingEvent::getFormattedMessage).reduce("", String::concat);
		assertTrue(log.contains("SlowLogger-JDBC") && log.contains("SQL: select fid from t_user"), log);
		assertTrue(log.contains("SQL: update t_user set fname='x'"), log);
		// The raw connection receives text containing the original SQL.
		verify(raw).prepareStatement(contains("select fid from t_user"));
	}

	@Test
	void fastSqlStaysOutOfTheSlowLogAndErrorsStillReachTheCaller() throws Exception {
		Statement failing = mock(Statement.class);
		when(failing.getConnection()).thenReturn(raw);
		when(failing.executeQuery(anyString())).thenThrow(new SQLException("boom"));
		when(raw.createStatement()).thenReturn(failing);
		Connection con = new ConnectionAOP(raw);
		Statement st = con.createStatement();
		// The driver's SQLException reaches the caller through the instrumented statement.
		assertThrows(SQLException.class, () -> st.executeQuery("select 1"));
		con.prepareStatement("select 2").executeQuery();
		// With trace.jdbc.slow unset, neither the failed query nor select 2 is logged as slow.
		assertTrue(slowLog.list.isEmpty());
	}
}
