/*
 * Keeps one row per table in WIND_PDUPDATE_LOG, recording the newest server file seen for that
 * table and the file most recently applied. createTable_WINDPDUPDATELOG must run first: it turns
 * on the shared saveUpdateLog flag and creates the table when missing, and until then both update
 * methods return 1 without touching the database. Each update method tries an UPDATE keyed on
 * TABLENAME and, when no row matches, falls back to insertServerFile to add the row.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.db.ConnectionFactory;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.db.DBFactory;
import cn.com.selmetix.filesync.client.db.Oracle;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.model.SQLParam;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.server.intf.model.ProductField;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 插入或是评估文件时， 更新表WIND_PDUPDATE_LOG
 *
 */
public class PdUpdateWriter {

    Logger logger = Logger.getLogger(this.getClass());
    /**
     * The three statements below are built once in the static block from the real table name;
     * their ? placeholders are filled in the order of the SQLParam lists the methods build.
     */
    static String insertCurFile = null;

    static String updateCurFile = null;

    static String updateServerFile = null;

    /**
     * Gives OPDATE in yyyy-MM-dd HH:mm:ss, the same dash form the incoming file times are
     * converted to by replacing '/' with '-'.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Shared by every instance; only createTable_WINDPDUPDATELOG sets it, and while false the
     * update methods skip the database and report 1.
     */
    static volatile boolean saveUpdateLog = false;
    static String tbname = "";

    static {
        TableInfo tbInfo = new TableInfo("WIND_PDUPDATE_LOG", false);
        tbname = tbInfo.getRealTableName();
        insertCurFile = new StringBuilder("INSERT INTO ").append(tbname).append("(TABLENAME,SERVERFILE,SERVERFILETIME,OPDATE)VALUES(?,?,?,?)").toString();
        updateCurFile = new StringBuilder("UPDATE  ").append(tbname)
                .append(" SET CURFILE=?,CURFILEDESC=?,CURFILETIME=?,SERVERFILETIME=?,OPDATE=? ,OPMODE='1' WHERE TABLENAME=?").toString();
        updateServerFile = new StringBuilder("UPDATE  ").append(tbname).append(" SET SERVERFILE=?,SERVERFILETIME=?,OPDATE=? ,OPMODE='1' WHERE TABLENAME=?").toString();
    }

    public void createTable_WINDPDUPDATELOG() throws Exception {
        Connection conn = null;
        try {
            // With no local WIND_PDUPDATE_LOG.xml, or in DownloadOnly or CustomDownload mode, the
            // method returns early and saveUpdateLog stays false, which turns all update logging
            // into no-ops.
            File file = new File(Common.getLocalPath("WIND/CFG/WIND_PDUPDATE_LOG.xml"));
            if (!file.exists()) {
                return;
            }
            if (AppConfig.getInstance().getAppMode() == AppMode.DownloadOnly || AppConfig.getInstance().getAppMode() == AppMode.CustomDownload) {
                return;
            }
            // The flag is set before connecting, so it stays true even if creating the table later
            // throws and is only logged.
            saveUpdateLog = true;
            conn = ConnectionFactory.getConnection();
            DBBase dbBase = DBFactory.getDBInstance(conn);
            String crTbSql = "";
            // An existing table is left untouched; only a missing one is built from the XML field
            // list, with TABLENAME as its primary key.
            boolean exists = dbBase.isTableExists("WIND_PDUPDATE_LOG");
            if (!exists) {
                TableInfo windpd_log = new TableInfo("WIND_PDUPDATE_LOG", false);
                OpResult result = windpd_log.loadFieldsFromFile(new File(new StringBuilder(String.valueOf(AppConfig.getInstance().getCfgDir())).append(File.separator)
                        .append("WIND_PDUPDATE_LOG.xml").toString()));
                List<ProductField> convertFilelds = windpd_log.convertToDBFieldList(windpd_log.getFields());
                windpd_log.SetFields(convertFilelds);
                if (!result.IsSuccess()) {
                    throw new Exception(result.getErrorInfo());
                }
                List<String> key = new ArrayList<String>();
                key.add("TABLENAME");
                windpd_log.setPrimaryKey(key);
                conn.setAutoCommit(false);
                crTbSql = dbBase.buildWindPDTableSQL(windpd_log);
                dbBase.execute(crTbSql);
                conn.commit();
            }

        } catch (Exception ec) {
            // Failures are logged and not rethrown, so callers see no exception from these steps.
            logger.error(ec);
        } finally {
            DBBase.close(conn);
        }
    }

