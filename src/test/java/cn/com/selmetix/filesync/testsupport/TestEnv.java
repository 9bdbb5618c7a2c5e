package cn.com.selmetix.filesync.testsupport;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;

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

import stubs.webserver.FileSyncStandInServer;

/**
 * The working folder of a test run (surefire runs each test class in its own JVM in target/test-run):
 * a fresh copy of the shipped WIND/CFG, the stand-in web server on a free port, and the local database
 * that WIND/CFG/dbconfig.xml names.
 */
public final class TestEnv {
	private TestEnv() {
	}

	public static File baseDir() {
		return new File(System.getProperty("basedir", new File("").getAbsolutePath()));
	}

	/** Empties the working folder's WIND and daemon folders and copies the shipped WIND/CFG into it. */
	public static void resetWorkFolder() throws Exception {
		FileUtils.deleteDirectory(new File("WIND"));
		FileUtils.deleteDirectory(new File("daemon"));
		FileUtils.copyDirectory(new File(baseDir(), "WIND/CFG"), new File("WIND/CFG"));
	}

	/** Sets the text of the root's child element tag in WIND/CFG/cfgFile, adding the element when missing. */
	public static void setConfig(String cfgFile, String tag, String value) throws Exception {
		File file = new File("WIND/CFG", cfgFile);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList list = doc.getDocumentElement().getElementsByTagName(tag);
		Element element;
		if (list.getLength() > 0) {
			element = (Element) list.item(0);
		} else {
			element = doc.createElement(tag);
			doc.getDocumentElement().appendChild(element);
		}
		element.setTextContent(value);
		save(doc, file);
	}

	/**
	 * Copies the sample server data into target/test-run/server-data, starts the stand-in web server on
	 * a free port and points WIND/CFG/webserver.xml at it.
	 */
	public static FileSyncStandInServer startServer() throws Exception {
		File data = new File("server-data").getAbsoluteFile();
		FileUtils.deleteDirectory(data);
		FileUtils.copyDirectory(new File(baseDir(), "stubs/sample-data"), data);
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
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(200);
		}
		return Boolean.TRUE.equals(condition.call());
	}

	private static void save(Document doc, File file) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}
}
