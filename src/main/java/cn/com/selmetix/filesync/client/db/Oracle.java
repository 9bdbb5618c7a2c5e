/*
 * Adapts the shared database layer to Oracle: it maps dictionary field types to Oracle column
 * types and JDBC type codes, and builds the Oracle DDL and DML strings the caller runs, such as
 * column widening, log and record tables, column comments and table-existence checks. It also
 * reads index and trigger definitions back from the current user's dictionary views for the
 * automatic tests. Statements are returned as strings or lists for the caller to execute in list
 * order; only the charset check, index lookup and trigger lookup query the connection themselves.
 * The schema prefix for the log and record inserts comes from the inherited tbschema field.
 * convertToDBField changes the field it is given, so later builders such as getCreateFieldStr see
 * the converted type.
 */
package cn.com.selmetix.filesync.client.db;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.enums.FieldOrignType;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductField;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         Oracle 表操作实例
 * 
 * Oracle数据类型 日期时间型： DATE 字符型： CHAR, NCHAR, VARCHAR2, NVARCHAR2 大对象型：LOB 数值型：
 * NUMBER, DECIMAL, FLOAT INTEGER
 */
public class Oracle extends DBBase
{
	public Oracle(Connection conn)
	{
		super(conn, "?");
		// Oracle requires a FROM clause, so the connection test selects from the one-row DUAL
		// table.
		testSQL = "select sysdate from dual";
	}

	/**
	 * 将字段转换为数据库对应类型
	 * 
	 * @param fieldFromDic
	 * @return
	 */
	@Override
	public ProductField convertToDBField(ProductField fieldFromDic)
	{
		// Changes the passed object in place and returns that same object. For example, STRING of
		// size 3000 becomes VARCHAR2(3000), or NCLOB with size 80000 when getIsNvarchar is true.
		// Type names not listed below keep their name and size.
		String fieldType = fieldFromDic.getFieldType();
		int columnSize = fieldFromDic.getColumnSize();

		if (fieldType.equalsIgnoreCase("STRING"))
		{
			if (fieldFromDic.getIsNvarchar())
			{
				// 达到2000，转为nclob
				if (fieldFromDic.getColumnSize() >= 2000)
				{
					fieldType = "NCLOB";
					columnSize = 80000;
				}
				else
				{
					fieldType = "NVARCHAR2";
				}
			}
			else
			{
				// 达到4000，转为clob
				if (fieldFromDic.getColumnSize() >= 4000)
				{
					fieldType = "CLOB";
					columnSize = 80000;
				}
				else
				{
					fieldType = "VARCHAR2";
				}
			}
		}
		else if (fieldType.equalsIgnoreCase("DECIMAL"))
		{
			fieldType = "NUMBER";
		}
		else if (fieldType.equalsIgnoreCase("DATE"))
		{
			fieldType = "DATE";
		}
		else if (fieldType.equalsIgnoreCase("CLOB"))
		{
			fieldType = (fieldFromDic.getIsNvarchar() ? "NCLOB" : "CLOB");
			columnSize = 80000;
		}
		else if (fieldType.equalsIgnoreCase("BLOB"))
		{
			fieldType = "BLOB";
			columnSize = 80000;
		}

		fieldFromDic.setFieldType(fieldType);
		fieldFromDic.setColumnSize(columnSize);
		return fieldFromDic;
	}

