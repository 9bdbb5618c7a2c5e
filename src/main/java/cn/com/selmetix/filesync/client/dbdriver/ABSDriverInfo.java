/*
 * Holds the JDBC driver class name and URL for one database connection, and subclasses fill both
 * in from host, port and database name. loadDriver looks up the driver jar path for this object's
 * database type and a given version, adds that path to the class path, and records the version in
 * a static map of type to version flags. Every instance shares that map. needRestartToLoad reads
 * the map to tell whether a different version of the same type was already loaded in this process.
 */
package cn.com.selmetix.filesync.client.dbdriver;

import cn.com.selmetix.filesync.client.config.DBDriverPathInfo;
import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.filesync.client.util.ClassLoaderUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class ABSDriverInfo {
	Logger logger = Logger.getLogger(this.getClass());
	protected String driverClas;

    protected String jdbcUrl;
    
    protected DBTypes dbType;
    
    protected String version = "";
    
    protected Boolean bUseServieceName = false;
    
    //name version,isload
    static HashMap<DBTypes, HashMap<String,Boolean>> driverInfo = new HashMap<DBTypes, HashMap<String,Boolean>>();
    
    public ABSDriverInfo(String version,Boolean userServiceName){
    	this.version = version;
    	bUseServieceName = userServiceName;
    }
    
    //抽象方法，根据参数设置jdbc url
    public abstract void setJdbcUrl(String host, String port, String dbname);
    
    /**
     * 加载某个类型的某版本的驱动
     * @param version
     * @throws SQLException
     */
    public void loadDriver(String version) throws SQLException{
    	// A type seen for the first time gets a new version map, which goes back into the shared
    	// map only after the class path update succeeds.
    	HashMap<String, Boolean> drivers=driverInfo.get(dbType);  	 
    	if(drivers==null)
    		drivers=new HashMap<String, Boolean>();
    	OpTResult<String> path=DBDriverPathInfo.getDriverPath(dbType, version);
    	if(!path.IsSuccess()){
    		//未找到指定版本的驱动位置时，重置该类型已加载的驱动记录
    		drivers=new HashMap<String, Boolean>();
    	}
        try {
			ClassLoaderUtil.addExtClassPath(path.getResult());
		} catch (Exception ec) {
			logger.error("加载驱动失败:"+Common.getExceptionMsg(ec), ec);
			throw new SQLException(ec);
		}
        // Each recorded version is marked true, so the flag lookup in needRestartToLoad never
        // meets a false value.
        drivers.put(version, true);
        driverInfo.put(dbType, drivers);
    }
    
    /**
     * 判断是否需要重启才可以连接到指定版本的数据库
     * @return
     */
    public boolean needRestartToLoad(){
    	HashMap<String, Boolean> drivers=driverInfo.get(dbType);
    	if(drivers==null)
    		return false;
    	// Versions are compared ignoring case. For example, with "ora11" recorded and this
    	// object's version "ORA10", the other entry is true, so the method returns true.
    	for(String key:drivers.keySet()){
    		if(key.equalsIgnoreCase(version))
    			continue;
    		if(drivers.get(key)){
    			return true;
    		}
    	}
    	return false;
    }

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public String getDriverClas() {
		return driverClas;
	}

	public void setDriverClas(String driverClas) {
		this.driverClas = driverClas;
	}
}
