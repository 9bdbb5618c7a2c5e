/*
 * Builds the MySQL URL with fixed Unicode, reconnect and batch options, then appends the character
 * encoding. For versions after "mysql51" it also appends useSSL=false. That test is a plain string
 * comparison: "mysql55" sorts after "mysql51", but "mysql5" does not.
 */
package cn.com.selmetix.filesync.client.dbdriver;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.enums.DBTypes;

public class MySQLDriver extends ABSDriverInfo{

	public MySQLDriver(String version,String host,String port,String dbname){
		super(version,false);
        this.dbType=DBTypes.MySql;
        setJdbcUrl(host, port, dbname);
    }

	@Override
	public void setJdbcUrl(String host, String port, String dbname) {
		this.driverClas="com.mysql.jdbc.Driver";
		this.jdbcUrl="jdbc:mysql://"+host+":"+port+"/"+dbname+"?useUnicode=true&autoReconnect=true&autoReconnectForPools=true&rewriteBatchedStatements=true&useOldAliasMetadataBehavior=true&characterEncoding=";
		// A configured encoding of UTF-8 in any letter case gives UTF8, and every other value
		// gives GBK.
		if(ServerConfig.getInstance().getDbEncoding().equalsIgnoreCase("UTF-8")){
			this.jdbcUrl+="UTF8";
		}
		else{
			this.jdbcUrl+="GBK";
		}
		
		//高于mysql51的驱动版本使用不带ssl的方式连接
		if(version.compareTo("mysql51")>0)
			this.jdbcUrl+="&useSSL=false";
	}


}
