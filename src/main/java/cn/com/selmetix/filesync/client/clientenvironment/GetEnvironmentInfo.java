/*
 * General contract for collecting some environment figure into a MonitorInfoBean.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

public interface GetEnvironmentInfo {
	MonitorInfoBean GetInfoBean() throws Exception;
}
