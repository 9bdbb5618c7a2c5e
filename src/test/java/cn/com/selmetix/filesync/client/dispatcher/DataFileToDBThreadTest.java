/*
 * Checks that gzipped XML data files are imported into MariaDB without asking a server, and that
 * each import is logged. setUp sets MODE to 2, turns on writeRecordLog and writeRecordDB, drops
 * the test tables and deletes their old log rows. Each test registers products in the shared
 * ProductList and writes their structure XML (product, tableXml), then writes data files
 * (dataFile). It then either runs the scan and import threads together or calls
 * DataFileToDBThread.saveData directly with a ToDBFileInfo built by fileInfo. Results are read
 * back with SQL from the data tables, WIND_PDUPDATE_LOG, RECORD_LOG, RECORD_DB and
 * information_schema.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.model.ToDBProcessInfo;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpTResult;
import cn.com.selmetix.filesync.testsupport.TestEnv;

/**
 * Importing downloaded data files into MariaDB (MySQL), as the client does in Data2DbOnly mode: the
 * table structure XML is already in the INFO folder, so no server is asked.
 */
public class DataFileToDBThreadTest {
	/**
	 * Column order of every row in every data file; OPMODE is the last field, and a row with
	 * OPMODE "2" deletes its key, as I2 shows in the incremental test.
	 */
	static final String[] FIELDS = { "OBJECT_ID", "S_INFO_CODE", "S_INFO_NAME", "S_DQ_CLOSE", "OPMODE" };

	@BeforeClass
	public static void setUp() throws Exception {
		// Runs first so the config edits below land in a fresh work folder.
		TestEnv.resetWorkFolder();
		TestEnv.setConfig("appconfig.xml", "MODE", "2");
		TestEnv.setConfig("serverconfig.xml", "writeRecordLog", "true");
		TestEnv.setConfig("serverconfig.xml", "writeRecordDB", "true");
		// Dropping the tables keeps rows and widened columns from an earlier run out of these
		// results.
		TestEnv.dropTables("B_INC", "B_SNAP", "B_SNAP2", "B_WIDE", "B_RESUME");
		// The config is loaded before doTestDB, which needs it to reach the database.
		StartManager.checkConfig();
		// the start's database checks create WIND_PDUPDATE_LOG, RECORD_LOG and RECORD_DB
		assertTrue(StartManager.doTestDB());
		assertFalse(SystemControl.isGBKCharSetTest());
		// The Java string gives the pattern B\_%, so the underscore is matched literally and only
		// tables named B_… lose their old log rows; the log tables are cleared, not dropped.
		TestEnv.sql("DELETE FROM WIND_PDUPDATE_LOG WHERE TABLENAME LIKE 'B\\_%'");
		TestEnv.sql("DELETE FROM RECORD_LOG WHERE TABLENAME LIKE 'B\\_%'");
		TestEnv.sql("DELETE FROM RECORD_DB WHERE TableName LIKE 'B\\_%'");
	}

