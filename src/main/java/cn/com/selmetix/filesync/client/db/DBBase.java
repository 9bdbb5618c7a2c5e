/*
 * Abstract base for database-specific access. It holds one JDBC connection, a parameter
 * placeholder expression and an optional schema, and it builds SQL text by joining column names
 * with that placeholder. It then runs the SQL through Statement or PreparedStatement, and
 * setParameterInnfer binds each SQLParam according to its JDBC type code. Subclasses supply the
 * dialect pieces (existence checks, version query, rename, per-field DDL), which the shared
 * builders such as buildCreateTableSQL call for each field. Callers must bind parameter lists in
 * the same order in which the builders emit placeholders.
 */
package cn.com.selmetix.filesync.client.db;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.enums.FieldOrignType;
import cn.com.selmetix.filesync.client.model.SQLParam;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductField;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.util.Base64;
import org.apache.log4j.Logger;

/**
 * 
 * 针对不同数据库实现差异处理时，实现此基类。
 * 
 * @see Oracle
 * @see SQLServer
 * @see DB2
 * @see MySQL
 * 
 */
public abstract class DBBase {
	/**
	 * Shared by every instance method; no instance method closes it, so only the static
	 * close(Connection) called by a caller releases it.
	 */
	protected Connection conn = null;
	protected static Logger logger = Logger.getLogger(DBBase.class);
	/**
	 * 判断SQL是否运行正常的测试语句。
	 */
	protected String testSQL = "SELECT 1 AS TEST";
	/**
	 * 参数Schema，由config配置项决定。
	 */
	protected String tbschema = null;

	/**
	 * Integer codes for the three row operations; they are plain constants that no method in this
	 * class reads.
	 */
	public final static int insert = 0;
	public final static int update = 1;
	public final static int delete = 2;

	/**
	 * Version keys for the supported databases; no logic in this class compares against them.
	 */
	public final static String oracle8i = "oracle8i";
	public final static String oracle9i = "oracle9i";
	public final static String oracle10g = "oracle10g";
	public final static String oracle11g = "oracle11g";
	public final static String oracle12c = "oracle12c";
	public final static String SQLServer2005 = "SQLServer2005";
	public final static String SQLServer2008 = "SQLServer2008";
	public final static String SQLServer2012 = "SQLServer2012";
	public final static String SQLServer2014 = "SQLServer2014";
	public final static String db2v9 = "v9";
	public final static String db2v97 = "v97";
	public final static String mysql51 = "mysql51";
	public final static String mysql57 = "mysql57";

	/**
	 * 针对不同数据库转换的类型名称。
	 */
	protected final String STRING = "STRING";
	/**
	 * Type-name keys kept in upper case, matching the upper-cased names that getCurTableFields
	 * reads from result metadata.
	 */
	protected final String DECIMAL = "DECIMAL";
	protected final String NUMERIC = "NUMERIC";
	protected final String VARCHAR = "VARCHAR";
	protected final String NVARCHAR = "NVARCHAR";
	protected final String VARCHAR2 = "VARCHAR2";
	protected final String NVARCHAR2 = "NVARCHAR2";
	protected final String NUMBER = "NUMBER";
	protected final String DATE = "DATE";
	protected final String DATETIME = "DATETIME";
	protected final String DATETIME2 = "DATETIME2";
	protected final String TIMESTAMP = "TIMESTAMP";
	protected final String TEXT = "TEXT";
	protected final String LONGTEXT = "LONGTEXT";
	protected final String LONGBLOB = "LONGBLOB";
	protected final String VARBINARY = "VARBINARY";
	protected final String BLOB = "BLOB";
	protected final String CLOB = "CLOB";
	protected final String NCLOB = "NCLOB";
	protected final String IMAGE = "IMAGE";
	/**
	 * Per-instance parsers that setParameterInnfer picks by text shape: compact eight-digit dates,
	 * dashed dates, and full date-times.
	 */
	public SimpleDateFormat sdf0 = new SimpleDateFormat("yyyyMMdd");
	public SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * SQL参数表达式。
	 */
	protected String sqlParExp;

	/**
	 * 构造函数
	 * 
	 * @param conn
	 *            jdbc连接
	 * @param exp
	 *            DB参数表达式。
	 */
	public DBBase(Connection conn, String exp) {
		// The connection is taken as given; opening it and its lifetime belong to the caller.
		this.conn = conn;
		// Appended wherever a builder needs a bound value, so each occurrence becomes one
		// parameter slot.
		this.sqlParExp = exp;
		// The schema is read once from ServerConfig here, so a later config change does not reach
		// an existing instance.
		tbschema = ServerConfig.getInstance().getDBSchema();
	}

	/**
	 * 创建日志表。
	 * @return  返回数据库创建日志表语句列表。
	 */
	public abstract List<String> buildCreateLogTable();

	/**
	 * 生成测试表
	 * 
	 * @return SQL语句。
	 */
	public abstract String buildCreateTestTable();

	/**
	 * 生成测试索引sql
	 * 
	 * @return SQL语句。
	 */
	public abstract String buildCreateTestIndex();

	/**
	 * 判断测试索引是否存在
	 * 
	 * @return SQL语句。
	 */
	public abstract String buildExistTestIndex();

	/**
	 * 生成测试触发器sql
	 * 
	 * @return SQL语句。
	 */
	public abstract String buildCreateTestTrigger();

	/**
	 * 判断测试触发器是否存在
	 * 
	 * @return SQL语句。
	 */
	public abstract String buildExistTestTrigger();

	/**
	 * 生成测试表删除索引sql
	 * 
	 * @return SQL语句。
	 */
	public abstract String buildDropTestIndex();

