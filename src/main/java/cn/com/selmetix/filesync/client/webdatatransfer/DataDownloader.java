/*
 * Client-side access to the file sync web service. Each public method posts form parameters to one
 * relative endpoint through HttpFactory.HttpRequest, which returns an outer OpTResult for
 * transport failures that wraps the server's own OpTResult, decoded by fastjson into the given
 * TypeReference. Most methods return the inner result when the transport succeeded; otherwise they
 * copy the outer error into a fresh result. loginCRM stores an encrypted session header in the
 * static HttpFactory.headers, and downLoadFile and quit pass that header and HttpFactory.cookie
 * explicitly. downLoadFile resumes partial downloads from the local file's length and hands the
 * stream to CheckAndSaveFile.
 */
package cn.com.selmetix.filesync.client.webdatatransfer;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.client.http.AbsHttpClient;
import cn.com.selmetix.filesync.client.http.HttpFactory;
import cn.com.selmetix.filesync.client.http.IDownLoadDataFile;
import cn.com.selmetix.filesync.client.http.PostParameter;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.helper.util.CipherUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.MacAddress;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.CommandInfo;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.filesync.server.intf.model.UserFigures;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DataDownloader {
	private static Logger logger = Logger.getLogger(DataDownloader.class);
	/**
	 * Process-wide count of downloads whose output stream still failed to close after the retry
	 * loop in downLoadFile. It is never reset in this class, so failures accumulate until the
	 * count passes 10 and a restart is requested.
	 */
	private static int fileReleaseErrorCount = 0;
	
	/*登陆验证*/
	final static String LoginCRM = "/filesyncweb/login.do"; 
	
	/*退出登陆*/
	final static String LogOut = "/filesyncweb/quit.do";
	
	/*获得某种类型产品的表字段信息*/
	final static String GetTableStruct = "/filesyncweb/GetTableStruct.do";
	
	/*获得产品信息*/
	final static String GetProductInfo = "/filesyncweb/GetProductInfo.do";
	
	/*设置产品的下载优先级*/
	final static String SetProductPriority = "/filesyncweb/SetProductPriority.do";
	
	/*获取文件信息 */
	final static String GetDownLoadFileInfo = "/filesyncweb/GetFile.do";
	
	
	/*确认下载产品*/
	final static String CheckProcess = "/filesyncweb/ProcessConfirm.do";
	
	
	/*下载文件*/
	final static String DownLoadFile = "/filesyncweb/DownLoadFile.do";
	
	
	
	/*获取服务端命令*/
	final static String ServerCommand = "/filesyncweb/GetServerCommand.do";
	
	/*检查是否有版本升级*/
	final static String GetUpgradeInfo = "/filesyncweb/CheckUpgrade.do";
	
	
	/*获取升级版本xml文件*/
	final static String GetUpgradeVersion = "/filesyncweb/getUpgradeVersion.do";
	
	
	/*获取某一版本的升级文件包*/
	final static String GetUpgradeFile = "/filesyncweb/updatefile.do";
	
	/*更新用户版本信息*/
	final static String UpdataCusVersion = "/filesyncweb/UpDateCusInfo.do";
	
	/*获取文件信息*/
	final static String GetFileInfo = "/filesyncweb/GetFileInfo.do";
	
	/*更新客户是否需要新内容*/
	final static String UpdataNeedNewsContent = "/filesyncweb/UpdateCustomNeedNews.do";
	
	/*上传用户画像数据*/
	final static String UploadUserFigure = "/filesyncweb/UploadUserFigure.do";
	
	
	private DataDownloader(){}
	
	/**
	 * Paired with the private constructor, this static field is how callers reach the shared
	 * object.
	 */
	public static DataDownloader instance =new DataDownloader();
	
	/**
	 * 根据产品名称获取某种产品类型的信息
	 * @param product product name
	 * @return List<ProductField>
	 */
	public OpTResult<List<ProductField>> getTableInfo(String product){
		 
		OpTResult<List<ProductField>> result = new OpTResult<List<ProductField>>();
		OpTResult<OpTResult<List<ProductField>>> resultInner =new OpTResult<OpTResult<List<ProductField>>>();
		
		// The TypeReference names the server payload type, the string is a Messages key for the
		// failure text, and the trailing varargs become name=value form fields.
		resultInner =HttpFactory.HttpRequest(GetTableStruct, new TypeReference<OpTResult<List<ProductField>>>(){},
				"WebDataTransfer.DataDownloader.getTableInfoError", "productName="+product);
		// On transport success the server's result is returned unchanged even if it reports
		// failure. Only transport failures are rewrapped below.
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(),resultInner.getException());
			return result;
		}
		
	}

	/**
	 * 获得产品信息
	 * @return list<ProductInfo>
	 */
	public OpTResult<List<ProductInfo>> getProductInfo(){
		OpTResult<List<ProductInfo>> result =new OpTResult<List<ProductInfo>>();
		OpTResult<OpTResult<List<ProductInfo>>> resultInner =new OpTResult<OpTResult<List<ProductInfo>>>();
		
		resultInner =HttpFactory.HttpRequest(GetProductInfo, new TypeReference<OpTResult<List<ProductInfo>>>(){},
				"WebDataTransfer.DataDownloader.getProductInfoError");
		if(!resultInner.isSuccess()){
			result.setErrorInfo(resultInner.getErrorInfo(),resultInner.getException());
			return result;
		}
		
		// A server-reported failure is passed back before the local product cache is touched.
		if(!resultInner.getResult().isSuccess()){
			return resultInner.getResult();
		}
		
		// A fresh ProductList is filled with every received item and saved first. The shared
		// ProductList instance is refreshed only if saveDoc succeeds. A failed save is just
		// logged, and the server data is still returned at the end.
		ProductList pListLocal =new ProductList();
		for(ProductInfo pInfo:resultInner.getResult().getResult()){
			pListLocal.setItem(pInfo);
		}
		OpResult innerResult =pListLocal.saveDoc();
		if(innerResult.isSuccess()){
			ProductList.getInstance().refreshProducts(resultInner.getResult().getResult());
		}else{
			logger.error("刷新产品清单信息异常:"+innerResult.getErrorInfo(), innerResult.getException());
		}
		
		return resultInner.getResult();
	}
	
	public OpResult loginCRM(String crmname,String password){
		OpResult result =new OpResult();
		
		//对密码加密
		OpTResult<String> passResult =CipherUtil.encriptStr(password, crmname);
		if(!passResult.IsSuccess()){
			result.setErrorInfo(Messages.getString("WebDataTransfer.DataDownloader.loginFailed")
					+":password encryption anomaly-"+passResult.getErrorInfo());
			return result;
		}
		
		// Always four form fields: username, encrypted password, machine identifier, and the
		// client flag.
		String[] parms =new String[4];
		parms[0]="username="+crmname;
		parms[1]="password="+passResult.getResult();
		//macaddress
		String macAddress =MacAddress.getMacAddress();
		String localPath =System.getProperty("user.dir");
		// The working directory's hashCode is appended to the MAC address, so copies run from
		// different directories on one machine send different identifiers. The hash is an int and
		// may be negative, which adds a minus sign to the value.
		if(!StringHelper.isEmpty(localPath)){
			macAddress =macAddress+localPath.hashCode();
		}
		parms[2]="macaddress="+macAddress;
		parms[3]="isfilesyncclient=1";
		OpTResult<OpTResult<String>> innerResult =HttpFactory.HttpRequest(LoginCRM, new TypeReference<OpTResult<String>>(){}, 
				"WebDataTransfer.DataDownloader.loginFailed",parms);
		// Transport failure and server rejection (checked next) both end the login without
		// touching HttpFactory.headers.
		if(!innerResult.isSuccess()){
			result.setErrorInfo(innerResult.getErrorInfo(),innerResult.getException());
			return result;
		}
		if(!innerResult.getResult().IsSuccess()){
			result.setErrorInfo(innerResult.getResult().getErrorInfo(),innerResult.getResult().getException());
			return result;
		}

		// The string the server returns is encrypted with "sessionID" as the second argument, and
		// the output becomes the value of the sessionID header.
		OpTResult<String> cookieResult =CipherUtil.encriptStr(innerResult.getResult().getResult(), "sessionID");
		if(!cookieResult.isSuccess()){
			result.setErrorInfo("sessionID encryption anomaly-"+cookieResult.getErrorInfo()
					,cookieResult.getException());
			return result;
		}
		
		List<PostParameter> headerParms =new ArrayList<PostParameter>();
		headerParms.add(new PostParameter("sessionID", cookieResult.getResult()));
		// Replaces the static header list shared with later requests that pass
		// HttpFactory.headers. A second login overwrites the previous header.
		HttpFactory.headers =headerParms;
		 
		// User-figure reporting starts only after every earlier login step has succeeded.
		ClientFigure.StartReportUserFigures();
		
		return result;
	}
	
	
	/**
	 * 上传用户画像数据
	 * @param userFigures
	 * @return 服务端返回的结果
	 */
	public OpTResult<String> uploadUserFigure(UserFigures userFigures){
		OpTResult<String> result =new OpTResult<String>();
		try{
			// The whole UserFigures object is serialized to JSON and sent as a single form field
			// named userFigures.
			String jsonStr=JSON.toJSONString(userFigures);
			OpTResult<OpTResult<String>> resultInner =HttpFactory.HttpRequest(UploadUserFigure, 
					new TypeReference<OpTResult<String>>(){}, 
					"WebDataTransfer.DataDownloader.UploadUserFigureError","userFigures="+jsonStr);
			if(!resultInner.isSuccess()){
				 result.setErrorInfo(resultInner.getErrorInfo(),resultInner.getException());
				 return result; 
			}
			// Logged whenever the transport succeeded, whatever the inner result's success flag
			// says.
			logger.info("uploadUserFigure OK");
			return resultInner.getResult();
		}catch(Exception ex){
			 logger.error("uploadUserFigure error"+Common.getExceptionMsg(ex), ex);
			 result.setErrorInfo("uploadUserFigure error:"+Common.getExceptionMsg(ex));
			 return result;
		}
	}
	/**
	 * logout
	 */
	public void quit(){
		try{
			// Returning here leaves the method entirely, so the cookie reset at the end is skipped
			// when no client is available.
			OpTResult<AbsHttpClient> httpClientOpResult =HttpFactory.getHttpClient(0,0);
			if(!httpClientOpResult.IsSuccess()){
				return ;
			}
		
			// The logout response is ignored; only exceptions thrown by the post are noticed.
			httpClientOpResult.getResult()
				.httpPost(LogOut, HttpFactory.headers, HttpFactory.cookie, null,null,true);
		}catch(Exception e){
			 logger.error("client quit exception:"+Common.getExceptionMsg(e), e);
		}catch(Error er){
			logger.error("client quit error:"+Common.getErrorMsg(er), er);
		}
		HttpFactory.cookie =null;
	}
	
	public  OpTResult<String> setPriority(String productName,int priority ){
		OpTResult<String> result=new OpTResult<String>();
		OpTResult<OpTResult<String>> resultInner =new OpTResult<OpTResult<String>>();
		// The priority is sent as its decimal string, for example priority 3 becomes priority=3.
		resultInner =HttpFactory.HttpRequest(SetProductPriority,  new TypeReference<OpTResult<String>>(){}
		,"WebDataTransfer.DataDownloader.setPriorityError","productname="+productName, "priority="+String.valueOf(priority));
		 
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(), resultInner.getException());
			return result;
		}
	}
	
	
	public OpTResult<ProductFileInfo> getDownLoadFileInfo(){
		OpTResult<ProductFileInfo> result =new OpTResult<ProductFileInfo>();
		OpTResult<OpTResult<ProductFileInfo>> resultInner =new OpTResult<OpTResult<ProductFileInfo>>();
		
		// Sends no form parameters besides what HttpFactory adds.
		resultInner =HttpFactory.HttpRequest(GetDownLoadFileInfo, new TypeReference<OpTResult<ProductFileInfo>>(){},
				"WebDataTransfer.DataDownloader.getDownLoadFileInfoError");
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(), resultInner.getException());
			return result;
		}
		
	}
	/**
	 * 确认产品下载执行了
	 * @param productName
	 * @param version
	 */
	public void CheckProcess(String productName,String version ){
		// Nothing is returned, so failures are only logged. The prefix fialed1 marks a transport
		// failure and fialed2 a failure reported by the server.
		OpTResult<OpTResult<Boolean>> resultInner =HttpFactory.HttpRequest(CheckProcess, new TypeReference<OpTResult<Boolean>>(){},
				"WebDataTransfer.DataDownloader.CheckProcess", "productname="+productName,"downloadversion="+version);
		if(!resultInner.isSuccess()){
			logger.error("CheckProcess fialed1:"+resultInner.getErrorInfo()+",productname="+productName+",downloadversion="+version, resultInner.getException());
		}else{
			if(!resultInner.getResult().isSuccess()){
				logger.error("CheckProcess fialed2:"+resultInner.getResult().getErrorInfo()+",productname="+productName
						+",downloadversion="+version,
						resultInner.getResult().getException());
			}
		}
	}	
	
	/**
	 * 下载文件前获取文件信息
	 * @param product
	 * @param fileID
	 */
	public OpTResult<ProductFileInfo> getFileInfo(String product,long fileID){
		OpTResult<ProductFileInfo> result =new OpTResult<ProductFileInfo>();
		OpTResult<OpTResult<ProductFileInfo>> resultInner =new OpTResult<OpTResult<ProductFileInfo>>();
		
		// fileID is sent as its decimal string alongside the product name.
		resultInner =HttpFactory.HttpRequest(GetFileInfo, new TypeReference<OpTResult<ProductFileInfo>>(){},
				"WebDataTransfer.DataDownloader.getProductFileInfoError","productName="+product,"fileid="+fileID);
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(),resultInner.getException());
			return result;
		}
		
	}
	
	private long getFileSize(String filePathName){
        File file = new File(filePathName);  
        // A missing file yields 0, which makes downLoadFile start from the beginning and truncate.
        if(!file.exists())  {  
            return 0;  
        }  
        
        return file.length();
	}
	
	
	/**
	 * 下载文件
	 * @param fileInfo
	 * @param localFileFullPath
	 * @param refeshTime
	 * @param isHisData
	 */
	public OpResult downLoadFile(ProductFileInfo fileInfo,String localFileFullPath,IRefreshTime refeshTime,boolean isHisData){
		OpResult result =new OpResult();
		FileOutputStream fs=null;
		
		try{
			File destFile =new File(localFileFullPath);
			//如果保存文件的目录不存在,创建相应的目录
			File dirFile =destFile.getParentFile();
			// getParentFile is null for a bare relative file name, in which case no directory is
			// created.
			if(dirFile !=null){
				FileUtil.createDirectory(dirFile.getAbsolutePath());
			}
			
			// The current local length is used as the resume offset sent to the server as
			// position.
			long startIndex=getFileSize(localFileFullPath);
			
			//本地文件已大于服务端文件大小时,不下载直接返回
			if(startIndex> fileInfo.getFileSize()){
				// When the local file is larger than the server's size, the method returns the
				// untouched default result without any request. An equal size gets a client below
				// but downloads nothing, because the write block requires startIndex below the
				// file size.
				return result;
			}

			//检查网络
			OpTResult<AbsHttpClient> httpResult =HttpFactory.getHttpClient();
			if(!httpResult.isSuccess()){
				result.setErrorInfo(httpResult.getErrorInfo(),httpResult.getException());
				return result;
			}
			
			//POST命令的参数
			List<PostParameter> postParaList =new ArrayList<PostParameter>();
			postParaList.add(new PostParameter("productname",fileInfo.getProductName(),true));
			postParaList.add(new PostParameter("fileid",String.valueOf(fileInfo.getFileID()),true));
			postParaList.add(new PostParameter("position",String.valueOf(startIndex),true));
			// Example: server size 1000 and local size 400 give position=400, an appending stream
			// and a resume log line. Local size 0 gives position=0 and a truncating stream.
			if(startIndex>0){
				logger.info("继续下载文件："+fileInfo.getFileName()+", 起始点："+startIndex+"/"+fileInfo.getFileSize());
			}
			if(startIndex<fileInfo.getFileSize()){
				// Append mode is chosen only when resuming, so a fresh download overwrites any
				// empty leftover file.
				fs =new FileOutputStream(localFileFullPath, startIndex>0);
				
				// CheckAndSaveFile receives the offset and the open stream and acts as the
				// callback that httpDownload uses to handle the received data.
				IDownLoadDataFile downloadDeal =new CheckAndSaveFile(fileInfo,startIndex,fs,refeshTime,isHisData);
				result =httpResult.getResult().httpDownload(DownLoadFile, HttpFactory.headers, HttpFactory.cookie, null, postParaList, downloadDeal);
				
				
				// After a normal close, fs is set to null so the finally block has nothing left to
				// close. If httpDownload or flush throws, fs stays non-null and the finally block
				// closes it.
				fs.flush();
				fs.close();
				fs =null;
			}
		}catch(Exception e){
			result.setErrorInfo(Common.getExceptionMsg(e), e);
			
		}finally{
			// With the post-increment test the loop runs at most 11 times, with releaseRetry equal
			// to 1 through 11 inside the body. It exits on the first successful close, or at once
			// when fs is null.
			int releaseRetry=0;//重试10次
			while (releaseRetry++<=10 ){
				// Refreshed on every attempt so the caller's activity timestamp stays current
				// while this loop sleeps.
				refeshTime.refreshLastActiveTime();
				try{
					if(fs!=null){
						fs.close();
					}
					break;
				}catch(Exception releaseEx){
					// The error is logged and counted on the tenth failed attempt. An eleventh
					// attempt still follows.
					if(releaseRetry==10){
						logger.error("下载文件"+fileInfo+"后释放文件流异常(已重试10次)："+Common.getExceptionMsg(releaseEx), releaseEx);
						fileReleaseErrorCount++;
						// Once more than 10 downloads have hit that point during the process's
						// life, SystemControl.restart is called with the file path in its message
						// and 20000L as its second argument.
						if(fileReleaseErrorCount> 10){//10文件长时间无法释放，则重启
							SystemControl.restart("文件"+localFileFullPath+ "长时间无法释放", 20000L);
						}
					}
					
					// The back-off grows linearly at 1 s, 2 s and so on. Eleven failed closes
					// sleep 1+2+…+11 = 66 seconds in total.
					Common.sleep(1000*releaseRetry);
				}
			}
		
			if(!result.isSuccess()){
				// When the error text is exactly "文件过期" (file expired, case ignored), the partial
				// local file is deleted so the next attempt starts again at offset 0.
				if(result.getErrorInfo().equalsIgnoreCase("文件过期")){
					FileUtil.deleteFile(localFileFullPath);
				}
			}
			
		}
		return result;
	
	}
	
	/**
	 * 服务端命令
	 */
	public OpTResult<List<CommandInfo>> getServerCommands(){
		OpTResult<List<CommandInfo>> result =new OpTResult<List<CommandInfo>>();
		OpTResult<OpTResult<List<CommandInfo>>> resultInner =new OpTResult<OpTResult<List<CommandInfo>>>();
		
		// Sends no parameters, and the server's command list is passed through unchanged.
		resultInner =HttpFactory.HttpRequest(ServerCommand, new TypeReference<OpTResult<List<CommandInfo>>>(){},"WebDataTransfer.DataDownloader.getServerCommandError");
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(), resultInner.getException());
			return result;
		}
	}
	
	
	public OpTResult<Boolean> getUpgradeInfo(){
		OpTResult<Boolean> result =new OpTResult<Boolean>();
		OpTResult<OpTResult<Boolean>> resultInner =new OpTResult<OpTResult<Boolean>>();
		
		// Returns the server's Boolean answer wrapped in its own OpTResult.
		resultInner =HttpFactory.HttpRequest(GetUpgradeInfo, new TypeReference<OpTResult<Boolean>>(){}	
				,"WebDataTransfer.DataDownloader.getUpgreadeInfoError");
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(), resultInner.getException());
			return result;
		}
		
	}
	
	
	public OpTResult<String> getUpgradeVersionFile(){
		OpTResult<String> result =new OpTResult<String>();
		OpTResult<OpTResult<String>> resultInner =new OpTResult<OpTResult<String>>();
		resultInner=HttpFactory.HttpRequest(GetUpgradeVersion, new TypeReference<OpTResult<String>>() {}, 
				"WebDataTransfer.DataUploader.getUpgradeVersionError");
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(),resultInner.getException());
			return result;
		}
	}
	
	public OpTResult<String> getUpgradeFile(String gfsPath){
		OpTResult<String> result =new OpTResult<String>();
		OpTResult<OpTResult<String>> resultInner =new OpTResult<OpTResult<String>>();
		// gfsPath is sent as the file form field, and the server's string result is returned as
		// is.
		resultInner =HttpFactory.HttpRequest(GetUpgradeFile, 
				new TypeReference<OpTResult<String>>() {}, "WebDataTransfer.DataUploader.getUpgradeFileError","file="+gfsPath );
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(),resultInner.getException() );
			return result;
		}
	}
	
	public OpTResult<Boolean> updataVersion(String strVersion){
		OpTResult<Boolean> result =new OpTResult<Boolean>();
		OpTResult<OpTResult<Boolean>> resultInner=new OpTResult<OpTResult<Boolean>>();
		// The version string is sent as strversion.
		resultInner =HttpFactory.HttpRequest(UpdataCusVersion, new TypeReference<OpTResult<Boolean>>(){},
				"WebDataTransfer.DataUploader.UpdataCusVersionError","strversion="+strVersion );
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(), resultInner.getException());
			return result;
		}
	}
	
	
	
	public OpTResult<Boolean>  updateNeedNewContent(Boolean blNeedNewsContent){
		OpTResult<Boolean> result =new OpTResult<Boolean>();
		OpTResult<OpTResult<Boolean>> resultInner =new OpTResult<OpTResult<Boolean>>();
		// The Boolean is concatenated into the field, so true sends needNewContent=true and null
		// sends needNewContent=null.
		resultInner =HttpFactory.HttpRequest(UpdataNeedNewsContent,
				new TypeReference<OpTResult<Boolean>>(){},
				"WebDataTransfer.DataUploader.UpdataNeedNewsContentError", "needNewContent="+blNeedNewsContent);
		if(resultInner.isSuccess()){
			return resultInner.getResult();
		}else{
			result.setErrorInfo(resultInner.getErrorInfo(),resultInner.getException());
			return result;
		} 
	}
}
