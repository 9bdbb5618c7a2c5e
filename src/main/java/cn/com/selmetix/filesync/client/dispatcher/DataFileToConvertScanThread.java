/*
 * Scans each product directory under the data directory and queues that product's convertible
 * files in ProductFileToConvertCache. Directory names containing "-H" are history directories read
 * through getHisFileList; other directories go through getFileList, which also trims full-data
 * products to their newest file. Products already queued, unknown to ProductList or not standard
 * are skipped, and only .xml.gz or .xml entries are queued. Each pass ends with a 30-second pause
 * in finally, after an extra 10 seconds when the pass failed.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.ProductFileToConvertCache;
import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 从文件夹中扫描需转换的文件
 */
public class DataFileToConvertScanThread extends DataFileScanThreadBase {

	public DataFileToConvertScanThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	protected void runInner() {
		try {
			File fileDir = new File(AppConfig.getInstance().getRealFileDataDir());
			File[] tempList = fileDir.listFiles();
			if (tempList == null)
				return;
			String productName = "";
			String fileName = "";
			ProductInfo pInfo = null;
			List<ToDBFileInfo> fileList = null;
			for (File fileChildDir : tempList) {
				refreshLastActiveTime();// 刷新执行时间
				if (!fileChildDir.isDirectory()) continue;
				productName = fileChildDir.getName();
				// The product name is the part before the first "-": "wsd-H" gives "wsd".
				if (productName.contains("-H")) {//历史数据，如：wsd-H
					String[] listProductName = productName.split("-");
					productName = listProductName[0];
					//判断当前产品是否需要转换，如果产品队列中已存在该产品名称的，返回true
					if (ProductFileToConvertCache.getInstance().isProductInQueue(productName)) continue;
					pInfo = ProductList.getInstance().getItem(productName);
					if (pInfo != null && pInfo.isStandard()) {
						fileList = getHisFileList(fileChildDir, pInfo);
					} else{
						continue;
					}
				} else {
					if (ProductFileToConvertCache.getInstance().isProductInQueue(productName)) continue;
					pInfo = ProductList.getInstance().getItem(productName);
					if (pInfo != null && pInfo.isStandard()) {
						fileList = getFileList(pInfo);//获取这个产品所相关所有文件的文件信息
						Collections.sort(fileList);
						//删掉重复全量数据,只保留时间最近的一份，保证入库数据是最新的
						if (!pInfo.isIncrement()) {
							// remove(i--) pulls the index back to 0, so the loop deletes and drops
							// the head until one entry, the latest after sorting, is left: three
							// entries become one after two removals.
							for (int i = 0; i < fileList.size() - 1; i++) {
								//删除多余全量文件，保留最新的一份（即fileList中时间最晚的那份）
								FileUtil.deleteFile(fileList.get(i).getFileFullPath());
								fileList.remove(i--);
							}
						}
					} else{
						continue;
					}
				}
				//清理fileList中后缀不是xml.gz或xml的文件
				if (fileList == null || fileList.size() == 0) continue;
				for (int i = 0; i < fileList.size(); i++) {
					fileName = fileList.get(i).getFileRealName().toLowerCase();
					if (fileName.endsWith(".xml.gz") || fileName.endsWith(".xml"))
						continue;
					// Decrementing after the removal keeps i on the entry that shifted into this
					// slot.
					fileList.remove(i);
					i--;
				}
				if (fileList != null && fileList.size() != 0) {
					//将产品和产品关联的fileList加入队列
					ProductFileToConvertCache.getInstance().addProduct(pInfo, fileList);
				}
			}
		} catch (Exception e) {
			logger.error(this.getName() + "出现Exception：" + Common.getExceptionMsg(e),e);
			this.innerSleep(10000L);
		} catch (Error e) {
			logger.error(this.getName() + "出现Error：" + Common.getErrorMsg(e),e);
			this.innerSleep(10000L);
		} finally {
			// This pause runs on every pass, including the early return when the data directory
			// cannot be listed.
			this.innerSleep(30000);
		}
	}

