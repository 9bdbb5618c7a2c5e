/*
 * Runs one download test worker. It notes the start time, then downloads each listed product file
 * into a fixed temp path named from the test key and file ID, logging success or the error for
 * each file. Afterwards it notes the end time and increments the shared finish counter while
 * holding its lock.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.server.intf.model.ProductFileInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;

import org.apache.log4j.Logger;

class ClientDownLoadThread implements Runnable,IRefreshTime{
	private Logger logger = Logger.getLogger(getClass());
	private DownLoadTestInfo _downLoadTestInfo;

	public ClientDownLoadThread(DownLoadTestInfo downLoadTestInfo){
		_downLoadTestInfo = downLoadTestInfo;
	}
	@Override
	public void run() {
		try{
			try{
				 _downLoadTestInfo.setStartTime();
		        
			        for(ProductFileInfo fileInfo:_downLoadTestInfo.getProductFileInfoList()){
			        	// Any leftover temp file of the same name is deleted first, so each
			        	// download starts from an empty target.
			        	String fileFullPathTmp="D:/FileSyncTest/"+_downLoadTestInfo.Key+"_"+fileInfo.getFileID()+".rar.tmp";    	
			        	File cFile= new File(fileFullPathTmp);
			        	if(cFile.exists()){
	        				cFile.delete();
	        		 	}
			        	OpResult result=DataDownloader.instance.downLoadFile(fileInfo,fileFullPathTmp,this,false);
			        	if(!result.isSuccess()){
			        		logger.error(_downLoadTestInfo.Key+"_"+fileInfo.getFileID()+":"+result.getErrorInfo(), result.getException());
			        	}
			        	else{
			        		logger.info(_downLoadTestInfo.Key+"_"+fileInfo.getFileID()+":"+"客户端正常结束！" );
			        	}
			        }
			}finally{
				// This sits in finally, so the end time and the counter increment also happen when
				// a download throws.
				_downLoadTestInfo.setEndTime();
				//最后执行结束标识
				synchronized (DownLoadFileTest.FinishCountLockObject) {
					DownLoadFileTest.FinishCount++;
				}
			}			
		}catch(Exception err){
			logger.error(_downLoadTestInfo.Key+":"+err.toString(),err);
		}
	}
	/**
	 * Passed to the downloader as the activity callback, and it does nothing here.
	 */
	@Override
	public void refreshLastActiveTime() {
	}
}
