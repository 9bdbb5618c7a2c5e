package cn.com.selmetix.filesync.client.dbdriver;

import cn.com.selmetix.filesync.client.enums.DBTypes;

public class DB2Driver extends ABSDriverInfo{
	
	/**
	 * DB2 never uses a service name, so the flag is always false.
	 */
	public DB2Driver(String version,String host,String port,String dbname){
		super(version,false);
        this.dbType=DBTypes.DB2;
        // Called after dbType is set, and after the superclass has stored version.
        setJdbcUrl(host, port, dbname);
    }

	@Override
	public void setJdbcUrl(String host, String port, String dbname) {
		this.jdbcUrl = "jdbc:db2://" + host + ":" + port + "/"+ dbname;
        this.driverClas="com.ibm.db2.jcc.DB2Driver";
	}


}
