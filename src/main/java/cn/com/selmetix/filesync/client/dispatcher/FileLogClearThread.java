/*
 * Removes old log files. Each pass sleeps ten minutes and, at most once every 24 hours, deletes
 * entries of the local log folder modified 30 or more days ago.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.DateFormatter;
import cn.com.selmetix.filesync.helper.util.FileUtil;

import java.io.File;
import java.util.Date;

/**
 * 日志文件清理
 * 
 */
public class FileLogClearThread extends ThreadBase {
	/**
	 * Set at construction, so the first cleanup waits at least 24 hours. It is updated only after
	 * deleteFile returns, so a failed pass retries at the next check.
	 */
	private Date lastClearDate = new Date();

	public FileLogClearThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
	}

	@Override
	public void runInner() {
		try {
			// 每10分钟检查一次
			innerSleep(1000 * 60 * 10);
			if (this.notifyStop) {
				return;
			}

			// 每天运行一次
			if ((new Date().getTime() - lastClearDate.getTime()) / 1000 / 60 / 60 < 24) {
				return;
			}

			// 删除日志文件夹内过期的文件
			deleteFile(new File(Common.getLocalPath("WIND/LOG")));

			lastClearDate = new Date();
		} catch (Exception e) {
			logger.error(this.getName() + "Exception：" + Common.getExceptionMsg(e), e);
			innerSleep(1000 * 10);
		} catch (Error e) {
			logger.error(this.getName() + "Error：" + Common.getErrorMsg(e), e);
			innerSleep(1000 * 10);
		}
	}

	private void deleteFile(File fileDir) {
		if (!fileDir.exists()) {
			return;
		}
		DateFormatter formatter = new DateFormatter(new Date());
		// 删除30天之前数据
		formatter.addDay(-30);
		long deleteTime = formatter.getDate().getTime();
		// Only direct children are examined; a null listing ends the cleanup.
		File[] files = fileDir.listFiles();
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.lastModified() <= deleteTime) {
				FileUtil.deleteFile(f);
			}
		}
	}
}
