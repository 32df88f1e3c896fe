/*
 * Exercises SQLBridge against an in-memory H2 database. setUp binds one bridge and rebuilds table
 * t with ids 1 to 7, names n1 to n7 and a null note, and every test then works through that
 * bridge. The tests cover how a query maps into a DataView, paged queries, update counts, a
 * statement list and a parameter list each applied as one transaction, transactions run by the
 * caller, and SQL logging to the "DB" logger. tearDown frees the bridge and releases the pool, so
 * no connection is carried into the next test.
 */
package cn.evbevia.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SQLBridgeTest {

	private SQLBridge bridge;

	@Before
	public void setUp() throws SQLException {
		DBConfig.ISJNDI = false;
		DBConfig.DSRC = null;
		DBConfig.URL = "jdbc:h2:mem:bridge;DB_CLOSE_DELAY=-1";
		DBConfig.USR = "sa";
		DBConfig.PWD = "";
		DBConfig.MAXCONN = 5;
		DBConnectionManager.getInstance().release();
		bridge = SQLBridgeFactory.bindInstance("SQLBridgeTest");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between tests, so the table
		// must be dropped before it is recreated.
		bridge.executeUpdate("drop table if exists t");
		bridge.executeUpdate("create table t (id int primary key, name varchar(20), note varchar(20))");
		for (int i = 1; i <= 7; i++) {
			bridge.executeUpdate("insert into t (id, name) values (?, ?)", i, "n" + i);
		}
	}

	@After
	public void tearDown() {
		SQLBridgeFactory.freeInstance(bridge);
		DBConnectionManager.getInstance().release();
	}

	private int count() throws SQLException {
		// Counts rows through the rowsCount of an unpaged query.
		return bridge.executeQuery("select id from t").getRowsCount();
	}

	@Test
	public void queryReadsColumnsAndRows() throws SQLException {
		DataView view = bridge.executeQuery("select id, name, note from t where id > ? order by id", 4);
		assertEquals(3, view.getColumnCount());
		// Column names come back in upper case, as H2 reports unquoted identifiers.
		assertArrayEquals(new String[] { "ID", "NAME", "NOTE" }, view.getColumnNames());
		assertEquals(3, view.getRowsCount());
		RecordBean row = view.getResult().get(0);
		// Name lookup works with either case ("name" here, "NOTE" below), and values come back as
		// strings.
		assertEquals("n5", row.getValue("name"));
		assertEquals("5", row.getValue(1));
		// As asserted, getValue(1) reads the first column (id 5), while getValue(0) yields "1" for
		// the first row returned.
		assertEquals("1", row.getValue(0));
		// A SQL null in the note column reads as an empty string.
		assertEquals("", row.getValue("NOTE"));

		// With max records set to 2, both the result list and rowsCount stop at 2 of the 7 rows.
		bridge.setMaxRecords(2);
		view = bridge.executeQuery("select id from t");
		assertEquals(2, view.getResult().size());
		assertEquals(2, view.getRowsCount());
	}

	@Test
	public void pagedQueryReturnsOnePage() throws SQLException {
		String sql = "select id from t order by id";
		DataView first = bridge.executeQuery(sql, 1, 3);
		// Unlike the max-records cap, rowsCount here is the full total of 7, and pagesCount is
		// ceil(7 / 3) = 3.
		assertEquals(7, first.getRowsCount());
		assertEquals(3, first.getPagesCount());
		assertEquals(3, first.getResult().size());
		assertTrue(first.isFirstPage());
		assertFalse(first.isLastPage());

		DataView middle = bridge.executeQuery(sql, 2, 3);
		List<RecordBean> rows = middle.getResult();
		assertEquals(3, rows.size());
		// Page 2 skips (2 - 1) × 3 = 3 rows, so it starts at id 4.
		assertEquals("4", rows.get(0).getValue(0));
		assertEquals("6", rows.get(2).getValue("id"));
		assertFalse(middle.isFirstPage());
		assertFalse(middle.isLastPage());

		DataView last = bridge.executeQuery(sql, 3, 3);
		// The last page holds 7 - 2 × 3 = 1 row.
		assertEquals(1, last.getResult().size());
		assertEquals("7", last.getResult().get(0).getValue(0));
		assertEquals(7, last.getRowsCount());
		assertFalse(last.isFirstPage());
		assertTrue(last.isLastPage());
	}

	@Test
	public void updateReturnsAffectedRows() throws SQLException {
		// Ids 1, 2 and 3 match the condition, so 3 rows are affected.
		assertEquals(3, bridge.executeUpdate("update t set note = ? where id <= ?", "x", 3));
	}

	@Test
	public void statementListCommitsOrRollsBackAsOne() throws SQLException {
		Vector<String> sqls = new Vector<String>();
		sqls.add("insert into t (id, name) values (8, 'n8')");
		sqls.add("insert into t (id, name) values (9, 'n9')");
		bridge.executeUpdate(sqls);
		assertEquals(9, count());

		sqls.clear();
		sqls.add("delete from t where id = 8");
		// Id 1 already exists, so this insert fails and the delete of id 8 is rolled back with it,
		// leaving 9 rows. Afterwards auto-commit is back on for both the bridge and its
		// connection.
		sqls.add("insert into t (id, name) values (1, 'dup')");
		try {
			bridge.executeUpdate(sqls);
			fail("duplicate key");
		} catch (SQLException e) {
		}
		assertEquals(9, count());
		assertTrue(bridge.isAutoCommit());
		assertTrue(bridge.getConn().getAutoCommit());
	}

	@Test
	public void parameterListSkipsEmptyEntriesAndRollsBackOnFailure() throws SQLException {
		String sql = "insert into t (id, name) values (?, ?)";
		Vector<Object[]> params = new Vector<Object[]>();
		params.add(new Object[] { 8, "n8" });
		// The null entry and the empty array are skipped, so only ids 8 and 9 are inserted.
		params.add(null);
		params.add(new Object[0]);
		params.add(new Object[] { 9, "n9" });
		bridge.executeUpdate(sql, params);
		assertEquals(9, count());

		params.clear();
		params.add(new Object[] { 10, "n10" });
		// The duplicate id 1 fails the batch, so id 10 is not kept either.
		params.add(new Object[] { 1, "dup" });
		try {
			bridge.executeUpdate(sql, params);
			fail("duplicate key");
		} catch (SQLException e) {
		}
		assertEquals(9, count());
		assertTrue(bridge.getConn().getAutoCommit());
	}

	@Test
	public void callerTransactionRollsBackAndCommits() throws SQLException {
		// With auto-commit off, changes persist only after commit; the rollback here restores all
		// 7 rows.
		bridge.setAutoCommit(false);
		bridge.executeUpdate("delete from t");
		bridge.rollback();
		assertEquals(7, count());

		bridge.executeUpdate("delete from t where id = ?", 1);
		bridge.commit();
		bridge.setAutoCommit(true);
		assertEquals(6, count());
	}

	@Test
	public void sqlIsLoggedToTheDbLogger() throws SQLException {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		// The appender captures output from the "DB" logger. The finally block clears both log
		// flags and removes the appender, so other tests run without them.
		Logger.getLogger("DB").addAppender(appender);
		DBConfig.ISOUTPUTQUERYLOG = true;
		DBConfig.ISOUTPUTUPDATELOG = true;
		try {
			bridge.executeQuery("select id from t where id = ?", 1);
			bridge.executeUpdate("update t set note = ? where id = ?", "x", 1);
		} finally {
			DBConfig.ISOUTPUTQUERYLOG = false;
			DBConfig.ISOUTPUTUPDATELOG = false;
			Logger.getLogger("DB").removeAppender(appender);
		}
		// The SQL is logged with its placeholders, not with the bound values.
		assertTrue(out.toString(), out.toString().contains("Query sql [select id from t where id = ?]"));
		assertTrue(out.toString(), out.toString().contains("Update sql [update t set note = ? where id = ?]"));
	}
}
