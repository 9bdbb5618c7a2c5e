/*
 * Contract for collecting CPU figures into a MonitorInfoBean.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

public interface GetCpuInfoInt {
	MonitorInfoBean GetCpuInfoBean() throws Exception;
}
