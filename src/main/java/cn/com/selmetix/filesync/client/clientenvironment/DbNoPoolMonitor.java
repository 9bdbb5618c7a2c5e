/*
 * Checks whether a database can be reached by opening one unpooled JDBC connection and running a
 * small query picked by database type. GetDbInfoBean calls testDBconnect, which gets driver
 * details from DbDriverFactory, stops if a different driver version would need a restart, loads
 * the driver, and passes its URL and class to testConnection. testConnection opens the connection
 * through getConnection, runs the query, and closes the result set, statement and connection in
 * its finally block. The flags set by setWinAuth and setUseService are read during a check, so
 * they must be set before it. Success yields a MonitorInfoBean holding the connection details;
 * failure carries the error text and exception.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.dbdriver.ABSDriverInfo;
import cn.com.selmetix.filesync.client.dbdriver.DbDriverFactory;
import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.filesync.client.util.ClassLoaderUtil;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/***
 * 数据库状态查询类
 */
public class DbNoPoolMonitor implements GetDbInfoInt {
	private static final Logger logger = Logger.getLogger(DbNoPoolMonitor.class);
	/**
	 * Each query returns a single cheap row; only that it runs without error matters, since the
	 * rows are never read.
	 */
	private static String sqlserverTestSQL = "SELECT 1 AS TEST";	
	private static String db2TestSQL = "values second(current timestamp)";
	private static String mysqlTestSQL = "select now();";
	private static String oracleTestSQL = "select sysdate from dual";
	/**
	 * Holds the query chosen by the most recent testConnection call; being static, every instance
	 * shares it.
	 */
	private static String testSQL = null;

	/**
	 * Integer codes for the four database kinds; the checks below compare DBTypes values instead.
	 */
	public static final int oracle = 0;
	public static final int sqlserver = 1;
	public static final int db2 = 2;
	public static final int mysql = 3;

