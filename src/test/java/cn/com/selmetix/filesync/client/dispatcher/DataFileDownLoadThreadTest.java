/*
 * Builds a data folder for the test server with one user, one product A_DL, its table structure
 * and three gzipped data files, starts the server and points webserver.xml at it before logging
 * in. The first test starts the info, download and log upload threads through ThreadMonitor and
 * waits until both queued files are placed and reported. The other two tests run single downloads
 * of file 9 directly: one checks that a resumed download with a wrong MD5 is refused, the other
 * that an expired file ends its retries at once. After all tests the monitored threads are told to
 * quit and the server stops.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertArrayEquals;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import stubs.webserver.FileSyncStandInServer;

/**
 * Logging in and fetching data files from the stand-in: GetDataFileInfoThread, DataFileDownLoadThread
 * and UploadLogThread as StartManager.startDealThread starts them, on a data folder made here.
 */
public class DataFileDownLoadThreadTest {
	/**
	 * Names take the form fileID#version#name; the reports below expect file IDs 1 and 2, in that
	 * order.
	 */
	private static final String FILE1 = "1#20240102180000#A_DL_20240102.xml.gz";
	private static final String FILE2 = "2#20240103180000#A_DL_20240103.xml.gz";
	/** Under history/, so that GetFile never hands it out; GetFileInfo and DownLoadFile serve it. */
	private static final String FILE9 = "9#20240104180000#A_DL_20240104.xml.gz";

	/**
	 * Absolute path of the server's data folder, read again by the checks on reports, state files
	 * and served bytes.
	 */
	private static File data;
	private static FileSyncStandInServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		// Deleted first, so files from an earlier run add no reports or confirmed entries.
		data = new File("a-server-data").getAbsoluteFile();
		FileUtils.deleteDirectory(data);
		// The login below uses this user and password, and products/a_user.json gives that user
		// the A_DL product.
		write("users.properties", "a_user=a_pw\n".getBytes(StandardCharsets.UTF_8));
		write("products/a_user.json", ("[{\"productID\":\"91\",\"productName\":\"A_DL\",\"productCnName\":\"A_DL\","
				+ "\"priority\":1,\"expireDate\":\"2099-12-31 00:00:00\",\"increment\":true,\"standard\":true}]")
				.getBytes(StandardCharsets.UTF_8));
		write("tables/A_DL.json", ("[{\"fieldName\":\"OBJECT_ID\",\"fieldType\":\"STRING\",\"columnSize\":38,\"scale\":0,"
				+ "\"precision\":0,\"desc\":\"id\",\"nvarchar\":false,\"null\":false},"
				+ "{\"fieldName\":\"S_INFO_CODE\",\"fieldType\":\"STRING\",\"columnSize\":20,\"scale\":0,"
				+ "\"precision\":0,\"desc\":\"code\",\"nvarchar\":false,\"null\":true}]").getBytes(StandardCharsets.UTF_8));
		write("files/A_DL/" + FILE1, dataFile("20240102", "600001.SH"));
		write("files/A_DL/" + FILE2, dataFile("20240103", "600002.SH"));
		write("history/A_DL/" + FILE9, dataFile("20240104", "600003.SH"));
		// Started with port 0; the port in use is read back with getPort and written into
		// webserver.xml, which has to happen before checkConfig loads it.
		server = new FileSyncStandInServer(data, 0);
		server.start();
		FileUtils.writeStringToFile(new File("WIND/CFG/webserver.xml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<servers>\n  <server name=\"本地\" enname=\"Local\" "
						+ "host=\"127.0.0.1\" httpport=\"" + server.getPort() + "\" httpsport=\"443\"/>\n</servers>\n",
				StandardCharsets.UTF_8);
		StartManager.checkConfig();
		// This login also sends the machine report that the first test reads from
		// reports/UploadUserFigure.log.
		assertTrue(DataDownloader.instance.loginCRM("a_user", "a_pw").isSuccess());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The monitored threads are told to quit before the server stops.
		ThreadMonitor.getInstance().notifyQuit();
		server.stop();
	}

