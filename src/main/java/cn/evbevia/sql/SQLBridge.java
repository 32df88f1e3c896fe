/*
 * SQLBridgeFactory.bindInstance hands this out around one pooled connection.
 * SQLBridgeFactory.freeInstance returns that connection to the pool, then calls release.
 */
package cn.evbevia.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public interface SQLBridge {
	int getMaxRecords();

	void setMaxRecords(int maxRecords);

	Connection getConn();

	String getActionName();

	DataView executeQuery(String sql, Object... objs) throws SQLException;

	DataView executeQuery(String sql, int page, int pageSize) throws SQLException;

	int executeUpdate(String sql, Object... objs) throws SQLException;

	/**
	 * Both batch forms run all statements in one transaction, roll back on failure, then restore
	 * auto-commit.
	 */
	void executeUpdate(Vector<String> sqls) throws SQLException;

	void executeUpdate(String sql, Vector<Object[]> vParams) throws SQLException;

	boolean isAutoCommit();

	void setAutoCommit(boolean autoCommit) throws SQLException;

	void commit();

	void rollback();

	void release();
}