	/**
	 * When true and the type is SqlServer, getConnection adds integratedSecurity to the URL, so
	 * the Windows login is used.
	 */
	private boolean bWinAuth = false;
	/**
	 * Passed to DbDriverFactory.getDriverInfo when it builds the driver details and URL.
	 */
	private boolean bUseServiceName = false;
/**
 * 生成MonitorInfoBean
 */
@Override
public OpTResult<MonitorInfoBean> GetDbInfoBean(String username, String password, String host, String port, String version, DBTypes type, String dbname) {
	OpTResult<MonitorInfoBean> result=new OpTResult<MonitorInfoBean>();
	MessageInfoProxy.SysINFO(Messages.getString("DbNoPoolMonitor_begin_check_db"));
	// Starts as the failure text and becomes the success text only after the test passes; on
	// failure no bean is built at all.
	String dbConnectionState = Messages.getString("CommonString_failure");
	
	OpResult innerResult = testDBconnect(username,password,host,port,version,type,dbname);
	
	if(!innerResult.isSuccess()){
		MessageInfoProxy.SysERROR(Messages.getString("CommonString_DB_Connection_fail"));
		// The caller gets the inner error text and exception unchanged.
		result.setErrorInfo(innerResult.getErrorInfo(), innerResult.getException());
	   return result;
	}
	MessageInfoProxy.SysINFO(Messages.getString("CommonString_DB_Connection_success"));
	dbConnectionState =Messages.getString("CommonString_success");

	MonitorInfoBean infoBean = new MonitorInfoBean();
	// The bean keeps every connection detail, the password included, along with the state text.
	infoBean.setDBConnect(dbConnectionState, host, port, username, password, dbname, version, type);
	result.setResult(infoBean);
	return result;
}


/**
 * Returns a failed result if a restart is needed or the driver fails to load; otherwise it returns
 * whatever testConnection returns.
 */
public OpResult testDBconnect(String username, String password,
		String host, String port, String version, DBTypes type, String dbname) {
	OpResult result = new OpResult();
	ABSDriverInfo driverInfo = DbDriverFactory
			.getDriverInfo(type, version, host, port, dbname,
					bUseServiceName);
	// 检查是否需要重启来加载驱动
	boolean restart = driverInfo.needRestartToLoad();
	if (restart) {
		// The Chinese text only goes to the log; the English text replacing it is what the caller
		// sees.
		String message = "当前已加载了不同版本的驱动，测试连接需要重启才能更换驱动！";
		logger.info(message);
		message = "loaded with different versions of the driver, please restart";
		result.setErrorInfo(message);
		return result;
	}
	// 加载驱动
	try{
        // A load failure is logged with the host and returned, so no connection is attempted.
        driverInfo.loadDriver(version);
	}catch(SQLException e){
		result.setErrorInfo(Common.getExceptionMsg(e), e);
		logger.error("数据库连接失败！ "+host+" 错误消息："+Common.getExceptionMsg(e));
		return result;
	}
	String jdbcUrl = driverInfo.getJdbcUrl();
	String driverClass = driverInfo.getDriverClas();
	
	// 测试连接
	result = testConnection(type, jdbcUrl, driverClass, username, password);
	return result;
}

public void setWinAuth(boolean bset) {
	this.bWinAuth = bset;
}

public void setUseService(boolean bset) {
	this.bUseServiceName = bset;
}

/**
 * Instantiating the driver class forces it to load and initialise, which is how JDBC drivers
 * register with DriverManager before getConnection looks one up.
 */
private Connection getConnection(DBTypes type, String jdbcUrl,
		String driverClass, String user, String password) throws Exception,
		IllegalAccessException, ClassNotFoundException {
	ClassLoaderUtil.forName(driverClass).newInstance();
	// The five-second login timeout is a DriverManager-wide setting, so it also applies to other
	// connections opened in the same JVM.
	DriverManager.setLoginTimeout(5);
	// 用Windows用户进行身份验证
	if (type == DBTypes.SqlServer && bWinAuth) {
		jdbcUrl += ";integratedSecurity=true;";
	}
	return DriverManager.getConnection(jdbcUrl, user, password);
}

/**
 * 测试数据库连接是否正常(用JDBC) <br>
 * 
 * @param type
 *            数据库类型
 * @param jdbcUrl
 *            数据库连接URL
 * @param driverClass
 *            要加载的数据库驱动
 * @param user
 *            用户名
 * @param password
 *            密码
 * @return OpResult 成功时不带错误信息; 失败返回错误信息和异常
 */
public OpResult testConnection(DBTypes type, String jdbcUrl,
		String driverClass, String user, String password) {
	OpResult result = new OpResult();
	Connection conn = null;
	ResultSet rs = null;
	Statement stmt = null;
	try {
		conn = getConnection(type, jdbcUrl, driverClass, user, password);
		// Chooses the probe query for the given type before any statement is created.
		if (type == DBTypes.Oracle) {
			testSQL=oracleTestSQL;
		} else if (type == DBTypes.SqlServer) {
			testSQL=sqlserverTestSQL;
		} else if (type == DBTypes.DB2) {
			testSQL=db2TestSQL;
		} else if (type == DBTypes.MySql) {
			testSQL=mysqlTestSQL;
		}
		String sql = testSQL;
			stmt = conn.createStatement();
			// Running the query is the test itself; the result set is opened only so the finally
			// block can close it.
			rs = stmt.executeQuery(sql);
		
	} catch (Exception e) {
		String errorInfo = Common.getExceptionMsg(e);
		// Prefers the cause's message; with no cause, getCause() returns null, the resulting
		// exception is swallowed, and the getExceptionMsg text is kept.
		try {
			errorInfo = e.getCause().getMessage();
		} catch (Exception e1) {
		}
		result.setErrorInfo(errorInfo, e);
		logger.error("数据库连接失败: " + errorInfo, e);
		return result;
	} catch (Error er) {
		result.setErrorInfo(Common.getErrorMsg(er));
		logger.error("数据库连接失败: " + result.getErrorInfo(), result.getException());
		return result;
	} finally {
			//关闭所有的句柄(Closes Connection, Statement and ResultSet)
			DBBase.close(rs);
			DBBase.close(stmt);
			DBBase.close(conn);

	}
	return result;
}

}
