/*
 * Exposes the settings in serverconfig.xml as typed getters and setters. Each one reads or writes
 * a single named key through getValue and setValue, which it inherits from ConfigBase. One shared
 * instance is built by startInstance, and getInstance returns null until that call succeeds.
 * Several numeric getters clamp or replace out-of-range values on every read, so a bad value
 * written by a setter is only corrected when it is read back. Changing the news-content flag also
 * calls DataDownloader.instance, so that setter needs the downloader to be in place.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.enums.DataFormat;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

/**
 * 对应于缺省的本地配置文件
 * 相应的处理类
 */
public class ServerConfig extends ConfigBase {

    /**
     * Stays null until startInstance completes a successful init; getInstance hands it out with no
     * check.
     */
    private static ServerConfig instance=null;

    public static ServerConfig getInstance(){
        return instance;
    }

    /**
     * 开始实例化入口,此方法应外部主函数调用来确保项目程序的运行
     * @return 返回值结果封装类
     */
    public static OpResult startInstance(){
        // If an instance already exists, this new result object is what the caller gets back, not
        // the result of the first start.
        OpResult result=new OpResult();
        if(instance==null)
        {
            synchronized (ServerConfig.class) {
                // Checked a second time inside the lock so that two threads passing the outer
                // check together create only one instance.
                if(instance==null)
                {
                    ServerConfig app=new ServerConfig();
                    result=app.init();
                    // On a failed init the method returns before instance is assigned, so the
                    // object is discarded and a later call tries again.
                    if(!result.IsSuccess())
                        return result;

                    instance=app;
                }
            }
        }
        return result;
    }

    /**
     * Private, so startInstance is the only way to get a loaded instance.
     */
    private ServerConfig()
    {
    }

    public String getDBSchema()
    {
        return getValue("dbschema", "");
    }
    /**
     * 此参数用于设置批处理时，每批提交的记录条数
     * 小于0时按10处理，大于50000时按50000处理
     * 默认值为5000
     * @return
     */
    public int getCommitCount()
    {
        // Worked values: -3 becomes 10, 60000 becomes 50000, and 0 through 50000 pass unchanged
        // because only negatives are raised.
        int count=getValue("commitCount", 5000);
        if (count < 0)
            count = 10;
        else if (count > 50000)
            count = 50000;

        return count;
    }
    /// <summary>
    /// 批处理的行数，超出范围时使用默认值200
    /// </summary>
    public int getBatchRowCount()
    {
        int count=getValue("batchRowCount", 200);
        // Unlike getCommitCount, an out-of-range value is replaced by the default rather than
        // clamped: 1500 and -1 both give 200, while 0 is kept.
        if (count > 1000 || count < 0)
            count = 200;
        return count;
    }

    /// <summary>
    /// 如果获取记录信息写日志
    /// </summary>
    public boolean getWriteRecordLog()
    {
        return getValue("writeRecordLog", false);
    }
    /// <summary>
    /// 获取日志保存天数
    /// </summary>
    /// <returns></returns>
    public int getRecordLogKeepDays()
    {
        // The default is 1, and no range check is applied, so 0 or a negative comes back exactly
        // as stored.
        return getValue("keepdates", 1);
    }
    public void setRecordLogKeepDays(String keepdates)
    {
        // Text is converted with 0 passed as the fallback, and the number is stored with no range
        // check.
        int keepdays=TypeConverter.toInt(keepdates, 0);
        setValue("keepdates", String.valueOf(keepdays));
    }

    public void setWriteRecordLog(boolean bSet)
    {
        setValue("writeRecordLog", Boolean.toString(bSet));
    }

    public boolean getWriteRecordDB()
    {
        return getValue("writeRecordDB", false);
    }
    public void setWriteRecordDB(boolean bSet)
    {
        setValue("writeRecordDB", Boolean.toString(bSet));
    }

    public String getClientOPDateField()
    {
        return getValue("ClientOPDate", "");
    }
    public void setClientOPDateField(String value)
    {
        setValue("ClientOPDate", value);
    }
    public String getClientAddDateField()
    {
        return getValue("ClientAddDate", "");
    }
    public void setClientAddDateField(String value)
    {
        setValue("ClientAddDate", value);
    }
    public Boolean getUseServerMOpDate()
    {
        return getValue("UseServerMOpDate", false);
    }
    public void setUseServerMOpDate(Boolean value)
    {
        setValue("UseServerMOpDate", Boolean.toString(value));
    }

