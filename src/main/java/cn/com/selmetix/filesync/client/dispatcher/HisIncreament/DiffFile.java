package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

/**
 * One file of differing rows written by a history compare, with its row count; saved inside the
 * task's progress file.
 */
public class DiffFile {
	private String fileName;

	/**
	 * Stays 0 until set; there is no constructor with arguments.
	 */
	private int rowCount;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
