/*
 * Uploads queued log files, one pass per runInner call. After a 10 s wait it walks the upload log
 * folder in the order FileOperator.sortByLastModifyTime returns. It deletes anything not ending in
 * .log, moves empty logs into TMPLOG under the file data folder, and sends the rest according to
 * their name prefix, deleting each one afterwards. The first failed upload ends the pass, so that
 * file and the ones after it stay for a later pass.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.model.ReportReissueInfo;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.client.webdatatransfer.DataUploader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ReportHisInfo;
import cn.com.selmetix.filesync.server.intf.model.ReportInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class UploadLogThread extends ThreadBase {
	public UploadLogThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
	}

	@Override
	public void runInner() {
		try {
			// notifyStop is checked after the wait, so a stop requested during the wait ends the
			// pass before any file is touched.
			this.innerSleep(10 * 1000l);
			if (notifyStop) {
				return;
			}
			// 获取日志文件夹中的文件
			File fileDir = new File(AppConfig.getInstance().getUpLogDir());
			File[] tempList = fileDir.listFiles();
			// listFiles returns null when the folder is missing or cannot be read.
			if (tempList == null) {
				return;
			}
			String fileName = "";

			List<File> fileList = FileOperator.sortByLastModifyTime(tempList);

			for (File fileChild : fileList) {
				// Called for each file, since ThreadMonitor stops a thread whose last active time
				// falls a full timeout behind.
				this.refreshLastActiveTime();
				if (fileChild.isDirectory()) {
					continue;
				}
				fileName = fileChild.getName();
				if (!fileName.endsWith(".log")) {
					FileUtil.deleteFile(fileChild);
					continue;
				}

				String content = FileUtil.readTxtContent(fileChild);
				if (StringHelper.isEmpty(content)) {
					logger.error("日志信息为空：" + fileChild.getAbsolutePath());
					String errFileTmpDir = Common.combineLocalPath(AppConfig.getInstance().getFileDataDir(), "TMPLOG");
					FileUtil.createDirectory(errFileTmpDir);

					File destFile = new File(Common.combineLocalPath(errFileTmpDir, fileChild.getName()));
					// Commons IO moveFile fails if the target already exists, so an older copy is
					// removed first.
					FileUtil.deleteFile(destFile);

					FileUtils.moveFile(fileChild, destFile);
				} else {
					OpResult result = new OpResult();
					// 根据日志文件前缀，判断对不同日志做不同处理
					if (fileName.startsWith("I_")) {// 日志信息
						result = uploadReportInfo(content);
					} else if (fileName.startsWith("H_")) {
						result = uploadHisReportInfo(content);
					} else if (fileName.startsWith("R_")) {// 重新下载数据
						result = uploadProductReissueInfo(content);
					} else {
						// With an unknown prefix, result stays the fresh OpResult, and its
						// isSuccess decides whether the file is deleted.
						logger.error("上传日志文件异常，无法识别的日志文件：" + fileName);
					}

					if (!result.isSuccess()) {
						logger.error(result.getErrorInfo(), result.getException());
						return;
					}
				}
				FileUtil.deleteFile(fileChild);

				Common.sleep(500);
			}
		} catch (Exception e) {
			logger.error(this.getName() + "Exception：" + Common.getExceptionMsg(e), e);
			// After any exception or error, the pass waits 30 s before runInner returns.
			innerSleep(30000l);
		} catch (Error e) {
			logger.error(this.getName() + "Error：" + Common.getErrorMsg(e), e);
			innerSleep(30000l);
		}
	}

	private OpResult uploadReportInfo(String uploadContent) {
		OpResult result = new OpResult();

		OpTResult<ReportInfo> reportOpTResult = JsonUtil.jsonToObject(uploadContent, ReportInfo.class);
		// A JSON failure is only logged and the fresh OpResult is returned, so the same isSuccess
		// check in runInner decides whether the file is kept.
		if (!reportOpTResult.IsSuccess()) {
			logger.error("I日志信息json反序列化异常：" + reportOpTResult.getErrorInfo());

			return result;
		}

		result = DataUploader.instance.upLoadLog(reportOpTResult.getResult());

		return result;
	}

	private OpResult uploadHisReportInfo(String uploadContent) {
		OpResult result = new OpResult();

		OpTResult<ReportHisInfo> reportOpTResult = JsonUtil.jsonToObject(uploadContent, ReportHisInfo.class);
		if (!reportOpTResult.IsSuccess()) {
			logger.error("H日志信息json反序列化异常：" + reportOpTResult.getErrorInfo());
			return result;
		}
		return DataUploader.instance.upLoadHisLog(reportOpTResult.getResult());
	}

	private OpResult uploadProductReissueInfo(String uploadContent) {
		OpResult result = new OpResult();

		OpTResult<ReportReissueInfo> reportOpTResult = JsonUtil.jsonToObject(uploadContent, ReportReissueInfo.class);
		if (!reportOpTResult.IsSuccess()) {
			logger.error("R日志信息json反序列化异常：" + reportOpTResult.getErrorInfo());
			return result;
		}

		return DataUploader.instance.reissueProduct(reportOpTResult.getResult());
	}
}
