/*
 * Startup code for the file-sync client. A static initializer loads third-party and JNI libraries
 * and then the log4j configuration, and main picks a start class by reflection. The remaining
 * static helpers cover the startup steps: load every configuration singleton, report the run mode,
 * and wait until the database and web service answer. They also pick the database encoding, record
 * the result of a pending upgrade, and start the worker threads that ThreadMonitor runs for the
 * current AppMode. The only shared state here is hasTestWebservice, which caches a successful
 * web-service check across calls.
 */
package cn.com.selmetix.filesync.client.main;

import cn.com.selmetix.filesync.client.cache.HisProductCache;
import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.clientenvironment.DbNoPoolMonitor;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.client.config.PrdConfig;
import cn.com.selmetix.filesync.client.config.ProxyInfo;
import cn.com.selmetix.filesync.client.config.QProductInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.config.TableMapInfo;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.dispatcher.ClientUpgradeThread;
import cn.com.selmetix.filesync.client.dispatcher.DBLogClearThread;
import cn.com.selmetix.filesync.client.dispatcher.DaemonRunningCheckThread;
import cn.com.selmetix.filesync.client.dispatcher.DataFileDownLoadThread;
import cn.com.selmetix.filesync.client.dispatcher.DataFileToConvertScanThread;
import cn.com.selmetix.filesync.client.dispatcher.DataFileToConvertThread;
import cn.com.selmetix.filesync.client.dispatcher.DataFileToDBScanThread;
import cn.com.selmetix.filesync.client.dispatcher.DataFileToDBThread;
import cn.com.selmetix.filesync.client.dispatcher.FileLogClearThread;
import cn.com.selmetix.filesync.client.dispatcher.GetDataFileInfoThread;
import cn.com.selmetix.filesync.client.dispatcher.HisDataFileDownLoadThread;
import cn.com.selmetix.filesync.client.dispatcher.HisDataFileToDBThread;
import cn.com.selmetix.filesync.client.dispatcher.HisIncreament.HisDataCompareProgress;
import cn.com.selmetix.filesync.client.dispatcher.MailSenderThread;
import cn.com.selmetix.filesync.client.dispatcher.ServerCommandThread;
import cn.com.selmetix.filesync.client.dispatcher.ThreadMonitor;
import cn.com.selmetix.filesync.client.dispatcher.UploadLogThread;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.mail.MailSender;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.operate.PdUpdateWriter;
import cn.com.selmetix.filesync.client.operate.RecordDBWritter;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.upgrade.FileCopy;
import cn.com.selmetix.filesync.client.util.ClassLoaderUtil;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.client.webdatatransfer.DataTransfer;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.server.intf.enums.LogTypes;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Holds only static members; the reflected start class is expected to call these helpers, so their
 * side effects (exits, sleeps, config writes) reach the whole process.
 */
