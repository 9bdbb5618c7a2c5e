/*
 * Tracks the progress of history-product processing as an in-memory list of root records, each
 * holding its child product files, and saves that list as JSON in the file-info directory. Each
 * synchronized public method wraps its work in lockFile and releaseFile. In DownloadOnly or
 * Data2DbOnly mode these take an OS lock on a sibling lock file and reload the JSON when another
 * process has written it since. Callers move roots through Downloading, ImportingToDB, TableSwitch
 * or Reissue, and Finish, and the query methods pick work by list order, status, op type and the
 * exception-time window. startInstance must run before getInstance returns anything but null.
 */
package cn.com.selmetix.filesync.client.cache;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.enums.HisDataToDBType;
import cn.com.selmetix.filesync.client.model.HisProduct;
import cn.com.selmetix.filesync.client.model.HisProductDealInfo;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.DateFormatter;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 历史数据处理缓存<br>
 * 1.为了尽量快速的响应，提升效率，所有历史数据变化全部在本地内存中处理，仅在最后的时候每次更新到磁盘文件。<br>
 * 2.为了保持磁盘文件与内存实例的一致性，所有获取本缓存对象的方法都必须加上同步锁(实现单件模式)。<br>
 * 3.为了确保双实例(下载、采集等只启动一个实例)，在需要对全局对象进行变换的方法内必须按以下顺序调用:
 *   try {
 *       lockFile();
 *       ...
 *   }
 *   finally {
 *       releaseFile();
 *   }
 * 4.为了加快处理速度及一致性，请按以下顺序进行处理：<br>
 *   1)等待下载：getNextDownloadHisProduct<br>
 *   2)等待入库：getNextToDBHisProduct或者getNextToDBHisRootProduct<br>
 *   3)切换表：  getSwitchProducts<br>
 *   4)重新推送：getReissueProducts<br>
 *
 */
public class HisProductCache {
    Logger logger = Logger.getLogger(this.getClass());
    /** 历史数据列表 **/
    private List<HisProductDealInfo> hisProductList = new ArrayList<HisProductDealInfo>();
    /** 单例 **/
    private static HisProductCache instance = null;
    /**
     * Set by the constructor with a trailing separator, so the progress-file and lock-file paths
     * can be built by plain concatenation.
     */
    private static String fileInfoDir = "";
    /**
     * Millisecond modification time of the progress file as this process last wrote or loaded it.
     * initFromFile reloads only when the file on disk is newer than this.
     */
    private long lastUpdateTime = (new Date()).getTime();
    /**
     * Full path of the JSON progress file. It is set once in the constructor and read by init,
     * saveHisProductList and initFromFile.
     */
    String hisProcessFilePath = "";

    /**
     * 获取单例模式的实例(在采集、下载等多个程序启动时均不应该用)<br>
     */
    public static HisProductCache getInstance() {
        // Returns null until startInstance has completed.
        return instance;
    }

    /**
     * 启动单例模式的实例(在采集、下载等多个程序启动时均不应该用)<br>
     */
    public static void startInstance() {
        // Double-checked creation under the class lock, so concurrent callers build at most one
        // instance.
        if(instance == null) {
            synchronized (HisProductCache.class) {
                if(instance == null) {
                    HisProductCache app = new HisProductCache();
                    // init loads or creates the progress file before the instance is published, so
                    // callers of getInstance see a loaded list.
                    app.init();
                    instance = app;
                }
            }
        }
    }

    //用于跨进程锁定进度文件
    RandomAccessFile randomAccessFile = null;
    /**
     * These handles are instance fields so that releaseFile can close exactly what the preceding
     * lockFile opened. They are null whenever no lock is held.
     */
    FileChannel fileChannel = null;
    FileLock fileLock = null;

    /**
     * 采用单例模式，所有初始化操作应仅在单例模式中进行
     */
    private HisProductCache() {
        // The configured directory is read once here, so later changes to the configuration do not
        // move the progress file.
        fileInfoDir = AppConfig.getInstance().getFileInfoDir() + File.separator;
        hisProcessFilePath = fileInfoDir+ "hisproduct.json";
    }

    /**
     * 如果历史进度存在，则加载
     */
    private void init() {

        // Called at startup and again by initFromFile whenever another process has changed or
        // deleted the file, so it must fully replace the list.
        File jsonFile = new File(hisProcessFilePath);
        if (jsonFile.exists()) {
            String content = FileUtil.readTxtContent(jsonFile);
            cn.com.selmetix.rd.expohelper.util.OpTResult<List<HisProductDealInfo>> hisResult =
                    JsonUtil.jsonToObject(content, new TypeReference<List<HisProductDealInfo>>(){});
            // A successful parse replaces the whole list and sorts it. The query methods walk the
            // list in this sorted order, so the sort decides which root is served first.
            if( hisResult.isSuccess() ) {
                hisProductList = hisResult.getResult();
                Collections.sort(hisProductList);
            }
            else {
                // After a parse failure the list keeps whatever it held before. The next
                // saveHisProductList rewrites the deleted file from that list.
                FileUtil.deleteFile(jsonFile);//删除无效的文件
                logger.error("加载历史数据处理进度信息异常，已删除进度文件：" +hisResult.getErrorInfo(), hisResult.getException());
            }
        }
        else {
            // With no file, the list starts empty and is written out at once. This gives
            // initFromFile and the other process a file to compare timestamps against.
            hisProductList = new ArrayList<HisProductDealInfo>();
            saveHisProductList();   //初始化做的还是初始化的事情，创建一个文件而已
        }

    }

