/*
 * Describes one file waiting to be loaded into the database: its file ID, product, download
 * version, paths, and flags for incremental load, history data and news product. Instances sort by
 * file ID ascending.
 */
package cn.com.selmetix.filesync.client.model;

public class ToDBFileInfo implements Comparable<ToDBFileInfo> {
	private long fileID = 0;
	private String procuctName = "";
	private String downloadVersion = "";
	private String fileRealName = "";
	private String fileFullPath = "";
	private boolean isIncrement = false;
	/**
	 * This is the only flag with a setter; the constructor does not set it, so it stays false
	 * until setNewsProduct is called.
	 */
	private boolean isNewsProduct = false;
	private boolean isHisData = false;
	/**
	 * The parameter order is fileFullPath followed by fileRealName, which is the reverse of the
	 * order the fields are declared in.
	 */
	public ToDBFileInfo(long fileID, String procuctName, String downloadVersion,String fileFullPath,String fileRealName, boolean isIncrement,boolean isHisData) {
		this.fileID = fileID;
		this.procuctName = procuctName;
		this.downloadVersion = downloadVersion;
		this.fileFullPath = fileFullPath;
		this.fileRealName = fileRealName;
		this.isIncrement = isIncrement;
		this.isHisData = isHisData;
	}
	public long getFileID() {
		return fileID;
	}

	public String getProcuctName() {
		return procuctName;
	}

	public String getDownloadVersion() {
		return downloadVersion;
	}

	public boolean isIncrement() {
		return isIncrement;
	}
	public boolean isNewsProduct() {
		return isNewsProduct;
	}
	public void setNewsProduct(boolean sval) {
		this.isNewsProduct = sval;
	}
	public String getFileFullPath() {
		return fileFullPath;
	}
	public String getFileRealName() {
		return fileRealName;
	}
	public boolean isHisData() {
		return isHisData;
	}
	/**
	 * Compares the long IDs directly instead of subtracting them, so a large difference cannot
	 * overflow an int. For example, ID 7 against 12 returns -1. Equal IDs return 0 whatever the
	 * other fields hold.
	 */
	public int compareTo(ToDBFileInfo o){
		if (this.fileID>o.getFileID()){
			return 1;
		}else if (this.fileID<o.getFileID()){
			return -1;
		}else{
			return 0;
		}
	}
}
