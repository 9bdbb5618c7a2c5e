/*
 * Checks a Replace history load from end to end against a local web server started by TestEnv.
 * setUp copies two demo table structures, registers them for user "demo", logs in and fetches the
 * product list. The command is then queued, and the download thread is run pass by pass until the
 * product reaches ImportingToDB. HisDataFileToDBThread then switches the history rows in for the
 * live table, and UploadLogThread delivers the reports, which are read back with
 * TestEnv.lastReport. The second test breaks one row so the load fails and checks that the live
 * table, the product state and the uploaded log show the failure.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

/**
 * The Replace history load: a GetHisData command from the stand-in queues the history files of a
 * root product's children, the history download thread fetches them, HisDataFileToDBThread loads
 * them into TMP_<table> and switches it in for the live MariaDB table, and the reissue and status
 * reports reach the stand-in.
 */
public class HisDataFileToDBThreadTest {
	/**
	 * Live and TMP tables are dropped both before and after the tests, so no run sees an earlier
	 * one's tables.
	 */
	private static final String[] TABLES = { "E_RPL", "TMP_E_RPL", "E_RPLF", "TMP_E_RPLF" };
	/** The fields of the history files, in the order of the table structure. */
	private static final String[] FIELDS = { "OBJECT_ID", "S_INFO_CODE", "S_INFO_NAME", "TRADE_DT", "S_DQ_CLOSE", "OPMODE" };
	/**
	 * Shared by both tests and stopped in tearDown.
	 */
	private static FileSyncStandInServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		// The server starts before the config check and login, which need it.
		server = TestEnv.startServer();
		TestEnv.copyDemoTable("E_RPL");
		TestEnv.copyDemoTable("E_RPLF");
		TestEnv.serverProducts("demo", "E_RPL", "E_RPLF");
		TestEnv.dropTables(TABLES);
		TestEnv.checkConfigAndLogIn();
		assertTrue(DataDownloader.instance.getProductInfo().isSuccess());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
		TestEnv.dropTables(TABLES);
	}

	@Test
	public void replaceLoadSwitchesInExactlyTheHistoryRowsAndReports() throws Exception {
		// R-9 is not in any history file, so a replace must remove it; a merge would keep it.
		liveTable("E_RPL");
		TestEnv.sql("INSERT INTO E_RPL VALUES ('{R-1}','600001.SH','旧','20240104',9.0,'2024-01-04 10:00:00','0'),"
				+ "('{R-9}','600009.SH','多余','20240104',1.0,'2024-01-04 10:00:00','0')");
		// Two child files of E_RPL, with ids 21 and 22.
		historyFile("E_RPL-1", 21, row("{R-1}", "600001.SH", "甲", "10.5000"), row("{R-2}", "600002.SH", "乙", "8.0000"));
		historyFile("E_RPL-2", 22, row("{R-3}", "600003.SH", "丙", "3.3000"));
		// The file list holds product,fileID pairs separated by ';'.
		TestEnv.queueGetHisData("E_RPL-1,21;E_RPL-2,22", "Replace");

		HisDataFileDownLoadThread download = new HisDataFileDownLoadThread("历史数据下载线程", 600);
		download.runInner();
		// The first pass leaves the product in Downloading until every child file is present; the
		// second pass moves it to ImportingToDB.
		assertEquals("waits for every child file", "Downloading", TestEnv.hisProducts().get("E_RPL").getString("status"));
		download.runInner();
		assertEquals("ImportingToDB", TestEnv.hisProducts().get("E_RPL").getString("status"));

		HisDataFileToDBThread toDB = new HisDataFileToDBThread("历史数据入库线程", 1200);
		toDB.start();
		try {
			// The product leaves hisProducts once the switch is done; waits at most 30000 ms.
			assertTrue(TestEnv.waitFor(() -> !TestEnv.hisProducts().containsKey("E_RPL"), 30000));
		} finally {
			toDB.setNotifyStop(true);
			// Stop flag first, then join, so the loop ends.
			toDB.join();
		}
		Map<String, String> rows = rows("E_RPL");
		// The TreeMap orders keys; R-1 carries the history values and R-9 is gone.
		assertEquals("{{R-1}=甲 10.5000, {R-2}=乙 8.0000, {R-3}=丙 3.3000}", rows.toString());
		assertFalse(tableExists("TMP_E_RPL"));
		// the downloaded history files go with the job
		assertFalse(new File(AppConfig.getInstance().getRealFileDataDir(), "E_RPL-H").exists());

		UploadLogThread upload = new UploadLogThread("日志上传线程", 600);
		upload.start();
		try {
			// Waits for the reissue of the root and the status of the last child, at most 30000
			// ms.
			assertTrue(TestEnv.waitFor(() -> TestEnv.lastReport("SetReissue", "E_RPL") != null
					&& TestEnv.lastReport("ReportHisInfo", "E_RPL-2") != null, 30000));
		} finally {
			upload.setNotifyStop(true);
			upload.join();
		}
		// The start date has 8 characters.
		assertEquals(8, TestEnv.lastReport("SetReissue", "E_RPL").getString("startdate").length());
		for (String child : new String[] { "E_RPL-1", "E_RPL-2" }) {
			JSONObject status = TestEnv.lastReport("ReportHisInfo", child);
			// Every child reports status "8" with isok "1".
			assertEquals("8", status.getString("status"));
			assertEquals("1", status.getString("isok"));
		}
	}

	@Test
	public void aFailedLoadKeepsTheLiveTableAndReportsTheFailure() throws Exception {
		liveTable("E_RPLF");
		TestEnv.sql("INSERT INTO E_RPLF VALUES ('{F-1}','600001.SH','旧','20240104',9.0,'2024-01-04 10:00:00','0')");
		// "N/A" cannot go into the DECIMAL column S_DQ_CLOSE, so the load fails.
		historyFile("E_RPLF", 31, row("{F-2}", "600002.SH", "乙", "8.0000"), row("{F-3}", "600003.SH", "丙", "N/A"));
		TestEnv.queueGetHisData("E_RPLF,31", "Replace");
		// With one child file, one download pass reaches ImportingToDB.
		new HisDataFileDownLoadThread("历史数据下载线程", 600).runInner();

		// A single pass on the calling thread, so the checks below run after it has finished.
		new HisDataFileToDBThread("历史数据入库线程", 1200).runInner();

		// The live table keeps its old row, and F-2 is not added.
		assertEquals("{{F-1}=旧 9.0000}", rows("E_RPLF").toString());
		JSONObject his = TestEnv.hisProducts().get("E_RPLF");
		assertEquals("ImportingToDB", his.getString("status"));
		// The product stays in ImportingToDB, with onExceptionTime set.
		assertTrue(his.getBooleanValue("onExceptionTime"));
		String failure = null;
		// Looks in the upload log folder for H_ files that mention ImportingToDB; if several
		// match, the last one read wins.
		for (File log : new File(AppConfig.getInstance().getUpLogDir()).listFiles()) {
			String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
			if (log.getName().startsWith("H_") && text.contains("ImportingToDB")) {
				failure = text;
			}
		}
		assertNotNull(failure);
		assertEquals(31, JSON.parseObject(failure).getIntValue("fileID"));
		// The log reports file 31 as not OK.
		assertFalse(JSON.parseObject(failure).getBooleanValue("oK"));
	}

	private static void historyFile(String product, long fileID, String... rows) throws Exception {
		// The server serves history files from
		// history/<product>/<fileID>#<version>#<product>.xml.gz.
		FileUtils.writeByteArrayToFile(new File(TestEnv.serverData(), "history/" + product + "/" + fileID + "#20240105180000#" + product + ".xml.gz"),
				TestEnv.gzip(TestEnv.dataSet(FIELDS, "2024/01/05 00:00:00", "2024/01/05 18:00:00", rows)));
	}

	private static String row(String id, String code, String name, String close) {
		// Every row gets the same trade date and OPMODE "0".
		return TestEnv.product(FIELDS, id, code, name, "20240105", close, "0");
	}

	/** The live table in the shape that the client creates for the DEMO_QUOTE structure. */
	private static void liveTable(String name) throws Exception {
		// OPDATE is in the table but not in FIELDS, so the history files never carry it.
		TestEnv.sql("CREATE TABLE " + name + " (OBJECT_ID varchar(38) NOT NULL, S_INFO_CODE varchar(20), S_INFO_NAME varchar(40),"
				+ " TRADE_DT varchar(8), S_DQ_CLOSE decimal(20,4), OPDATE datetime, OPMODE varchar(1),"
				+ " PRIMARY KEY (OBJECT_ID)) DEFAULT CHARSET=utf8mb4");
	}

	/** OBJECT_ID -> "S_INFO_NAME S_DQ_CLOSE". */
	private static Map<String, String> rows(String table) throws Exception {
		// A TreeMap, so toString lists keys in sorted order and can be compared as one string.
		Map<String, String> rows = new TreeMap<String, String>();
		Connection conn = TestEnv.db();
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT OBJECT_ID,S_INFO_NAME,S_DQ_CLOSE FROM " + table);
			while (rs.next()) {
				rows.put(rs.getString(1), rs.getString(2) + " " + rs.getString(3));
			}
		} finally {
			// Closed in finally so a failed query does not leave the connection open.
			conn.close();
		}
		return rows;
	}

	private static boolean tableExists(String table) throws Exception {
		Connection conn = TestEnv.db();
		try {
			// True when getTables finds any match in the current catalog.
			return conn.getMetaData().getTables(conn.getCatalog(), null, table, null).next();
		} finally {
			conn.close();
		}
	}
}
