/*
 * Contract for a client command: execute runs it from named parameters, and two flags tell the
 * caller when to run it.
 */
package cn.com.selmetix.filesync.client.cmd;

import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.util.List;

interface IClientCommand {
	/**
	 * 执行入口
	 */
	OpTResult<String> execute(List<CmdParameter> parameterList);

	/**
	 * 是否在返回响应之后再执行命令
	 */
	Boolean getExecAfterResponse();

	/**
	 * 是否需要在服务端内部指令之后执行
	 */
	Boolean getWantExecuteAfterInner();
}
