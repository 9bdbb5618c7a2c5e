/*
 * Holds one shared queue of files waiting to be downloaded. addFile appends a file unless one with
 * the same file ID is already queued, reports the queue size and writes the file's scan time
 * through PdUpdateWriter. Worker threads call getNextFile to claim the first file not yet marked
 * as downloading, then RemoveAfterDownload to drop it by ID. Every read-modify step on the list
 * runs in a synchronized block on the list itself. The two timestamps pace an hourly product
 * refresh and a ten-minute idle notice.
 */
package cn.com.selmetix.filesync.client.cache;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.operate.PdUpdateWriter;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 待下载文件列表缓存，需要注意多线程访问问题
 * 
 */
public class ProductFileInfoCache {
	protected Logger logger = Logger.getLogger(getClass());
	/** 待下载文件列表 */
	private List<ProductFileInfo> downFileList = new ArrayList<ProductFileInfo>();

	/**
	 * Created lazily by getInstance; stays null until the first call.
	 */
	private static ProductFileInfoCache instance = null;

	/** 从网站刷新待下载文件列表最后执行时间 */
	private long lastLoadTime = System.currentTimeMillis();

	/**
	 * Set whenever a file is handed out or the idle notice is printed, so the notice appears at
	 * most once per ten idle minutes.
	 */
	private long lastCheckTime = System.currentTimeMillis();

	// 单例模式，首次调用时实例化
	public static ProductFileInfoCache getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two racing
		// first callers from each building one.
		if (instance == null) {
			synchronized (ProductFileInfoCache.class) {
				if (instance == null)
					instance = new ProductFileInfoCache();
			}
		}

		return instance;
	}

	private ProductFileInfoCache() {

	}

	// 添加待下载文件到列表
	public void addFile(ProductFileInfo file) {

		// The duplicate check and the add share one lock, so two threads adding the same file ID
		// cannot both get it in.
		synchronized (downFileList) {
			// 是否存在重复数据
			for (ProductFileInfo pInfo : downFileList) {
				// On the first ID match the method logs and returns, so neither the message nor
				// the scan-time update runs for a duplicate.
				if (pInfo.getFileID() == file.getFileID()) {
                    logger.error("获取重复的待下载文件信息:" + pInfo.getFileName());
                    return;
				}
			}

			downFileList.add(file);
		}

		// The size is read after the lock is released, so it may already include files other
		// threads added since.
		String msg = String.format(Messages
				.getString("cache.ProductFileInfoCache.getdownloadfile"), file
				.getProductName(), file.getFileName(), downFileList.size());
		MessageInfoProxy.SysINFO(msg);
		
		//在文件扫描后，开始下载前，将文件扫描时间刷新，以供产品优先级功能调整
		PdUpdateWriter pdUpdateWriter = new PdUpdateWriter();
		TableInfo tableInfo = new TableInfo(file.getProductName(),false);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A file without a date is recorded with the current time, in the pattern built on the
		// line above.
		pdUpdateWriter.updateServerFile(tableInfo.getRealTableNameWithNoOwner(), file.getFileName(), 
				sdf2.format(file.getFileDateTime() == null ? new Date() : file.getFileDateTime()));

	}

	// 获取下一个待下载文件
	public ProductFileInfo getNextFile() {

		// Quick check without the lock; an empty queue returns null without touching the product
		// refresh.
		if (downFileList.size() == 0) {

			// 超过10分钟无待下载文件，后台有输出提示，方便定位
			if (System.currentTimeMillis() - lastCheckTime > 600000) {
				MessageInfoProxy
						.SysINFO(Messages
								.getString("ProductFileInfoCache.nofile.download"));
				lastCheckTime = System.currentTimeMillis();
			}

			return null;
		}

		//每一小时刷新下产品信息
		if (System.currentTimeMillis() - lastLoadTime > 3600000
				&& AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
			DataDownloader.instance
					.getProductInfo();
			
			lastLoadTime = System.currentTimeMillis();
			logger.info("成功刷新产品列表信息");
		}

		ProductFileInfo fileInfo = null;

		// Checked again under the lock because the list may have been emptied since the unlocked
		// check.
		synchronized (downFileList) {
			// 双重校验
			if (downFileList.size() == 0)
				return null;

			// Claims the first entry not yet downloading and flags it inside the lock, so two
			// workers never get the same file; if every entry is busy, null is returned.
			for (int i = 0; i < downFileList.size(); i++) {
				fileInfo = downFileList.get(i);
				if (!fileInfo.getIsDownloading()) {
					fileInfo.setDownloading(true);
					break;
				} else {
					fileInfo = null;
				}
			}

		}

		// Reset even when null is returned because all queued files are busy, which holds back the
		// idle notice.
		lastCheckTime = System.currentTimeMillis();

		return fileInfo;

	}

	// 下载后移除掉文件信息
	public void RemoveAfterDownload(long fileID){
		
		// Matches entries by file ID under the same lock used by getNextFile.
		synchronized (downFileList) {
			// 双重校验
			if (downFileList.size() == 0)
				return;

			ProductFileInfo fileInfo = null;
			for (int i = 0; i < downFileList.size(); i++) {
				fileInfo =  downFileList.get(i);
				if (fileInfo.getFileID() == fileID) {
					downFileList.remove(fileInfo);
				}
			}
		}

	}
	
	//下载队列长度小于5倍下载线程数时视为空，提前开始下载调度
	public boolean isFileListEmpty(){
		// With 4 download threads the threshold is 20, so a queue of 19 counts as empty and one of
		// 20 does not.
		if(downFileList.size() < ServerConfig.getInstance().getDownloadThread() * 5)
			return true;
		
		return false;
	}
	
	
	

}
