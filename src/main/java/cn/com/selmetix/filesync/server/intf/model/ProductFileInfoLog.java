/*
 * Records one log entry about a product file: the entry's own ID, the file's ID, its gfs path, its
 * product name, an operation mode code, the time the entry was added and an attached
 * ProductFileInfoDB. Every setter stores its value as given, and nothing checks the range of
 * opMode.
 */
package cn.com.selmetix.filesync.server.intf.model;

import java.sql.Timestamp;

public class ProductFileInfoLog {

	private long ID;

	private long fileID;

	private String gfsPath;

	private String productName;

	private int opMode;

	/**
	 * java.sql.Timestamp keeps sub-second precision when the value goes to or comes from a JDBC
	 * column.
	 */
	private Timestamp addTime;

	private ProductFileInfoDB productFileInfo;

	public long getID() {
		return ID;
	}

	/**
	 * The parameter is named iD, so the field ID is assigned without this.
	 */
	public void setID(long iD) {
		ID = iD;
	}

	public long getFileID() {
		return fileID;
	}

	public void setFileID(long fileID) {
		this.fileID = fileID;
	}
	
	public String getGfsPath() {
		return gfsPath;
	}

	public void setGfsPath(String gfsPath) {
		this.gfsPath = gfsPath;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getOpMode() {
		return opMode;
	}

	public void setOpMode(int opMode) {
		this.opMode = opMode;
	}

	public Timestamp getAddTime() {
		return addTime;
	}

	public void setAddTime(Timestamp addTime) {
		this.addTime = addTime;
	}

	public ProductFileInfoDB getProductFileInfo() {
		return productFileInfo;
	}

	public void setProductFileInfo(ProductFileInfoDB productFileInfo) {
		this.productFileInfo = productFileInfo;
	}
}
