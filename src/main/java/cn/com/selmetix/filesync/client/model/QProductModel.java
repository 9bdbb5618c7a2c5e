package cn.com.selmetix.filesync.client.model;

/**
 * One product of qproduct.xml: its name, the field attribute and the today flag.
 */
public class QProductModel {
	private String productName = "";

	private String field = "";

	/**
	 * Until the setters run, name and field are empty and the today flag is true.
	 */
	private boolean isToday = true;

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setIsToday(boolean isToday) {
		this.isToday = isToday;
	}
}