	/**
	 * Thresholds here use greater-than, so VARCHAR2 of size 4000 maps to VARCHAR and size 4001
	 * maps to CLOB. NUMBER is not among the names checked, so it falls to the final VARCHAR
	 * return.
	 */
	@Override
	public Integer getLocalFieldType(ProductField pField)
	{
		String fieldType = pField.getFieldType();
		if (fieldType.equalsIgnoreCase("VARCHAR2"))
		{
			// varchar2只能到4000
			if (pField.getColumnSize() > 4000)
			{
				return Types.CLOB;
			}
			else
			{
				return Types.VARCHAR;
			}
		}
		else if (fieldType.equalsIgnoreCase("NVARCHAR2"))
		{
			// nvarchar2 只能到2000
			if (pField.getColumnSize() > 2000)
			{
				return Types.CLOB;
			}
			else
			{
				return Types.NVARCHAR;
			}
		}
		else if (fieldType.equalsIgnoreCase("DECIMAL"))
		{
			return Types.DECIMAL;
		}
		else if (fieldType.equalsIgnoreCase("DATE") || fieldType.equalsIgnoreCase("DATETIME"))
		{
			return Types.DATE;
		}
		else if (fieldType.equalsIgnoreCase("CLOB"))
		{
			return Types.CLOB;
		}
		else if (fieldType.equalsIgnoreCase("NCLOB"))
		{
			return Types.NCLOB;
		}
		else if (fieldType.equalsIgnoreCase("BLOB"))
		{
			return Types.BLOB;
		}

		return Types.VARCHAR;

	}

	/**
	 * 根据字段属性返回对应的建字段串
	 * 
	 * @param pField
	 * @return
	 */
	@Override
	public String getCreateFieldStr(ProductField pField)
	{
		// Example: a field NAME of VARCHAR2 size 50 that is not nullable gives "NAME VARCHAR2(50)
		// NOT NULL". NUMBER with precision 10 and scale 2 gives "AMT NUMBER(10,2)". Types such as
		// DATE, CLOB and BLOB get only the bare type name.
		StringBuffer buffer = new StringBuffer(pField.getFieldName());
		String fieldType = pField.getFieldType();
		if (fieldType.equalsIgnoreCase("VARCHAR2") || fieldType.equalsIgnoreCase("NVARCHAR2"))
		{
			buffer.append(" ").append(fieldType).append("(").append(pField.getColumnSize()).append(")");
		}
		else if (fieldType.equalsIgnoreCase("NUMBER"))
		{
			buffer.append(" ").append(fieldType).append("(").append(pField.getPrecision()).append(",").append(pField.getScale()).append(")");
		}
		else if (fieldType.equalsIgnoreCase("DATETIME"))
		{
			buffer.append(" ").append("DATE");
		}
		else
		{
			buffer.append(" ").append(fieldType);
		}

		if (!pField.getIsNull())
		{
			buffer.append(" NOT NULL");
		}

		return buffer.toString();
	}

	@Override
	public boolean isBigColumn(ProductField f)
	{
		return isBigColumn(f.getFieldType());
	}

	private boolean isBigColumn(String fileType)
	{
		// Only CLOB and BLOB count as big columns; NCLOB does not, so getCurTableFields leaves
		// NCLOB columns in their original place.
		return fileType.equalsIgnoreCase("CLOB") || fileType.equalsIgnoreCase("BLOB");
	}
	
	/**
	 * 获取数据库的字段类型
	 * @param f
	 * @return
	 */
	@Override
	public FieldOrignType getFieldOrignType(ProductField f)
	{
		 
		// Any type not matched here, including NCLOB, is reported as VARCHAR2.
		if (f.getFieldType().equalsIgnoreCase("VARCHAR2"))
		{
			return FieldOrignType.VARCHAR2;
		}
		else if (f.getFieldType().equalsIgnoreCase("NVARCHAR2"))
		{
			return FieldOrignType.NVARCHAR2;
		}
		else if (f.getFieldType().equalsIgnoreCase("NUMBER"))
		{
			return FieldOrignType.NUMBER;
		}
		else if (f.getFieldType().equalsIgnoreCase("DATE"))
		{
			return FieldOrignType.DATE;
		}
		else if (f.getFieldType().equalsIgnoreCase("CLOB"))
		{
			return FieldOrignType.CLOB;
		}
		else if (f.getFieldType().equalsIgnoreCase("BLOB"))
		{
			return FieldOrignType.BLOB;
		}
		return FieldOrignType.VARCHAR2;
		 
	}
	
