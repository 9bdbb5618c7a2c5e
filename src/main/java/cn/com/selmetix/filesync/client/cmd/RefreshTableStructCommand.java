/*
 * Handles a table structure refresh: the tablename parameter is reduced to its root product name,
 * that product's XML definition file under the info directory is deleted if present, and a new
 * TableInfo then validates the same path, whose outcome becomes the command result. Names that
 * resolve outside the info directory are rejected before anything is deleted.
 */
package cn.com.selmetix.filesync.client.cmd;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RefreshTableStructCommand implements IClientCommand {
	/**
	 * 执行入口
	 */
	@Override
	public OpTResult<String> execute(List<CmdParameter> parameterList) {
		OpTResult<String> result = new OpTResult<String>();
		String tablename = CommandExecuter.getParaValue(parameterList, "tablename");
		if (StringHelper.isEmpty(tablename)) {
			result.setErrorInfo("tablename 参数异常");
			return result;
		}
		OpResult resultInnerOpResult = checkTableStruct(tablename);
		if (!resultInnerOpResult.isSuccess()) {
			// The error text and exception from validation are passed through unchanged.
			result.setErrorInfo(resultInnerOpResult.getErrorInfo(), resultInnerOpResult.getException());
		} else {
			result.setResult("OK");
		}
		return result;
	}

	private OpResult checkTableStruct(String productName) {
		productName = TableInfo.getRootProductName(productName);
		String infoDir = AppConfig.getInstance().getFileInfoDir();
		String filepath = infoDir + File.separator + productName + File.separator
				+ productName + ".xml";
		File file = new File(filepath);
		// The canonical-path check stops a name containing separators or .. from deleting a file
		// outside infoDir.
		if (!isInsideDir(infoDir, file)) {
			OpResult invalid = new OpResult();
			invalid.setErrorInfo("tablename 参数异常");
			return invalid;
		}
		if (file.exists()) {
			// The return value of delete is ignored, so validation proceeds even if the file could
			// not be removed.
			file.delete();
		}
		return new TableInfo(productName, false).validateTableXML(file);
	}

	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// A separator is appended so a sibling such as INFO2 does not pass as inside INFO; a
			// path equal to the base fails.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public Boolean getWantExecuteAfterInner() {
		return false;
	}

	public Boolean getExecAfterResponse() {
		return false;
	}
}
