/*
 * Tracks how far one product's history data has been processed: its list of HisProduct files, a
 * priority, a status that starts at WaitToDownload, and whether loading replaces or increments
 * existing rows. The last-exception time drives isOnExceptionTime, a ten-minute back-off window.
 * compareTo puts higher priorities first and then sorts by name.
 */
package cn.com.selmetix.filesync.client.model;

import cn.com.selmetix.filesync.client.enums.HisDataToDBType;
import cn.com.selmetix.filesync.helper.util.DateFormatter;
import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HisProductDealInfo implements Comparable<HisProductDealInfo> {
	private String productName;
	/**
	 * Higher numbers sort earlier in compareTo. The default is 5.
	 */
	private int priority=5;
	private List<HisProduct> productList;
	private Date lastExceptionTime;
	private Date dataCreateDate;
	private HisDataDealStatus status=HisDataDealStatus.WaitToDownload;
	private HisDataToDBType hisDataToDBType=HisDataToDBType.Replace;
	public HisProductDealInfo(){
		productList=new ArrayList<HisProduct>();
		Calendar cal=Calendar.getInstance();
		// Starting the last exception one hour in the past means a new instance is not inside the
		// ten-minute back-off window.
		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY)-1);
		lastExceptionTime=cal.getTime();
		DateFormatter dFormatter=new DateFormatter(new Date());
		// The default creation date is the current date moved by addDay(-740).
		dFormatter.addDay(-740);
		dataCreateDate=dFormatter.getDate();
	}
	public HisDataToDBType getOptype() {
		return hisDataToDBType;
	}
	/**
	 * Only "Replace" (in any case) selects Replace. Any other text, including a misspelling,
	 * selects Increment, and a null string throws NullPointerException.
	 */
	public void setOptype(String optype) {
		if (optype.equalsIgnoreCase("Replace")){
			this.hisDataToDBType = HisDataToDBType.Replace;
		}else{
			this.hisDataToDBType = HisDataToDBType.Increment;
		}
	}
	public void setOptype(HisDataToDBType hisDataToDBType) {
		this.hisDataToDBType = hisDataToDBType;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public List<HisProduct> getProductList() {
		return productList;
	}
	public void setProductList(List<HisProduct> productList) {
		this.productList = productList;
	}
	public HisDataDealStatus getStatus() {
		return status;
	}
	public void setStatus(HisDataDealStatus status) {
		this.status = status;
	}
	public Date getDataCreateDate() {
		return dataCreateDate;
	}
	public void setDataCreateDate(Date dataCreateDate) {
		this.dataCreateDate = dataCreateDate;
	}
	public Date getLastExceptionTime() {
		return lastExceptionTime;
	}
	public void setLastExceptionTime(Date lastExceptionTime) {
		this.lastExceptionTime = lastExceptionTime;
	}
	/**
	 * The difference is counted in whole seconds. A gap of 599 s gives true, and 600 s gives
	 * false. A last-exception time in the future gives a negative gap and therefore also true.
	 */
	public boolean isOnExceptionTime(){
		long diff=new Date().getTime()-lastExceptionTime.getTime();
		if (diff/1000<10*60){
			return true;
		}
		return false;
	}
	/**
	 * The priority comparison is reversed: priority 8 against 5 returns -1, so 8 sorts first.
	 * Equal priorities fall back to the product name, ignoring case.
	 */
	public int compareTo(HisProductDealInfo o) {
		if (this.getPriority()<o.getPriority()){
			return 1;
		}else if (this.getPriority()>o.getPriority()){
			return -1;
		}else{
			return getProductName().compareToIgnoreCase(o.getProductName());
		}
	}

}
