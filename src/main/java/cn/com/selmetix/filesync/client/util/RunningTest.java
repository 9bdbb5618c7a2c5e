package cn.com.selmetix.filesync.client.util;

import cn.com.selmetix.filesync.helper.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * Tells whether another client already runs from the same working folder.
 */
public class RunningTest {
	private static final Logger logger = Logger.getLogger(RunningTest.class);
	/** Relative, so it resolves against the working folder (next to the daemon's lock). */
	private static final String lockFile = "daemon" + File.separator + "lockClient";
	/** Kept open so the lock lasts for the life of the process. */
	private static FileOutputStream lockStream = null;
	/**
	 * Non-null only while this process holds the lock.
	 */
	private static FileLock lock = null;

	/**
	 * True when another process holds the client's lock file. Otherwise this process takes the
	 * lock and keeps it until it ends, and false is returned (also on later calls).
	 */
	public static synchronized boolean isRunning() {
		// Once the lock is held, later calls report false without touching the file again.
		if (lock != null)
			return false;
		try {
			File file = new File(lockFile);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			lockStream = new FileOutputStream(file);
			// null: another process holds the lock
			lock = lockStream.getChannel().tryLock();
			if (lock == null) {
				// Closing the stream drops this process's handle, so only the other holder keeps
				// the file.
				lockStream.close();
				lockStream = null;
				return true;
			}
			return false;
		} catch (Exception ex) {
			// Any failure counts as "not running", so the client still starts.
			logger.error("获取客户端文件锁异常：" + Common.getExceptionMsg(ex));
			if (lockStream != null) {
				try {
					lockStream.close();
				} catch (Exception ec) {
				}
				lockStream = null;
			}
			return false;
		}
	}
}
