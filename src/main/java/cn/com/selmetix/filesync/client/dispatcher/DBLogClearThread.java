/*
 * Runs a cleanup task that wakes once an hour, checks the stop flag, and deletes RECORD_LOG rows
 * older than the configured number of days in ID batches. It then has RecordDBWritter clear its
 * historical data. Exceptions and errors are logged and followed by a 10-second sleep, so the
 * thread keeps running.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.operate.RecordDBWritter;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.DateFormatter;
import cn.com.selmetix.filesync.helper.util.StringHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

public class DBLogClearThread extends ThreadBase {

	/**
	 * Time of the last historical cleanup, starting at construction time and used to detect a
	 * clock moved backwards.
	 */
	private long lastClearTime = (new Date()).getTime();
	public DBLogClearThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}
	
	@Override
	public void runBeforeInner() {
	}

	@Override
	public void runInner() {
		try {
			super.innerSleep(60*60*1000);
			if(notifyStop)
				return;
			
			//获取配置的日志保存天数
			int days = ServerConfig.getInstance().getRecordLogKeepDays();
			
			deleteLog(days);
			clear_RecordDB();

		} catch (Exception e) {
			logger.error(getName() + "Exception：" + Common.getExceptionMsg(e), e);		
			super.innerSleep(10*1000);//线程出错睡10S,保持线程运行
		} catch (Error e) {
			logger.error(getName() + "Error：" + Common.getErrorMsg(e), e);
			super.innerSleep(10*1000);//线程出错睡10S,保持线程运行
		}

	}
	/**
	 * 检查指定天数前的RECORD_LOG的ID区间，然后根据ID分批删除数据行
	 * @param dates,删除该天数之前的数据行
	 * @throws ParseException 
	 */
	public void deleteLog(int dates) throws ParseException{
		Connection conn = null;
		PreparedStatement psmt=null;
		PreparedStatement psmtDelete=null;
		ResultSet rset=null;
		
		try {
			String tbName = "RECORD_LOG";
			String tbowner=ServerConfig.getInstance().getDBSchema();
			// A configured schema is used as a prefix, so the table becomes schema.RECORD_LOG.
			if(!StringHelper.isEmpty(tbowner))
				tbName=tbowner+"."+tbName;
			
			conn = ConnectionFactory.getConnection();
			conn.setAutoCommit(true);
			 
			DBBase dbBase=DBFactory.getDBInstance(conn);
			// No table means nothing to delete, and the finally block still closes the connection.
			if(!dbBase.isTableExists(tbName))  { 
				return;
			}
			
			DateFormatter dateHelper = new DateFormatter(new Date());
			// Math.abs makes 30 and -30 both mean a cutoff 30 days before now.
			dateHelper.addDay(-Math.abs(dates));
			
			// Finds the ID range of rows dated on or before the cutoff. The deletes below then
			// remove rows by ID alone, whatever their date.
			String sql = "SELECT MAX(ID) MAX,MIN(ID) AS MIN FROM "+tbName+" WHERE OPDATE <= ? ";
			String delete="DELETE FROM "+tbName+ " WHERE ID <= ? ";
			
			psmt = conn.prepareStatement(sql);
			psmtDelete=conn.prepareStatement(delete);
			psmt.setTimestamp(1, new Timestamp(dateHelper.getTime()));
			rset=psmt.executeQuery();
			refreshLastActiveTime();
			
			BigDecimal maxid = null;
			BigDecimal minid = null;

			while(rset.next()){
				maxid = rset.getBigDecimal("MAX");
				minid = rset.getBigDecimal("MIN");
				break;
			}
			// With no matching rows, MAX and MIN come back null and the method returns.
			if (maxid == null || minid == null)
				return;
			while(true) {
				if(minid.compareTo(maxid)>0){
					break;
				}
				//先递增，再按不超过最大ID的上限删除
				refreshLastActiveTime();
				// Each bound is 5000 above the last and capped at the maximum ID. Example: MIN 100
				// and MAX 12000 delete up to 5100, then 10100, then 12000. The next increment,
				// 15100, exceeds MAX and ends the loop.
				minid = minid.add(new BigDecimal("5000"));
				psmtDelete.clearParameters();
				psmtDelete.setBigDecimal(1, minid.min(maxid));
				int count = psmtDelete.executeUpdate();
				logger.info(String.format("sql:%s,delete ID:%s,deleted record:%s",delete,minid,count));
				// Between batches the thread sleeps two seconds and then checks the stop flag, so
				// a stop request ends the deletion early.
				super.innerSleep(1000*2);//执行2秒后MinID加5000继续循环删除数据
				if(notifyStop)
					return;
			}
		} catch (Exception e) {
			logger.error("执行删除数据行sql语句错误"+Common.getExceptionMsg(e));
			e.printStackTrace();
		} finally {
			// Statements, result set and connection are closed in this order whatever path the
			// method took.
			DBBase.close(rset);
			DBBase.close(psmt);
			DBBase.close(psmtDelete);
			DBBase.close(conn);
		}
	}
	

	/**
	 * The historical cleanup runs on every hourly pass unless the clock is now earlier than the
	 * last cleanup time.
	 */
	public void clear_RecordDB(){
		//系统时间回拨时跳过本次清理
		if ((new Date()).getTime() - lastClearTime < 0)
			return;
		
		RecordDBWritter dbWriter = new RecordDBWritter();
		dbWriter.clearHisData();
		lastClearTime = (new Date()).getTime();
	}
}
