/*
 * Imports downloaded product data files into the database, one product per pass. runInner takes a
 * product from ProductFileToDBCache. importToDBInner then runs MyToDBTask for that product's file
 * list on a pool thread, polling it every 10 seconds. Finally dearResult either removes the
 * product from the cache or marks it failed. MyToDBTask loads the files in list order through
 * saveData, which picks an update or snapshot loader for each file. The polling thread reads the
 * task's last-active time to detect a stall, and its current file to name the failing file in the
 * operation log.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.ProductFileToDBCache;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.model.ToDBProductInfo;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.operate.SaveData;
import cn.com.selmetix.filesync.client.operate.SaveSnapshot;
import cn.com.selmetix.filesync.client.operate.SaveUpdate;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.client.webdatatransfer.DataTransfer;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.server.intf.enums.LogTypes;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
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

/**
 * 数据入库线程
 * 
 */
public class DataFileToDBThread extends ThreadBase {
	public DataFileToDBThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
	}

	@Override
	public void runInner() {
		OpResult result = new OpResult();
		ToDBProductInfo toDBProductInfo = null;
		ProductInfo pInfo = null;

		try {
			innerSleep(2000);
			if (this.notifyStop) {
				return;
			}

			toDBProductInfo = ProductFileToDBCache.getInstance().getProduct();
			if (toDBProductInfo == null) {
				logger.info("当前数据已全部入库，休眠60s");
				innerSleep(1000 * 60);
				return;
			}
			pInfo = toDBProductInfo.getProductInfo();
			List<ToDBFileInfo> fileList = toDBProductInfo.getFileList();

			this.refreshLastActiveTime();
			if (fileList.size() > 0) {
				this.logger.info(String.format("开始入库产品%s,本次需要处理文件数量：%s", pInfo.getProductName(), fileList.size()));
				result = this.importToDBInner(fileList);
			} else {
				// An empty file list marks the product failed, and clearing pInfo makes dearResult
				// skip it, so dearResult does not remove it from the cache.
				ProductFileToDBCache.getInstance().setProductError(pInfo.getProductName(), "没有需要处理的文件");
				pInfo = null;
			}
		} catch (Exception e) {
			logger.error(this.getName() + "Exception", e);
			innerSleep(1000 * 30);
		} catch (Error e) {
			logger.error(this.getName() + "Error", e);
			innerSleep(1000 * 30);
		} finally {
			// Runs on every exit; the early returns leave pInfo null, so dearResult does nothing
			// for them.
			dearResult(result, pInfo);
		}
	}

	/**
	 * On failure, writes a failed ImportDB log for the last file the task touched and records the
	 * error against the product. It restarts the application when the message carries the "ready
	 * to restart" marker set by importToDBInner. On success, drops the product from the cache.
	 */
	private void dearResult(OpResult result, ProductInfo pInfo) {
		if (pInfo == null) {
			return;
		}

		if (!result.IsSuccess()) {
			if (this.currentFileInfo != null) {
				DataTransfer.instance.saveOPLog(this.currentFileInfo.getProcuctName(),
						this.currentFileInfo.getDownloadVersion(), this.currentFileInfo.getFileID(),
						this.currentFileInfo.getFileRealName(), false, LogTypes.ImportDB, result.getErrorInfo());
			}
			ProductFileToDBCache.getInstance().setProductError(pInfo.getProductName(), result.getErrorInfo());
			this.logger.error("产品" + pInfo.getProductName() + "入库异常:" + result.getErrorInfo(), result.getException());
			//入库超时，重启程序
			if(result.getErrorInfo().contains("ready to restart")) {
				SystemControl.restart("入库线程超时："+pInfo.getProductName(), 10000);
			}
		} else {
			ProductFileToDBCache.getInstance().removeProduct(pInfo.getProductName()); //无入库报错时 从内存中移除
		}
	}

	/**
	 * 使用子线程处理入库，并刷新入库时间
	 * 
	 * @param fileList
	 */
	protected OpTResult<String> importToDBInner(List<ToDBFileInfo> fileList) {
		ExecutorService execPool;
		execPool = Executors.newCachedThreadPool();
		MyToDBTask myTask = new MyToDBTask(fileList);
		Future<OpTResult<String>> futureResult = execPool.submit(myTask);

		OpTResult<String> result = new OpTResult<String>();
		// Each 10-second poll refreshes this thread's own activity time, which keeps it current
		// while waiting on a long import.
		while (true) {
			this.refreshLastActiveTime();
			try {
				// 等待10秒
				result = futureResult.get(10, TimeUnit.SECONDS);
				execPool.shutdown();
				break;
			} catch (TimeoutException e) {
				// Idle time counts from the task's last refresh, not from its start. Example: a
				// last refresh 601 s ago gives 601 > 600 and aborts the task, while exactly 600 s
				// keeps waiting.
				long diff = new Date().getTime() - myTask.getLastActiveTime().getTime();
				if (diff / 1000 > (60 * 10)) {
					execPool.shutdownNow();
					int waitCount = 0;
					// Because waitCount is pre-incremented, the interrupted task gets at most 119
					// ten-second sleeps, about 1190 s, to end.
					while ((++waitCount) < 120 && execPool.isTerminated() == false) {
						myTask.refreshLastActiveTime();
						Common.sleep(10 * 1000);
					}
					// Only a pool that still has not terminated produces the message containing
					// "ready to restart", which dearResult turns into an application restart.
					if (waitCount >= 120) {
						result.setErrorInfo("to db overtime, ready to restart");
					} else {
						result.setErrorInfo("to db no response time more than 600s");
					}
					break;
				}
			} catch (Exception e) {
				result.setErrorInfo(Common.getExceptionMsg(e), e);
			} finally {
				// 记录当前处理的文件
				this.currentFileInfo = myTask.getCurrentFileInfo();
			}
		}

		return result;
	}

	/**
	 * Copied from the task after every poll; dearResult uses it to name the file in the failure
	 * log.
	 */
	private ToDBFileInfo currentFileInfo = null;

	class MyToDBTask implements Callable<OpTResult<String>>, IRefreshTime {
		private Logger logger = Logger.getLogger(MyToDBTask.class);
		/**
		 * Set at construction, so the 600 s idle limit runs from task creation until the first
		 * refresh.
		 */
		private Date lastActiveTime = new Date();
		private List<ToDBFileInfo> fileList = null;
		private ToDBFileInfo currentFileInfo = null;

		public MyToDBTask(List<ToDBFileInfo> fileList) {
			this.fileList = fileList;
		}

		private Date getLastActiveTime() {
			return this.lastActiveTime;
		}

		/** 刷新最后活动时间 */
		public void refreshLastActiveTime() {
			this.lastActiveTime = new Date();
		}

		public ToDBFileInfo getCurrentFileInfo() {
			return this.currentFileInfo;
		}

		@Override
		public OpTResult<String> call() {
			OpTResult<String> result = new OpTResult<String>();
			String msg = "";
			try {
				// Files whose path does not exist are skipped silently. The first failed save
				// returns at once, leaving later files unimported.
				for (ToDBFileInfo fInfo : this.fileList) {
					this.currentFileInfo = fInfo;
					File dFile = new File(fInfo.getFileFullPath());
					if (!dFile.exists()) {
						continue;
					}
					result = saveData(fInfo, this);
					if (!result.IsSuccess()) {
						msg = Messages.getString("Data2DbWorker.db.process.fail");
						msg = String.format(msg, fInfo.getFileRealName(), result.getErrorInfo());
						MessageInfoProxy.PdERROR(msg);
						return result;
					}

					msg = Messages.getString("Data2DbWorker.db.process.success");
					msg = String.format(msg, fInfo.getFileRealName());

					MessageInfoProxy.PdINFO(msg);
					// Success logs are written only for files not flagged as historical data.
					if (!fInfo.isHisData()) {
						DataTransfer.instance.saveOPLog(fInfo.getProcuctName(), fInfo.getDownloadVersion(),
								fInfo.getFileID(), fInfo.getFileRealName(), true, LogTypes.ImportDB, "");
					}
				}
				return result;
			} catch (Exception e) {
				result.setErrorInfo(Common.getExceptionMsg(e), e);
			} catch (Error er) {
				logger.error(this.currentFileInfo.getProcuctName() + ":" + Common.getErrorMsg(er), er);
				result.setErrorInfo(Common.getErrorMsg(er));
			}

			return result;
		}

	}

	/**
	 * Incremental files use SaveUpdate, typed History when the product name contains "-H" (for
	 * example "ABC-H") and Daily otherwise; full files use SaveSnapshot. On success the result
	 * carries the loader's plan date. Any exception while building or running the loader becomes
	 * an error result.
	 */
	public OpTResult<String> saveData(ToDBFileInfo fileInfo, IRefreshTime refeshTime) {
		OpTResult<String> result = new OpTResult<String>();
		SaveData sd = null;

		try {
			String msg = "";
			if (fileInfo.isIncrement()) {
				sd = new SaveUpdate(fileInfo);
				if (fileInfo.getProcuctName().contains("-H")) {
					sd.setPrdType(SaveData.PrdType.History);
					msg = Messages.getString("Product2DbWorker.start.history.data.process");
				} else {
					sd.setPrdType(SaveData.PrdType.Daily);
					msg = Messages.getString("Product2DbWorker.start.inc.data.process");
				}
			} else {
				sd = new SaveSnapshot(fileInfo);
				sd.setPrdType(SaveData.PrdType.Snapshot);
				msg = Messages.getString("Product2DbWorker.start.data.process");
			}
			// The loader receives the task as IRefreshTime so that long parses can keep the hang
			// watchdog in importToDBInner from firing. Without one the file is a user's own choice
			// (the download list's import), which is kept where it is.
			sd.setRefeshTime(refeshTime);
			sd.setAdditionalFile2Db(refeshTime == null);
			MessageInfoProxy.SysINFO(String.format(msg, fileInfo.getProcuctName(), fileInfo.getFileRealName()));
			OpResult innerResult = sd.parserXml();

			if (innerResult.isSuccess()) {
				result.setResult(sd.getPlanDate());
			} else {
				result.setErrorInfo(innerResult.getErrorInfo(), innerResult.getException());
			}
		} catch (Exception e) {
			result.setErrorInfo("failed to get processing engine:" + Common.getExceptionMsg(e), e);
		}
		return result;
	}

}
