/*
 * Contract for checking a database from its connection details, returning a MonitorInfoBean or
 * error info in an OpTResult.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

public interface GetDbInfoInt {
	OpTResult<MonitorInfoBean> GetDbInfoBean(String username,
			String password, String host, String port, String version,
			DBTypes type, String dbname);

}
