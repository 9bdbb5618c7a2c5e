/*
 * Names five column data types, each with an integer code from 0 to 4 that value() returns.
 */
package cn.com.selmetix.filesync.server.intf.enums;

public enum TableFieldType 
{
	Varchar(0),Date(1),Number(2),Clob(3),Blob(4);

	private int _value; 
	
	TableFieldType(int value){
		_value=value;
	}
	
	public int value(){
		return _value;
	}
}
