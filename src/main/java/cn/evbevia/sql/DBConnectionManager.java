package cn.evbevia.sql;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Process-wide singleton that owns the single connection pool and its own log file, separate from
 * the log4j logger the bridges use.
 */
class DBConnectionManager {
	private static DBConnectionManager instance;

	public static synchronized DBConnectionManager getInstance() {
		if (instance == null) {
			instance = new DBConnectionManager();
		}
		return instance;
	}

	// >>>Connection pool
	private DBConnectionPool pool = null;

	// >>>Log
	private File logFile = null;
	private FileWriter fw = null;
	private PrintWriter pw = null;

	// clear circumstance
	private long clearTime = 0;
	/**
	 * clearLog runs at most once per interval. clearTime starts at 0, so the first log call checks
	 * the size.
	 */
	private final long CLEAR_DISTANCE = 3*60*1000;// per 3 minute

	/**
	 * 2 MiB, that is 2,097,152 bytes. A larger file is deleted and started again.
	 */
	private final int MAX_LOG_FILE_SIZE = 2*1024*1024;// 2M

	/**
	 * If the log file cannot be opened, pw stays null and pool logging is off. The pool is still
	 * created.
	 */
	private DBConnectionManager() {
		// >>>init log
		try {
			logFile = new File(DBConfig.LOGFILE);
			fw = new FileWriter(logFile, true);
			pw = new PrintWriter(fw, true);
		} catch (IOException e) {
			System.err.println("Open log file failed [" + DBConfig.LOGFILE + "]");

			if (pw != null) {
				pw.close();
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e1) {
				}
			}
		}

