/*
 * Contract for collecting disk usage into a MonitorInfoBean.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

public interface GetDiskInfoInt {
	MonitorInfoBean GetDiskInfoBean() throws Exception;

}
