/*
 * Checks how a product table is built from the structure the server sends. setUp resets the work
 * folder, starts a server, writes three structures into its data folder, drops their tables, loads
 * the settings and logs in. Each test calls TableCheck.createTable and then checks the saved XML
 * and the live columns read from information_schema. The tests share one login and one server, and
 * the third test changes a shared setting and restores it afterwards.
 */
package cn.com.selmetix.filesync.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.operate.TableCheck;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import cn.com.selmetix.rd.expohelper.util.OpTResult;
import stubs.webserver.FileSyncStandInServer;

/**
 * A product table is made from the structure that the server sends (GetTableStruct, a list of
 * ProductField): TableInfo saves it as <INFO>/<root>/<root>.xml and reads it back.
 */
public class TableInfoTest {
	/**
	 * Static so that tearDown can stop the same server that setUp started.
	 */
	static FileSyncStandInServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		// B_TI covers four cases: a key field marked non-null, a national-character field, a
		// DECIMAL field with no desc, and a DATE field.
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "tables/B_TI.json"), "[\n"
				+ "{\"fieldName\":\"OBJECT_ID\",\"fieldType\":\"STRING\",\"columnSize\":38,\"scale\":0,\"precision\":0,\"desc\":\"对象ID\",\"nvarchar\":false,\"null\":false},\n"
				+ "{\"fieldName\":\"S_INFO_NAME\",\"fieldType\":\"STRING\",\"columnSize\":40,\"scale\":0,\"precision\":0,\"desc\":\"简称\",\"nvarchar\":true},\n"
				+ "{\"fieldName\":\"S_DQ_CLOSE\",\"fieldType\":\"DECIMAL\",\"columnSize\":20,\"scale\":4,\"precision\":20},\n"
				+ "{\"fieldName\":\"TRADE_DT\",\"fieldType\":\"DATE\",\"columnSize\":0,\"scale\":0,\"precision\":0}\n]",
				StandardCharsets.UTF_8);
		// B_TINOKEY has no OBJECT_ID field, for the rejection test.
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "tables/B_TINOKEY.json"),
				"[{\"fieldName\":\"S_INFO_NAME\",\"fieldType\":\"STRING\",\"columnSize\":40,\"scale\":0,\"precision\":0}]", StandardCharsets.UTF_8);
		// B_TIOP holds only the key field, so any extra columns come from the sync settings.
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "tables/B_TIOP.json"),
				"[{\"fieldName\":\"OBJECT_ID\",\"fieldType\":\"STRING\",\"columnSize\":38,\"scale\":0,\"precision\":0}]", StandardCharsets.UTF_8);
		// Dropping the tables ensures the column checks only see tables that the tests create.
		TestEnv.dropTables("B_TI", "B_TINOKEY", "B_TIOP");
		StartManager.checkConfig();
		// A failed login fails setUp, so no test runs without a session.
		assertTrue(DataDownloader.instance.loginCRM("demo", "demo").isSuccess());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void tableIsCreatedFromTheStructureSavedAndReadBack() throws Exception {
		// a sub-product ("-01") uses its root product's structure and table
		OpTResult<Boolean> result = TableCheck.createTable("B_TI-01", false);
		// The error text is the assertion message, and both success and a true result are needed.
		assertTrue(result.getErrorInfo(), result.isSuccess() && result.getResult());

		// The file is stored under the root name B_TI even though B_TI-01 was requested.
		String xml = FileUtils.readFileToString(new File(AppConfig.getInstance().getFileInfoDir(), "B_TI/B_TI.xml"), StandardCharsets.UTF_8);
		// nvarchar:true in the JSON becomes isNChar="1", and the attributes appear in alphabetical
		// order.
		assertTrue(xml, xml.contains("<Field columnSize=\"40\" dataType=\"STRING\" desc=\"简称\" isNChar=\"1\" precision=\"0\" scale=\"0\">S_INFO_NAME</Field>"));
		// a field that comes without desc is saved with an empty one
		assertTrue(xml, xml.contains("<Field columnSize=\"20\" dataType=\"DECIMAL\" desc=\"\" isNChar=\"0\" precision=\"20\" scale=\"4\">S_DQ_CLOSE</Field>"));

		// read back: the sync columns OPDATE/OPMODE are added, only the key is NOT NULL
		assertEquals(Arrays.asList(
				"OBJECT_ID|varchar(38)|NO|对象ID",
				"S_INFO_NAME|varchar(40)|YES|简称",
				"S_DQ_CLOSE|decimal(20,4)|YES|",
				"TRADE_DT|datetime|YES|",
				"OPDATE|datetime|YES|",
				"OPMODE|varchar(1)|YES|"),
				columns("B_TI"));
	}

	@Test
	public void aStructureWithoutObjectIdIsNeitherSavedNorCreated() throws Exception {
		OpTResult<Boolean> result = TableCheck.createTable("B_TINOKEY", false);
		// The structure is rejected, and the error must name the missing OBJECT_ID.
		assertFalse(result.isSuccess());
		assertTrue(result.getErrorInfo(), result.getErrorInfo().contains("OBJECT_ID"));
		assertFalse(new File(AppConfig.getInstance().getFileInfoDir(), "B_TINOKEY/B_TINOKEY.xml").exists());
		// No columns means the table was never created.
		assertEquals(0, columns("B_TINOKEY").size());
	}

	/** A sync column named in the settings in lower case is the one already added, not a second one. */
	@Test
	public void aLowerCaseSyncColumnSettingAddsNoSecondColumn() throws Exception {
		// The setting names the sync column in lower case; finally puts back "" so that later
		// tests see the default.
		ServerConfig.getInstance().setClientOPDateField("opdate");
		try {
			OpTResult<Boolean> result = TableCheck.createTable("B_TIOP", false);
			assertTrue(result.getErrorInfo(), result.isSuccess() && result.getResult());
			// OPDATE appears once: the lower-case setting matches the column that is already
			// added.
			assertEquals(Arrays.asList("OBJECT_ID|varchar(38)|NO|", "OPDATE|datetime|YES|", "OPMODE|varchar(1)|YES|"), columns("B_TIOP"));
		} finally {
			ServerConfig.getInstance().setClientOPDateField("");
		}
	}

	/** Each column of the table as "name|type|nullable|comment". */
	static List<String> columns(String table) throws Exception {
		// Columns come back in ordinal order; a table that does not exist yields an empty list.
		return TestEnv.rows("SELECT COLUMN_NAME,COLUMN_TYPE,IS_NULLABLE,COLUMN_COMMENT"
				+ " FROM information_schema.COLUMNS WHERE table_schema=database() AND table_name='" + table + "' ORDER BY ORDINAL_POSITION");
	}
}
