/*
 * Runs a periodic client upgrade task. The first pass waits two minutes and then upgrades at once.
 * Each later pass sleeps one minute, checks the stop flag, and every few minutes either copies
 * download-only files or restarts the Data2DbOnly client when a copy list is present; it runs a
 * full upgrade check only after four hours. In Data2DbOnly mode, version details are written to
 * version.txt under the file info directory. In DownloadOnly mode, SenVersion reads that same file
 * and appends its text to the version string it uploads.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.upgrade.AutoUpdate;
import cn.com.selmetix.filesync.client.upgrade.FileCopy;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.Date;

public class ClientUpgradeThread extends ThreadBase implements IRefreshTime{

	/**
	 * Start of the four-hour upgrade interval, reset only after an upgrade pass finishes without
	 * throwing.
	 */
	private Date lastUpgradeTime = new Date();
	
	/**
	 * Start of the five-minute copy and check interval.
	 */
	private Date lastUpgradeDownOnlyTime = new Date();
	
	/**
	 * True until the first runInner pass, which skips both time gates.
	 */
	private Boolean isFirst = true;
	
	public ClientUpgradeThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}
	
	@Override
	public void runBeforeInner() {
		if(isFirst){
			super.innerSleep(2*60*1000);
		}
	}

	@Override
	public void runInner() {
		try {
			if(!isFirst){
				super.innerSleep(1*60*1000);
				if(notifyStop)
					return;	
				// Whole minutes by integer division, so more than 5 needs 6 full minutes: 5 min 59
				// s counts as 5 and waits.
				if(((new Date().getTime()-lastUpgradeDownOnlyTime.getTime())/1000/60)>5)//5分钟copy
				{
					if(AppConfig.getInstance().getAppMode() == AppMode.DownloadOnly){//下载模式
						FileCopy fileCopy= new FileCopy();
						fileCopy.copyDownOnlyFile();
					}
					else if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {//内网入库模式
						// A copylist.xml under the upgrade directory's INFO folder makes the inner
						// client restart after 2000 ms.
						String innerVersionAndPathInfoPath = AppConfig.getInstance().getUpGradeDir()+File.separator+"INFO"+File.separator+"copylist.xml";	
						File fileCopy= new File(innerVersionAndPathInfoPath);
						if(fileCopy.exists())
				    	{
							SystemControl.restart("内网升级文件,自动退出", 2000);
				    	}
					}
					lastUpgradeDownOnlyTime = new Date();
				}
				// Fewer than 240 elapsed minutes ends the pass without upgrading.
				if(((new Date().getTime()-lastUpgradeTime.getTime())/1000/60) < 4*60)//4小时升级
					return;
			}
			isFirst = false;
			AutoUpdate upgrade = new AutoUpdate();
			upgrade.setRefreshMethod(this);
			
			// Modes other than Data2DbOnly upload version details and run the full upgrade.
			// Data2DbOnly only writes them locally and runs the download-only upgrade.
			if(AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly){//内网入库模式，内网客户端不上传升级信息
				SenVersion(isService);
				upgrade.run();
			}
			else {
				SaveVersion(isService);
				upgrade.runDownOnly();		
			}
			lastUpgradeTime = new Date();	
		} catch (Exception ec) {
			logger.error(getName() + "Exception", ec);
		} catch (Error e) {
			logger.error(getName() + "Error", e);
		}
	}

	/**
	 * Set through setService and passed to the version builders to label the start mode.
	 */
	boolean isService = false;
	public void setService(boolean isService){
		this.isService = isService;
	}
	
	
	static final String name="version.txt";
	/**
	 * Static, so it is read from the configuration once, when the class is initialised.
	 */
	static final String innerVersionInfoPath=AppConfig.getInstance().getFileInfoDir();
	
	/**
	 * Builds the version text, adds the inner client's version.txt contents in DownloadOnly mode,
	 * and uploads the result. Failures are only logged.
	 */
	private void SenVersion(boolean blServer){
		try{
			StringBuilder version=new StringBuilder();
			version.append(getVersion(blServer));
			//在下载模式下添加内网升级程序添加版本信息
			if (AppConfig.getInstance().getAppMode() == AppMode.DownloadOnly) {
				File file=new File(Common.combineLocalPath(innerVersionInfoPath, "version.txt"));
				if (file.exists()) {
					refreshLastActiveTime();
					String strData2DbOnly = FileUtil.readTxtContent(file);
					version.append(",内网信息:").append(strData2DbOnly);
				}
			}
			
			String strVersion=version.toString();
			// Text over 999 characters is cut to its first 998; for example, 1200 characters
			// become 998.
			if(strVersion.length()>999)
				strVersion=strVersion.substring(0, 998);
			OpTResult<Boolean> updataVersionResult = DataDownloader.instance.updataVersion(strVersion);
			refreshLastActiveTime();
			if(!updataVersionResult.IsSuccess())
				logger.error(updataVersionResult.getErrorInfo());
		}catch(Exception e){
			logger.error("上传当前版本信息出错！"+Common.getExceptionMsg(e), e);
		}
	}
	
	//将内网程序版本信息写入本地文件
	private void SaveVersion(boolean blServer){
		try{
			String strVersion=getVersion(blServer);
			if(strVersion.length()>999)
				strVersion=strVersion.substring(0, 998);
			FileUtil.WriteFile(strVersion,Common.combineLocalPath(innerVersionInfoPath, "version.txt"));
		}catch(Exception e){
			logger.error("上传当前版本信息出错！"+Common.getExceptionMsg(e), e);
		}
		
	}
	
	/**
	 * Joins the fields with "; ". Database details are included only in Both or Data2DbOnly mode.
	 * Any exception becomes returned error text instead of being thrown.
	 */
	private String getVersion(boolean blServer) throws Exception{
		try{
			DBConfigInfo dbinfo = DBConfigInfo.getInstance();
			StringBuilder version=new StringBuilder();
			if (AppConfig.getInstance().getAppMode() == AppMode.Both
					|| AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {
				version.append("选择数据库:").append(dbinfo.getDBType()+" "+dbinfo.getDBVersion());
				version.append("; 系统读取数据库信息:").append(getDBInfo(dbinfo.getDBType().toString()));
			}
			version.append("; 模式:").append(AppConfig.getInstance().getAppMode().toString());
			WebServerModel webServer=LoginCRMInfo.getInstance().getWebServer();
			String webHost= webServer==null?"null":webServer.getServerHost();
			version.append("; 链接服务器IP:").append(webHost);
			version.append("; 客户端IP:").append(getLocalIp());

			version.append("; 操作系统 :"+System.getProperty("os.name"));
			version.append("; 版本信息:").append("V7.5.22");
			if(blServer){
				version.append("; 启动模式：服务模式");
			}
			else{
				version.append("; 启动模式：界面模式");
			}
			return version.toString();	
		}catch(Exception e){
			logger.error("获取客户端基本信息异常",e);
			return "获取客户端基本信息异常："+Common.getExceptionMsg(e);
		}
	}
	
	/**
	 * Falls back to the loopback address when the local host address cannot be resolved.
	 */
	private String getLocalIp(){
	    try {
	        return InetAddress.getLocalHost().getHostAddress();
	   } catch (Exception e) {
	        return "127.0.0.1";
	    }    
	}	

	
	/**
	 * 获取数据库连接信息
	 * @param dbType
	 * @return
	 */
	public String getDBInfo(String dbType) {
		MessageInfoProxy.SysINFO(Messages.getString("FirstLogInTest.start.check.encoding"));
		Connection conn  = null;
		try {
			refreshLastActiveTime();
			conn = ConnectionFactory.getConnection();
			DBBase dbBase = DBFactory.getDBInstance(conn);
			return dbBase.getDBVersion();
		} catch (Exception e) {
			return "无法获取数据库版本信息："+Common.getExceptionMsg(e);
		} finally {
			DBBase.close(conn);
		}
	}
}
