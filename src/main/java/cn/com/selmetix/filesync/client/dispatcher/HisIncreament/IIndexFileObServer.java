/*
 * Callback given each new index file's name and row count.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

public interface IIndexFileObServer {
	public void onFileAdded(String fileName,int lineCount);
}
