/*
 * Carries one named SQL parameter: its value, a java.sql.Types code and a separate NULL flag.
 */
package cn.com.selmetix.filesync.client.model;

public class SQLParam {
	
	private String name;
	private Object value;
	private int sqlType;
	private boolean NULL;
	
	/**
	 * sqlType is unboxed here, so passing a null Integer throws NullPointerException.
	 */
	public SQLParam(String name, Object value, Integer sqlType, boolean isNULL){
		this.name = name;
		this.value = value;
		this.sqlType = sqlType;
		this.NULL = isNULL;
	}
	public String getName() {
		return name;
	}

	/**
	 * A null value is returned as an empty string, so callers must use isNULL to find out whether
	 * the parameter is really null.
	 */
	public Object getValue() {
		  if(value==null)
		  {
		   return "";
		  }

		  return value;

	}



	public int getSqlType() {
		return sqlType;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}
	public boolean isNULL() {
		return NULL;
	}
	public void setNULL(boolean nULL) {
		NULL = nULL;
	}
}
