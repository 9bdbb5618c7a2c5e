/*
 * Maintains the RECORD_DB table, which lists each downloaded file per table with its MD5, time and
 * row count. createRecordDBTable finds or creates the table, creating an Oracle sequence first
 * when needed, and only on success turns on the shared saveUpdateLog flag; until then
 * insertCurDBFile returns 1 without writing and clearHisData does nothing. clearHisData removes
 * rows older than thirty days.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.db.Oracle;
import cn.com.selmetix.filesync.client.model.SQLParam;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.DateFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class RecordDBWritter {
    Logger logger = Logger.getLogger(this.getClass());

    /**
     * Shared by all instances; set true only when RECORD_DB is found or fully created.
     */
    static volatile boolean saveUpdateLog = false;

    /**
     * Filled by createRecordDBTable and by clearHisData, which builds its DELETE from it.
     */
    String tableName = "";

    public boolean createRecordDBTable() {
        Connection conn = null;
        try {
            TableInfo tbInfo = new TableInfo("RECORD_DB", false);
            tableName = tbInfo.getRealTableName();
            boolean bsuccess = false;
            conn = ConnectionFactory.getConnection();
            conn.setAutoCommit(true);
            DBBase dbBase = DBFactory.getDBInstance(conn);

            boolean exists = dbBase.isTableExists(tableName);
            if (exists) {
                //表已经存在
                logger.info("RECORD_DB 已经存在！");
                saveUpdateLog = true;
                return true;
            }
            logger.info("RECORD_DB 不存在！");
            // for oracle ,检查创建SEQUENCE
            if (dbBase.getClass().equals(Oracle.class)) {
                if (!checkCreateSecquence(dbBase)) {
                    return false;
                }
            }
            List<String> sqlList = dbBase.buildCreateRecordDBTable();
            // Statements run in order and stop at the first failure, so bsuccess is true only if
            // every one ran; an empty list leaves it false. With three statements where the second
            // throws, the third is skipped and the method returns false.
            for (int i = 0; i < sqlList.size(); i++) {
                try {
                    dbBase.execute(sqlList.get(i));
                    bsuccess = true;
                } catch (Exception e) {
                    logger.error(e);
                    bsuccess = false;
                    break;
                }
            }
            if (bsuccess) {
                logger.info("RECORD_DB表创建成功！");
                saveUpdateLog = true;
                return bsuccess;
            }
            logger.info("RECORD_DB表创建失败！");
            return bsuccess;
        } catch (Exception e) {
            // A failure outside that loop, such as getting the connection, is shown on the UI as a
            // database connection error and logged, and the method returns false.
            MessageInfoProxy.SysERROR(String.format(Messages.getString("Database.connection.error"), Common.getExceptionMsg(e)));
            logger.error(e);
        } finally {
            DBBase.close(conn);
        }
        return false;
    }

    //检查并创建oracle sequence
    private boolean checkCreateSecquence(DBBase dbBase) {
        try {
            // The cast holds because the caller only calls this for an Oracle instance.
            Oracle ora = (Oracle) dbBase;
            String isSeqExistSql = ora.createIsSequenceExistSQL();
            // The scalar result is read through its string form as a count; 0 means the sequence
            // is missing, so it is created.
            int count = Integer.valueOf(dbBase.executeScalar(isSeqExistSql).toString());
            if (count == 0) {
                String createSqlSql = ora.createSequenceSQL();
                dbBase.execute(createSqlSql);
            }
            return true;
        } catch (Exception ec) {
            logger.error("检查或者创建oracle Sequence失败", ec);
            return false;
        }


    }

    /**
     * 记录当前处理完成文件时间
     *
     * @param conn
     * @param pdName   表名称
     * @param fileName 文件名称
     * @param md5      文件的MD5码
     * @param fileTime
     * @param rowCount 下载的x记录的行数
     * @return
     * @throws Exception
     */
    public int insertCurDBFile(Connection conn, String pdName, String fileName, String md5, String fileTime, int rowCount) throws Exception {
        // Here SQL errors are not caught: they reach the caller after the statement is closed, and
        // the caller's connection is left open.
        if (!saveUpdateLog) {
            return 1;
        }
        fileTime = fileTime.replace('/', '-');
        DBBase dbBase = DBFactory.getDBInstance(conn);
        ArrayList<SQLParam> list = new ArrayList<SQLParam>();
        list.add(new SQLParam("TableName", pdName, Types.VARCHAR, false));
        list.add(new SQLParam("FileName", fileName, Types.VARCHAR, false));
        list.add(new SQLParam("MD5", md5, Types.VARCHAR, false));
        list.add(new SQLParam("CreateTime", fileTime, Types.TIMESTAMP, false));
        list.add(new SQLParam("RowCount", rowCount, Types.INTEGER, false));
        PreparedStatement psmt = null;
        int count = 0;
        try {
            psmt = dbBase.getPStatement(dbBase.createInsertRecordDBSQL(), list);
            count = psmt.executeUpdate();
        } finally {
            DBBase.close(psmt);
        }
        return count;
    }

    /**
     * 定期清理30天前的数据
     */
    public void clearHisData() {
        if (!saveUpdateLog) {
            return;
        }
        Connection connection = null;
        PreparedStatement psmt = null;
        try {
            // The real name is resolved again here, so the DELETE does not depend on
            // createRecordDBTable having run on this instance.
            tableName = new TableInfo("RECORD_DB", false).getRealTableName();
            connection = ConnectionFactory.getConnection();
            connection.setAutoCommit(true);
            DBBase dbBase = DBFactory.getDBInstance(connection);
            ArrayList<SQLParam> list = new ArrayList<SQLParam>();
            // The cutoff is the current time moved back 30 days, so a row created 31 days ago is
            // deleted and one created 29 days ago is kept.
            DateFormatter dFormat = new DateFormatter(new Date());
            dFormat.addDay(-30);
            list.add(new SQLParam("CreateTime", dFormat.getBasicDateTimeString(), Types.TIMESTAMP, false));
            psmt = dbBase.getPStatement("delete from " + tableName + " where CreateTime<?", list);
            psmt.executeUpdate();
        } catch (Exception e) {
            // Errors are only logged, so a failed cleanup leaves the rows for the next run.
            logger.error(new StringBuilder("定期清理RECORD_DB异常:").append(Common.getExceptionMsg(e)).toString(), e);
        } finally {
            DBBase.close(psmt);
            DBBase.close(connection);
        }
    }


}
