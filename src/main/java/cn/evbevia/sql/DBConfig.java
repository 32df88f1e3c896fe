/*
 * Mutable static settings shared by the pool, the bridges and their logging. DBConnectionManager
 * reads the connection and log-file values once, when it is first created, so later changes to
 * them take effect only after the pool is released.
 */
package cn.evbevia.sql;

import javax.sql.DataSource;

public class DBConfig {
    public static int PORT           = 7979;
    /**
     * 0 lets the pool open connections without limit, and JNDI mode always runs with 0.
     */
    public static int MAXCONN        = 30;           //最大连接数，默认30
	public static int MAX_RECORDS    = 10000;
	/**
	 * When non-null, the pool takes connections from this source, even outside JNDI mode.
	 */
	public static DataSource DSRC    =null;
	public static String PATH        ="";
	public static String LOGFILE     ="";
	public static boolean ISOUTPUTPOOLLOG    = false;
	public static boolean ISOUTPUTQUERYLOG   = false;
	public static boolean ISOUTPUTUPDATELOG  = false;
    public static boolean ISJNDI     = false;        //数据库连接方式
    
    public static String JNDI        = "";           //取数据源名称
    public static String BASE        = "";           //数据库类型
    public static String DRV         = "";           //驱动程序
    public static String URL         = "";           //数据源
    public static String USR         = "";           //数据库用户名
    public static String PWD         = "";           //密码
}
