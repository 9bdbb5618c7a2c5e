/*
 * Carries one client report about history-data handling: the batch session ID, user, product, file
 * ID, current HisDataDealStatus stage, success flag, import percentage and error text. The stage
 * can be set and read either as the enum or as its numeric code. getStatusValue and setStatusValue
 * hard-code the same codes that HisDataDealStatus.value() returns. setErrorInfo caps the stored
 * text at 2000 characters.
 */
package cn.com.selmetix.filesync.server.intf.model;

import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;

/**
 * 客户端历史数据上报信息
 */
public class ReportHisInfo
{
	/**
	 * 下载时分配的，批次号
	 */
	private String sessionID = "";
	
	/**
	 * 用户名
	 */
	private String userName = "";
	
	/**
	 * 产品名
	 */
	private String productName = "";
	
	/**
	 * 文件ID
	 */
	private long fileID = 0;
	
	/**
	 * 处理状态
	 */
	private HisDataDealStatus status = HisDataDealStatus.WaitToDownload;
	
	/**
	 * 是否成功
	 */
	private boolean isOK = true;
	
	/**
	 * 导入进度百分比
	 */
	private int dealPercent = 0;
	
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

	public HisDataDealStatus getStatus()
	{
		return status;
	}
	
	/**
	 * Every enum constant has its own branch, so the final else is reached only when status was
	 * set to null, and it then returns 0, the same as WaitToDownload.
	 */
	public int getStatusValue(){
		if(this.status == HisDataDealStatus.WaitToDownload) 
			return 0;
		else if(this.status == HisDataDealStatus.Downloading) 
			return 1;
		else if(this.status == HisDataDealStatus.ImportingToDB) 
			return 2;
		else if(this.status == HisDataDealStatus.TableSwitch) 
			return 3;
		else if(this.status == HisDataDealStatus.Reissue) 
			return 4;
		else if(this.status == HisDataDealStatus.Finish) 
			return 8;
		else if(this.status == HisDataDealStatus.Failue) 
			return 9;
		else if(this.status == HisDataDealStatus.Cancel) 
			return 10;
		else 
			return 0;
	}

	public void setStatus(HisDataDealStatus status)
	{
		this.status = status;
	}
	
	/**
	 * Turns a code string into a stage, for example "8" into Finish. Any unlisted string, such as
	 * "5" or " 8" with a space, becomes Failue instead of raising an error. A null argument throws
	 * NullPointerException from equals.
	 */
	public void setStatusValue(String status){
		if(status.equals("0")) this.status = HisDataDealStatus.WaitToDownload;
		else if(status.equals("1")) this.status = HisDataDealStatus.Downloading;
		else if(status.equals("2")) this.status = HisDataDealStatus.ImportingToDB;
		else if(status.equals("3")) this.status = HisDataDealStatus.TableSwitch;
		else if(status.equals("4")) this.status = HisDataDealStatus.Reissue;
		else if(status.equals("8")) this.status = HisDataDealStatus.Finish;
		else if(status.equals("9")) this.status = HisDataDealStatus.Failue;
		else if(status.equals("10")) this.status = HisDataDealStatus.Cancel;
		else this.status = HisDataDealStatus.Failue;
	}

	public boolean isOK()
	{
		return isOK;
	}

	public void setOK(boolean isOK)
	{
		this.isOK = isOK;
	}

	public int getDealPercent()
	{
		return dealPercent;
	}

	public void setDealPercent(int dealPercent)
	{
		// There is no range check, so values below 0 or above 100 are stored unchanged.
		this.dealPercent = dealPercent;
	}

	public String getErrorInfo()
	{
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo)
	{
		// A null value is kept as null. For example, a 2500-character message keeps its first 2000
		// characters.
		this.errorInfo = errorInfo;
		if(this.errorInfo != null && this.errorInfo.length() > 2000){//截断至2000字符
			this.errorInfo = this.errorInfo.substring(0, 2000);
		}
	}
}
