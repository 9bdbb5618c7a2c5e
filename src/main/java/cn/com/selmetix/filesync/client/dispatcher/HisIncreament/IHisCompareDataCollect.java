/*
 * Takes a batch of RowData rows and returns an OpResult for them.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import cn.com.selmetix.filesync.client.operate.RowData;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.util.List;

public interface IHisCompareDataCollect {
    OpResult diffDataHandler(List<RowData> rowDatas);
}
