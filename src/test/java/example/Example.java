/*
 * Shows a whole caller session. It sets the static DBConfig, turns on console logging and binds
 * one bridge. It then creates and fills a city table with single parameterized updates, a list of
 * statements and a list of parameter rows. Finally it runs a filtered query and a paged query,
 * prints the rows, and frees the bridge in finally.
 */
package example;

import java.util.Vector;

import org.apache.log4j.BasicConfigurator;

import cn.evbevia.sql.DBConfig;
import cn.evbevia.sql.DataView;
import cn.evbevia.sql.RecordBean;
import cn.evbevia.sql.SQLBridge;
import cn.evbevia.sql.SQLBridgeFactory;

/**
 * What a caller writes: configure, bind a bridge, update and query, free it.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// These statics must be set before the first bind, because the pool opens its connections
		// from them.
		DBConfig.URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
		DBConfig.USR = "sa";
		DBConfig.PWD = "";
		DBConfig.MAXCONN = 5;
		DBConfig.LOGFILE = "target/example-pool.log";
		// Sends log4j output, including the library's own logging, to the console.
		BasicConfigurator.configure();

		// The name given here is the one the pool log records for this bridge.
		SQLBridge bridge = SQLBridgeFactory.bindInstance("Example");
		try {
			bridge.executeUpdate("create table city (id int primary key, name varchar(40), country varchar(40))");
			bridge.executeUpdate("insert into city values (?, ?, ?)", 1, "Lyon", "France");
			bridge.executeUpdate("insert into city values (?, ?, ?)", 2, "Porto", "Portugal");

			Vector<String> sqls = new Vector<String>();
			sqls.add("insert into city values (3, 'Nice', 'France')");
			sqls.add("insert into city values (4, 'Braga', 'Portugal')");
			bridge.executeUpdate(sqls);

			Vector<Object[]> params = new Vector<Object[]>();
			params.add(new Object[] { 5, "Lille", "France" });
			params.add(new Object[] { 6, "Faro", "Portugal" });
			bridge.executeUpdate("insert into city values (?, ?, ?)", params);

			// The bound "France" selects ids 1, 3 and 5: Lyon, Nice and Lille.
			DataView france = bridge.executeQuery("select id, name from city where country = ? order by id", "France");
			for (RecordBean row : france.getResult()) {
				System.out.println(row.getValue("id") + " " + row.getValue("name"));
			}

			// Page 2 of size 4 over 6 rows holds rows 5 and 6 (Lille and Faro). That gives 2
			// pages, with first false and last true.
			DataView page = bridge.executeQuery("select id, name from city order by id", 2, 4);
			for (RecordBean row : page.getResult()) {
				System.out.println("row " + row.getValue(0) + ": " + row.getValue("name"));
			}
			System.out.println("rows " + page.getRowsCount() + ", pages " + page.getPagesCount()
					+ ", first " + page.isFirstPage() + ", last " + page.isLastPage());
		} finally {
			// Freeing in finally returns the connection to the pool even when a statement above
			// throws.
			SQLBridgeFactory.freeInstance(bridge);
		}
	}
}