	/**
	 * 获取这个产品所相关所有文件的文件信息
	 * 
	 * @param pInfo
	 * @return
	 */
	private List<ToDBFileInfo> getFileList(ProductInfo pInfo) {
		// Lists dataDir/productName, turns each file accepted by checkFile into a ToDBFileInfo
		// from its threadNo#dataTime#rest name, then sorts the list.
		List<ToDBFileInfo> fileList = new ArrayList<ToDBFileInfo>();
		File productDir = new File(Common.combineLocalPath(
				AppConfig.getInstance().getRealFileDataDir(), pInfo.getProductName()));
		if (!productDir.exists()) 
			return fileList;// 如果对应product文件夹不存在，则返回空lsit
		File[] tempList = productDir.listFiles();
		if (tempList == null) 
			return fileList;// 对应product下还没有文件，则返回空lsit
		//扫描文件夹下文件，并转换成fileInfo的形式
		for (File fileChild : tempList) {
			refreshLastActiveTime();// 刷新执行时间
			if (checkFile(fileChild)) {
				String fileName = fileChild.getName();// 文件名 线程号#数据时间#产品名
				String[] fileNameArr = fileName.split("#");
				if (fileNameArr.length != 3) {
					FileUtil.deleteFile(fileChild);
				}else{
					// A non-numeric thread part makes Long.parseLong throw; such a file is
					// skipped so the rest of the scan pass goes on.
					long threadNo;
					try {
						threadNo = Long.parseLong(fileNameArr[0]);
					} catch (NumberFormatException e) {
						continue;
					}
					// For "12#x#y.xml.gz" the entry gets thread number 12, with "x" and "y.xml.gz"
					// as the second and third name parts.
					ToDBFileInfo fileInfo = new ToDBFileInfo(threadNo,
							pInfo.getProductName(), fileNameArr[1],
							fileChild.getAbsolutePath(), fileNameArr[2],
							pInfo.isIncrement(), false);
					fileInfo.setNewsProduct(pInfo.isNewsProduct());
					fileList.add(fileInfo);	
				}
			}
		}
		//先排序
		Collections.sort(fileList);
		//如果是全量数据，只保留排序后的最后一份，删除其它的指定产品文件
		if (!pInfo.isIncrement()) {
			// A full-data (non-increment) product keeps only its last entry after sorting; each
			// earlier file is deleted from disk as its entry is dropped.
			for (int i = 0; i < fileList.size() - 1; i++) {
				FileUtil.deleteFile(fileList.get(i).getFileFullPath());
				fileList.remove(i--);
			}
		}
		return fileList;
	}

	private List<ToDBFileInfo> getHisFileList(File fileDir, ProductInfo pInfo) {
		// Reads every subdirectory of the history directory; entries take the subdirectory name as
		// their product name and are not trimmed to one file.
		List<ToDBFileInfo> fileList = new ArrayList<ToDBFileInfo>();
		if (!fileDir.exists())
			return fileList;// 如果对应product文件夹不存在，则返回空lsit
		File[] files = fileDir.listFiles();
		//判断历史数据文件夹为空，返回空文件列表
		if (files.length == 0)
			return fileList;
		for (File childDir : files) {
			if (childDir.isDirectory()) {
				// The path is dataDir/historyDir/subdir, which names childDir itself when the
				// history directory sits directly under dataDir.
				File productDir = new File(Common.combineLocalPath(
						AppConfig.getInstance().getRealFileDataDir(),
						fileDir.getName(), childDir.getName()));
				//判断文件夹是否存在
				if (!productDir.exists())
					continue;
				File[] tempList = productDir.listFiles();
				if (tempList == null)
					continue;// 对应文件夹下没有文件，则跳过
				for (File fileChild : tempList) {
					refreshLastActiveTime();// 刷新执行时间
					if (checkFile(fileChild)) {
						String fileName = fileChild.getName();// 文件名 线程号#数据时间#产品名
						String[] fileNameArr = fileName.split("#");
						if (fileNameArr.length != 3) {
							FileUtil.deleteFile(fileChild);
						}else{
							long threadNo;
							try {
								threadNo = Long.parseLong(fileNameArr[0]);
							} catch (NumberFormatException e) {
								continue;
							}
							ToDBFileInfo fileInfo = new ToDBFileInfo(threadNo,
										childDir.getName(), fileNameArr[1],
										fileChild.getAbsolutePath(),
										fileNameArr[2],
										pInfo.isIncrement(), false);
							fileList.add(fileInfo);
						}
					}
				}
				// Because sorting runs after each subdirectory, the last sort orders the entries
				// from all subdirectories together.
				Collections.sort(fileList);
			}
		}
		return fileList;
	}

	@Override
	protected void runBeforeInner() {
		
	}
}
