/*
 * Groups a ProductInfo with the files queued for it, a dealing flag and an error count with a
 * timestamp. Together these let a scheduler skip a product while it is being processed or within
 * ten minutes of its last error. compareTo orders products by descending ProductInfo priority and
 * then by name, ignoring case.
 */
package cn.com.selmetix.filesync.client.model;

import cn.com.selmetix.filesync.server.intf.model.ProductInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ToDBProductInfo implements Comparable<ToDBProductInfo> {
	private ProductInfo productInfo;
	private boolean isDealing = false;
	private int errorTimes=0;
	private java.util.Date lastErrorTime;
	private List<ToDBFileInfo> fileList = new ArrayList<ToDBFileInfo>();
	protected Logger logger = Logger.getLogger(getClass());
	public ToDBProductInfo(ProductInfo productInfo, List<ToDBFileInfo> fileList) {
		this.productInfo = productInfo;
		this.fileList = fileList;
		this.isDealing = false;
		Calendar cal=Calendar.getInstance();
		// Setting the last error time one hour in the past means a new instance starts outside the
		// ten-minute error window.
		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY)-1);
		this.lastErrorTime=cal.getTime();
	}

	public boolean isDealing() {
		return isDealing;
	}
	/**
	 * Returns true when less than 600 whole seconds have passed since the last error; for example,
	 * 599 s gives true and 600 s gives false.
	 */
	public boolean isOnExceptionTime(){
		long diff=new Date().getTime()-lastErrorTime.getTime();
		if (diff/1000<10*60){
			return true;
		}
		return false;
	}
	/**
	 * Records the current time as the last error time and increments the error count, which opens
	 * a new ten-minute window for isOnExceptionTime.
	 */
	public void setExptionTime(String errorInfo,String opType){
		this.lastErrorTime=new Date();
		this.errorTimes++;
	}
	public void setDealing(boolean isDealing) {
		this.isDealing = isDealing;
	}

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public List<ToDBFileInfo> getFileList() {
		return fileList;
	}
	/**
	 * A higher priority sorts first: priority 9 against 3 returns -1. Ties are broken by product
	 * name, ignoring case.
	 */
	public int compareTo(ToDBProductInfo o){
		if (this.getProductInfo().getPriority()<o.getProductInfo().getPriority()){
			return 1;
		}else if (this.getProductInfo().getPriority()>o.getProductInfo().getPriority()){
			return -1;
		}else{
			return this.getProductInfo().getProductName().compareToIgnoreCase(o.getProductInfo().getProductName());
		}
	}
}
