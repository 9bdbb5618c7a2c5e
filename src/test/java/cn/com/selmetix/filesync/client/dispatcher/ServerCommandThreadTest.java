package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

/** Server commands fetched from the stand-in, run, and reported back with SetServerCommand. */
public class ServerCommandThreadTest {
	private static FileSyncStandInServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		TestEnv.checkConfigAndLogIn();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void commandsFromTheServerRunAndAreReported() throws Exception {
		File data = TestEnv.serverData();
		// D_CMDA takes the sample table's structure, which is where the OBJECT_ID expected in the
		// refreshed definition comes from.
		TestEnv.copyDemoTable("D_CMDA");
		File queue = new File(data, "commands/demo");
		// Each queue file's base name is the command id its report carries; fields are split by
		// ##.
		write(new File(queue, "1.txt"), "RefreshTableStruct##tablename=D_CMDA-1");
		write(new File(queue, "2.txt"), "GetHisData##product=D_CMDB,7##optype=Increment##priority=5");
		write(new File(queue, "3.txt"), "NoSuchCommand##x=1");
		// a stale definition that the command must replace with the server's
		File tableXml = new File(AppConfig.getInstance().getFileInfoDir(), "D_CMDA/D_CMDA.xml");
		write(tableXml, "");

		new ServerCommandThread("指令执行线程", 1800).runInner();

		assertTrue(FileUtils.readFileToString(tableXml, StandardCharsets.UTF_8).contains("OBJECT_ID"));
		JSONObject root = TestEnv.hisProductList().getJSONObject(0);
		assertEquals("D_CMDB", root.getString("productName"));
		assertEquals("Increment", root.getString("optype"));
		assertEquals(7, root.getJSONArray("productList").getJSONObject(0).getIntValue("fileID"));

		List<JSONObject> reports = TestEnv.reports("SetServerCommand");
		// One report per command, in the order of the queue files.
		assertEquals(3, reports.size());
		assertReport(reports.get(0), "1", "1", "OK");
		assertReport(reports.get(1), "2", "1", "OK,记录1个历史产品下载指令");
		assertReport(reports.get(2), "3", "0", "未知指令：NoSuchCommand");
		// The handled queue file is renamed with a .sent suffix rather than deleted.
		assertTrue(new File(queue, "3.txt.sent").isFile());
		assertFalse(new File(queue, "3.txt").exists());
	}

	/**
	 * isok is compared as the text 1 or 0, and errorinfo holds the result message even when the
	 * command succeeded.
	 */
	private static void assertReport(JSONObject report, String id, String isok, String info) {
		assertEquals(id, report.getString("commandid"));
		assertEquals(isok, report.getString("isok"));
		assertEquals(info, report.getString("errorinfo"));
	}

	private static void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}
}