    /// <summary>
    /// 数据库更新时，使用的线程数量
    /// </summary>
    /// <returns></returns>
    public int getDBJobThreadCount()
    {
        // The accepted range is 1 to 5; anything else, such as 8 saved through
        // setDBJobThreadCount, reads back as 3.
        int threadCount=getValue("dbThreadCount", 3);

        if (threadCount < 1 || threadCount > 5)
            threadCount = 3;

        return threadCount;
    }
    public void setDBJobThreadCount(String threadCount)
    {
        // Stores the converted number as it is; the 1 to 5 limit is applied only when
        // getDBJobThreadCount reads it.
        int count=TypeConverter.toInt(threadCount, 3);
        setValue("dbThreadCount", String.valueOf(count));
    }

    /// <summary>
    /// 自动下载时每次下载的线程数量
    /// </summary>
    public Integer getDownloadThread()
    {
        // The accepted range is 1 to 3, so a stored 0 or 4 reads as 2.
        int threadCount= getValue("threadCount", 2);

        if (threadCount < 1 || threadCount > 3)
            threadCount = 2;

        return threadCount;
    }

    public void setDownloadThread(String threadCount)
    {
        int count=TypeConverter.toInt(threadCount, 2);
        setValue("threadCount", String.valueOf(count));
    }

    /// <summary>
    /// 某一天数据下载失败时，往前追溯的天数
    /// </summary>
    public int getDownloadRetryCount()
    {
        // The accepted range is 5 to 20, so 3 or 25 both read as 10.
        int count=getValue("downloadretrycount", 10);
        if (count < 5 || count > 20)
            count = 10;

        return count;
    }
    public void setDownloadRetryCount(String count)
    {
        int ncount=TypeConverter.toInt(count, 10);

        setValue("downloadretrycount", Integer.toString(ncount));
    }

    /// <summary>
    /// 是否自动扩展服务器端返回的字段到本地数据库
    /// </summary>
    public boolean getAutoExpandField()
    {
        return getValue("autoExpandField", true);
    }
    public void setAutoExpandField(boolean bset)
    {
        setValue("autoExpandField", Boolean.toString(bset));
    }

    /// <summary>
    /// 扩展新字段时，是否会扩展成文本字段
    /// </summary>
    public boolean getExpandFieldDisableClob()
    {
        return getValue("expandFieldDisableClob", true);
    }
    public void setExpandFieldDisableClob(boolean bset)
    {
        setValue("expandFieldDisableClob", Boolean.toString(bset));
    }
    /// 删除表数据时，保存最近多少个备份文件
    public int getKeepBackFileDays()
    {
        // Only negatives are corrected, to 0; there is no upper bound.
        int backFileCount = getValue("keepBackFileDays", 0);
        if (backFileCount < 0)
            backFileCount = 0;
        return backFileCount;
    }
    public void setKeepBackFileDays(Integer backFileCount)
    {
        // Negative counts are stored as 0, which matches the read-side rule in
        // getKeepBackFileDays.
        if (backFileCount < 0)
            backFileCount = 0;
        setValue("keepBackFileDays", Integer.toString(backFileCount));
    }

    ///设置是否自动解压缩
    public boolean getUnzipFile()
    {
        return getValue("unzipfile", false);
    }
    public void setUnzipFile(boolean bValue)
    {
        setValue("unzipfile", Boolean.toString(bValue));
    }
    public boolean getKeepZipFile()
    {
        return getValue("keepzipfile", false);
    }
    public void setKeepZipFile(boolean bValue)
    {
        setValue("keepzipfile", Boolean.toString(bValue));
    }

    public boolean getClearLog()
    {
        return getValue("clearLog", false);
    }

    public void setClearLog(boolean bValue)
    {
        setValue("clearLog", Boolean.toString(bValue));
    }

    ///是否使用truncate语句。
    /// 默认不使用。
    public boolean getUseTruncate()
    {
        return getValue("usetruncate", false);
    }

    public String getDbEncoding()
    {
        String encoding= getValue("dbencoding", "GBK");
        // Any stored value other than GBK, in any letter case, is reported as UTF-8; a stored
        // "gbk" is returned in its stored lowercase form.
        if (!encoding.equalsIgnoreCase("GBK"))
            encoding = "UTF-8";

        return encoding;
    }
    public void setDbEncoding(String encoding)
    {
        // Normalises the input to exactly GBK or UTF-8, so a value written here is one of the two
        // spellings getDbEncoding recognises.
        if (encoding.equalsIgnoreCase("GBK"))
            encoding = "GBK";
        else
            encoding = "UTF-8";

        setValue("dbencoding", encoding);
    }
    public int getDbInterval()
    {
        int interval=getValue("dbinterval", 0);
        // A negative interval becomes 100, while the default 0 passes through unchanged.
        if (interval < 0)
            interval = 100;

        return interval;
    }

    public boolean getUseSqlServerDatetime()
    {
        return getValue("useSqlServerDatetime", true);
    }

    public boolean getIsAutoUpgrade()
    {
        return getValue("autoupgrade", true);
    }

