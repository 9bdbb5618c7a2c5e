/*
 * Holds one download-timing job: a label, a list of synthetic file entries, and the start and end
 * instants used to compute elapsed seconds.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 下载测试信息
 * 
 * 
 */
class DownLoadTestInfo {
	public String Key = "";
	private long StartTime = 0;
	private long EndTime = 0;

	private List<ProductFileInfo> ProductFileInfoList = new ArrayList<ProductFileInfo>();

	public List<ProductFileInfo> getProductFileInfoList() {
		return this.ProductFileInfoList;
	}

	public void setProductFileInfoList(List<ProductFileInfo> productFileInfoList) {
		this.ProductFileInfoList = productFileInfoList;
	}

	public DownLoadTestInfo(int threadID, int startIndex, int endIndex, String productName) {
		this.Key = "线程" + threadID;
		// Bounds are inclusive: 459..459 adds one entry, and a startIndex above endIndex leaves
		// the list empty.
		for (int i = startIndex; i <= endIndex; i++) {
			ProductFileInfo fileInfo = new ProductFileInfo();
			fileInfo.setFileID(i);
			fileInfo.setProductName(productName);
			fileInfo.setFileName("teststest.xml");
			fileInfo.setFileRelaPath("/aa/");
			fileInfo.setMd5("dfsfsfdsf");
			fileInfo.setFileSize(1024 * 1024 * 1024);
			this.ProductFileInfoList.add(fileInfo);
		}
	}

	public void setStartTime() {
		this.StartTime = new Date().getTime();
	}

	public void setEndTime() {
		this.EndTime = new Date().getTime();
	}

	/**
	 * Returns whole seconds, truncated, so 2999 ms gives 2. Both setters must have run, start
	 * first; otherwise an unset field of 0 skews the difference.
	 */
	public long getUseSecond() {
		return (this.EndTime - this.StartTime) / 1000;
	}
}
