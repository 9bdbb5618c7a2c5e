/*
 * Supplies the SQL Server dialect on top of DBBase. It converts dictionary field types into SQL
 * Server column types, maps those back to JDBC types and origin types, and builds DDL and DML
 * strings for tables, log tables, column comments, renames and test objects. It also reads catalog
 * data such as the collation code page, indexes and trigger text, and turns index rows back into
 * CREATE INDEX statements. A column size of 80000 marks a max-length column throughout:
 * convertToDBField and getCurTableFields set it, getCreateFieldStr renders it as "max", and
 * isBigColumn, getFieldOrignType and getCanExpandFields test for it. convertToDBField must run
 * before getCreateFieldStr, because getCreateFieldStr only recognises SQL Server type names.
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

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class SQLServer extends DBBase {

    /**
     * testSQL is a query with no FROM clause, so it returns one row on any database without
     * needing a table.
     */
    public SQLServer(Connection conn) {
        super(conn, "?");
        testSQL = "SELECT 1 AS TEST";
    }

    /**
     * Rewrites the given field in place and returns the same object, so the caller's field is
     * changed too. Type names are matched ignoring case, and types that are not listed, such as
     * INT, pass through unchanged. Example: STRING with isNvarchar true and size 3000 becomes
     * NVARCHAR with size 80000, which getCreateFieldStr renders as NVARCHAR(max). The same field
     * with isNvarchar false stays at size 3000 and becomes VARCHAR(3000).
     */
    @Override
    public ProductField convertToDBField(ProductField fieldFromDic) {
        String fieldType = fieldFromDic.getFieldType();
        int columnSize = fieldFromDic.getColumnSize();

        if (fieldType.equalsIgnoreCase("STRING")) {
            if (fieldFromDic.getIsNvarchar()) {
                //Unicode字符串
                fieldType = "NVARCHAR";
                // Unicode strings switch to max at 2000 and non-Unicode strings at 4000, matching
                // the cut-offs that getLocalFieldType uses to pick LONGNVARCHAR and LONGVARCHAR.
                if (columnSize >= 2000) {
                    columnSize = 80000;
                }
            } else {
                //非unicode字符串
                fieldType = "VARCHAR";
                if (columnSize >= 4000) {
                    columnSize = 80000;
                }
            }

        } else if (fieldType.equalsIgnoreCase("DECIMAL")) {
            fieldType = "NUMERIC";

        } else if (fieldType.equalsIgnoreCase("DATE") || fieldType.equalsIgnoreCase("DATETIME")) {//增加datetime的兼容
            // DATE and DATETIME both map to one SQL Server type, and the ServerConfig flag decides
            // whether that type is DATETIME or DATETIME2.
            if (ServerConfig.getInstance().getUseSqlServerDatetime()) {
                fieldType = "DATETIME";
            } else {
                fieldType = "DATETIME2";
            }
        } else if (fieldType.equalsIgnoreCase("CLOB")) {
            // CLOB and BLOB always become max columns, whatever size the dictionary gives.
            fieldType = (fieldFromDic.getIsNvarchar()) ? "NVARCHAR" : "VARCHAR";
            columnSize = 80000;
        } else if (fieldType.equalsIgnoreCase("BLOB")) {
            fieldType = "VARBINARY";
            columnSize = 80000;
        }
        fieldFromDic.setColumnSize(columnSize);
        fieldFromDic.setFieldType(fieldType);
        return fieldFromDic;
    }

    /**
     * Maps a SQL Server column type to a java.sql.Types code. Example: VARCHAR of size 5000, or of
     * the max marker 80000, gives LONGVARCHAR, while size 100 gives VARCHAR. DATETIME and
     * DATETIME2 both give Types.DATE, and any type not listed falls back to VARCHAR.
     */
    @Override
    public Integer getLocalFieldType(ProductField pField) {
        String fieldType = pField.getFieldType();
        if (fieldType.equalsIgnoreCase("VARCHAR")) {
            if (pField.getColumnSize() > 4000) {
                return Types.LONGVARCHAR;
            }
            return Types.VARCHAR;
        } else if (fieldType.equalsIgnoreCase("NVARCHAR")) {
            if (pField.getColumnSize() > 2000) {
                return Types.LONGNVARCHAR;
            }
            return Types.NVARCHAR;
        } else if (fieldType.equalsIgnoreCase("NUMERIC")) {
            return Types.DECIMAL;
        } else if (fieldType.equalsIgnoreCase("DATETIME") || fieldType.equalsIgnoreCase("DATETIME2")) {
            return Types.DATE;
        } else if (fieldType.equalsIgnoreCase("VARBINARY")) {
            return Types.LONGVARBINARY;
        }
        return Types.VARCHAR;
    }

    /**
     * Builds a column definition of the form "name TYPE(size) [NOT NULL]". Example: NVARCHAR with
     * size 80000 and isNull false gives "NAME NVARCHAR(max) NOT NULL". NUMERIC with precision 18
     * and scale 2 gives "NAME NUMERIC(18,2)". VARBINARY is always written as max, whatever its
     * size.
     */
    @Override
    public String getCreateFieldStr(ProductField pField) {
        StringBuffer buffer = new StringBuffer(pField.getFieldName());
        String fieldType = pField.getFieldType();

        if (fieldType.equalsIgnoreCase("VARCHAR") ||
                fieldType.equalsIgnoreCase("NVARCHAR")) {
            buffer.append(" ").append(fieldType);
            buffer.append("(").append((pField.getColumnSize() >= 80000 ? "max" : pField.getColumnSize())).append(")");
        } else if (fieldType.equalsIgnoreCase("NUMERIC")) {
            buffer.append(" ").append(fieldType).append("(").append(pField.getPrecision()).append(",")
                    .append(pField.getScale()).append(")");
        } else if (fieldType.equalsIgnoreCase("VARBINARY")) {
            buffer.append(" VARBINARY(max)");
        } else {
            buffer.append(" ").append(fieldType);
        }
        if (!pField.getIsNull()) {
            buffer.append(" NOT NULL");
        }
        return buffer.toString();
    }

    /**
     * True only for VARCHAR, NVARCHAR or VARBINARY at the max marker or above. Every other type
     * returns false, however large its size.
     */
    @Override
    public boolean isBigColumn(ProductField f) {

        if ((f.getColumnSize() >= 80000) && (f.getFieldType().equalsIgnoreCase("VARCHAR") ||
                f.getFieldType().equalsIgnoreCase("NVARCHAR") ||
                f.getFieldType().equalsIgnoreCase("VARBINARY"))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reverse of convertToDBField. Max-size strings report CLOB, and the legacy IMAGE type is
     * still accepted as BLOB alongside VARBINARY.
     */
    @Override
    public FieldOrignType getFieldOrignType(ProductField f) {
        if (f.getFieldType().equalsIgnoreCase("VARCHAR")) {
            if (f.getColumnSize() >= 80000) {
                return FieldOrignType.CLOB;
            }
            return FieldOrignType.VARCHAR2;
        } else if (f.getFieldType().equalsIgnoreCase("NVARCHAR")) {
            if (f.getColumnSize() >= 80000) {
                return FieldOrignType.CLOB;
            }
            return FieldOrignType.NVARCHAR2;
        } else if (f.getFieldType().equalsIgnoreCase("NUMERIC")) {
            return FieldOrignType.NUMBER;
        } else if (f.getFieldType().equalsIgnoreCase("DATETIME") || f.getFieldType().equalsIgnoreCase("DATETIME2")) {
            return FieldOrignType.DATE;
        } else if (f.getFieldType().equalsIgnoreCase("IMAGE") || f.getFieldType().equalsIgnoreCase("VARBINARY")) {
            return FieldOrignType.BLOB;
        } else {
            return FieldOrignType.VARCHAR2;
        }
    }

    /**
     * Post-processes the base-class column list so that legacy TEXT and IMAGE columns look like
     * max VARCHAR and VARBINARY columns. With that rewrite, isBigColumn, getFieldOrignType and
     * getCreateFieldStr treat them the same as max columns created by this class.
     */
    @Override
    public List<ProductField> getCurTableFields(String table) throws UnsupportedEncodingException, ParseException, SQLException {
        List<ProductField> fields = super.getCurTableFields(table);
        for (ProductField productField : fields) {
            if (productField.getFieldType().equalsIgnoreCase("TEXT")) {
                productField.setFieldType("VARCHAR");
                productField.setColumnSize(80000);
            } else if (productField.getFieldType().equalsIgnoreCase("IMAGE")) {
                productField.setFieldType("VARBINARY");
                productField.setColumnSize(80000);
            }
        }
        return fields;
    }

    /**
     * Returns a new list and leaves the input unchanged. NUMERIC fields are always kept. VARCHAR
     * and NVARCHAR fields are kept only below size 4000, so max columns (80000) are never
     * expanded. Every other type is dropped.
     */
    @Override
    public List<ProductField> getCanExpandFields(List<ProductField> fieldList) {
        List<ProductField> newList = new ArrayList<ProductField>();
        for (ProductField productField : fieldList) {
            if (productField.getFieldType().equalsIgnoreCase("NUMERIC") ||
                    ((productField.getFieldType().equalsIgnoreCase("VARCHAR") ||
                            productField.getFieldType().equalsIgnoreCase("NVARCHAR")) &&
                            productField.getColumnSize() < 4000)) {
                newList.add(productField);
            }

        }
        return newList;
    }


    /**
     * NVARCHAR sizes count characters, while other types count bytes in the given charset.
     * Example: a two-character Chinese value measures 2 for NVARCHAR but 4 in a charset that
     * encodes each of those characters in two bytes.
     */
    @Override
    public int getFieldLength(ProductField pField, Charset charSet, String valueStr) {
        if ("NVARCHAR".equalsIgnoreCase(pField.getFieldType())) {
            return valueStr.length();
        }
        return valueStr.getBytes(charSet).length;
    }


    /**
     * Produces one ALTER TABLE ... ALTER COLUMN statement per field, reusing getCreateFieldStr, so
     * the statement also restates nullability. Example: table T with a nullable NVARCHAR(200)
     * field NAME gives "ALTER TABLE T ALTER COLUMN NAME NVARCHAR(200)". An empty field list gives
     * an empty statement list.
     */
    @Override
    public List<String> buildExpandFieldsSQL(String realTableName, List<ProductField> extendFields) throws Exception {
        //判断是对字段扩长，还是新增字段
        List<String> sqlList = new ArrayList<String>();
        StringBuffer alterTable = new StringBuffer("ALTER TABLE ");
        alterTable.append(realTableName);
        for (ProductField field : extendFields) {
            boolean isnewfield = false;
            // The concatenation uses alterTable's current text, so the shared buffer is never
            // changed between fields.
            String altercolumn = alterTable + " ALTER COLUMN " + getCreateFieldStr(field);
            sqlList.add(altercolumn);
            if (isnewfield) {
                String addcolumn = alterTable + " ADD " + getCreateFieldStr(field);
                sqlList.add(addcolumn);
            }
        }


        return sqlList;
    }

    /**
     * Returns three statements that must run in list order, because both indexes refer to the
     * table created by the first one. The table name is unqualified here, while the insert SQL
     * prefixes tbschema when one is set.
     */
    @Override
    public List<String> buildCreateLogTable() {

        ArrayList<String> result = new ArrayList<String>();
        // ID is an identity column, which is why the RECORD_LOG insert statements leave it out of
        // their column lists.
        String createTable = "\tCREATE TABLE RECORD_LOG( "
                + "ID numeric(30, 0) identity(1,1) NOT NULL"
                + ", REC_ID varchar(100) NOT NULL"
                + ", SCHEMANAME varchar(40) NOT NULL"
                + ", TABLENAME varchar(40) NOT NULL"
                + ", OPMODE varchar(1) NOT NULL"
                + ", OPDATE datetime NOT NULL,"
                + "primary key(ID))";

        String createIXtable = " CREATE INDEX  RECORD_LOG_TSO ON RECORD_LOG(TABLENAME,SCHEMANAME,OPMODE)";
        String createIXOpdate = " CREATE INDEX  RECORD_LOG_OPDATE ON RECORD_LOG(OPDATE)";
        result.add(createTable);
        result.add(createIXtable);
        result.add(createIXOpdate);
        return result;
    }

    @Override
    protected String checkTableEmpty(String table) {
        // TOP 1 fetches at most one row, so the check costs the same whatever the table's size.
        return new StringBuilder("SELECT TOP 1 * FROM ").append(table).toString();
    }

    /**
     * 创建字段描述
     */
    @Override
    public List<String> createColumnCommentsSQL(TableInfo tableEntity) {
        // Emits one sp_addextendedproperty call per field that has a non-empty description, and
        // skips fields without one. The schema is fixed to dbo and the table name is upper-cased.
        // Single quotes are doubled so the text stays inside the N'...' literal; for example, it's
        // becomes N'it''s'.
        List<String> sql=new ArrayList<String>();
        String table = tableEntity.getRealTableName().toUpperCase();
        List<ProductField> fields = tableEntity.getFields();
        for (int i = 0; i < fields.size(); i++) {
            ProductField field = fields.get(i);
            String desc = field.getDesc();
            if(!StringHelper.isEmpty(desc)){
                sql.add(new StringBuilder("EXEC sys.sp_addextendedproperty ")
                        .append("@name=N'MS_Description', ")
                        .append("@value=N'").append(desc.replace("'", "''")).append("' ").append(",")
                        .append("@level0type=N'SCHEMA', @level0name=N'dbo', ")
                        .append("@level1type=N'TABLE', @level1name=N'").append(table).append("', ")
                        .append("@level2type=N'COLUMN', @level2name=N'").append(field.getFieldName()).append("' ")
                        .toString());
            }
        }

        return sql;
    }

    /**
     * 验证表是否存在
     */
    @Override
    protected String getIsTableExistSQL(String tablename) {
        // object_id returns NULL for an unknown name, so the count is 0 when no table matches and
        // 1 when it exists. The IsTable check excludes views and other objects with the same name.
        return new StringBuilder("SELECT count(1) cc FROM sysobjects WHERE ID = object_id('")
                .append(tablename).append("') AND OBJECTPROPERTY(ID, 'IsTable') = 1").toString();
    }

    /**
     * SQLServer判断数据库字符集
     */
    @Override
    public boolean isGBKCharSet() throws SQLException {
        // Works in three steps: the database name from DBConfigInfo gives the collation, the
        // collation gives the code page, and the result is true only if "936" appears among the
        // returned strings. If the first query returns no row, collationResult.get(0) throws
        // IndexOutOfBoundsException, which is not caught as an SQLException.
        List<String> charSetResult = new ArrayList<String>();
        List<String> collationResult = new ArrayList<String>();
        //1.获取数据库名称
        String dbName = DBConfigInfo.getInstance().getDBName();
        //2.根据数据库名称获取排序规则
        String SQLServerCollationCheckSQL = new StringBuilder("select convert(nvarchar(200),DATABASEPROPERTYEX('")
                .append(dbName).append("','Collation'))").toString();
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.createStatement();
            rs = statement.executeQuery(SQLServerCollationCheckSQL);
            while (rs.next()) {
                for (int i = 1; i <= (rs.getMetaData().getColumnCount()); i++) {
                    collationResult.add(rs.getString(i));
                }
            }
            //3.根据排序规则获取代码页
            String SQLServerCodePageCheckSQL = new StringBuilder("SELECT  convert(nvarchar(200),COLLATIONPROPERTY('")
                    .append(collationResult.get(0)).append("', 'CodePage'))")
                    .toString();
            // The same Statement runs the second query, and rs is reassigned to the new result
            // set.
            rs = statement.executeQuery(SQLServerCodePageCheckSQL);
            while (rs.next()) {
                for (int i = 1; i <= (rs.getMetaData().getColumnCount()); i++) {
                    charSetResult.add(rs.getString(i));
                }
            }
        } catch (SQLException e) {
            // The exception is rewrapped with a message from Common.getExceptionMsg, and the
            // original is kept as its cause.
            throw new SQLException(Common.getExceptionMsg(e), e);
        } finally {
            close(statement);
            close(rs);
        }
        // This is an exact string match against each value returned by the code-page query.
        if (charSetResult.contains("936")) {
            return true;
        }
        return false;
    }

    /**
     * 创建记录表sql
     */
    @Override
    public List<String> buildCreateRecordDBTable() {
        // RowCount is bracketed because ROWCOUNT is a T-SQL keyword. The insert statement in
        // createInsertRecordDBSQL brackets it the same way.
        ArrayList<String> result = new ArrayList<String>();
        String createTable = " CREATE TABLE RECORD_DB(ID Numeric(30, 0) identity(1,1) NOT NULL"
                + ", TableName [varchar](100) NOT NULL"
                + ", FileName [varchar](100) NOT NULL"
                + ", MD5 [varchar](40)"
                + ", CreateTime [datetime] NOT NULL"
                + ", [RowCount] [Numeric](30,0)"
                + ", OPDate [datetime] NOT NULL"
                + ", primary key(ID))";
        result.add(createTable);
        return result;
    }

    @Override
    public String createInsertRecordDBSQL() {
        // The tbschema prefix is added only when it is non-empty; for example, dbo gives
        // dbo.RECORD_DB. There are five placeholders, for TableName, FileName, MD5, CreateTime and
        // RowCount, and OPDate is filled from the server clock by getdate().
        String tbName = "RECORD_DB";
        if (!StringHelper.isEmpty(tbschema)) {
            tbName = new StringBuilder(tbschema).append(".").append(tbName).toString();
        }

        return new StringBuilder("INSERT INTO ").append(tbName)
                .append("(TableName,FileName,MD5,CreateTime, [RowCount], OPDate)VALUES(?,?,?,?,?,getdate())").toString();
    }

    @Override
    public String createUpdateRecordLogSQL() {
        // Four placeholders bind REC_ID, SCHEMANAME, TABLENAME and OPMODE, in that order.
        String tbName = "RECORD_LOG";
        if (!StringHelper.isEmpty(tbschema)) {
            tbName = new StringBuilder(tbschema).append(".").append(tbName).toString();
        }

        return new StringBuilder("INSERT INTO ").append(tbName)
                .append("(REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)VALUES(?,?,?,?,getdate())").toString();
    }

    @Override
    public String createUpdateRecordLogSQL(String tablename) {
        // Inserts one log row per row of the given table, copying its OBJECT_ID column into
        // REC_ID. Only three placeholders remain, for the schema, table name and mode.
        String tbName = "RECORD_LOG";
        if (!StringHelper.isEmpty(tbschema)) {
            tbName = new StringBuilder(tbschema).append(".").append(tbName).toString();
        }

        return new StringBuilder("INSERT INTO ").append(tbName)
                .append("(REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE)SELECT OBJECT_ID,?,?,?,getdate() FROM ").append(tablename).toString();
    }

    /**
     * 判断是否是字段超长异常
     */
    @Override
    public boolean isFiledLengthExceeded(SQLException e) {
        // Only the vendor error code is checked, not SQLState. These two codes count as a length
        // overflow, and any other error returns false.
        int errCode = e.getErrorCode();
        if (errCode == 8152 || errCode == 8115) {
            return true;
        }
        return false;
    }

    /**
     * 改表名操作
     */
    @Override
    protected String getChanageTableName(String oldTableName, String newTableName) {
        // The stored procedure is called without EXEC, which T-SQL accepts only when the call is
        // the first statement of its batch.
        return String.format("sp_rename '%s','%s'", oldTableName, newTableName);
    }

    /**
     * 数据库版本信息SQL
     */
    @Override
    protected String getDBSQLVersion() {
        // @@VERSION returns a single row holding the server's version text.
        return "select @@VERSION";
    }


    @Override
    public String buildCreateTestTable() {
        // T_TEST is the target of the other test builders, so the table, index and trigger names
        // must stay the same across all of them.
        String createTable = "\tCREATE TABLE T_TEST( "
                + "S_ID INT"
                + ", S_NAME "
                + "VARCHAR(10))";
        return createTable;
    }


    @Override
    public String buildCreateTestIndex() {
        String createIndex = " CREATE INDEX  T_TEST_test001 ON T_TEST(S_ID)";
        return createIndex;
    }


    @Override
    public String buildCreateTestTrigger() {
        String createTrigger = "create trigger trg_T_TEST on T_TEST for insert as select 1";
        return createTrigger;
    }


    @Override
    public String buildDropTestIndex() {
        // The table.index form names T_TEST_test001 from buildCreateTestIndex.
        String dropIndex = "drop index T_TEST.T_TEST_test001";
        return dropIndex;
    }


    @Override
    public String buildDropTestTrigger() {
        // The name must match the trigger created in buildCreateTestTrigger.
        String dropTrigger = " drop trigger trg_T_TEST";
        return dropTrigger;
    }


    @Override
    public RowData getTableIndex(String tableName) {
        // One row per index column, excluding primary keys and disabled indexes. The ORDER BY
        // keeps each index's rows together, with index_column_id 1 first, and the loop below
        // relies on that order.
        String selectTableIndex = new StringBuilder("select b.index_column_id,OBJECT_NAME(a.object_id) tbname,a.name indexname,a.is_unique,b.key_ordinal,b.partition_ordinal,b.is_descending_key,b.is_included_column,col.name columnname")
                .append(" from sys.indexes a, sys.index_columns b, sys.columns col")
                .append(" where a.object_id = object_id('").append(tableName).append("')")
                .append(" and a.is_disabled = 0")
                .append(" and a.is_primary_key = 0")
                .append(" and a.name not like '_WA_Sys_%'")
                .append(" and a.object_id = b.object_id")
                .append(" and a.index_id = b.index_id")
                .append(" and a.object_id = col.object_id")
                .append(" and b.column_id = col.column_id")
                .append(" order by a.name, b.index_column_id").toString();
        List<RowData> listRowData = getDBResult(selectTableIndex);
        RowData rowDate = new RowData();
        String indexName = "";
        StringBuilder strb = new StringBuilder();
        Boolean hasIncludeBegin = false;
        // A null result and a normal result both return the same RowData, which is empty when
        // nothing was found.
        if(listRowData != null)
        {
            for(int i = 0;i < listRowData.size(); i++)
            {
                // A row with index_column_id 1 starts a new index. Example: a unique index IX_A
                // with key A, key B descending and included column C produces "create unique index
                // [IX_A] on [T](A ,B desc ) include (C )".
                if(listRowData.get(i).getColumnValue("index_column_id").toString().equalsIgnoreCase("1"))
                {
                	// Before the new header is written, the previous index's DDL is closed and
                	// stored under its name.
                	if(strb.length() > 0){
                		strb.append(")");
                		rowDate.addColumnValue(indexName, strb.toString());
                		strb.delete(0, strb.length());
                	}
                	
                	// The include flag is reset so that each index opens its own include list.
                	hasIncludeBegin = false;
                    indexName = listRowData.get(i).getColumnValue("indexname").toString();
                    strb.append("create ");
                    if(listRowData.get(i).getColumnValue("is_unique").toString().equalsIgnoreCase("1"))
                    {
                        strb.append("unique ");
                    }
                    strb.append(new StringBuilder("index [").append(indexName).append("] on [").append(tableName).append("](").toString());//create index indexname on tablename(
                }
                else if(listRowData.get(i).getColumnValue("is_included_column").toString().equalsIgnoreCase("1")){
                	if(hasIncludeBegin){
                		strb.append(",");
                	}else {
                		hasIncludeBegin = true;
                		strb.append(") include (");
					}                	
                }
                else if(listRowData.get(i).getColumnValue("key_ordinal").toString().equalsIgnoreCase("0"))
                {
                	// Rows that are neither key columns nor included columns add nothing to the
                	// DDL.
                	continue;
                }
                else
                {
                    strb.append(",");
                }

                // indexName stays empty until the first header row, so no column is appended to an
                // index that has no CREATE prefix.
                if(!indexName.isEmpty())//索引内容
                {
                    strb.append(new StringBuilder(listRowData.get(i).getColumnValue("columnname").toString()).append(" ").toString());
                    if(listRowData.get(i).getColumnValue("is_descending_key").toString().equalsIgnoreCase("1"))
                    {
                        strb.append("desc ");
                    }
                    // The last row has no following header to flush it, so the final index is
                    // closed and stored here.
                    if(i == listRowData.size() - 1)
                    {
                        strb.append(")");
                        rowDate.addColumnValue(indexName, strb.toString());
                        strb.delete(0, strb.length());
                    }

                }

            }


            return rowDate;
        }
        else
        {
            return rowDate;
        }
    }


    @Override
    public RowData getTableTrigger(String tableName) {
    	
        // Lists only enabled triggers whose parent object has exactly this name.
        String selectTrigger =  new StringBuilder("select name from sys.triggers where object_name(parent_id) = '")
        		.append(tableName).append("' and is_disabled=0").toString(); 
        RowData rowDate = new RowData();
        List<RowData> listRowData = getDBResult(selectTrigger);
        String triggerName = "";
        for(int i = 0;i < listRowData.size(); i++)
        {
            triggerName = listRowData.get(i).getColumnValue("name").toString();
            // sp_helptext returns a trigger definition split across rows of the Text column.
            // Joining them in order rebuilds the full source, and triggers that return no rows are
            // left out of the result.
            List<RowData> listContent = getDBResult(new StringBuilder("sp_helptext '").append(triggerName).append("'").toString());
            if(listContent.size() != 0)
            {
            	StringBuilder strb = new StringBuilder();
            	for(int j = 0;j < listContent.size(); j++){
            		strb.append(listContent.get(j).getColumnValue("Text").toString());
            	}
                rowDate.addColumnValue(triggerName, strb.toString());

            }
        }
        return rowDate;
    }

    @Override
    public String buildExistTestIndex() {
        // This is the same catalog query as in getTableIndex, fixed to T_TEST, so it can confirm
        // that the test index exists.
        String selectTableIndex = "select b.index_column_id,OBJECT_NAME(a.object_id) tbname,a.name indexname,a.is_unique,b.key_ordinal,b.partition_ordinal,b.is_descending_key,b.is_included_column,col.name columnname" +
                " from sys.indexes a, sys.index_columns b, sys.columns col" +
                " where a.object_id = object_id('T_TEST')" +
                " and a.is_disabled = 0" +
                " and a.is_primary_key = 0" +
                " and a.name not like '_WA_Sys_%'" +
                " and a.object_id = b.object_id" +
                " and a.index_id = b.index_id" +
                " and a.object_id = col.object_id" +
                " and b.column_id = col.column_id" +
                " order by a.name, b.index_column_id";
        return selectTableIndex;
    }
    
    
    @Override
    public String buildExistTestTrigger() {
        // Uses the same filter as getTableTrigger, applied to T_TEST, to confirm that the test
        // trigger exists and is enabled.
        String selectTrigger = "select name from sys.triggers where object_name(parent_id) = 'T_TEST' and is_disabled=0";
        return selectTrigger;
    }
}
