/*
 * Loads a full snapshot file: before any rows are written, startDocument runs the parent setup and
 * then clears the target table through truncateTable or deleteTable, so the rows that follow go
 * into an emptied table. The server config chooses truncation; otherwise the delete may be
 * preceded by a record-log entry, and the clearing is committed at once.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.db.DBBase;
import cn.com.selmetix.filesync.client.enums.OperateType;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全量档案数据更新处理实现类
 */
public class SaveSnapshot extends SaveUpdate {

    int retry = 5;

    public SaveSnapshot(ToDBFileInfo toDBFileInfo) throws Exception {
        super(toDBFileInfo);
    }

    @Override
    public OpResult startDocument(ArrayList<String> fieldList, HashMap<String, String> headers) {
        OpResult result = new OpResult();
        try {
            result = super.startDocument(fieldList, headers);
            String tableNameU = tableNameNoSchema.toUpperCase();
            // The truncate path writes no record-log entry; only the delete path does, when
            // write_record_log is set.
            if (ServerConfig.getInstance().getUseTruncate()) {
                dbBase.truncateTable(tableNameU);
            } else {
                if (write_record_log) {
                    String sql_record_log = dbBase.createUpdateRecordLogSQL(tableNameU);
                    PreparedStatement psmt = connection.prepareStatement(sql_record_log);
                    // Bound as schema name, upper-case table name, then the operation code.
                    psmt.setString(1, dbBase.getSchemaName());
                    psmt.setString(2, tableNameU);
                    // The DELETE operation code marks the whole-table clear as deletions.
                    psmt.setString(3, String.valueOf(OperateType.DELETE.value()));// 清空建立,执行操作都是删除
                    try {
                        psmt.execute();
                    } finally {
                        DBBase.close(psmt);
                    }
                }
                dbBase.deleteTable(tableNameU);
            }
            connection.commit();
        } catch (Exception e) {
            result.setErrorInfo(Common.getExceptionMsg(e), e);
            // On failure the clearing is rolled back and the error is returned in the result; a
            // rollback error is ignored.
            try {
                dbBase.getConnection().rollback();

            } catch (SQLException e1) {
            }
        }
        return result;
    }

}