public class StartManager {
	static{
		//加载第三方及JNI类库
		loadClass();
		//加载日志配置文件
		String log4jConfig=new StringBuilder("WIND").append(File.separator).append("CFG").append(File.separator).append("log4j.xml").toString();
		// The path is relative to the working directory, for example WIND/CFG/log4j.xml on Linux;
		// if the file is absent, configure is skipped and log4j stays unconfigured by this code.
		File logConfigFile=new File(log4jConfig);
		if(logConfigFile.exists()){
			DOMConfigurator.configure(log4jConfig);
		}
	}
	/**
	 * Static initializers run in text order, so the block above runs while this field is still
	 * null; that is why loadClass fetches its own Logger.
	 */
	private static Logger logger=Logger.getLogger(StartManager.class);
	public static void main(String[]args){
		
		// Only the second argument is checked, case-insensitively: "x service" selects the service
		// class, while a lone "service" does not because args.length is then 1.
		boolean isService=args!=null&&args.length>1&&args[1].equalsIgnoreCase("service");
		

		//通过反射调用对应启动类的start方法
		try{	
			  Class classType;
			  if(isService){
				  classType=Class.forName("cn.com.selmetix.filesync.client.main.MainStartService");
			  }else{
				  classType=Class.forName("cn.com.selmetix.filesync.client.main.MainStart");
			  }
	          Method method = classType.getMethod("start", new Class[]{String[].class});
	          // The array is wrapped in Object[] so invoke passes it as the single String[]
	          // parameter instead of spreading it; the target needs a public no-arg constructor,
	          // and any failure, including an exception thrown inside start, is only logged before
	          // main returns.
	          method.invoke(classType.newInstance(),new Object[]{null==args?null:args});
			}catch(Exception e){
				logger.error("启动主程序异常:"+Common.getExceptionMsg(e),e);
			}
	}
	/**
	 * Each singleton is started in this order and checked at once, so the first failing one ends
	 * the process and the later ones are never loaded.
	 */
	public static void checkConfig(){
		// The version text is repeated in checkUpgrade's success log; keep the two in step.
		logger.info("Start reading configuration information,version:V7.5.22");
		checkResult(WebServer.startInstance());
		checkResult(WebServerEx.startInstance());
		checkResult(AppConfig.startInstance());
		checkResult(ServerConfig.startInstance());
		checkResult(DBConfigInfo.startInstance());
		checkResult(LoginCRMInfo.startInstance());
		checkResult(MailConfig.startInstance());		
		checkResult(PrdConfig.startInstance());
		checkResult(ProxyInfo.startInstance());
		checkResult(QProductInfo.startInstance());
		checkResult(TableMapInfo.startInstance());
		checkResult(ProductList.startInstance());
		// Its return value is not passed to checkResult, so this step cannot stop startup.
		HisProductCache.startInstance();
		logger.info("Read configuration information successfully");


	}
	/**
	 * Any failed result is fatal: the error is logged, then after a 5 second pause System.exit(0)
	 * ends the JVM with status 0.
	 */
	public static void checkResult(OpResult result){
		//检测初始化结果是否成功
		if(!result.IsSuccess()){
			logger.error(result.getErrorInfo());
			System.out.println("exits in 5 seconds");
			Common.sleep(5000);
			System.exit(0);
		}
	}
	/**
	 * 加载第三方JNI类库
	 */
	public static void loadClass(){
		try{
			//加载第三方及JNI类库
			ClassLoaderUtil.loadFileSyncClasses();
		}
		catch(Exception e){
			// Uses a fresh Logger lookup because the static logger field is not yet assigned when
			// this runs from the static block.
			Logger.getLogger(StartManager.class).error(String.format(Messages.getString("MainStart.load.third.package.fail"), Common.getExceptionMsg(e)));
			System.exit(0);
		}
	}
	
