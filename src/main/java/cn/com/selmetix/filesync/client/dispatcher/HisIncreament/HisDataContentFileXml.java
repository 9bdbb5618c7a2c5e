/*
 * Adapts the shared content-file handling to rows of type RowData: column values are read by name
 * and rows are checked for an OPMODE column. The constructor passes every argument to the base
 * class and then sets the inherited saveContentFile flag to true.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.server.intf.model.ProductField;

import java.util.List;

public class HisDataContentFileXml extends HisDataContentFileBase {

	// 构造函数。传入比较字段、全部字段和预处理时的文件名称，并保存内容文件。
	protected HisDataContentFileXml(HisDataFieldFormater[] compareFields, List<ProductField> allFields, String tempFileName,
			boolean appaned, long appandStartPosition,long maxDataIndex) throws Exception {
		super(compareFields, allFields, tempFileName, appaned, appandStartPosition,maxDataIndex);
		saveContentFile = true;
	}

	@Override
	protected String getColumnValue(Object rowData,String columnName){
		// The row must be a RowData; any other object makes the cast throw ClassCastException.
		return ((RowData)rowData).getColumnValue(columnName);
	}
	
	@Override
	protected boolean hasOpmodeColumn(Object rowData){
		return ((RowData)rowData).containsColumn("OPMODE");
	}
}
