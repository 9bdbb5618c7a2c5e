/*
 * Feeds the download queue one file at a time. Each pass waits a second and, only when
 * ProductFileInfoCache is empty, asks DataDownloader for the next file. It then runs CheckProcess
 * for that file's product and version, adds the file to the cache, and fetches product info if
 * ProductList lacks the product.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.ProductFileInfoCache;
import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

/**
 * 取数据文件列表列队
 * 
 */
public class GetDataFileInfoThread extends ThreadBase {
	public GetDataFileInfoThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
	}

	@Override
	public void runInner() {
		this.innerSleep(1 * 1000);
		if (this.notifyStop) {
			return;
		}

		try {
			if (!ProductFileInfoCache.getInstance().isFileListEmpty()) {
				return;
			}

			OpTResult<ProductFileInfo> pResult = DataDownloader.instance.getDownLoadFileInfo();
			// Failures are logged and retried after 10 seconds. A null result means nothing is
			// waiting, so the next request comes 30 seconds later.
			if (!pResult.IsSuccess()) {
				logger.error(pResult.getErrorInfo(), pResult.getException());
				Common.sleep(1000 * 10);
				return;
			}

			if (pResult.getResult() == null) {
				this.innerSleep(30 * 1000);
				return;
			}

			DataDownloader.instance.CheckProcess(pResult.getResult().getProductName(),
					pResult.getResult().getDownLoadVersion());

			ProductFileInfoCache.getInstance().addFile(pResult.getResult());
			// 取产品列表
			if (ProductList.getInstance().getItem(pResult.getResult().getProductName()) == null) {
				DataDownloader.instance.getProductInfo();
			}
		} catch (Exception e) {
			logger.error(this.getName() + "出现Excetption：" + Common.getExceptionMsg(e), e);
			this.innerSleep(1000 * 10);
		} catch (Error e) {
			logger.error(this.getName() + "出现Error：" + Common.getErrorMsg(e), e);
			this.innerSleep(1000 * 10);
		}
	}
}