	/**
	 * Any mode other than Both, DownloadOnly and Data2DbOnly, CustomDownload included, falls to
	 * the last branch and reports the custom-mode message.
	 */
	public static void displayMode(){
		AppMode mode=AppConfig.getInstance().getAppMode();
		//向邮件和消息输出信息
		if(mode==AppMode.Both){
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.start.both.mode.succeed"));
		}else if(mode==AppMode.DownloadOnly){
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.startdownload.mode.succeed"));
		}else if(mode==AppMode.Data2DbOnly){
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.start.processonly.mode.succeed"));
		}else{
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.start.download.mode.custom"));
		}
	}	
	public static void sleepBeforeTest(){
		// The "10" in the message must match the 10 * 1000 ms sleep below; change both together.
		MessageInfoProxy.SysINFO(String.format(Messages.getString("WorkScheduler.retest.link"), "10"));
		Common.sleep(10*1000);	//10秒	
	}
	/**
	 * Repeats until doTestDB and then doTestWebService both return true; the web service is only
	 * tried in a round where the database passed.
	 */
	public static void doSomeTest(){
		long start=System.currentTimeMillis();
		while(true){
			//检测网络，如果2小时未成功，客户端退出
			long now=System.currentTimeMillis();
			// 120*60*1000 = 7,200,000 ms, i.e. two hours; the deadline is checked only at the top
			// of each round, so a slow round can run past it before the mail is attempted and the
			// JVM exits.
			if(now-start>120*60*1000){
				logger.info("连续登录2小时未成功，客户端退出！");
				MailSender mailSender=new MailSender(Messages.getString("Mail.title"));
				String body=Messages.getString("WorkScheduler.loginftp.failed");
				try {
					mailSender.send(Messages.getString("WorkScheduler.loginftp.fail.mail.title"), body);
				} catch (Exception e) {
					logger.error("邮件发送失败："+Common.getExceptionMsg(e));
				}
				System.exit(0);
			}
			//检测数据库连接
			boolean flag=false;
			flag=doTestDB();
			if(flag){
				flag=doTestWebService();
			}
			if(!flag){
				//注意：这里需要休息一段时间，防止频繁检测时，CPU被占满导致卡死!!!!
				Common.sleep(10*1000);	//10秒
			}else{
				return;
			}
		}
	
	}
	/**
	 * Set once a check succeeds or the mode needs no web service; it is never reset, so later
	 * calls return true without contacting the server.
	 */
	private static boolean hasTestWebservice=false;
	public static boolean doTestWebService(){
		if(hasTestWebservice){
			return true;
		}
		// Data2DbOnly never downloads, so the web-service test is skipped and cached as passed.
		if(AppConfig.getInstance().getAppMode()==AppMode.Data2DbOnly){
			hasTestWebservice=true;
			return true;
		}
		MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.test.webservice"));
		OpTResult<List<ProductInfo>> productListResult=DataDownloader.instance.getProductInfo();
		if(productListResult.isSuccess()){
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.test.webservice.success"));
			// An empty or null list is reported as an error, but control then reaches the final
			// return true without setting the flag, so the caller proceeds and the next call tests
			// again.
			if(productListResult.getResult()==null||productListResult.getResult().size()==0){
				//返回的数据为空
				MessageInfoProxy.SysERROR(Messages.getString("WorkScheduler.retrieve.product.list.fail")+":"+productListResult.getErrorInfo());
			}else{
				MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.retrieve.product.list.success"));
				hasTestWebservice=true;
				return true;
			}
		}else{
			MessageInfoProxy.SysERROR(Messages.getString("WorkScheduler.test.webservice.fail")+":"+productListResult.getErrorInfo());	
			// Only a failed call makes this method return false.
			return false;
		}
		return true;
	}
	public static boolean doTestDB(){
		// DownloadOnly and CustomDownload skip every database check and return true at the end.
		if(AppConfig.getInstance().getAppMode()==AppMode.Both||AppConfig.getInstance().getAppMode()==AppMode.Data2DbOnly){
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.test.database"));
			// A connection failure ends this round at once; the table-creation steps below need a
			// working connection.
			if(dbConnectTest()){				
				MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.test.database.success"));
			}else{
				MessageInfoProxy.SysERROR(Messages.getString("WorkScheduler.test.database.fail"));
				return false;
			}
			// Up to 5 attempts. An exception or a false result on the fifth attempt makes the
			// check fail.
			for(int i=0;i<5;i++){
				try{
					boolean flag=createRecord_LOGTable();
					if(flag){
						break;
					}
					if(i>=4){
						return false;
					}
				}catch(Exception e){
					logger.error("创建Record_Log表失败!",e);
					if(i>=4){
						return false;
					}
				}
			}
			//检测写record_DB表的条件是否满足		
			if(ServerConfig.getInstance().getWriteRecordDB()){
				RecordDBWritter writter=new RecordDBWritter();
				for(int i=0;i<5;i++){
					try{
						boolean flag=writter.createRecordDBTable();
						if(flag){
							break;
						}
					}catch(Exception e){
						logger.error("创建Record_DB表失败!",e);
						if(i>=4){
							return false;
						}
					}
				}
			}	
			return true;
		}
		return true;
	}
	
	
	/**
	 * Returns dbBase.executeTest() on the pooled path; on any exception it runs the no-pool test
	 * only to get a clearer error text, and still returns false even if that test succeeds.
	 */
	public static boolean dbConnectTest(){
		Connection conn=null;
		try {
			//数据库连接检测，使用连接池即可
			conn=ConnectionFactory.getConnection();
			DBBase dbBase=DBFactory.getDBInstance(conn);
			return dbBase.executeTest();
		}catch(Exception e){	
			//登录失败，可能未建立连接池，试尝试不用连接池登录数据库
			String errorInfo=Common.getExceptionMsg(e);
			// If the no-pool test succeeds, errorInfo keeps the original exception message;
			// otherwise the no-pool error replaces it in the report.
			OpResult result=dbConnectTestWithoutPool();
			if(!result.isSuccess()){
				errorInfo=result.getErrorInfo();
			}
			MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"),errorInfo));
			logger.error(errorInfo, e);
			return false;
		}finally{
			// Runs on success and failure alike, so the pooled connection is handed back after
			// executeTest as well.
			DBBase.close(conn);
		}
		
		
	}
	public static OpResult dbConnectTestWithoutPool(){
		// If anything below throws, including a missing password, this initial OpResult is
		// returned unchanged and the error is only logged.
		OpResult result=new OpResult();
		try{
			DBConfigInfo dbConfig=DBConfigInfo.getInstance();
			OpTResult<String> passResult=dbConfig.getPass();
			if(!passResult.IsSuccess()){
				throw new SQLException("failed to get db password");
			}
			DbNoPoolMonitor dbInfo=new DbNoPoolMonitor();			
			dbInfo.setWinAuth(dbConfig.getIsWinAuth());
			dbInfo.setUseService(dbConfig.getUseServiceName());
			result=dbInfo.testDBconnect(dbConfig.getLoginName(), passResult.getResult(),
					dbConfig.getHost(), dbConfig.getDBPort(), dbConfig.getDBVersion(),
					dbConfig.getDBType(), dbConfig.getDBName());
		}
		catch(Exception e){
			logger.error("db connect(nopool) test error："+Common.getExceptionMsg(e));
		}
		return result;
	}
	
