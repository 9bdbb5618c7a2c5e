/*
 * Parses a product parameter of semicolon-separated entries and registers historical product
 * downloads in HisProductCache. An entry with only a name just updates that product's download
 * priority, and a name,number entry is queued with addHisProduct. Before the first name,number
 * entry is queued, the root product's XML definition file under the info directory is deleted and
 * that root product is cancelled, with retries while cancelling fails. Only the last queued entry
 * gets true as the final argument of addHisProduct.
 */
package cn.com.selmetix.filesync.client.cmd;

import cn.com.selmetix.filesync.client.cache.HisProductCache;
import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/**
 * 历史产品下载指令
 */
class GetHisDataCommand implements IClientCommand {
	/**
	 * 执行入口
	 */
	@Override
	public OpTResult<String> execute(List<CmdParameter> parameterList) {
		OpTResult<String> result = new OpTResult<String>();
		String productStr = CommandExecuter.getParaValue(parameterList, "product");
		if (StringHelper.isEmpty(productStr)) {
			result.setErrorInfo("product 参数异常");
			return result;
		}
		String updateType = CommandExecuter.getParaValue(parameterList, "optype");
		// A missing or non-numeric priority is handed to TypeConverter.toInt with 5 as its
		// default.
		int priority = TypeConverter.toInt(CommandExecuter.getParaValue(parameterList, "priority"), 5);
		String[] arr = productStr.split(";");
		// The set drops blank and repeated entries, e.g. "A,100; B ;A,100;" yields {"A,100","B"}.
		HashSet<String> hset = new HashSet<String>();
		for (String item : arr) {
			String trimmed = item.trim();
			if (!StringHelper.isEmpty(trimmed)) {
				hset.add(trimmed);
			}
		}
		if (hset.size() == 0) {
			result.setErrorInfo("product 参数异常");
			return result;
		}
		// Counted first so the loop below can tell which queued entry is the last; entries that
		// split into three or more parts are neither counted nor handled.
		int twoPartCount = 0;
		for (String product : hset) {
			if (product.split(",").length == 2) {
				twoPartCount++;
			}
		}
		int count = 0;
		for (String product : hset) {
			// split drops trailing empty strings, so "A," has one part and only sets a priority.
			String[] parts = product.split(",");
			if (parts.length == 1) {
				// 只有产品名称时，仅设置下载优先级
				HisProductCache.getInstance().setHisProductPriority(parts[0], priority);
			} else if (parts.length == 2) {
				// Only the first two-part entry reached triggers the delete and cancel, and
				// HashSet iteration order decides which entry that is.
				if (count == 0) {
					String rootProduct = TableInfo.getRootProductName(parts[0]);
					// 删除文件定义
					String infoDir = AppConfig.getInstance().getFileInfoDir();
					String productTableStructFilePath = infoDir + File.separator
							+ rootProduct + File.separator + rootProduct + ".xml";
					// The canonical-path check rejects a product name with separators or .. that
					// would resolve outside infoDir, before anything is deleted.
					if (!isInsideDir(infoDir, new File(productTableStructFilePath))) {
						result.setErrorInfo("product 参数异常");
						return result;
					}
					FileUtil.deleteFile(productTableStructFilePath);
					OpResult cancelResult = HisProductCache.getInstance().cancelHisProduct(rootProduct);
					Integer retryCount = 0;
					// 取消失败时等待后重试，最多5次
					while (!cancelResult.isSuccess() && retryCount++ < 5) {
						Common.sleep(10000);
						cancelResult = HisProductCache.getInstance().cancelHisProduct(rootProduct);
					}
					if (!cancelResult.isSuccess()) {
						result.setErrorInfo(cancelResult.getErrorInfo());
						return result;
					}
				}
				count++;
				// Long.parseLong throws NumberFormatException for a non-numeric second part, which
				// propagates out of execute while earlier entries stay queued; the last argument
				// is true only when count reaches twoPartCount.
				HisProductCache.getInstance().addHisProduct(parts[0], updateType, Long.parseLong(parts[1]), priority,
						count == twoPartCount);
			}
		}
		// For "A,100;B" the reply is "OK,记录1个历史产品下载指令", since the name-only entry is not counted.
		result.setResult("OK,记录" + count + "个历史产品下载指令");
		return result;
	}

	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// A separator is appended so a sibling such as INFO2 does not pass as inside INFO; a
			// path equal to the base itself fails.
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