		// >>>create pool
		if (DBConfig.ISJNDI) {
			// In JNDI mode maxConn stays 0, so the pool never limits checked-out connections.
			pool = new DBConnectionPool(DBConfig.DSRC);
		} else {
			pool = new DBConnectionPool(DBConfig.DSRC, DBConfig.URL, DBConfig.USR, DBConfig.PWD, DBConfig.MAXCONN);
		}
	}

	Connection getConnection(String actionName) {
		if (pool != null) {
			Connection conn = pool.getConnection();
			log("Get connection from pool, free size[" + pool.freeSize() + "], checked out["
					+ pool.getCheckedOut() + "], max[" + pool.getMaxConn() + "], call class["
					+ actionName + "]");
			return conn;
		} else {
			log("Get connection failed from pool, call class["+actionName+"]");
			return null;
		}
	}

	Connection getConnection(long timeout) {
		if (pool != null) {
			Connection conn = pool.getConnection(timeout);
			log("Get connection from pool, free size[" + pool.freeSize() + "], checked out["
					+ pool.getCheckedOut() + "], max[" + pool.getMaxConn() + "]");
			return conn;
		} else {
			log("Get connection failed from pool, exceed timeout[" + timeout + "ms]");
			return null;
		}
	}

	Connection getConnection(String actionName, long timeout) {
		if (pool != null) {
			Connection conn = pool.getConnection(timeout);
			log("Get connection from pool, free size[" + pool.freeSize() + "], checked out["
					+ pool.getCheckedOut() + "], max[" + pool.getMaxConn() + "], call class["
					+ actionName + "]");
			return conn;
		} else {
			log("Get connection failed from pool, exceed timeout[" + timeout + "ms], call class["
					+ actionName + "]");
			return null;
		}
	}

	void freeConnection(Connection conn, String actionName) {
		if (pool != null) {
			pool.freeConnection(conn);
			log("Free connection from pool, free size[" + pool.freeSize() + "], checked out["
					+ pool.getCheckedOut() + "], max[" + pool.getMaxConn() + "], call class["
					+ actionName + "]");
		}
	}

	/**
	 * Only a positive limit can be used up; 0 means unlimited.
	 */
	boolean isOutOfConnections() {
		int maxConn = pool.getMaxConn();
		int checkedOut = pool.getCheckedOut();
		if (maxConn > 0 && checkedOut >= maxConn) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Closes only idle connections, not checked-out ones. Clearing instance makes the next
	 * getInstance build a fresh manager and pool.
	 */
	synchronized void release() {
		// release pool connections
		pool.release();
		instance = null;
	}

	private void clearLog() {
		clearTime = System.currentTimeMillis();
		// if log file is too large
		if (logFile.exists() && logFile.isFile() && logFile.length() > MAX_LOG_FILE_SIZE) {

			try {
				pw.close();
				pw = null;
				fw.close();
				fw = null;
				logFile.delete();
				fw = new FileWriter(logFile, true);
				pw = new PrintWriter(fw, true);
				pw.println(new Date() + ": log file size exceeds " + MAX_LOG_FILE_SIZE
						/ (1024 * 1024) + "M, cleared.");
			} catch (IOException e) {
				System.err.println("Clear log file failed [" + DBConfig.LOGFILE + "]");

				if (pw != null) {
					pw.close();
				}
				pw = null;
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	}

	/**
	 * Messages are written only when ISOUTPUTPOOLLOG is set, but the size check runs either way.
	 */
	private synchronized void log(String msg) {

		// clear log when distance done
		if (System.currentTimeMillis() - clearTime > CLEAR_DISTANCE) {
			clearLog();
		}

		if (pw != null && DBConfig.ISOUTPUTPOOLLOG) {
			pw.println(new Date() + ": " + msg);
		}
	}

	/**
	 * Errors are written whatever ISOUTPUTPOOLLOG says, and this path skips the size check.
	 */
	private synchronized void log(String msg, Throwable e) {
		if (pw != null) {
			pw.println(new Date() + ": " + msg);
			e.printStackTrace(pw);
		}
	}

	// >>>Connection pool class
	private class DBConnectionPool {
		/**
		 * Used first in, first out: taken from the front, returned to the back.
		 */
		private Vector<Connection> freeConnections = new Vector<Connection>();

		private DataSource dsrc = null;

		private String url;
		private String usr;
		private String pwd;
		private int maxConn;

		private int checkedOut;

		private DBConnectionPool(DataSource ds) {
			dsrc = ds;
		}

		private DBConnectionPool(DataSource ds, String url, String usr, String pwd, int maxConn) {
			this.dsrc = ds;
			this.url = url;
			this.usr = usr;
			this.pwd = pwd;
			this.maxConn = maxConn;
		}

		private int getCheckedOut() {
			return checkedOut;
		}

		private int getMaxConn() {
			return maxConn;
		}

		private int freeSize() {
			return freeConnections.size();
		}

		/**
		 * Uses the DataSource when one is set. Returns null after logging the cause if creation
		 * fails.
		 */
		private Connection newConnection() {
			Connection conn = null;
			try {
				if (dsrc != null) {
					// >>>create from datasource
					conn = dsrc.getConnection();
				} else {
					// >>>create from driver
					conn = DriverManager.getConnection(url, usr, pwd);
				}
			} catch (Exception e) {
				log("Create new connection error.", e);
			}
			return conn;
		}

		/**
		 * A reused connection left in manual-commit mode is committed and switched back to
		 * auto-commit before it is handed out.
		 */
		private synchronized Connection getConnection() {
			Connection conn = null;
			if (freeConnections.size() > 0) {
				// >>>get a free connection
				conn = freeConnections.firstElement();
				freeConnections.removeElementAt(0);

				// validate connection
				try {
					// A closed entry is dropped and another is fetched recursively. The recursive
					// call counts any connection it returns, and the increment below counts it
					// again. The decrement cancels one of the two; a null was counted by neither.
					if (conn == null || conn.isClosed()) {
						log("Remove closed connection from pool.");
						// remove this connection and get again
						if ((conn = getConnection()) != null) {
							checkedOut--;
						}
						log("After remove closed connection, get another connection from pool.");
					} else if (!conn.getAutoCommit()) {// if autocommit==false
						conn.commit();
						conn.setAutoCommit(true);
					}
				} catch (SQLException e) {
					log("Remove invalid connection from pool. [" + e.toString() + "]");
					try {
						conn.close();
					} catch (SQLException e1) {
					}
					// remove this connection and get again
					if ((conn = getConnection()) != null) {
						checkedOut--;
					}
					log("After remove invalid connection, get another connection from pool.");
				}

			} else if (maxConn == 0 || checkedOut < maxConn) {
				// >>>create new connection
				conn = newConnection();
			}

			// Counts only connections actually handed out. At the limit with no idle entry, null
			// is returned.
			if (conn != null) {
				// count connection out number
				checkedOut++;
			}
			return conn;
		}

		/**
		 * Retries until a connection frees up or timeout ms have passed since arrival. A timeout
		 * of 0 waits until a connection frees up. The lock is held from the check to the wait, so
		 * no notification is lost in between.
		 */
		private synchronized Connection getConnection(long timeout) {
			long arriveTime = System.currentTimeMillis();
			Connection conn;
			for (;;) {
				if ((conn = getConnection()) != null) {
					return conn;
				}

				try {
					wait(timeout);
				} catch (InterruptedException e) {
				}

				if (timeout == 0 || (System.currentTimeMillis() - arriveTime) < timeout) {
					// retry may be ok
				} else {
					// out of wait time
					return null;
				}
			}
		}

		/**
		 * notifyAll wakes every thread waiting in getConnection(long). Each one retries under the
		 * lock.
		 */
		private synchronized void freeConnection(Connection conn) {
			// add into the free connections vector
			freeConnections.addElement(conn);
			checkedOut--;

			// notify other thread that can use connection object
			notifyAll();
		}

		private void release() {
			Enumeration<Connection> connections = freeConnections.elements();
			while (connections.hasMoreElements()) {
				Connection conn = connections.nextElement();

				try {
					if (!conn.isClosed()) {
						conn.close();
					}
					log("Close connection from pool.");
				} catch (SQLException e) {
					log("Close connection from pool error.", e);
				}
			}
			freeConnections.removeAllElements();
		}
	}
}
