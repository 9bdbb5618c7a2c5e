package cn.com.selmetix.filesync.client.enums;

/**
 * Column type names; the constant names themselves are the type spellings.
 */
public enum FieldOrignType {
	VARCHAR2,//字符串
	NVARCHAR2,//字符串
	NUMBER,//数字
	DATE,//时间
	CLOB,// 大对象，主要存放字符或文本
	BLOB, //大对象，存放二进制数据

}
