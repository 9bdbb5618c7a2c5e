/*
 * Hands out JDBC connections from one lazily created DataSourceManger, which is built on the first
 * synchronized getConnection call and shared by all later callers. Each returned connection has
 * auto-commit switched on. destroy releases the manager and only logs any failure.
 */
package cn.com.selmetix.filesync.client.db;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class ConnectionFactory {

	static DataSourceManger dataSourceManger;

    static Logger logger = Logger.getLogger(ConnectionFactory.class.getCanonicalName());
	public synchronized static Connection getConnection() throws Exception {

		if (dataSourceManger == null) {
			dataSourceManger = new DataSourceManger();

		}
		Connection connection = dataSourceManger.getConnection();
		connection.setAutoCommit(true);
		return connection;
	}

	/**
	 * Only null or the exact empty string count as empty; a string of spaces returns false.
	 */
	public static boolean isEmpty(String value) // 空串或NULL都为true、
    {
        if (value == null || value.equalsIgnoreCase(""))
        	return true;
        else
        	return false;
    }
	public static void destroy()  {

    if(dataSourceManger!=null){
      try {
        dataSourceManger.destroy();
      }
      catch (Exception e) {
        logger.error(e);
      }
    }
  }
}
