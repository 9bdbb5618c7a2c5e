/*
 * Developer harness whose static initializer calls StartManager.loadClass before main runs. main
 * starts the configuration singletons, opens a database connection, prints the column definition
 * string for each field of table FileldTypeTest, and closes the connection in a finally block. The
 * other static helpers are not called from main: a CLOB round trip, a forward-only row count, a
 * class-file version reader, writing a sample product list, and writing a version marker file.
 * Most failures are printed or swallowed rather than thrown.
 */
package cn.com.selmetix.filesync.client.main;

import cn.com.selmetix.filesync.client.cache.HisProductCache;
import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.ProxyInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class MainTest {
	static {
		// Runs once, when MainTest is first initialised, which is before main executes.
		StartManager.loadClass();
	}

	/**
	 * Prints a dash every 100 ms for 1000 iterations and raises num each time, so num goes from 10
	 * to 1010 before call returns true.
	 */
	static class MyTask implements Callable<Boolean> {

		public int num = 10;

		@Override
		public Boolean call() throws Exception {
			for (int i = 0; i < 1000; i++) {
				Thread.sleep(100);
				System.out.print('-');
				num++;
			}
			return true;
		};
	}

	/**
	 * Value that testClob writes and then compares unchanged against what it reads back.
	 */
	public static final String NO_GBK_STRING = "\uD840\uDC7C\uD840\uDC7D\uD840\uDC7E\uD840\uDC7F\uD840\uDC80" + "\uD840\uDC81\uD840\uDC82\uD840\uDC83\uD842\uDD81\uD842\uDD82" + "\uD842\uDD83\uD842\uDD84\uD842\uDD85\uD842\uDD86";

	/**
	 * Tries CREATE TABLE and swallows any exception, so the call returns normally whether or not
	 * the statement succeeds.
	 */
	public void createTestTableIfNotExists(Connection conn) throws SQLException {
		try {
			PreparedStatement stmt = conn.prepareStatement("CREATE TABLE CLOB_TEST (OB_OBJECT_ID VARCHAR2(38 BYTE) NOT NULL, CLOB1 CLOB)");
			stmt.executeUpdate();
		} catch (Exception e) {
		}
	}

	/**
	 * Inserts a row keyed by a random UUID, reads it back by that key, and prints "Test OK" if the
	 * text matches or "Test NG" if not; nothing is printed if no row comes back, and exceptions
	 * are swallowed.
	 */
	public static void testClob(Connection conn) throws SQLException {
		String id = UUID.randomUUID().toString();

		// 写入数据
		try {
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO CLOB_TEST(OB_OBJECT_ID, CLOB1) VALUES (?, ?)");
			stmt.setString(1, id);
			stmt.setString(2, NO_GBK_STRING);
			// Binding parameter 2 again replaces the earlier setString value; the length given is
			// String.length(), which counts UTF-16 chars.
			stmt.setClob(2, new StringReader(NO_GBK_STRING), NO_GBK_STRING.length());
			stmt.executeUpdate();

			// 读取数据
			stmt = conn.prepareStatement("SELECT CLOB1 FROM CLOB_TEST WHERE OB_OBJECT_ID = ?");
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				String clobValue = rs.getString(1);
				if (NO_GBK_STRING.equals(clobValue)) {
					System.out.println("Test OK");
				} else {
					System.out.println("Test NG");
				}
			}
		} catch (Exception e) {
		}
	}

	public static void main(String args[]) throws IOException {

		// All the configuration singletons are started before ConnectionFactory is asked for a
		// connection.
		try {
			LoginCRMInfo.startInstance();
			WebServer.startInstance();
			WebServerEx.startInstance();
			AppConfig.startInstance();
			ProxyInfo.startInstance();
			DBConfigInfo.startInstance();
			ProductList.startInstance();
			HisProductCache.startInstance();
			ServerConfig.startInstance();

			Connection connection = null;
			try {
				try {
					connection = ConnectionFactory.getConnection();

					DBBase dbase = DBFactory.getDBInstance(connection);

					// Looks up the columns of table FileldTypeTest and prints the string
					// getCreateFieldStr builds for each one.
					List<ProductField> fieldList = dbase.getCurTableFields("FileldTypeTest");
					for (ProductField productField : fieldList) {
						System.out.println(dbase.getCreateFieldStr(productField));
					}

				} finally {
					// Closes the connection whether or not the field listing succeeded; the inner
					// catch prints database errors, and the outer catch prints startup errors with
					// a dashed prefix.
					DBBase.close(connection);
				}
			} catch (Exception ec) {
				System.out.println(Common.getExceptionMsg(ec));
			}
		} catch (Exception e) {
			System.out.println("---------*****---------" + Common.getExceptionMsg(e));
		}

	}

	/**
	 * Scans OBJECT_ID forward-only and read-only with autocommit off and a fetch size of 1000,
	 * only counting rows. It returns the untouched OpResult on success and sets errorInfo with the
	 * exception on failure, and the connection is closed in finally.
	 */
	private static OpResult startDbIndexBuild() {
		OpResult result = new OpResult();

		Connection connection = null;
		ResultSet resultSet = null;
		try {
			connection = ConnectionFactory.getConnection();
			connection.setAutoCommit(false);

			StringBuilder sBuilder = new StringBuilder();

			sBuilder.append("select OBJECT_ID from ASHAREBALANCESHEET1");

			int fetchSize = 1000;
			PreparedStatement sta = connection.prepareStatement(sBuilder.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
			sta.setFetchSize(fetchSize);
			sta.setFetchDirection(java.sql.ResultSet.FETCH_FORWARD);

			resultSet = sta.executeQuery();

			long count = 0;
			while (resultSet.next()) {
				count += 1;
				// Prints progress every 10000 rows, for example at 10000, 20000 and 30000.
				if (count % 10000 == 0)
					System.out.println("已查询：" + String.valueOf(count));
			}
			return result;
		} catch (Exception ex) {
			result.setErrorInfo("构建客户端数据库中数据索引失败" + Common.getExceptionMsg(ex), ex);
			return result;
		} finally {
			DBBase.close(connection);
		}
	}

	/**
	 * Standard first four bytes of a Java class file.
	 */
	private static final int JAVA_CLASS_MAGIC = 0xCAFEBABE;

	/**
	 * After a matching magic number, the class file format stores the minor version before the
	 * major version as unsigned shorts, so the output reads major.minor; a file with any other
	 * magic prints nothing, and errors print a stack trace.
	 */
	public static void test(String filePaht) {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(filePaht));
			int magic = dis.readInt();
			if (magic == JAVA_CLASS_MAGIC) {
				int minorVersion = dis.readUnsignedShort();
				int majorVersion = dis.readUnsignedShort();
				System.out.println("ClassVersionTest.main() " + majorVersion + "." + minorVersion);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills one ProductInfo with fixed values, starts AppConfig and then ProductList, stores the
	 * item, and saves the list document.
	 */
	public static void buildProductList() {
		ProductInfo pInfo = new ProductInfo();
		pInfo.setProductName("AShareDescription");
		pInfo.setProductCnName("中文名AShareDescription");
		pInfo.setDownLoadFileTime("2016-05-20 12:12:12");
		pInfo.setExpireDate("2017-05-20");
		pInfo.setIncrement(false);
		pInfo.setLastUpdateTime("2016-05-20 12:12:12");
		pInfo.setPriority(2);
		pInfo.setStandard(true);
		pInfo.setToDBFilesCount(1);
		pInfo.setToDBFileTime("2016-05-20 12:12:12");
		pInfo.setToDownLoadFilesCount(1);

		AppConfig.startInstance();
		ProductList.startInstance();
		ProductList.getInstance().setItem(pInfo);
		ProductList.getInstance().saveDoc();
	}

	/**
	 * Returns "1" if version.xml already exists under the local WIND/UPDATE/INFO path. Otherwise
	 * it writes "testtest" there and returns "2", or returns the write error with no result.
	 */
	static OpTResult<String> Do() {

		OpTResult<String> result = new OpTResult<String>();

		String fileFullPath = Common.getLocalPath("WIND/UPDATE/INFO") + File.separator + "version.xml";

		// 检查更新文件是否存在
		File vFile = new File(fileFullPath);
		if (vFile.exists()) {
			result.setResult("1");
			return result;
		}

		OpResult re1 = FileUtil.WriteFile("testtest", fileFullPath);
		if (!re1.isSuccess()) {
			result.setErrorInfo(re1.getErrorInfo());
		} else {
			result.setResult("2");
		}

		return result;
	}
}
