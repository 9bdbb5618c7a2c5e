/*
 * Fills in the Microsoft SQL Server driver class and a URL that gives the database as a
 * DatabaseName property after host and port.
 */
package cn.com.selmetix.filesync.client.dbdriver;

import cn.com.selmetix.filesync.client.enums.DBTypes;

public class SQLServerDriver extends ABSDriverInfo {	
	public SQLServerDriver(String version,String host,String port,String dbname){
		super(version,false);
        this.dbType=DBTypes.SqlServer;
        setJdbcUrl(host, port, dbname);
    }

	@Override
	public void setJdbcUrl(String host, String port, String dbname) {
		this.driverClas = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        this.jdbcUrl = "jdbc:sqlserver://" + host + ":" + port+ ";DatabaseName=" + dbname ;
	}
	
}
