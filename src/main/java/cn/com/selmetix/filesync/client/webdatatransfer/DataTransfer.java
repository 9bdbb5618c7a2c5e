/*
 * Records pending reports as JSON files in the configured upload-log directory. Each save method
 * builds a report object, serializes it with JsonUtil and writes it under a random UUID name whose
 * prefix marks its kind: "I_" for download operation logs, "H_" for history-data progress and "R_"
 * for reissue requests. One shared instance is created when the class loads, and its constructor
 * stores the local host address in the static IP field. Failures are logged rather than thrown,
 * and only saveReissueLog tells the caller whether the file was written.
 */
package cn.com.selmetix.filesync.client.webdatatransfer;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.model.ReportReissueInfo;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;
import cn.com.selmetix.filesync.server.intf.enums.LogTypes;
import cn.com.selmetix.filesync.server.intf.model.ReportHisInfo;
import cn.com.selmetix.filesync.server.intf.model.ReportInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 各种日志汇报服务
 *
 */
public class DataTransfer {
		Logger logger = Logger.getLogger(this.getClass());
		final static String ConfigInfo = "/ftpwebservice/ConfigInfo.aspx";
		/**
		 * Static and written by the constructor, so it holds the address found when the shared
		 * instance was created.
		 */
		static String IP;
		protected DataTransfer() {
			String localIp;
			try {
				localIp = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception exip) {
				// Falls back to the loopback address when the host name cannot be resolved.
				localIp = "127.0.0.1";
			}
			IP = localIp;
		}
		/**
		 * Created at class initialization, so the host lookup in the constructor runs once when
		 * the class is first used.
		 */
		public static DataTransfer instance = new DataTransfer();
		
		
		
		/**
		 * Status codes are kept as single-digit strings rather than an enum.
		 */
		public final static  String download="0";//下载状态
		public final static  String process="1"; //处理状体
		public final static  String display="2"; //显示状态
		public final static  String version ="3"; //版本情况
		public final static  String define_err ="4"; //下载增量包绑定产品定义文件错误情况
		public final static  String others ="5";  //其他情况
		public final static  String fail="0";
		public final static  String succeed="1";
		public final static  int retry=3;
		public final static  int maxUpCount=100;
		
		
		 public void saveOPLog(String product,String downloadVersion ,Long fileID,String fileName,boolean isOk  ,LogTypes logType,String messge){
			 String logContent="";
			 try{
				 // Messages longer than 2000 characters are cut to their first 2000; null or empty
				 // messages are stored as they are.
				 if(!StringHelper.isEmpty(messge) && messge.length()>2000)
					messge=messge.substring(0, 2000);
				 
				 ReportInfo report=new ReportInfo();
				 report.setProductName(product);
				 report.setDownloadVersion(downloadVersion);
				 report.setFileID(fileID);
				 report.setFileName(fileName);
				 report.setOK(isOk);
				 report.setLogTypes(logType);
				 report.setErrorInfo(messge);
				 OpTResult<String> jsonResult= JsonUtil.objectToJsonStr(report);
				 if(!jsonResult.IsSuccess()) {
					 this.logger.error("记录待上传增量日志文件json序列化异常:"+jsonResult.getErrorInfo());
					 return;
				 }
				 logContent=jsonResult.getResult();
				 // A fresh random UUID per call gives each report its own file, so reports never
				 // overwrite one another.
				 String name="I_"+UUID.randomUUID()+".log";
				 OpResult innerResult=FileUtil.WriteFile(logContent, Common.combineLocalPath(AppConfig.getInstance().getUpLogDir(), name));
				 if(!innerResult.isSuccess()) {
					 this.logger.error("保存增量日志文件异常:"+innerResult.getErrorInfo(),innerResult.getException());
				 }
			 }catch(Exception e){
				this.logger.error("记录待上传增量日志文件异常:"+logContent, e); 
			 }
		 }
		 
		 /**
		  * CheckAndSaveFile calls this with the Downloading status and the current whole-number
		  * percentage while history data downloads.
		  */
		 public void saveHisOPLog(String product ,Long fileID,boolean isOk  ,HisDataDealStatus status,int dealPercent,String messge){
			 String logContent="";
			 try{
				 if(!StringHelper.isEmpty(messge) && messge.length()>2000)
						messge=messge.substring(0, 2000);
					 
					 ReportHisInfo report=new ReportHisInfo();
					 report.setProductName(product);
					 report.setFileID(fileID);
					 report.setStatus(status);
					 report.setDealPercent(dealPercent);
					 report.setOK(isOk);
					 report.setErrorInfo(messge);
					 
					 OpTResult<String> jsonResult= JsonUtil.objectToJsonStr(report);
					 if(!jsonResult.IsSuccess()) {
						 this.logger.error("记录待上传历史日志文件json序列化异常:"+jsonResult.getErrorInfo());
						 return;
					 }
					 logContent=jsonResult.getResult();
					 String name="H_"+UUID.randomUUID()+".log";
					 OpResult innerResult=FileUtil.WriteFile(logContent, Common.combineLocalPath(AppConfig.getInstance().getUpLogDir(), name));
					 if(!innerResult.isSuccess()) {
						 this.logger.error("保存增量日志文件异常:"+innerResult.getErrorInfo(),innerResult.getException());
					 }
				 }catch(Exception e){
					this.logger.error("记录待上传历史日志文件异常:"+logContent, e); 
				 }
		 }
		 
		 public boolean saveReissueLog(String productName,Date startDate){
			 // The report is filed under the root product, not under the name passed in.
			 productName=TableInfo.getRootProductName(productName);
			 String logContent="";
			 try{
				 // The start date is stored as an eight-digit year-month-day string.
				 SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
				 ReportReissueInfo report=new ReportReissueInfo(productName,sdf3.format(startDate));
				 
				 OpTResult<String> jsonResult= JsonUtil.objectToJsonStr(report);
				 if(!jsonResult.IsSuccess()) {
					 this.logger.error("记录产品补发文件json序列化异常:"+jsonResult.getErrorInfo());
					 return false;
				 }
				 logContent=jsonResult.getResult();
				 String name="R_"+UUID.randomUUID()+".log";
				 // True is returned only when the log file was written.
				 OpResult innerResult=FileUtil.WriteFile(logContent, Common.combineLocalPath(AppConfig.getInstance().getUpLogDir(), name));
				 if(!innerResult.isSuccess()) {
					 this.logger.error("记录产品补发文件异常:"+innerResult.getErrorInfo(),innerResult.getException());
					 return false;
				 }
				 return true;
			 }catch(Exception e){
				// Any exception, including one from formatting or serializing, is logged and
				// reported to the caller as false.
				this.logger.error("记录产品补发文件异常:"+logContent, e); 
				return false;
			 }
		 }
		 
 }
