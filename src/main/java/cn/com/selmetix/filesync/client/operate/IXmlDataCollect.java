package cn.com.selmetix.filesync.client.operate;

import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * XML数据收集接口
 *
 */
public interface IXmlDataCollect {

    /**
     * 每个TABLE结构定义的开始
     *
     * @param fieldList
     * @param headers
     * @return
     */
    OpResult startDocument(ArrayList<String> fieldList, HashMap<String, String> headers);

    /**
     * 表结尾
     *
     * @return
     */
    OpResult endDocument();

    /**
     * 处理XML的数据
     *
     * @param records
     * @return
     */
    OpResult dataHandler(List<RowData> records);

}
