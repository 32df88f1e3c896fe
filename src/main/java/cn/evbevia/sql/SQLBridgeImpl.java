/*
 * SQLBridgeFactory creates this bridge around one pooled connection. Each query call fills a fresh
 * DataView through SQLBridgeBase and records it. release forgets the recorded views.
 */
package cn.evbevia.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

class SQLBridgeImpl extends SQLBridgeBase implements SQLBridge {

	private Vector<DataView> dataViews = new Vector<DataView>();

	SQLBridgeImpl(Connection conn, String actionName) {
		this.conn = conn;
		this.actionName = actionName;

		// The product name is read once. If the read fails it stays null, and every later call
		// still passes it to SQLUtil.makeCompatibleSyntax.
		try {
			// get database product
			dbProductName = conn.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			logger.error("Get DatabaseProductName error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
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
	public DataView executeQuery(String sql, Object... args) throws SQLException {

		DataView dataView = new DataView();

		try {
			executeQuery(dataView, sql, args);
		} catch (SQLException e) {
			logger.error("Execute query error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
			throw e;
		}

		// The view is recorded only after the query succeeds, so a failed query leaves nothing
		// behind.
		dataViews.add(dataView);
		return dataView;
	}

	/**
	 * 执行查询（分页）
	 * 
	 * 注意：
	 * 1.sql语句中的条件值为变量和时间类型的，请使用"?"格式，并提供相应的变量数组。
	 *     变量设置顺序以"?"顺序和变量数组顺序为准。
	 * 2.sql语句中的条件值为其它的，则直接拼为sql里。
	 * 
	 * @param sql 	
	 *          SQL语句
	 * @param page
	 * 			当前页索引
	 * @param pageSize
	 * 			分页数量
	 *        
	 */
	public DataView executeQuery(String sql, int page, int pageSize) throws SQLException {

		DataView dataView = new DataView();

		// makeDataView reads these values. For example, page 3 with pageSize 10 moves the cursor
		// to row 20 and keeps rows 21 to 30.
		dataView.setPage(page);
		dataView.setPageSize(pageSize);

		// executeQuery
		try {
			// No arguments are passed, so the plain Statement path runs even if the SQL contains
			// "?".
			executeQuery(dataView, sql);
		} catch (SQLException e) {
			logger.error("Execute query error. [" + e.getErrorCode() + "]" + "[" + e.getMessage()+ "]");
			throw e;
		}
		
		dataViews.add(dataView);
		return dataView;
	}
	
	public void release() {
		// >>>clear cached data view
		for (DataView dataView : dataViews) {
			if (dataView != null) {
				dataView = null;
			}
		}
		// Clearing drops this bridge's references to the views, but callers may still hold theirs.
		dataViews.clear();
	}
}
