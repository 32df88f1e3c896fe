package cn.evbevia.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

abstract class SQLBridgeBase {
	protected final Logger logger = Logger.getLogger("DB");

	// max records of query result
	protected int maxRecords = DBConfig.MAX_RECORDS;

	// connection object
	protected Connection conn = null;

	// auto commit flag
	protected boolean autoCommit = true;

	// database product
	protected String dbProductName = null;

	// name of business action
	protected String actionName = null;

	public int getMaxRecords() {
		return maxRecords;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}

	public Connection getConn() {
		return this.conn;
	}

	public String getActionName() {
		return this.actionName;
	}

	public boolean isAutoCommit() {
		return this.autoCommit;
	}

	/**
	 * The driver is called only when the mode differs. The field changes only after the driver
	 * accepts it.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			if (conn.getAutoCommit() ^ autoCommit) {
				conn.setAutoCommit(autoCommit);
			}
		} catch (SQLException e) {
			logger.error("Set autoCommit error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
			throw e;
		}
		this.autoCommit = autoCommit;
	}

	/**
	 * Does nothing while the field says auto-commit. Driver errors are logged, not thrown.
	 */
	public void commit() {
		try {
			if (!autoCommit) {
				conn.commit();
			}
		} catch (SQLException e) {
			logger.error("Try commit error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");

		}
	}

