/*
 * Calls SystemControl.restart with a reason text and 10 * 1000L, then answers OK;
 * getExecAfterResponse returns true, so the command is flagged to run after the response.
 */
package cn.com.selmetix.filesync.client.cmd;

import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.util.List;

/**
 * 服务重启指令
 * 
 */
class RestartCommand implements IClientCommand {
	/**
	 * 执行入口
	 */
	@Override
	public OpTResult<String> execute(List<CmdParameter> parameterList) {
		OpTResult<String> result = new OpTResult<String>();
		SystemControl.restart("服务端重启指令", 10 * 1000L);
		result.setResult("OK");
		return result;
	}

	public Boolean getWantExecuteAfterInner() {
		return false;
	}

	public Boolean getExecAfterResponse() {
		return true;
	}

}
