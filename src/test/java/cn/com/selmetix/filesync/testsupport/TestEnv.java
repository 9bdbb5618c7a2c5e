package cn.com.selmetix.filesync.testsupport;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.dispatcher.ServerCommandThread;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import stubs.webserver.FileSyncStandInServer;

/**
 * The working folder of a test run (surefire runs each test class in its own JVM in target/test-run):
 * a fresh copy of the shipped WIND/CFG, the stand-in web server on a free port, and the local database
 * that WIND/CFG/dbconfig.xml names.
 */
public final class TestEnv {
	/** The number of the last command that {@link #queueGetHisData} placed at the stand-in. */
	private static int commandID = 0;

	/**
	 * Static helpers only, so there are no instances.
	 */
	private TestEnv() {
	}

	public static File baseDir() {
		// basedir is the project folder under Maven. Otherwise the current folder is used.
		return new File(System.getProperty("basedir", new File("").getAbsolutePath()));
	}

	/** Empties the working folder's WIND and daemon folders and copies the shipped WIND/CFG into it. */
	public static void resetWorkFolder() throws Exception {
		// These relative paths act on the current working folder. The shipped copy is read from
		// baseDir().
		FileUtils.deleteDirectory(new File("WIND"));
		FileUtils.deleteDirectory(new File("daemon"));
		FileUtils.copyDirectory(new File(baseDir(), "WIND/CFG"), new File("WIND/CFG"));
	}

	/** Sets the text of the root's child element tag in WIND/CFG/cfgFile, adding the element when missing. */
	public static void setConfig(String cfgFile, String tag, String value) throws Exception {
		File file = new File("WIND/CFG", cfgFile);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// getElementsByTagName searches all descendants, not only direct children. The first match
		// in document order is the one set.
		NodeList list = doc.getDocumentElement().getElementsByTagName(tag);
		Element element;
		if (list.getLength() > 0) {
			element = (Element) list.item(0);
		} else {
			element = doc.createElement(tag);
			doc.getDocumentElement().appendChild(element);
		}
		element.setTextContent(value);
		// The whole file is rewritten as UTF-8.
		save(doc, file);
	}

	/**
	 * Copies the sample server data into target/test-run/server-data, starts the stand-in web server on
	 * a free port and points WIND/CFG/webserver.xml at it.
	 */
	public static FileSyncStandInServer startServer() throws Exception {
		File data = new File("server-data").getAbsoluteFile();
		// Server data is rebuilt from the sample on every start, so changes from earlier tests do
		// not carry over.
		FileUtils.deleteDirectory(data);
		FileUtils.copyDirectory(new File(baseDir(), "stubs/sample-data"), data);
		// Port 0 lets the server pick a free port, which getPort reports after start.
		FileSyncStandInServer server = new FileSyncStandInServer(data, 0);
		server.start();
		File file = new File("WIND/CFG/webserver.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		((Element) doc.getElementsByTagName("server").item(0)).setAttribute("httpport", String.valueOf(server.getPort()));
		save(doc, file);
		return server;
	}

	public static File serverData() {
		return new File("server-data").getAbsoluteFile();
	}

	/** A plain connection to the test database, outside the client's pool. */
	public static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/filesync", "filesync", "filesync");
	}

	public static void dropTables(String... names) throws Exception {
		Connection conn = db();
		try {
			Statement st = conn.createStatement();
			for (String name : names) {
				st.execute("DROP TABLE IF EXISTS " + name);
			}
		} finally {
			conn.close();
		}
	}

	/** Polls the condition every 200 ms until it holds or the time is up. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// Fixed deadline: the loop checks, then sleeps 200 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// null or false counts as not holding. An exception from the condition ends the wait
			// and propagates.
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(200);
		}
		// One last check after the deadline, so a condition that became true during the final
		// sleep still counts.
		return Boolean.TRUE.equals(condition.call());
	}

	/** Reads the client's configuration (StartManager.checkConfig) and logs in with the account in logincrm.xml. */
	public static void checkConfigAndLogIn() throws Exception {
		StartManager.checkConfig();
		assertTrue(DataDownloader.instance.loginCRM(LoginCRMInfo.getInstance().getLoginName(),
				LoginCRMInfo.getInstance().getPass().getResult()).isSuccess());
	}

	/** Drops the configuration singleton, as a new start of the client would, and reads its file again. */
	public static void restartConfig(Class<?> config) throws Exception {
		// The class must have a static field named instance and a static startInstance returning
		// OpResult.
		Field instance = config.getDeclaredField("instance");
		instance.setAccessible(true);
		// Null means the next startInstance reads the file again instead of returning the old
		// object.
		instance.set(null, null);
		OpResult result = (OpResult) config.getMethod("startInstance").invoke(null);
		assertTrue(result.getErrorInfo(), result.IsSuccess());
	}

	/** Runs one SQL statement on the test database. */
	public static void sql(String sql) throws Exception {
		try (Connection conn = db()) {
			conn.createStatement().execute(sql);
		}
	}

	/** The rows that the query returns, each row's columns joined with "|". */
	public static List<String> rows(String sql) throws Exception {
		List<String> list = new ArrayList<String>();
		try (Connection conn = db(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// A NULL column appears as the text "null". For example, columns "a", NULL,
					// "3" give "a|null|3".
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				list.add(sb.toString());
			}
		}
		return list;
	}

