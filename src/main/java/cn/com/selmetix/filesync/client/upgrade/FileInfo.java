/*
 * A plain mutable bean for one file's size, MD5 text, file name and update-time text. It has only
 * getters and setters and no validation, and its fields are package-visible.
 */
package cn.com.selmetix.filesync.client.upgrade;

public class FileInfo{
	long size;
	String md5;
	String fileName;
	String updateTime;
	
	public long getSize() {
		return size;
	}
	public String getMd5() {
		return md5;
	}
	public String getFileName() {
		return fileName;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
}
