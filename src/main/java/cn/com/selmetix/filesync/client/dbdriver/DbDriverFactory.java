/*
 * Picks the driver settings subclass by database type and passes host, port and database name to
 * it. Only the Oracle settings receive the service-name flag.
 */
package cn.com.selmetix.filesync.client.dbdriver;

import cn.com.selmetix.filesync.client.enums.DBTypes;

public class DbDriverFactory {
	/**
	 * Turns the numeric port into text, for example 3306 into "3306", and then delegates to the
	 * String overload.
	 */
	public static ABSDriverInfo getDriverInfo(DBTypes dbtype,String version,String host,int port,String dbname,Boolean userServiceName){
		return getDriverInfo(dbtype, version, host, String.valueOf(port), dbname, userServiceName);
	}
	
	public static ABSDriverInfo getDriverInfo(DBTypes dbtype,String version,String host,String port,String dbname,Boolean userServiceName){
		// Stays null for any type not matched below, so callers get null back for such types.
		ABSDriverInfo driverInfo = null;
		if(dbtype == DBTypes.Oracle){
			driverInfo = new OracleDriver(version,host, port, dbname, userServiceName);
		}
		else if(dbtype == DBTypes.SqlServer){
			driverInfo = new SQLServerDriver(version,host, port, dbname);
		}
		else if(dbtype == DBTypes.DB2){
			driverInfo = new DB2Driver(version,host, port, dbname);
		}
		else if(dbtype == DBTypes.MySql){
			driverInfo = new MySQLDriver(version,host, port, dbname);
		}
		return driverInfo;
	}
}
