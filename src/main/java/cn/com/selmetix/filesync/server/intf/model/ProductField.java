package cn.com.selmetix.filesync.server.intf.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One column of a product table: its name, type, size, scale, precision and description, whether
 * it holds national characters and whether it may be null. The server sends it as JSON
 * (GetTableStruct) with the keys fieldName, fieldType, columnSize, scale, precision, desc,
 * nvarchar and null.
 */
public class ProductField {
	private String fieldName;

	private String fieldType;

	private int columnSize;

	private int scale;

	private int precision;

	/**
	 * A JSON object without desc keeps "", so the saved structure gets desc="" rather than a
	 * missing value.
	 */
	private String desc = "";

	/**
	 * National character column (NVARCHAR and the like); false unless set.
	 */
	private boolean isNvarchar = false;

	/**
	 * Nullable column; true unless set. When false, the create-column text adds NOT NULL.
	 */
	private boolean isNull = true;

	/**
	 * JSON parsing creates instances through this constructor.
	 */
	public ProductField() {
	}

	/**
	 * desc stays "", isNvarchar false and isNull true. Example: DECIMAL(20,4) is columnSize 20,
	 * scale 4, precision 20.
	 */
	public ProductField(String fieldName, String fieldType, int columnSize, int scale, int precision) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.columnSize = columnSize;
		this.scale = scale;
		this.precision = precision;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Named getIsNvarchar while the setter is setNvarchar; the JSON key of both is "nvarchar".
	 */
	@JSONField(name = "nvarchar")
	public boolean getIsNvarchar() {
		return isNvarchar;
	}

	/**
	 * The annotation on both accessors ties them to the same key despite the differing names.
	 */
	@JSONField(name = "nvarchar")
	public void setNvarchar(boolean isNvarchar) {
		this.isNvarchar = isNvarchar;
	}

	/**
	 * Named getIsNull while the setter is setNull; the JSON key of both is "null".
	 */
	@JSONField(name = "null")
	public boolean getIsNull() {
		return isNull;
	}

	@JSONField(name = "null")
	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}
}