	public void rollback() {
		try {
			if (!autoCommit) {
				conn.rollback();
			}
		} catch (SQLException e) {
			logger.error("Try rollback error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
		}
	}

	/**
	 * 执行查询
	 * 
	 * 注意：
	 * 1.sql语句中的条件值为变量和时间类型的，请使用"?"格式，并提供相应的变量数组。
	 *     变量设置顺序以"?"顺序和变量数组顺序为准。
	 * 2.sql语句中的条件值为其它的，则直接拼为sql里。
	 * 
	 * @param sql 	
	 *          SQL语句
	 * @param args
	 * 			条件变量
	 *        
	 */
	protected void executeQuery(DataView dataView, String sql, Object... args) throws SQLException {
		try {
			sql = SQLUtil.makeCompatibleSyntax(sql, dbProductName);

			makeDataView(dataView, sql, args);

		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * 取得数据集(DataView)
	 * 
	 * 注意：
	 * 1.sql语句中的条件值为变量和时间类型的，请使用"?"格式，并提供相应的变量数组。
	 *     变量设置顺序以"?"顺序和变量数组顺序为准。
	 * 2.sql语句中的条件值为其它的，则直接拼为sql里。
	 * 
	 * @param sql 	
	 *          SQL语句
	 * @param args
	 * 			条件变量
	 *        
	 */
	protected void makeDataView(DataView dataView, String sql, Object... args) throws SQLException {

		if (DBConfig.ISOUTPUTQUERYLOG) {
			logger.info("Query sql [" + sql + "]");
		}

		PreparedStatement psmt = null;
		Statement stmt = null;

		ResultSet rest = null;
		try {

			// A PreparedStatement is used only when the SQL contains "?" and args are given.
			// Otherwise args are ignored and the SQL runs as text.
			if (sql.indexOf("?") != -1 && args != null && args.length > 0) {
				// >>>use PreparedStatement to execute query
				psmt = conn.prepareStatement(sql);
				// set out max records
				psmt.setMaxRows(maxRecords);
				psmt.clearParameters();
				for (int i = 0; i < args.length; i++) {
					psmt.setObject(i + 1, args[i]);
				}
				rest = psmt.executeQuery();
			} else {
				// >>>use Statement to execute query
				if (dataView.isSplitPage()) {
					// Paging needs a scrollable result for beforeFirst and absolute. Paged queries
					// pass no args, so they always reach this branch.
					stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				} else {
					stmt = conn.createStatement();
				}
				// set out max records
				stmt.setMaxRows(maxRecords);
				rest = stmt.executeQuery(sql);
			}
			
			ResultSetMetaData rsmd = rest.getMetaData();
			int columnCount = rsmd.getColumnCount();

			// set column count
			dataView.setColumnCount(columnCount);

			String columnNames[] = new String[columnCount];
			for (int i = 0; i < columnNames.length; i++) {
				columnNames[i] = rsmd.getColumnName(i + 1);
			}
			// set column names
			dataView.setColumnNames(columnNames);

			// list of records, it is an instance of RecordBean
			List<RecordBean> result = new ArrayList<RecordBean>();

			int startIndex = 0;
			int fetchCount = 0;

			// Example: page 3 with pageSize 20 gives startIndex 40. absolute(40) sits on row 40,
			// so the loop starts at row 41. Page 1 uses beforeFirst.
			if (dataView.isSplitPage()) {
				// table page start record index
				startIndex = dataView.getPageSize() * (dataView.getPage() - 1);

				// jump to the page start record
				if (startIndex == 0) {
					rest.beforeFirst();
				} else {
					rest.absolute(startIndex);
				}
				
				// A cursor past the start means earlier rows exist, so this is not the first page.
				// Page 1 stays first even when the result is empty.
				if (startIndex != 0 && !rest.isBeforeFirst()) {
					dataView.setFirstPage(false);
				}
				// Set back to true below only if the page's last row is also the result's last
				// row.
				dataView.setLastPage(false);
			}

			// records
			while (rest.next()) {
				// when fetching rows if resultset is last row ,set view rowscount
				if (rest.isLast()) {
					// The last row's number is the total row count, capped by setMaxRows at
					// maxRecords.
					dataView.setRowsCount(rest.getRow());
				}
				fetchCount++;

				// Rows after the page are read only so the loop reaches the last row and the
				// total. They are not stored.
				if (dataView.isSplitPage() && fetchCount > dataView.getPageSize()) {
					continue;
				}

				// one record
				RecordBean row = new RecordBean();

				// set rowid key
				row.setValue("queryrowid", Integer.toString(rest.getRow()));
				// This is the absolute row number in the result, not the position within the page.
				row.setValue(0, Integer.toString(rest.getRow()));

				for (int i = 1; i <= columnCount; i++) {
					String field = rsmd.getColumnName(i);
					String value = rest.getString(i);

					// SQL NULL becomes an empty string, so callers cannot tell NULL from ''.
					if (value == null) {
						value = "";
					}
					// A duplicate column name overwrites the earlier value under that name, while
					// the index keys keep both.
					row.setValue(field, value);
					row.setValue(i, value);
				}

				result.add(row);

				if (rest.isLast()) {
					dataView.setLastPage(true);
				}
			}

			// set result
			dataView.setResult(result);

			// Example: 45 rows with pageSize 20 gives ceil(2.25) = 3 pages.
			if (dataView.isSplitPage()) {
				// total pages count
				dataView.setPagesCount((int) Math.ceil((double) dataView.getRowsCount()/dataView.getPageSize()));
			}

		} catch (SQLException e) {
			logger.error("Execute query error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
			throw e;
		} catch (Exception e) {
			logger.error("Execute query error. [" + e.getMessage() + "]");
			// Failures that are not SQLExceptions are rethrown as SQLException carrying only the
			// message.
			throw new SQLException(e.getMessage());
		} finally {
			if (rest != null) {
				try {
					rest.close();
					rest = null;
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (SQLException sqle) {
				}
			}
			if (psmt != null) {
				try {
					psmt.close();
					psmt = null;
				} catch (SQLException sqle) {
				}
			}
		}
	}

	/**
	 * 执行更新
	 * 
	 * 注意：
	 * 1.sql语句中的条件值为变量和时间类型的，请使用"?"格式，并提供相应的变量数组。
	 *     变量设置顺序以"?"顺序和变量数组顺序为准。
	 * 2.sql语句中的条件值为其它的，则直接拼为sql里。
	 * 
	 * @param sql 	
	 *          SQL语句
	 * @param args
	 * 			条件变量
	 *        
	 */
	public int executeUpdate(String sql, Object... args) throws SQLException {

		// Holds the driver's affected-row count.
		int count = 0;

		sql = SQLUtil.makeCompatibleSyntax(sql, dbProductName);

		if (DBConfig.ISOUTPUTUPDATELOG) {
			logger.info("Update sql [" + sql + "]");
		}

		PreparedStatement psmt = null;
		Statement stmt = null;
		try {
			if (sql.indexOf("?") != -1 && args != null && args.length > 0) {
				// >>>use PreparedStatement to execute update
				psmt = conn.prepareStatement(sql);
				psmt.clearParameters();
				for (int i = 0; i < args.length; i++) {
					psmt.setObject(i + 1, args[i]);
				}
				count = psmt.executeUpdate();
			} else {
				// >>>use Statement to execute update
				stmt = conn.createStatement();
				count = stmt.executeUpdate(sql);
			}

		} catch (SQLException e) {
			logger.error("Execute update error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
			throw e;
		} catch (Exception e) {
			logger.error("Execute update error. [" + e.getMessage() + "]");
			throw new SQLException(e.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (SQLException sqle) {
				}
			}
			if (psmt != null) {
				try {
					psmt.close();
					psmt = null;
				} catch (SQLException sqle) {
				}
			}
		}
		return count;
	}

	/**
	 * for doing batch update
	 * 
	 * @param sqls
	 *            SQL List
	 */
	public void executeUpdate(Vector<String> sqls) throws SQLException {
		// All statements run in one transaction, and any failure rolls back the whole list. The
		// connection is always left in auto-commit afterwards, even for an empty list or if the
		// caller had turned it off.
		Statement stmt = null;
		try {
			// if list is not empty
			if (sqls != null && !sqls.isEmpty()) {
				// >>>set auto commit to false
				setAutoCommit(false);

				stmt = conn.createStatement();
				for (String sql : sqls) {
					sql = SQLUtil.makeCompatibleSyntax(sql, dbProductName);
					if (DBConfig.ISOUTPUTUPDATELOG) {
						logger.info("Update sql [" + sql + "]");
					}
					stmt.executeUpdate(sql);
				}
				conn.commit();
			}
		} catch (SQLException e) {
			logger.error("Execute update error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
			// rollback trans
			conn.rollback();
			throw e;
		} catch (Exception e) {
			logger.error("Execute update error. [" + e.getMessage() + "]");
			// rollback trans
			conn.rollback();
			throw new SQLException(e.getMessage());
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (SQLException sqle) {
				}
			}
			// >>>set auto commit to true
			setAutoCommit(true);
		}
	}

	/**
	 * for doing bath update
	 * 
	 * @param sql
	 *            SQL sentence
	 * @param vParams
	 *            Parameter list
	 */
	public void executeUpdate(String sql, Vector<Object[]> vParams) throws SQLException {

		// Runs only when the SQL has "?" and the list is non-empty. Null or empty entries are
		// skipped. It commits or rolls back as one unit and ends in auto-commit.
		sql = SQLUtil.makeCompatibleSyntax(sql, dbProductName);

		if (DBConfig.ISOUTPUTUPDATELOG) {
			logger.info("Update sql [" + sql + "]");
		}

		PreparedStatement psmt = null;
		try {
			// if list is not empty
			if (sql.indexOf("?") != -1 && vParams != null && !vParams.isEmpty()) {
				// >>>set auto commit to false
				setAutoCommit(false);

				psmt = conn.prepareStatement(sql);

				for (Object[] params : vParams) {
					if (params != null && params.length > 0) {
						// set params
						psmt.clearParameters();
						for (int i = 0; i < params.length; i++) {
							psmt.setObject(i + 1, params[i]);
						}
						psmt.executeUpdate();
					}
				}
				conn.commit();
			}

		} catch (SQLException e) {
			logger.error("Execute update error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
			// rollback trans
			conn.rollback();
			throw e;
		} catch (Exception e) {
			logger.error("Execute update error. [" + e.getMessage() + "]");
			// rollback trans
			conn.rollback();
			throw new SQLException(e.getMessage());
		} finally {
			if (psmt != null) {
				try {
					psmt.close();
					psmt = null;
				} catch (SQLException sqle) {
				}
			}
			// >>>set auto commit to true
			setAutoCommit(true);
		}
	}

}