    public String getFileNameFormat()
    {
        return getValue("fileNameFormat", "");
    }

    /**
     * 是否需要根据字段配置文件来的转换方法来转换数据数值
     * @return
     */
    public boolean getConfigFileds()
    {
        return getValue("configFileds", false);
    }

    /**
     * 获取服务器返回的数据格式
     * @return
     */
    public DataFormat getDataFormat()
    {
        int mode=getValue("dataFormat", 0);
        // Only indexes from 0 up to one less than the number of DataFormat constants reach
        // DataFormat.valueOf; with three constants, for example, 3 or -1 yield DataFormat.none.
        if (mode >= 0 && mode < DataFormat.values().length)
            return DataFormat.valueOf(mode);
        else
            return DataFormat.none;
    }
    public boolean getGzipData()
    {
        return getValue("gzipData", false);
    }

    /**
     * 获取行分隔符
     * @return
     */
    public String getTxtRowSplitString()
    {
        String rowSplit= getValue("rowSplitString", "\u2528");
        return rowSplit;
    }

    /**
     * 列分隔符
     * @return
     */
    public String getTxtColSplitString()
    {
        return getValue("colSplitString", "\u2537");
    }

    /**
     * 转成txt格式的文件时是否需要表头
     * 默认需要
     * @return
     */
    public boolean getNeedHeader()
    {
        return getValue("needHeader", true);
    }
    
    public boolean getConvertFile()
    {
    	// True for every data format except none, so whether files are converted follows entirely
    	// from the dataFormat setting.
    	if (getDataFormat() != DataFormat.none)
    		return true;
    	else
    		return false;
    }
    
    /**
     * 是否在数据值为空的时候用空指针。
     * 默认false.
     * @return
     */
    public boolean getUseNullForEmpty()
    {
    	return getValue("useNullForEmpty", false);
    }
    
    /**
     * 数据转换中，TXT格式文件编码方式。
     * @return
     */
    public String getDataFormatEncoding()
    {
    	return getValue("dataFormatEncoding", "UTF-8");
    }

    /**
     * 保存的数据库是否建立索引实时更新触发器。默认不需要
     */
    public boolean getIndexTrigger()
    {
        return getValue("IndexTrigger", false);
    }
    public void setIndexTrigger(Boolean bSet)
    {
        setValue("IndexTrigger", Boolean.toString(bSet));

    }
    /**
     * 是否下载新的资讯文章内容。
     */
    public boolean getNewsContent()
    {
        return getValue("NeedNewContent", true);
    }
    /**
     * 设置新闻等获取内容
     * @param bSet
     */
    public void setNewsContent(Boolean bSet)
    {
        setValue("NeedNewContent", Boolean.toString(bSet));

        // The flag is stored first and then pushed to the downloader; if the downloader reports
        // failure, the error is only logged and the stored value stays.
        OpTResult<Boolean> updateNeedNewContent = DataDownloader.instance.updateNeedNewContent(bSet);
        if (!updateNeedNewContent.isSuccess())
            logger.error(updateNeedNewContent.getErrorInfo());
    }

    public boolean getNeedExpandNewsField()
    {
        return getValue("expandNewsField", false);
    }
    public void setNeedExpandField(boolean bSet)
    {
        // Writes the expandNewsField key, which is the same key getNeedExpandNewsField reads.
        setValue("expandNewsField", Boolean.toString(bSet));
    }

    /**
     * 设置Linux端上传文件权限。
     * @return
     */
    public String getLinuxFileAuthCfg()
    {
        // The default is the string "-1", returned as text with no conversion.
        return getValue("linuxFileAuth", "-1");
    }
    public void setLinuxFileAuthCfg(String auth)
    {
        setValue("linuxFileAuth",auth);
    }
    /**
     * 设置Windows端上传文件权限。
     * @return
     */
    public String getWindowsFileAuthCfg()
    {
        return getValue("windowsFileAuth", "-1");
    }
    public void setWindowsFileAuthCfg(String auth)
    {
        setValue("windowsFileAuth",auth);
    }

    /**
     * 判断是否只在单独下载的地址上解压缩文件
     */
    public boolean isUnzipStandardOnDownloadOnly(){

        return getValue("unzipStandardOnDownloadOnly",false);
    }

    /**
     * 是否保留gzip文件的源文件
     * @return
     */
    public boolean isKeepGzipFile()
    {
        return getValue("keepGzipFile", false);
    }
    @Override
    protected String getConfigFileName() {
        // Name of the file that holds these settings, given to the base class through this
        // override.
        return "serverconfig.xml";
    }

    @Override
    protected String getRootNodeName() {
        // Root element name for that file, paired with getConfigFileName.
        return "serverconfig";
    }
}