	/**
	 * 生成测试表删除触发器sql
	 * 
	 * @return SQL语句。
	 */
	public abstract String buildDropTestTrigger();
	
	/**
	 * 获取表索引结果集
	 * 
	 * @return 索引结果集。
	 */
	public abstract RowData getTableIndex(String tablename);
	
	/**
	 * 获取表触发器结果集
	 * 
	 * @return 触发器结果集。
	 */
	public abstract RowData getTableTrigger(String tablename);

	/**
	 * 生成创建记录表的语句列表。
	 * 
	 * @return SQL语句列表。
	 */
	public abstract List<String> buildCreateRecordDBTable();

	/**
	 * 执行插入日志时的语句。
	 * 
	 * @return SQL语句。
	 */
	public abstract String createInsertRecordDBSQL();

	/**
	 * 更新log表的数据库版本。
	 * 
	 * @return SQL语句。
	 */
	public abstract String createUpdateRecordLogSQL();

	/**
	 * 更新log表的数据库版本。
	 * 
	 * @param tableName
	 *            表明。
	 * @return SQL语句。
	 */
	public abstract String createUpdateRecordLogSQL(String tableName);

	
	/**
	 * 生成扩展字段的语句列表
	 * @param tableName 
	 * @param list 表变更添加的字段
	 * @return sql列表
	 * @throws Exception 
	 */
	public abstract List<String> buildExpandFieldsSQL(String tableName,List<ProductField> list) throws Exception;
	
	/**
	 * 生成字段注解语句
	 * 
	 * @param tableInfo
	 *            表结构信息
	 *            
	 * @return 字段、注解SQL语句列表。
	 */
	public abstract List<String> createColumnCommentsSQL(TableInfo tableInfo);
	
	/**
	 * 需要每个库实现此方法。
	 * 
	 * @param tableName
	 *            数据库中的表名。
	 * @return 检查表是否存在的SQL语句.
	 * @throws SQLException
	 */
	protected abstract String getIsTableExistSQL(String tableName) throws SQLException;

	/**
	 * 获得数据库编码格式是否为GBK
	 * 
	 * @return 是否为GBK编码
	 * @throws SQLException
	 * @throws IOException
	 */
	public abstract boolean isGBKCharSet() throws SQLException, IOException;

	/**
	 * 将产品字段转换为本地数据库的字段
	 * 
	 * @param productField
	 *            产品字段
	 * @return 返回转换后的字段
	 */
	public abstract ProductField convertToDBField(ProductField productField);

	/**
	 * 将产品字段信息类型转为本地类型
	 * 
	 * @param productField
	 *            产品字段
	 * @return 本地字段类型
	 */
	public abstract Integer getLocalFieldType(ProductField productField);

	/**
	 * 根据给定的字段构造DB中SQL片断
	 * 
	 * @param field
	 *            字段
	 * @return
	 */
	public abstract String getCreateFieldStr(ProductField field);

	/**
	 * 是否大字段。
	 * 
	 * @param field
	 *            产品字段
	 * @return
	 */
	public abstract boolean isBigColumn(ProductField field);

	/**
	 * 获取字段的来源类型
	 * 
	 * @param field
	 *            产品字段
	 * @return
	 */
	public abstract FieldOrignType getFieldOrignType(ProductField field);

	/**
	 * 使用查询的方式获得表的字段信息.
	 * 
	 * @param table
	 *            表明
	 * @return 字段List
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 * @throws ParseException
	 */
	@SuppressWarnings("resource")
	public List<ProductField> getCurTableFields(String table) throws UnsupportedEncodingException, ParseException, SQLException {
		// Reads column names, upper-cased type names, display size, scale and precision from
		// result metadata rather than dictionary tables, so the same code works on every dialect.
		ArrayList<ProductField> fields = new ArrayList<ProductField>();
		java.sql.ResultSet rowset = null;
		PreparedStatement psmt = null;
		try {
			// The false predicate 1=2 returns no rows while still exposing full column metadata;
			// the table name is concatenated as given, without a schema prefix.
			String sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE 1=2 ").toString();
			psmt = getPStatement(sql, null);
			rowset = psmt.executeQuery();
			java.sql.ResultSetMetaData metaData = rowset.getMetaData();
			int column = metaData.getColumnCount();
			for (int i = 1; i <= column; i++) {
				ProductField f = new ProductField(metaData.getColumnName(i), metaData.getColumnTypeName(i).toUpperCase(), metaData.getColumnDisplaySize(i),
						metaData.getScale(i), metaData.getPrecision(i));
				fields.add(f);
			}
			return fields;
		} finally {
			close(rowset);
			close(psmt);
		}
	}

	/**
	 * 获取能扩展项的字段
	 * 
	 * @param fields
	 * @return
	 */
	public abstract List<ProductField> getCanExpandFields(List<ProductField> fields);

	/**
	 * 获取字段长度
	 * 
	 * @param field
	 * @param cs
	 * @param value
	 * @return
	 */
	public abstract int getFieldLength(ProductField field, Charset cs, String value);

	/**
	 * SQL语句中检查表是否为空的语句。
	 * 
	 * @param table
	 *            表名。
	 * @return SQL语句
	 */
	protected abstract String checkTableEmpty(String table);

	/**
	 * SQL语句中获得数据库版本的字句。
	 * 
	 * @return
	 */
	protected abstract String getDBSQLVersion();

