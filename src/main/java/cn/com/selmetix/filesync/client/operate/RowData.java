/*
 * Holds one table row as a map from upper-cased column name to string value; the map is created on
 * the first add and dropped by clear. Every lookup upper-cases the name, so reads are
 * case-insensitive.
 */
package cn.com.selmetix.filesync.client.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个表一行的数据对象，包含当前表一行的所有字段值信息
 */
public class RowData {

    /**
     * Null until the first addColumnValue and again after clear.
     */
    HashMap<String, String> cols;

    public void clear() {
        if (cols != null) {
            cols.clear();
            cols = null;
        }
    }

    /**
     * 获取一个字段值
     *
     * @param name
     * @return
     */
    public String getColumnValue(String name) {
        if (cols != null && cols.size() > 0) {
            return cols.get(name.toUpperCase());
        }
        return null;
    }

    /**
     * Needs at least one addColumnValue since the last clear; values come in HashMap order, not
     * the order they were added.
     */
    public List<String> getAllColumnValue() {
        List<String> listString = new ArrayList<String>();
        for (Map.Entry<String, String> entry : cols.entrySet()) {
            listString.add(entry.getValue());
        }
        return listString;
    }

    /**
     * 获取当前的字段值
     *
     * @return
     */
    public HashMap<String, String> getColumns() {
        // Returns the live map, or null when no value has been added.
        return cols;
    }

    /**
     * 增加一个字段值
     *
     * @param colName
     * @param value
     */
    public void addColumnValue(String colName, String value) {
        colName = colName.toUpperCase();
        if (cols == null) {
            cols = new HashMap<String, String>();
        }
        cols.put(colName, value);
    }

    /**
     * 检查指定的字段是否有数据
     *
     * @param colName
     * @return
     */
    public boolean isColumnEmpty(String colName) {
        String value = getColumnValue(colName);
        // A missing column and an empty string both count as empty.
        if (value == null || value.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 是否包含指定的列名称
     *
     * @param colName
     * @return
     */
    public boolean containsColumn(String colName) {
        colName = colName.toUpperCase();
        if (cols == null) {
            return false;
        }
        return cols.containsKey(colName);
    }

    /**
     * 返回数据表的关键字字段(OBJECT_ID)值
     *
     * @return
     */
    public String getPrimaryKeyValue() {
        return getColumnValue("OBJECT_ID");
    }

}
