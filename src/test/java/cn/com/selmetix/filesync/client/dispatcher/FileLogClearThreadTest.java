/*
 * Checks FileLogClearThread on files whose lastModified is set around the 30-day limit. One pass
 * runs right after the thread is created and must leave everything. A second pass runs after
 * lastClearDate is moved back by reflection and must remove the old file and folder but keep the
 * newer file.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import cn.com.selmetix.filesync.testsupport.TestEnv;

/** FileLogClearThread: once a day, what in WIND/LOG is 30 days old or more goes, newer files stay. */
public class FileLogClearThreadTest {
	/**
	 * One day in milliseconds; the long literal keeps the products below in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void removesOldLogFilesOnceADayAndKeepsNewOnes() throws Exception {
		TestEnv.resetWorkFolder();
		long now = System.currentTimeMillis();
		// 31 and 29 days fall on either side of the 30-day limit.
		File oldLog = file("WIND/LOG/client.log.2024-01-02", now - 31 * DAY);
		File oldDir = new File("WIND/LOG/2024-01");
		file("WIND/LOG/2024-01/client.log", now - 31 * DAY);
		// The folder's time is set after the file is written into it, since writing the file can
		// change that time.
		oldDir.setLastModified(now - 31 * DAY);
		File newLog = file("WIND/LOG/client.log.recent", now - 29 * DAY);
		// the pass without its ten minutes' wait
		FileLogClearThread thread = new FileLogClearThread("日志文件清理线程", 3600) {
			@Override
			public void innerSleep(long millis) {
			}
		};

		// started just now: the first clean-up waits a day
		thread.runInner();
		assertTrue(oldLog.exists());

		Field lastClearDate = FileLogClearThread.class.getDeclaredField("lastClearDate");
		lastClearDate.setAccessible(true);
		// 25 hours back is more than a day, so the next pass runs the clean-up.
		lastClearDate.set(thread, new Date(now - 25 * 60 * 60 * 1000L));
		thread.runInner();
		assertFalse(oldLog.exists());
		assertFalse(oldDir.exists());
		assertTrue(newLog.exists());
	}

	private static File file(String path, long lastModified) throws Exception {
		File file = new File(path);
		FileUtils.writeStringToFile(file, "log", StandardCharsets.UTF_8);
		file.setLastModified(lastModified);
		return file;
	}
}
