package cn.com.selmetix.filesync.client.model;

/**
 * A reissue request for a product from a start date (yyyyMMdd); saved as JSON in an R_ log file
 * and sent to the server by UploadLogThread.
 */
public class ReportReissueInfo {
	private String productName;

	/**
	 * Kept as text; nothing here checks the yyyyMMdd form.
	 */
	private String startDate;

	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public ReportReissueInfo() {
	}

	public ReportReissueInfo(String productName, String startDate) {
		this.productName = productName;
		this.startDate = startDate;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
}
