/*
 * Runs a worker loop that takes one product at a time from ProductFileToConvertCache, unpacks each
 * of its gzip archives next to the archive, converts the extracted file with CreateFile and moves
 * the output into the product's local root. runInner drives each pass and settles the product in
 * the cache afterwards: it removes the product when the result is successful, and otherwise marks
 * it with the error and writes an operation log through DataTransfer. ToConvertInner does the
 * per-file work through unzip and records the file in progress in currentFileInfo, which runInner
 * reads for that log. refreshLastActiveTime is called throughout so the last-active time stays
 * current during long conversions.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.ProductFileToConvertCache;
import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.PrdConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.dataconvert.CreateFile;
import cn.com.selmetix.filesync.client.model.PrdModel;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.model.ToDBProductInfo;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.client.webdatatransfer.DataTransfer;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.server.intf.enums.LogTypes;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;

public class DataFileToConvertThread extends ThreadBase implements IRefreshTime {
	

	/**
	 * Holds the file the failure log in runInner reports: ToConvertInner sets it to each file it
	 * takes up until one fails.
	 */
	private ToDBFileInfo currentFileInfo = null;
	
	public DataFileToConvertThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);

	}
	
	@Override
	protected void runBeforeInner() {

	}
	
	@Override
	protected void runInner() {
		// result is replaced only when ToConvertInner runs; the finally block reads it to choose
		// between removing the product and flagging it with an error.
		OpResult result = new OpResult();
		ToDBProductInfo toDBProductInfo = null;
		ProductInfo pInfo = null;
		
		try {
			// The stop check comes after the 2 s pause, so a stop request raised during the sleep
			// ends the pass before a product is taken.
			innerSleep(2000);
			if (notifyStop) {
				return;
			}
			
			toDBProductInfo = ProductFileToConvertCache.getInstance().getProduct();
			// getProduct returns null when nothing waits for conversion; the 60 s sleep keeps an
			// idle thread from polling every 2 s.
			if(toDBProductInfo == null) {
				logger.info("当前数据已全部转换成功，休眠60s");
				innerSleep(60000);
				return;
			}
			pInfo = toDBProductInfo.getProductInfo();
			List<ToDBFileInfo> fileList = toDBProductInfo.getFileList();
			refreshLastActiveTime();
			if (fileList.size() > 0) {
				logger.info(String.format("开始转换产品%s格式,本次需要处理文件数量：%s", pInfo.getProductName(), fileList.size()));
				result = ToConvertInner(pInfo, fileList);
			}
			else {
				ProductFileToConvertCache.getInstance().setProductError(pInfo.getProductName(), "没有需要做转换处理的文件");
				// Clearing pInfo keeps the finally block away from the cache, so the error set
				// here is neither overwritten nor removed.
				pInfo = null;
			}
		} catch (Exception e) {
			logger.error(getName() + "Exception", e);
			// After an unexpected exception or error the thread waits 30 s before the finally
			// block runs and the next pass starts.
			innerSleep(30000);
		} catch (Error e) {
			logger.error(getName() + "Error", e);
			innerSleep(30000);
		} finally {
			// pInfo is non-null only when a product was taken and had files; an exception thrown
			// after pInfo is set still arrives here with it set.
			if (pInfo != null) {
				if (!result.IsSuccess()) {
					if(currentFileInfo != null){
						// currentFileInfo names the failing file for the operation log; when it is
						// null, only the product-level error is recorded.
						DataTransfer.instance.saveOPLog(currentFileInfo.getProcuctName(),
								currentFileInfo.getDownloadVersion(), currentFileInfo.getFileID(),
								currentFileInfo.getFileRealName(),false,LogTypes.ImportDB,result.getErrorInfo());
					}
					
					ProductFileToConvertCache.getInstance().setProductError(pInfo.getProductName(),result.getErrorInfo());
					logger.error("产品" + pInfo.getProductName() + "格式转换异常:" + result.getErrorInfo());
				}
				else {
					ProductFileToConvertCache.getInstance().removeProduct(pInfo.getProductName());
				}
			}
		}
	}
	
	/**
	 * Converts the files in list order. A missing or empty file is skipped; the first unzip
	 * failure ends the loop early. A conversion failure only records the error and goes on to the
	 * next file, so a later file can be processed even after an earlier one failed.
	 */
	protected OpTResult<String> ToConvertInner(ProductInfo pInfo, List<ToDBFileInfo> fileList) {
		OpTResult<String> result = new OpTResult<String>();
		File sourceZipFile = null;
		OpResult resultOP = null;
		File sourceFile = null;
		try {
			for (ToDBFileInfo tFileInfo : fileList) {
				// Once a conversion error is recorded, currentFileInfo stops advancing, so it
				// keeps pointing at the first file that failed to convert.
				if (result.isSuccess()) {
					currentFileInfo = tFileInfo;
				}
				refreshLastActiveTime();
				logger.error("开始转换文件:" + tFileInfo.getFileFullPath());
				String soureFile = tFileInfo.getFileFullPath();
				sourceZipFile = new File(soureFile);
				if (!sourceZipFile.exists() || sourceZipFile.length() == 0) {
					// A missing or zero-length archive is skipped; the product's later files are
					// still converted.
					continue;
				}
				// unzip extracts into the archive's own directory and returns the full path of the
				// extracted file.
				OpTResult<String> innerResult = unzip(soureFile, sourceZipFile.getParent());
				if (!innerResult.isSuccess()) {
					// Returning here leaves currentFileInfo on this file, so its unzip error
					// becomes the product's error.
					return innerResult;
				}
				CreateFile cFile = new CreateFile(pInfo, innerResult.getResult(), this);
				sourceFile = new File(innerResult.getResult());
				resultOP = cFile.DoConvert();
				refreshLastActiveTime();
				if (resultOP.isSuccess()) {
					// 将转换后的数据文件从临时目录移动到正式目录
					File destFile = new File(cFile.GetDestFileFullPath());
					DataFileDownLoadThread.setDownloadFileAuth(destFile, logger, resultOP);
					
					PrdModel prdModel = PrdConfig.getInstance()
							.getItem(TableInfo.getRootProductName(tFileInfo.getProcuctName()));
					// When no PrdModel is configured for the root product, the converted file
					// stays where CreateFile wrote it.
					if (prdModel != null) {
						// The final location is the product's local root for the plan date read
						// from the converted file; any file already there is deleted first,
						// because FileUtils.moveFile refuses an existing destination.
						File destFile2 = new File(Common.getLocalPath(prdModel.getLocalRoot(cFile.GetPlanDateInFile()))
								+ File.separator + destFile.getName());
						FileUtil.deleteFile(destFile2);
						FileUtil.createDirectory(destFile2.getParent());
						FileUtils.moveFile(destFile, destFile2);
						DataFileDownLoadThread.setDownloadFileAuth(destFile2, logger, resultOP);
					}
					
					
					// 将临时数据压缩包移动至备份目录或删除
					if(ServerConfig.getInstance().getKeepBackFileDays()>0){
						File backUpFile = new File(AppConfig.getInstance().getFileBackDir() + File.separator+tFileInfo.getProcuctName()+File.separator + sourceZipFile.getName());
						FileUtil.createDirectory(backUpFile.getParent());
						FileUtil.deleteFile(backUpFile);
						FileUtils.moveFile(sourceZipFile, backUpFile);
						DataFileDownLoadThread.setDownloadFileAuth(backUpFile, logger, resultOP);
					}else{
						FileUtil.deleteFile(sourceZipFile);
					}
					// The extracted intermediate file is removed after a successful conversion;
					// the finally block also deletes the last one when conversion fails or throws.
					FileUtil.deleteFile(sourceFile);
				}
				else {
					// Only the latest conversion error is kept, because each failure overwrites
					// the previous message.
					result.setErrorInfo(resultOP.getErrorInfo());
				}
			}
			
		} catch (TimeoutException e) {
			result.setErrorInfo("处理文件超时" + Common.getExceptionMsg(e));
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e));
		} finally {
			FileUtil.deleteFile(sourceFile);
		}
		
		return result;
	}
	
	protected OpTResult<String> unzip(String fullFileName, String targetDir) {
		OpTResult<String> result = new OpTResult<String>();
		try {
			File prdfile = new File(fullFileName);
			File dir = new File(targetDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Example: 12#a#b.xml.gz gives 12#a#b.xml. A name without .gz makes lastIndexOf return
			// -1, substring then throws, and the catch turns that into an unzip failure.
			String xmlFileName = prdfile.getName().substring(0, prdfile.getName().lastIndexOf(".gz"));
			FileOperator.gzipDecomPressing(prdfile, targetDir, xmlFileName, this);
			result.setResult(targetDir + File.separator + xmlFileName);
		} catch (Exception ex) {
			result.setErrorInfo("解压文件失败" + Common.getExceptionMsg(ex));
			logger.error("解压文件失败" + Common.getExceptionMsg(ex), ex);
		}

		return result;
	}
	
}
