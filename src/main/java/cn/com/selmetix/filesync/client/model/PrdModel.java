/*
 * Holds one product's name, its local root directory and whether the FTP path should be appended.
 * The root may contain a date token that is filled in for a given file date.
 */
package cn.com.selmetix.filesync.client.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrdModel {
	private String productName = "";
	private String localRoot = "";
	private boolean appendFtpPath = true;

	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public String getLocalRoot() {
		return localRoot;
	}
	/**
	 * Each occurrence of the lowercase token {yyyymmdd} is replaced with the date written as year,
	 * month and day digits in the default time zone. A root without the token comes back
	 * unchanged.
	 */
	public String getLocalRoot(Date fileDate) {

		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
		return this.localRoot.replace("{yyyymmdd}", sdf.format(fileDate));
	}
	public void setLocalRoot(String localRoot) {
		this.localRoot = localRoot;
	}
	public boolean getAppendFtpPath() {
		return appendFtpPath;
	}
	public void setAppendFtpPath(boolean appendFtpPath) {
		this.appendFtpPath = appendFtpPath;
	}
}