	/**
	 * 查询数据库版本，查询失败时返回错误信息。
	 * 
	 * @return
	 */
	public String getDBVersion() {
		// Runs the dialect's version query through executeScalar and returns its first column as
		// text.
		String versionStr = "";
		try {
			Object obj = executeScalar(getDBSQLVersion());
			versionStr = obj == null ? "" : obj.toString();
			// A null or empty result and any exception both return the same fixed message, so a
			// caller gets a string in every case and never an exception.
			if (isEmpty(versionStr)) {
				return "\u6267\u884c\u67e5\u8be2\u6570\u636e\u5e93\u4fe1\u606f\u8bed\u53e5\u51fa\u9519";
			}
		} catch (Exception e) {
			return "\u6267\u884c\u67e5\u8be2\u6570\u636e\u5e93\u4fe1\u606f\u8bed\u53e5\u51fa\u9519";

		}
		return versionStr;
	}

	/**
	 * 是否字段长度超出异常。
	 * 
	 * @param e
	 * @return
	 */
	public abstract boolean isFiledLengthExceeded(SQLException e);

	/**
	 * 获取更改表名的语句。
	 * 
	 * @param oldtb
	 *            原表名。
	 * @param newtb
	 *            目标表名。
	 * @return
	 */
	protected abstract String getChanageTableName(String oldtb, String newtb);