	/**
	 * Oracle 的 Lob & Blob必须放在最后一位
	 */
	@Override
	public List<ProductField> getCurTableFields(String table) throws UnsupportedEncodingException, ParseException, SQLException
	{
		// Moves big columns to the end while keeping the relative order inside each group. For
		// example, A(CLOB), B, C(BLOB), D becomes B, D, A, C.
		List<ProductField> fields = new ArrayList<ProductField>();
		List<ProductField> oraclClobOrLongFields = new ArrayList<ProductField>();
		List<ProductField> baseFields = super.getCurTableFields(table);
		for (ProductField productField : baseFields)
		{
			boolean isClob = isBigColumn(productField);
			if(isClob)
			{
				oraclClobOrLongFields.add(productField);
			}
			else
			{
				fields.add(productField);
			}
		}
		
		fields.addAll(oraclClobOrLongFields);
		
		return fields;
	}
	
	
	/**
	 * 返回可以扩展的字段的列表
	 * 这里可以扩展的字段类型为 oracle的 VARCHAR2、NVARCHAR2、NUMBER
	 * 
	 * @param fieldList
	 * @return
	 */
	@Override
	public List<ProductField> getCanExpandFields(List<ProductField> fieldList)
	{
		// Returns a new list in the input order; the input list is not changed.
		List<ProductField> newList = new ArrayList<ProductField>();
		for (ProductField productField : fieldList)
		{
			if (productField.getFieldType().equalsIgnoreCase("NUMBER") || productField.getFieldType().equalsIgnoreCase("VARCHAR2")
					|| productField.getFieldType().equalsIgnoreCase("NVARCHAR2"))
			{
				newList.add(productField);
			}
		}
		return newList;
	}

	@Override
	public int getFieldLength(ProductField pField, Charset charSet, String valueStr)
	{
		// NVARCHAR 按字符数计算长度
		if ("NVARCHAR2".equalsIgnoreCase(pField.getFieldType()))
		{
			return valueStr.length();
		}

		return valueStr.getBytes(charSet).length;

	}

	/**
	 * 根据扩展字段 生成相应的扩展字段SQL
	 * 
	 * @param realTableName
	 * @param extendFields
	 * @return
	 * @throws Exception 
	 */
	@Override
	public List<String> buildExpandFieldsSQL(String realTableName, List<ProductField> extendFields) throws Exception
	{
		List<String> listSql = new ArrayList<String>();
		StringBuffer alterTable = new StringBuffer("ALTER TABLE ");
		alterTable.append(realTableName);

		for (int i = 0; i < extendFields.size(); i++)
		{
			ProductField field = extendFields.get(i);
			boolean isnewfield = false ;
			
			// convertToDBField returns the same object as field, so the getCreateFieldStr calls
			// below already use the converted type and size.
			ProductField newDBField=convertToDBField(field);
			
			// Only a converted type of CLOB takes this four-step path. NCLOB, VARCHAR2, NUMBER and
			// other types use a single MODIFY.
			if (newDBField.getFieldType().equalsIgnoreCase("clob"))
			{
				//重新命名该字段
				String tempFieldName = field.getFieldName() + "_bak";
				//标识符不能超过30字节
				if(tempFieldName.length()>30){
					// Keeps the last 30 characters. For example, a 28-character name plus "_bak"
					// is 32 characters, so its first 2 characters are dropped.
					tempFieldName = tempFieldName.substring(tempFieldName.length()-30);
				}
				// The order matters: renaming keeps the old data, the add creates the column under
				// the original name with the new type, the update copies the values across, and
				// only then is the temporary column dropped.
				String renamecolumn =  alterTable + " rename column " + field.getFieldName() + " to " + tempFieldName;
				listSql.add(renamecolumn);
				//创建列
				String addcolumn = alterTable + " add " + getCreateFieldStr(field);
				listSql.add(addcolumn);
				//设置数据
				String restorDataSql = new StringBuilder("update ").append(realTableName).append(" set ").append(field.getFieldName()).append(" = ").append(tempFieldName).toString();
				listSql.add(restorDataSql);
				//删除临时列
				String dropTempColumn =  alterTable + " drop column " + tempFieldName;
				listSql.add(dropTempColumn);
			}
			else
			{
				// 只能使用modify
				String altercolumn = alterTable + " MODIFY " + getCreateFieldStr(field);
				listSql.add(altercolumn);
			}

			if (isnewfield)
			{
				// 增加字段
				String addcolumn = alterTable + " ADD " + getCreateFieldStr(field);
				listSql.add(addcolumn);
			}
		}
		return listSql;
	}