	@Test
	public void threadsFetchEveryQueuedFileAndReportIt() throws Exception {
		ThreadMonitor.getInstance().StartThread(new GetDataFileInfoThread("待下载文件信息获取线程", 600));
		ThreadMonitor.getInstance().StartThread(new DataFileDownLoadThread("增量数据下载线程0", 600));
		ThreadMonitor.getInstance().StartThread(new UploadLogThread("日志上传线程", 600));
		// Downloaded files land in a folder named after the product, under the real data dir.
		final File dir = new File(AppConfig.getInstance().getRealFileDataDir(), "A_DL");
		// Waits up to 60 s for both files and at least two ReportInfo lines, since reports are
		// uploaded on their own thread and can lag behind the files.
		assertTrue(TestEnv.waitFor(() -> new File(dir, FILE1).exists() && new File(dir, FILE2).exists()
				&& TestEnv.reports(data, "ReportInfo").size() >= 2, 60000));

		assertArrayEquals(serverFile("files/A_DL/" + FILE1), FileUtils.readFileToByteArray(new File(dir, FILE1)));
		assertArrayEquals(serverFile("files/A_DL/" + FILE2), FileUtils.readFileToByteArray(new File(dir, FILE2)));
		// the table structure was fetched before the first file
		assertTrue(new File(AppConfig.getInstance().getFileInfoDir(), "A_DL/A_DL.xml").isFile());
		List<JSONObject> reports = TestEnv.reports(data, "ReportInfo");
		// Exactly two reports, in file ID order: product A_DL, fileid 1 then 2, isok 1 and logtype
		// 0; FILE9 under history/ is not handed out, so it adds none.
		assertEquals(2, reports.size());
		for (int i = 0; i < 2; i++) {
			JSONObject report = reports.get(i);
			assertEquals("A_DL", report.getString("productname"));
			assertEquals(String.valueOf(i + 1), report.getString("fileid"));
			assertEquals("1", report.getString("isok"));
			assertEquals("0", report.getString("logtype"));
		}
		// The server keeps each confirmed file as product#fileID, one per line, in the order
		// received.
		assertEquals(Arrays.asList("A_DL#1", "A_DL#2"),
				FileUtils.readLines(new File(data, "state/a_user.confirmed"), StandardCharsets.UTF_8));

		// the login also sent the machine report, with this machine's memory in MB (MemTotal rounded up)
		final File figure = new File(data, "reports/UploadUserFigure.log");
		assertTrue(TestEnv.waitFor(() -> figure.exists(), 10000));
		JSONObject figures = JSON.parseObject(TestEnv.reports(data, "UploadUserFigure").get(0).getString("userfigures"));
		// MemTotal in /proc/meminfo is in kB and is rounded up to whole MB; for example 1048577 kB
		// gives (1048577 + 1023) / 1024 = 1025.
		for (String line : FileUtils.readLines(new File("/proc/meminfo"), StandardCharsets.UTF_8)) {
			if (line.startsWith("MemTotal:")) {
				long kb = Long.parseLong(line.replaceAll("[^0-9]", ""));
				assertEquals(String.valueOf((kb + 1023) / 1024), figures.getString("rAM"));
			}
		}
	}

	@Test
	public void aFileWhoseMd5DoesNotMatchIsRefused() throws Exception {
		// Asks the server for file 9 of A_DL, which it serves from history/.
		ProductFileInfo info = DataDownloader.instance.getFileInfo("A_DL", 9).getResult();
		byte[] whole = serverFile("history/A_DL/" + FILE9);
		File target = new File(AppConfig.getInstance().getRealFileDataDir(), "A_DL/" + FILE9);
		// The partial file sits beside the target, named after it plus the file ID and .tmp, here
		// ending in .xml.gz9.tmp.
		File tmp = new File(target.getPath() + "9.tmp");
		// a partial file from an earlier attempt whose bytes got damaged on disk
		byte[] partial = Arrays.copyOf(whole, whole.length / 2);
		// Only the last byte is flipped, so the length stays whole.length / 2; for 1000 bytes, 500
		// are kept, the other 500 are fetched, and the result has 1000 bytes but a wrong MD5.
		partial[partial.length - 1] ^= 0x55;
		FileUtils.writeByteArrayToFile(tmp, partial);
		DataFileDownLoadThread thread = new DataFileDownLoadThread("增量数据下载线程1", 600);

		// the download resumes after the partial bytes (from the start it would match), so the whole
		// file has the right size but the wrong MD5: it is refused and the partial file dropped
		OpResult first = thread.new MyDownLoadTask(info, false).call();
		assertFalse(first.isSuccess());
		assertTrue(first.getErrorInfo(), first.getErrorInfo().contains("MD5"));
		// Both files must be gone, or the next attempt would resume from the damaged bytes again.
		assertFalse(target.exists());
		assertFalse(tmp.exists());

		// so the next attempt starts clean and places the file
		OpResult second = thread.new MyDownLoadTask(info, false).call();
		assertTrue(second.getErrorInfo(), second.isSuccess());
		assertArrayEquals(whole, FileUtils.readFileToByteArray(target));
	}

	@Test
	public void anExpiredFileStopsTheRetriesAndDropsItsPartialFile() throws Exception {
		ProductFileInfo info = DataDownloader.instance.getFileInfo("A_DL", 9).getResult();
		// The server has no file 99, so the download gets the expired-file answer; the tmp name
		// follows the new ID.
		info.setFileID(99);
		File tmp = new File(AppConfig.getInstance().getRealFileDataDir(), "A_DL/99#20240104180000#A_DL_20240104.xml.gz99.tmp");
		FileUtils.writeByteArrayToFile(tmp, new byte[] { 1, 2, 3 });

		long start = System.currentTimeMillis();
		OpResult result = new DataFileDownLoadThread("增量数据下载线程2", 600).downLoadFile(info, false);
		assertEquals("文件过期", result.getErrorInfo());
		// Finishing in under 5 s shows that the expired answer ends the retry loop instead of
		// waiting between attempts.
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The partial file of an expired file is removed too.
		assertFalse(tmp.exists());
	}

	private static byte[] serverFile(String path) throws Exception {
		return FileUtils.readFileToByteArray(new File(data, path));
	}

	private static void write(String path, byte[] content) throws Exception {
		FileUtils.writeByteArrayToFile(new File(data, path), content);
	}

	/** A gzipped data file of one row, as the import reads it. */
	private static byte[] dataFile(String day, String code) throws Exception {
		// Each row carries OBJECT_ID, S_INFO_CODE and an OPMODE of 0.
		String[] fields = { "OBJECT_ID", "S_INFO_CODE", "OPMODE" };
		// The yyyymmdd day becomes yyyy/mm/dd, for example 20240102 gives 2024/01/02, and is used
		// for the data set's times of 00:00:00 and 18:00:00.
		String date = day.substring(0, 4) + "/" + day.substring(4, 6) + "/" + day.substring(6);
		return TestEnv.gzip(TestEnv.dataSet(fields, date + " 00:00:00", date + " 18:00:00",
				TestEnv.product(fields, "{A-" + day + "}", code, "0")));
	}
}