	/**
	 * 表是否存在。
	 * 
	 * @param table
	 *            表名。
	 * @return
	 * @throws SQLException
	 */
	public boolean isTableExists(String table) throws SQLException {
		// Precondition: the dialect SQL must return a row whose first column parses as an integer.
		// For example, "1" gives true and "0" gives false.
		String sql = this.getIsTableExistSQL(table);
		// If executeScalar finds no row it returns null, and the toString call here then throws
		// NullPointerException.
		int val = Integer.valueOf(this.executeScalar(sql).toString()).intValue();
		if (val > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 截断表。
	 * 
	 * @param table
	 *            表名。
	 * @return
	 * @throws SQLException
	 */
	public boolean truncateTable(String table) throws SQLException {
		// Qualifies the name only when a schema is configured; for example, schema APP and table
		// T1 give "truncate table APP.T1".
		String newTableName = table;
		if (!StringHelper.isEmpty(tbschema)) {
			newTableName = new StringBuilder(tbschema).append(".").append(table).toString();
		}
		// execute returns true on success and wraps any failure in SQLException, so the boolean
		// result is always true when the method returns.
		return this.execute(new StringBuilder("truncate table ").append(newTableName).toString());
	}

	/**
	 * 删除表。
	 * 
	 * @param table
	 *            表名。
	 * @return
	 * @throws SQLException
	 */
	public boolean deleteTable(String table) throws SQLException {
		// Same schema qualification as truncateTable; with no WHERE clause this removes every row
		// in the table.
		String newTableName = table;
		if (!StringHelper.isEmpty(tbschema)) {
			newTableName = new StringBuilder(tbschema).append(".").append(table).toString();
		}
		return this.execute(new StringBuilder("delete from ").append(newTableName).toString());
	}

	/**
	 * 建表语句。
	 * 
	 * @param tableEntity
	 * @return
	 * @throws Exception
	 */
	public List<String> buildCreateTableSQL(TableInfo tableEntity) throws Exception {
		// Result is a one-element list holding the full CREATE TABLE text, ending in a newline.
		List<String> result = new ArrayList<String>();
		StringBuffer createTable = new StringBuffer("CREATE TABLE ");
		// The table name is upper-cased but the per-field DDL from getCreateFieldStr is kept as
		// returned, unlike buildWindPDTableSQL.
		String table = tableEntity.getRealTableName().toUpperCase();
		createTable.append(table);
		createTable.append("(");
		List<ProductField> fields = tableEntity.getFields();
		for (int i = 0; i < fields.size(); i++) {
			ProductField field = fields.get(i);
			if (i > 0) {
				createTable.append(",");
			}
			createTable.append(this.getCreateFieldStr(field));
		}
		StringBuffer key = new StringBuffer();
		List<String> primaryKey = tableEntity.getPrimaryKey();
		// For example, fields A and B with primary key [A] produce "CREATE TABLE T(<A ddl>,<B
		// ddl>,PRIMARY KEY(A))". A null or empty key list omits the clause.
		if (primaryKey != null && primaryKey.size() > 0) {
			key.append(",");
			key.append("PRIMARY KEY(");
			for (int i = 0; i < primaryKey.size(); i++) {
				if (i > 0) {
					key.append(",");
				}
				key.append(primaryKey.get(i));
			}
			key.append(")");
		}
		createTable.append(key);
		createTable.append(")");
		result.add(createTable.toString() + "\n");
		return result;
	}
	
	/**
	 * 为表建立索引
	 * 
	 * @param tableName 
	 * 		表名
	 * @param indexName
	 * 		索引名
	 * @param fields
	 * 		索引字段
	 * @return index语句
	 */
	public String buildTableIndex(String tableName, String indexName, List<String> fields) {
		// Precondition: fields must be non-empty, because the final get(i) reads index 0 when the
		// loop body never runs; an empty list throws IndexOutOfBoundsException.
		String subResult = "Create index " + indexName + " on " + tableName + " (";
		int i = 0;
		// Appends every field except the last with a trailing comma, then closes with the last
		// one. For example, [A,B] gives "Create index IX on T (A,B)".
		for (i = 0; i < fields.size() - 1; i++) {
			subResult += fields.get(i) + ",";
		}
		subResult += fields.get(i) + ")";
		return subResult;
	}

	/**
	 * 建表，主键字段后附加NOT NULL。
	 * 
	 * @param tableEntity
	 * @return
	 * @throws Exception
	 */
	public String buildWindPDTableSQL(TableInfo tableEntity) throws Exception {
		// Builds a single CREATE TABLE statement as a String rather than a list, and marks each
		// primary-key column NOT NULL inline.
		StringBuffer createTable = new StringBuffer("CREATE TABLE ");
		String table = tableEntity.getRealTableName().toUpperCase();
		createTable.append(table);
		createTable.append("(");
		List<ProductField> fields = tableEntity.getFields();

		List<String> primaryKey = tableEntity.getPrimaryKey();
		for (int i = 0; i < fields.size(); i++) {
			ProductField field = fields.get(i);
			if (i > 0) {
				createTable.append(",");
			}
			createTable.append(this.getCreateFieldStr(field));
			// Matching is case-insensitive, and the break stops after the first hit so a
			// duplicated key name adds NOT NULL only once.
			if (primaryKey != null && primaryKey.size() > 0) {
				for (int j = 0; j < primaryKey.size(); j++) {
					if (primaryKey.get(j).equalsIgnoreCase(field.getFieldName())) {
						createTable.append(" NOT NULL ");
						break;
					}
				}
			}
		}
		StringBuffer key = new StringBuffer();
		if (primaryKey != null && primaryKey.size() > 0) {
			key.append(",");
			key.append("PRIMARY KEY(");
			for (int i = 0; i < primaryKey.size(); i++) {
				if (i > 0) {
					key.append(",");
				}
				key.append(primaryKey.get(i));
			}
			key.append(")");
		}
		createTable.append(key);
		createTable.append(")\n");
		// The entire statement is upper-cased, including any literal text the dialect placed in
		// the field definitions.
		return createTable.toString().toUpperCase();
	}

	/**
	 * 创建临时表名。
	 * 
	 * @param product
	 * @return 
	 */ 
	public String createTempTableName(String product) {
		// The name comes from String.hashCode with '-' replaced by '_'. For example, a hash of
		// -123 gives "temp__123". Equal inputs always map to the same name, and distinct inputs
		// with equal hashes share one.
		return new StringBuilder("temp_").append(String.valueOf(product.toString().hashCode()).replace("-", "_")).toString();
	}

	/**
	 * 生成临时表的建表语句，以OBJECT_ID为主键。
	 * 
	 * @param table
	 * @param tableInfo
	 * @return
	 * @throws Exception
	 */
	public String buildCreateTempTableSQL(String table, TableInfo tableInfo) throws Exception {
		// The key is fixed to OBJECT_ID, so tableInfo must contain a field with that name; the
		// whole result is upper-cased.
		StringBuffer createTable = new StringBuffer("CREATE  TABLE ");
		createTable.append(table);
		createTable.append("(");
		List<ProductField> fields = tableInfo.getFields();
		for (int i = 0; i < fields.size(); i++) {
			ProductField field = fields.get(i);
			if (i > 0) {
				createTable.append(",");
			}
			createTable.append(this.getCreateFieldStr(field));
		}
		createTable.append(",PRIMARY KEY(OBJECT_ID)");
		createTable.append(")\n");
		return createTable.toString().toUpperCase();
	}

	/**
	 * operator is trimmed without a null check, so it must not be null. Any value other than "OR"
	 * joins the conditions with AND. An empty or null whereData emits no WHERE clause at all,
	 * which deletes every row.
	 */
	public String buildDeleteSQL(String table, String operator, ArrayList<SQLParam> whereData) {
		String OP = " AND ";
		if (operator.trim().equalsIgnoreCase("OR")) {
			OP = " OR ";
		}
		StringBuffer buffer = new StringBuffer("DELETE FROM ");
		buffer.append(table.toUpperCase());
		if (whereData != null && whereData.size() > 0) {
			buffer.append(" WHERE ");
			for (int i = 0; i < whereData.size(); i++) {
				SQLParam param = whereData.get(i);
				if (i > 0) {
					buffer.append(OP);
				}
				// Only names are written; the caller binds the values afterwards in this same list
				// order.
				buffer.append(param.getName());
				buffer.append("=");
				buffer.append(sqlParExp);
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns null for a null or empty list. Otherwise it writes one placeholder per parameter, so
	 * binding order must follow pArrayList.
	 */
	public String buildInsertSQL(String table, ArrayList<SQLParam> pArrayList) {
		if (pArrayList == null || pArrayList.size() == 0) {
			return null;
		}
		StringBuffer buffer = new StringBuffer("INSERT INTO ");
		buffer.append(table);
		buffer.append("(");
		for (int i = 0; i < pArrayList.size(); i++) {
			SQLParam param = pArrayList.get(i);
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(param.getName());
		}
		buffer.append(")VALUES(");
		for (int i = 0; i < pArrayList.size(); i++) {
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(sqlParExp);
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Writes every field of tableInfo in list order, with the upper-cased real table name and one
	 * placeholder per field.
	 */
	public String buildInsertSQL(TableInfo tableInfo) {
		List<ProductField> fields = tableInfo.getFields();
		StringBuffer buffer = new StringBuffer("INSERT INTO ");
		buffer.append(tableInfo.getRealTableName().toUpperCase());
		buffer.append("(");
		for (int i = 0; i < fields.size(); i++) {
			ProductField field = fields.get(i);
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(field.getFieldName());
		}
		buffer.append(")VALUES(");
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				buffer.append(",");
			}
			buffer.append(sqlParExp);
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * The update text skips the configured client add-date column and OBJECT_ID. Callers must bind
	 * the remaining fields in list order, then OBJECT_ID last for the WHERE placeholder.
	 */
	public String buildUpdateSQL(TableInfo tableInfo) {
		List<ProductField> fields = tableInfo.getFields();
		StringBuffer buffer = new StringBuffer("UPDATE ");
		buffer.append(tableInfo.getRealTableName().toUpperCase());
		buffer.append(" SET ");
		// getClientAddDateField is trimmed without a null check, so the config must provide a
		// value.
		String addDataFiledName = ServerConfig.getInstance().getClientAddDateField().trim();
		for (int i = 0; i < fields.size(); i++) {
			ProductField field = fields.get(i);
			if (field.getFieldName().equalsIgnoreCase(addDataFiledName)) {
				continue;
			}
			if(field.getFieldName().equalsIgnoreCase("OBJECT_ID")){
				continue;
			}
			buffer.append(field.getFieldName());
			buffer.append("=");
			buffer.append(sqlParExp);
			buffer.append(",");
		}
		// Removes the comma that follows the last assigned column.
		buffer.delete(buffer.length() - 1, buffer.length());
		buffer.append(new StringBuilder(" WHERE OBJECT_ID =").append(sqlParExp).toString());
		return buffer.toString();
	}

	/**
	 * Takes exactly one parameter, the OBJECT_ID value.
	 */
	public String buildDeleteSQL(TableInfo tableInfo) {
		StringBuffer buffer = new StringBuffer("DELETE FROM ");
		buffer.append(tableInfo.getRealTableName().toUpperCase());
		buffer.append(new StringBuilder(" WHERE OBJECT_ID =").append(sqlParExp).toString());
		return buffer.toString();
	}

	/**
	 * Returns null when there is nothing to set. Parameters bind as all newData values followed by
	 * all whereData values, and a null or empty whereData emits no WHERE, which updates every row.
	 */
	public String buildUpdateSQL(String table, ArrayList<SQLParam> newData, String operator, ArrayList<SQLParam> whereData) {
		String OP = " AND ";
		if (operator != null && operator.trim().equalsIgnoreCase("OR")) {
			OP = " OR ";
		}
		StringBuffer buffer = new StringBuffer("UPDATE ");
		buffer.append(table);
		if (newData != null && newData.size() > 0) {
			buffer.append(" SET ");
			for (int i = 0; i < newData.size(); i++) {
				SQLParam param = newData.get(i);
				if (i > 0) {
					buffer.append(",");
				}
				buffer.append(param.getName());
				buffer.append("=");
				buffer.append(sqlParExp);
			}
			if (whereData != null && whereData.size() > 0) {
				buffer.append(" WHERE ");
				for (int i = 0; i < whereData.size(); i++) {
					SQLParam param = whereData.get(i);
					if (i > 0) {
						buffer.append(OP);
					}
					buffer.append(param.getName());
					buffer.append("=");
					buffer.append(sqlParExp);
				}
			}
		} else {
			return null;
		}
		return buffer.toString();
	}

	/**
	 * 判断该表是否为空表。
	 * 
	 * @param table
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 * @throws ParseException
	 */
	@SuppressWarnings("resource")
	public boolean isTableEmpty(String table) throws UnsupportedEncodingException, SQLException, ParseException {
		// The statement is created before the try, so if createStatement throws there is nothing
		// to close.
		java.sql.ResultSet resultSet = null;
		Statement stmt = conn.createStatement();
		try {
			resultSet = stmt.executeQuery(this.checkTableEmpty(table));
			// The dialect's checkTableEmpty query must return a row only when data exists; no row
			// means empty.
			if (!resultSet.next()) {
				return true;
			}
		} finally {
			close(resultSet);
			close(stmt);
		}
		return false;
	}

	/**
	 * Runs testSQL, which subclasses may reassign. It returns true only if at least one row comes
	 * back, and it reports failures through MessageInfoProxy and the log, returning false instead
	 * of throwing.
	 */
	public boolean executeTest() {
		java.sql.ResultSet resultSet = null;
		PreparedStatement psmt = null;
		try {
			psmt = getPStatement(testSQL, null);
			resultSet = psmt.executeQuery();
			if (!resultSet.next()) {
				return false;
			}
		} catch (Exception e) {
			MessageInfoProxy.SysERROR(new StringBuilder("\u6570\u636e\u5e93\u6d4b\u8bd5\u5931\u8d25\uff01").append(Common.getExceptionMsg(e)).toString());
			logger.error(e);
			e.printStackTrace();
			return false;
		} finally {
			close(resultSet);
			close(psmt);
		}
		return true;
	}

	/**
	 * 执行传入SQL语句，无with参数。
	 * 
	 * @param sql
	 *            执行的sql语句。
	 * @return
	 * @throws SQLException
	 */
	public boolean execute(String sql) throws SQLException {
		// Logs the SQL, then wraps any failure in a SQLException whose message is the SQL text
		// followed by the cause message. It returns true regardless of what Statement.execute
		// reported.
		Statement statement = null;
		try {
			statement = conn.createStatement();
			logger.info(new StringBuilder("execute:").append(sql).toString());
			statement.execute(sql);
		} catch (Exception e) {
			throw new SQLException(new StringBuilder(String.valueOf(sql)).append(Common.getExceptionMsg(e)).toString());
		} finally {
			close(statement);
		}
		return true;
	}

	/**
	 * 查询数据库，返回第一行第一列的值。
	 * 
	 * @param sql
	 * @return 数据库查询结果，无结果时返回null。
	 * @throws SQLException
	 */
	public Object executeScalar(String sql) throws SQLException {
		// Returns column 1 of the first row, or null when the query yields no rows; errors are
		// rethrown with the SQL text prepended.
		ResultSet rs = null;
		Statement statement = null;
		try {
			statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = statement.executeQuery(sql);
			if (rs.next()) {
				return rs.getObject(1);
			}
		} catch (Exception e) {
			throw new SQLException(new StringBuilder(String.valueOf(sql)).append(Common.getExceptionMsg(e)).toString());
		} finally {
			// Closing the statement also closes its current result set under JDBC, so the later
			// close(rs) is harmless.
			close(statement);
			close(rs);
		}
		return null;
	}

	/**
	 * 获取SQL执行结果列，执行出错时返回null。
	 * 
	 * @param Sql
	 *            查询语句
	 * @return java.util.List<RowData> 结果集。
	 */
	public List<RowData> getDBResult(String Sql) {
		// Reads each value as a String keyed by the metadata column name. A statement without a
		// result set gives an empty list, and any exception is swallowed and gives null.
		Statement statement = null;
		try {
			List<RowData> listRowData = new ArrayList<RowData>();
			statement = conn.createStatement();
			boolean hasResultSet = statement.execute(Sql);
			if (hasResultSet) {
				// The result set is not closed explicitly; it is released when the statement is
				// closed in the finally block.
				ResultSet rs = statement.getResultSet();
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount =rsmd.getColumnCount();
				while (rs.next()) {
					RowData rowDate = new RowData();
					for (int i = 0; i < columnCount; i++) {
						rowDate.addColumnValue(rsmd.getColumnName(i + 1), rs.getString(i + 1));
					}
					listRowData.add(rowDate);
				}
			}
			return listRowData;
		} catch (Exception e) {
		} finally {
			close(statement);
		}
		return null;
	}

	/**
	 * Returns PreparedStatement.execute's own flag, which is true when the first result is a
	 * result set, and wraps failures with the SQL text as execute(String) does.
	 */
	public boolean execute(String sql, ArrayList<SQLParam> pArrayList) throws SQLException, UnsupportedEncodingException {
		PreparedStatement pstmt = null;
		try {
			logger.info(new StringBuilder("execute:").append(sql).toString());
			pstmt = getPStatement(sql, pArrayList);
			boolean result = pstmt.execute();
			return result;
		} catch (Exception e) {
			logger.warn(e);
			throw new SQLException(new StringBuilder(String.valueOf(sql)).append(Common.getExceptionMsg(e)).toString());
		} finally {
			close(pstmt);
		}
	}

	/**
	 * 以事务方式执行带参数的SQL语句。
	 * 
	 * @param sql
	 * @param pArrayList
	 * @return
	 * @throws SQLException
	 */
	public boolean executeTransaction(String sql, ArrayList<SQLParam> pArrayList) throws SQLException {
		// The caller's auto-commit mode is saved, switched off for this statement, and restored in
		// finally whether the statement commits or rolls back.
		boolean autoCommit = this.conn.getAutoCommit();
		this.conn.setAutoCommit(false);
		PreparedStatement pstmt = null;
		try {
			pstmt = getPStatement(sql, pArrayList);
			boolean result = pstmt.execute();
			this.conn.commit();
			return result;
		} catch (Exception e) {
			// On failure the transaction is rolled back and the error is reported to
			// MessageInfoProxy and the log before the method rethrows.
			this.conn.rollback();
			MessageInfoProxy.SysERROR(new StringBuilder("\u4e8b\u52a1\u63d0\u4ea4\u5931\u8d25\uff01").append(Common.getExceptionMsg(e)).toString());
			logger.error("\u4e8b\u52a1\u63d0\u4ea4\u5931\u8d25", e);
			throw new SQLException(e);
		} finally {
			this.conn.setAutoCommit(autoCommit);
			close(pstmt);
		}
	}

	/**
	 * 执行事务方法。
	 * 
	 * @param sql
	 *            SQL语句列表。
	 * @return
	 * @throws SQLException
	 */
	public boolean executeTransaction(ArrayList<String> sql) throws SQLException {
		// Every statement in the list runs on one Statement within one transaction, so one failure
		// rolls back all of them. The returned flag is only the last statement's, and an empty
		// list commits nothing and returns false.
		boolean autoCommit = this.conn.getAutoCommit();
		this.conn.setAutoCommit(false);
		Statement stmt = null;
		boolean result = false;
		try {
			stmt = conn.createStatement();
			for (int i = 0; i < sql.size(); i++) {
				logger.info(sql.get(i));
				result = stmt.execute(sql.get(i));
			}
			this.conn.commit();
			return result;
		} catch (Exception e) {
			this.conn.rollback();
			MessageInfoProxy.SysERROR(new StringBuilder("\u4e8b\u52a1\u63d0\u4ea4\u5931\u8d25\uff01").append(Common.getExceptionMsg(e)).toString());
			logger.error("\u4e8b\u52a1\u63d0\u4ea4\u5931\u8d25", e);
			throw new SQLException(e);
		} finally {
			this.conn.setAutoCommit(autoCommit);
			close(stmt);
		}
	}

	/**
	 * Returns the affected row count; unlike execute(String), SQLExceptions propagate unwrapped.
	 */
	@SuppressWarnings("resource")
	public int executeUpdate(String sql) throws SQLException {
		Statement statement = null;
		try {
			logger.info(new StringBuilder("execute:").append(sql).toString());
			statement = conn.createStatement();
			int result = statement.executeUpdate(sql);
			return result;
		} finally {
			close(statement);
		}
	}

	/**
	 * Binds parameters through getPStatement and returns the row count. Parse and number errors
	 * from binding propagate to the caller.
	 */
	public int executeUpdate(String sql, ArrayList<SQLParam> pArrayList) throws SQLException, UnsupportedEncodingException, ParseException {
		PreparedStatement pstmt = null;
		try {
			logger.info(new StringBuilder("execute:").append(sql).toString());
			pstmt = getPStatement(sql, pArrayList);
			int count = pstmt.executeUpdate();
			return count;
		} finally {
			close(pstmt);
		}
	}

	/**
	 * 生成查询语句，无条件时生成不返回数据的查询。
	 * 
	 * @param table
	 * @param fieldList
	 * @param operator
	 * @param condition
	 * @return
	 */
	public String buildQuerySQL(String table, ArrayList<String> fieldList, String operator, ArrayList<SQLParam> condition) {
		// Null or empty fieldList selects *. Null or empty condition appends WHERE 1=2, so the
		// query returns structure only; for example, table T with condition [a] gives "SELECT *
		// FROM T WHERE a=<placeholder>".
		String OP = " AND ";
		if (operator != null && operator.trim().equalsIgnoreCase("OR")) {
			OP = " OR ";
		}
		StringBuffer buffer = new StringBuffer(128);
		buffer.append("SELECT ");
		if (fieldList == null || fieldList.size() == 0) {
			buffer.append(" * ");
		} else {
			for (int i = 0; i < fieldList.size(); i++) {
				if (i != 0) {
					buffer.append(",");
				}
				buffer.append(fieldList.get(i));
			}
		}
		buffer.append(" FROM ").append(table);
		if (condition != null && condition.size() > 0) {
			buffer.append(" WHERE ");
			for (int i = 0; i < condition.size(); i++) {
				SQLParam param = condition.get(i);
				if (i != 0) {
					buffer.append(OP);
				}
				buffer.append(param.getName());
				buffer.append("=").append(sqlParExp);
			}
		} else {
			buffer.append(" WHERE 1=2 ");
		}
		return buffer.toString();
	}

	/**
	 * 结果存至HashMap，key为列名，值为列的类型。
	 * 
	 * @param entity
	 * @return
	 */
	public HashMap<String, Integer> getDataTypeMap(TableInfo entity) {
		// Keys are upper-cased, trimmed field names and values come from the dialect's
		// getLocalFieldType. Names that collide after this normalisation keep the last field's
		// type.
		HashMap<String, Integer> dataTypeMap = new HashMap<String, Integer>();
		List<ProductField> fields = entity.getFields();
		for (ProductField field : fields) {
			Integer sqlType = this.getLocalFieldType(field);
			dataTypeMap.put(field.getFieldName().toUpperCase().trim(), sqlType);
		}
		return dataTypeMap;
	}

	/**
	 * 判断字符串是否为空。
	 * 
	 * @param value
	 *            字符串。
	 * @return 字符串不为null也不为空字符串，返回false，否则为true。
	 */
	protected static boolean isEmpty(String value) {
		// Only null or zero-length text counts as empty; a string of spaces does not.
		if (value == null || value.equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}

	/**
	 * 判断值是否为数字格式。
	 * 
	 * @param value
	 *            字符串。
	 * @return 是数字返回true，否则返回false。
	 */
	protected boolean isNumber(String value) {
		// Null is treated as "", which fails the match. Only unsigned digit strings pass: "123" is
		// true, while "-1" and "1.5" are false.
		if (value == null) {
			value = "";
		}
		return value.matches("[0-9]+");
	}

	/**
	 * 获取PreparedStatement，需要自行关闭。
	 * 
	 * @param sql
	 *            SQL语句。
	 * @param pArrayList
	 *            SQL参数。
	 * @return PreparedStatement。
	 * @throws SQLException
	 * @throws UnsupportedEncodingException
	 * @throws ParseException
	 */
	public PreparedStatement getPStatement(String sql, ArrayList<SQLParam> pArrayList) throws SQLException, UnsupportedEncodingException, ParseException {
		// Ownership of the returned statement passes to the caller, who must close it.
		PreparedStatement pstmt = conn.prepareStatement(sql);
		setParameterInnfer(pstmt, pArrayList);
		return pstmt;
	}

	/**
	 * 以CLOB方式设置文本参数。
	 * 
	 * @param pstmt
	 * @param paraIndex
	 * @param textValue
	 * @throws SQLException
	 */
	protected void setClobContent(PreparedStatement pstmt, int paraIndex, String textValue) throws SQLException {
		// The declared length is the character count of the text, which the StringReader supplies
		// in full.
		pstmt.setClob(paraIndex, new StringReader(textValue), textValue.length());
	}

	/**
	 * 以NCLOB方式设置文本参数。
	 * 
	 * @param pstmt
	 * @param paraIndex
	 * @param textValue
	 * @throws SQLException
	 */
	@SuppressWarnings("resource")
	protected void setNClobContent(PreparedStatement pstmt, int paraIndex, String textValue) throws SQLException {
		pstmt.setNClob(paraIndex, new StringReader(textValue), textValue.length());
	}

	/**
	 * Binds list element i to JDBC index i+1, choosing the setter from the parameter's JDBC type
	 * code.
	 */
	private void setParameterInnfer(PreparedStatement pstmt, ArrayList<SQLParam> pArrayList) throws SQLException, UnsupportedEncodingException, ParseException {
		if (pArrayList == null) {
			return;
		}
		for (int i = 0; i < pArrayList.size(); i++) {
			SQLParam sqlParam = pArrayList.get(i);
			Object value = sqlParam.getValue();
			int type = sqlParam.getSqlType();
			int parIndex = i + 1;
			// A null value, an empty string, or a param flagged NULL is all bound as SQL NULL of
			// the declared type, so an empty string is never stored as such.
			if (sqlParam.isNULL() || value == null || value.toString().length() == 0) {
				pstmt.setNull(parIndex, type);
			} else {
				String textValue = String.valueOf(value);
				byte[] values = null;
				switch (type) {
				case Types.INTEGER:
				case Types.TINYINT:
					// Number types parse the text form of the value; non-numeric text throws
					// NumberFormatException.
					pstmt.setInt(parIndex, Integer.valueOf(textValue));
					break;
				case Types.BIGINT:
					pstmt.setLong(parIndex, Long.valueOf(textValue));
					break;
				case Types.DOUBLE:
					pstmt.setDouble(parIndex, new Double(textValue));
					break;
				case Types.FLOAT:
					pstmt.setFloat(parIndex, new Float(textValue));
					break;
				case Types.DECIMAL://sql中bigDecimal类型就需要用到
				    pstmt.setBigDecimal(parIndex, new BigDecimal(textValue));
				    break;
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
					pstmt.setString(parIndex, textValue);
					break;
				case Types.NVARCHAR:
				case Types.LONGNVARCHAR:
					pstmt.setNString(parIndex, textValue);
					break;
				case Types.TIMESTAMP:
				case Types.DATE:
					// Eight characters without '-' use the yyyyMMdd parser; up to ten characters
					// use yyyy-MM-dd; anything longer goes to the full date-time branch below.
					if (textValue.length() == 8 && !textValue.contains("-")) {
						Date datetime = sdf0.parse(textValue);
						pstmt.setTimestamp(parIndex, new java.sql.Timestamp(datetime.getTime()));
					} else if (textValue.length() <= 10) {
						Date datetime = sdf1.parse(textValue);
						pstmt.setTimestamp(parIndex, new java.sql.Timestamp(datetime.getTime()));
					} else {
						// Text after '+' is dropped and 'T' becomes a space, so an ISO-style value
						// with an offset is parsed as yyyy-MM-dd HH:mm:ss in the JVM default time
						// zone.
						String date = textValue.split("\\+")[0];
						date = date.replace("T", " ");
						Date datetime = sdf2.parse(date);
						pstmt.setTimestamp(parIndex, new java.sql.Timestamp(datetime.getTime()));
					}
					break;
				// 二进制数据以Base64文本传入
				case Types.BLOB:
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
					// Binary columns arrive as Base64 text and are decoded to raw bytes before
					// binding.
					values = Base64.decodeBase64(textValue);
					pstmt.setBytes(parIndex, values);
					break;
				case Types.CLOB:
					setClobContent(pstmt, parIndex, textValue);
					break;
				case Types.NCLOB:
					setNClobContent(pstmt, parIndex, textValue);
					break;
				default:
					// Every other type code is handed to the driver as the original value object
					// with its type.
					pstmt.setObject(parIndex, value, type);
					break;
				}
			}
		}
	}

	/**
	 * 根据传入参数，设置PreparedStatement的SQL参数。
	 * 
	 * @param pstmt
	 *            PreparedStatement。
	 * @param pArrayList
	 *            参数列表。
	 */
	public void setParameter(PreparedStatement pstmt, ArrayList<SQLParam> pArrayList) throws SQLException, UnsupportedEncodingException, ParseException {
		// Binds and then queues one batch entry; the caller reuses the statement for each row and
		// later runs executeBatch.
		setParameterInnfer(pstmt, pArrayList);
		pstmt.addBatch();
	}

	/**
	 * 获取Schema名称。
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getSchemaName() throws Exception {
		// A configured schema wins. Otherwise Oracle and DB2 use the login name, SQLServer and
		// MySQL use the database name, and any other subclass throws.
		if (!StringHelper.isEmpty(tbschema)) {
			return tbschema;
		}
		DBConfigInfo dBconfigInfo = DBConfigInfo.getInstance();
		if (this instanceof Oracle) {
			return dBconfigInfo.getLoginName();
		}
		if (this instanceof SQLServer) {
			return dBconfigInfo.getDBName();
		}
		if (this instanceof DB2) {
			return dBconfigInfo.getLoginName();
		}
		if (this instanceof MySQL) {
			return dBconfigInfo.getDBName();
		}
		throw new Exception("\u6682\u65f6\u4e0d\u652f\u6301\u7684\u7c7b\u578b");
	}

	/**
	 * 获得连接。
	 * 
	 * @return Connection
	 */
	public Connection getConnection() {
		// Returns the shared connection itself, so closing it affects this object.
		return this.conn;
	}

	/**
	 * 更改表名。
	 * 
	 * @param oldTableName
	 * @param newTableName
	 * @throws SQLException
	 */
	public void chanageTableName(String oldTableName, String newTableName) throws SQLException {
		// The dialect supplies the rename SQL, and execute wraps any failure with that SQL in the
		// message.
		String chanageTableNameSql = this.getChanageTableName(oldTableName, newTableName);
		this.execute(chanageTableNameSql);
	}

	/**
	 * Each close overload ignores null and logs instead of throwing, so cleanup in a finally block
	 * never hides the primary exception.
	 */
	public static void close(java.sql.ResultSet rset) {
		try {
			if (rset != null) {
				rset.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(new StringBuilder("close ResultSet exception:").append(Common.getExceptionMsg(e)).toString());
		}
	}

	/**
	 * Chosen over close(Statement) by overload resolution whenever the static type is
	 * PreparedStatement.
	 */
	public static void close(PreparedStatement psmt) {
		try {
			if (psmt != null) {
				psmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(new StringBuilder("close PreparedStatement exception:").append(Common.getExceptionMsg(e)).toString());
		}
	}

	public static void close(Statement psmt) {
		try {
			if (psmt != null) {
				psmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(new StringBuilder("close Statement exception:").append(Common.getExceptionMsg(e)).toString());
		}
	}

	/**
	 * The only method here that closes a connection; callers decide when the shared conn is
	 * finished.
	 */
	public static void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(new StringBuilder("close connection exception:").append(Common.getExceptionMsg(e)).toString());
		}
	}
}
