/*
 * Contract for collecting memory figures into a MonitorInfoBean.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

public interface GetMemoryInfoInt {
	MonitorInfoBean GetMemoryInfoBean() throws Exception;
}
