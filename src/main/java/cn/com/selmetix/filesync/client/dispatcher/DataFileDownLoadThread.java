/*
 * Runs a polling thread that takes the next pending product file from ProductFileInfoCache,
 * downloads it to a local path, checks its size and MD5, then moves it into place and may unpack
 * it. runInner handles one file per cycle. downLoadFile repeats downLoadFileInner, which runs a
 * MyDownLoadTask on its own executor and watches the task's last-active time, giving up after 120
 * seconds without progress. The task first refreshes the product's table XML. It then reuses a
 * matching existing file, or downloads to a ".tmp" path next to the target before renaming and
 * unzipping. The static _clearInfoMap, shared by all instances, records the day each directory's
 * stale temporary files were last swept.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.ProductFileInfoCache;
import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.PrdConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.model.PrdModel;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.client.webdatatransfer.DataTransfer;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.server.intf.enums.LogTypes;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 下载数据文件
 *
 */
public class DataFileDownLoadThread extends ThreadBase {
    /**
     * Accepts only names ending in ".tmp", ignoring case, so clearExpireTmpFiles considers just
     * temporary download files and leaves finished files and folders alone.
     */
    class MyFilenameFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            if (name.toLowerCase().endsWith(".tmp")) {
                return true;
            }
            return false;
        }
    }

    /**
     * One attempt to fetch and finalise a single file, run on a pool thread while the dispatcher
     * thread waits on its Future. The task passes itself as an IRefreshTime to the MD5, download
     * and gunzip helpers, and downLoadFileInner reads getLastActiveTime to decide whether the task
     * has stalled.
     */
    class MyDownLoadTask implements Callable<OpResult>, IRefreshTime {
        private Logger logger = Logger.getLogger(MyDownLoadTask.class);

        /**
         * Set at construction, so a freshly submitted task counts as active until its first
         * refresh.
         */
        private Date lastActiveTime = new Date();

        public Date getLastActiveTime() {
            return this.lastActiveTime;
        }

        public void refreshLastActiveTime() {
            this.lastActiveTime = new Date();
        }

        private ProductFileInfo fileInfo;
        /**
         * When true, standard products are stored under the "-H" history directory (see
         * GetStandardProductFileDir); runInner always passes false.
         */
        private boolean isHisdata = false;

        public MyDownLoadTask(ProductFileInfo fileInfo, boolean iisHisdata) {
            this.fileInfo = fileInfo;
            this.isHisdata = iisHisdata;
        }

        @Override
        public OpResult call() {
            OpResult result = new OpResult();
            try {
                // Runs before anything else, so the table XML is checked even when the file is
                // already present locally; failures there are only logged and never stop the
                // download.
                this.checkTableStruct();

                boolean isStandardProduct = isStandardProduct(fileInfo);
                String fileFullPath = getFilePathName(fileInfo, isStandardProduct, this.isHisdata);

                // 文件已存在，且md5值一致，表示已下载
                File cFile = new File(fileFullPath);
                // A final file with the expected MD5 is only re-processed by
                // unzipFileAfterDownload (permissions, optional unpack) and not downloaded again;
                // a file with any other MD5 is deleted and fetched anew.
                if (cFile.exists()) {
                    String localmd5 = FileOperator.getFileMD5(fileFullPath, this);
                    if (fileInfo.getMd5().equals(localmd5)) {
                        result = this.unzipFileAfterDownload(cFile, isStandardProduct);
                        if (!result.isSuccess()) {
                            return result;
                        }

                        return result;
                    }
                    
                    FileUtil.deleteFile(cFile);
                }

                // 文件未下载或下载未完成
                this.clearExpireTmpFiles(cFile.getParent());// 清理产品目录下的过期临时文件

                // The temp name appends the file ID and ".tmp" to the full target path. For
                // example, target "/data/P/7#3#a.gz" with ID 7 becomes "/data/P/7#3#a.gz7.tmp", in
                // the same directory, where MyFilenameFilter will find it for later cleanup.
                String fileFullPathTmp = fileFullPath + fileInfo.getFileID() + ".tmp";
                // Starts the size-retry counter at 0; the helper may call itself up to three more
                // times on a size mismatch.
                result = downLoadretryWhenFileSizeException(fileFullPathTmp, 0);
                if (!result.isSuccess()) {
                    return result;
                }

                // md5校验
                String localmd5 = FileOperator.getFileMD5(fileFullPathTmp, this);
                // Only an MD5 match promotes the temp file. On a mismatch the temp file is
                // deleted, so the next attempt from downLoadFile does not find the bad data at
                // that path.
                if (fileInfo.getMd5().equals(localmd5)) {
                    MessageInfoProxy.SysINFO(String.format(Messages.getString("ProductWorker.file.download.md5.validaton.success"), fileInfo.getFileName()));
                    result = this.tryUnzipOrMoveFile(fileFullPathTmp, fileFullPath, isStandardProduct);

                } else {
                    FileUtil.deleteFile(fileFullPathTmp);
                    result.setErrorInfo(String.format(Messages.getString("ProductWorker.file.download.md5.validaton.fail"), ""));
                }
            } catch (Exception e) {
                // Every Exception or Error becomes a failed OpResult, so the Future in
                // downLoadFileInner yields a result for these instead of throwing.
                logger.error(new StringBuilder(String.valueOf(fileInfo.getFileRelaPath())).append(":").append(Common.getExceptionMsg(e)).toString(), e);
                result.setErrorInfo(Common.getExceptionMsg(e), e);

            } catch (Error er) {
                logger.error(new StringBuilder(String.valueOf(fileInfo.getFileRelaPath())).append(":").append(Common.getErrorMsg(er)).toString(), er);
                result.setErrorInfo(Common.getErrorMsg(er));
            }

            return result;
        }

        /**
         * 下载文件;并做文件大小校验，如果大小不正确，重试3次
         */
        private OpResult downLoadretryWhenFileSizeException(String fileFullPathTmp, int tryCount) {
            // Each attempt, including each recursive retry, marks the task active, so the 10
            // second pauses between retries stay well under the 120 second stall limit.
            this.refreshLastActiveTime();
            OpResult result = new OpResult();
            // A zero-byte file is never requested: an empty temp file is written and reported as
            // success, and call then compares its MD5 as usual.
            if (fileInfo.getFileSize() == 0) {
                FileUtil.WriteFile("", fileFullPathTmp);
                return result;
            }
            // A failed transfer returns at once without size retries; any further attempt is left
            // to downLoadFile's outer loop.
            result = DataDownloader.instance.downLoadFile(fileInfo, fileFullPathTmp, this, this.isHisdata);
            if (!result.IsSuccess()) {
                logger.error(new StringBuilder(String.valueOf(fileInfo.getFileRelaPath())).append(":").append(result.getErrorInfo()).toString(), result.getException());
                return result;
            }

            // 判断文件大小是否正确
            // 当前传输的实际大小或大于文件实际大小，都重新下载
            File fileTmp = new File(fileFullPathTmp);
            // Success needs the exact byte count. A shorter file is left in place for the next
            // attempt, while a longer one is deleted below.
            if (fileTmp.exists() && fileTmp.length() == fileInfo.getFileSize()) {
                logger.info(String.format("文件%s下载完成，文件大小：%s/%s", fileInfo.getFileName(), fileTmp.length(), fileInfo.getFileSize()));
                return result;
            }

            // With tryCount starting at 0, the counts run 0, 1, 2, 3: the first three bad sizes
            // each lead to a 10 second pause and a retry, and the call with count 3 fails. That
            // makes four transfers at most.
            if (tryCount >= 3) {
                result.setErrorInfo(String.format(Messages.getString("ProductWorker.file.download.filesize.fail"), fileInfo.getFileName()));
                return result;
            }

            if (fileTmp.exists() && fileTmp.length() > fileInfo.getFileSize()) {
                logger.info("当前文件大小大于文件实际大小，准备删除，重新下载：" + fileFullPathTmp);
                FileUtil.deleteFile(fileTmp);
            }

            tryCount++;
            Common.sleep(10 * 1000);
            return downLoadretryWhenFileSizeException(fileFullPathTmp, tryCount);
        }

        /**
         * Refreshes the root product's table-definition XML under the file-info directory when it
         * is missing or at least 7 days (168 hours) old; a younger file returns at once.
         */
        private void checkTableStruct() {
            String productName = TableInfo.getRootProductName(fileInfo.getProductName());
            String filepath = AppConfig.getInstance().getFileInfoDir() + File.separator + productName + File.separator + productName + ".xml";
            File file = new File(filepath);
            if (file.exists()) {
                // 有效期
                long deltaHours = ((System.currentTimeMillis() - file.lastModified()) / 1000 / 60 / 60);
                int compareHours = 24 * 7;
                if (deltaHours < compareHours) {
                    return;
                }
                // The expired file is deleted before the private-product check below, so for a
                // non-standard product the old XML is removed and validateTableXML is not called.
                file.delete();
            }
            
            ProductInfo pInfo = ProductList.getInstance().getItem(productName);
            // A product missing from ProductList (null) is treated like a standard one and still
            // validated.
            if (pInfo != null && !pInfo.isStandard()) {// 私有产品不校验表结构
    			return;
    		}
    		
            // The missing or just-deleted path is handed to validateTableXML; a failure is only
            // logged, and call goes on with the download.
            OpResult result = new TableInfo(productName, false).validateTableXML(file);
            if (!result.isSuccess()) {
                logger.error("下载表" + productName + "结构信息异常：" + result.getErrorInfo(), result.getException());
            }
        }

        /**
         * Promotes the verified temp file. Any existing target is deleted first, because
         * FileUtils.moveFile throws when the destination exists; the moved file then goes through
         * unzipFileAfterDownload, whose result is returned.
         */
        private OpResult tryUnzipOrMoveFile(String localFileTmpPath, String localFilePath, boolean isStandardProduct) {
            OpResult result = new OpResult();
            File localTmpFile = new File(localFileTmpPath);
            File localFile = new File(localFilePath);
            try {
                FileUtil.deleteFile(localFile);// 覆盖已存在的文件
                FileUtils.moveFile(localTmpFile, localFile);

                result = unzipFileAfterDownload(localFile, isStandardProduct);
                if (!result.isSuccess()) {
                    return result;
                }

                // 删除临时文件
                FileUtil.deleteFile(localTmpFile);

            } catch (Exception e) {
                // A failed move leaves the temp file in place; clearExpireTmpFiles removes it once
                // it is a day old.
                logger.error(new StringBuilder("下载完成后转移文件").append(localFileTmpPath).append("失败：").append(Common.getExceptionMsg(e)).toString(), e);
                result.setErrorInfo("move file error:" + Common.getExceptionMsg(e));
            }
            return result;
        }

        /**
         * 文件下载后进行对应的解压操作
         *
         * @param localFile
         * @param isStandardProduct
         * @return
         */
        private OpResult unzipFileAfterDownload(File localFile, boolean isStandardProduct) {
            // Permissions are applied to the downloaded file before any unpacking; a permission
            // error is written into result but does not stop the steps below.
            OpResult result = new OpResult();
            String fileName = localFile.getName().toLowerCase();
            setDownloadFileAuth(localFile, logger, result);// 为文件设置权限。
            if (isStandardProduct) {
                // 只有在客户端模式，并且有定义（即始终把他当作私有模式来进行处理）
                AppMode appMode = AppConfig.getInstance().getAppMode();
                // Standard products are unpacked only in CustomDownload mode with the
                // unzip-on-download setting. They are extracted beside the file, not through a
                // temp folder, and the archive is deleted unless keep-gzip is set.
                if (appMode == AppMode.CustomDownload && ServerConfig.getInstance().isUnzipStandardOnDownloadOnly()) {
                    try {
                        unzip(localFile.getAbsolutePath(), localFile.getParent());
                        if (!ServerConfig.getInstance().isKeepGzipFile()) {
                            FileUtil.deleteFile(localFile);
                        }
                    } catch (IOException e) {
                        String message = String.format(Messages.getString("ProductWorker.unzip.file.fail"), localFile.getAbsolutePath(), Common.getExceptionMsg(e));
                        result.setErrorInfo(message);
                    }
                }
            }

            // Standard products return here in every case; only non-standard files ending in ".gz"
            // or ".zip" go on.
            if (isStandardProduct) {
                return result;
            }
            if (!fileName.endsWith(".gz") && !fileName.endsWith(".zip")) {
                return result;
            }

            // 解压文件
            if (ServerConfig.getInstance().getUnzipFile()) {
                try {
                    logger.info("开始解压文件：" + localFile.getName());
                    UUID uuid = UUID.randomUUID();
                    // For example, "/data/x/a.zip" unpacks into "/data/x/" followed by a fresh
                    // UUID, so two extractions in the same folder never share a temp directory.
                    String tempDir = localFile.getParent() + File.separator + uuid.toString();
                    this.unzip(localFile.getAbsolutePath(), tempDir);
                    logger.info("解压到临时目录成功：" + tempDir);
                    logger.info("从临时目录移动文件并设置权限。");
                    moveFilesToDirectory(tempDir, localFile.getParent(), logger, result);
                    logger.info("从临时目录移动文件成功！");
                    // 删除解压的临时文件夹
                    FileUtils.deleteDirectory(new File(tempDir));
                    logger.info("删除临时文件夹成功！");
                    // If the move reported an error, the archive is kept and no success message is
                    // sent; otherwise the archive is deleted unless keep-zip is configured.
                    if (!result.isSuccess()) {
                        return result;
                    }
                    // 删除原始文件
                    if (!ServerConfig.getInstance().getKeepZipFile()) {
                        FileUtil.deleteFile(localFile);
                    }
                    MessageInfoProxy.SysINFO(String.format(Messages.getString("SaveData.unzip.file.success"), localFile.getName()));

                } catch (Exception ec) {
                    String message = String.format(Messages.getString("ProductWorker.unzip.file.fail"), localFile.getAbsolutePath(), Common.getExceptionMsg(ec));
                    result.setErrorInfo(message);
                }
            }
            return result;
        }

        /**
         * Creates targetDir if needed and picks the format by extension: ".gz" is handled as a
         * single gzip stream, and anything else as a zip archive.
         */
        private void unzip(String fullFileName, String targetDir) throws IOException {
            File prdfile = new File(fullFileName);
            File dir = new File(targetDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String lowerName = prdfile.getName().toLowerCase();
            if (lowerName.endsWith(".gz")) {
                // 源文件
                String xmlFileName = prdfile.getName().substring(0, lowerName.lastIndexOf(".gz"));
                // 临时文件名称
                String xmlFileNameTemp = xmlFileName + "_temp";

                File TempFile = new File(targetDir + File.separator + xmlFileNameTemp);
                if (TempFile.exists()) {
                    TempFile.delete();
                }

                FileOperator.gzipDecomPressing(prdfile, targetDir, xmlFileNameTemp, this);
                File TempFile2 = new File(targetDir + File.separator + xmlFileNameTemp);
                File destFile = new File(targetDir + File.separator + xmlFileName);
                if (destFile.exists()) {
                    destFile.delete();
                }

                FileUtils.moveFile(TempFile2, destFile);
            } else {
                FileOperator.zipDecomPressing(fullFileName, targetDir);
            }
        }

        /**
         * Sweeps each directory at most once per calendar day, tracked in _clearInfoMap by
         * directory path. Files ending in ".tmp" whose last change is at least 24 hours old are
         * deleted.
         */
        private void clearExpireTmpFiles(String dirPath) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // The yyyy-MM-dd key changes only at local midnight, so a second call later on the
            // same day returns immediately; the first call after midnight sweeps again.
            String dateStr2 = formatter.format(new Date());
            if (_clearInfoMap.containsKey(dirPath)) {
                String dateStr = _clearInfoMap.get(dirPath);
                if (dateStr.equalsIgnoreCase(dateStr2)) {
                    return;
                }
            }

            File[] files = new File(dirPath).listFiles(new MyFilenameFilter());
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // 24*60*60*1000 is 86,400,000 ms, which fits in an int. Temp files changed
                    // within the last day are kept.
                    if (System.currentTimeMillis() - file.lastModified() >= 24 * 60 * 60 * 1000) {
                        FileOperator.delete(file);
                    }
                }
            }

            // The date is recorded even when listFiles returns null (for example, a missing
            // directory), so that path is not rescanned until the next day.
            _clearInfoMap.put(dirPath, dateStr2);
        }
    }

    /**
     * Static, so every instance and every task share one map from directory path to the last day
     * (yyyy-MM-dd) that directory was swept.
     */
    public static HashMap<String, String> _clearInfoMap = new HashMap<String, String>();

    public DataFileDownLoadThread(String threadName, int timeOutSeconds) {
        super(threadName, timeOutSeconds);
    }

    @Override
    public void runBeforeInner() {
    }

    /**
     * Runs one cycle of the dispatcher loop: wait 2 s, stop if asked, take one file from the
     * cache, download it, then record an operation log through DataTransfer and show a message.
     * When the cache has nothing pending, it waits another 20 s before returning.
     */
    @Override
    public void runInner() {
        String msg = "";
        innerSleep(1000 * 2);
        if (notifyStop) {
            return;
        }

        ProductFileInfo fInfo = null;
        try {
            fInfo = ProductFileInfoCache.getInstance().getNextFile();
            if (fInfo == null) {
                innerSleep(1000 * 20);
                return;
            }

            MessageInfoProxy.SysINFO(String.format(Messages.getString("FileUpdate.start.download.file"), fInfo.getFileName()));

            // Always uses the latest-version layout (isHisData false); history storage is only
            // reached by callers of downLoadFile that pass true.
            OpResult result = downLoadFile(fInfo, false);
            if (result.isSuccess()) {
                msg = Messages.getString("ProductWorker.file.download.success");
                DataTransfer.instance.saveOPLog(fInfo.getProductName(), fInfo.getDownLoadVersion(), fInfo.getFileID(), fInfo.getFileName(), true, LogTypes.Download, "");
                MessageInfoProxy.PdINFO(String.format(msg, fInfo.getFileName()));

            } else {
                msg = Messages.getString("ProductWorker.file.download.fail");
                DataTransfer.instance.saveOPLog(fInfo.getProductName(), fInfo.getDownLoadVersion(), fInfo.getFileID(), fInfo.getFileName(), false, LogTypes.Download, result.getErrorInfo());
                MessageInfoProxy.PdERROR(String.format(msg, fInfo.getFileName(), result.getErrorInfo()));
            }

        } catch (Exception e) {
            // Exceptions and Errors back off 10 s before the next cycle; the finally block still
            // removes the file from the cache.
            logger.error(getName() + "Exception：" + Common.getExceptionMsg(e), e);
            innerSleep(1000 * 10);
            return;

        } catch (Error e) {
            logger.error(getName() + "Error：" + Common.getErrorMsg(e), e);
            innerSleep(1000 * 10);
            return;

        } finally {
            // The file leaves the cache after success, failure or exception, so this loop does not
            // pick it up again unless something adds it back.
            if (fInfo != null) {
                ProductFileInfoCache.getInstance().RemoveAfterDownload(fInfo.getFileID());
            }
        }
    }

    /**
     * 下载文件，要求文件大小必须与下载的大小相同
     *
     * @param fileInfo
     * @return
     */
    protected OpResult downLoadFile(ProductFileInfo fileInfo, boolean isHisData) {
        OpResult result = new OpResult();
        // Repeats whole attempts up to the configured retry count. With a count of zero or less,
        // no attempt is made and a new OpResult is returned as is.
        for (int i = 0; i < ServerConfig.getInstance().getDownloadRetryCount(); i++) {
            result = downLoadFileInner(fileInfo, isHisData);
            if (result.IsSuccess()) {
                return result;
            }

            // The expired-file error is final and stops the retries at once. The not-ready error
            // waits 30 s, plus the usual 5 s, before the next attempt.
            if (result.getErrorInfo().equalsIgnoreCase("文件过期")) {
                return result;
            }
    		if (result.getErrorInfo().equalsIgnoreCase("文件未准备好")) {
    			innerSleep(1000 * 30);// 休息一下再查询
    		}

            this.innerSleep(1000 * 5);
            // A stop request ends the retries and returns the last failed result.
            if (this.notifyStop) {
                break;
            }
        }

        return result;
    }

    /**
     * 对下载封装下，加个超时控制
     *
     * @param fileInfo
     * @return
     */
    private OpResult downLoadFileInner(ProductFileInfo fileInfo, boolean isHisData) {
        // Each attempt gets a new cached pool, so shutdownNow on a stalled download only
        // interrupts that attempt's task.
        ExecutorService execPool = Executors.newCachedThreadPool();
        MyDownLoadTask myTask = new MyDownLoadTask(fileInfo, isHisData);
        Future<OpResult> futureResult = execPool.submit(myTask);
        OpResult result = new OpResult();
        // Polls the Future every 10 s and refreshes this thread's own activity time on each pass;
        // the loop ends only when a result arrives or a stall is detected.
        while (true) {
            this.refreshLastActiveTime();
            try {
                result = futureResult.get(10, TimeUnit.SECONDS);
                execPool.shutdown();
                return result;

            } catch (TimeoutException e) {
                long diff = (new Date().getTime() - myTask.getLastActiveTime().getTime());
                // A stall means the task has not refreshed its time for over 120 s; division
                // truncates, so 125,000 ms gives 125 and aborts, while 120,900 ms gives 120 and
                // keeps waiting.
                if (diff / 1000 > 2 * 60) {
                    execPool.shutdownNow();
                    result.setErrorInfo("Download no response time more than 120s");
                    // 等待超时线程退出、避免异步留尾巴

                    int waitCount = 0;
                    // After shutdownNow interrupts the task, this waits up to 30 × 10 s = 300 s
                    // for the pool to terminate, refreshing the task's time meanwhile. It then
                    // returns the timeout error either way.
                    while (waitCount++ < 30 && !execPool.isTerminated()) {
                        myTask.refreshLastActiveTime();
                        Common.sleep(10 * 1000);
                    }

                    return result;
                }
            } catch (Exception e) {
                result.setErrorInfo(Common.getExceptionMsg(e));
            }
        }
    }

    /**
     * 判断是否标准产品
     *
     * @param fileInfo
     * @return
     */
    protected boolean isStandardProduct(ProductFileInfo fileInfo) {
        // The product list decides first; without an entry, only a file whose relative path is "/"
        // counts as standard.
        ProductInfo pInfo = ProductList.getInstance().getItem(fileInfo.getProductName());
        if (pInfo != null) {
            return pInfo.isStandard();
        }

        return fileInfo.getFileRelaPath().equalsIgnoreCase("/");// 无产品信息时，按目录判断
    }

    /**
     * 获取本地保存的绝对文件路径
     */
    protected String getFilePathName(ProductFileInfo fileInfo, boolean isStandardProduct, boolean isHisData) {
        String fileName = "";
        if (isStandardProduct) {
            fileName = this.GetStandardProductFilePath(fileInfo, isHisData);
        } else {
            fileName = GetCustomeProductFilePath(fileInfo);
        }

        return fileName;
    }

    /**
     * 获取标准产品文件本地存放目录。
     * 
     * @param productName
     * @param fileDateTime
     * @param isHisData false-统一使用最新版本目录；true-历史版本目录；
     * @return
     */
    public static String GetStandardProductFileDir(String productName, Date fileDateTime, boolean isHisData) {
        // In CustomDownload mode with conversion off, a configured root product stores files under
        // its own local root for the file's date, and isHisData is ignored. Every other case uses
        // the application data directory.
        if (AppConfig.getInstance().getAppMode() == AppMode.CustomDownload && !ServerConfig.getInstance().getConvertFile()) {// 文件原样模式
            PrdModel prdModel = PrdConfig.getInstance().getItem(TableInfo.getRootProductName(productName));
            if (prdModel != null) {
                return Common.getLocalPath(prdModel.getLocalRoot(fileDateTime));
            }
        }

        // For example, a product "P_1" whose root name is "P" maps to "<dataDir>/P-H/P_1" when
        // isHisData is true, and to "<dataDir>/P_1" when it is false.
        String productDir = isHisData ? TableInfo.getRootProductName(productName) + "-H" + File.separator + productName : productName;
        String dataDir = AppConfig.getInstance().getRealFileDataDir();
        return dataDir + File.separator + productDir;
    }

    /**
     * 获取标准产品在本程序中对应的文件路径和名称
     *
     * @param fileInfo
     * @return
     */
    private String GetStandardProductFilePath(ProductFileInfo fileInfo, boolean isHisData) {
        String fileDir = GetStandardProductFileDir(fileInfo.getProductName(), fileInfo.getFileDateTime(), isHisData);
        String fileName = checkFileName(fileInfo.getFileName());
        // The stored name is "ID#version#name", so ID 7, version 3 and "a.gz" give "7#3#a.gz"; the
        // original ending stays last, so unzip still detects the format.
        return fileDir + File.separator + String.format("%s#%s#%s", fileInfo.getFileID(), fileInfo.getDownLoadVersion(), fileName);
    }

    /**
     * 获取私有产品在本程序中对应的文件路径和名称
     *
     * @param fileInfo
     * @return
     */
    private String GetCustomeProductFilePath(ProductFileInfo fileInfo) {
        String dataDir = "";
        // 按产品配置存放
        PrdModel prdModel = PrdConfig.getInstance().getItem(TableInfo.getRootProductName(fileInfo.getProductName()));
        // With a product config, the file goes under the product's dated local root, and the
        // relative path is appended only if the config asks for it. Without one, the checked
        // relative path is appended to the general file data directory.
        if (prdModel != null) {
            dataDir = Common.getLocalPath(prdModel.getLocalRoot(fileInfo.getFileDateTime()));
            if (prdModel.getAppendFtpPath()) {
                dataDir = Common.combineLocalPath(dataDir, checkRelaPath(fileInfo.getFileRelaPath()));
            }
        } else {// 按ftp相对路径存放
            dataDir = AppConfig.getInstance().getFileDataDir() + Common.getLocalPath(checkRelaPath(fileInfo.getFileRelaPath()));
        }

        return dataDir + File.separator + checkFileName(fileInfo.getFileName());
    }

    /**
     * Rejects names containing "/" or "\" or equal to "." or "..", so the file lands directly in
     * the computed directory; null is returned unchanged.
     */
    private static String checkFileName(String fileName) {
        if (fileName != null && (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.equals(".") || fileName.equals(".."))) {
            throw new IllegalArgumentException("invalid file name: " + fileName);
        }
        return fileName;
    }

    private static String checkRelaPath(String relaPath) {
        if (relaPath != null) {
            // Splits on either slash and rejects any segment that is ".." after trimming, so "a/
            // ../b" fails while "a/..b" passes; null is returned unchanged.
            for (String part : relaPath.split("[/\\\\]")) {
                if ("..".equals(part.trim())) {
                    throw new IllegalArgumentException("invalid file path: " + relaPath);
                }
            }
        }
        return relaPath;
    }

    /**
     * Errors are written into the caller's result, not thrown, so many files can report into one
     * result. On Windows, the setting's first three characters set the read, write and execute
     * flags: '1' grants the right and any other character removes it. Elsewhere the setting is
     * passed to chmod as the mode, for example "755". A value of "-1" skips both branches.
     */
    public static void setDownloadFileAuth(File file, Logger logger, OpResult result) {
        try {
            String osName = System.getProperty("os.name");
            if (osName.toLowerCase().startsWith("windows")) {
                String cfgString = ServerConfig.getInstance().getWindowsFileAuthCfg();
                if (!"-1".equals(cfgString)) {
                    char[] rwe = cfgString.toCharArray();
                    file.setReadable(rwe[0] == '1');
                    file.setWritable(rwe[1] == '1');
                    file.setExecutable(rwe[2] == '1');
                }
            } else {
                String cfgString = ServerConfig.getInstance().getLinuxFileAuthCfg();
                if (!"-1".equals(cfgString)) {
                    logger.info("执行chome");
                    Runtime.getRuntime().exec(new String[] { "chmod", cfgString, file.getAbsolutePath() });
                    logger.info("执行chome");
                    logger.info("设置权限完成 ,FileName: " + file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.error("设置权限异常" + Common.getExceptionMsg(e));
            String message = String.format(Messages.getString("ProductWorker.downORtran.fileSetAuth.fail"), file.getAbsolutePath(), Common.getExceptionMsg(e));
            result.setErrorInfo(message);
        }
    }

    /**
     * Walks the tree depth first and applies setDownloadFileAuth to each regular file; the
     * directories themselves are not changed. An empty folder does nothing, and a missing one only
     * prints a console note.
     */
    public void setDirFileAuth(String tempDir, Logger logger, OpResult result) {
        File file = new File(tempDir);
        if (file.exists()) {// 判断是否存在
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return;
            }

            for (File file2 : files) {// 循环子文件夹
                if (file2.isDirectory()) {
                    setDirFileAuth(file2.getAbsolutePath(), logger, result);
                } else {
                    setDownloadFileAuth(file2, logger, result);// 设置文件权限
                }

            }
        } else {
            System.out.println("文件不存在!");
        }
    }

    /**
     * 将一个文件夹下的文件和文件夹移动到指定文件夹中去。有的话就覆盖。
     *
     * @param tempDir  临时文件夹
     * @param destDir  目的文件夹
     * @param logger
     * @param result
     */
    public void moveFilesToDirectory(String tempDir, String destDir, Logger logger, OpResult result) {
        // Moves each top-level entry of tempDir into destDir, replacing any same-named file or
        // folder there, then applies permissions to what was moved. A missing tempDir or an
        // IOException is recorded in result; an empty tempDir returns with result unchanged.
        File file = new File(tempDir);
        try {
            if (file.exists()) {// 判断是否存在
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    return;
                }

                for (File file2 : files) {// 循环子文件夹
                    if (file2.isDirectory()) {
                        // file3 names the entry's place in destDir, so after the move it points at
                        // the moved folder, whose files then get permissions.
                        File file3 = new File(destDir + File.separator + file2.getName());
                        if (file3.exists()) {
                            // The existing folder is removed with its contents. If this delete
                            // fails, it throws and the whole move is reported as failed.
                            FileUtils.deleteDirectory(file3);
                        }
                        FileUtils.moveDirectoryToDirectory(file2, new File(destDir), false);
                        setDirFileAuth(file3.getAbsolutePath(), logger, result);// 设置文件夹下所有文件权限
                    } else {
                        String dFileName = destDir + File.separator + file2.getName();
                        File dFile = new File(dFileName);

                        // An existing file is deleted first, because moveToDirectory throws when
                        // the name is taken; permissions are set only if the file is found at its
                        // new path.
                        if (dFile.exists()) {
                            dFile.delete();
                        }
                        FileUtils.moveToDirectory(file2, new File(destDir), false);
                        if(dFile.exists()){
                        	setDownloadFileAuth(dFile, logger, result);// 设置文件权限
                        }
                    }
                }
            } else {
                result.setErrorInfo("临时文件夹不存在！");
            }
        } catch (IOException e) {
            result.setErrorInfo("move临时文件夹失败！", e);
        }
    }
}
