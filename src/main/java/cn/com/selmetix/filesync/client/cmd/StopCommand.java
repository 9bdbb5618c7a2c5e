/*
 * Stops the service by creating a daemon/exit marker file relative to the working directory and
 * then making the same SystemControl.restart call as the restart command.
 */
package cn.com.selmetix.filesync.client.cmd;

import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.List;

/**
 * 服务停止指令
 * 
 */
class StopCommand implements IClientCommand {
	/**
	 * 执行入口
	 */
	@Override
	public OpTResult<String> execute(List<CmdParameter> parameterList) {
		OpTResult<String> result = new OpTResult<String>();
		File exitFlagFile = new File("daemon" + File.separator + "exit");
		if (!exitFlagFile.exists()) {
			// Any failure to create the marker, such as a missing daemon directory, is swallowed
			// and the restart is still requested.
			try {
				exitFlagFile.createNewFile();
			} catch (Exception e) {
			}
		}
		SystemControl.restart("服务端退出指令", 10 * 1000L);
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
