/*
 * Callback that reports its outcome as a boolean and takes no arguments.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

public interface ISaveHandler {
	public boolean save();
}
