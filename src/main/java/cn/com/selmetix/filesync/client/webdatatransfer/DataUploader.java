/*
 * Sends client reports to the file sync web server: command results, current and history log
 * entries, product reissue requests and single file uploads. Each report method except the file
 * upload builds key=value strings and passes them, with a path constant, to
 * HttpFactory.HttpRequest. That call yields a nested result; the outer and inner layers are
 * checked in turn, and the first failure's error info is copied into a fresh OpResult. The file
 * upload instead gets an HTTP client from HttpFactory, adds the shared headers and cookie, posts
 * the file and parses the JSON reply into an OpResult.
 */
package cn.com.selmetix.filesync.client.webdatatransfer;

import cn.com.selmetix.filesync.client.http.AbsHttpClient;
import cn.com.selmetix.filesync.client.http.HttpFactory;
import cn.com.selmetix.filesync.client.http.PostParameter;
import cn.com.selmetix.filesync.client.model.ReportReissueInfo;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.JsonUtil;
import cn.com.selmetix.filesync.server.intf.model.CommandInfo;
import cn.com.selmetix.filesync.server.intf.model.ReportHisInfo;
import cn.com.selmetix.filesync.server.intf.model.ReportInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DataUploader {

	Logger logger = Logger.getLogger(getClass());
	/**
	 * Request paths; each method below posts to exactly one of them.
	 */
	static final String ReportInfo = "/filesyncweb/ReportInfo.do";
	static final String ReportHisInfo = "/filesyncweb/ReportHisInfo.do";
	static final String UploadFile = "/filesyncweb/UploadFile.do";

	static final String Command = "/filesyncweb/SetServerCommand.do";
	static final String SetReissue = "/filesyncweb/SetReissue.do";
	/**
	 * Private constructor, so callers use the shared instance field.
	 */
	private DataUploader() {
	}
	
	public static DataUploader instance = new DataUploader();
	
	/**
	 * Wraps the three values in a CommandInfo and delegates to the sender below.
	 */
	public OpResult UploadCmcResult(int commandId,boolean isOk,String errorMsg){
		CommandInfo info = new CommandInfo();
		info.setCommandID(commandId);
		info.setIsok(isOk);
		info.setResultInfo(errorMsg);
		return uploadCmdResult(info);
	}
	
	private OpResult uploadCmdResult(CommandInfo commandInfo) {
		OpResult result = new OpResult();
		
		// The TypeReference keeps the generic inner type so the reply can be parsed into
		// OpTResult<Boolean>. The third argument is error text for a failed request, and the
		// remaining strings become form fields. Values are concatenated as they are, so a null
		// error message becomes the text "null" in its field string.
		OpTResult<OpTResult<Boolean>> resultInner = HttpFactory.<OpTResult<Boolean>> HttpRequest(Command,
				new TypeReference<OpTResult<Boolean>>() {}, 
				"upload command result failed",
				"commandid=" + String.valueOf(commandInfo.getCommandID()),
				"isok=" + (commandInfo.getIsok() ? "1" : "0"),
				"errorinfo=" + commandInfo.getResultInfo());

		// The outer layer failed: copy its error and cause, and stop.
		if (!resultInner.isSuccess()) {
			result.setErrorInfo(resultInner.getErrorInfo(),
					resultInner.getException());
			return result;
		}
		// The outer layer succeeded but the inner result reports failure. Only its success flag is
		// checked; the Boolean value itself is never read.
		if (!resultInner.getResult().isSuccess()) {
			result.setErrorInfo(resultInner.getResult().getErrorInfo(), resultInner.getResult().getException());
			return result;
		}
		// Reached only when both layers succeed; the result goes back with no error set.
		return result;
	}
	
	public OpResult upLoadLog(ReportInfo reportInfo){
		
		OpResult result = new OpResult();
		
		// Same two-layer pattern as the command upload. isOK maps to "1" or "0", and the log type
		// is sent through getLogTypesValue.
		OpTResult<OpTResult<Boolean>> resultInner = HttpFactory.<OpTResult<Boolean>> HttpRequest(ReportInfo,
				new TypeReference<OpTResult<Boolean>>() {}, 
				"WebDataTransfer.DataUploader.upLoadLogError",
				"productname=" + reportInfo.getProductName(),
				"downloadversion=" + reportInfo.getDownloadVersion(),
				"fileid=" + reportInfo.getFileID(),
				"filename=" + reportInfo.getFileName(),
				"isok=" + (reportInfo.isOK()?"1":"0"),
				"logtype=" + reportInfo.getLogTypesValue(),
				"errorinfo=" + reportInfo.getErrorInfo());

		if (!resultInner.isSuccess()) {
			result.setErrorInfo(resultInner.getErrorInfo(),
					resultInner.getException());
			return result;
		}
		if (!resultInner.getResult().isSuccess()) {
			result.setErrorInfo(resultInner.getResult().getErrorInfo(), resultInner.getResult().getException());
			return result;
		}
		return result;
	}
	
	
	public OpResult upLoadHisLog(ReportHisInfo reportInfo){
	OpResult result = new OpResult();
		
		// History report: sends status and processing percent in place of version, file name and
		// log type.
		OpTResult<OpTResult<Boolean>> resultInner = HttpFactory.<OpTResult<Boolean>> HttpRequest(ReportHisInfo,
				new TypeReference<OpTResult<Boolean>>() {}, 
				"WebDataTransfer.DataUploader.upLoadLogError",
				"productname=" + reportInfo.getProductName(),
				"fileid=" + reportInfo.getFileID(),
				"isok=" + (reportInfo.isOK()?"1":"0"),
				"status=" + reportInfo.getStatusValue(),
				"percent=" + reportInfo.getDealPercent(),
				"errorinfo=" + reportInfo.getErrorInfo());

		if (!resultInner.isSuccess()) {
			result.setErrorInfo(resultInner.getErrorInfo(),
					resultInner.getException());
			return result;
		}
		if (!resultInner.getResult().isSuccess()) {
			result.setErrorInfo(resultInner.getResult().getErrorInfo(), resultInner.getResult().getException());
			return result;
		}
		return result;
	}
	
	public OpResult uploadFile(int commandid,File file){
		
		OpResult result = new OpResult();
		boolean bziped =false;
		try {
			
			// 4194304 is 4 × 1024 × 1024 bytes. A file of exactly that size is allowed, and one
			// byte more is refused before any network work. File.length() returns 0 for a missing
			// file, so such a file passes this check.
			if(file.length() > 4194304L){	
				result.setErrorInfo("File size exceeds 4M ");
				return result;
			}				
			
			OpTResult<AbsHttpClient> httpClientOpResult = HttpFactory.getHttpClient(0,0);
			// This failure is logged and its error info is carried by the returned result.
			if(!httpClientOpResult.IsSuccess()){
				logger.error("upload file failed："+httpClientOpResult.getErrorInfo(),httpClientOpResult.getException());
				result.setErrorInfo(httpClientOpResult.getErrorInfo(), httpClientOpResult.getException());
				return result;
			}
			// The file is the only body parameter. commandid travels as a header, with the shared
			// headers from HttpFactory appended only when they are non-null.
			List<PostParameter> parms = new ArrayList<PostParameter>();
			parms.add(new PostParameter("file", file));
			List<PostParameter> headerParms = new ArrayList<PostParameter>();
			headerParms.add(new PostParameter("commandid", commandid));
			if(HttpFactory.headers != null)headerParms.addAll(HttpFactory.headers);
			// Posts to the upload path with the shared cookie; the reply comes back as a JSON
			// string.
			OpTResult<String> resultStr = httpClientOpResult.getResult()
					.httpPost(UploadFile,headerParms, HttpFactory.cookie, null, parms,true);
			
			if (!resultStr.isSuccess()) {
				result.setErrorInfo(resultStr.getErrorInfo(),
						resultStr.getException());
				return result;
			}
			// When the parse yields an OpResult, that object is returned as it is, so the caller
			// sees the server's own success or error.
			OpResult upResult = JsonUtil.jsonToObject(resultStr.getResult(),OpResult.class).getResult();
			// A null parse result is reported as a network problem rather than a server error.
			if(upResult == null) {
				result.setErrorInfo("maby network error");
				return result;
			}
			return upResult;
			
		} catch (Exception e) {
			// Any exception, including one from the size check or the parse, becomes the error
			// info with its message and cause.
			result.setErrorInfo(Common.getExceptionMsg(e),e);
			return result;
		}finally{
			if(bziped){
				try {
					file.delete();
				} catch (Exception ec) {
					logger.error(ec);
				}
			}
			// This runs after the return value is chosen but changes the same object, so a failed
			// local result reaches the caller with the "upload file failed：" prefix. A server
			// upResult is a different object and is never prefixed.
			if(!result.IsSuccess()) result.setErrorInfo("upload file failed："+result.getErrorInfo());
		}
	}
	
	public OpResult reissueProduct(ReportReissueInfo info){
		OpResult result = new OpResult();
		
		OpTResult<OpTResult<Boolean>> resultInner = HttpFactory.<OpTResult<Boolean>> HttpRequest(SetReissue,
				new TypeReference<OpTResult<Boolean>>() {}, 
				"WebDataTransfer.DataUploader.reissuePorductError",
				"productname=" + info.getProductName(),
				"startdate=" + info.getStartDate());

		if (!resultInner.isSuccess()) {
			// Only this method appends the product name to the outer error, giving
			// "<error>:<productname>".
			result.setErrorInfo(resultInner.getErrorInfo()+":"+info.getProductName(),
					resultInner.getException());
			return result;
		}
		if (!resultInner.getResult().isSuccess()) {
			result.setErrorInfo(resultInner.getResult().getErrorInfo(), resultInner.getResult().getException());
			return result;
		}
		return result;
	}
}
