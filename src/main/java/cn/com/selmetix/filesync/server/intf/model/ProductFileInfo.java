/*
 * Describes one product file tracked for sync: its ID, size, name, relative path, MD5, owning
 * product, download version, path on a gfs instance, gfs instance ID and file timestamp, plus an
 * isDownloading flag. Members are plain get and set pairs with no checks. The first six fields are
 * protected, so subclasses read them directly instead of through the accessors.
 */
package cn.com.selmetix.filesync.server.intf.model;

import java.util.Date;

public class ProductFileInfo {
	protected long fileID;

	protected long fileSize;

	protected String fileName;

	protected String fileRelaPath;

	protected String md5;

	protected String productName;

	private String downLoadVersion;

	private String gfsPath;

	private Date fileDateTime;

	/**
	 * Starts false. It is written by setDownloading and read by getIsDownloading, so the two names
	 * do not form a matching pair.
	 */
	private boolean isDownloading = false;

	/**
	 * gfs instanceid
	 */
	private int gfsInstanceID;

	/**
	 * @return the gfsInstanceID
	 */
	public int getGfsInstanceID() {
		return gfsInstanceID;
	}

	/**
	 * @param gfsInstanceID
	 *            the gfsInstanceID to set
	 */
	public void setGfsInstanceID(int gfsInstanceID) {
		this.gfsInstanceID = gfsInstanceID;
	}

	public String getGfsPath() {
		return gfsPath;
	}

	public void setGfsPath(String gfsPath) {
		this.gfsPath = gfsPath;
	}

	public long getFileID() {
		return fileID;
	}

	public void setFileID(long fileID) {
		this.fileID = fileID;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileRelaPath() {
		return fileRelaPath;
	}

	public void setFileRelaPath(String fileRelaPath) {
		this.fileRelaPath = fileRelaPath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * @return the downLoadVersion
	 */
	public String getDownLoadVersion() {
		return downLoadVersion;
	}

	/**
	 * @param downLoadVersion
	 *            the downLoadVersion to set
	 */
	public void setDownLoadVersion(String downLoadVersion) {
		this.downLoadVersion = downLoadVersion;
	}

	public Date getFileDateTime() {
		return fileDateTime;
	}

	public void setFileDateTime(Date fileDateTime) {
		// Stores the given Date reference itself, so a caller that later changes that Date object
		// changes this file's timestamp too.
		this.fileDateTime = fileDateTime;
	}

	/**
	 * @return the isDownloading
	 */
	public boolean getIsDownloading() {
		return isDownloading;
	}

	/**
	 * @param isDownloading
	 *            the isDownloading to set
	 */
	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

}