	@Test
	public void scanAndImportThreadsWriteIncrementalAndSnapshotFilesAndLogThem() throws Exception {
		// B_INC is incremental and B_SNAP is a snapshot product, so the two kinds go through the
		// same threads.
		product("B_INC", true);
		product("B_SNAP", false);
		// File 1 inserts three keys: I1, I2 and I3.
		dataFile("B_INC", 1, "2024/01/02 18:00:00",
				new String[] { "I1", "600001.SH", "甲", "10.25", "0" },
				new String[] { "I2", "600002.SH", "乙", "8.03", "0" },
				new String[] { "I3", "600003.SH", "丙", "21.7", "0" });
		// File 2 changes I1, deletes I2 with OPMODE "2" and empty fields, and adds I4; it is final
		// so the wait lambda can read it.
		final File inc2 = dataFile("B_INC", 2, "2024/01/03 18:00:00",
				new String[] { "I1", "600001.SH", "甲改", "11.5", "0" },
				new String[] { "I2", "", "", "", "2" },
				new String[] { "I4", "600004.SH", "丁", "3", "0" });
		// Two snapshot files differ only in generate date; file 4 is the newer one.
		File snapOld = dataFile("B_SNAP", 3, "2024/01/02 18:00:00", new String[] { "S1", "1.SH", "旧", "1", "0" });
		final File snapNew = dataFile("B_SNAP", 4, "2024/01/03 18:00:00",
				new String[] { "S2", "2.SH", "新", "2", "0" },
				new String[] { "S3", "3.SH", "新", "3", "0" });

		// The scan thread finds the files and hands them on, and the import thread writes them to
		// the database.
		DataFileToDBScanThread scan = new DataFileToDBScanThread("scan", 300);
		DataFileToDBThread toDB = new DataFileToDBThread("todb", 1200);
		scan.start();
		toDB.start();
		try {
			// Done when both last files are gone and both tables have a WIND_PDUPDATE_LOG row;
			// waits at most 60000 ms.
			assertTrue(TestEnv.waitFor(() -> !inc2.exists() && !snapNew.exists()
					&& TestEnv.rows("SELECT TABLENAME FROM WIND_PDUPDATE_LOG WHERE TABLENAME IN ('B_INC','B_SNAP')").size() == 2, 60000));
		} finally {
			// Both stop flags are set before either join, and each join is capped at 5000 ms, so a
			// thread that hangs cannot block the test.
			scan.setNotifyStop(true);
			toDB.setNotifyStop(true);
			scan.join(5000);
			toDB.join(5000);
		}

		// I2 is gone and the values come back with four decimals, because tableXml gives
		// S_DQ_CLOSE DECIMAL(20,4): "11.5" reads as 11.5000.
		assertEquals(Arrays.asList("I1|600001.SH|甲改|11.5000|0", "I3|600003.SH|丙|21.7000|0", "I4|600004.SH|丁|3.0000|0"),
				TestEnv.rows("SELECT OBJECT_ID,S_INFO_CODE,S_INFO_NAME,S_DQ_CLOSE,OPMODE FROM B_INC ORDER BY OBJECT_ID"));
		// only the newest snapshot file is imported; the older one is dropped unread
		assertFalse(snapOld.exists());
		// S1 from the older file is absent.
		assertEquals(Arrays.asList("S2|新", "S3|新"), TestEnv.rows("SELECT OBJECT_ID,S_INFO_NAME FROM B_SNAP ORDER BY OBJECT_ID"));
		// one row per table, CURFILE = the last file imported
		assertEquals(Arrays.asList(
				"B_INC|B_INC_2.xml.gz|daily file!|2024-01-03 18:00:00|1",
				"B_SNAP|B_SNAP_4.xml.gz|snapshot file!|2024-01-03 18:00:00|1"),
				TestEnv.rows("SELECT TABLENAME,CURFILE,CURFILEDESC,CURFILETIME,OPMODE FROM WIND_PDUPDATE_LOG"
						+ " WHERE TABLENAME IN ('B_INC','B_SNAP') ORDER BY TABLENAME"));
		// writeRecordLog: one row per key and operation; writeRecordDB: one row per file
		assertEquals(Arrays.asList("I1|0", "I2|0", "I3|0", "I1|1", "I2|2", "I4|0"),
				TestEnv.rows("SELECT REC_ID,OPMODE FROM RECORD_LOG WHERE TABLENAME='B_INC' AND SCHEMANAME='filesync' ORDER BY ID"));
		// There is no row for B_SNAP_3.xml.gz, since that file was never read.
		assertEquals(Arrays.asList("B_INC|B_INC_1.xml.gz|3", "B_INC|B_INC_2.xml.gz|3", "B_SNAP|B_SNAP_4.xml.gz|2"),
				TestEnv.rows("SELECT TableName,FileName,RowCount FROM RECORD_DB WHERE TableName IN ('B_INC','B_SNAP') ORDER BY ID"));
	}

	@Test
	public void snapshotReplacesTheWholeTable() throws Exception {
		product("B_SNAP2", false);
		// saveData is called directly here, with no scan thread.
		DataFileToDBThread toDB = new DataFileToDBThread("todb", 1200);
		File first = dataFile("B_SNAP2", 11, "2024/01/02 18:00:00",
				new String[] { "A", "1.SH", "甲", "1", "0" }, new String[] { "B", "2.SH", "乙", "2", "0" });
		assertTrue(toDB.saveData(fileInfo("B_SNAP2", first), null).isSuccess());
		// without a refresh time it is the download list's import of a file the user chose: the file stays
		assertTrue(first.exists());
		// The second file replaces the table: A goes, B changes and C is new.
		assertTrue(toDB.saveData(fileInfo("B_SNAP2", dataFile("B_SNAP2", 12, "2024/01/03 18:00:00",
				new String[] { "B", "2.SH", "乙改", "2", "0" }, new String[] { "C", "3.SH", "丙", "3", "0" })), null).isSuccess());
		assertEquals(Arrays.asList("B|乙改", "C|丙"), TestEnv.rows("SELECT OBJECT_ID,S_INFO_NAME FROM B_SNAP2 ORDER BY OBJECT_ID"));
		// the clear is recorded as a delete of every row that was there
		assertEquals(Arrays.asList("A|2", "B|2"),
				TestEnv.rows("SELECT REC_ID,OPMODE FROM RECORD_LOG WHERE TABLENAME='B_SNAP2' AND OPMODE='2' ORDER BY REC_ID"));
	}

