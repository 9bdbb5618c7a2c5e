/*
 * Row operation kinds, each exposing a stable integer code via value().
 */
package cn.com.selmetix.filesync.client.enums;

public enum OperateType {
	INSERT(0),
	UPDATE(1),
	DELETE(2); 
	
	private OperateType(int value) {
		_value = value;
	}
	
	private int _value;
	 
	public int value() {
		return _value;
	}
}
