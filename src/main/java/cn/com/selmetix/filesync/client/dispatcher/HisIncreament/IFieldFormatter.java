/*
 * Turns one field value into another; may throw any exception.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

public interface IFieldFormatter {
    String format(String oldValue) throws Exception;
}
