/*
 * Names three kinds of report log, with codes 0 to 2 that value() reads back.
 */
package cn.com.selmetix.filesync.server.intf.enums;

public enum LogTypes 
{
	Download(0),ImportDB(1),DealProgress(2);
	
	private int _value; 
	
	LogTypes(int value){
		_value=value;
	}
	
	public int value(){
		return _value;
	}

}