	@Test
	public void decimalAndVarcharColumnsWidenForLongerValues() throws Exception {
		product("B_WIDE", true);
		// DECIMAL(10,4) holds 6 integer digits, VARCHAR(20) 20 characters
		tableXml("B_WIDE", 10, 4, 20);
		// W2 has 9 integer digits against 6, and W3 has 25 characters against 20.
		File file = dataFile("B_WIDE", 21, "2024/01/02 18:00:00",
				new String[] { "W1", "1.SH", "短", "1.5", "0" },
				new String[] { "W2", "2.SH", "短", "123456789.5", "0" },
				new String[] { "W3", "3.SH", "一二三四五六七八九十一二三四五六七八九十一二三四五", "2", "0" });
		// One saveData call must widen both columns before inserting, or W2 and W3 would be
		// refused.
		assertTrue(new DataFileToDBThread("todb", 1200).saveData(fileInfo("B_WIDE", file), null).isSuccess());
		assertEquals(Arrays.asList("W1|短|1.5000", "W2|短|123456789.5000", "W3|一二三四五六七八九十一二三四五六七八九十一二三四五|2.0000"),
				TestEnv.rows("SELECT OBJECT_ID,S_INFO_NAME,S_DQ_CLOSE FROM B_WIDE ORDER BY OBJECT_ID"));
		// 9 integer digits + scale 4; 25 characters * 1.2 = 30, then up to the next multiple of ten
		assertEquals(Arrays.asList("S_DQ_CLOSE|decimal(13,4)", "S_INFO_NAME|varchar(40)"),
				TestEnv.rows("SELECT COLUMN_NAME,COLUMN_TYPE FROM information_schema.COLUMNS WHERE table_schema=database()"
						+ " AND table_name='B_WIDE' AND COLUMN_NAME IN ('S_DQ_CLOSE','S_INFO_NAME') ORDER BY COLUMN_NAME"));
	}

	@Test
	public void resumesAfterTheCommittedRowsAndIgnoresAStaleState() throws Exception {
		product("B_RESUME", true);
		String[][] data = new String[250][];
		for (int i = 0; i < data.length; i++) {
			// Keys R001 to R250, so MIN and MAX show where the import started.
			data[i] = new String[] { String.format("R%03d", i + 1), "1.SH", "甲", "1", "0" };
		}
		DataFileToDBThread toDB = new DataFileToDBThread("todb", 1200);
		// rows are read in batches of 200 (batchRowCount): a state of 201 committed rows skips the
		// first batch
		File file = dataFile("B_RESUME", 31, "2024/01/02 18:00:00", data);
		// The state matches the file's length and lastModified, so it is accepted: 201 committed
		// rows skip one whole batch of 200, and the import resumes at row 201, which is why 50
		// rows (R201 to R250) are loaded.
		writeState(file, 31, file.length(), 201);
		assertTrue(toDB.saveData(fileInfo("B_RESUME", file), null).isSuccess());
		assertEquals(Arrays.asList("50|R201|R250"), TestEnv.rows("SELECT COUNT(*),MIN(OBJECT_ID),MAX(OBJECT_ID) FROM B_RESUME"));
		// The state file is deleted after a successful import.
		assertFalse(new File(file.getParentFile(), "31.state").exists());

		// a state saved for another version of the file (other size) is dropped: all rows
		file = dataFile("B_RESUME", 32, "2024/01/02 18:00:00", data);
		// The length plus 1 no longer matches the file, so the state is ignored and all 250 rows
		// are written over the earlier 50.
		writeState(file, 32, file.length() + 1, 201);
		assertTrue(toDB.saveData(fileInfo("B_RESUME", file), null).isSuccess());
		assertEquals(Arrays.asList("250|R001|R250"), TestEnv.rows("SELECT COUNT(*),MIN(OBJECT_ID),MAX(OBJECT_ID) FROM B_RESUME"));
	}

