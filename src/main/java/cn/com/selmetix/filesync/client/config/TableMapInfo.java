/*
 * Holds the mapping from server-side table names to local database table names, kept as table
 * entries in tablemap.xml with servertablename and localtablename attributes. startInstance loads
 * one shared instance. setItem edits that instance's item list in place, and GetLocalTableName
 * resolves a server name against the list using case-insensitive matching. GetCopyInstance builds
 * a separate, unloaded instance filled from the shared one's entries.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.ConfigItem2;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 对应于缺省的本地配置文件
 * 相应的处理类
 */
public class TableMapInfo extends ConfigBase2 {

    private static TableMapInfo instance=null;

    public static TableMapInfo getInstance(){
        return instance;
    }

    /**
     * 开始实例化入口,此方法应外部主函数调用来确保项目程序的运行
     * @return 返回值结果封装类
     */
    public static OpResult startInstance(){
        OpResult result=new OpResult();
        if(instance==null)
        {
            synchronized (TableMapInfo.class) {
                if(instance==null)
                {
                    TableMapInfo app=new TableMapInfo();
                    // Calls init with false, and the instance is published only if that load
                    // succeeds.
                    result=app.init(false);
                    if(!result.IsSuccess())
                        return result;

                    instance=app;
                }
            }
        }
        return result;
    }

    private TableMapInfo()
    {
    }

    /// <summary>
    /// 获取拷贝的实例化对象，用来方便设置
    /// </summary>
    /// <returns></returns>
    public static TableMapInfo GetCopyInstance() {
        // The copy never goes through init, and startInstance must already have succeeded because
        // getInstance is dereferenced directly.
        TableMapInfo newInfo = new TableMapInfo();

        HashMap<String, String> map = getInstance().getItems();

        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // Entries pass through a HashMap and then setItem, so server names that differ only in
            // letter case end up as a single item in the copy.
            newInfo.setItem(entry.getKey(), entry.getValue());
        }
        return newInfo;
    }

    /**
     * 返回服务器端和本地表名对应关系表
     * @return
     */
    public HashMap<String,String> getItems()
    {
        HashMap<String,String> map=new HashMap<>();
        for (ConfigItem2 item:configProperties)
        {
            // Keys are case-sensitive here; if two items share exactly the same server name, the
            // later item's local name wins.
            map.put(item.getAtributeValue("servertablename"),item.getAtributeValue("localtablename"));
        }
        return map;
    }

    /**
     * 设置服务器端表名和本地数据库表名的对应关系
     * @param serverTableName
     * @param localTableName
     */
    public void setItem(String serverTableName,String localTableName)
    {

        // Locks the item list so two setItem calls cannot both append an entry for the same server
        // name.
        synchronized (configProperties) {
            for (ConfigItem2 configItem2 : configProperties) {
                // Matching ignores case, so setting ORDERS updates an existing orders entry
                // instead of adding a new one.
                if (configItem2.getAtributeValue("servertablename").equalsIgnoreCase(serverTableName)) {
                    configItem2.setAtributeValue("localtablename", localTableName);
                    return;
                }
            }
            ConfigItem2 newItem = new ConfigItem2(getChildNodeName());
            newItem.setAtributeValue("servertablename", serverTableName);
            newItem.setAtributeValue("localtablename", localTableName);
            configProperties.add(newItem);
        }
    }

    /**
     * 获取本地的数据表名
     *
     * @param serverTableName 服务器端的表名
     * @return
     */
    public String GetLocalTableName(String serverTableName) {
        String tableName = serverTableName;
        for (ConfigItem2 configItem2 : configProperties) {
            if (configItem2.getAtributeValue("servertablename").equalsIgnoreCase(serverTableName)) {
                tableName = configItem2.getAtributeValue("localtablename");
                // An empty mapping counts as no mapping: with orders mapped to an empty local
                // name, GetLocalTableName("orders") returns "orders", and an unmapped name is also
                // returned unchanged.
                if (StringHelper.isEmpty(tableName))
                    tableName = serverTableName;
                break;
            }
        }
        return tableName;
    }

    @Override
    protected String getConfigFileName() {
        return "tablemap.xml";
    }

    @Override
    protected String getRootNodeName() {
        return "tablemaps";
    }

    @Override
    protected String getChildNodeName() {
        return "table";
    }
}