	/**
	 * 如果Record_log不存在，则创建此表
	 */
	
	public static boolean createRecord_LOGTable(){
		Connection conn=null;
		try{	
				//创建wind_pdupdate_log表
				PdUpdateWriter PDlogWriter=new PdUpdateWriter();
				// Created on every call, before the writeRecordLog switch is read, so this table
				// is set up even when RECORD_LOG writing is off.
				PDlogWriter.createTable_WINDPDUPDATELOG();
				if(!ServerConfig.getInstance().getWriteRecordLog()){//不写record_log表
					return true;
				}
				//创建record_log表
				conn=ConnectionFactory.getConnection();
				// Autocommit makes each DDL statement below take effect on its own.
				conn.setAutoCommit(true);
				DBBase dbBase=DBFactory.getDBInstance(conn);
				boolean exists=dbBase.isTableExists("RECORD_LOG");
				if(!exists){
					logger.info("RECORD_LOG 不存在！");
					// Statements run in order: a false result marks failure but the rest still
					// run, while an exception stops the loop. Example with three statements where
					// the second returns false: all three run and the method returns false.
					List<String>sqlList=dbBase.buildCreateLogTable();
					boolean bsuccess=true;
					for(int i=0;i<sqlList.size();i++){
						try{
							// exists is reused here to hold each statement's execute result.
							exists=dbBase.execute(sqlList.get(i));
							bsuccess=exists&&bsuccess;
						}catch(Exception e){
							logger.error(e);
							bsuccess=false;
							break;
						}
					}
					if(bsuccess){
						logger.info("RECORD_LOG表创建成功！");
						return true;
					}
					logger.info("RECORD_LOG表创建失败！");
					return false;
				}
				// An existing table falls through to the return true after the finally block
				// closes the connection.
				logger.info("RECORD_LOG 已经存在！");
		}catch(Exception e){
			MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"),Common.getExceptionMsg(e)));
			logger.error(e);
			return false;
		}finally{
			DBBase.close(conn);
		}
			
		return true;
	}
	
