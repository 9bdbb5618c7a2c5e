/*
 * Historical data load modes, each carrying an integer code from value().
 */
package cn.com.selmetix.filesync.client.enums;

public enum HisDataToDBType {
	Increment(0),
	Replace(1); 
	
	private HisDataToDBType(int value) {
		_value = value;
	}
	
	private int _value;
	 
	public int value() {
		return _value;
	}
}