    /**
     * Adds the row for a table that has no row yet, on the caller's connection, which it leaves
     * open; only TABLENAME, SERVERFILE, SERVERFILETIME and OPDATE are written. Returns the insert
     * count, or 0 after logging any failure.
     */
    private int insertServerFile(Connection conn, String pdName, String serverfileName, String serverfileTime) {
        DBBase dbBase = DBFactory.getDBInstance(conn);
        serverfileTime = serverfileTime.replace('/', '-');

        ArrayList<SQLParam> list = new ArrayList<SQLParam>();
        list.add(new SQLParam("TABLENAME", pdName, Types.VARCHAR, false));
        list.add(new SQLParam("SERVERFILE", serverfileName, Types.VARCHAR, false));
        list.add(new SQLParam("SERVERFILETIME", serverfileTime, Types.TIMESTAMP, false));
        list.add(new SQLParam("OPDATE", sdf2.format(new Date()), Types.TIMESTAMP, false));
        PreparedStatement psmt = null;
        int count = 0;
        try {
            psmt = dbBase.getPStatement(insertCurFile, list);
            count = psmt.executeUpdate();
        } catch (Exception e) {
            logger.error(new StringBuilder("新增记录WIND_PDUPDATE_LOG信息异常，").append(pdName).append(", ").append(serverfileName).toString(), e);
        } finally {
            DBBase.close(psmt);
        }
        return count;
    }

    /**
     * 评估文件时，更新文件最新文件时间 如果文件无变化，不署名
     *
     * @param pdName         完整表名
     * @param serverfileName 最新文件
     * @param serverfileTime 最新文件时间
     */
    public int updateServerFile(String pdName, String serverfileName, String serverfileTime) {
        // Returns 1 without writing while logging is off.
        if (!saveUpdateLog) {
            return 1;
        }
        serverfileTime = serverfileTime.replace('/', '-');
        Connection conn = null;
        try {
            // Owns its own auto-commit connection, closed in the outer finally; any failure is
            // logged and the method returns 0, otherwise it returns the UPDATE count or, if that
            // was 0, the insert count.
            try {
                conn = ConnectionFactory.getConnection();
                conn.setAutoCommit(true);
                DBBase dbBase = DBFactory.getDBInstance(conn);
                // On Oracle the TABLENAME key is upper-cased before it is used for both the UPDATE
                // and a fallback insert.
                if (dbBase.getClass().equals(Oracle.class)) {
                    pdName = pdName.toUpperCase();
                }

                ArrayList<SQLParam> list = new ArrayList<SQLParam>();

                list.add(new SQLParam("SERVERFILE", serverfileName, Types.VARCHAR, false));

                list.add(new SQLParam("SERVERFILETIME", serverfileTime, Types.TIMESTAMP, false));
                list.add(new SQLParam("OPDATE", sdf2.format(new Date()), Types.TIMESTAMP, false));
                list.add(new SQLParam("TABLENAME", pdName, Types.VARCHAR, false));
                int count = 0;
                PreparedStatement psmt = null;
                try {
                    psmt = dbBase.getPStatement(updateServerFile, list);
                    count = psmt.executeUpdate();
                } finally {
                    DBBase.close(psmt);
                }
                // No row matched this table name, so the row is created with the same server file
                // and time.
                if (count == 0) {
                    count = insertServerFile(conn, pdName, serverfileName, serverfileTime);
                }
                return count;
            } catch (Exception e) {
                logger.error(new StringBuilder("记录WIND_PDUPDATE_LOG信息异常，").append(pdName).append(", ").append(serverfileName).toString(), e);
            }
        } finally {
            DBBase.close(conn);
        }
        return 0;
    }

    /**
     * 记录当前处理完成文件时间
     *
     * @param conn
     * @param pdName
     * @param fileName
     * @param msg
     * @param fileTime
     * @return
     * @throws Exception
     */
    public int updateCurFile(Connection conn, String pdName, String fileName, String msg, String fileTime) throws Exception {
        if (!saveUpdateLog) {
            return 1;
        }
        // Runs on the caller's connection, which it neither commits nor closes. SQL failures are
        // logged, not thrown, and the count reached so far is returned, so a failure on the first
        // execute gives 0.
        fileTime = fileTime.replace('/', '-');
        DBBase dbBase = DBFactory.getDBInstance(conn);
        if (dbBase.getClass().equals(Oracle.class)) {
            pdName = pdName.toUpperCase();
        }
        ArrayList<SQLParam> list = new ArrayList<SQLParam>();
        list.add(new SQLParam("CURFILE", fileName, Types.VARCHAR, false));
        list.add(new SQLParam("CURFILEDESC", msg, Types.VARCHAR, false));
        list.add(new SQLParam("CURFILETIME", fileTime, Types.TIMESTAMP, false));
        // SERVERFILETIME gets the same time as CURFILETIME, so the applied file's time also
        // becomes the recorded server file time.
        list.add(new SQLParam("SERVERFILETIME", fileTime, Types.TIMESTAMP, false));
        list.add(new SQLParam("OPDATE", sdf2.format(new Date()), Types.TIMESTAMP, false));
        list.add(new SQLParam("TABLENAME", pdName, Types.VARCHAR, false));
        PreparedStatement psmt = null;
        int count = 0;
        try {
            psmt = dbBase.getPStatement(updateCurFile, list);
            count = psmt.executeUpdate();
            if (count == 0) {
                // No row yet for this table: insert it, then run the update again so that the
                // CURFILE columns are set too.
                insertServerFile(conn, pdName, fileName, fileTime);
                count = psmt.executeUpdate();
            }

        } catch (Exception e) {
            logger.error(new StringBuilder("更新记录WIND_PDUPDATE_LOG信息异常，").append(pdName).append(", ").append(fileName).toString(), e);
        } finally {
            DBBase.close(psmt);
        }
        return count;
    }
}
