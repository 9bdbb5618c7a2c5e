/*
 * MySQL dialect of DBBase: maps dictionary field types to MySQL column types and JDBC types and
 * builds DDL and DML strings. It also reads column metadata, indexes, triggers and the database
 * charset over the inherited connection. convertToDBField rewrites STRING, DATE, CLOB and similar
 * types into MySQL names such as VARCHAR, DATETIME and LONGTEXT. getLocalFieldType,
 * getCreateFieldStr, isBigColumn and getFieldOrignType then interpret those names. Table names for
 * the log and record inserts are prefixed with the inherited tbschema when it is set.
 */
package cn.com.selmetix.filesync.client.db;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.enums.FieldOrignType;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductField;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MySQL extends DBBase {

	public MySQL(Connection conn) {
		super(conn, "?");

		// testSQL is inherited from DBBase; this query needs only a live connection and returns
		// the server time.
		testSQL = "select now();";
	}

	@Override
	public ProductField convertToDBField(ProductField fieldFromDic) {

		String fieldType = fieldFromDic.getFieldType();
		int columnSize = fieldFromDic.getColumnSize();

		// Example: STRING of size 4000 becomes LONGTEXT with size 80000, while 3999 becomes
		// VARCHAR(3999); unrecognised types keep their name and size.
		if (fieldType.equalsIgnoreCase("STRING")) {
			if (columnSize >= 4000) {
				fieldType = "LONGTEXT";
				columnSize = 80000;
			} else {
				fieldType = "VARCHAR";
			}
		} else if (fieldType.equalsIgnoreCase("DECIMAL")) {
			fieldType = "DECIMAL";
		} else if (fieldType.equalsIgnoreCase("DATE")
				|| fieldType.equalsIgnoreCase("DATETIME")) {
			fieldType = "DATETIME";
		} else if (fieldType.equalsIgnoreCase("CLOB")) {
			fieldType = "LONGTEXT";
			columnSize = 80000;
		} else if (fieldType.equalsIgnoreCase("BLOB")) {
			fieldType = "LONGBLOB";
			columnSize = 80000;
		}

		fieldFromDic.setFieldType(fieldType);
		fieldFromDic.setColumnSize(columnSize);

		return fieldFromDic;

	}

	@Override
	public Integer getLocalFieldType(ProductField pField) {
		String fieldType = pField.getFieldType();
		// Only sizes above 4000 map to CLOB, so a VARCHAR of exactly 4000 stays VARCHAR or
		// NVARCHAR.
		if (fieldType.equalsIgnoreCase("VARCHAR")) {
			if (pField.getColumnSize() > 4000) {
				return java.sql.Types.CLOB;
			}
			return pField.getIsNvarchar() ? java.sql.Types.NVARCHAR
					: java.sql.Types.VARCHAR;

		} else if (fieldType.equalsIgnoreCase("DECIMAL")) {
			return java.sql.Types.DECIMAL;
		} else if (fieldType.equalsIgnoreCase("DATETIME")) {
			// DATETIME columns are reported to JDBC as DATE.
			return java.sql.Types.DATE;
		} else if (fieldType.equalsIgnoreCase("LONGTEXT")) {
			return pField.getIsNvarchar() ? java.sql.Types.NCLOB
					: java.sql.Types.CLOB;
		} else if (fieldType.equalsIgnoreCase("LONGBLOB")) {
			return java.sql.Types.BLOB;
		} else {
			// Any type not matched above is treated as VARCHAR.
			return java.sql.Types.VARCHAR;
		}
	}

	@Override
	public String getCreateFieldStr(ProductField pField) {
		// Builds "name TYPE[(size)][ character set utf8][ NOT NULL]"; e.g. a non-null nvarchar
		// NAME of size 50 on a GBK database gives "NAME VARCHAR(50) character set utf8 NOT NULL".
		StringBuffer buffer = new StringBuffer(pField.getFieldName());

		String fieldType = pField.getFieldType();

		if (fieldType.equalsIgnoreCase("VARCHAR")) {

			buffer.append(" ").append(fieldType).append("(")
					.append(pField.getColumnSize()).append(")");

			// The comparison is case-sensitive, so only an encoding of exactly "UTF-8" suppresses
			// the utf8 clause.
			if (pField.getIsNvarchar()
					&& !"UTF-8".equals(ServerConfig.getInstance().getDbEncoding())) {
				buffer.append(" character set utf8");
			}
		} else if (fieldType.equalsIgnoreCase("DECIMAL")) {
			// Example: precision 18 and scale 2 give "DECIMAL(18,2)".
			buffer.append(" ").append(fieldType).append("(")
					.append(pField.getPrecision()).append(",")
					.append(pField.getScale()).append(")");
		} else {
			// Types such as DATETIME, LONGTEXT and LONGBLOB are written without a size.
			buffer.append(" ").append(fieldType);
		}
		if (!pField.getIsNull()) {
			buffer.append(" NOT NULL");
		}
		return buffer.toString();
	}

	@Override
	public boolean isBigColumn(ProductField f) {
		if (f.getFieldType().equalsIgnoreCase("LONGTEXT")
				|| f.getFieldType().equalsIgnoreCase("LONGBLOB")) {
			return true;
		}
		return false;
	}

	@Override
	public FieldOrignType getFieldOrignType(ProductField f) {
		// Mirrors the getLocalFieldType mapping onto FieldOrignType names, with VARCHAR2 as the
		// fallback for unknown types.
		if (f.getFieldType().equalsIgnoreCase("VARCHAR")) {
			if (f.getIsNvarchar())
				return FieldOrignType.NVARCHAR2;
			return FieldOrignType.VARCHAR2;
		} else if (f.getFieldType().equalsIgnoreCase("DECIMAL")) {
			return FieldOrignType.NUMBER;
		} else if (f.getFieldType().equalsIgnoreCase("DATETIME")) {
			return FieldOrignType.DATE;
		} else if (f.getFieldType().equalsIgnoreCase("LONGTEXT")) {
			return FieldOrignType.CLOB;
		} else if (f.getFieldType().equalsIgnoreCase("LONGBLOB")) {
			return FieldOrignType.BLOB;
		} else {
			return FieldOrignType.VARCHAR2;
		}

	}

	@Override
	public List<ProductField> getCurTableFields(String table)
			throws UnsupportedEncodingException, ParseException, SQLException {
		List<ProductField> fields = new ArrayList<ProductField>();
		ResultSet rowset = null;
		PreparedStatement psmt = null;
		try {
			// Lists the table's columns in the current database in declaration order, binding the
			// table name as a parameter.
			String sql = new StringBuilder(
					"select COLUMN_NAME,DATA_TYPE,CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION,NUMERIC_SCALE,IS_NULLABLE,CHARACTER_SET_NAME,COLLATION_NAME from information_schema.COLUMNS where table_schema=(select database()) and table_name=?")
					.append(" ORDER BY ORDINAL_POSITION")
					.toString();

			psmt = conn.prepareStatement(sql);
			psmt.setString(1, table);

			ResultSet rs = psmt.executeQuery();

			while (rs.next()) {
				String columnName = rs.getString(1);
				String dataType = rs.getString(2).toUpperCase();

				// 4294967295 is the maximum length reported for LONGTEXT/LONGBLOB
				String value = rs.getString(3);
				// Numeric and date columns report no character length and get 0; "255" parses to
				// 255.
				int columnSize = value == null ? 0
						: value.equalsIgnoreCase("4294967295") ? 80000 : Integer
								.parseInt(value);

				value = rs.getString(4);
				int precision = value == null ? 0 : Integer.parseInt(value);

				value = rs.getString(5);
				int scale = value == null ? 0 : Integer.parseInt(value);

				ProductField f = new ProductField(columnName, dataType,
						columnSize, scale, precision);
				String collation = rs.getString(8);
				// A collation starting with "utf8" marks the field as nvarchar (utf8mb4_general_ci
				// counts; latin1_swedish_ci does not); an empty or null collation leaves the
				// default.
				if (!StringHelper.isEmpty(collation)) {

					f.setNvarchar(collation.startsWith("utf8"));
				}

				fields.add(f);
			}
			return fields;
		} finally {
			close(psmt);
			close(rowset);
		}
	}

	@Override
	public List<ProductField> getCanExpandFields(List<ProductField> fieldList) {
		// Keeps only DECIMAL and VARCHAR fields, in input order, since these are the types whose
		// definitions carry a size or precision.
		List<ProductField> newList = new ArrayList<ProductField>();

		for (ProductField productField : fieldList) {
			if (productField.getFieldType().equalsIgnoreCase("DECIMAL")
					|| productField.getFieldType().equalsIgnoreCase("VARCHAR")) {
				newList.add(productField);
			}
		}

		return newList;
	}

	@Override
	public int getFieldLength(ProductField pField, Charset charSet,
			String valueStr) {
		// Counts characters, not bytes, and ignores the charset; e.g. a five-character Chinese
		// string yields 5.
		return valueStr.length();
	}

	@Override
	public List<String> buildExpandFieldsSQL(String realTableName,
			List<ProductField> extendFields) throws Exception {
		List<String> sqlList = new ArrayList<String>();
		StringBuffer alterTable = new StringBuffer("ALTER TABLE ");
		alterTable.append(realTableName);
		for (int i = 0; i < extendFields.size(); i++) {
			ProductField field = extendFields.get(i);
			boolean isnewfield = false;
			// Each field yields "ALTER TABLE t MODIFY <definition>", e.g. "ALTER TABLE T1 MODIFY
			// NAME VARCHAR(200)".
			String altercolumn = alterTable + " MODIFY "
					+ this.getCreateFieldStr(field);
			sqlList.add(altercolumn);

			if (isnewfield) {
				String addcolumn = alterTable + " ADD "
						+ this.getCreateFieldStr(field);
				sqlList.add(addcolumn);
			}

		}
		return sqlList;
	}

	@Override
	public List<String> buildCreateLogTable() {
		ArrayList<String> result = new ArrayList<String>();
		// Returns the table first and then its two indexes, since the index statements need the
		// table to exist.
		String createTable = "\tCREATE TABLE RECORD_LOG("
				+ " ID BIGINT(21) NOT NULL AUTO_INCREMENT,"
				+ " REC_ID VARCHAR(100) NOT NULL,"
				+ " SCHEMANAME VARCHAR(40) NOT NULL,"
				+ " TABLENAME VARCHAR(40) NOT NULL,"
				+ " OPMODE VARCHAR(1) NOT NULL,"
				+ " OPDATE DATETIME NOT NULL,"
				+ "PRIMARY KEY(ID))"
				;
		String createIXtable = " CREATE INDEX  RECORD_LOG_TSO ON RECORD_LOG(TABLENAME,SCHEMANAME,OPMODE)";

		String createIXOpdate = " CREATE INDEX  RECORD_LOG_OPDATE ON RECORD_LOG(OPDATE)";

		result.add(createTable);
		result.add(createIXtable);
		result.add(createIXOpdate);
		return result;
	}

	@Override
	protected String checkTableEmpty(String table) {
		// LIMIT 1 keeps the check cheap: only whether any row comes back matters.
		return new StringBuilder("SELECT * FROM ").append(table.toUpperCase())
				.append(" limit 1 ").toString();
	}

	@Override
	public List<String> createColumnCommentsSQL(TableInfo tableEntity) {
		List<String> sql = new ArrayList<String>();
		try {
			String table = tableEntity.getRealTableName().toUpperCase();

			List<ProductField> fields = tableEntity.getFields();

			for (int i = 0; i < fields.size(); i++) {
				ProductField f = fields.get(i);

				// Fields without a description produce no statement.
				if (StringHelper.isEmpty(f.getDesc())) {
					continue;
				}

				// CHANGE needs the full column definition restated, so the comment is attached
				// after getCreateFieldStr's output; e.g. "alter table T change NAME NAME
				// VARCHAR(50) comment 'user name'".
				String commentsql = new StringBuilder("alter table ")
						.append(table).append(" change ")
						.append(f.getFieldName()).append(" ")
						.append(getCreateFieldStr(f)).append(" comment '")
						.append(escapeLiteral(f.getDesc())).append("'").toString();

				sql.add(commentsql);

			}

			return sql;
		} catch (Exception ec) {
			// On any failure the error is logged and the statements built so far are returned.
			logger.error(ec);
		}

		return sql;
	}

	@Override
	protected String getIsTableExistSQL(String tablename) {
		// Returns a single count column, cc, which is nonzero when the table exists in the current
		// database.
		return new StringBuilder(
				"select count(1) cc from information_schema.TABLES where table_schema=(select database()) and table_name='")
				.append(escapeLiteral(tablename)).append("'").toString();
	}

	/**
	 * Doubles backslashes and single quotes so a value can sit inside a quoted literal; e.g. it's
	 * becomes it''s and a\b becomes a\\b; null passes through as null.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public boolean isGBKCharSet() throws SQLException {
		String charSetResult = null;
		final String MySQLCharSetCheckSQl = "SHOW VARIABLES LIKE '%char%set%'";

		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(MySQLCharSetCheckSQl);

			while (rs.next()) {

				// SHOW VARIABLES rows hold a name followed by its value, so the cell after the one
				// named character_set_database holds the charset.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					if (rs.getString(i)
							.equalsIgnoreCase("character_set_database")) {
						charSetResult = rs.getString(i + 1);
						break;
					}

				}

			}

			// Only a charset of gbk, in any case, returns true.
			if (charSetResult.equalsIgnoreCase("gbk")) {

				return true;

			} else {
				return false;
			}

		} catch (SQLException e) {
			// The SQLException is rethrown with a message built by Common.getExceptionMsg, keeping
			// the original as its cause.
			throw new SQLException(Common.getExceptionMsg(e), e);
		} finally {
			DBBase.close(statement);
			DBBase.close(rs);
		}

	}

	@Override
	public List<String> buildCreateRecordDBTable() {
		ArrayList<String> result = new ArrayList<String>();

		String createTable = " CREATE TABLE RECORD_DB(ID BIGINT(21) NOT NULL AUTO_INCREMENT, "
				+ "TableName varchar(100) NOT NULL, "
				+ "FileName varchar(100) NOT NULL, "
				+ "MD5 varchar(40), "
				+ "CreateTime datetime NOT NULL, "
				+ "RowCount DECIMAL(30,0), "
				+ "OPDate datetime NOT NULL, primary key(ID))";

		result.add(createTable);
		return result;
	}

	@Override
	public String createInsertRecordDBSQL() {
		String tbName = "RECORD_DB";
		if (!StringHelper.isEmpty(this.tbschema)) {
			// With schema S the target becomes "S.RECORD_DB"; OPDate is filled by now(), leaving
			// five parameters.
			tbName = new StringBuilder(this.tbschema).append(".").append(tbName)
					.toString();
		}
		return new StringBuilder("INSERT INTO ").append(tbName)
				.append("(TableName,FileName,MD5,CreateTime, RowCount,OPDate)")
				.append("VALUES(?,?,?,?,?,now())").toString();
	}

	@Override
	public String createUpdateRecordLogSQL() {
		String tbName = "RECORD_LOG";
		if (!StringHelper.isEmpty(this.tbschema)) {
			tbName = new StringBuilder(this.tbschema).append(".").append(tbName)
					.toString();
		}
		// The four parameters bind REC_ID, SCHEMANAME, TABLENAME and OPMODE in that order; OPDATE
		// comes from now().
		return new StringBuilder("INSERT INTO ")
				.append(tbName)
				.append("(REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)VALUES(?,?,?,?, now())")
				.toString();
	}

	@Override
	public String createUpdateRecordLogSQL(String tablename) {
		String tbName = "RECORD_LOG";
		if (!StringHelper.isEmpty(this.tbschema)) {
			tbName = new StringBuilder(this.tbschema).append(".").append(tbName)
					.toString();
		}
		// Inserts one log row per row of the given table, using its OBJECT_ID as REC_ID; the three
		// parameters bind schema name, table name and op mode.
		return new StringBuilder("INSERT INTO ")
				.append(tbName)
				.append("(REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)SELECT OBJECT_ID,?,?,?,now() FROM ")
				.append(tablename).toString();
	}

	@Override
	public boolean isFiledLengthExceeded(SQLException e) {

		// SQLState 22001 is the standard code for string data right truncation.
		if (e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("22001")) {
			return true;
		}
		return false;
	}

	@Override
	protected String getChanageTableName(String oldTableName, String newTableName) {

		return String.format("ALTER TABLE %s RENAME TO %s", oldTableName,
				newTableName);
	}

	@Override
	protected String getDBSQLVersion() {
		return "select version()";
	}

	@Override
	public String buildCreateTestTable() {
		// T_TEST, its index and its trigger form a set whose create, exist and drop statements use
		// the same names; the trigger body is empty.
		String createTable = "\tCREATE TABLE T_TEST("
				+ " S_ID INT,"
				+ " S_NAME VARCHAR(10))"
				;
		return createTable;
	}
	
	@Override
	public String buildCreateTestIndex() {
		String createIndex = " CREATE INDEX  T_TEST_test001 ON T_TEST(S_ID)";
		return createIndex;
	}
	
	@Override
	public String buildCreateTestTrigger() {
		String createTrigger = " create trigger trg_T_TEST "
				+ "before insert on T_TEST for each row "
				+ "begin end";
		return createTrigger;
	}

	@Override
	public String buildDropTestIndex() {
		String dropIndex = "drop index T_TEST_test001 on T_TEST";
		return dropIndex;
	}

	@Override
	public String buildDropTestTrigger() {
		String dropTrigger = " drop trigger trg_T_TEST";
		return dropTrigger;
	}
	
	@Override
	public RowData getTableIndex(String tableName) {
		RowData rowData = new RowData();
		// SHOW INDEX lists one row per indexed column, grouped by index in seq_in_index order; the
		// primary key is excluded.
		String selectTableIndex = new StringBuilder("show index from `")
				.append(tableName)
				.append("` where key_name<>'PRIMARY'")
				.toString();
		List<RowData> listRowData = getDBResult(selectTableIndex);
		String indexName = "";
		StringBuilder strb = new StringBuilder();
		for (int i = 0; i < listRowData.size(); i++) {
			// seq_in_index 1 starts a new index definition
			if (listRowData.get(i).getColumnValue("seq_in_index").toString().equalsIgnoreCase("1")) {
				// A new index starts, so the previous definition is closed and stored under its
				// name.
				if (strb.length() > 0) {
                    strb.append(")");
                    rowData.addColumnValue(indexName, strb.toString());
                    strb.delete(0,strb.length());
                }
				indexName = listRowData.get(i).getColumnValue("key_name").toString();
				strb.append("create ");
				if (listRowData.get(i).getColumnValue("non_unique").toString().equalsIgnoreCase("0")) {
					strb.append("unique ");
				}
				strb.append(new StringBuilder("index `")
						.append(indexName)
						.append("` on `")
						.append(tableName)
						.append("`(")
						.toString());
			} else {
				strb.append(",");
			}
			// Example: unique index IX_A on columns A and B gives "create unique index `IX_A` on
			// `T`(A ,B )".
			strb.append(new StringBuilder(listRowData.get(i).getColumnValue("column_name").toString()).append(" ")
					.toString());
			// The last row closes the final definition; with no rows the returned RowData is
			// empty.
			if (i == listRowData.size()-1) {
				strb.append(")");
				rowData.addColumnValue(indexName, strb.toString());
				strb.delete(0, strb.length());
			}
		}
		return rowData;
	}

	@Override
	public RowData getTableTrigger(String tableName) {
		RowData rowData = new RowData();
		String schema = "";
		if (!schema.equalsIgnoreCase("")) {
			schema = new StringBuilder(" and event_object_schema='")
				.append(schema)
				.append("'")
				.toString();
		}
		// Each trigger row is rebuilt as "CREATE TRIGGER name TIMING EVENT ON table FOR EACH ROW
		// body", e.g. "CREATE TRIGGER trg BEFORE INSERT ON T FOR EACH ROW begin end", and stored
		// under the trigger name.
		String sql = new StringBuilder("SELECT trigger_name, event_manipulation, action_statement, action_timing")
				.append(" FROM information_schema.TRIGGERS")
				.append(" where event_object_table = '")
				.append(escapeLiteral(tableName))
				.append("'")
				.append(schema)
				.toString();
		List<RowData> listRowData = getDBResult(sql);
		String triggerName = "";
		for (int i = 0; i < listRowData.size(); i++) {
			triggerName = listRowData.get(i).getColumnValue("trigger_name").toString();
			String action_timing = listRowData.get(i).getColumnValue("action_timing").toString();
			String event_manipulation = listRowData.get(i).getColumnValue("event_manipulation").toString();
			String action_statement = listRowData.get(i).getColumnValue("action_statement").toString();
			sql = new StringBuilder("CREATE TRIGGER ").append(triggerName).append(" ")
					.append(action_timing).append(" ")
					.append(event_manipulation).append(" ON ")
					.append(tableName).append(" FOR EACH ROW ")
					.append(action_statement).toString();
			rowData.addColumnValue(triggerName, sql);
		}
		return rowData;
	}

	@Override
	public String buildExistTestIndex() {
		// Lists T_TEST's non-primary indexes, matching the index created by buildCreateTestIndex.
		String selectTableIndex = "show index from `T_TEST` where key_name<>'PRIMARY'";
		return selectTableIndex;
	}

	@Override
	public String buildExistTestTrigger() {
		// No trigger-existence query is provided for MySQL, so callers receive null.
		return null;
	}
	
}