	/**
	 * 删除退出时写入的退出标志文件
	 */
	private static void clearManualQuitFlag(){
		try{
			// Relative to the working directory; the result of delete is ignored, so a file that
			// cannot be removed stays in place silently.
			File exitFlagFile=new File("daemon"+File.separator+"exit");
			if(exitFlagFile.exists()){
				exitFlagFile.delete();
			}
		}catch(Exception e){
			MessageInfoProxy.SysINFO(String.format(Messages.getString("MainStart.read.exit.file.fail"), Common.getExceptionMsg(e)));
		}
	}
	
	/**
	 * The daemon/Update file's presence triggers an upgrade log entry; the file is not removed
	 * here, so each call while it exists writes another entry.
	 */
	public static void checkUpgrade(){
		//检测是否升级，并将升级结果写入日志
		File exitFlagFile=new File("daemon"+File.separator+"Update");
		if(exitFlagFile.exists()){//拷贝成功或者拷贝失败的情况下都写升级日志
			try{
				// A true comparison is logged as a successful upgrade with the current version;
				// false or an exception is logged as a failure, the latter with the exception
				// text.
				if(FileCopy.compareFileLastModifiedTime()){//拷贝成功
					DataTransfer.instance.saveOPLog("Upgrade", "", 0L, "Update.xml", true, LogTypes.DealProgress,"客户端升级成功,当前版本：V7.5.22");
				}else{
					DataTransfer.instance.saveOPLog("Upgrade", "", 0L, "Update.xml", false, LogTypes.DealProgress,String.format("客户端升级失败"));
				}
			}catch(Exception ec){
				DataTransfer.instance.saveOPLog("Upgrade", "", 0L, "Update.xml", false, LogTypes.DealProgress,String.format("客户端升级失败:%s", Common.getExceptionMsg(ec)));
			}
		}			
	}
	public static void checkDbCharacter(){
		
		AppMode appMode=AppConfig.getInstance().getAppMode();
		// Only modes that write to the database need the encoding; other modes leave the
		// dbEncoding setting as it was.
		if(appMode==AppMode.Both||appMode==AppMode.Data2DbOnly){
			//检测字符编码
			while(true){
				try{
					//检测是否是GBK
					if(SystemControl.isGBKCharSetTest()){
						ServerConfig.getInstance().setDbEncoding("GBK");
						MessageInfoProxy.SysINFO(Messages.getString("MainStart.encoding.check.success"));
						break;
					}else{
						ServerConfig.getInstance().setDbEncoding("UTF-8");
						MessageInfoProxy.SysINFO(Messages.getString("MainStart.encoding.check.fail"));
						break;
					}
				}catch(Exception e){
					MessageInfoProxy.SysINFO(String.format(Messages.getString("MainStart.check.gbk.fail"), Common.getExceptionMsg(e)));
					Common.sleep(5000);
				}
			}			
		}
	}
	
