/*
 * Sets CustomDownload mode and CSV output, starts the shared test server, keeps one sample gzipped
 * data file and removes the server's files folder, then lists five products, each with a copy of
 * the demo table. Each test writes source files into one product's data folder and runs the scan
 * and convert threads until a condition holds or 30 s pass. It then stops the threads and checks
 * the output files, the backups or the upload logs. Options changed through setServerConfig are
 * set back in finally, because the one ServerConfig instance serves every test of the class.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ConfigBase;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.server.intf.enums.LogTypes;
import cn.com.selmetix.filesync.server.intf.model.ReportInfo;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

/**
 * CustomDownload mode with a data format: the scan thread and the convert thread, started as
 * StartManager.startDealThread starts them, turn the .xml.gz files in WIND/DATA/__DATA__/<product>
 * into CSV or TXT files.
 */
public class DataFileToConvertThreadTest {
	/**
	 * Column order of every converted file: the table's fields, then OPMODE.
	 */
	private static final String[] HEADER = { "OBJECT_ID", "S_INFO_CODE", "S_INFO_NAME", "TRADE_DT", "S_DQ_CLOSE", "OPMODE" };
	private static FileSyncStandInServer server;
	private static byte[] sampleGz;
	/**
	 * Output root for C_TXTQ from prdconfig.xml; the other products write beside their source.
	 */
	private static File prdRoot;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		TestEnv.setConfig("appconfig.xml", "MODE", "3");// CustomDownload
		TestEnv.setConfig("serverconfig.xml", "dataFormat", "1");// csv
		server = TestEnv.startServer();
		File data = TestEnv.serverData();
		// Read before the files folder is deleted; every test reuses these bytes as its good
		// source data.
		sampleGz = FileUtils.readFileToByteArray(new File(data, "files/DEMO_QUOTE/1#20240102180000#DEMO_QUOTE_20240102.xml.gz"));
		// With the files folder gone, the server holds no data files of its own.
		FileUtils.deleteDirectory(new File(data, "files"));
		StringBuilder products = new StringBuilder("[");
		// Each test has its own product, so the tests never see each other's files in the shared
		// data folder.
		for (String name : new String[] { "C_CSVQ", "C_TXTQ", "C_BADQ", "C_EMPQ", "C_ENCQ" }) {
			TestEnv.copyDemoTable(name);
			// A comma goes before an entry only once the builder holds more than the opening
			// bracket.
			products.append(products.length() > 1 ? "," : "").append("{\"productID\":\"").append(name)
					.append("\",\"productName\":\"").append(name).append("\",\"priority\":1,\"expireDate\":\"2099-12-31 00:00:00\",")
					.append("\"increment\":true,\"standard\":true}");
		}
		FileUtils.writeStringToFile(new File(data, "products/demo.json"), products.append("]").toString(), "UTF-8");
		// the TXT product has its own folder in prdconfig.xml, one sub folder per data date
		prdRoot = new File("C_OUT").getAbsoluteFile();
		FileUtils.deleteDirectory(prdRoot);
		// {yyyymmdd} in LOCALROOT is filled from the file's plan date, so the sample's C_TXTQ
		// output goes to C_OUT/20240102.
		FileUtils.writeStringToFile(new File("WIND/CFG/prdconfig.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<products>"
				+ "<product LOCALROOT=\"" + prdRoot.getPath() + File.separator + "{yyyymmdd}\" APPENDFTPPATH=\"false\">C_TXTQ</product>"
				+ "</products>", "UTF-8");

		TestEnv.checkConfigAndLogIn();
		// getProductInfo must succeed here, since it fills the product list.
		assertTrue(DataDownloader.instance.getProductInfo().isSuccess());// fills ProductList
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void convertsToCsvInTheDataFolder() throws Exception {
		File source = placeFile("C_CSVQ", "1#20240102180000#C_CSVQ_20240102.xml.gz", sampleGz);
		final File csv = new File(source.getParentFile(), "1#20240102180000#C_CSVQ_20240102.csv");

		runConvertThreads(exists(csv));

		List<String> lines = FileUtils.readLines(csv, "UTF-8");
		// A header plus three data rows; the second row's name, holding a space and '&', is
		// quoted, while the other fields are not.
		assertEquals(4, lines.size());
		assertEquals(String.join(",", HEADER), lines.get(0));
		assertEquals("{3F2A1C10-0001-4A6B-9C01-000000000002},600002.SH,\"演示乙 & 丙\",20240102,8.0300,0", lines.get(2));
		// The last row still splits into six fields, one per header column.
		assertEquals(6, lines.get(3).split(",").length);
		// With no backup kept, neither the source nor an unpacked .xml is left behind.
		assertFalse("the source goes when no backup is kept", source.exists());
		assertFalse(new File(source.getParentFile(), "1#20240102180000#C_CSVQ_20240102.xml").exists());
	}

	@Test
	public void convertsToGzippedTxtInTheProductFolderAndBacksUpTheSource() throws Exception {
		// All three options are set back in finally, so the later tests convert to plain CSV with
		// no backup.
		setServerConfig("dataFormat", "2");
		setServerConfig("gzipData", "true");
		setServerConfig("keepBackFileDays", "1");
		try {
			File source = placeFile("C_TXTQ", "2#20240102180000#C_TXTQ_20240102.xml.gz", sampleGz);
			// planDate 2024/01/02 in the file's Head names the sub folder
			final File txt = new File(prdRoot, "20240102/2#20240102180000#C_TXTQ_20240102.txt.gz");

			runConvertThreads(exists(txt));

			String text;
			try (InputStream in = new GZIPInputStream(new FileInputStream(txt))) {
				text = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			// TXT rows end with U+2528 then CRLF, and fields are joined by U+2537; the limit of -1
			// keeps the empty string after the last row end, giving 5 parts.
			String[] rows = text.split("\u2528\r\n", -1);
			assertEquals("header, 3 rows and the empty tail", 5, rows.length);
			assertArrayEquals(HEADER, rows[0].split("\u2537"));
			assertArrayEquals(new String[] { "{3F2A1C10-0001-4A6B-9C01-000000000003}", "000003.SZ", "演示丁", "20240102", "21.7000", "0" },
					rows[3].split("\u2537"));
			// Nothing is written beside the source when the product has its own output folder.
			assertFalse(new File(source.getParentFile(), "2#20240102180000#C_TXTQ_20240102.txt.gz").exists());
			assertFalse(source.exists());
			// With keepBackFileDays at 1, the source is moved to the backup folder, under its
			// product name.
			assertTrue(new File(AppConfig.getInstance().getFileBackDir(), "C_TXTQ/" + source.getName()).isFile());
		} finally {
			setServerConfig("dataFormat", "1");
			setServerConfig("gzipData", "false");
			setServerConfig("keepBackFileDays", "0");
		}
	}

	/**
	 * A file that fails to convert is reported to the server as an ImportDB log naming that file,
	 * although the next file of the product still converts.
	 */
	@Test
	public void aFileThatFailsIsReportedByName() throws Exception {
		// A gzipped DataSet with no schema, so file 5 fails to convert while file 6 of the same
		// product converts.
		File bad = placeFile("C_BADQ", "5#20240103180000#C_BADQ_20240103.xml.gz", TestEnv.gzip("<DataSet>no schema</DataSet>\n"));
		File good = placeFile("C_BADQ", "6#20240104180000#C_BADQ_20240104.xml.gz", sampleGz);
		final File upLogDir = new File(AppConfig.getInstance().getUpLogDir());
		// Cleared first, so the wait below sees only the logs of this conversion.
		FileUtils.deleteQuietly(upLogDir);

		runConvertThreads(new Callable<Boolean>() {
			public Boolean call() {
				File[] logs = upLogDir.listFiles();
				return logs != null && logs.length > 0;
			}
		});

		File[] logs = upLogDir.listFiles();
		// One log, for the bad file only: its name starts with I_, and it carries file ID 5 and
		// version 20240103180000, both taken from the file name.
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().startsWith("I_"));
		ReportInfo report = JSON.parseObject(FileUtils.readFileToString(logs[0], "UTF-8"), ReportInfo.class);
		assertEquals("C_BADQ", report.getProductName());
		assertEquals(5L, report.getFileID());
		assertEquals("20240103180000", report.getDownloadVersion());
		assertFalse(report.isOK());
		assertEquals(LogTypes.ImportDB, report.getLogTypes());
		// The failed source stays in place, while the next file's CSV is still written.
		assertTrue(bad.exists());
		assertTrue(new File(good.getParentFile(), "6#20240104180000#C_BADQ_20240104.csv").isFile());

		// the log thread hands it to the server
		UploadLogThread upload = new UploadLogThread("日志上传线程", 600);
		upload.start();
		try {
			assertTrue(TestEnv.waitFor(exists(TestEnv.reportFile("ReportInfo")), 30000));
		} finally {
			stop(upload);
		}
		JSONObject line = TestEnv.reports("ReportInfo").get(0);
		assertEquals("C_BADQ", line.getString("productname"));
		assertEquals("5", line.getString("fileid"));
		assertEquals("0", line.getString("isok"));
		// On the server the same log reads isok 0 and logtype 1, where the downloads in the other
		// test report logtype 0.
		assertEquals("1", line.getString("logtype"));
	}

	/**
	 * An empty file (the client saves one when the server gives size 0) or a file whose first
	 * part is not a number does not hold up the files after it.
	 */
	@Test
	public void anEmptyOrMisnamedFileIsSkippedAndTheNextOneConverts() throws Exception {
		// An empty file and a name starting with x both stay where they are, while file 8 converts
		// and its source is removed.
		File empty = placeFile("C_EMPQ", "7#20240103180000#C_EMPQ_20240103.xml.gz", new byte[0]);
		File misnamed = placeFile("C_EMPQ", "x#20240103180000#C_EMPQ_20240103.xml.gz", sampleGz);
		File good = placeFile("C_EMPQ", "8#20240104180000#C_EMPQ_20240104.xml.gz", sampleGz);

		runConvertThreads(exists(new File(good.getParentFile(), "8#20240104180000#C_EMPQ_20240104.csv")));

		assertFalse(good.exists());
		assertTrue(empty.exists());
		assertTrue(misnamed.exists());
		// The threads leave the misnamed file in place, so the test deletes it itself.
		FileUtils.forceDelete(misnamed);
	}

	/** A CSV that cannot be written (an unknown encoding in the settings) is not published, and the source stays. */
	@Test
	public void aFileThatCannotBeWrittenIsNotPublished() throws Exception {
		// An unknown charset name makes the CSV write fail.
		setServerConfig("dataFormatEncoding", "NO-SUCH-CHARSET");
		try {
			File source = placeFile("C_ENCQ", "9#20240105180000#C_ENCQ_20240105.xml.gz", sampleGz);
			final File csv = new File(source.getParentFile(), "9#20240105180000#C_ENCQ_20240105.csv");
			final File upLogDir = new File(AppConfig.getInstance().getUpLogDir());
			FileUtils.deleteQuietly(upLogDir);

			// Ends on either outcome, a CSV or an upload log, so a failure does not wait the full
			// 30 s.
			runConvertThreads(new Callable<Boolean>() {
				public Boolean call() {
					File[] logs = upLogDir.listFiles();
					return csv.exists() || logs != null && logs.length > 0;
				}
			});

			// No CSV is published, and the source is kept.
			assertFalse(csv.exists());
			assertTrue(source.exists());
		} finally {
			setServerConfig("dataFormatEncoding", "UTF-8");
		}
	}

	/**
	 * Starts a new scan and convert pair on each call and stops both in finally, even when the
	 * wait fails, so no thread outlives its test.
	 */
	private static void runConvertThreads(Callable<Boolean> done) throws Exception {
		ThreadBase scan = new DataFileToConvertScanThread("文件转换任务扫描线程", 300);
		ThreadBase convert = new DataFileToConvertThread("文件转换线程", 1200);
		scan.start();
		convert.start();
		try {
			assertTrue(TestEnv.waitFor(done, 30000));
		} finally {
			stop(scan);
			stop(convert);
		}
	}

	/**
	 * Sets the stop flag and waits up to 10 s; a thread still running after that is not forced to
	 * end.
	 */
	private static void stop(ThreadBase thread) throws InterruptedException {
		thread.setNotifyStop(true);
		thread.join(10000);
	}

	/**
	 * Uses isFile, so a directory of that name does not count.
	 */
	private static Callable<Boolean> exists(final File file) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return file.isFile();
			}
		};
	}

	private static File placeFile(String product, String name, byte[] content) throws Exception {
		// Places the file in a folder named after the product, under the real data dir; parent
		// folders are made as needed.
		File file = new File(AppConfig.getInstance().getRealFileDataDir(), product + File.separator + name);
		FileUtils.writeByteArrayToFile(file, content);
		return file;
	}

	/** serverconfig.xml holds the data format, gzip and backup options; ServerConfig has no public setter for them. */
	private static void setServerConfig(String key, String value) throws Exception {
		// setValue is declared on ConfigBase, so it is looked up there and opened with
		// setAccessible before being invoked on the ServerConfig instance.
		Method setValue = ConfigBase.class.getDeclaredMethod("setValue", String.class, String.class);
		setValue.setAccessible(true);
		setValue.invoke(ServerConfig.getInstance(), key, value);
	}
}
