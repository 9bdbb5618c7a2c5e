/*
 * Widens database columns so that a batch of incoming rows fits their values.
 * getExpandableTableFields takes the columns DBBase reports as expandable and scans every row
 * value. For each column it records the largest size needed: a padded length for
 * VARCHAR2/NVARCHAR2, or the integer digit count for NUMBER. execute runs the statements built by
 * buildExpandFieldsSQL for those widened field copies against the real table name. When CLOB
 * expansion is disabled in the server config, string columns are capped and the caller's row
 * values are truncated in place.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.enums.FieldOrignType;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 扩展表字段长度
 */
public class TableFieldsExpander {
	private Logger logger = Logger.getLogger(getClass());
	
	private TableInfo tableEntity;
	private String product;
	private List<RowData> rowdata;
	private DBBase dbBase;
	
	/**
	 * The row list is held by reference; cutFiledContent rewrites values in it, so the caller sees
	 * the truncated data after execute.
	 */
	public TableFieldsExpander(DBBase dbBase,String product,List<RowData> rowDatas,TableInfo tableEntity){
		this.dbBase = dbBase;
		this.product = product;
		this.rowdata = rowDatas;
		this.tableEntity = tableEntity;
	}
	
	/**
	 * Returns a fresh OpResult untouched when nothing needs widening. Any exception from size
	 * calculation or SQL execution goes into the result's error info instead of being thrown.
	 */
	public OpResult execute(){
		OpResult result = new OpResult();
		try
		{
			List<ProductField> fields = getExpandableTableFields();
			if(fields.size()==0){//不需要扩展
				return result;
			}
			String fieldsToExpand = "";
			for (int i = 0; i < fields.size(); i++) {
				ProductField f = fields.get(i);
				fieldsToExpand += "field:" + dbBase.getCreateFieldStr(f) + "\r\n";
			}
			logger.info("the fields need to extend of product " + this.product
					        + " is:" + fieldsToExpand);
			// The table name for the widening statements comes from a new TableInfo built from the
			// product name and the entity's temp-table flag.
			TableInfo tableInfo = new TableInfo(this.product,this.tableEntity.IsTmpTable());
			List<String> sqlList = dbBase.buildExpandFieldsSQL(tableInfo.getRealTableName(), fields);
			for(String sql : sqlList){
				dbBase.execute(sql);
			}
			return result;
		}
		catch(Exception ec){
			result.setErrorInfo("Extended table field length error-" + Common.getExceptionMsg(ec), ec);
		}
		return result;
	}
	
