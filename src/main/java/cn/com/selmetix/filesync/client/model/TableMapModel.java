/*
 * Pairs a local table name with the matching server table name. Both default to an empty string,
 * so an unset side reads as "" and not null.
 */
package cn.com.selmetix.filesync.client.model;

public class TableMapModel {
	private String localTableName = "";
	private String serverTableName = "";
	public String getLocalTableName() {
		return localTableName;
	}
	public void setLocalTableName(String localTableName) {
		this.localTableName = localTableName;
	}
	public String getServerTableName() {
		return serverTableName;
	}
	public void setServerTableName(String serverTableName) {
		this.serverTableName = serverTableName;
	}
}
