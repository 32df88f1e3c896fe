package cn.evbevia.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class SQLBridgeFactory {
	/**
	 * obtain SQL Bridge
	 */
	public static SQLBridge bindInstance(String actionName) throws SQLException {

		// >>>get connection from connection pool
		DBConnectionManager dbCM = DBConnectionManager.getInstance();
		// A null connection is reported either as a full pool or as an unavailable database. The
		// second case uses SQLState 08S01 and vendor code 1053.
		Connection conn = dbCM.getConnection(actionName);
		// check whether connection object is null
		if (conn == null) {
			// throwing exception if connection is null
			if (dbCM.isOutOfConnections()) {
				// >>>connection pool is full of
				throw new SQLException("Out of connections.");
			} else {
				// >>>connection is failed to build
				throw new SQLException("Database service not available.", "08S01", 1053);
			}
		}
		// >>>Create new SQL bridge
		SQLBridge sqlBridge = new SQLBridgeImpl(conn, actionName);
		sqlBridge.setMaxRecords(DBConfig.MAX_RECORDS);

		// return
		return sqlBridge;
	}

	/**
	 * release SQL Bridge
	 */
	public static void freeInstance(SQLBridge sqlBridge) {
		if(sqlBridge==null){
			return;
		}
		// >>>return connection to connection pool
		Connection conn = sqlBridge.getConn();
		String actionName = sqlBridge.getActionName();
		// The connection goes back to the pool before the bridge drops its cached views.
		DBConnectionManager.getInstance().freeConnection(conn, actionName);
		// >>>clean temporary object
		sqlBridge.release();
		// >>>help gc
		sqlBridge = null;
	}
}
