/*
 * Runs one pass of a background loop that imports downloaded historical product files into the
 * database. Each pass first handles the products the cache reports as ready to switch. It renames
 * their temporary table over the formal one, clears the product's data directory and saves a
 * reissue log. Then it imports the file list of the next pending product, and dearResult records
 * the outcome in HisProductCache and DataTransfer. Separately, index and trigger statements can be
 * saved per table to a text file and later replayed, keeping only the statements that failed.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.HisProductCache;
import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.model.HisProduct;
import cn.com.selmetix.filesync.client.model.HisProductDealInfo;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataTransfer;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.DateFormatter;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.server.intf.enums.HisDataDealStatus;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HisDataFileToDBThread extends DataFileToDBThread{
	
	/**
	 * Directory holding one text file per table, named after the table. Index and trigger
	 * statements are stored there between writeIndexTrigger and excuteIndexAndTrigger.
	 */
	static final String txtPath = Common.getLocalPath("WIND/DATA/_INDEX_");
	public HisDataFileToDBThread(String threadName , int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
		logger.info(getName() + "已启动");
	}
	
	@Override
	public void runInner() {
		OpTResult<String> result = new OpTResult<String>();
		HisProduct hisProductInfo  = null;
		
		try {
			// 更新最后更新时间
			refreshLastActiveTime();
			
			innerSleep(2*1000);
			
			if(notifyStop){
				return;
			}
			
			// 切换所有表
			switchTableAndReissue();
			
			hisProductInfo = HisProductCache.getInstance().getNextToDBHisProduct();			
			
			// 没有需要入库的文件
			if(hisProductInfo == null){
				
				innerSleep(60*1000);
				return;
			}

			// 获取待入库的文件列表
			List<ToDBFileInfo> fileList = HisProductCache.getInstance().getFileList(hisProductInfo);
			
			refreshLastActiveTime();
			
			// 准备入库
			if(fileList.size() > 0){
				//Begin deal file data.
				
				result = importToDBInner(fileList);
				
			}else{
				// With no files left, this text goes to dearResult. It does not parse as a date
				// there, so the 1000-day fallback start date applies if the result reports
				// success.
				result.setResult("文件已不存在");
			}
			
		}catch(Exception e){
			
			logger.error(getName()+"Exception" , e);
			
			//延时处理
			innerSleep(30*1000);			
			return;
			
		}catch(Error e){
			
			logger.error(getName() +"Error" , e);
			
			//延时处理
			innerSleep(30*1000);			
			return;
			
		}finally {
			// dearResult runs after every pass, including after the catch blocks return. It does
			// nothing when no product was taken from the cache.
			dearResult(result , hisProductInfo);
		}
	}
	
	// root产品历史数据入库完成后，切换表名并进行补发动作
	private void switchTableAndReissue(){
		
		synchronized (HisProductCache.getInstance()) {
			List<HisProductDealInfo> hisRootProductList = HisProductCache.getInstance().getSwitchProducts();
			if(hisRootProductList.size() == 0){
				return ;
			}
			
			String rootProductName = "";
			for(HisProductDealInfo hisProductDealInfo : hisRootProductList){
				
				try {
					
					rootProductName = hisProductDealInfo.getProductName();
					
					logger.info("产品" +(rootProductName) + "历史数据入库完成，准备切换！");
					
					// The TableInfo built with true supplies the table that gets renamed, and the
					// one built with false supplies the target name.
					TableInfo tmpTableInfo = new TableInfo(rootProductName, true);
					TableInfo rootTableInfo = new TableInfo(rootProductName, false);
					
					String tmpTableName = tmpTableInfo.getRealTableName();
					String newTableName = rootTableInfo.getRealTableName();
					
					// 处理资讯产品特殊表结构 如果产品增加读取子表中的相关字段
					if(tmpTableInfo.isNewsProduct() && ServerConfig.getInstance().getNeedExpandNewsField()) {
						String tmpChildTableName = tmpTableInfo.getChildTableName();
						String newChildTableName = rootTableInfo.getChildTableName();
						// The child table's rename result is ignored. Only the main table's rename
						// decides whether the product goes on to reissue.
						changeTable(tmpChildTableName , newChildTableName);
					}
	
					// 改名成功，说明产品历史下载成功
					if(changeTable(tmpTableName , newTableName)){
						
						// 设置产品当前状态
						HisProductCache.getInstance().setProductReissueStatus(rootProductName);
						
						logger.info("产品" +(rootProductName) + "历史数据入库表切换完成，准备补发！");						
						
						String rootProductDir = AppConfig.getInstance().getRealFileDataDir() + File.separator + rootProductName;
	    				
	    				// 补发过程中删除目录文件
	    				deletePathFile(rootProductDir);
	    				
	    				// 记录上发实时库操作表
	    				if(!DataTransfer.instance.saveReissueLog(rootProductName, hisProductDealInfo.getDataCreateDate())){
	    					// continue skips both the finished status and the removal below, so
	    					// the product stays in memory. When the rename returned false, the
	    					// product is still removed, without any reissue.
	    					continue;
	    				}
	    				
	    				// 设置产品当前状态
	    				HisProductCache.getInstance().setProductFinishStatus(rootProductName);
						
	    				MessageInfoProxy.PdINFO(String.format(Messages.getString("Data2DbWorker.history.job.done"), rootProductName));
	    				
						logger.info("产品" +(rootProductName) + "历史数据入库成功！");
					}
					
					// 内存中移除此root产品
					HisProductCache.getInstance().removeRootProduct(rootProductName , true);
					
				} catch (Exception e) {
					
					logger.error("产品" +(rootProductName) + "历史数据入库完成后，表名切换Exception:"+ Common.getExceptionMsg(e) , e);
					
				} catch (Error e) {
					
					logger.error("产品" +(rootProductName) + "历史数据入库完成后，表名切换Error:"+ Common.getErrorMsg(e) , e);
					
				}
				
			}
		} // end of syn
	}
	
	//修改表名
    private boolean changeTable(String tmpTableName , String newTableName) throws Exception{
    	Connection conn = null;
    	
    	try {
			
    		conn = ConnectionFactory.getConnection();
    		DBBase dbBase = DBFactory.getDBInstance(conn);
    		
    		boolean tmpExist = dbBase.isTableExists(tmpTableName);
    		if(tmpExist == false){
    			// A missing temporary table is the only case that returns false. Any database
    			// error propagates as an exception to the caller's per-product catch, and the
    			// connection is closed in finally.
    			return false;
     		}
    		
    		// 正式表是否存在
    		boolean exsit = dbBase.isTableExists(newTableName);
    		//删除原有的表
    		if(exsit == true){
    			// The formal table is dropped first so that its name is free for the rename.
    			dbBase.execute("drop table "+ newTableName);
    		}
    		
    		// Temp表重命名为正式表
    		dbBase.chanageTableName(tmpTableName, newTableName);
		} finally{
			DBBase.close(conn);
		}
    	
    	return true;
    }
	
	private void dearResult(OpTResult<String> result, HisProduct hisProductInfo){
		
		if(hisProductInfo == null){
			return;
		}
		
		String productName = hisProductInfo.getProductName();
		
		// On failure the product is marked as errored and logged at the ImportingToDB stage with
		// progress 0.
		if (!result.IsSuccess()) {
			HisProductCache.getInstance().setHisProductError(productName);
			logger.error("历史产品"+productName+"入库异常:"+result.getErrorInfo(), result.getException());
			
			DataTransfer.instance.saveHisOPLog(productName, hisProductInfo.getFileID(), false , HisDataDealStatus.ImportingToDB , 0, result.getErrorInfo());
		} else {
			
			// The result is expected to be a date like "2020/01/02 03:04:05". The slashes are
			// changed to dashes so it matches the pattern below; no date falls back below.
			String dateStr = result.getResult() == null ? "" : result.getResult().replace('/', '-');
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date startDate  = null;
			try {   
				startDate = sdf2.parse(dateStr);
			} catch (Exception e) {
				
				//解析失败时取1000天前的时间
				DateFormatter dFormatter = new DateFormatter(new Date());
				// A result that does not parse, such as the text 文件已不存在, gives the date 1000 days
				// before now as the start date passed to removeHisProductAfterToDB.
				dFormatter.addDay(-1000);
				startDate = dFormatter.getDate();
			} 
				
			//移除文件信息，更新下载信息
			HisProductCache.getInstance().removeHisProductAfterToDB(productName , hisProductInfo.getFileID() , startDate);
			
			DataTransfer.instance.saveHisOPLog(productName, hisProductInfo.getFileID(), true , HisDataDealStatus.Finish , 100, "");
		}
		
	}
	
	//写入临时文件触发器与索引的创建语句
	  public void writeIndexTrigger(String tableName) {
		  String strResult = "";
		  Connection conn = null;
		  try {
				conn = ConnectionFactory.getConnection();
				DBBase dbBase = DBFactory.getDBInstance(conn);
				boolean exists = dbBase.isTableExists(tableName);
				if (exists == false) {
					logger.info(tableName + "不已经存在！");
				} else {
					RowData dataRow = dbBase.getTableIndex(tableName);
					if (dataRow != null) {
						List<String> listString = dataRow.getAllColumnValue();
						for (int i = 0; i < listString.size(); i++) {
							strResult += listString.get(i);
							// Each statement is followed by the ┷ separator, with index statements
							// before trigger statements; two statements A and B give A┷B┷.
							strResult += "┷";
						}			
					}
					dataRow = dbBase.getTableTrigger(tableName);
					if (dataRow != null) {
						List<String> listString = dataRow.getAllColumnValue();
						for (int i = 0; i < listString.size(); i++) {
							strResult += listString.get(i);
							strResult += "┷";
						}			
					}
					if (!strResult.equalsIgnoreCase("")) {
						// Nothing is written when the table has neither indexes nor triggers.
						writeToTxt(strResult, tableName);
					}
				}
			} catch (Exception e) {
				MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"), Common.getExceptionMsg(e)));
				logger.error(e);
			} finally {
				DBBase.close(conn);
			}
	  }
	  
	  private Boolean writeToTxt(String value,String tableName) {
		    BufferedWriter out = null;
		    
		    try {
		      File tempFile = new File(txtPath + File.separator + tableName + ".txt");
		      File pFile = tempFile.getParentFile();
		      if(!pFile.exists()) {
		    	  pFile.mkdirs();
		      }
		      
		      if (!tempFile.exists()) {
		        tempFile.createNewFile();
		      }
		      
		      // The writer opens in append mode, so each call adds to whatever earlier calls left
		      // in the file.
		      out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile, true)));
		      out.write(value);
		      
		      try {
		          out.close();
		          return true;
		        } catch (IOException e) {
		          logger.error(Common.getExceptionMsg(e), e);
		          return false;
		        }
		    } catch (Exception e) {
		      logger.error(Common.getExceptionMsg(e), e);
		      return true;
		    } 
		  }
	  
	  /**
	   * Runs each stored statement. Those that succeed are removed from the text, and the rest is
	   * written back so failed ones can be run again. The old file is removed first, so only the
	   * remaining text stays in the file.
	   */
	  public void excuteIndexAndTrigger(String tableName) {
		  Connection conn = null;
		  try {
			File file = new File(txtPath + File.separator + tableName + ".txt");
			if (file.exists()) {
				String fileSql = FileUtil.readTxtContent(file);
				if (!fileSql.equalsIgnoreCase("")) {
						// Cutting off the last character drops the trailing separator: A┷B┷
						// becomes A┷B and splits into A and B.
						String[] strFileSql = fileSql.substring(0, fileSql.length() - 1).split("┷");
						
						if (strFileSql.length > 0) {
							conn = ConnectionFactory.getConnection();
							DBBase dbBase = DBFactory.getDBInstance(conn);
							for (int i = 0; i < strFileSql.length; i++) {
								if (dbBase.execute(strFileSql[i].toString())) {
									// A statement that runs is removed together with its
									// separator, so if A succeeds and B fails, the text left is
									// B┷.
									fileSql = fileSql.replace(strFileSql[i].toString()+"┷","");
								} else {
									logger.error("执行触发器或者索引错误：" + strFileSql[i]);
								}
							}
						}
				}
				file.delete();
				// When every statement succeeds, the remaining text is empty and the file is
				// recreated empty.
				writeToTxt(fileSql, tableName);
			}
		} catch (Exception ex) {
			logger.error("执行索引触发器错误：" + Common.getExceptionMsg(ex), ex);
		} finally {
			DBBase.close(conn);
		}
	  }

	//删除指定路径文件
    private void deletePathFile(String strPath) {		
		File file = new File(strPath);
		
		if(file.isDirectory()){   
			File[] tempList = file.listFiles();
			// listFiles returns null when the directory cannot be read, in which case nothing is
			// deleted.
			if(tempList == null){
				return ;
			}
			for(File fileChild : tempList){
				try {
					// Refreshing per file keeps the last-active time current during a long
					// deletion.
					refreshLastActiveTime();
					
					String fileName = fileChild.getName();
					String[] fileNameArr = fileName.split("#");
					
					// Only direct children are handled. A name that does not split into exactly
					// three #-separated parts is deleted, while a three-part name is deleted only
					// if it ends in .gz: a#b#c.gz goes and a#b#c.txt stays.
					if(fileNameArr.length != 3){
						FileUtil.deleteFile(fileChild);
					}
					// 名称为三段式的文件只清除.gz文件
					else if(fileName.endsWith(".gz")) {
						FileUtil.deleteFile(fileChild);
					}
					
				} catch (Exception ex) {
					logger.error(Common.getExceptionMsg(ex),ex);
				} 
		 	}// end of for
	   }// end of if
    }
}