    /**
     * 将历史数据处理进度存到文件中
     */
    private synchronized void saveHisProductList()
    {
        // If serialization fails the method returns without writing. The file then keeps its older
        // contents while memory holds the newer state.
        cn.com.selmetix.rd.expohelper.util.OpTResult<String> jsonResult = JsonUtil.objectToJsonStr(hisProductList);
        if( !jsonResult.isSuccess() ) {
            return;
        }

        // The whole list is rewritten on every save. No partial update is made.
        FileUtil.WriteFile(jsonResult.getResult(), hisProcessFilePath);

        //下载和入库分别运行时，两个程序共用同一个进度文件
        if(AppConfig.getInstance().getAppMode() == AppMode.DownloadOnly  ||
                AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly )
        {
            File hisProcessFile = new File(hisProcessFilePath);
            if(hisProcessFile.exists())
            {
                // Recording the time of our own write stops the next initFromFile from treating
                // this process's save as a foreign change and reloading it.
                lastUpdateTime = hisProcessFile.lastModified();  //在保存已修改文件的同时，更新最后的修改时间，确保进入读写前不会重复读取
            }
        }
    }

    /**
     * 检查文件是否存在，如果不存在则创建该文件
     */
    private File checkFile(String filePath)
    {
        // The lock file only needs to exist so RandomAccessFile can open it. Its contents are
        // never read.
        File file = new File(filePath);
        if(!file.exists())
            FileUtil.WriteFile("hisproduct", filePath);

        return file;
    }

    /**
     * 当文件被另外程序修改时，内存缓存需要重新初始化<br>
     */
    private void initFromFile() {

        //快速检查文件最后修改时间，如果没有修改就直接返回
        if(AppConfig.getInstance().getAppMode() == AppMode.DownloadOnly
                || AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly)
        {
            // In the other app modes no other process shares the file, so the in-memory list is
            // taken as current and nothing is reloaded.
            File hisProcessFile = new File(hisProcessFilePath);
            if(hisProcessFile.exists())
            {
                // A reload happens only when the file is strictly newer than the last recorded
                // time. A write that keeps the same timestamp is not seen.
                if(hisProcessFile.lastModified() > lastUpdateTime)
                {
                    init();
                    lastUpdateTime = hisProcessFile.lastModified();
                }
            }
            else
            {
                //如果当前历史文件已经被删除，则重新初始化一次
                init();
                // init has just recreated a missing file from memory, so the current clock is
                // recorded rather than a file timestamp.
                lastUpdateTime = System.currentTimeMillis();
            }

        }
    }

    /**
     * 锁定文件以进行读写操作
     */
    private void lockFile() {

        // Outside the two split modes this is a no-op, and so is the reload that follows the lock.
        if(AppConfig.getInstance().getAppMode() != AppMode.DownloadOnly
                && AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly)
        {
            return;
        }

        // The lock is held on a separate .lck file, not on the JSON file, so saveHisProductList
        // can rewrite the JSON while the lock is held.
        String hisLockFilePath= fileInfoDir + "hisproduct.lck";
        File file = checkFile(hisLockFilePath);
        try {
            // Read-write mode is required because FileChannel.tryLock takes an exclusive lock,
            // which needs a writable channel.
            randomAccessFile = new RandomAccessFile(file,"rw");
            fileChannel = randomAccessFile.getChannel();
            fileLock = null;
            // Loops until the lock is obtained, retrying every second. tryLock returns null
            // rather than throwing when another process holds the lock, so a null result is
            // retried as well.
            do {
                try {
                    // tryLock throws OverlappingFileLockException if this JVM already holds a lock
                    // on the file. That exception lands in the catch below and is retried, the
                    // same as a null result.
                    fileLock = fileChannel.tryLock();
                    if (fileLock != null)
                        break;
                    Common.sleep(1000);
                }
                catch (Exception e) {
                    logger.error("文件" +hisLockFilePath +"被占用，无法获取文件锁!" +Common.getExceptionMsg(e));
                    Common.sleep(1000);
                }
            }
            while( true );
        }
        catch (Exception e) {
            // If the file cannot be opened, the error is logged and the method goes on to
            // initFromFile without holding a lock.
            logger.error("文件" +hisLockFilePath +"被占用，无法获取文件锁!", e);
        }

        //如进度文件已被其他程序修改，则重新加载
        initFromFile();
    }

