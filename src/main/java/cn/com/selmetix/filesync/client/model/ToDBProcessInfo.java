package cn.com.selmetix.filesync.client.model;

/**
 * The resume state of a data file import, saved as JSON beside the file: which file (ID, size and
 * modification time of the gzip) and how many of its rows are committed.
 */
public class ToDBProcessInfo {
	private long fileID;

	private long fileSize;

	private long zipFileLastModifyTime;

	/**
	 * Rows committed so far.
	 */
	private int currentCount = 0;

	/**
	 * Rows in the file, from its head.
	 */
	private int totalCount = 0;

	/**
	 * Leaves ID, size and time at 0.
	 */
	public ToDBProcessInfo() {
	}

	/**
	 * The counts start at 0, so a new record means no rows committed yet.
	 */
	public ToDBProcessInfo(long fileID, long fileSize, long zipFileLastModifyTime) {
		this.fileID = fileID;
		this.fileSize = fileSize;
		this.zipFileLastModifyTime = zipFileLastModifyTime;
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

	public long getZipFileLastModifyTime() {
		return zipFileLastModifyTime;
	}

	public void setZipFileLastModifyTime(long zipFileLastModifyTime) {
		this.zipFileLastModifyTime = zipFileLastModifyTime;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	/**
	 * Row counts are int, so they are limited to Integer.MAX_VALUE.
	 */
	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
