package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.dispatcher.HisDataFileDownLoadThread;
import cn.com.selmetix.filesync.client.dispatcher.ServerCommandThread;
import cn.com.selmetix.filesync.client.dispatcher.UploadLogThread;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

/**
 * The Increment history load: a GetHisData command from the stand-in queues the history file, the
 * history download thread fetches it, HisDataCompareProgress compares it with the live MariaDB
 * table and applies the differences, and the reissue and status reports reach the stand-in.
 */
public class HisDataCompareProgressTest {
	private static final String[] PRODUCTS = { "E_INC", "E_IFA", "E_IFB" };
	private static FileSyncStandInServer server;
	private static int commandID = 0;
	/** The compare thread of this run: started once (runBeforeInner), then one runInner per task. */
	private static HisDataCompareProgress progress;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		File data = TestEnv.serverData();
		JSONArray products = new JSONArray();
		for (String name : PRODUCTS) {
			JSONObject p = new JSONObject();
			p.put("productName", name);
			p.put("productCnName", name);
			p.put("priority", 1);
			p.put("expireDate", "2099-12-31 00:00:00");
			p.put("increment", true);
			p.put("standard", true);
			products.add(p);
		}
		// the sample structure and a date column
		JSONArray fields = JSON.parseArray(FileUtils.readFileToString(new File(data, "tables/DEMO_QUOTE.json"), StandardCharsets.UTF_8));
		fields.add(JSON.parseObject("{\"fieldName\":\"ANN_TIME\",\"fieldType\":\"DATE\",\"columnSize\":0,\"scale\":0,\"precision\":0,\"desc\":\"\",\"nvarchar\":false,\"null\":true}"));
		for (String name : PRODUCTS) {
			FileUtils.writeStringToFile(new File(data, "tables/" + name + ".json"), fields.toJSONString(), StandardCharsets.UTF_8);
		}
		FileUtils.writeStringToFile(new File(data, "products/demo.json"), products.toJSONString(), StandardCharsets.UTF_8);
		TestEnv.dropTables(PRODUCTS);
		StartManager.checkConfig();
		assertTrue(DataDownloader.instance.loginCRM(LoginCRMInfo.getInstance().getLoginName(),
				LoginCRMInfo.getInstance().getPass().getResult()).isSuccess());
		assertTrue(DataDownloader.instance.getProductInfo().isSuccess());
		progress = new HisDataCompareProgress(HisDataCompareProgress.title + "线程", 900);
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
		sql("INSERT INTO E_INC VALUES ('{E-1}','600001.SH','甲','20240104',9.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{E-2}','600002.SH','乙','20240105',8.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{E-3}','600003.SH','丙','20240104',3.3,'2024-01-04 10:00:00','0','2024-01-04 09:30:00')");
		File local = queueAndDownload("E_INC", 7, row("{E-1}", "600001.SH", "甲", "20240105", "10.5000"),
				row("{E-2}", "600002.SH", "乙", "20240105", "8.0000"), row("{E-4}", "600004.SH", "丁", "20240105", "4.4000"));

		compare();

		Map<String, String[]> rows = rows("E_INC");
		assertEquals(3, rows.size());
		assertEquals("10.5000", rows.get("{E-1}")[0]);
		assertEquals("20240105", rows.get("{E-1}")[1]);
		assertNotNull("a changed row gets the client's op time", rows.get("{E-1}")[2]);
		assertFalse(rows.get("{E-1}")[2].startsWith("2024-01-04"));
		assertEquals("unchanged row untouched", "2024-01-04 10:00:00", rows.get("{E-2}")[2]);
		assertFalse(rows.containsKey("{E-3}"));
		assertEquals("4.4000", rows.get("{E-4}")[0]);
		assertNotNull(rows.get("{E-4}")[2]);
		assertFalse("the applied history file is cleared", local.exists());

