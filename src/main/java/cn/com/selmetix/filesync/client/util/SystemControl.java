package cn.com.selmetix.filesync.client.util;

import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Process control: ending the client so that the daemon starts it again, and the start-up
 * database charset test.
 */
public class SystemControl {
	private static final Logger logger = Logger.getLogger(SystemControl.class);

	/**
	 * Logs the reason and ends the process after the delay. The call returns at once (the exit
	 * runs on its own thread), so a command can still send its reply. The daemon relaunches the
	 * client unless daemon/exit exists. When several calls are pending, the shortest
	 * delay wins.
	 */
	public static void restart(String reason, final long delayMillis) {
		logger.info("客户端即将退出(" + delayMillis + "ms后)，原因：" + reason);
		Thread exitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interruption only cuts the wait short; the process exits either way.
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
				}
				logger.info("客户端退出");
				// Every restart exits with code 0. The first pending thread to wake ends the
				// process, so the shortest delay wins.
				System.exit(0);
			}
		}, "SystemControl.restart");
		exitThread.start();
	}

	/**
	 * Takes a pooled connection and asks the database whether its charset is GBK. Throws when no
	 * connection can be made, so the caller retries until the database answers.
	 */
	public static boolean isGBKCharSetTest() throws Exception {
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			DBBase db = DBFactory.getDBInstance(conn);
			// An unknown database type is an error, not a "not GBK" answer.
			if (db == null)
				throw new Exception("unknown database type");
			return db.isGBKCharSet();
		} finally {
			// The connection is closed even when the type is unknown or the charset query throws.
			DBBase.close(conn);
		}
	}
}
