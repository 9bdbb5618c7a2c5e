/*
 * Runs one pass of ServerCommandThread with no server. Two command files are written straight into
 * the configured command folder: a GetHisData request and an unknown command. The test then reads
 * the JSON answer each one leaves beside it, checks that both command files were consumed, and
 * checks that the history list gained the requested product.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.testsupport.TestEnv;

/** Data2DbOnly mode: commands come from <id>.cmd files in the command folder and answer in <id>.result. */
public class ServerCommandThreadLocalTest {
	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		// Written before StartManager.checkConfig, so the configuration it reads already carries
		// the mode.
		TestEnv.setConfig("appconfig.xml", "MODE", "2");
		StartManager.checkConfig();
	}

	@Test(timeout = 60000)
	public void cmdFileProducesItsResult() throws Exception {
		File cmdDir = new File(AppConfig.getInstance().getCmdDir());
		FileUtils.writeStringToFile(new File(cmdDir, "5.cmd"), "GetHisData\u00A4product=D_LOCAL,3\u00A4optype=Replace\u00A4priority=2",
				StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(cmdDir, "6.cmd"), "Bogus\u00A4a=1", StandardCharsets.UTF_8);

		// runInner is called on the test thread for a single pass; the 60 s timeout fails the test
		// if that pass never returns.
		new ServerCommandThread("指令执行线程", 1800).runInner();

		JSONObject ok = JSON.parseObject(FileUtils.readFileToString(new File(cmdDir, "5.result"), StandardCharsets.UTF_8));
		assertTrue(ok.getBooleanValue("success"));
		assertEquals("OK,记录1个历史产品下载指令", ok.getString("result"));
		JSONObject bad = JSON.parseObject(FileUtils.readFileToString(new File(cmdDir, "6.result"), StandardCharsets.UTF_8));
		assertFalse(bad.getBooleanValue("success"));
		assertEquals("未知指令：Bogus", bad.getString("errorInfo"));
		assertFalse(new File(cmdDir, "5.cmd").exists());
		assertFalse(new File(cmdDir, "6.cmd").exists());

		JSONObject root = TestEnv.hisProductList().getJSONObject(0);
		assertEquals("D_LOCAL", root.getString("productName"));
		assertEquals("Replace", root.getString("optype"));
	}
}
