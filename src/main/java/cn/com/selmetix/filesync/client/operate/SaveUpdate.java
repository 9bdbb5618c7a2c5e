/*
 * Writes a differences file into the database batch by batch: each updateTable call writes its
 * rows, commits once commitCount rows are pending and reports progress about every 1000 rows.
 * endDocument commits the rest, calls recordPDUPDATE_LOG with a file-type message and recordDB,
 * runs the parent's end step and shows a final count.
 */
package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.util.List;

/**
 * 差异文件更新处理实现类
 *
 */
public class SaveUpdate extends SaveData {

    public SaveUpdate(ToDBFileInfo toDBFileInfo) throws Exception {
        super(toDBFileInfo);
    }

    /**
     * 事务提交
     *
     * @return
     */
    public OpResult dbCommit() {
        // Commit errors are returned in the result instead of thrown.
        OpResult result = new OpResult();
        try {
            connection.commit();
        } catch (Exception e) {
            result.setErrorInfo(Common.getExceptionMsg(e), e);
        }
        return result;
    }

    @Override
    public OpResult endDocument() {
        OpResult result = new OpResult();
        try {
            connection.commit();
            if (waitToCommitRow > 0) {
                logger.info("事务提交成功！提交数量为：" + waitToCommitRow);
            }

            //按文件类型记录更新日志
            String msg = "";
            // Snapshot type is checked first, so a snapshot file marked as history is still logged
            // as a snapshot file.
            if (prdType == PrdType.Snapshot) {
                msg = "snapshot file!";
            } else if (toDBFileInfo.isHisData()) {
                msg = "His file!";
            } else {
                msg = "daily file!";
            }
            recordPDUPDATE_LOG(msg);
            //记录record_db
            recordDB();

            // The final count message is shown only when the parent's end step succeeds.
            result = super.endDocument();
            if (!result.isSuccess()) {
                return result;
            }
            MessageInfoProxy.SysINFO(String.format(Messages.getString("SaveData.process.file.count"), toDBFileInfo.getFileRealName(), Integer.toString(currentRow),
                    Integer.toString(iTotalRowCount)));
        } catch (Exception e) {
            result.setErrorInfo(Common.getExceptionMsg(e), e);
        }
        return result;
    }

    @Override
    public OpResult updateTable(List<RowData> records, int current) {
        // Uses showLog true, so progress is reported.
        return updateTable(records, current, true);
    }

    /**
     * 将数据加入数据库
     *
     * @param records
     * @return
     */
    public OpResult updateTable(List<RowData> records, int current, boolean showLog) {
        OpResult result = new OpResult();
        int dealed = 0;
        try {
            if (records.size() > 0) {

                OpTResult<Integer> innerResult = updateTableByBatch(records, true);
                if (!innerResult.isSuccess()) {
                    result.setErrorInfo(innerResult.getErrorInfo(), innerResult.getException());
                    return result;
                }
                dealed = innerResult.getResult().intValue();
            }

            // With a commitCount of 5000 and batches of 2000 rows, waitToCommitRow goes 2000,
            // 4000, 6000, the commit happens after the third batch, and the count restarts at 0.
            waitToCommitRow += dealed;
            countRow += dealed;
            // The counter resets to 0 rather than keeping the excess, so with 600-row batches a
            // message appears after every second batch. With showLog false it keeps growing and no
            // message is shown.
            if (countRow >= 1000 && showLog) {
                if (tableEntity != null) {
                    MessageInfoProxy.SysINFO(String.format(Messages.getString("SaveData.process.file.count"), toDBFileInfo.getFileRealName(), Integer.toString(currentRow),
                            Integer.toString(iTotalRowCount)));
                }
                countRow = 0;
            }
            if (waitToCommitRow >= commitCount) {
                connection.commit();
                if (showLog) {
                    if (toDBProcessInfo != null) {
                        toDBProcessInfo.setCurrentCount(currentRow);
                    }
                }
                waitToCommitRow = 0;
            }
        } catch (Exception e) {
            result.setErrorInfo(Common.getExceptionMsg(e), e);
            return result;
        } finally {
            // The caller's list is emptied and each row cleared even when writing fails, so after
            // the call the list holds no rows.
            while (!records.isEmpty()) {
                RowData rowData = records.remove(records.size() - 1);
                rowData.clear();
            }
        }
        return result;
    }

}
