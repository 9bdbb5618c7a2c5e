/*
 * Runs one pass of a background loop that fetches historical product files. Each pass first
 * finalizes products the cache lists for reissue, then takes the next pending historical file from
 * HisProductCache. It asks DataDownloader for that file's current info, downloads it, and records
 * the outcome in the cache and in DataTransfer's historical operation log. The shared
 * HisProductCache instance carries all state between passes and between this thread and the import
 * thread. Any failure is reported in the finally block, which marks the product as errored and
 * logs a failed download.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.HisProductCache;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.model.HisProduct;
import cn.com.selmetix.filesync.client.model.HisProductDealInfo;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.client.webdatatransfer.DataTransfer;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.util.Date;
import java.util.List;

public class HisDataFileDownLoadThread extends DataFileDownLoadThread{
	public HisDataFileDownLoadThread(String name , int timeOutSeconds) {
		super(name, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
		logger.info(getName() + "已启动");
	}
	
	@Override
	public void runInner() {
		String msg = "";
		
		// 刷新最后活动时间
		this.refreshLastActiveTime();
		
		// The pause between passes gives a stop request time to arrive, and notifyStop is checked
		// right after, so a stopping thread does no further work.
		innerSleep(2*1000);
		
		if(notifyStop){
			return;
		}
		
		OpResult result = new OpResult();
		ProductFileInfo fInfo = null;
		HisProduct hfInfo =null;
		
		try {
			reissueTable();
			hfInfo = HisProductCache.getInstance().getNextDownloadHisProduct();
			
			// 没有需要下载的历史文件，等2分钟
			if(hfInfo == null) {
				innerSleep(2*60*1000);
				return;
			}
			OpTResult<ProductFileInfo> innerResult = DataDownloader.instance.getFileInfo(hfInfo.getProductName(), hfInfo.getFileID());
			if(!innerResult.isSuccess()) {
				logger.error(innerResult.getClass() + ":" + hfInfo.getProductName(), innerResult.getException());
				result.setErrorInfo(innerResult.getErrorInfo(), innerResult.getException());
				// Returning here still runs the finally block, which sees the failed result, logs
				// the failure and marks the product as errored.
				return;
			}
			
			fInfo = innerResult.getResult();
			// A successful lookup with no file info means the server no longer offers this file.
			// It is still marked downloaded in the cache with the current time, and the error info
			// set below makes the finally block record a failed download too.
			if(fInfo == null) {
				logger.info("产品：" + hfInfo.getProductName() +"文件[" +hfInfo.getFileID() + "]已失效，忽略下载!");
				
				// 设置下载信息
				HisProductCache.getInstance().setHisProductHasDownload(hfInfo.getProductName(), hfInfo.getFileID(), false, new Date());
				
				result.setErrorInfo("文件已失效");
				return;
			}
			
			MessageInfoProxy.SysINFO(String.format(Messages.getString("FileUpdate.start.download.file"), fInfo.getFileName()));
			
			fInfo.setDownLoadVersion("1");
			
			result = downLoadFile(fInfo, true);
			
			if(result.isSuccess()) {
				
				// A file is a direct reissue when its relative path is anything but the root "/",
				// or when the client runs in CustomDownload mode. For example, a file at "/" in
				// another mode gives false, so the cache receives true as the third argument and
				// the log status stays Downloading.
				boolean isDirectReissue = !fInfo.getFileRelaPath().equalsIgnoreCase("/") || AppConfig.getInstance().getAppMode() == AppMode.CustomDownload;
				
				// 设置下载信息
				HisProductCache.getInstance().setHisProductHasDownload(fInfo.getProductName(), fInfo.getFileID(), !isDirectReissue, fInfo.getFileDateTime());
				
				msg = Messages.getString("ProductWorker.file.download.success");
				MessageInfoProxy.PdINFO(String.format(msg, fInfo.getFileName()));
				
				HisDataDealStatus downStatus = HisDataDealStatus.Downloading;
				String flagStr = "";
				if(isDirectReissue){
					downStatus = HisDataDealStatus.Finish;
					flagStr = "只下载";
				}
				
				// Direct-reissue files are logged as Finish with the note 只下载, the others as
				// Downloading; both are logged at progress 100.
				DataTransfer.instance.saveHisOPLog(fInfo.getProductName(), fInfo.getFileID(), true , downStatus , 100, flagStr);
			}
			//finally中错误处理
			
		} catch (Exception e) {			
			// The catch returns after logging, but the finally block still runs and, seeing the
			// error info, does its own failure handling and pause as well.
			msg = getName()+ "出现Exception：" + Common.getExceptionMsg(e);
			logger.error(msg, e);
			result.setErrorInfo(msg);
			
			//延时处理
			innerSleep(10*1000);			
			return;
		}catch(Error e){
			msg = getName()+ "出现Error：" + Common.getErrorMsg(e);
			logger.error(msg, e);
			result.setErrorInfo(msg);
			
			//延时处理
			innerSleep(10*1000);			
			return;
		}finally {
			
			if(!result.isSuccess()) {				
				if(hfInfo != null) {
					
					HisProductCache.getInstance().setHisProductError(hfInfo.getProductName());
					
					//当product返回null时
					String fileName = hfInfo.getProductName() + ".xml.gz";
					// fInfo is null when the info lookup failed or returned nothing, so the
					// message falls back to the product name plus .xml.gz.
					if(fInfo != null) {
						fileName = fInfo.getFileName();
					}
					
					msg = Messages.getString("ProductWorker.file.download.fail");
					MessageInfoProxy.PdERROR(String.format(msg, fileName, result.getErrorInfo()));
					
					DataTransfer.instance.saveHisOPLog(hfInfo.getProductName(), hfInfo.getFileID(), false ,  HisDataDealStatus.Downloading , 0, result.getErrorInfo());
				}
								
				//延时处理
				innerSleep(10*1000);
			}
			
		}
	}
	
	// 补发实时库文件 
	private void reissueTable(){
		
		// Locking the shared cache instance keeps this loop from interleaving with the import
		// thread's table switch, which locks the same object.
		synchronized (HisProductCache.getInstance()) {
			
			List<HisProductDealInfo> hisRootProductList = HisProductCache.getInstance().getReissueProducts();
			if(hisRootProductList.size() == 0){
				return ;
			}
			
			String productName = "";
			for(HisProductDealInfo hisProductDealInfo : hisRootProductList){
				
				try{
					
					productName = hisProductDealInfo.getProductName();
					
					logger.info("产品" +(productName) + "准备补发！");
					
					// 记录上发实时库操作表
					if(!DataTransfer.instance.saveReissueLog(productName, hisProductDealInfo.getDataCreateDate())){
						// When the reissue log cannot be saved, the product keeps its status and
						// stays in the cache. Only products whose log is saved are set to finished
						// and removed.
						continue;
					}
					
					// 设置产品当前状态
					HisProductCache.getInstance().setProductFinishStatus(productName);
					
					MessageInfoProxy.PdINFO(String.format(Messages.getString("Data2DbWorker.history.job.done"), productName));
					
					// 从内存中移除此root产品
					HisProductCache.getInstance().removeRootProduct(productName, true);
					
					logger.info("产品" +(productName) + "历史数据下载成功！");

				} catch (Exception e) {
					
					logger.error("产品" +(productName) + "历史数据下载完成后，补发Exception:"+ Common.getExceptionMsg(e) , e);
					
				} catch (Error e) {
					
					logger.error("产品" +(productName) + "历史数据下载完成后，补发Error:"+ Common.getErrorMsg(e) , e);
					
				}
				
			}
		
		}
		
	}
}