	private List<ProductField> getExpandableTableFields() throws Exception{
		
		List<ProductField> fields = tableEntity.getFields();
		// Only fields returned by getCanExpandFields are checked; their column size, precision and
		// scale are what the data is compared against.
		List<ProductField> realFiledSizes = dbBase.getCanExpandFields(fields);
		
		String dbEncoding = ServerConfig.getInstance().getDbEncoding();
		
		Charset charSet = Charset.forName(dbEncoding);
		
		// Maps each column name to the largest size needed so far across all rows; a later row
		// only replaces the entry when it needs more.
		TreeMap<String, Integer> filedSizesToAdjust = new TreeMap<String, Integer>();
		for(int i = 0;i<rowdata.size();i++){
			RowData row = rowdata.get(i);
			for (ProductField canExtendField : realFiledSizes) {
				//数据库的字段,有的字段可能不存在.....
				String extendFieldName = canExtendField.getFieldName();
				FieldOrignType fOrignType = dbBase.getFieldOrignType(canExtendField);
				String value = row.getColumnValue(extendFieldName);
				if(StringHelper.isEmpty(value)){
					continue;
				}
				if((fOrignType==FieldOrignType.VARCHAR2)||(fOrignType==FieldOrignType.NVARCHAR2)){
					int byteLength = dbBase.getFieldLength(canExtendField, charSet, value);   //data_value的长度
					//varchar2的长度单位为byte,nvarchar2,nchar的长度单位为字符
					if (canExtendField.getColumnSize() < byteLength) {
						Integer maxDataSize = filedSizesToAdjust.get(extendFieldName);
						if(maxDataSize!=null&&maxDataSize.intValue()>=byteLength){
							continue;
						}
						//需要扩展
						int destLength = (int) Math.round(byteLength * 1.2);    //data_value长度的1.2倍
						if (destLength < 100) {
							destLength = (destLength / 10 + 1) * 10;      //取大于它的10的倍数
						} else {
							destLength = (destLength / 100 + 1) * 100;   //取大于它的100的倍数
						}
						filedSizesToAdjust.put(extendFieldName,destLength);
					}
				}else if(fOrignType==FieldOrignType.NUMBER){
					// Counts digits before the decimal point: "123.45" gives 3, "0.5" gives 0, and
					// "12345" with no point gives 5.
					Integer nPart = 0;
					Integer index = value.indexOf(".");
					if(index >= 0){
						String nPartStr = value.substring(0, index);
						if (!nPartStr.equalsIgnoreCase("0")){
							nPart = nPartStr.length();//小数点前的位数
						}
						else{
							nPart = 0;
						}
					}else{
						nPart = value.length();//整数
					}
					
					//整数部分位数超过精度允许的位数,需要扩长度
					if(canExtendField.getPrecision() - canExtendField.getScale() < nPart){
						Integer maxDataSize = filedSizesToAdjust.get(extendFieldName);
						if(maxDataSize!=null&&maxDataSize.intValue()>=nPart){
							continue;
						}
						
						filedSizesToAdjust.put(extendFieldName,nPart);
					}					
				}			
			}
		}
		
		// Widened copies are made only for columns with a recorded size, keeping the original
		// field type and scale.
		ArrayList<ProductField> fieldsToAlter = new ArrayList<ProductField>();
		for (ProductField productField : fields) {
			String fieldName = productField.getFieldName();
			if(!filedSizesToAdjust.containsKey(fieldName)){
				continue;
			}
			FieldOrignType fOrignType = dbBase.getFieldOrignType(productField);
			ProductField eField = null;
			if(fOrignType==FieldOrignType.NUMBER){
				// A NUMBER is widened through its precision: the integer digits needed plus the scale.
				eField = new ProductField(fieldName,productField.getFieldType(),productField.getColumnSize(), productField.getScale(), filedSizesToAdjust.get(fieldName)+productField.getScale());
			}else if((fOrignType==FieldOrignType.VARCHAR2)||(fOrignType==FieldOrignType.NVARCHAR2)){
				// For string columns the recorded padded length becomes the new column size;
				// precision and scale are carried over.
				eField = new ProductField(fieldName,productField.getFieldType(),filedSizesToAdjust.get(fieldName), productField.getScale(), productField.getPrecision());
			}			
			fieldsToAlter.add(eField);
		}
		
		// With CLOB expansion disabled, string columns are held at a fixed cap instead of growing
		// past it, and the data is cut to fit.
		if(ServerConfig.getInstance().getExpandFieldDisableClob()){
			cutFiledContent(fieldsToAlter,charSet);
		}

		return fieldsToAlter;
	}
	
	/**
	 * Caps VARCHAR2 targets at 4000 and NVARCHAR2 at 2000, in the units getFieldLength measures.
	 * Columns whose new size is below the cap are left alone. For columns at or above the cap, the
	 * size is set to the cap and each longer row value is cut and written back.
	 */
	private void cutFiledContent(ArrayList<ProductField> fieldsToAlter,Charset charSet){
		for (ProductField pField : fieldsToAlter) {	
			FieldOrignType fOrignType = dbBase.getFieldOrignType(pField);
			if((fOrignType == FieldOrignType.VARCHAR2) || (fOrignType == FieldOrignType.NVARCHAR2)){
				int destSize = 0;
				if(fOrignType==FieldOrignType.VARCHAR2){
					destSize = 4000;
				}else{
					destSize = 2000;
				}
				
				if(pField.getColumnSize()<destSize){
					continue;
				}
				pField.setColumnSize(destSize);
				
				for(RowData row : rowdata){
					String value = row.getColumnValue(pField.getFieldName());
					if(StringHelper.isEmpty(value)){
						continue;
					}
					int byteLength = dbBase.getFieldLength(pField, charSet, value);
					if(byteLength<=destSize){
						continue;
					}
					
					StringBuilder strb = new StringBuilder();
					int tLength = 0;
					String chrStr = "";		
					// Characters are measured one at a time, and the loop stops before the first
					// one that would push the running total past the cap. With a 4000 cap and
					// 3-byte characters, 1333 characters (3999 bytes) are kept.
					for(int i = 0;i<value.length();i++){
						chrStr = String.valueOf(value.charAt(i));
						tLength += dbBase.getFieldLength(pField, charSet, chrStr);
						if(tLength>destSize){//截去超出的字符
							break;
						}
						else{
							strb.append(chrStr);
						}
					}
					
					// The truncated text replaces the original value in the caller's row.
					row.addColumnValue(pField.getFieldName(), strb.toString());
				}
			}
		}
	}
}
