/*
 * Exercises the connection pool behind SQLBridgeFactory through binds and frees: reuse of a freed
 * connection, the MAXCONN limit, the errors raised when the database cannot be reached,
 * data-source and JNDI mode, and a caller that waits for a free connection. All settings are
 * static fields of DBConfig, and the DBConnectionManager is a singleton. Each test therefore
 * changes the settings first and then calls release before it binds. Otherwise connections made
 * under an earlier configuration would still be served.
 */
package cn.evbevia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PoolTest {

	/**
	 * The pool writes its log here while ISOUTPUTPOOLLOG is true. The file is deleted in setUp, so
	 * each test reads only its own entries.
	 */
	private final File logFile = new File("target/pool-test.log");

	@Before
	public void setUp() {
		DBConfig.ISJNDI = false;
		DBConfig.DSRC = null;
		DBConfig.URL = "jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1";
		DBConfig.USR = "sa";
		DBConfig.PWD = "";
		DBConfig.MAXCONN = 2;
		DBConfig.LOGFILE = logFile.getPath();
		DBConfig.ISOUTPUTPOOLLOG = true;
		logFile.delete();
		DBConnectionManager.getInstance().release();
	}

	@After
	public void tearDown() {
		DBConfig.ISOUTPUTPOOLLOG = false;
		DBConnectionManager.getInstance().release();
	}

	/**
	 * Asserts that binding fails with exactly this message and returns the exception, so callers
	 * can also check the SQL state and the error code. fail throws, so the trailing return only
	 * satisfies the method's return type.
	 */
	private static SQLException bindIsRefused(String actionName, String message) {
		try {
			SQLBridgeFactory.bindInstance(actionName);
		} catch (SQLException e) {
			assertEquals(message, e.getMessage());
			return e;
		}
		fail("bind " + actionName + " was not refused");
		return null;
	}

	@Test
	public void reusesFreedConnectionsUpToTheLimitAndLogs() throws Exception {
		SQLBridge first = SQLBridgeFactory.bindInstance("PoolFirst");
		SQLBridgeFactory.freeInstance(first);
		SQLBridge second = SQLBridgeFactory.bindInstance("PoolSecond");
		// The connection freed by the first bridge is handed to the next bind as the same object.
		assertSame(first.getConn(), second.getConn());
		SQLBridge third = SQLBridgeFactory.bindInstance("PoolThird");
		// With MAXCONN 2, the second and third bridges hold both connections, so a fourth bind is
		// refused.
		bindIsRefused("PoolFourth", "Out of connections.");
		SQLBridgeFactory.freeInstance(second);
		SQLBridgeFactory.freeInstance(third);
		String log = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
		// The log records the action name that was passed to bindInstance.
		assertTrue(log, log.contains("call class[PoolFirst]"));
	}

	@Test
	public void unreachableDatabaseIsReported() {
		// IFEXISTS=TRUE makes H2 refuse to create a missing database file, so every connection
		// attempt fails.
		DBConfig.URL = "jdbc:h2:./target/no-such-db;IFEXISTS=TRUE";
		DBConnectionManager.getInstance().release();
		SQLException e = bindIsRefused("PoolDown", "Database service not available.");
		// Besides the message, the test expects SQL state 08S01 and error code 1053.
		assertEquals("08S01", e.getSQLState());
		assertEquals(1053, e.getErrorCode());
	}

	@Test
	public void dataSourceServesBindsWithoutLimitInJndiMode() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		DBConfig.DSRC = ds;
		// With the URL emptied, connections can only come from the data source.
		DBConfig.URL = "";
		DBConfig.ISJNDI = true;
		// Even with MAXCONN set to 1, the two JNDI-mode binds both succeed and get distinct
		// connections.
		DBConfig.MAXCONN = 1;
		DBConnectionManager.getInstance().release();
		SQLBridge a = SQLBridgeFactory.bindInstance("DsA");
		SQLBridge b = SQLBridgeFactory.bindInstance("DsB");
		assertNotSame(a.getConn(), b.getConn());
		SQLBridgeFactory.freeInstance(a);
		SQLBridgeFactory.freeInstance(b);

		// without JNDI the source still serves, but MAXCONN holds
		DBConfig.ISJNDI = false;
		DBConnectionManager.getInstance().release();
		SQLBridge c = SQLBridgeFactory.bindInstance("DsC");
		// Without JNDI the same data source is still used, but the limit of one connection holds
		// again.
		bindIsRefused("DsD", "Out of connections.");
		SQLBridgeFactory.freeInstance(c);
	}

	@Test
	public void droppingAStaleConnectionKeepsTheLimit() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(DBConfig.URL);
		ds.setUser("sa");
		DBConfig.DSRC = ds;
		DBConfig.MAXCONN = 1;
		DBConnectionManager.getInstance().release();
		SQLBridge stale = SQLBridgeFactory.bindInstance("Stale");
		// The connection is closed underneath the bridge, so the pool gets back a connection that
		// no longer works.
		stale.getConn().close();
		SQLBridgeFactory.freeInstance(stale);
		ds.setURL("jdbc:h2:./target/no-such-db;IFEXISTS=TRUE");
		// The next bind has to replace the stale connection, and with the bad URL that attempt
		// fails.
		bindIsRefused("StaleDown", "Database service not available.");
		ds.setURL(DBConfig.URL);
		SQLBridge a = SQLBridgeFactory.bindInstance("StaleA");
		// One bind succeeds and the next is refused, so the failed replacement left no slot used
		// or lost against MAXCONN 1.
		bindIsRefused("StaleB", "Out of connections.");
		SQLBridgeFactory.freeInstance(a);
	}

	@Test
	public void waitWithoutTimeoutGetsTheFreedConnection() throws Exception {
		DBConfig.MAXCONN = 1;
		DBConnectionManager.getInstance().release();
		final DBConnectionManager manager = DBConnectionManager.getInstance();
		SQLBridge a = SQLBridgeFactory.bindInstance("WaitA");
		final Connection[] got = new Connection[1];
		// The test expects a timeout of 0 to mean that the call waits until a connection is freed.
		Thread waiter = new Thread(() -> got[0] = manager.getConnection("WaitB", 0));
		waiter.start();
		// Polls for up to 500 × 10 ms = 5 s until the waiter blocks, so the free below happens
		// while it is waiting.
		for (int i = 0; i < 500 && waiter.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		SQLBridgeFactory.freeInstance(a);
		waiter.join(5000);
		assertSame(a.getConn(), got[0]);
		// Freed through the manager directly, because this connection was taken without a bridge.
		manager.freeConnection(got[0], "WaitB");
	}
}
