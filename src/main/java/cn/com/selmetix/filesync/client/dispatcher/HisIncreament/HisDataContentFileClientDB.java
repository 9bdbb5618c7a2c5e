package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import cn.com.selmetix.filesync.server.intf.model.ProductField;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/***
 * 客户端内容数据文件<br/>
 * 用于存放增量对比时的内容数据<br/>
 * 对应的是客户端的数据库<br/>
 */
public class HisDataContentFileClientDB extends HisDataContentFileBase {

	/**
	 * Client database rows are only hashed and indexed, never stored, so no file name is given and
	 * readOneRow throws.
	 */
	protected HisDataContentFileClientDB(HisDataFieldFormater[] compareFields, List<ProductField> allFields) throws Exception {
		super(compareFields, allFields, null, false, 0, 0);
		
		this.saveContentFile = false;
	}

	@Override
	protected String getColumnValue(Object rowData, String columnName) {
		ResultSet result = (ResultSet)rowData;
		try {
			// The text form: MySQL Connector/J 8 gives a LocalDateTime from getObject for a DATETIME,
			// whose text ("2024-01-04T09:30") the date formatter cannot read.
			Object val = result.getString(columnName); 
			if (val == null) {
				return null;
			} else {
				return val.toString();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected boolean hasOpmodeColumn(Object rowData) {
		return false;
	}
	
}
