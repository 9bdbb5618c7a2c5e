package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.dispatcher.HisDataFileDownLoadThread;
import cn.com.selmetix.filesync.client.dispatcher.UploadLogThread;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

/**
 * The Increment history load: a GetHisData command from the stand-in queues the history file, the
 * history download thread fetches it, HisDataCompareProgress compares it with the live MariaDB
 * table and applies the differences, and the reissue and status reports reach the stand-in.
 */
public class HisDataCompareProgressTest {
	/**
	 * One product per case, so a failed one left unfinished cannot touch the others.
	 */
	private static final String[] PRODUCTS = { "E_INC", "E_IFA", "E_IFB" };
	/** The fields of the history files, in the order of the table structure. */
	private static final String[] FIELDS = { "OBJECT_ID", "S_INFO_CODE", "S_INFO_NAME", "TRADE_DT", "S_DQ_CLOSE", "ANN_TIME", "OPMODE" };
	private static FileSyncStandInServer server;
	/** The compare thread of this run: started once (runBeforeInner), then one runInner per task. */
	private static HisDataCompareProgress progress;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		File data = TestEnv.serverData();
		// the sample structure and a date column
		JSONArray fields = JSON.parseArray(FileUtils.readFileToString(new File(data, "tables/DEMO_QUOTE.json"), StandardCharsets.UTF_8));
		// ANN_TIME is appended after the sample fields. In the data files it therefore comes
		// before OPMODE, while the live table has it last.
		fields.add(JSON.parseObject("{\"fieldName\":\"ANN_TIME\",\"fieldType\":\"DATE\",\"columnSize\":0,\"scale\":0,\"precision\":0,\"desc\":\"\",\"nvarchar\":false,\"null\":true}"));
		for (String name : PRODUCTS) {
			FileUtils.writeStringToFile(new File(data, "tables/" + name + ".json"), fields.toJSONString(), StandardCharsets.UTF_8);
		}
		TestEnv.serverProducts("demo", PRODUCTS);
		TestEnv.dropTables(PRODUCTS);
		TestEnv.checkConfigAndLogIn();
		assertTrue(DataDownloader.instance.getProductInfo().isSuccess());
		progress = new HisDataCompareProgress(HisDataCompareProgress.title + "线程", 900);
		// Started once here; each test then runs one pass through compare().
		progress.runBeforeInner();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
		TestEnv.dropTables(PRODUCTS);
	}

	@Test
	public void incrementLoadAppliesOnlyTheDifferencesAndReports() throws Exception {
		liveTable("E_INC", "");
		// {E-1} changes, {E-2} matches the file, {E-3} is missing from it and {E-4} is new.
		TestEnv.sql("INSERT INTO E_INC VALUES ('{E-1}','600001.SH','甲','20240104',9.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{E-2}','600002.SH','乙','20240105',8.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{E-3}','600003.SH','丙','20240104',3.3,'2024-01-04 10:00:00','0','2024-01-04 09:30:00')");
		// {E-2}'s ANN_TIME is given with +08:00 against the stored 2024-01-04 09:30:00, and it
		// still counts as unchanged: its OPDATE is asserted below.
		File local = queueAndDownload("E_INC", 7, row("{E-1}", "600001.SH", "甲", "20240105", "10.5000"),
				row("{E-2}", "600002.SH", "乙", "20240105", "8.0000"), row("{E-4}", "600004.SH", "丁", "20240105", "4.4000"));

		compare();

		Map<String, String[]> rows = rows("E_INC");
		assertEquals(3, rows.size());
		assertEquals("10.5000", rows.get("{E-1}")[0]);
		assertEquals("20240105", rows.get("{E-1}")[1]);
		assertNotNull("a changed row gets the client's op time", rows.get("{E-1}")[2]);
		// The old OPDATE was 2024-01-04 10:00:00, so a different date means the row was rewritten.
		assertFalse(rows.get("{E-1}")[2].startsWith("2024-01-04"));
		assertEquals("unchanged row untouched", "2024-01-04 10:00:00", rows.get("{E-2}")[2]);
		// A key missing from the history file is taken as removed on the server.
		assertFalse(rows.containsKey("{E-3}"));
		assertEquals("4.4000", rows.get("{E-4}")[0]);
		assertNotNull(rows.get("{E-4}")[2]);
		assertFalse("the applied history file is cleared", local.exists());

		reissueAndUpload("E_INC");
		assertFalse(TestEnv.hisProducts().containsKey("E_INC"));
		JSONObject reissue = TestEnv.lastReport("SetReissue", "E_INC");
		assertEquals(8, reissue.getString("startdate").length());
		JSONObject status = TestEnv.lastReport("ReportHisInfo", "E_INC");
		assertEquals("7", status.getString("fileid"));
		assertEquals("1", status.getString("isok"));
	}

	@Test
	public void aFailedStepLeavesTheLiveTableAsItWasAndTheProductUnfinished() throws Exception {
		// the live table refuses the changed row, so applying the differences fails
		liveTable("E_IFA", ",CONSTRAINT CK_E_IFA CHECK (S_DQ_CLOSE < 100)");
		TestEnv.sql("INSERT INTO E_IFA VALUES ('{A-1}','600001.SH','甲','20240104',9.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{A-2}','600002.SH','乙','20240104',8.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00')");
		queueAndDownload("E_IFA", 11, row("{A-1}", "600001.SH", "甲", "20240105", "500.0000"),
				row("{A-3}", "600003.SH", "丙", "20240105", "3.0000"));
		// The CHECK refuses 500 for {A-1}. {A-3} is not kept either, so the differences apply all
		// or nothing.
		compare();
		assertEquals(2, rows("E_IFA").size());
		assertEquals("9.0000", rows("E_IFA").get("{A-1}")[0]);
		assertUnfinished("E_IFA");

		// the history file cannot be read to its end: nothing may be taken as removed on the server
		liveTable("E_IFB", "");
		TestEnv.sql("INSERT INTO E_IFB VALUES ('{B-1}','600001.SH','甲','20240104',9.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{B-2}','600002.SH','乙','20240104',8.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00')");
		queueAndDownload("E_IFB", 12, row("{B-1}", "600001.SH", "甲", "20240105", "N/A"),
				row("{B-2}", "600002.SH", "乙", "20240104", "8.0000"));
		compare();
		// {B-2} is in the file after the unreadable row, and both live rows stay.
		assertEquals(2, rows("E_IFB").size());
		assertUnfinished("E_IFB");
	}

	private static void assertUnfinished(String product) throws Exception {
		JSONObject his = TestEnv.hisProducts().get(product);
		assertNotNull(his);
		assertEquals("ImportingToDB", his.getString("status"));
		assertTrue(his.getBooleanValue("onExceptionTime"));
	}

	/** Queues GetHisData at the stand-in, runs the command thread and one history download pass. */
	private static File queueAndDownload(String product, long fileID, String... rows) throws Exception {
		// Server name: <fileID>#<version>#<product>_HIS.xml.gz under history/<product>.
		FileUtils.writeByteArrayToFile(new File(TestEnv.serverData(), "history/" + product + "/" + fileID + "#20240105180000#" + product + "_HIS.xml.gz"),
				TestEnv.gzip(TestEnv.dataSet(FIELDS, "2024/01/05 00:00:00", "2024/01/05 18:00:00", rows)));
		TestEnv.queueGetHisData(product + "," + fileID, "Increment");
		new HisDataFileDownLoadThread("历史数据下载线程", 600).runInner();
		// The local copy sits under <product>-H/<product>, with "1" as its version part instead of
		// the server's.
		File local = new File(AppConfig.getInstance().getRealFileDataDir(),
				product + "-H/" + product + "/" + fileID + "#1#" + product + "_HIS.xml.gz");
		assertTrue(local.isFile());
		assertEquals("ImportingToDB", TestEnv.hisProducts().get(product).getString("status"));
		return local;
	}

	/** One pass of the compare thread: it takes the next root product waiting for an Increment load. */
	private static void compare() {
		progress.runInner();
	}

	/** Runs the history download thread (reissue) and the log upload thread until the reports are in. */
	private static void reissueAndUpload(final String product) throws Exception {
		HisDataFileDownLoadThread download = new HisDataFileDownLoadThread("历史数据下载线程", 600);
		UploadLogThread upload = new UploadLogThread("日志上传线程", 600);
		download.start();
		upload.start();
		try {
			assertTrue(TestEnv.waitFor(() -> TestEnv.lastReport("SetReissue", product) != null, 30000));
		} finally {
			download.setNotifyStop(true);
			upload.setNotifyStop(true);
			download.join();
			upload.join();
		}
	}

	/** The live table in the shape that the client creates for the DEMO_QUOTE structure. */
	private static void liveTable(String name, String extra) throws Exception {
		// extra goes after the primary key, inside the parentheses, so it must start with a comma.
		TestEnv.sql("CREATE TABLE " + name + " (OBJECT_ID varchar(38) NOT NULL, S_INFO_CODE varchar(20), S_INFO_NAME varchar(40),"
				+ " TRADE_DT varchar(8), S_DQ_CLOSE decimal(20,4), OPDATE datetime, OPMODE varchar(1), ANN_TIME datetime,"
				+ " PRIMARY KEY (OBJECT_ID)" + extra + ") DEFAULT CHARSET=utf8mb4");
	}

	/** OBJECT_ID -> {S_DQ_CLOSE, TRADE_DT, OPDATE}. */
	private static Map<String, String[]> rows(String table) throws Exception {
		Map<String, String[]> rows = new TreeMap<String, String[]>();
		Connection conn = TestEnv.db();
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT OBJECT_ID,S_DQ_CLOSE,TRADE_DT,OPDATE FROM " + table);
			while (rs.next()) {
				rows.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), rs.getString(4) });
			}
		} finally {
			conn.close();
		}
		return rows;
	}

	private static String row(String id, String code, String name, String date, String close) {
		// Every row gets the same ANN_TIME with a +08:00 offset, and OPMODE 0.
		return TestEnv.product(FIELDS, id, code, name, date, close, "2024-01-04T09:30:00+08:00", "0");
	}
}