	// ------------------------------------------------------------------ helpers

	static void product(String name, boolean increment) throws Exception {
		// Registers the product in the shared ProductList singleton with priority 1, so later
		// lookups by name find it.
		ProductInfo pInfo = new ProductInfo();
		pInfo.setProductName(name);
		pInfo.setPriority(1);
		pInfo.setIncrement(increment);
		pInfo.setStandard(true);
		ProductList.getInstance().setItem(pInfo);
		// The default structure is DECIMAL(20,4) and VARCHAR(40) for S_INFO_NAME.
		tableXml(name, 20, 4, 40);
	}

	/** The table structure XML in the INFO folder, in the shape that TableInfo writes. */
	static void tableXml(String root, int precision, int scale, int nameSize) throws Exception {
		// OPMODE has no Field entry; only the four data columns are described, and S_INFO_NAME
		// alone is marked isNChar.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TableInfo><Fields>"
				+ "<Field dataType=\"STRING\" columnSize=\"38\" scale=\"0\" precision=\"0\" isNChar=\"0\" desc=\"\">OBJECT_ID</Field>"
				+ "<Field dataType=\"STRING\" columnSize=\"20\" scale=\"0\" precision=\"0\" isNChar=\"0\" desc=\"\">S_INFO_CODE</Field>"
				+ "<Field dataType=\"STRING\" columnSize=\"" + nameSize + "\" scale=\"0\" precision=\"0\" isNChar=\"1\" desc=\"\">S_INFO_NAME</Field>"
				+ "<Field dataType=\"DECIMAL\" columnSize=\"" + precision + "\" scale=\"" + scale + "\" precision=\"" + precision
				+ "\" isNChar=\"0\" desc=\"\">S_DQ_CLOSE</Field>"
				+ "</Fields></TableInfo>";
		// Stored as INFO/<root>/<root>.xml.
		FileUtils.writeStringToFile(new File(AppConfig.getInstance().getFileInfoDir(), root + "/" + root + ".xml"), xml, StandardCharsets.UTF_8);
	}

	/** A gzipped data file <DATA>/__DATA__/<product>/<id>#<version>#<product>_<id>.xml.gz. */
	static File dataFile(String product, long id, String generateDate, String[]... rows) throws Exception {
		// The version part is the same for every file, so the rows and generate date passed in are
		// what tell files apart.
		File file = new File(AppConfig.getInstance().getRealFileDataDir(), product + "/" + id + "#20240102180000#" + product + "_" + id + ".xml.gz");
		String[] products = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// Each row is turned into its XML element, with values matched to FIELDS by position.
			products[i] = TestEnv.product(FIELDS, rows[i]);
		}
		// The first date is the same for every file; only generateDate varies.
		FileUtils.writeByteArrayToFile(file, TestEnv.gzip(TestEnv.dataSet(FIELDS, "2024/01/02 00:00:00", generateDate, products)));
		return file;
	}

	/** The file as DataFileToDBScanThread hands it on. */
	static ToDBFileInfo fileInfo(String product, File file) {
		// For "1#20240102180000#B_INC_1.xml.gz", the parts are the id 1, the version and the file
		// name.
		String[] parts = file.getName().split("#");
		ProductInfo pInfo = ProductList.getInstance().getItem(product);
		// The increment flag comes from the registered product, so product must run before this.
		return new ToDBFileInfo(Long.parseLong(parts[0]), product, parts[1], file.getAbsolutePath(), parts[2], pInfo.isIncrement(), false);
	}

	static void writeState(File file, long fileID, long size, int committed) throws Exception {
		// Records the given size with the file's real lastModified, so a size other than
		// file.length() makes the state stale.
		ToDBProcessInfo state = new ToDBProcessInfo(fileID, size, file.lastModified());
		state.setCurrentCount(committed);
		OpTResult<String> json = JsonUtil.objectToJsonStr(state);
		// Written as <fileID>.state next to the data file.
		FileUtils.writeStringToFile(new File(file.getParentFile(), fileID + ".state"), json.getResult(), StandardCharsets.UTF_8);
	}
}