	/**
	 * oracle 建日志表
	 * 
	 * @return
	 */
	public List<String> buildCreateLogTable()
	{
		ArrayList<String> result = new ArrayList<String>();

		String table = "RECORD_LOG";
		String SEQUENCE = "RECORD_LOG_SQ_ID";
		String INDEX1 = "RECORD_LOG_TSO";
		String INDEX2 = "RECORD_LOG_OPDATE";

		// The sequence is created first because inserts into RECORD_LOG take the ID from
		// RECORD_LOG_SQ_ID.nextval. These statements use unqualified names, while the insert
		// builders prefix tbschema when it is set.
		String createSQ = new StringBuilder("CREATE SEQUENCE ").append(SEQUENCE).append(" INCREMENT BY 1 START WITH 1 NOMAXVALUE").toString();
		String createTable = new StringBuilder("CREATE TABLE ").append(table).append(
				"(ID number(30, 0) NOT NULL" + ", REC_ID varchar2(100) NOT NULL, SCHEMANAME varchar2(40) NOT NULL, TABLENAME varchar2(40) NOT NULL, OPMODE varchar2(1) NOT NULL, OPDATE date NOT NULL," + "primary key(ID))")
				.toString();

		String createIXtable = new StringBuilder(" CREATE INDEX  ").append(INDEX1).append(" ON ").append(table).append("(TABLENAME,SCHEMANAME,OPMODE)").toString();
		String createIXOpdate = new StringBuilder(" CREATE INDEX  ").append(INDEX2).append(" ON ").append(table).append("(OPDATE)").toString();

		result.add(createSQ);
		result.add(createTable);
		result.add(createIXtable);
		result.add(createIXOpdate);

		return result;
	}

	/**
	 * 检查表是否为空
	 * @param table
	 * @return
	 */
	protected String checkTableEmpty(String table)
	{
		// ROWNUM<=1 stops after at most one row, so the caller can judge emptiness by whether any
		// row comes back.
		return  new StringBuilder("SELECT * FROM ").append(table.toUpperCase()).append(" WHERE ROWNUM<=1 ").toString();
	}
	
	/**
	 * 创建表字段注释SQL
	 * 
	 * @param tableEntity
	 * @return
	 */
	public List<String> createColumnCommentsSQL(TableInfo tableEntity)
	{
		// Fields with an empty description are skipped. Example: desc O'Brien on column NAME of
		// table t gives comment on column T.NAME is 'O''Brien'.
		List<String> sql = new ArrayList<String>();
		String table = tableEntity.getRealTableName().toUpperCase();
		List<ProductField> fields = tableEntity.getFields();
		for (int i = 0; i < fields.size(); i++)
		{
			ProductField field = fields.get(i);
			String desc = field.getDesc();
			if (!StringHelper.isEmpty(desc))
			{
				// 注释中的单引号需转义
				String s = new StringBuilder(" comment on column ").append(table).append(".").append(field.getFieldName()).append(" is '").append(desc.replace("'", "''")).append("' ").toString();
				sql.add(s);
			}
		}
		return sql;
	}
	
