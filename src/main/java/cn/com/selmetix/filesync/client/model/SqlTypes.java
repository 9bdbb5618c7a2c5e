/*
 * Provides a static lookup from JDBC type names to their java.sql.Types codes, filled once when
 * the class loads. The keys are the uppercase constant names and the lookup is case-sensitive, so
 * "varchar" must be uppercased first, or get returns null. The maps are public, static and
 * mutable, so any change made by one caller is seen by all others.
 */
package cn.com.selmetix.filesync.client.model;

import java.sql.Types;
import java.util.TreeMap;

public class SqlTypes {
    
    /**
     * Because the map is a TreeMap, iteration returns the names in alphabetical order, from ARRAY
     * to VARCHAR, not in the order they are inserted below.
     */
    public static TreeMap<String, Integer> sqlType = new TreeMap<String, Integer>();
    public static TreeMap<String, Integer> oracleType;
    public static TreeMap<String, Integer> sqlServerType;
    public static TreeMap<String, Integer> db2Type;
    
    static{
        // Each key has the same spelling as its java.sql.Types constant. Vendor names such as
        // VARCHAR2 or NUMBER, which Field.toString recognises, have no entry here and return null.
        sqlType.put("BIT",           Types.BIT);
        sqlType.put("TINYINT",       Types.TINYINT);
        sqlType.put("SMALLINT",      Types.SMALLINT);
        sqlType.put("INTEGER",       Types.INTEGER);
        sqlType.put("BIGINT",        Types.BIGINT);
        
        sqlType.put("FLOAT",         Types.FLOAT);
        sqlType.put("REAL",          Types.REAL);
        sqlType.put("DOUBLE",        Types.DOUBLE);
        
        sqlType.put("NUMERIC",       Types.NUMERIC);
        sqlType.put("DECIMAL",       Types.DECIMAL);
        
        sqlType.put("CHAR",          Types.CHAR);
        sqlType.put("VARCHAR",       Types.VARCHAR);
        sqlType.put("LONGVARCHAR",   Types.LONGVARCHAR);
        
        sqlType.put("DATE",          Types.DATE);
        sqlType.put("TIME",          Types.TIME);
        sqlType.put("TIMESTAMP",     Types.TIMESTAMP);
        
        sqlType.put("BINARY",        Types.BINARY);
        sqlType.put("VARBINARY",     Types.VARBINARY);
        sqlType.put("LONGVARBINARY", Types.LONGVARBINARY);
        
        sqlType.put("NULL",          Types.NULL);
        sqlType.put("OTHER",         Types.OTHER);
        sqlType.put("JAVA_OBJECT",   Types.JAVA_OBJECT);
        sqlType.put("DISTINCT",      Types.DISTINCT);
        sqlType.put("STRUCT",        Types.STRUCT);
        sqlType.put("ARRAY",         Types.ARRAY);
        sqlType.put("BLOB",          Types.BLOB);
        sqlType.put("CLOB",          Types.CLOB);
        sqlType.put("REF",           Types.REF);
        
        // DATALINK, BOOLEAN and the entries below need a java.sql.Types class that defines these
        // constants, or this class will not compile.
        sqlType.put("DATALINK",      Types.DATALINK);
        sqlType.put("BOOLEAN",       Types.BOOLEAN);
        
        sqlType.put("ROWID",         Types.ROWID);
        sqlType.put("NCHAR",         Types.NCHAR);
        sqlType.put("NVARCHAR",      Types.NVARCHAR);
        sqlType.put("LONGNVARCHAR",  Types.LONGNVARCHAR);
        sqlType.put("NCLOB",         Types.NCLOB);
        sqlType.put("SQLXML",        Types.SQLXML);
    }
}
