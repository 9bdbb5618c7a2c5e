/*
 * Extends ProductInfo with the packaging details of a product delivered to an FTP user: package
 * name, compression type, file extension and location config. The three-argument constructor fills
 * only those packaging fields. The four-argument constructor also copies the name, standard and
 * increment flags from an existing ProductInfo and fixes the extension to xml.
 */
package cn.com.selmetix.filesync.server.intf.model;

public class FtpUserProductInfo extends ProductInfo 
{
	//product total package name includes real package name and relative path without alias
	private String packageName;
	
	//select a or more compress type
	private int compressType;
	
	//file ext name
	private String extName;
	
	//location config info  <CNMarket></CNMarket>
	private String locationConfig;
	
	public FtpUserProductInfo(){}
	
	public FtpUserProductInfo(String packageName, int compressType, String locationConfig)
	{
		this.packageName = packageName;
		this.compressType = compressType;
		this.locationConfig = locationConfig;
	}
	
	/**
	 * Copies only the name and the standard and increment flags, so fields such as priority,
	 * expireDate and productID keep this object's defaults (1, null and the initial value). A null
	 * productInfo throws at the first getter.
	 */
	public FtpUserProductInfo(ProductInfo productInfo, String packageName, int compressType, String locationConfig)
	{
		this(packageName, compressType, locationConfig);
		this.setProductName(productInfo.getProductName());
		this.setStandard(productInfo.isStandard());
		this.setIncrement(productInfo.isIncrement());
		this.setExtName("xml");
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The getter and setter carry the plural name CompressTypes but read and write the single int
	 * compressType.
	 */
	public int getCompressTypes() {
		return compressType;
	}

	public void setCompressTypes(int compressType) {
		this.compressType = compressType;
	}

	public String getExtName() {
		return extName;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public String getLocationConfig() {
		return locationConfig;
	}

	public void setLocationConfig(String locationConfig) {
		this.locationConfig = locationConfig;
	}
}
