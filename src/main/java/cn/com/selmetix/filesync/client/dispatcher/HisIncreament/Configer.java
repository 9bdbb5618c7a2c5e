/*
 * Static buffer sizes for the history compare files; init sizes the index-item capacity from the
 * JVM's maximum heap and never sets it below 20000.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

public class Configer {
	static public void init() {
		Runtime rt = Runtime.getRuntime();
		long allMem = rt.maxMemory();
		// 预留150M内存，其余按每项约1800字节计算缓存容量
		long min = 150 * 1024 * 1024;
		long capacity = allMem - min;
		if (capacity > 0) {
			int f = (int)(capacity / 1800);
			// E.g. with a 1 GiB heap: (1073741824 - 157286400) / 1800 = 509141, which rounds down
			// to 509000.
			f = f - (f % 1000);
			Configer.indexItemBufferCapacity = f;
		} else {
			Configer.indexItemBufferCapacity = 10000;
		}
		
		if (indexItemBufferCapacity < 20000) {
			indexItemBufferCapacity = 20000;
		}
	}
	
	static public int indexItemBufferCapacity = 100000;
	
	
	static public int indexFileBufferWriteSize = 2 * 1024 * 1024;
	
	static public int indexFileBufferReadSize = 2 * 1024 * 1024;
	
	static public int contentFileBufferWriteSize = 2 * 1024 * 1024;
}