	/** Offers the stand-in's user these products (priority 1, increment, standard, expiring 2099) in products/<user>.json. */
	public static void serverProducts(String user, String... names) throws Exception {
		JSONArray products = new JSONArray();
		for (String name : names) {
			JSONObject p = new JSONObject();
			p.put("productName", name);
			p.put("productCnName", name);
			p.put("priority", 1);
			p.put("expireDate", "2099-12-31 00:00:00");
			p.put("increment", true);
			p.put("standard", true);
			products.add(p);
		}
		// This replaces any earlier list for that user.
		FileUtils.writeStringToFile(new File(serverData(), "products/" + user + ".json"), products.toJSONString(), StandardCharsets.UTF_8);
	}

	/** Gives the stand-in's table name the structure of the sample table DEMO_QUOTE. */
	public static void copyDemoTable(String name) throws Exception {
		FileUtils.copyFile(new File(serverData(), "tables/DEMO_QUOTE.json"), new File(serverData(), "tables/" + name + ".json"));
	}

	/** Queues GetHisData (priority 5) for the demo user at the stand-in and runs one pass of the command thread. */
	public static void queueGetHisData(String products, String optype) throws Exception {
		// The counter is pre-incremented, so the first file is 1.txt. It is never reset, so ids
		// keep rising across startServer calls within one JVM.
		FileUtils.writeStringToFile(new File(serverData(), "commands/demo/" + (++commandID) + ".txt"),
				"GetHisData##product=" + products + "##optype=" + optype + "##priority=5", StandardCharsets.UTF_8);
		// One pass on the calling thread, so the command has run when this returns.
		new ServerCommandThread("指令执行线程", 1800).runInner();
	}

	/** The text of a data file: the schema of the fields, the Head (planDate, rowCount, generateDate) and the Product rows. */
	public static String dataSet(String[] fields, String planDate, String generateDate, String... products) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DataSet>\n"
				+ "<xs:schema id=\"DataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "<xs:element name=\"Product\">\n<xs:complexType>\n<xs:sequence>\n");
		for (String field : fields) {
			sb.append("<xs:element name=\"").append(field).append("\" type=\"xs:string\" minOccurs=\"0\" />\n");
		}
		// rowCount is the number of Product rows passed in. For example, two products give
		// <rowCount>2</rowCount>.
		sb.append("</xs:sequence>\n</xs:complexType>\n</xs:element>\n</xs:schema>\n<Head><planDate>").append(planDate)
				.append("</planDate><rowCount>").append(products.length).append("</rowCount><generateDate>").append(generateDate)
				.append("</generateDate></Head>\n");
		for (String product : products) {
			sb.append(product).append('\n');
		}
		return sb.append("</DataSet>\n").toString();
	}

	/** One Product row of a data file: each field's element with its value, in the order given. */
	public static String product(String[] fields, String... values) {
		StringBuilder sb = new StringBuilder("<Product>");
		// values must have at least as many entries as fields. They are inserted as given, without
		// XML escaping.
		for (int i = 0; i < fields.length; i++) {
			sb.append('<').append(fields[i]).append('>').append(values[i]).append("</").append(fields[i]).append('>');
		}
		return sb.append("</Product>").toString();
	}

	/** The text in UTF-8, gzipped. */
	public static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream before toByteArray writes the gzip trailer. Without it the data would
		// be cut short.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** The client's history list, hisproduct.json in the INFO folder. */
	public static JSONArray hisProductList() throws Exception {
		return JSON.parseArray(FileUtils.readFileToString(
				new File(AppConfig.getInstance().getFileInfoDir(), "hisproduct.json"), StandardCharsets.UTF_8));
	}

	/** The client's history list by product name. */
	public static Map<String, JSONObject> hisProducts() throws Exception {
		// The map is sorted by name. If a name occurs twice, the later entry wins.
		Map<String, JSONObject> map = new TreeMap<String, JSONObject>();
		JSONArray list = hisProductList();
		for (int i = 0; i < list.size(); i++) {
			map.put(list.getJSONObject(i).getString("productName"), list.getJSONObject(i));
		}
		return map;
	}

	/** The stand-in's log file reports/<name>.log. */
	public static File reportFile(String name) {
		return new File(serverData(), "reports/" + name + ".log");
	}

	/** The text of the stand-in's reports/<name>.log, "" while there is none. */
	public static String reportText(String name) throws Exception {
		File file = reportFile(name);
		return file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : "";
	}

	/** The stand-in's reports/<name>.log, one JSON object a line, of the server data folder data; empty while there is none. */
	public static List<JSONObject> reports(File data, String name) throws Exception {
		File file = new File(data, "reports/" + name + ".log");
		List<JSONObject> reports = new ArrayList<JSONObject>();
		// A missing file gives an empty list. Otherwise there is one parsed object per line, in
		// file order.
		if (file.isFile()) {
			for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
				reports.add(JSON.parseObject(line));
			}
		}
		return reports;
	}

	/** The reports in reports/<name>.log of the stand-in started by {@link #startServer()}. */
	public static List<JSONObject> reports(String name) throws Exception {
		return reports(serverData(), name);
	}

	/** The last report in the stand-in's reports/<name>.log whose productname is product, or null. */
	public static JSONObject lastReport(String name, String product) throws Exception {
		JSONObject last = null;
		for (JSONObject report : reports(name)) {
			// product must not be null. Reports without a productname never match.
			if (product.equals(report.getString("productname"))) {
				last = report;
			}
		}
		return last;
	}

	private static void save(Document doc, File file) throws Exception {
		// The Transformer is used with no indenting set, so the document is written as it stands.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}
}
