/*
 * Checks how CommandExecuter reads command text and how the GetHisData command records history
 * product downloads. Each command is a name followed by key=value parameters, joined by
 * CommandExecuter.SEPARATOR. getIsResponseAfterResponse tells whether a command is answered after
 * its response, and executeCmd takes a command ID and the text. The class setup resets the work
 * folder and loads the configuration once, so both tests share the history product file that
 * hisRoot reads back through TestEnv.
 */
package cn.com.selmetix.filesync.client.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

/** The command text rules and GetHisData's product list. Restart and Stop are only parsed, never run. */
public class CommandExecuterTest {
	/**
	 * Separator between the command name and each parameter; every command text in these tests is
	 * built with it.
	 */
	private static final String S = CommandExecuter.SEPARATOR;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		StartManager.checkConfig();
	}

	@Test
	public void commandTextRules() {
		// Restart and Stop report true whatever the case of the name, even with an empty trailing
		// parameter, and RefreshTableStruct reports false; an unknown name, an empty text or a
		// parameter without '=' fail outright.
		assertTrue(CommandExecuter.getIsResponseAfterResponse("restart").getResult());
		assertTrue(CommandExecuter.getIsResponseAfterResponse("STOPCommand" + S).getResult());
		assertFalse(CommandExecuter.getIsResponseAfterResponse("refreshtablestruct" + S + "tablename=X").getResult());
		assertFalse(CommandExecuter.getIsResponseAfterResponse("Reboot").isSuccess());
		assertFalse(CommandExecuter.getIsResponseAfterResponse("").isSuccess());
		assertFalse(CommandExecuter.getIsResponseAfterResponse("GetHisData" + S + "product").isSuccess());
		// executeCmd rejects the same GetHisData text whose parameter lacks '=', and also a
		// RefreshTableStruct whose parameter is name rather than tablename.
		assertFalse(CommandExecuter.executeCmd(1, "GetHisData" + S + "product").isSuccess());
		assertFalse(CommandExecuter.executeCmd(1, "RefreshTableStruct" + S + "name=X").isSuccess());

		// The parameter name is matched ignoring case, and the value is returned whole even when
		// it holds '='; a missing parameter gives the empty string, not null.
		assertEquals("a=b", CommandExecuter.getParaValue(Arrays.asList(new CmdParameter("Product", "a=b")), "PRODUCT"));
		assertEquals("", CommandExecuter.getParaValue(Arrays.asList(new CmdParameter("Product", "a")), "optype"));
	}

	@Test
	public void getHisDataQueuesEachProductOnceAndSetsPriority() throws Exception {
		// GetHisData fails when the product parameter is missing, and when a product name holds a
		// path step such as '../'.
		assertFalse(CommandExecuter.executeCmd(2, "GetHisData" + S + "optype=Replace").isSuccess());
		assertFalse(CommandExecuter.executeCmd(3, "GetHisData" + S + "product=../D_CE,1").isSuccess());

		// Products are split on ';' and each is name,fileID; the repeated D_CE,1 is dropped, so
		// the reply counts 2 and the single D_CE entry holds two items with priority 5.
		OpTResult<String> result = CommandExecuter.executeCmd(4,
				"GetHisData" + S + "product=D_CE,1;D_CE-2,2;D_CE,1" + S + "optype=Increment" + S + "priority=5");
		assertEquals("OK,记录2个历史产品下载指令", result.getResult());
		JSONObject root = hisRoot();
		assertEquals(2, root.getJSONArray("productList").size());
		assertEquals(5, root.getIntValue("priority"));

		// a name without a file ID only changes the priority
		assertEquals("OK,记录0个历史产品下载指令", CommandExecuter.executeCmd(5, "GetHisData" + S + "product=D_CE" + S + "priority=9").getResult());
		// A name with no file ID queues nothing, so the reply counts 0, yet its priority 9
		// replaces 5 and the two queued items stay.
		root = hisRoot();
		assertEquals(9, root.getIntValue("priority"));
		assertEquals(2, root.getJSONArray("productList").size());

		// a name without a file ID beside one with it: the new product is still saved
		assertEquals("OK,记录1个历史产品下载指令",
				CommandExecuter.executeCmd(6, "GetHisData" + S + "product=D_CM,7;D_CM" + S + "priority=9").getResult());
		// D_CM,7 is saved although the bare D_CM beside it adds nothing, so a name-only item does
		// not stop the rest; the reply counted 1.
		assertTrue(TestEnv.hisProducts().containsKey("D_CM"));
	}

	/**
	 * Requires exactly one entry in the history list, named D_CE, and returns it; it is called
	 * only before D_CM is added.
	 */
	private static JSONObject hisRoot() throws Exception {
		JSONArray list = TestEnv.hisProductList();
		assertEquals(1, list.size());
		assertEquals("D_CE", list.getJSONObject(0).getString("productName"));
		return list.getJSONObject(0);
	}
}
