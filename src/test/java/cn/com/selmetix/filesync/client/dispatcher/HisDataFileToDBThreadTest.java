package cn.com.selmetix.filesync.client.dispatcher;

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
import cn.com.selmetix.filesync.client.main.StartManager;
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
	private static final String[] TABLES = { "E_RPL", "TMP_E_RPL", "E_RPLF", "TMP_E_RPLF" };
	private static FileSyncStandInServer server;
	private static int commandID = 0;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		File data = TestEnv.serverData();
		JSONArray products = new JSONArray();
		for (String name : new String[] { "E_RPL", "E_RPLF" }) {
			JSONObject p = new JSONObject();
			p.put("productName", name);
			p.put("productCnName", name);
			p.put("priority", 1);
			p.put("expireDate", "2099-12-31 00:00:00");
			p.put("increment", true);
			p.put("standard", true);
			products.add(p);
			FileUtils.copyFile(new File(data, "tables/DEMO_QUOTE.json"), new File(data, "tables/" + name + ".json"));
		}
		FileUtils.writeStringToFile(new File(data, "products/demo.json"), products.toJSONString(), StandardCharsets.UTF_8);
		TestEnv.dropTables(TABLES);
		StartManager.checkConfig();
		assertTrue(DataDownloader.instance.loginCRM(LoginCRMInfo.getInstance().getLoginName(),
				LoginCRMInfo.getInstance().getPass().getResult()).isSuccess());
		assertTrue(DataDownloader.instance.getProductInfo().isSuccess());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
		TestEnv.dropTables(TABLES);
	}

	@Test
	public void replaceLoadSwitchesInExactlyTheHistoryRowsAndReports() throws Exception {
		liveTable("E_RPL");
		sql("INSERT INTO E_RPL VALUES ('{R-1}','600001.SH','旧','20240104',9.0,'2024-01-04 10:00:00','0'),"
				+ "('{R-9}','600009.SH','多余','20240104',1.0,'2024-01-04 10:00:00','0')");
		historyFile("E_RPL-1", 21, row("{R-1}", "600001.SH", "甲", "10.5000"), row("{R-2}", "600002.SH", "乙", "8.0000"));
		historyFile("E_RPL-2", 22, row("{R-3}", "600003.SH", "丙", "3.3000"));
		queue("E_RPL-1,21;E_RPL-2,22", "Replace");

		HisDataFileDownLoadThread download = new HisDataFileDownLoadThread("历史数据下载线程", 600);
		download.runInner();
		assertEquals("waits for every child file", "Downloading", hisProducts().get("E_RPL").getString("status"));
		download.runInner();
		assertEquals("ImportingToDB", hisProducts().get("E_RPL").getString("status"));

		HisDataFileToDBThread toDB = new HisDataFileToDBThread("历史数据入库线程", 1200);
		toDB.start();
		try {
			assertTrue(TestEnv.waitFor(() -> !hisProducts().containsKey("E_RPL"), 30000));
		} finally {
			toDB.setNotifyStop(true);
			toDB.join();
		}
		Map<String, String> rows = rows("E_RPL");
		assertEquals("{{R-1}=甲 10.5000, {R-2}=乙 8.0000, {R-3}=丙 3.3000}", rows.toString());
		assertFalse(tableExists("TMP_E_RPL"));

		UploadLogThread upload = new UploadLogThread("日志上传线程", 600);
		upload.start();
		try {
			assertTrue(TestEnv.waitFor(() -> lastReport("SetReissue", "E_RPL") != null
					&& lastReport("ReportHisInfo", "E_RPL-2") != null, 30000));
		} finally {
			upload.setNotifyStop(true);
			upload.join();
		}
		assertEquals(8, lastReport("SetReissue", "E_RPL").getString("startdate").length());
		for (String child : new String[] { "E_RPL-1", "E_RPL-2" }) {
			JSONObject status = lastReport("ReportHisInfo", child);
			assertEquals("8", status.getString("status"));
			assertEquals("1", status.getString("isok"));
		}
	}

	@Test
	public void aFailedLoadKeepsTheLiveTableAndReportsTheFailure() throws Exception {
		liveTable("E_RPLF");
		sql("INSERT INTO E_RPLF VALUES ('{F-1}','600001.SH','旧','20240104',9.0,'2024-01-04 10:00:00','0')");
		historyFile("E_RPLF", 31, row("{F-2}", "600002.SH", "乙", "8.0000"), row("{F-3}", "600003.SH", "丙", "N/A"));
		queue("E_RPLF,31", "Replace");
		new HisDataFileDownLoadThread("历史数据下载线程", 600).runInner();

		new HisDataFileToDBThread("历史数据入库线程", 1200).runInner();

		assertEquals("{{F-1}=旧 9.0000}", rows("E_RPLF").toString());
		JSONObject his = hisProducts().get("E_RPLF");
		assertEquals("ImportingToDB", his.getString("status"));
		assertTrue(his.getBooleanValue("onExceptionTime"));
		String failure = null;
		for (File log : new File(AppConfig.getInstance().getUpLogDir()).listFiles()) {
			String text = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
			if (log.getName().startsWith("H_") && text.contains("ImportingToDB")) {
				failure = text;
			}
		}
		assertNotNull(failure);
		assertEquals(31, JSON.parseObject(failure).getIntValue("fileID"));
		assertFalse(JSON.parseObject(failure).getBooleanValue("oK"));
	}

	private static void queue(String products, String optype) throws Exception {
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "commands/demo/" + (++commandID) + ".txt"),
				"GetHisData##product=" + products + "##optype=" + optype + "##priority=5", StandardCharsets.UTF_8);
		new ServerCommandThread("指令执行线程", 1800).runInner();
	}

	private static void historyFile(String product, long fileID, String... rows) throws Exception {
		File file = new File(TestEnv.serverData(), "history/" + product + "/" + fileID + "#20240105180000#" + product + ".xml.gz");
		file.getParentFile().mkdirs();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSet>\n"
				+ "<xs:schema id=\"DataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "<xs:element name=\"Product\">\n<xs:complexType>\n<xs:sequence>\n");
		for (String field : new String[] { "OBJECT_ID", "S_INFO_CODE", "S_INFO_NAME", "TRADE_DT", "S_DQ_CLOSE", "OPMODE" }) {
			sb.append("<xs:element name=\"").append(field).append("\" type=\"xs:string\" minOccurs=\"0\" />\n");
		}
		sb.append("</xs:sequence>\n</xs:complexType>\n</xs:element>\n</xs:schema>\n<Head><planDate>2024/01/05 00:00:00</planDate><rowCount>")
				.append(rows.length).append("</rowCount><generateDate>2024/01/05 18:00:00</generateDate></Head>\n");
		for (String row : rows) {
			sb.append(row).append('\n');
		}
		Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8);
		try {
			w.write(sb.append("</DataSet>\n").toString());
		} finally {
			w.close();
		}
	}

	private static String row(String id, String code, String name, String close) {
		return "<Product><OBJECT_ID>" + id + "</OBJECT_ID><S_INFO_CODE>" + code + "</S_INFO_CODE><S_INFO_NAME>" + name
				+ "</S_INFO_NAME><TRADE_DT>20240105</TRADE_DT><S_DQ_CLOSE>" + close + "</S_DQ_CLOSE><OPMODE>0</OPMODE></Product>";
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
	private static void liveTable(String name) throws Exception {
		sql("CREATE TABLE " + name + " (OBJECT_ID varchar(38) NOT NULL, S_INFO_CODE varchar(20), S_INFO_NAME varchar(40),"
				+ " TRADE_DT varchar(8), S_DQ_CLOSE decimal(20,4), OPDATE datetime, OPMODE varchar(1),"
				+ " PRIMARY KEY (OBJECT_ID)) DEFAULT CHARSET=utf8mb4");
	}

	/** OBJECT_ID -> "S_INFO_NAME S_DQ_CLOSE". */
	private static Map<String, String> rows(String table) throws Exception {
		Map<String, String> rows = new TreeMap<String, String>();
		Connection conn = TestEnv.db();
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT OBJECT_ID,S_INFO_NAME,S_DQ_CLOSE FROM " + table);
			while (rs.next()) {
				rows.put(rs.getString(1), rs.getString(2) + " " + rs.getString(3));
			}
		} finally {
			conn.close();
		}
		return rows;
	}

	private static boolean tableExists(String table) throws Exception {
		Connection conn = TestEnv.db();
		try {
			return conn.getMetaData().getTables(conn.getCatalog(), null, table, null).next();
		} finally {
			conn.close();
		}
	}

	private static void sql(String sql) throws Exception {
		Connection conn = TestEnv.db();
		try {
			conn.createStatement().execute(sql);
		} finally {
			conn.close();
		}
	}
}
