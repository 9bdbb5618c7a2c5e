/*
 * Pairs a field name with the IFieldFormatter applied to that field's value. It can be built empty
 * and filled through setters, or built in one step with both values.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

public class HisDataFieldFormater {
    public HisDataFieldFormater() {

    }

    public HisDataFieldFormater(String fieldName, IFieldFormatter formatter) {
        this.fieldName = fieldName;
        this.formatter = formatter;
    }

    private String fieldName;

    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    private IFieldFormatter formatter;

    public void setFormatter(IFieldFormatter formatter) {
        this.formatter = formatter;
    }

    public IFieldFormatter getFormatter() {
        return this.formatter;
    }
}