	protected String getIsTableExistSQL(String tablename)
	{
		String toTableName = tablename;
		String schema = null;
		String dicTable = null;
		String sql = null;
		
		// Three cases. With no dot and no configured schema, it queries user_tables. With no dot
		// and a configured schema, it queries all_tables filtered by that owner. With a dot, the
		// part before the dot is the owner, so "hr.emp" gives table_name = 'EMP' and owner='HR'.
		if (!tablename.contains("."))
		{		
			final String tbowner = ServerConfig.getInstance().getDBSchema();
			if (StringHelper.isEmpty(tbowner))
			{
				dicTable = "user_tables";
			}
			else
			{
				schema = tbowner.toUpperCase();
				dicTable = "all_tables";
			}
			toTableName = tablename.toUpperCase();	
		}
		else
		{
			//指定了schema
			String[] tableinfo = tablename.split("\\.");
			toTableName = tableinfo[1].toUpperCase();
			schema =tableinfo[0].toUpperCase();
			dicTable = "all_tables";
		}
	 
		sql = new StringBuilder(
				"select count(1) cc from ").append(dicTable).append(" where table_name = '").append(escapeLiteral(toTableName)).append("'").toString();
		if (!StringHelper.isEmpty(schema))
		{
			sql += (" and owner='" + escapeLiteral(schema) + "'");
		}		
				
		
		return sql;		 

	}
	@Override
	public boolean isGBKCharSet() throws SQLException
	{
		// 检测字符集，是否为GBK
		List<String> charSetResult = new ArrayList<String>();

		// userenv('language') returns language_territory.charset, so a GBK database character set
		// shows up as a substring of that value.
		final String OracleCharSetCheckSQL = "select userenv('language') from dual";
		Statement statement = null;
		ResultSet rs = null;
		try
		{

			statement = conn.createStatement();
			rs = statement.executeQuery(OracleCharSetCheckSQL);

			while (rs.next())
			{
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					charSetResult.add(rs.getString(i));
				}
			}

			for (int j = 0; j < charSetResult.size(); j++)
			{
				// The match is a case-insensitive substring test on every returned column of every
				// row; no rows means false.
				if (charSetResult.get(j).toUpperCase().indexOf("GBK") != -1)
				{
					return true;
				}
			}

			return false;
		}
		catch (SQLException e)
		{
			// Rethrows as a new SQLException with the message from Common.getExceptionMsg, keeping
			// the original exception as the cause.
			throw new SQLException(Common.getExceptionMsg(e), e);
		}
		finally
		{
			DBBase.close(statement);
			DBBase.close(rs);
		}
	}

	
	/**
	 * 建DB记录表
	 */
	public List<String> buildCreateRecordDBTable()
	{
		ArrayList<String> result = new ArrayList<String>();
		// ID has no default, so inserts must supply it; createInsertRecordDBSQL takes it from
		// RECORD_DB_SQ_ID, which createSequenceSQL creates.
		String createTable = " CREATE TABLE RECORD_DB(ID number(30, 0) NOT NULL" + ", TableName varchar2(100) NOT NULL, FileName varchar2(100) NOT NULL, MD5 varchar2(40), CreateTime date NOT NULL, RowCount number(30,0), OPDate date NOT NULL, primary key(ID))";

		result.add(createTable);
		return result;
	}

	public String createInsertRecordDBSQL()
	{
		String table="RECORD_DB";
		String dqName="RECORD_DB_SQ_ID";
		
		if(!StringHelper.isEmpty(tbschema)){
			table=tbschema+"."+table;
			dqName=tbschema+"."+dqName;
		}
		
		
		// The five placeholders bind in order to TableName, FileName, MD5, CreateTime and
		// RowCount; OPDate is always the database sysdate.
		return new StringBuilder("INSERT INTO ").append(table).append("(ID,TableName,FileName,MD5,CreateTime,RowCount,OPDate)")
				.append("VALUES(").append(dqName).append(".nextval,?,?,?,?,?,sysdate)").toString();
	}
	public String createSequenceSQL(){
		return "CREATE SEQUENCE RECORD_DB_SQ_ID INCREMENT BY 1 START WITH 1 NOMAXVALUE";
	}
	public String createIsSequenceExistSQL(){
		// USER_SEQUENCES lists only the connected user's sequences, so the sequence is searched
		// for there even when tbschema is set.
		return "SELECT count(1) FROM USER_SEQUENCES WHERE SEQUENCE_NAME='RECORD_DB_SQ_ID'";
	}
	public String createUpdateRecordLogSQL()
	{
		String tbName = "RECORD_LOG";
		String sqName = "RECORD_LOG_SQ_ID";
		 if(!StringHelper.isEmpty(tbschema)){
			 tbName=tbschema+"."+tbName;
			 sqName=tbschema+"."+sqName;
		 }
		
		// The four placeholders bind in order to REC_ID, SCHEMANAME, TABLENAME and OPMODE.
		return new StringBuilder("INSERT INTO ").append(tbName).append("(ID,REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)")
				.append("VALUES(").append(sqName).append(".nextval,?,?,?,?,sysdate)").toString();

	}

	/**
	 * 按指定表中的 OBJECT_ID 批量写入日志记录
	 * 
	 * @param tablename
	 * @return
	 */
	public String createUpdateRecordLogSQL(String tablename)
	{
		String tbName = "RECORD_LOG";
		String sqName = "RECORD_LOG_SQ_ID";
		 if(!StringHelper.isEmpty(tbschema)){
			 tbName=tbschema+"."+tbName;
			 sqName=tbschema+"."+sqName;
		 }
		
		// Writes one log row for each row of the given table, taking REC_ID from its OBJECT_ID
		// column. The three placeholders bind to SCHEMANAME, TABLENAME and OPMODE, and tablename
		// is appended as given.
		return new StringBuilder("INSERT INTO ").append(tbName).append("(ID,REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)")
				.append("SELECT ").append(sqName).append(".nextval,OBJECT_ID,?,?,?,sysdate FROM ").append(tablename).toString();

	}

	/**
	 * 判断该SQLException是否为超出长度异常
	 * 
	 * @param e
	 * @return
	 */
	public boolean isFiledLengthExceeded(SQLException e)
	{
		// These are Oracle vendor codes as returned by getErrorCode, without the ORA- prefix. Any
		// other code returns false.
		int errorCode = e.getErrorCode();
		if (errorCode == 1461 || errorCode == 12899 || errorCode == 1438)
		{
			return true;
		}

		return false;
	}
	/* 数据库是否为 8i、9i 或 10g 版本 */
	private boolean isOracle10g = DBConfigInfo.getInstance().getDBVersion().equalsIgnoreCase("oracle8i")
			|| DBConfigInfo.getInstance().getDBVersion().equalsIgnoreCase("oracle9i")
			|| DBConfigInfo.getInstance().getDBVersion().equalsIgnoreCase("oracle10g");
	
	
	@Override
	protected void setClobContent(PreparedStatement pstmt,int paraIndex,String textValue) throws SQLException
	{
		// For these older versions the text is bound as a character stream. Otherwise setClob is
		// used with a Reader. In both paths the length is the char count of textValue.
		if (isOracle10g)
		{
			pstmt.setCharacterStream(paraIndex, new StringReader(textValue), textValue.length());
		}
		else
		{
			pstmt.setClob(paraIndex, new StringReader(textValue),textValue.length());
		}
	}

	@Override
	protected String getChanageTableName(String tableName, String newtabName)
	{
		// Oracle's RENAME TO takes no schema prefix, so it is cut from the new name. For example,
		// ("HR.T1", "HR.T2") gives ALTER TABLE HR.T1 RENAME TO T2.
		int index = newtabName.indexOf('.');
	 
		if(index>-1)
		{			
			newtabName = newtabName.substring(index+1);
		}
		 
		return String.format("ALTER TABLE %s RENAME TO %s", tableName,newtabName);
		 
	}

	
	@Override
	protected String getDBSQLVersion() {
		// v$version returns one row per component banner, not a single version value.
		return "select * from v$version";
	}
		
	/*自动测试 创建测试表
	 * 测试表名：T_TEST，表中有两个字段“S_ID” 类型为int，“S_NAME” 类型为varchar(10) */
	@Override
	public String buildCreateTestTable() {
		String createTable = "\tCREATE TABLE T_TEST( S_ID INT, S_NAME VARCHAR2(10))";
		return createTable;
	}

	/*自动测试 创建测试索引
	 * 测试表名：T_TEST，表中有两个字段“S_ID” 类型为int，“S_NAME” 类型为varchar(10)
	 * 测试的索引名：T_TEST_test001， 字段：S_ID  多个字段的索引不测试 */
	@Override
	public String buildCreateTestIndex() {
		String createIndex = " CREATE INDEX  T_TEST_test001 ON T_TEST(S_ID)";
		return createIndex;
	}
	
	/*自动测试 创建测试触发器
	 * 测试表名：T_TEST，表中有两个字段“S_ID” 类型为int，“S_NAME” 类型为varchar(10)
	 * 测试的触发器名：trg_T_TEST。*/
	@Override
	public String buildCreateTestTrigger() {
		// The trigger body is an empty block, so it has no effect on inserts or updates into
		// T_TEST.
		String createTrigger =" create trigger trg_T_TEST before insert or update on T_TEST for each row declare begin null; end";
		return createTrigger;
	}

	/*自动测试 删除测试索引
	 * 测试表名：T_TEST，表中有两个字段“S_ID” 类型为int，“S_NAME” 类型为varchar(10)
	 * 测试的索引名：T_TEST_test001， 字段：S_ID  多个字段的索引不测试 */
	@Override
	public String buildDropTestIndex() {
		String dropIndex = "drop index T_TEST_test001";
		return dropIndex;
	}

	/*自动测试 删除测试触发器
	 * 测试表名：T_TEST，表中有两个字段“S_ID” 类型为int，“S_NAME” 类型为varchar(10)
	 * 测试的触发器名：trg_T_TEST。*/
	@Override
	public String buildDropTestTrigger() {
		String dropTrigger = " drop trigger trg_T_TEST";
		return dropTrigger;
	}

	/*自动测试 获取Oracle指定表上全部的索引信息
	 * 参数：tableName 表名
	 * 返回值：索引名+索引SQL*/
	@Override
	public RowData getTableIndex(String tableName) {
		// Rows come ordered by index name and then column position. Indexes that back a primary
		// key or unique constraint are excluded, and tableName is compared exactly as passed, with
		// no upper-casing.
		String selectTableIndex = "select a.index_name,a.uniqueness,"+
								" b.column_name,b.descend,b.column_position"+
								" FROM USER_INDEXES a, USER_IND_COLUMNS b"+
								" where a.index_name = b.index_name"+
								" and a.table_name = '"+escapeLiteral(tableName)+"' and a.status = 'VALID'"+
								" and not exists (select 1"+
								" from user_constraints c"+
								" where a.index_name = c.index_name"+
								" AND c.constraint_type in ('P','U'))"+
								" order by b.index_name, b.column_position";
		List<RowData> listRowData = getDBResult(selectTableIndex);
		String indexName = "";
		RowData rowData = new RowData();
		StringBuilder strb = new StringBuilder();
		for(int i=0;i<listRowData.size();i++)
		{
			// A row at position 1 starts a new index, so any statement still being built is closed
			// and stored under its name first.
			if(listRowData.get(i).getColumnValue("column_position").toString().equalsIgnoreCase("1"))
			{
				if(strb.length()>0)
				{
					strb.append(")");
					rowData.addColumnValue(indexName, strb.toString());
					strb.delete(0, strb.length());
				}
				indexName = listRowData.get(i).getColumnValue("index_name").toString();
				strb.append("create ");
				if(listRowData.get(i).getColumnValue("uniqueness").toString().equalsIgnoreCase("UNIQUE"))
					strb.append("unique ");
				// Example: index IX1 on A ascending and B descending over table T gives create
				// index "IX1" on "T"(A ,B desc ).
				strb.append("index \""+indexName+"\" on \""+tableName+"\"(");
			}
			else
				strb.append(",");
			strb.append(listRowData.get(i).getColumnValue("column_name").toString()+" ");
			if(listRowData.get(i).getColumnValue("descend").toString().equalsIgnoreCase("DESC"))
				strb.append("desc ");
			// The last row closes the final statement. With no rows the loop never runs and an
			// empty RowData is returned.
			if(i==listRowData.size()-1)
			{
				strb.append(")");
				rowData.addColumnValue(indexName, strb.toString());
				strb.delete(0, strb.length());
			}
		}
		return rowData;
	}

	/*自动测试 获取Oracle指定表上全部的触发器信息
	 * 参数：tableName 表名
	 * 返回值：触发器名+触发器SQL*/
	@Override
	public RowData getTableTrigger(String tableName) {
		String selectTrigger = "select trigger_name"+
								" from user_triggers"+
								" where table_name = '"+escapeLiteral(tableName)+"' and status = 'ENABLED'";
		List<RowData> listRowData = getDBResult(selectTrigger);
		String triggerName = "";
		RowData rowData = new RowData();
		for(int i=0;i<listRowData.size();i++)
		{
			triggerName = listRowData.get(i).getColumnValue("trigger_name").toString();
			// USER_SOURCE holds the trigger text starting from the TRIGGER keyword, split over
			// lines in LINE order. Joining the lines after "create or replace " rebuilds the full
			// DDL.
			selectTrigger = "SELECT TEXT"+
					" FROM USER_SOURCE"+
					" WHERE TYPE = 'TRIGGER' and name = '"+escapeLiteral(triggerName)+"'"+
					" ORDER BY LINE";
			List<RowData> listContent = getDBResult(selectTrigger);
			// A trigger with no source rows is left out of the result.
			if(listContent.size()==0)
				continue;
			StringBuilder strb = new StringBuilder("create or replace ");
			for(int j=0;j<listContent.size();j++)
			{
				strb.append(listContent.get(j).getColumnValue("Text").toString());
			}
			rowData.addColumnValue(triggerName, strb.toString()) ;
		}
		return rowData;
	}
	/*自动测试 查询测试表上已有的索引
	 * 测试表名：T_TEST
	 * 字段：S_ID  多个字段的索引不测试 */
	@Override
	public String buildExistTestIndex() {
		// This is the same dictionary query as getTableIndex, fixed to the T_TEST table.
		String selectTableIndex = "select a.index_name,a.uniqueness,"+
				" b.column_name,b.descend,b.column_position"+
				" FROM USER_INDEXES a, USER_IND_COLUMNS b"+
				" where a.index_name = b.index_name"+
				" and a.table_name = 'T_TEST' and a.status = 'VALID'"+
				" and not exists (select 1"+
				" from user_constraints c"+
				" where a.index_name = c.index_name"+
				" AND c.constraint_type in ('P','U'))"+
				" order by b.index_name, b.column_position";
		return selectTableIndex ;
	}
	
	@Override
	public String buildExistTestTrigger() {
		 return null;
	}

	/**
	 * SQL 字符串常量中的单引号转义
	 */
	private static String escapeLiteral(String value)
	{
		// Doubles each single quote so the value can sit inside a quoted SQL literal; for example,
		// O'X becomes O''X. A null value stays null.
		return value == null ? null : value.replace("'", "''");
	}
}
