/*
 * Records one product file by name and numeric file ID, with a flag for whether it has been
 * downloaded. Entries sort by product name ignoring case, so two entries with the same name but
 * different IDs compare as equal.
 */
package cn.com.selmetix.filesync.client.model;

public class HisProduct implements Comparable<HisProduct> {

	private String productName;
	private long fileID;
	private boolean hasDownload=false;
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public long getFileID() {
		return fileID;
	}
	public void setFileID(long fileID) {
		this.fileID = fileID;
	}
	public boolean isHasDownload() {
		return hasDownload;
	}
	public void setHasDownload(boolean hasDownload) {
		this.hasDownload = hasDownload;
	}
	public int compareTo(HisProduct o) {
		return getProductName().compareToIgnoreCase(o.getProductName());
	}
	
}
