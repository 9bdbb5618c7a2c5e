/*
 * Builds one c3p0 connection pool from the singleton database config and hands out connections
 * from it. The constructor checks the password, host, port and (without Windows auth) login first,
 * then resolves the driver. It then builds the pool, so getConnection works only after
 * construction succeeds. The static helpers close pools, result sets, statements and connections,
 * printing failures instead of throwing them.
 */
package cn.com.selmetix.filesync.client.db;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.dbdriver.ABSDriverInfo;
import cn.com.selmetix.filesync.client.dbdriver.DbDriverFactory;
import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.filesync.client.util.ClassLoaderUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

final class DataSourceManger {
	private DataSource pooled;
	static Logger logger = Logger.getLogger(DataSourceManger.class);
	DBConfigInfo dbinfo = DBConfigInfo.getInstance();

	public DataSourceManger() throws Exception {

		// The password comes back as a result object; a failed lookup aborts before host and port
		// are checked.
		OpTResult<String> passResult = dbinfo.getPass();
		if (!passResult.IsSuccess())
			throw new SQLException("failed to get db password");
		if (StringHelper.isEmpty(dbinfo.getHost()))
			throw new SQLException("db host is null");
		if (StringHelper.isEmpty(dbinfo.getDBPort()))
			throw new SQLException("db port is null");

		// With Windows auth the login and password may be empty; for SQL Server, getDataSource
		// appends integratedSecurity instead.
		if (!dbinfo.getIsWinAuth()) {
			if (StringHelper.isEmpty(dbinfo.getLoginName())
					|| StringHelper.isEmpty(passResult.getResult()))
				throw new SQLException("db user or pass is null");
		}

		ABSDriverInfo driverInfo = DbDriverFactory.getDriverInfo(
				dbinfo.getDBType(), dbinfo.getDBVersion(), dbinfo.getHost(),
				dbinfo.getDBPort(), dbinfo.getDBName(),
				dbinfo.getUseServiceName());
		// The driver is loaded for the configured version before its class name and JDBC URL are
		// read from the same driver info.
		driverInfo.loadDriver(dbinfo.getDBVersion());
		String driverClass = driverInfo.getDriverClas();
		String jdbcUrl = driverInfo.getJdbcUrl();

		pooled = getDataSource(jdbcUrl, driverClass, dbinfo.getLoginName(),
				passResult.getResult());
		// JDBC login timeouts are in seconds, so pooled connection attempts give up after 10
		// seconds.
		pooled.setLoginTimeout(10);
	}

	public boolean isEmpty(String value) {
		if (value == null || value.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	public Connection getConnection() throws SQLException {
		return pooled.getConnection();
	}

	public DataSource getDataSource(String jdbcUrl, String driverClass,
			String user, String password) throws Exception {
		// Any exception from loading the driver class propagates out of the constructor.
		ClassLoaderUtil.forName(driverClass);

		DBConfigInfo dbinfo = DBConfigInfo.getInstance();

		if (dbinfo.getIsWinAuth()
				&& dbinfo.getDBType() == DBTypes.SqlServer) {

			jdbcUrl += ";integratedSecurity=true;";

		}

		String configFilePath = Common.combineLocalPath(AppConfig
				.getInstance().getCfgDir(), "c3p0-config.xml");

		// The property is set only when the file exists and before the pool object is created, so
		// c3p0 can read it; otherwise c3p0 keeps its defaults.
		if (new File(configFilePath).exists())
			System.setProperty("com.mchange.v2.c3p0.cfg.xml", configFilePath);

		ComboPooledDataSource cpds = new ComboPooledDataSource();
		cpds.setDriverClass(driverClass);
		cpds.setJdbcUrl(jdbcUrl);
		cpds.setUser(user);
		cpds.setPassword(password);

		return cpds;
	}

	/**
	 * A null pool is ignored, and failures while destroying are printed, not rethrown.
	 */
	public static void destroy(DataSource dataSource) {
		try {
			if (dataSource != null) {
				DataSources.destroy(dataSource);
				dataSource = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {
		try {
			destroy(pooled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each attemptClose overload skips null and prints close failures, so it can be called from a
	 * finally block without masking the original exception.
	 */
	static void attemptClose(final ResultSet resultSet) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	static void attemptClose(final Statement statement) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void attemptClose(final Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
