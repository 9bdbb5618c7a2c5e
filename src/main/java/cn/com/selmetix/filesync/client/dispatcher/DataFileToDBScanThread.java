/*
 * Scans the local data root on a timer and queues, in ProductFileToDBCache, the data files that
 * checkFile accepts for each product directory. runInner walks the product directories and skips
 * those it must not queue. It looks each remaining directory up in ProductList and calls
 * getFileList to build the product's sorted file list. getFileList parses each accepted file name
 * into a ToDBFileInfo and, for non-incremental products, deletes every file but the last in sorted
 * order.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.ProductFileToDBCache;
import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataFileToDBScanThread extends DataFileScanThreadBase {

	public DataFileToDBScanThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);

	}

	@Override
	public void runBeforeInner() {

	}

	@Override
	public void runInner() {
		try {

			File file = new File(AppConfig.getInstance().getRealFileDataDir());// 本地数据的根目录
			
			File tempList[] = file.listFiles();//子目录
			// listFiles returns null when the root is missing or is not a directory; the pass then
			// ends, but the 30 s sleep in finally still runs.
			if (tempList == null) {
				return;
			}

			String productName = "";
			// 扫描数据的根目录
			for (File fileChild : tempList) {
				refreshLastActiveTime();
				if (fileChild.isDirectory()) {
					productName = fileChild.getName();
					// Directories whose name contains -H are skipped, and so are products already
					// waiting in the queue, so one product is never queued twice.
					if(productName.contains("-H") || ProductFileToDBCache.getInstance().isProductInQueue(productName)) {
						continue;
					}
					
					
					ProductInfo pInfo = ProductList.getInstance().getItem(productName);
					
					if (pInfo != null) {
						// A priority of 0 keeps the product out of the import queue.
						if(pInfo.getPriority()==0) {
							continue;
						}
						
						// 文件按生成日期排序
						List<ToDBFileInfo> fileList = getFileList(pInfo);
						
						// Only products with at least one file are queued.
						if(fileList !=null && fileList.size()!=0) {
							ProductFileToDBCache.getInstance().addProduct(pInfo, fileList);
						}
					}
				}
			}
			
		} catch (Exception e) {
			logger.error(getName() + "出现Exception：" + Common.getExceptionMsg(e), e);
			innerSleep(10000);
		} catch (Error e) {
			logger.error(getName() + "出现Error：" + Common.getErrorMsg(e), e);
			innerSleep(10000);
		} finally {
			// Every pass ends with a 30 s sleep, so a pass that failed waits 40 s in total.
			innerSleep(30000);
		}
	}

	// 获取所有的数据文件
	private List<ToDBFileInfo> getFileList(ProductInfo pInfo) {
		// 文件按生成日期排序
		List<ToDBFileInfo> fileList = new ArrayList<ToDBFileInfo>();

		// 获取文件列表

		File productDir = new File(Common.combineLocalPath(AppConfig.getInstance().getRealFileDataDir(), pInfo.getProductName()));

		if (!productDir.exists()) {
			return fileList;
		}

		File tempList[] = productDir.listFiles();
		if (tempList == null) {
			return fileList;
		}

		for (File fileChild : tempList) {
			refreshLastActiveTime();
			if (checkFile(fileChild)) {
				// Only standard products produce entries; files of other products are ignored.
				if (pInfo.isStandard()) {
					// 文件名以#分隔
					String[] fileNameArr = fileChild.getName().split("#");
					// Expects at least three "#"-separated parts, the first numeric. A file whose
					// first part is not a number is skipped so the rest of the scan pass goes on.
					long threadNo;
					try {
						threadNo = Long.parseLong(fileNameArr[0]);
					} catch (NumberFormatException e) {
						continue;
					}
					// The first part is the thread number, and the second and third parts go to
					// ToDBFileInfo. A name with fewer than three parts throws
					// ArrayIndexOutOfBoundsException, which ends the pass in runInner's catch.
					ToDBFileInfo fileInfo = new ToDBFileInfo(threadNo, pInfo.getProductName(), fileNameArr[1], fileChild.getAbsolutePath(),
							fileNameArr[2], pInfo.isIncrement(), false);

					fileInfo.setNewsProduct(pInfo.isNewsProduct());
					fileList.add(fileInfo);
				}
			}
		}

		// Sorting uses ToDBFileInfo's natural ordering, which fixes both the processing order and
		// which file counts as last.
		Collections.sort(fileList);
		if (pInfo.isIncrement()) {
			return fileList;
		}
		else {
			// 全量数据 只处理最新数据 以前数据清除掉
			for (int i = 0; i < fileList.size() - 1; i++) {
				FileUtil.deleteFile(fileList.get(i).getFileFullPath());
				fileList.remove(i--);
			}

			return fileList;
		}
	}


	class FileNameFilterGZ implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// Matches names ending in .xml.gz regardless of case.
			return name.toLowerCase().endsWith(".xml.gz");
		}
	}
}
