/*
 * Tracks one product's error count, last error and mail history; the constructor calls Reset, so
 * counters start at zero.
 */
package cn.com.selmetix.filesync.client.mail;

import java.util.Date;

public class ProductFailMailInfo {
	public String product;
	public int errors;
	public String lastErrorMsg;
	public Date lastMailDate;
	public int mailCount;
	public ProductFailMailInfo(String prd) {
		this.product=prd;
		Reset();
	}
	public void Reset()
	{
		this.errors=0;
		this.lastErrorMsg="";
		this.lastMailDate=null;
		mailCount=0;
	}

}