	public static void startDaemonMonitorThread(boolean isService){
		//启动主服务程序的监控程序
		clearManualQuitFlag();
		MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.daemon.thread"));
		DaemonRunningCheckThread damonThread=new DaemonRunningCheckThread("进程监控", 600);
		damonThread.setIsservice(isService);
		ThreadMonitor.getInstance().StartThread(damonThread);
	}
	/**
	 * Threads per mode: download-side threads for every mode except Data2DbOnly; database threads
	 * and DB log cleanup for Both and Data2DbOnly; conversion threads only for CustomDownload with
	 * convertFile on; command, upgrade, file-log cleanup and mail threads always. Example, Both
	 * with 3 download and 2 DB job threads: 6 + 5 + 5 = 16 threads. ThreadMonitor.start() is
	 * called only after every StartThread call.
	 */
	public static void startDealThread(boolean isService){
		//启动后续文件处理线程
		AppMode appMode=AppConfig.getInstance().getAppMode();		
		//日常数据下载线程
		if(appMode!=AppMode.Data2DbOnly){//仅入库模式不启动数据下载线程
			//启动待下载文件信息获取线程
			ThreadMonitor.getInstance().StartThread(new GetDataFileInfoThread("待下载文件信息获取线程", 600));
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.product.download.dispatch.thread"));			
			//启动增量数据下载线程
			for(int i=0;i<ServerConfig.getInstance().getDownloadThread();i++){
				// The bound is read again on each pass; a count of zero or less starts no
				// incremental download threads. Names end in the index 0 to n-1.
				ThreadMonitor.getInstance().StartThread(new DataFileDownLoadThread("增量数据下载线程"+i, 600));
			}
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.product.download.thread"));
			//启动历史数据文件下载线程
			ThreadMonitor.getInstance().StartThread(new HisDataFileDownLoadThread("历史数据下载线程", 600));
			//启动日志上传线程
			ThreadMonitor.getInstance().StartThread(new UploadLogThread("日志上传线程", 600));
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.logupload.thread"));		
		}		
		//如果是处理模式,启动数据处理(入库)线程
		if(appMode==AppMode.Both||appMode==AppMode.Data2DbOnly){
			//启动后续文件处理(入库)扫描线程
			ThreadMonitor.getInstance().StartThread(new DataFileToDBScanThread("入库任务扫描线程", 300));
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.process.scan.thread"));				
			//启动后续文件处理线程
			for(int i=0;i<ServerConfig.getInstance().getDBJobThreadCount();i++){
				// Same pattern as the download loop: one thread per configured DB job slot, named
				// with its index.
				ThreadMonitor.getInstance().StartThread(new DataFileToDBThread("数据入库线程"+i, 1200));
			}
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.process.thread"));			
			//启动历史数据文件处理线程
			ThreadMonitor.getInstance().StartThread(new HisDataFileToDBThread("历史数据入库线程", 1200));
			//启动历史数据监测线程
			ThreadMonitor.getInstance().StartThread(new HisDataCompareProgress(HisDataCompareProgress.title+"线程", 900));
		}
		//启动文件转换线程
		if(appMode==AppMode.CustomDownload&&ServerConfig.getInstance().getConvertFile()){
			ThreadMonitor.getInstance().StartThread(new DataFileToConvertScanThread("文件转换任务扫描线程", 300));
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.convert.scan.thread"));			
			// 文件转换线程
			ThreadMonitor.getInstance().StartThread(new DataFileToConvertThread("文件转换线程", 1200));
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.convert.thread"));			
		}
		//启动指令执行线程
		MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.command.thread"));		
		// Started in every mode, including Data2DbOnly.
		ThreadMonitor.getInstance().StartThread(new ServerCommandThread("指令执行线程", 1800));
		//启动自更新线程
		MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.client.upgrade.thread"));
		ClientUpgradeThread upgradeThread=new ClientUpgradeThread("客户端自动升级线程", 600);
		// Receives the caller's isService flag before the thread is handed to ThreadMonitor.
		upgradeThread.setService(isService);
		ThreadMonitor.getInstance().StartThread(upgradeThread);
		//启动日志清理线程
		ThreadMonitor.getInstance().StartThread(new FileLogClearThread("日志文件清理线程", 3600));
		MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.filelog.clean.thread"));					
		//启动DB日志清理线程
		if(appMode==AppMode.Both||appMode==AppMode.Data2DbOnly){
			// Same mode condition as the database thread block above, so DB log cleanup runs only
			// where a database is in use.
			ThreadMonitor.getInstance().StartThread(new DBLogClearThread("DB日志清理线程", 7200));
			MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.dblog.clean.thread"));						
		}
		

		//启动邮件发送线程
		ThreadMonitor.getInstance().StartThread(new MailSenderThread("邮件定期汇报",600));
		// This is the last thread registered before ThreadMonitor.start() is called.
		MessageInfoProxy.SysINFO(Messages.getString("WorkScheduler.start.mail.report.thread"));			
		//启动线程检测
		ThreadMonitor.getInstance().start();
	}
	
}
