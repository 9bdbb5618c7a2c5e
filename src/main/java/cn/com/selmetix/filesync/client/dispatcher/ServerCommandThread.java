/*
 * Polls for commands, runs each one on a worker thread with a stall limit, and reports its result.
 * In Data2DbOnly mode it reads <id>.cmd files from the configured cmd directory every 10 s and
 * writes <id>.result files beside them. Otherwise it fetches command batches through
 * DataDownloader and uploads results through DataUploader. Both paths follow the same order: parse
 * whether to report before or after running, run through executeCommand, then report. The sleep
 * field carries state between runInner calls, and refreshLastActiveTime is called throughout long
 * waits so the thread's activity time keeps moving.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cmd.CommandExecuter;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.client.webdatatransfer.DataUploader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.server.intf.model.CommandInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ServerCommandThread extends ThreadBase {

	private String cmdDir = AppConfig.getInstance().getCmdDir();
	AppMode appMode = AppConfig.getInstance().getAppMode();
	/**
	 * Set after a failed fetch or a batch of fewer than 100 commands; it makes the next pass wait
	 * two minutes first.
	 */
	boolean sleep = false;

	public ServerCommandThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
	}

	@Override
	public void runInner() {
		try {
			if (appMode == AppMode.Data2DbOnly) {
				// 如果只负责数据入库，则在本地读取cmd指令文件并执行
				// 每10秒检查一次
				innerSleep(10 * 1000);
				if (notifyStop) {
					return;
				}

				// 如果cmd文件夹不存在，则创建
				FileUtil.createDirectory(cmdDir);

				File dirFile = new File(cmdDir);
				// listFiles returns null when the path is not a readable directory, and this pass
				// then ends.
				File[] fileList = dirFile.listFiles();
				if (fileList == null) {
					return;
				}

				for (File file : fileList) {
					refreshLastActiveTime();

					String fileName = file.getName();
					if (fileName.endsWith(".cmd")) {
						// The ID comes from the text before the last ".cmd", e.g. "42" from
						// "42.cmd", converted with toInt and 0 as its second argument.
						int cmdID = TypeConverter.toInt(fileName.substring(0, fileName.lastIndexOf(".cmd")), 0);
						String cmdContent = FileUtil.readTxtContent(file.getAbsoluteFile());
						executeOninner(cmdID, cmdContent);
						// The .cmd file is deleted only after its result is written, so each file
						// runs once; the .result file stays in the directory.
						FileUtil.deleteFile(file);
					}
				}
			} else {
				if (sleep) {
					// 上次获取失败或指令不足100条，休眠2分钟
					innerSleep(2 * 60 * 1000);
				}

				if (notifyStop) {
					return;
				}

				// In DownloadOnly mode every file in the cmd directory is deleted on each server
				// poll.
				if (appMode == AppMode.DownloadOnly) {
					// 清空以前的cmd文件
					clearCmd();
				}

				// 从服务端获取要执行的cmd指令
				OpTResult<List<CommandInfo>> commandResult = DataDownloader.instance.getServerCommands();
				if (!commandResult.isSuccess()) {
					// 获取命令列表有误,休眠2分钟
					sleep = true;
					return;
				}

				// A batch of 100 or more clears the flag, so the next pass fetches again without
				// waiting: 100 commands means no sleep, 99 means a two-minute sleep.
				sleep = (commandResult.getResult().size() < 100);

				// 从服务端获取成功
				for (CommandInfo cmd : commandResult.getResult()) {
					refreshLastActiveTime();

					// 执行指令,并将执行结果反馈到服务端
					// 将指令内容中的##替换为¤
					executeNormal(cmd.getCommandID(), cmd.getCommandText().replaceAll("##", "¤"));
				}
			}
		} catch (Exception ec) {
			// Exceptions and Errors end only the current pass; after a 10 s pause ThreadBase
			// starts the next one.
			logger.error(getName() + "Exception", ec);

			innerSleep(10 * 1000);
		} catch (Error e) {
			logger.error(getName() + "Error", e);

			innerSleep(10 * 1000);
		}
	}

	private void executeOninner(int commandID, String commandText) {
		logger.info(String.format("开始执行指令：%s,指令内容：%s", commandID, commandText));

		OpTResult<String> executeResult = new OpTResult<String>();

		// 解析是否在执行前先反馈结果
		OpTResult<Boolean> explainResult = CommandExecuter.getIsResponseAfterResponse(commandText);
		// If the text cannot be parsed, the parse error becomes the result and the command is
		// never run.
		if (!explainResult.isSuccess()) {
			executeResult.setErrorInfo(explainResult.getErrorInfo());

			// 将执行结果写入本地文件
			writeResultToLocalFile(commandID, executeResult);
			return;
		}

		// When the flag is true, a freshly created result object is written before running and the
		// final result is not written. When it is false, only the final result is written.
		if (explainResult.getResult()) {
			// 将执行结果写入本地文件
			writeResultToLocalFile(commandID, executeResult);
		}

		// 执行指令
		executeResult = executeCommand(commandID, commandText);

		if (!explainResult.getResult()) {
			// 将执行结果写入本地文件
			writeResultToLocalFile(commandID, executeResult);
		}

		logger.info(String.format("指令%s执行结束,是否成功：%s,执行结果：%s", commandID, executeResult.isSuccess(),
				executeResult.isSuccess() ? executeResult.getResult() : executeResult.getErrorInfo()));
	}

	private void writeResultToLocalFile(int commandID, OpTResult<String> executeResult) {
		// If serialization fails, the error is logged and result.getResult() is still passed to
		// WriteFile.
		OpTResult<String> result = JsonUtil.objectToJsonStr(executeResult);
		if (!result.isSuccess()) {
			logger.error("反馈指令" + commandID + "执行结果时序列化失败:" + result.getErrorInfo(), result.getException());
		}

		// 将执行结果写入本地文件
		FileUtil.WriteFile(result.getResult(), Common.combineLocalPath(cmdDir, commandID + ".result"));
	}

	/**
	 * Same flow as executeOninner, but each result is sent to the server through feedBackCmdResult
	 * instead of a local file.
	 */
	private void executeNormal(int commandID, String commandText) {
		logger.info(String.format("开始执行指令：%s,指令内容：%s", commandID, commandText));

		OpTResult<String> executeResult = new OpTResult<String>();

		// 解析是否在执行前先反馈结果
		OpTResult<Boolean> explainResult = CommandExecuter.getIsResponseAfterResponse(commandText);
		if (!explainResult.isSuccess()) {
			executeResult.setErrorInfo(explainResult.getErrorInfo());

			feedBackCmdResult(commandID, executeResult);
			return;
		}

		if (explainResult.getResult()) {
			feedBackCmdResult(commandID, executeResult);
		}

		// 执行指令
		executeResult = executeCommand(commandID, commandText);

		if (!explainResult.getResult()) {
			feedBackCmdResult(commandID, executeResult);
		}

		logger.info(String.format("指令%s执行结束,是否成功：%s,执行结果：%s", commandID, executeResult.isSuccess(),
				executeResult.isSuccess() ? executeResult.getResult() : executeResult.getErrorInfo()));
	}

	private void feedBackCmdResult(int commandID, OpTResult<String> result) {
		String resultString = result.isSuccess() ? result.getResult() : result.getErrorInfo();
		logger.info(String.format("服务端指令结束，指令ID：%s,执行结果:%s, 返回信息：%s", commandID, result.isSuccess(), resultString));

		refreshLastActiveTime();

		OpResult uploadResult = DataUploader.instance.UploadCmcResult(commandID, result.isSuccess(), resultString);

		// A failed upload is logged and followed by a 10 s pause. It is not retried, so that
		// command's result is not sent again.
		if (!uploadResult.isSuccess()) {
			logger.error("反馈服务端指令执行结果异常：" + uploadResult.getErrorInfo());

			refreshLastActiveTime();
			innerSleep(10 * 1000);
			if (notifyStop) {
				return;
			}
		}
	}

	/**
	 * Uses a new cached pool for each command and waits in 10 s slices, so this thread's activity
	 * time keeps refreshing while the command runs.
	 */
	private OpTResult<String> executeCommand(int commandID, String commandText) {
		//创建一个线程池
		ExecutorService execPool = Executors.newCachedThreadPool();

		// 定义任务
		MyCmdTask myCmd = new MyCmdTask(commandID, commandText);

		// 将任务执行结果存储到Future变量中
		Future<OpTResult<String>> futureResult = execPool.submit(myCmd);

		OpTResult<String> result = new OpTResult<String>();
		while (true) {
			refreshLastActiveTime();
			try {
				// 取得结果
				result = futureResult.get((long) 10.0, TimeUnit.SECONDS);

				execPool.shutdown();
				break;
			} catch (TimeoutException e) {
				// diff is the time since the task was created or last refreshed. Because of
				// integer division the limit trips only at 181 s or more; for example, 180900 ms
				// gives 180, which is not over 180.
				long diff = new Date().getTime() - myCmd.getLastActiveTime().getTime();
				if ((diff / 1000) > (30 * 6)) {
					// shutdownNow interrupts the worker. The loop then waits up to 60 checks of 10
					// s each, about ten minutes, for it to stop, and the timeout error is returned
					// whether it stopped or not.
					execPool.shutdownNow();
					int waitCount = 0;
					while (waitCount++ < 60) {
						if (execPool.isTerminated()) {
							break;
						}

						// 小周期刷新时间不能去掉
						myCmd.refreshLastActiveTime();

						Common.sleep(10 * 1000);
					}
					result.setErrorInfo("Server command no response time more than 180s");
					break;
				}
			} catch (Exception e) {

				// Any other failure from get records its message, and the loop polls again.
				result.setErrorInfo(Common.getExceptionMsg(e));
			}
		}

		return result;
	}

	private void clearCmd() {
		// The directory is created first so listFiles has a directory to read; a null from
		// listFiles ends the call.
		FileUtil.createDirectory(cmdDir);

		File cmdDirFile = new File(cmdDir);
		File[] files = cmdDirFile.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			FileUtil.deleteFile(file);
		}
	}

	/**
	 * Wraps one command for the pool. Its activity time starts at construction and is read by
	 * executeCommand to decide when the command has stalled.
	 */
	class MyCmdTask implements Callable<OpTResult<String>>, IRefreshTime {
		private Logger logger = Logger.getLogger(MyCmdTask.class);
		private Date lastActiveTime = new Date();
		private int commandID;
		private String commandText;

		public MyCmdTask(int commandID, String commandText) {
			this.commandID = commandID;
			this.commandText = commandText;
		}

		private Date getLastActiveTime() {
			return this.lastActiveTime;
		}

		@Override
		public void refreshLastActiveTime() {
			this.lastActiveTime = new Date();
		}

		@Override
		public OpTResult<String> call() {
			OpTResult<String> result = new OpTResult<String>();
			try {
				// Exceptions and Errors from executeCmd become an error result, so the Future
				// completes normally rather than with an ExecutionException.
				return CommandExecuter.executeCmd(commandID, commandText);
			} catch (Exception e) {
				logger.error(Common.getExceptionMsg(e), e);
				result.setErrorInfo(Common.getExceptionMsg(e), e);
			} catch (Error er) {
				logger.error(Common.getErrorMsg(er), er);
				result.setErrorInfo(Common.getErrorMsg(er));
			}

			return result;
		}
	}
}
