/*
 * Creates database tables on demand. It makes either a product table keyed on OBJECT_ID, or a news
 * child table whose fields come from NEWS_CHILD_TABLE.xml in the config directory, with an index
 * on OBJECT_ID. Both methods build a TableInfo and map its fields to DB field definitions. They
 * then open a connection with auto-commit off and skip creation when the real table name already
 * exists. Otherwise they run each generated statement and commit it separately. The OpTResult
 * holds false when the table exists, true when it was created, and error text on failure; the
 * connection is closed in finally on every path.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TableCheck {

	static Logger logger = Logger.getLogger(TableCheck.class);
	
	//创建产品表
	public static OpTResult<Boolean> createTable(String productName, boolean isTmpTable)
	{
		// The result is never set to true on an error path, and an existing table yields false
		// with no error info.
		OpTResult<Boolean> result = new OpTResult<Boolean>();
		
		Connection connection = null;
		ArrayList<String> list = new ArrayList<String>();
		
		try
		{
			TableInfo info = null;
			// The field list is replaced by its DB-mapped version so that the DDL builders below
			// see database column definitions rather than product field definitions.
			info =new TableInfo(productName,false, isTmpTable, false);
			List<ProductField> listFields = info.convertToDBFieldList(info.getFields());
			info.SetFields(listFields);
			// OBJECT_ID becomes the only primary key column of the product table.
			list.add("OBJECT_ID");
			info.setPrimaryKey(list);
			
			connection = ConnectionFactory.getConnection();
			// Auto-commit is off so each statement is committed explicitly; statements committed
			// before a later one fails stay in place.
			connection.setAutoCommit(false);
			DBBase base = DBFactory.getDBInstance(connection);
			//如果表存在,则返回,不创建
			if (base.isTableExists(info.getRealTableName())) { result.setResult(false); return result;}
			
			//创建表结构
			List<String> createTableList = base.buildCreateTableSQL(info);
			// Each create statement is executed and committed on its own. The first failure logs
			// the SQL and returns at once with the failed1 error, so the column comments are never
			// attempted.
			for (int i=0;i<createTableList.size();i++)
			{
				String sql = createTableList.get(i);
				try
				{
					base.execute(sql);
					connection.commit();
				}catch(Exception e){
					logger.error("创建表结构异常:" +sql,e);
					result.setErrorInfo("Create table structure failed1-"+Common.getExceptionMsg(e));
					return result;
				}
			}
			
			//创建表字段注释
			List<String> comments = base.createColumnCommentsSQL(info);
			// Comment failures are only logged, so a table whose column comments could not be
			// added still reports success.
			for (int j=0;j<comments.size();j++)
			{
				String sql = comments.get(j);
				try
				{
					base.execute(sql);
					connection.commit();
					logger.info("创建表字段注释成功!sql:" + sql);
				}catch(Exception e2){
					logger.error("创建表字段注释失败!sql:" + sql ,e2);
				}
			}
			result.setResult(true);
			return result;
		}
		
		catch(Exception e)
		{
			// Rollback sits in its own try so that a failure there, including a connection that
			// was never opened, does not replace the error reported below.
			try
			{
				connection.rollback();
			}catch(Exception er){}
			
			MessageInfoProxy.SysERROR(String.format(Messages.getString("TableCheck.create.table.fail"),Common.getExceptionMsg(e)));
			result.setErrorInfo("Create table structure failed2-" + Common.getExceptionMsg(e));
			return result;
		}finally{
			DBBase.close(connection);
		}
	}

	public static OpTResult<Boolean> createChildTable(String tableName, boolean isTmpTable)
	{
		OpTResult<Boolean> result = new OpTResult<Boolean>();

		Connection connection = null;
		try
		{
			connection = ConnectionFactory.getConnection();
			connection.setAutoCommit(false);
			DBBase base = DBFactory.getDBInstance(connection);
			TableInfo info = null;
			info = new TableInfo(tableName, isTmpTable);
			// Field definitions are read from NEWS_CHILD_TABLE.xml in the configured directory;
			// unlike createTable, no primary key list is set.
			String path = Common.combineLocalPath(AppConfig.getInstance().getCfgDir(), "NEWS_CHILD_TABLE.xml");
			File file = new File(path);
			info.loadFieldsFromFile(file,true);//只包含字段，不包含DB映射

			List<ProductField> fields = info.convertToDBFieldList(info.getFields());//包含DB映射
			info.SetFields(fields);

			//如果表存在,则返回,不创建
			if (base.isTableExists(info.getRealTableName())) { result.setResult(false); return result;}
			//创建表结构

			List<String> createTable_CList = base.buildCreateTableSQL(info);
			// The OBJECT_ID index statement is appended so it runs after the create statements in
			// the same execute-and-commit loop.
			createTable_CList.add(base.buildTableIndex(info.getRealTableName(), info.getRandomChildTableIndexName(),new ArrayList<String>(){{add("OBJECT_ID");}}));

			for (int i=0;i<createTable_CList.size();i++)
			{
				String sql = createTable_CList.get(i);
				try
				{
					base.execute(sql);
					connection.commit();
				}catch(Exception e){
					logger.error("创建新闻子表结构异常:" +sql,e);
					result.setErrorInfo("Create news child table structure failed1-"+Common.getExceptionMsg(e));
					return result;
				}
			}
			result.setResult(true);
			return result;
		}

		catch(Exception e)
		{
			try
			{
				connection.rollback();
			}catch(Exception er){}

			MessageInfoProxy.SysERROR(String.format(Messages.getString("TableCheck.create.table.fail"),Common.getExceptionMsg(e)));
			result.setErrorInfo("Create table structure failed2-" + Common.getExceptionMsg(e));
			return result;
		}finally{
			DBBase.close(connection);
		}
	}
}
