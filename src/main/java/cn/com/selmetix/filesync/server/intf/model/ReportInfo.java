/*
 * Carries one client log report: the session ID, user, product, file ID and name, log type,
 * success flag, the version the client downloaded and error text. The log type can be read and
 * written as the LogTypes enum or as its numeric code. setErrorInfo keeps at most 2000 characters.
 */
package cn.com.selmetix.filesync.server.intf.model;

import cn.com.selmetix.filesync.server.intf.enums.LogTypes;

public class ReportInfo
{
	/**
	 * 下载时分配的，批次号
	 */
	private String sessionID="";
	
	/**
	 * 下载文件时的用户名
	 */
	private String userName="";
	
	/**
	 * 操作的产品名
	 */
	private String productName="";
	
	/**
	 * 文件ID
	 */
	private long fileID = 0;
	
	private String fileName = "";

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * 日志类型
	 */
	private LogTypes logTypes = LogTypes.Download;
	
	/**
	 * 是否成功
	 */
	private boolean isOK = true;

	/**
	 * 客户端下载成功的版本
	 */
	private String downloadVersion = "";

	
	/**
	 * 错误信息
	 */
	private String errorInfo = "";
	
	public String getSessionID()
	{
		return sessionID;
	}

	public void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getProductName()
	{
		return productName;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	public long getFileID()
	{
		return fileID;
	}

	public void setFileID(long fileID)
	{
		this.fileID = fileID;
	}

	public LogTypes getLogTypes()
	{
		return logTypes;
	}
	
	/**
	 * Anything that is neither Download nor ImportDB falls to the last branch, so both
	 * DealProgress and a null logTypes give 2.
	 */
	public int getLogTypesValue(){
		if(this.logTypes == LogTypes.Download) return 0;
		else if(this.logTypes == LogTypes.ImportDB) return 1;
		else return 2;
	}

	public void setLogTypes(LogTypes logTypes)
	{
		this.logTypes = logTypes;
	}
	
	/**
	 * Unknown code strings fall back to Download (0), whereas ReportHisInfo falls back to its
	 * failure stage. A null argument throws from equals.
	 */
	public void setLogTypesValue(String logTypes){
		if(logTypes.equals("0")) this.logTypes = LogTypes.Download;
		else if(logTypes.equals("1")) this.logTypes = LogTypes.ImportDB;
		else if(logTypes.equals("2")) this.logTypes = LogTypes.DealProgress;
		else this.logTypes = LogTypes.Download;
	}

	public boolean isOK()
	{
		return isOK;
	}

	public void setOK(boolean isOK)
	{
		this.isOK = isOK;
	}

	public String getDownloadVersion() 
	{
		return downloadVersion;
	}

	public void setDownloadVersion(String downloadVersion)
	{
		this.downloadVersion = downloadVersion;
	}

	public String getErrorInfo()
	{
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo)
	{
		// For example, a 2001-character message is cut to its first 2000 characters; null passes
		// through unchanged.
		this.errorInfo = errorInfo;
		if(this.errorInfo != null && this.errorInfo.length() > 2000){//截断至2000字符
			this.errorInfo = this.errorInfo.substring(0, 2000);
		}
	}
}