		reissueAndUpload("E_INC");
		assertFalse(hisProducts().containsKey("E_INC"));
		JSONObject reissue = lastReport("SetReissue", "E_INC");
		assertEquals(8, reissue.getString("startdate").length());
		JSONObject status = lastReport("ReportHisInfo", "E_INC");
		assertEquals("7", status.getString("fileid"));
		assertEquals("1", status.getString("isok"));
	}

	@Test
	public void aFailedStepLeavesTheLiveTableAsItWasAndTheProductUnfinished() throws Exception {
		// the live table refuses the changed row, so applying the differences fails
		liveTable("E_IFA", ",CONSTRAINT CK_E_IFA CHECK (S_DQ_CLOSE < 100)");
		sql("INSERT INTO E_IFA VALUES ('{A-1}','600001.SH','甲','20240104',9.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{A-2}','600002.SH','乙','20240104',8.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00')");
		queueAndDownload("E_IFA", 11, row("{A-1}", "600001.SH", "甲", "20240105", "500.0000"),
				row("{A-3}", "600003.SH", "丙", "20240105", "3.0000"));
		compare();
		assertEquals(2, rows("E_IFA").size());
		assertEquals("9.0000", rows("E_IFA").get("{A-1}")[0]);
		assertUnfinished("E_IFA");

		// the history file cannot be read to its end: nothing may be taken as removed on the server
		liveTable("E_IFB", "");
		sql("INSERT INTO E_IFB VALUES ('{B-1}','600001.SH','甲','20240104',9.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00'),"
				+ "('{B-2}','600002.SH','乙','20240104',8.0,'2024-01-04 10:00:00','0','2024-01-04 09:30:00')");
		queueAndDownload("E_IFB", 12, row("{B-1}", "600001.SH", "甲", "20240105", "N/A"),
				row("{B-2}", "600002.SH", "乙", "20240104", "8.0000"));
		compare();
		assertEquals(2, rows("E_IFB").size());
		assertUnfinished("E_IFB");
	}

	private static void assertUnfinished(String product) throws Exception {
		JSONObject his = hisProducts().get(product);
		assertNotNull(his);
		assertEquals("ImportingToDB", his.getString("status"));
		assertTrue(his.getBooleanValue("onExceptionTime"));
	}

	/** Queues GetHisData at the stand-in, runs the command thread and one history download pass. */
	private static File queueAndDownload(String product, long fileID, String... rows) throws Exception {
		File history = new File(TestEnv.serverData(), "history/" + product + "/" + fileID + "#20240105180000#" + product + "_HIS.xml.gz");
		history.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(history)), StandardCharsets.UTF_8);
		try {
			w.write(dataFile(rows));
		} finally {
			w.close();
		}
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "commands/demo/" + (++commandID) + ".txt"),
				"GetHisData##product=" + product + "," + fileID + "##optype=Increment##priority=5", StandardCharsets.UTF_8);
		new ServerCommandThread("指令执行线程", 1800).runInner();
		new HisDataFileDownLoadThread("历史数据下载线程", 600).runInner();
		File local = new File(AppConfig.getInstance().getRealFileDataDir(),
				product + "-H/" + product + "/" + fileID + "#1#" + product + "_HIS.xml.gz");
		assertTrue(local.isFile());
		assertEquals("ImportingToDB", hisProducts().get(product).getString("status"));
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
			assertTrue(TestEnv.waitFor(() -> lastReport("SetReissue", product) != null, 30000));
		} finally {
			download.setNotifyStop(true);
			upload.setNotifyStop(true);
			download.join();
			upload.join();
		}
	}

	private static Map<String, JSONObject> hisProducts() throws Exception {
		Map<String, JSONObject> map = new TreeMap<String, JSONObject>();
		JSONArray list = JSON.parseArray(FileUtils.readFileToString(
				new File(AppConfig.getInstance().getFileInfoDir(), "hisproduct.json"), StandardCharsets.UTF_8));
		for (int i = 0; i < list.size(); i++) {
			map.put(list.getJSONObject(i).getString("productName"), list.getJSONObject(i));
		}
		return map;
	}

	private static JSONObject lastReport(String name, String product) throws Exception {
		File file = new File(TestEnv.serverData(), "reports/" + name + ".log");
		JSONObject last = null;
		if (file.isFile()) {
			for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
				JSONObject report = JSON.parseObject(line);
				if (product.equals(report.getString("productname"))) {
					last = report;
				}
			}
		}
		return last;
	}

	/** The live table in the shape that the client creates for the DEMO_QUOTE structure. */
	private static void liveTable(String name, String extra) throws Exception {
		sql("CREATE TABLE " + name + " (OBJECT_ID varchar(38) NOT NULL, S_INFO_CODE varchar(20), S_INFO_NAME varchar(40),"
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

	private static void sql(String sql) throws Exception {
		Connection conn = TestEnv.db();
		try {
			conn.createStatement().execute(sql);
		} finally {
			conn.close();
		}
	}

	private static String row(String id, String code, String name, String date, String close) {
		return "<Product><OBJECT_ID>" + id + "</OBJECT_ID><S_INFO_CODE>" + code + "</S_INFO_CODE><S_INFO_NAME>" + name
				+ "</S_INFO_NAME><TRADE_DT>" + date + "</TRADE_DT><S_DQ_CLOSE>" + close
				+ "</S_DQ_CLOSE><ANN_TIME>2024-01-04T09:30:00+08:00</ANN_TIME><OPMODE>0</OPMODE></Product>";
	}

	private static String dataFile(String... rows) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSet>\n"
				+ "<xs:schema id=\"DataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "<xs:element name=\"Product\">\n<xs:complexType>\n<xs:sequence>\n");
		for (String field : new String[] { "OBJECT_ID", "S_INFO_CODE", "S_INFO_NAME", "TRADE_DT", "S_DQ_CLOSE", "ANN_TIME", "OPMODE" }) {
			sb.append("<xs:element name=\"").append(field).append("\" type=\"xs:string\" minOccurs=\"0\" />\n");
		}
		sb.append("</xs:sequence>\n</xs:complexType>\n</xs:element>\n</xs:schema>\n<Head><planDate>2024/01/05 00:00:00</planDate><rowCount>")
				.append(rows.length).append("</rowCount><generateDate>2024/01/05 18:00:00</generateDate></Head>\n");
		for (String row : rows) {
			sb.append(row).append('\n');
		}
		return sb.append("</DataSet>\n").toString();
	}
}
