/*
 * Describes one table column by name, type name, size, scale, precision, description and
 * nullability, and toString renders it as a column-definition fragment. The numeric parts are kept
 * as strings and only parsed when an int getter is called. Ordering compares the name first and
 * then the type, both ignoring case.
 */
package cn.com.selmetix.filesync.client.model;

public class Field implements Comparable<Field> {
	private String fieldName;
	private String dataType;
	private String columnSize;
	private String scale;
	private String precision;
	private String desc;
	
	public String getFieldName() {
		return fieldName;
	}
	public String getDataType() {
		return dataType;
	}
	public String getColumnSize() {
		return columnSize;
	}
	/**
	 * Integer.parseInt throws NumberFormatException when the text is null or not a plain integer,
	 * for example "1G"; the same holds for the scale and precision getters.
	 */
	public int getColumnSizeAsInt(){
		return Integer.parseInt(columnSize);
	}
	public String getScale() {
		return scale;
	}
	public int getScaleAsInt(){
		return Integer.parseInt(scale);
	}
	public String getPrecision() {
		return precision;
	}
	public int getPrecisionAsInt(){
		return Integer.parseInt(precision);
	}
	public String getDesc() {
		return desc;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public void setColumnSize(String columnSize) {
		this.columnSize = columnSize;
	}
	public void setScale(String scale) {
		this.scale = scale;
	}
	public void setPrecision(String precision) {
		this.precision = precision;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setCanNull(boolean canNull) {
		this.canNull = canNull;
	}
	/**
	 * Columns are nullable by default, so NOT NULL only appears after setCanNull(false).
	 */
	private boolean canNull = true;
	
	public Field(String fieldName, String dataType, String columnSize,
			String scale, String precision) {
		super();
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.columnSize = columnSize;
		this.scale = scale;
		this.precision = precision;
	}
	
	/**
	 * Orders by name and then by type, both ignoring case; returns 0 when name and type both
	 * match ignoring case.
	 */
	public int compareTo(Field other){
		// fieldName and dataType must be non-null on this object, or the comparison throws
		// NullPointerException.
		int result = fieldName.compareToIgnoreCase(other.fieldName);
		if (result != 0){
			return result;
		}else{
			return dataType.compareToIgnoreCase(other.dataType);
		}
	}
	public String toString(){
		StringBuffer buffer = new StringBuffer(fieldName);
		// For example, name CODE, type varchar and size 20 give "CODE varchar(20)". The type keeps
		// the case it was given, but the match ignores case.
		if(dataType.equalsIgnoreCase("varchar")||dataType.equalsIgnoreCase("varchar2")){
			buffer.append(" ").append(dataType).append("(").append(columnSize).append(")"); 
		}else if(dataType.equalsIgnoreCase("decimal")||dataType.equalsIgnoreCase("Number")||dataType.equalsIgnoreCase("Numeric")){
			// For example, type NUMBER with precision 10 and scale 2 gives "AMT NUMBER(10,2)". The
			// column size is ignored for these types.
			buffer.append(" ").append(dataType).append("(").append(precision).append(",").append(scale).append(")"); 
		}else{
			// Any other type shows a size only when columnSize is "1G" (any case), for example
			// "DOC CLOB(1G)". Otherwise only the bare type name is printed.
			if (columnSize.equalsIgnoreCase("1G")){
				buffer.append(" ").append(dataType).append("("). append(columnSize).append(")"); 
			}else{
				buffer.append(" ").append(dataType);
			}
		}
		if (!canNull){
			buffer.append(" NOT NULL");
		}
		return buffer.toString();
	}
}
