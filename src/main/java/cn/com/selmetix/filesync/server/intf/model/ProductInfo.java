/*
 * Holds a product's descriptive and scheduling data: its ID and names, priority, expiry, last
 * update, pending download and import counts and times, and flags for contract, news, increment
 * and standard products. Most members are plain accessors. getExpireDate_Date is the one with
 * logic: it fills a missing expiry with a moment 90 days ahead, then turns the stored string into
 * a Date through parseDate, which tries four patterns in turn. toString shows only the two names.
 */
package cn.com.selmetix.filesync.server.intf.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProductInfo {
	
	/**
     * 产品ID
     */
	private String productID = "";
	
    /**
     * 产品英文名
     */
    private String productName = "";

    /**
     * 产品简体中文名
     */
    private String productCnName = "";
    
    /**
     * This is a boxed Boolean, so setIsContract(null) is accepted and getIsContract then returns
     * null, unlike the primitive flags.
     */
    private Boolean isContract = false;
    
    /**
     * is news product
     */
    private boolean isNewsProduct = false;
    
    public Boolean getIsContract() {
		return isContract;
	}

	public void setIsContract(Boolean isContract) {
		this.isContract = isContract;
	}

	public String getProductID()
	{
		return this.productID;
	}
	
	public void setProductID(String productID)
	{
		this.productID = productID;
	}

    /**
     * 产品优先级，默认为1
     */
    private int priority = 1;

    /**
     * 过期时间
     */
    private String expireDate;

    /**
     * 最后更新时间
     */
    private String lastUpdateTime;
    
    /**
     *	待下载文件数
     */
    private int toDownLoadFilesCount = 0;
    
    /**
     * 待入库文件数
     */
    private int toDBFilesCount = 0;
    
    /**
     * 是否为增量
     */
    private boolean isIncrement = false;
    
	/**
     * 是否为标准产品
     */
    private boolean isStandard = true;

    
    /**
     * 获取产品英文名
     * @return ProductName
     */
    public String getProductName() {
        return productName;
    }

    /**
     * 设置产品英文名称
     * @param productName 产品英文名称
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * @return cn
     */
    public String getProductCnName() {
        return productCnName;
    }

    /**
     * @param productCnName cn
     */
    public void setProductCnName(String productCnName) {
        this.productCnName = productCnName;
    }

    /**
     * @return priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @param priority priority
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 过期时间，未设置时取90天后
     * @return expireDate
     * @throws ParseException 
     */
    public Date getExpireDate_Date() throws ParseException {
    	
    	// Uses the same pattern as parseDate's first attempt, so a generated default always parses
    	// on that first try.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	// Only null triggers the default. Any non-null string is kept as it is and handed to
    	// parseDate, even one that no pattern matches.
    	if (this.expireDate == null) {
    		Calendar calendar = new GregorianCalendar();
    		calendar.setTime(new Date());
    		calendar.add(Calendar.DATE, 90);
    		// The default is written back into the field, so this getter changes state. Later
    		// calls return the same date instead of moving it forward, and getExpireDate then
    		// returns the generated string. For example, called at some moment, the result is that
    		// moment plus 90 calendar days, truncated to whole seconds by the format.
    		this.expireDate = sdf.format(calendar.getTime());
    	}
    	
        return this.parseDate(this.expireDate);
    }
    
    /**
     * Returns the raw string. It is null when the value was never set and getExpireDate_Date has
     * not yet filled it.
     */
    public String getExpireDate(){
    	return expireDate;
    }

    /**
     * 设置过期时间
     * @param expireDate 过期时间
     */
    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * @return String
     */
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * @param lastUpdateTime lastUpdateTime
     */
    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    
    /**
     * @return the toDownLoadFilesCount
     */
    public int getToDownLoadFilesCount() {
    	return toDownLoadFilesCount;
    }

	/**
	 * @param toDownLoadFilesCount the toDownLoadFilesCount to set
	 */
    public void setToDownLoadFilesCount(int toDownLoadFilesCount) {
    	this.toDownLoadFilesCount = toDownLoadFilesCount;
    }

	/**
	 * @return the toDBFilesCount
	 */
    public int getToDBFilesCount() {
    	return toDBFilesCount;
    }

	/**
	 * @param toDBFilesCount the toDBFilesCount to set
	 */
    public void setToDBFilesCount(int toDBFilesCount) {
    	this.toDBFilesCount = toDBFilesCount;
    }
    
    /**
     * @return the isIncrement
     */
    public boolean isIncrement() {
    	return isIncrement;
    }

	/**
	 * @param isIncrement the isIncrement to set
	 */
    public void setIncrement(boolean isIncrement) {
    	this.isIncrement = isIncrement;
    }

	/**
	 * @return the isStandard
	 */
    public boolean isStandard() {
    	return isStandard;
    }

	/**
	 * @param isStandard the isStandard to set
	 */
    public void setStandard(boolean isStandard) {
    	this.isStandard = isStandard;
    }


	/**
	 * @return the isNewsProduct
	 */
    public boolean isNewsProduct() {
    	return isNewsProduct;
    }

	/**
	 * @param isNewsProduct the isNewsProduct to set
	 */
    public void setNewsProduct(boolean isNewsProduct) {
    	this.isNewsProduct = isNewsProduct;
    }

    /**
     * A free-form string that nothing in this class parses or checks.
     */
    private String downLoadFileTime;
    
	/**
	 * @return the downLoadFileTime
	 */
    public String getDownLoadFileTime() {
    	return downLoadFileTime;
    }

	/**
	 * @param downLoadFileTime the downLoadFileTime to set
	 */
    public void setDownLoadFileTime(String downLoadFileTime) {
    	this.downLoadFileTime = downLoadFileTime;
    }

    /**
     * Like downLoadFileTime, this is stored as given and never parsed here.
     */
    private String toDBFileTime;
	
	/**
	 * @return the toDBFileTime
	 */
    public String getToDBFileTime() {
    	return toDBFileTime;
    }

	/**
	 * @param toDBFileTime the toDBFileTime to set
	 */
    public void setToDBFileTime(String toDBFileTime) {
    	this.toDBFileTime = toDBFileTime;
    }

    @Override
	public String toString()
	{
		// Only the two names appear; IDs, counts, flags and dates are left out.
		return "ProductInfo [productCnName=" + productCnName + ", productName="+productName+"]";
	}
	
	
	// 依次尝试多种日期格式解析
	private Date parseDate(String dateStr) throws ParseException
	{
		// Patterns go from longest to shortest: dash with time, slash with time, dash date-only,
		// slash date-only. The order matters because SimpleDateFormat.parse(String) need not
		// consume the whole text. If a date-only pattern ran first, it would accept a value that
		// has a time and silently drop the time.
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.parse(dateStr);
		}
		catch (Exception e)
		{
			try
			{
				// A year/month/day value with a time but using slashes fails the first pattern and
				// is read here with its time kept.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				return sdf.parse(dateStr);
			}
			catch(Exception e1)
			{
				try
				{
					// A value with dashes but no time fails both time patterns and is read here as
					// midnight.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					return sdf.parse(dateStr);
				}
				catch (Exception e2)
				{
					// The last attempt sits outside any try, so its ParseException is what the
					// caller gets when no pattern fits. A null dateStr falls through every catch
					// and ends in this call as well.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					return sdf.parse(dateStr);
				}
			}
		}		
		
	}
}