    /**
     * 释放文件锁，如无占用出错时不扔出异常
     */
    private void releaseFile() {

        // Mirrors the mode check in lockFile. In the other modes lockFile opened nothing, so there
        // is nothing to close.
        if(AppConfig.getInstance().getAppMode() != AppMode.DownloadOnly
                && AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly)
        {
            return;
        }


        // Release runs in reverse order of acquisition: lock, then channel, then file. Each step
        // has its own try, so a failure in one still lets the later handles close.
        try {
            if (fileLock != null) {
                fileLock.release();
                // Each field is nulled after closing, so a second releaseFile call, or one with no
                // prior lock, skips every step.
                fileLock = null;
            }
        } catch (Exception e) {
        }

        try {
            if (fileChannel != null) {
                fileChannel.close();
                fileChannel = null;
            }
        } catch (Exception e) {
        }

        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
        } catch (Exception e) {
        }
    }


    /**
     * 设置对应历史产品的处理优先级<br>
     * @param productName  产品名称(可以是根产品名称)
     * @param priority  优先级
     */
    public synchronized void setHisProductPriority(String productName, int priority) {

        // The lock is taken before the lookup, so the search runs on the list as reloaded from the
        // other process's latest save.
        try {
            lockFile();

            // The root product is looked up after lockFile, so the found entry is from the list that
            // lockFile may have reloaded from the file.
            String rootProduct = TableInfo.getRootProductName(productName);
            // Roots are matched case-insensitively by root name, and the first match wins.
            HisProductDealInfo hisPDetailCurrent = null;
            for(HisProductDealInfo his: hisProductList)
            {
                if(rootProduct.equalsIgnoreCase(his.getProductName()))
                {
                    hisPDetailCurrent = his;
                    break;
                }
            }
            // An unknown product is logged and ignored, and the file is not written.
            if(hisPDetailCurrent==null)
            {
                logger.info("设置优先级失败，未找到对应的历史产品处理信息:" +productName);
                return;
            }

            // The success message is logged before the same-priority check, so it also appears
            // when nothing changes.
            logger.info("成功设置历史产品[" +productName +"]处理优先级:" +priority);

            // An unchanged priority returns before any write.
            if(hisPDetailCurrent.getPriority() == priority) //跟原来的不一样在进行下一步操作
                return;

            // Changing the priority changes the sort key, so the list is re-sorted before saving
            // to keep the scans in the new order.
            hisPDetailCurrent.setPriority(priority);
            Collections.sort(hisProductList);
            saveHisProductList();  //将其写到文件hisproduct.json里面的而已
        }
        finally {
            releaseFile();
        }
    }

    /**
     * 新增一个历史产品，如果已经存在则修改
     * @param productName    要增加处理的历史产品名称(文件名形式)
     * @param opType        数据处理类型
     * @param fileID        历史产品文件ID
     * @param priority        历史产品处理优先级
     * @param saveToFile    是否写到磁盘文件中,true-直接写到文件中
     */
    public synchronized void addHisProduct(String productName, String opType,
                                           long fileID, int priority, boolean saveToFile)
    {

        // One call creates the root if it is missing, then creates or updates the child for the
        // full product name.
        try {
            lockFile();

            //parse productName
            String rootProduct = TableInfo.getRootProductName(productName);
            // Roots are keyed by the root name from TableInfo, while children are keyed by the
            // full productName. Several full names can therefore share one root record.
            HisProductDealInfo hisPDetailCurrent = null;
            for(HisProductDealInfo his: hisProductList)
            {
                if(rootProduct.equalsIgnoreCase(his.getProductName()))
                {
                    hisPDetailCurrent = his;
                    break;
                }
            }

            //如无相应的历史产品处理信息根，则新建
            if(hisPDetailCurrent==null)
            {
                // A new root starts in Downloading with the caller's priority and op type. It has
                // no children until the child step below.
                hisPDetailCurrent = new HisProductDealInfo();
                hisPDetailCurrent.setProductName(rootProduct);
                hisPDetailCurrent.setStatus(HisDataDealStatus.Downloading);
                hisPDetailCurrent.setPriority(priority);
                hisPDetailCurrent.setOptype(opType);

                // The list is also locked on itself here, on top of the method-level lock, around
                // the add and the sort.
                synchronized ( hisProductList )
                {
                    hisProductList.add(hisPDetailCurrent);
                    Collections.sort(hisProductList);
                }

            }
            else
            {
                //如果数据根已经存在，则如果现在的优先级和初始的优先级不一致，则重新按最大优先级排序.
                if(hisPDetailCurrent.getPriority() != priority)
                {
                    // For an existing root only the priority is updated. Its op type and status
                    // stay as they were at this step.
                    hisPDetailCurrent.setPriority(priority);
                    Collections.sort(hisProductList);
                }
            }

            //检查并处理实际档次的历史数据列表
            boolean isFit = false;
            // The loop has no break, so every child whose name matches, ignoring case, gets the
            // same fileID update.
            for(HisProduct hisProduct: hisPDetailCurrent.getProductList())
            {
                if(productName.equalsIgnoreCase(hisProduct.getProductName()))  //这个地方是完整名字的比较
                {
                    // A new fileID means the downloaded copy is stale. The child is marked not
                    // downloaded and the whole root is sent back to Downloading, even from
                    // ImportingToDB.
                    if(hisProduct.getFileID() != fileID) {
                        hisProduct.setFileID(fileID);
                        //文件ID变化时需要重新下载
                        hisProduct.setHasDownload(false);

                        //历史数据状态如果变更，则应该重新下载所有
                        hisPDetailCurrent.setStatus(HisDataDealStatus.Downloading);
                    }
                    isFit = true;
                }
            }

            //如果当前要加入的历史产品并不存在于现有的列表，则加入
            if(!isFit)
            {
                // A new child starts not downloaded. The child list is re-sorted after the add,
                // and the root returns to Downloading.
                HisProduct hisProduct = new HisProduct();
                hisProduct.setFileID(fileID);
                hisProduct.setProductName(productName);
                hisProduct.setHasDownload(false);

                synchronized (hisPDetailCurrent.getProductList()) {
                    hisPDetailCurrent.getProductList().add(hisProduct);
                    Collections.sort(hisPDetailCurrent.getProductList());
                }

                hisPDetailCurrent.setStatus(HisDataDealStatus.Downloading);

            }

            // With saveToFile false the change stays in memory only. In the split modes, a later
            // lockFile may reload the file after another process saves and drop the change.
            if(saveToFile)
                saveHisProductList();

            logger.info("新增历史产品处理:" +productName +"," +fileID);
        }
        finally {
            releaseFile();
        }
    }

    /**
     * 设置历史产品已处理<br>
     * @param productName
     * @param fileID
     * @param isStanard 是否标准历史产品
     * @param reissueDate  需要重新推送的产品，重新分组后的时间标记
     */
    public synchronized void setHisProductHasDownload(String productName, long fileID,
                                                      boolean isStanard, Date reissueDate)
    {

        // lockFile is called inside try, and releaseFile in finally closes the handles it opened.
        String rootProduct = "";
        // These are declared before the try so the early returns inside it still reach the
        // finally.
        HisProductDealInfo hisPDetailCurrent = null;

        try {
            lockFile();
            rootProduct = TableInfo.getRootProductName(productName);
            for (HisProductDealInfo his : hisProductList) {
                if (rootProduct.equalsIgnoreCase(his.getProductName())) {
                    hisPDetailCurrent = his;
                    break;
                }
            }

            if (hisPDetailCurrent == null)
                return;


            HisProduct hisProductCurrent = null;
            // A child must match on both name and fileID. A report for an older fileID finds
            // nothing and returns without saving.
            for (HisProduct hisProduct : hisPDetailCurrent.getProductList()) {
                if (hisProduct.getProductName().equalsIgnoreCase(productName)
                        && hisProduct.getFileID() == fileID)
                {
                    hisProductCurrent = hisProduct;
                    break;
                }
            }

            if (hisProductCurrent == null)
                return;

            //如无异常，则设置为已下载并保存
            hisProductCurrent.setHasDownload(true);

            //如果是标准历史产品，且所有都下载了，则进入入库状态
            if (isStanard)
            {
                // Every child is checked, the one just marked included. A single child not yet
                // downloaded keeps the root in Downloading.
                boolean isAllDownLoad = true;
                for (HisProduct hisProduct : hisPDetailCurrent.getProductList()) {
                    if (!hisProduct.isHasDownload()) {
                        isAllDownLoad = false;
                    }
                }

                if (isAllDownLoad)
                {
                    // The root enters ImportingToDB only when all its children are downloaded.
                    // getNextToDBHisProduct and getNextToDBHisRootProduct consider only such
                    // roots.
                    hisPDetailCurrent.setStatus(HisDataDealStatus.ImportingToDB);
                }
            } else
            {
                //如果是重新推送的数据，则根据重新推送的日期重新分组设置
                //1.移除成功历史数据
                synchronized (hisPDetailCurrent.getProductList())
                {
                    // A reissued child is removed as soon as it is downloaded, not kept for
                    // import. The root's list then counts only reissue files still pending.
                    hisPDetailCurrent.getProductList().remove(hisProductCurrent);
                }

                //2.重新设置时间戳
                if (reissueDate == null)
                {
                    // dataCreateDate is overwritten on every reissue download, so the date passed
                    // by the last call before the list empties is the one kept.
                    DateFormatter df = new DateFormatter(new Date());
                    df.addDay(-2);  //默认取两天前
                    reissueDate = df.getDate();
                }
                hisPDetailCurrent.setDataCreateDate(reissueDate);

                //如果处理完所有重新推送的文件，则将状态设为重新推送
                if (hisPDetailCurrent.getProductList().size() == 0)
                {
                    // The root is set to Reissue only once its last child is removed, and that
                    // status makes getReissueProducts return it.
                    hisPDetailCurrent.setStatus(HisDataDealStatus.Reissue);
                }
            }

            // This save is reached only when a matching child was found. Both early returns above
            // skip the write.
            saveHisProductList();
        }
        finally {
            releaseFile();
        }
    }

    /**
     * 获取下一个待下载的历史产品<br>
     */
    public synchronized HisProduct getNextDownloadHisProduct() {
        // Returns the first not-downloaded child of the first root outside its exception window,
        // in list order. Root status is not checked, and the returned object is the live list
        // element.
        try
        {
            lockFile();
            for (HisProductDealInfo his : hisProductList) {
                //如果正处于异常处理时间内，则不处理
                if (his.isOnExceptionTime())
                    continue;

                HisProduct hisProductCurrent = null;
                //逐个检查是否有未下载文件
                for (HisProduct hisProduct : his.getProductList())
                {
                    if (!hisProduct.isHasDownload())
                    {
                        hisProductCurrent = hisProduct;
                        break;
                    }
                }

                if (hisProductCurrent != null)
                    return hisProductCurrent;
            }

            // null means no root outside its exception window has a child left to download.
            return null;
        }
        finally {
            releaseFile();
        }
    }

    /**
     * 更新出现数据处理错误记录，此时会在异常处理时间内不再处理此数据
     */
    public synchronized void setHisProductError(String productName)
    {
        // Nothing is written for an unknown root.
        try {
            lockFile();
            String rootProduct = TableInfo.getRootProductName(productName);

            HisProductDealInfo hisPDetailCurrent = null;
            for (HisProductDealInfo his : hisProductList)
            {
                if (rootProduct.equalsIgnoreCase(his.getProductName()))
                {
                    hisPDetailCurrent = his;
                    break;
                }
            }

            if (hisPDetailCurrent == null)
                return;

            // isOnExceptionTime, used by every scan here, is read against this timestamp. A root
            // marked here is skipped until its window has passed.
            hisPDetailCurrent.setLastExceptionTime(new Date());  //更新出异常处的时间
            saveHisProductList();
        } finally
        {
            releaseFile();
        }
    }


    /**
     * 获取下一个需要入库的历史产品，此处只获取需要覆盖的产品
     */
    public synchronized HisProduct getNextToDBHisProduct()
    {
        // Serves only Replace roots in ImportingToDB and returns their first downloaded child.
        // removeHisProductAfterToDB removes that child after import, so repeated calls move on
        // through the list.
        try {
            lockFile();

            for (HisProductDealInfo his : hisProductList)
            {
                //如果正处于异常处理时间内或者状态不为待入库，则不处理
                if (his.isOnExceptionTime())
                        continue;

                // A Replace root in any other status, or an Increment root, is skipped here.
                if (his.getStatus() != HisDataDealStatus.ImportingToDB
                            || his.getOptype() != HisDataToDBType.Replace)
                    continue;

                HisProduct hisProductCurrent = null;
                for (HisProduct hisProduct : his.getProductList())
                {
                    if (hisProduct.isHasDownload())
                    {
                        hisProductCurrent = hisProduct;
                        break;
                    }
                }

                if (hisProductCurrent != null)
                    return hisProductCurrent;
            }

            return null;
        }
        finally {
            releaseFile();
        }
    }


    /**
     * 获取下一个需要入库的历史产品，此处只获取增量历史产品
     */
    public synchronized HisProductDealInfo getNextToDBHisRootProduct()
    {
        // Returns the whole root record, not one child, for Increment roots in ImportingToDB.
        try {

            lockFile();

            for (HisProductDealInfo his : hisProductList)
            {
                //如果正处于异常处理时间内或者状态不为待入库，则不处理
                if (his.isOnExceptionTime()
                        || his.getStatus() != HisDataDealStatus.ImportingToDB
                        || his.getOptype() != HisDataToDBType.Increment)
                    continue;

                Connection conn = null;
                try {
                    // A new connection is opened for each candidate root. The finally closes it
                    // even when the root is returned from inside the try.
                    conn = ConnectionFactory.getConnection();
                    DBBase dbBase = DBFactory.getDBInstance(conn);
                    ProductInfo pInfo = ProductList.getInstance().getItem(his.getProductName());
                    // A product missing from ProductList is treated as not a news product.
                    boolean isNews = (pInfo != null) ? pInfo.isNewsProduct():false;

                    // Incremental import is kept only for a non-news product whose table already
                    // exists. Otherwise the root falls through to the switch to Replace below.
                    if (!isNews && dbBase.isTableExists(his.getProductName())) {
                        return his;
                    }

                    //资讯产品或表不存在时，改为覆盖入库
                    his.setOptype(HisDataToDBType.Replace);
                    // After the switch to Replace the loop goes on to the next root. The switched
                    // root is later served by getNextToDBHisProduct, not by this method.
                    saveHisProductList();
                }

                catch (Exception e) {
                    // On a database error the root is left as Increment and skipped for this call,
                    // and the loop tries the next root.
                    logger.error("判断表[" +his.getProductName() +"]是否存在异常:" +Common.getExceptionMsg(e), e);
                } finally {
                    DBBase.close(conn);
                }
            }

            return null;
        }
        finally
        {
            releaseFile();
        }
    }


    /**
     * <p>
     * 移除入库成功的单个产品
     * </p>
     * @param productName 产品名字
     * @param fileID  文件ID
     * @param planDate 这个就是日期分组时间
     */
    public synchronized void removeHisProductAfterToDB(String productName, long fileID, Date planDate)
    {
        // The caller reports one imported child by full name and fileID, plus the planDate used
        // for date grouping.
        try
        {
            lockFile();

            String rootProduct = TableInfo.getRootProductName(productName);
            HisProductDealInfo hisPDetailCurrent = null;
            for(HisProductDealInfo his: hisProductList)
            {
                if(rootProduct.equalsIgnoreCase(his.getProductName()))
                {
                    hisPDetailCurrent = his;
                    break;
                }
            }

            if(hisPDetailCurrent==null)
            {
                return;
            }

            // dataCreateDate is only moved forward, never back, and both it and planDate must be
            // non-null for this comparison.
            if( hisPDetailCurrent.getDataCreateDate().getTime() < planDate.getTime() )
            {
                // Truncates planDate to the start of its day. For example, a planDate of 15:30
                // becomes 00:00:00 of the same day. The string is parsed back with the matching
                // pattern.
                DateFormatter dFormatter = new DateFormatter(planDate);  //将其转换为yyyy-mm-dd 00:00:00形式
                String newDateString = dFormatter.getDayStart();
                Date pdate = dFormatter.getDate();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    pdate = formatter.parse(newDateString);
                }
                catch (Exception e) {
                    // If the day-start string cannot be parsed, the untruncated planDate from the
                    // formatter is kept instead.
                    pdate = dFormatter.getDate();
                }
                hisPDetailCurrent.setDataCreateDate(pdate);
            }

            // A child is removed only when name and fileID both match. A mismatch still leaves the
            // date update above unsaved in memory.
            HisProduct hisProductCurrent = null;
            for(HisProduct hisProduct: hisPDetailCurrent.getProductList())
            {
                if(hisProduct.getProductName().equalsIgnoreCase(productName)
                        && hisProduct.getFileID() == fileID)
                {
                    hisProductCurrent = hisProduct;
                    break;
                }
            }

            if(hisProductCurrent == null)
                return;

            synchronized (hisPDetailCurrent.getProductList())
            {
                hisPDetailCurrent.getProductList().remove(hisProductCurrent);
            }

            // When the last child has been imported, the root moves to TableSwitch, which makes
            // getSwitchProducts return it.
            if(hisPDetailCurrent.getProductList().size() == 0)
            {
                hisPDetailCurrent.setStatus(HisDataDealStatus.TableSwitch);
            }

            saveHisProductList();
        }
        finally {
            releaseFile();
        }

    }

    /**
     * 直接移除一个根产品下的所有子产品数据
     * @param productName 全产品名称
     * @param clearIncFile 是否同时清除其增量历史产品数据文件
     */
    public synchronized void removeRootProduct(String productName, Boolean clearIncFile)
    {
        // Removes the whole root record found by root name. The history data directory is deleted
        // only when clearIncFile is true.
        try {
            lockFile();
            String rootProduct = TableInfo.getRootProductName(productName);

            HisProductDealInfo hisPDetailCurrent = null;
            for (HisProductDealInfo his : hisProductList)
            {
                if (rootProduct.equalsIgnoreCase(his.getProductName())) {
                    hisPDetailCurrent = his;
                    break;
                }
            }

            if (hisPDetailCurrent == null)
                return;

            // The list is also locked on itself here, as in addHisProduct.
            synchronized (hisProductList)
            {
                hisProductList.remove(hisPDetailCurrent);
            }

            // The save happens before any directory deletion, so a failed delete still leaves the
            // root gone from the progress file.
            saveHisProductList();

            //成功后也要同时成功清除历史数据文件
            if (clearIncFile)
            {
                // With clearIncFile, the root's "-H" history data directory is deleted.
                File hisProductDir = new File(Common.combineLocalPath(AppConfig.getInstance().getRealFileDataDir(), rootProduct +"-H"));
                // Deletion runs only after the record has been removed and saved.
                FileUtil.deleteFile(hisProductDir);
            }
        }
        finally {
            releaseFile();
        }
    }

    /**
     * 设置全部历史数据均需要重新推送<br>
     * @param productName
     */
    public synchronized void setProductReissueStatus(String productName) {

        // Only the first matching root is changed, and the file is written only when a match
        // exists.
        try {
            lockFile();
            String rootProduct = TableInfo.getRootProductName(productName);

            for(HisProductDealInfo his: hisProductList)
            {
                if(rootProduct.equalsIgnoreCase(his.getProductName()))
                {
                    his.setStatus(HisDataDealStatus.Reissue);
                    saveHisProductList();
                    break;
                }
            }
        }
        finally {
            releaseFile();
        }
    }

    /**
     * 设置历史数据处理完毕<br>
     * @param productName
     */
    public synchronized void setProductFinishStatus(String productName) {

        // The file is saved only when a root matches. Finish is not checked by any query here, so
        // a finished root is left out of the status-based queries.
        try {
            lockFile();
            String rootProduct = TableInfo.getRootProductName(productName);

            for(HisProductDealInfo his: hisProductList)
            {
                if(rootProduct.equalsIgnoreCase(his.getProductName()))
                {
                    his.setStatus(HisDataDealStatus.Finish);
                    saveHisProductList();
                    break;
                }
            }
        }
        finally {
            releaseFile();
        }
    }

    /**
     * 取消历史产品处理，此时做的操作包括：<br>
     * 1.删除并取消历史产品处理过程<br>
     * 2.删除本地任务信息文件及下载的数据(含临时数据文件)<br>
     * 为保证数据一致性，所有后续操作都必须依赖此信息进行。<br>
     * @param productName  产品名称(可以是根产品名称，也可以是全名称)
     */
    public synchronized OpResult cancelHisProduct( String productName )
    {
        // Cancelling clears the cache entry first, then deletes local files, and in Both mode
        // drops the table.
        OpResult result = new OpResult();
        // The root name is worked out once so that the cache removal and every deleted path use
        // the same name.
        String rootProduct = TableInfo.getRootProductName( productName );

        try {
            logger.info( "取消历史产品处理:" +productName );

            //从缓存信息中清除该历史信息(removeRootProduct locks the file itself)
            // Passes false, so the data directory is kept. This method instead deletes the "-H"
            // directory and the table-structure XML below.
            removeRootProduct( rootProduct, false );
        }
        finally {
            // removeRootProduct has already released its own lock. This call therefore finds the
            // fields null and does nothing.
            releaseFile();
        }

        //清除本地的文件夹等信息
        try {
            // The table-structure file sits at fileInfoDir/root/root.xml, inside the root's own
            // subfolder of the file-info directory.
            String productTableStructFilePath = AppConfig.getInstance().getFileInfoDir() + File.separator
                    +rootProduct +File.separator +
                    rootProduct +".xml";

            FileUtil.deleteFile(productTableStructFilePath);


            File hisProductDir = new File( Common.combineLocalPath( AppConfig.getInstance().getRealFileDataDir(),
                    rootProduct +"-H" ) );
            // This deletes the same root-H directory that removeRootProduct would delete with
            // clearIncFile set to true.
            FileUtil.deleteFile(hisProductDir);

            //清除DB层的临时表、数据
            if( AppConfig.getInstance().getAppMode() == AppMode.Both )
            {
                // Only in Both mode is the root's real table dropped. In that mode the result
                // returned is the one from deleteTable.
                TableInfo tbInfo = new TableInfo( rootProduct, true );
                result = deleteTable( tbInfo.getRealTableName() );
            }

        } catch (Exception e) {
            // Errors from file deletion or table lookup are put into the result and not thrown. By
            // then the cache entry is already removed.
            result.setErrorInfo( Common.getExceptionMsg(e), e );
        }

        return result;
    }


    /**
     * 删除一个表<br>
     * @param tableName
     */
    private OpResult deleteTable( String tableName ) {
        // Returns an OpResult with no error set when the table is missing or the drop succeeds.
        // Failures are recorded in it and logged, not thrown.
        OpResult result = new OpResult();
        Connection conn = null;

        try {
            conn = ConnectionFactory.getConnection();
            DBBase dbBase = DBFactory.getDBInstance(conn);

            // The existence check makes a repeated cancel a no-op at the database level.
            if( dbBase.isTableExists( tableName ) ) {
                dbBase.execute("drop table " + tableName);
            }

        } catch (Exception e) {
            result.setErrorInfo( Common.getExceptionMsg(e), e );
            logger.error( "取消历史产品产品接收或者重新推送历史数据时，清理临时表"
                    +tableName+"异常", e );
        } finally {
            // The connection is closed on every path, including after a failure.
            DBBase.close(conn);
        }
        return result;
    }

    /**
     * 判断历史数据信息及内容是否一致且有效，判断条件：<br>
     * 历史产品存在且记录文件ID与索引文件对应ID一致<br>
     * 该方法是准确判断历史产品数据的方法，需要判断该历史产品时，需取其准确的文件ID
     * @param productName 通过索引文件获取的全产品名称
     * @param fileID  通过索引文件获取的文件ID
     */
    public synchronized boolean isHisProductValidate(String productName, long fileID)
    {
            // True only when the root exists and holds a child with the same full name, ignoring
            // case, and exactly the same fileID.
            try {
                lockFile();
                boolean isValidate = false;

                HisProductDealInfo hisPDetailCurrent = null;
                String rootProduct = TableInfo.getRootProductName(productName);
                for(HisProductDealInfo his: hisProductList)
                {
                    if(rootProduct.equalsIgnoreCase(his.getProductName()))
                    {
                        hisPDetailCurrent = his;
                        break;
                    }
                }

                //如有相应的历史产品处理信息根，则在该记录中处理
                if(hisPDetailCurrent!=null)
                {
                    for(HisProduct hisProduct: hisPDetailCurrent.getProductList())
                    {
                        if(hisProduct.getProductName().equalsIgnoreCase(productName)
                                && hisProduct.getFileID()==fileID)
                        {
                            isValidate = true;
                            break;
                        }
                    }
                }

                // An unknown root or a fileID mismatch both give false.
                return isValidate;
            }
            finally {
                releaseFile();
            }

    }


    /**
     * 判断历史数据产品根是否已存在<br>
     * @param productName
     */
    public synchronized boolean isHisRootProductValidate(String productName)
    {
        // Checks the root name only. Children and fileIDs are not consulted.
        try {
            lockFile();

            String rootProduct = TableInfo.getRootProductName(productName);
            for(HisProductDealInfo his: hisProductList)
            {
                if(rootProduct.equalsIgnoreCase(his.getProductName()))
                {
                    // Returning from inside the try still runs the finally, so the lock is
                    // released.
                    return true;
                }
            }

            return false;
        }
        finally {
            releaseFile();
        }

    }

    /**
     * 获取需要切换的产品列表<br>
     */
    public synchronized List<HisProductDealInfo> getSwitchProducts()
    {
        // Returns the live TableSwitch records in list order, leaving out any inside their
        // exception window. The list may be empty but is never null.
        try {
            lockFile();

            List<HisProductDealInfo> switchProducts = new ArrayList<HisProductDealInfo>();

            for(HisProductDealInfo his: hisProductList)
            {
                //如果正处于异常处理时间内或者状态不为表切换，则不处理
                if(his.isOnExceptionTime())
                    continue;

                // equals on the enum gives the same result as the == used by the other scans.
                if(!his.getStatus().equals(HisDataDealStatus.TableSwitch))
                    continue;

                switchProducts.add(his);
            }

            return switchProducts;
        }
        finally {
            releaseFile();
        }

    }

    /**
     * 获取需要重新推送的产品列表<br>
     */
    public synchronized List<HisProductDealInfo> getReissueProducts()
    {
        // Returns the live Reissue records the same way getSwitchProducts does, and likewise never
        // null.
        try {
            lockFile();

            List<HisProductDealInfo> reissueProducts = new ArrayList<HisProductDealInfo>();

            for(HisProductDealInfo his: hisProductList)
            {
                //如果正处于异常处理时间内或者状态不为重新推送，则不处理
                if(his.isOnExceptionTime())
                    continue;

                if(!his.getStatus().equals(HisDataDealStatus.Reissue))
                    continue;

                reissueProducts.add(his);
            }

            return reissueProducts;
        }
        finally {
            releaseFile();
        }

    }

    /**
     * 获取本地已下载的历史数据文件列表<br>
     * @param hisProductInfo
     *
     */
    public List<ToDBFileInfo> getFileList(HisProduct hisProductInfo)
    {

        // Not synchronized and takes no file lock. Besides returning files, it deletes stale,
        // misnamed and superseded files on disk.
        List<ToDBFileInfo> fileList = new ArrayList<ToDBFileInfo>();

        //检查是否存在对应的历史产品，如不存在则返回空列表
        String rooProductName = TableInfo.getRootProductName(hisProductInfo.getProductName());
        // An unknown root product returns an empty list before any file is touched.
        ProductInfo pInfo = ProductList.getInstance().getItem(rooProductName);
        if(pInfo == null)
            return fileList;


        // Downloaded files live under realFileDataDir/root-H/fullProductName.
        String productDirName = rooProductName +"-H" +File.separator+hisProductInfo.getProductName();
        File productDir = new File( Common.combineLocalPath(AppConfig.getInstance().getRealFileDataDir(),
                productDirName) );

        if(!productDir.exists() )
            return fileList;

        // listFiles returns null on an I/O error or when the path is not a directory, which gives
        // an empty result.
        File[] tempList = productDir.listFiles();
        if(tempList == null)
            return fileList;



        for(File fileChild: tempList)
        {
            //表结构文件不在这里处理
            if(fileChild.getName().equalsIgnoreCase(hisProductInfo.getProductName()+".xml" ))
                continue;

            //超过60天的数据直接删除
            long deltaDays = (new Date().getTime() - fileChild.lastModified()) / 1000 / 60 / 60 / 24;
            // deltaDays is a whole number of days, rounded down. A file 60 days and 23 hours old
            // gives 60 and survives this check, while one 61 days old is deleted.
            if( deltaDays > 60 ) {
                FileUtil.deleteFile( fileChild );
                continue;
            }

            //只处理.xml.gz数据文件
            String fileName = fileChild.getName();
            // Other files are deleted once older than 30 days. Files over 60 days were already
            // removed above, so this catches those 31 to 60 days old, and younger ones are
            // skipped.
            if(!fileName.toLowerCase().endsWith(".xml.gz"))
            {
                //超过30天的数据直接删除
                if(deltaDays > 30 ) {
                    FileUtil.deleteFile( fileChild );
                    continue;
                }

                continue;
            }

            //验证文件命名是否正确
            String fileNameArr[] = fileName.split("#");
            // Data file names must split into exactly three parts on '#'. The first part must be a
            // number because Long.parseLong reads it; a file with a non-numeric first part is skipped.
            // Names with any other count of parts are deleted.
            if(fileNameArr.length!=3)
            {
                FileUtil.deleteFile( fileChild );
                continue;
            }

            long threadNo;
            try {
                // The first '#' part is the thread number.
                threadNo = Long.parseLong(fileNameArr[0]);
            } catch (NumberFormatException e) {
                continue;
            }
            // The second and third name parts and the absolute path go into ToDBFileInfo. The
            // fileID compared below comes from that object.
            ToDBFileInfo fileInfo = new ToDBFileInfo(threadNo, hisProductInfo.getProductName(),
                    fileNameArr[1], fileChild.getAbsolutePath(), fileNameArr[2], true, true);
            fileInfo.setNewsProduct(pInfo.isNewsProduct());
            // Files whose ID differs from the child's fileID are neither listed nor deleted here.
            // Only the 30 and 60 day age rules remove them later.
            if(hisProductInfo.getFileID() == fileInfo.getFileID())
                fileList.add(fileInfo);

        }

        //对文件列表进行排序，并删除老文件，仅保留最新的一个文件
        Collections.sort(fileList);
        // With i++ and then i-- on each pass, i stays at 0, so the head of the sorted list is
        // deleted and removed until one entry is left. For example, three matching files leave
        // only the last in sort order.
        for(int i=0; i< fileList.size()-1; i++  )
        {
            FileUtil.deleteFile(fileList.get(i).getFileFullPath());
            fileList.remove(i--);
        }

        return fileList;

    }

    /**
     * 获取本地已下载的历史数据文件列表<br>
     * @param hisRootProduct
     *
     */
    public List<ToDBFileInfo> getFileList(HisProductDealInfo hisRootProduct)
    {
        // Each child's call applies its own deletions, so listing a root also prunes the files of
        // all its children.
        List<ToDBFileInfo> fileList = new ArrayList<ToDBFileInfo>();
        for(HisProduct hisProduct:hisRootProduct.getProductList())
        {
            List<ToDBFileInfo> list = getFileList(hisProduct);
            if(list.size() > 0)
                fileList.addAll(list);
        }

        //对文件列表进行排序
        Collections.sort(fileList);

        // The merged list is re-sorted across children, and each child adds at most one file.
        return fileList;

    }

}
