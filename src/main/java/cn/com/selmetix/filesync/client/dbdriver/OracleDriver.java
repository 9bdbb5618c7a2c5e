/*
 * Builds the Oracle thin driver class name and JDBC URL, choosing the service-name or SID URL form
 * from the flag bUseServieceName.
 */
package cn.com.selmetix.filesync.client.dbdriver;

import cn.com.selmetix.filesync.client.enums.DBTypes;

public class OracleDriver extends ABSDriverInfo {

	/**
	 * userServiceName true: dbname is a service name; false: dbname is a SID.
	 */
	public OracleDriver(String version, String host, String port, String dbname, Boolean userServiceName) {
		super(version, userServiceName);
		this.dbType = DBTypes.Oracle;
		setJdbcUrl(host, port, dbname);
	}

	@Override
	public void setJdbcUrl(String host, String port, String dbname) {
		this.driverClas = "oracle.jdbc.driver.OracleDriver";
		// A null flag counts as false and gives the SID form: host db1, port 1521, name orcl gives
		// jdbc:oracle:thin:@db1:1521:orcl, and with true it gives
		// jdbc:oracle:thin:@//db1:1521/orcl.
		if (bUseServieceName != null && bUseServieceName) {
			// 服务名方式
			this.jdbcUrl = "jdbc:oracle:thin:@//" + host + ":" + port + "/" + dbname;
		} else {
			// SID方式
			this.jdbcUrl = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbname;
		}
	}

}
