/*
 * Names the four database products this client can target.
 */
package cn.com.selmetix.filesync.client.enums;

public enum DBTypes {
	Oracle,
	SqlServer,
	DB2,
	MySql
}
