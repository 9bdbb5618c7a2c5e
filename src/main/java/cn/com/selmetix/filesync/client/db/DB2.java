/*
 * Supplies the DB2 dialect for DBBase. It maps dictionary field types to DB2 column types and JDBC
 * types, and renders column definitions, ALTER/REORG scripts, record-log tables, catalog queries
 * against SYSCAT and test-object DDL. convertToDBField normalizes a field, and getCreateFieldStr
 * renders it. The column size 80000 marks large columns across convertToDBField, getCurTableFields
 * and getCreateFieldStr, where it becomes "(1G)". tbschema, when set, prefixes the RECORD_DB and
 * RECORD_LOG names and truncation targets.
 */
package cn.com.selmetix.filesync.client.db;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.enums.FieldOrignType;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductField;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DB2 extends DBBase{

	public DB2(Connection conn) {
		super(conn,"?");
		// A VALUES statement needs no table, so it can run against any DB2 connection.
		testSQL = "values second(current timestamp)";
	}

	@Override
	public ProductField convertToDBField(ProductField fieldFromDic) {
		String fieldType = fieldFromDic.getFieldType();
		int columnSize = fieldFromDic.getColumnSize();
		// Mutates and returns the same field. For example, STRING of size 5000 becomes CLOB of
		// size 80000, STRING of size 200 becomes VARCHAR of size 200, and DATE or DATETIME become
		// TIMESTAMP. Any unlisted type keeps its name and size.
		if(fieldType.equalsIgnoreCase("STRING"))
		{
			if(columnSize>=4000)
			{
				fieldType = "CLOB";
				columnSize = 80000;
			}
			else
			{
				fieldType = "VARCHAR";
			}
				
		}
		else if (fieldType.equalsIgnoreCase("DECIMAL")) {
			fieldType = "DECIMAL";
		} else if (fieldType.trim().equalsIgnoreCase("DATE")
				|| fieldType.equalsIgnoreCase("DATETIME")) {

			fieldType = "TIMESTAMP";
		} else if (fieldType.trim().equalsIgnoreCase("CLOB")) {
			fieldType = "CLOB";
			columnSize = 80000;
		} else if (fieldType.trim().equalsIgnoreCase("BLOB")) {
			fieldType = "BLOB";
			columnSize = 80000;
		} 
		// OBJECT_ID is forced to be non-null, so getCreateFieldStr later appends NOT NULL to it.
		if(fieldFromDic.getFieldName().equalsIgnoreCase("OBJECT_ID"))
		{
			fieldFromDic.setNull(false);
		}	
		fieldFromDic.setFieldType(fieldType);
		fieldFromDic.setColumnSize(columnSize);
		return fieldFromDic;
	}

	@Override
	public Integer getLocalFieldType(ProductField pField) {
		String fieldType = pField.getFieldType();
		if (fieldType.equalsIgnoreCase("VARCHAR")) {
			// A VARCHAR of size 4001 or more maps to CLOB, while size 4000 stays VARCHAR.
			// TIMESTAMP columns are reported as Types.DATE.
			if (pField.getColumnSize() > 4000) {
				return Types.CLOB;
			} else {
				return Types.VARCHAR;
			}
		} else if (fieldType.equalsIgnoreCase("DECIMAL")) {
			return Types.DECIMAL;
		} else if (fieldType.equalsIgnoreCase("TIMESTAMP")) {
			return Types.DATE;
		}  else if (fieldType.equalsIgnoreCase("CLOB")) {
			return Types.CLOB;
		}  else if (fieldType.equalsIgnoreCase("BLOB")) {
			return Types.BLOB;
		} else {
			return Types.VARCHAR;
		}
	}

	@Override
	public String getCreateFieldStr(ProductField pField) {
		// 只生成单个字段的定义,如 aa DECIMAL(2,3) 或 aa VARCHAR(300) 或 aa CLOB(1G)
		StringBuffer buffer = new StringBuffer(pField.getFieldName());
		String fieldType = pField.getFieldType();
		// A non-null VARCHAR field NAME of size 300 renders as "NAME VARCHAR(300) NOT NULL".
		if (fieldType.equalsIgnoreCase("VARCHAR")) {
			buffer.append(" ").append(fieldType).append("(")
					.append(pField.getColumnSize()).append(")");
		} else if (fieldType.equalsIgnoreCase("DECIMAL")) {
			buffer.append(" ").append(fieldType).append("(")
					.append(pField.getPrecision()).append(",")
					.append(pField.getScale()).append(")");
		}else if(fieldType.equalsIgnoreCase("DATETIME"))
		{
			buffer.append(" ").append("TIMESTAMP");
		}		
		else {
			// A CLOB or BLOB carrying the size 80000 renders as, for example, "DOC CLOB(1G)".
			// Other types in this branch, such as TIMESTAMP, are written bare.
			if (pField.getColumnSize() == 80000) {
				buffer.append(" ").append(fieldType).append("(").append("1G")
						.append(")");
			} else {
				buffer.append(" ").append(fieldType);
			}
		}

		// 强制非空
		if (!pField.getIsNull()) {
			buffer.append(" NOT NULL");
		}
		return buffer.toString();
	}

	@Override
	public boolean isBigColumn(ProductField f) {
		if (f.getFieldType().equalsIgnoreCase("CLOB")||f.getFieldType().equalsIgnoreCase("BLOB")) {
			return true;
		} else
			return false;
	}

	@Override
	public FieldOrignType getFieldOrignType(ProductField f) {
		if (f.getFieldType().equalsIgnoreCase("VARCHAR")) {
			if (f.getIsNvarchar()) {
				return FieldOrignType.NVARCHAR2;
			} else {
				return FieldOrignType.VARCHAR2;
			}
		} else if (f.getFieldType().equalsIgnoreCase("DECIMAL")) {
			return FieldOrignType.NUMBER;
		} else if (f.getFieldType().equalsIgnoreCase("TIMESTAMP")) {
			return FieldOrignType.DATE;
		} else if (f.getFieldType().equalsIgnoreCase("CLOB")) {
			return FieldOrignType.CLOB;
		} else if (f.getFieldType().equalsIgnoreCase("BLOB")) {
			return FieldOrignType.BLOB;
		} else {
			return FieldOrignType.VARCHAR2;
		}
	}

	// 大字段(CLOB/BLOB)的长度统一设为80000
	@Override
	public List<ProductField> getCurTableFields(String table) throws UnsupportedEncodingException, ParseException, SQLException {
		// Resetting large columns to 80000 lets getCreateFieldStr render them as "(1G)", whatever
		// size the base class read.
		List<ProductField> fields= super.getCurTableFields(table);
		for(ProductField productField :fields)
		{
			if(isBigColumn(productField)) {
				productField.setColumnSize(80000);
			}
		}
		return fields;
	}

	@Override
	public List<ProductField> getCanExpandFields(List<ProductField> fieldList) {
		List<ProductField> newList = new ArrayList<ProductField>();
		for (ProductField productField : fieldList) {
			// Only DECIMAL and VARCHAR columns are offered for widening, compared
			// case-insensitively.
			if (productField.getFieldType().equalsIgnoreCase("DECIMAL")||productField.getFieldType().equalsIgnoreCase("VARCHAR")) {
				newList.add(productField);
			}
		}
		return newList;
	}

	@Override
	public int getFieldLength(ProductField pField, Charset charSet, String valueStr) {
		// The length is counted in bytes of the given charset, not in characters. For example, two
		// CJK characters in UTF-8 count as 6. pField is not consulted.
		return valueStr.getBytes(charSet).length;
	}

	@Override
	public List<String> buildExpandFieldsSQL(String realTableName, List<ProductField> extendFields) throws Exception {
			List<String> sqlList = new ArrayList<String>();
			StringBuffer alterTable = new StringBuffer("ALTER TABLE ");
			alterTable.append(realTableName);
			for (int i = 0; i < extendFields.size(); i++) {
				ProductField field = extendFields.get(i);
				boolean isnewfield=false;
				// The definition is rendered before convertToDBField runs. Cutting off the name's
				// length leaves only the type part, so "NAME VARCHAR(500) NOT NULL" becomes
				// "VARCHAR(500) NOT NULL".
				String columnInfo=getCreateFieldStr(field);
				int index=field.getFieldName().length();
				String info=columnInfo.substring(index).trim();
			    // convertToDBField changes field itself, so a STRING of 4000 or more turns into
			    // CLOB here and aborts the whole batch with an SQLException.
			    ProductField newDBField = convertToDBField(field);
				if(newDBField.getFieldType().equalsIgnoreCase("clob"))//若表的字段中存在clob字段 直接抛异常
				{
					throw new SQLException("db2 Field" + getCreateFieldStr(newDBField)
					+ " needs to be expanded as "+ getCreateFieldStr(newDBField));
				}
				// Each field gets an ALTER COLUMN ... SET DATA TYPE statement followed by a REORG
				// TABLE through ADMIN_CMD, because DB2 can leave a table in reorg-pending state
				// after such an alter.
				String altercolumn=alterTable+" ALTER COLUMN "+field.getFieldName()+" SET DATA TYPE "+info;
				sqlList.add(altercolumn);
				String reOrgtableSql = "CALL SYSPROC.ADMIN_CMD('REORG TABLE "+realTableName+"')";
				sqlList.add(reOrgtableSql);
				if(isnewfield)
				{
					String addcolumn=alterTable+" ADD COLUMN "+getCreateFieldStr(field);
					sqlList.add(addcolumn);
					String reOrgtableSql1 = "CALL SYSPROC.ADMIN_CMD('REORG TABLE "+realTableName;
					sqlList.add(reOrgtableSql1);
				}
		}
		return sqlList;
	}

	@Override
	public List<String> buildCreateLogTable() {
         // The statements must run in list order, since both indexes need the table. ID is an
         // identity column, so inserts leave it out.
         ArrayList<String> result = new ArrayList<String>();
         String createTable = " CREATE TABLE RECORD_LOG( ID decimal(30,0) GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1 ), REC_ID VARCHAR(100) NOT NULL, SCHEMANAME VARCHAR(40) NOT NULL, TABLENAME VARCHAR(40) NOT NULL, OPMODE VARCHAR(1) NOT NULL, OPDATE TIMESTAMP NOT NULL,PRIMARY KEY(ID))";
        String createIXtable = " CREATE INDEX RECORD_LOG_TSO ON RECORD_LOG(TABLENAME,SCHEMANAME,OPMODE)";
        String createIXOpdate = " CREATE INDEX RECORD_LOG_OPDATE ON RECORD_LOG(OPDATE)";
        result.add(createTable);
        result.add(createIXtable);
        result.add(createIXOpdate);
		return result;
	}

	@Override
	protected String checkTableEmpty(String table) {
		// FETCH FIRST 1 ROW ONLY makes the emptiness check read at most one row.
		return "SELECT * FROM "+table+" FETCH FIRST 1 ROW ONLY";
	}

	@Override
	public List<String> createColumnCommentsSQL(TableInfo tableEntity) {
		List<String> sql = new ArrayList<String>();
		try{
			// Fields with an empty description are skipped, and single quotes are doubled, so a
			// description It's becomes 'It''s'. On any exception the statements built so far are
			// returned.
			String table = tableEntity.getRealTableName().toUpperCase();
			List<ProductField> fields = tableEntity.getFields();
			for (int i = 0; i < fields.size(); i++) {
				ProductField f = fields.get(i);
				if (!StringHelper.isEmpty(f.getDesc())) {
					String commentsql = "COMMENT ON COLUMN " + table + "."
							+ f.getFieldName() + " IS '" + f.getDesc().replace("'", "''") + "'";
					sql.add(commentsql);
				}
			}
			return sql;
		}catch (Exception ec){
			logger.error(ec);
		}
		return sql;
	}

	@Override
	protected String getIsTableExistSQL(String tablename) {
		// TABNAME is matched exactly as passed, with no schema filter, so a table of that name in
		// any schema counts.
		return "SELECT COUNT(*) TOTALCOUNT FROM SYSCAT.TABLES WHERE TABNAME ='"+tablename+"'";
	}

	@Override
	public boolean isGBKCharSet() throws SQLException {
		return false;
	}

	@Override
	public List<String> buildCreateRecordDBTable() {
		ArrayList<String> result = new ArrayList<String>();
        String createTable = " CREATE TABLE RECORD_DB(ID DECIMAL(30, 0) GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1 ), TableName VARCHAR(100) NOT NULL, FileName VARCHAR(100) NOT NULL, MD5 VARCHAR(50), CreateTime TIMESTAMP NOT NULL, RowCount DECIMAL(30,0), OPDate TIMESTAMP NOT NULL,PRIMARY KEY(ID))";
        result.add(createTable);
        return result;
	}

	@Override
	public String createInsertRecordDBSQL() {
		String tbName = "RECORD_DB";
		// With tbschema "APP" the target becomes APP.RECORD_DB. Five placeholders are bound, and
		// OPDate is filled by the server's current timestamp.
		if(!StringHelper.isEmpty(tbschema))
		{
			tbName = tbschema+"."+tbName;
		}
		return "INSERT INTO "+tbName+"(TableName,FileName,MD5,CreateTime,RowCount,OPDate)VALUES(?,?,?,?,?, current timestamp)";
	}

	@Override
	public String createUpdateRecordLogSQL() {
		String tbName = "RECORD_LOG";
		if(!StringHelper.isEmpty(tbschema))
		{
			tbName = tbschema+"."+tbName;
		}
		return "INSERT INTO "+tbName+"(REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)VALUES(?,?,?,?, current timestamp)";
	}

	@Override
	public String createUpdateRecordLogSQL(String tablename) {
		String tbName = "RECORD_LOG";
		if(!StringHelper.isEmpty(tbschema))
		{
			tbName = tbschema+"."+tbName;
		}
		// One log row is inserted per row of the given table, using its OBJECT_ID. The
		// placeholders bind the schema name, table name and operation mode.
		return "INSERT INTO "+tbName+"(REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)SELECT OBJECT_ID,?,?,?,current timestamp FROM "+ tablename;
	}

	@Override
	public boolean isFiledLengthExceeded(SQLException e) {
		// Only the chained exception is inspected. Error codes -4220 and -302 count as length
		// overflow. If there is no next exception, this returns false.
		SQLException next = e.getNextException();
		if(next != null && (next.getErrorCode() == -4220||next.getErrorCode() == -302))
			return true;
		else
			return false;
	}

	@Override
	protected String getChanageTableName(String oldTableName, String newTableName) {
		return String.format("RENAME TABLE %s TO %s ", oldTableName,newTableName);
	}

	@Override
	protected String getDBSQLVersion() {
		return "SELECT service_level FROM TABLE(sysproc.env_get_inst_info()) as INSTANCEINFO";
	}

	@Override
	public boolean truncateTable(String tableName) throws SQLException {
		if (!StringHelper.isEmpty(tbschema))
			tableName = tbschema+"."+tableName;
		// DB2 requires IMMEDIATE on TRUNCATE TABLE. The result is whatever DBBase.execute returns.
		return execute("truncate table "+tableName+ " IMMEDIATE");
	}

	@Override
	public String buildCreateTestTable() {
		// The test builders all refer to the names T_TEST, T_TEST_test001 and trg_T_TEST, so
		// create, drop and existence queries must stay in step.
		String createTable = "CREATE TABLE T_TEST( S_ID INTEGER, S_NAME VARCHAR(10))";
		return createTable;
	}

	@Override
	public String buildCreateTestIndex() {
		String createIndex = " CREATE INDEX  T_TEST_test001 ON T_TEST(S_ID)";
		return createIndex;
	}

	@Override
	public String buildCreateTestTrigger() {
		String createTrigger = "CREATE TRIGGER trg_T_TEST AFTER UPDATE OF S_ID ON T_TEST REFERENCING OLD AS OLDROW NEW AS NEWROW FOR EACH ROW MODE DB2SQL BEGIN ATOMIC update T_TEST set S_Name='1'; END";
		return createTrigger;
	}

	@Override
	public String buildDropTestIndex() {
		String dropIndex = "drop index T_TEST_test001";
		return dropIndex;
	}

	@Override
	public String buildDropTestTrigger() {
		String dropTrigger = " drop trigger trg_T_TEST";
		return dropTrigger;
	}
	
	@Override
	public RowData getTableIndex(String tableName) {
		RowData rowDate = new RowData();
		// The result maps each index name to a rebuilt CREATE INDEX statement for the table.
		String selectTableIndex = "select * from syscat.indexes where TABNAME='"+tableName+"'";
		List<RowData> listRowData = getDBResult(selectTableIndex);
		String indexName = "";
		StringBuilder strb = new StringBuilder();
		if(listRowData != null){
			for (int i = 0; i < listRowData.size(); i++) {
				indexName = listRowData.get(i).getColumnValue("INDNAME").toString();
				strb.append("create ");
				if (listRowData.get(i).getColumnValue("UNIQUERULE").toString().equalsIgnoreCase("U")) {
					strb.append("unique index \""+indexName+"\" on \""+tableName+"\"(");
				} else {
					strb.append("index \""+indexName+"\" on \""+tableName+"\"(");
				}
				// COLNAMES holds each column prefixed by + (ascending) or - (descending). "+A-B"
				// loses its first sign and becomes "A,B".
				String colNames = listRowData.get(i).getColumnValue("COLNAMES").toString().substring(1, listRowData.get(i).getColumnValue("COLNAMES").toString().length())
										.replace("+", ",").replace("-", ",");
				String[] strColNames = colNames.split(",");
				// With several columns, all are emitted as key columns, each followed by "desc"
				// if that column is descending.
				if (strColNames.length != 1) {
					// signPos steps through the raw text. For "+A-B" it reads '+' at 0 for A, then
					// moves 1+1 to position 2 and reads '-' for B, producing (A,B desc).
					String rawColNames = listRowData.get(i).getColumnValue("COLNAMES").toString();
					int signPos = 0;
					for (int j = 0; j < strColNames.length; j++) {
						if (j > 0) {
							strb.append(",");
						}
						strb.append(strColNames[j]);
						if (rawColNames.charAt(signPos) == '-') {
							strb.append(" desc");
						}
						signPos += strColNames[j].length() + 1;
					}
				} else {
					strb.append(strColNames[0]);
					if (listRowData.get(i).getColumnValue("COLNAMES").toString()
							.contains("-")) {
						strb.append(" desc ");
					}
				}
				strb.append(")");
				rowDate.addColumnValue(indexName,strb.toString());
				// The builder is cleared so the next index starts a fresh statement.
				strb.delete(0, strb.length());
			}
			return rowDate;
		}else{
			return rowDate;
		}
	}

	@Override
	public RowData getTableTrigger(String tableName) {
		RowData rowDate = new RowData();
		String selectTrigger = "select * from syscat.triggers where tabname='"+tableName+"'";
		// Each trigger name maps to the full trigger text stored in the catalog.
		List<RowData> listRowData = getDBResult(selectTrigger);
		String triggerName = "";
		 for (int i = 0; i < listRowData.size(); i++) {
			 triggerName = listRowData.get(i).getColumnValue("TRIGNAME").toString();
			 StringBuilder strb = new StringBuilder();
			 strb.append(listRowData.get(i).getColumnValue("TEXT").toString());
			 rowDate.addColumnValue(triggerName,strb.toString());
		 }
		return rowDate;
	}

	@Override
	public String buildExistTestIndex() {
		String selectTableIndex = "select * from syscat.indexes where TABNAME='T_TEST'";
		return selectTableIndex;
	}

	@Override
	public String buildExistTestTrigger() {
		String selectTrigger = "select * from syscat.triggers where tabname='T_TEST'";
		return selectTrigger;
	}

}
