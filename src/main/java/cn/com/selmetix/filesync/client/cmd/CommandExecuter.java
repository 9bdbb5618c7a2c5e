/*
 * Turns a command text into one of four command objects plus a parameter list, and runs it. Both
 * public entry points go through parse, which first picks the command from the text before the
 * first separator and then splits the rest into name/value pairs. Each call therefore parses the
 * text again and builds a new command object. Parse failures come back as OpTResult error info,
 * not as exceptions.
 */
package cn.com.selmetix.filesync.client.cmd;

import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parses and runs a client command. The text is {@code Name¤key=value¤key=value} (¤ is U+00A4;
 * the server writes ##, which ServerCommandThread turns into ¤). The name is one of GetHisData,
 * RefreshTableStruct, Restart, Stop, with or without the suffix "Command"; names and keys are
 * matched ignoring case.
 */
public class CommandExecuter {
	private static Logger logger = Logger.getLogger(CommandExecuter.class);

	/** 指令分隔符 */
	static final String SEPARATOR = "\u00A4";

	/**
	 * 解析指令，返回是否在返回响应之后再执行命令
	 */
	public static OpTResult<Boolean> getIsResponseAfterResponse(String commandText) {
		OpTResult<Boolean> result = new OpTResult<Boolean>();
		// The parameters are parsed only so that a malformed one fails here too; the list is then
		// dropped.
		OpTResult<IClientCommand> cmdResult = parse(commandText, new ArrayList<CmdParameter>());
		if (!cmdResult.isSuccess()) {
			result.setErrorInfo(cmdResult.getErrorInfo());
			return result;
		}
		// Boolean.TRUE.equals treats a null flag from getExecAfterResponse as false.
		result.setResult(Boolean.TRUE.equals(cmdResult.getResult().getExecAfterResponse()));
		return result;
	}

	/**
	 * 执行指令
	 */
	public static OpTResult<String> executeCmd(int id, String commandText) {
		OpTResult<String> result = new OpTResult<String>();
		List<CmdParameter> parameters = new ArrayList<CmdParameter>();
		// parse fills this list in place, so the same list is then handed to execute.
		OpTResult<IClientCommand> cmdResult = parse(commandText, parameters);
		if (!cmdResult.isSuccess()) {
			result.setErrorInfo(cmdResult.getErrorInfo());
			return result;
		}
		logger.info("执行指令" + id + "：" + cmdResult.getResult().getClass().getSimpleName());
		OpTResult<String> executeResult = cmdResult.getResult().execute(parameters);
		// A command that returns null becomes an error result that carries the command id.
		if (executeResult == null) {
			result.setErrorInfo("指令" + id + "没有返回结果");
			return result;
		}
		return executeResult;
	}

	/**
	 * 获取参数值，参数不存在时返回""
	 */
	public static String getParaValue(List<CmdParameter> parameterList, String name) {
		if (parameterList == null || name == null) {
			return "";
		}
		for (CmdParameter para : parameterList) {
			// Names match ignoring case, and the first match wins when a name repeats: with [a=1,
			// A=2], asking for "a" gives "1".
			if (para != null && name.equalsIgnoreCase(para.getName())) {
				return para.getValue() == null ? "" : para.getValue();
			}
		}
		return "";
	}

	/**
	 * The command, with its parameters added to the list; an error result for an unknown command or a
	 * malformed parameter.
	 */
	private static OpTResult<IClientCommand> parse(String commandText, List<CmdParameter> parameters) {
		// The name is checked before the parameters, so an unknown command with bad parameters
		// reports the unknown name.
		OpTResult<IClientCommand> cmdResult = getCommand(commandText);
		if (!cmdResult.isSuccess()) {
			return cmdResult;
		}
		OpTResult<List<CmdParameter>> paraResult = getParameters(commandText);
		if (!paraResult.isSuccess()) {
			cmdResult.setErrorInfo(paraResult.getErrorInfo());
			return cmdResult;
		}
		parameters.addAll(paraResult.getResult());
		return cmdResult;
	}

	private static OpTResult<IClientCommand> getCommand(String commandText) {
		OpTResult<IClientCommand> result = new OpTResult<IClientCommand>();
		// A null or blank text stops here, and parse calls getParameters only after this succeeds,
		// so getParameters never sees null.
		if (commandText == null || commandText.trim().length() == 0) {
			result.setErrorInfo("指令内容为空");
			return result;
		}
		// The limit of -1 keeps trailing empty pieces, and only piece 0 is the name;
		// "RestartCommand¤" gives the name "RestartCommand" and the key "restart".
		String name = commandText.split(SEPARATOR, -1)[0].trim();
		String key = name.toLowerCase();
		// Only one trailing "command" is cut, so "stop" and "StopCommand" both give StopCommand,
		// while "command" alone leaves an empty, unknown key.
		if (key.endsWith("command")) {
			key = key.substring(0, key.length() - "command".length());
		}
		if (key.equals("gethisdata")) {
			result.setResult(new GetHisDataCommand());
		} else if (key.equals("refreshtablestruct")) {
			result.setResult(new RefreshTableStructCommand());
		} else if (key.equals("restart")) {
			result.setResult(new RestartCommand());
		} else if (key.equals("stop")) {
			result.setResult(new StopCommand());
		} else {
			result.setErrorInfo("未知指令：" + name);
		}
		return result;
	}

	private static OpTResult<List<CmdParameter>> getParameters(String commandText) {
		OpTResult<List<CmdParameter>> result = new OpTResult<List<CmdParameter>>();
		List<CmdParameter> list = new ArrayList<CmdParameter>();
		String[] parts = commandText.split(SEPARATOR, -1);
		// Piece 0 is the name, so parameters start at index 1; empty pieces from doubled or
		// trailing separators are skipped.
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() == 0) {
				continue;
			}
			int index = part.indexOf('=');
			// A piece with no '=' or starting with '=' fails the whole parse; "a=" gives a with an
			// empty value, and "a=b=c" gives value "b=c" because only the first '=' splits.
			if (index <= 0) {
				result.setErrorInfo("指令参数格式错误：" + part);
				return result;
			}
			list.add(new CmdParameter(part.substring(0, index).trim(), part.substring(index + 1).trim()));
		}
		result.setResult(list);
		return result;
	}
}
