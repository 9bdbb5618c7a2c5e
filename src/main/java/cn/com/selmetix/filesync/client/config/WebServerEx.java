/*
 * Manages a user-maintained server list in webserver_ext.xml and produces WebServerModel objects
 * marked as extended servers. startInstance loads the file; when it holds no servers, it copies
 * entries from the older ftpserver_ext.xml and then calls saveDoc. getItem and getItems rebuild
 * models from the item list on each call, using the Chinese name as the English name when none is
 * set. addItem appends entries, and GetCopyInstance uses it to build an unloaded copy of the
 * shared list for editing.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.ConfigItem2;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 对应于自定义的本地配置文件
 * 相应的处理类
 */
public class WebServerEx extends ConfigBase2 {

    private static WebServerEx instance=null;

    public static WebServerEx getInstance(){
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
            synchronized (WebServerEx.class) {
                if(instance==null)
                {
                    WebServerEx app=new WebServerEx();
                    result=app.init(false);
                    if(!result.IsSuccess())
                        return result;

                    // Migration runs only when the loaded list is empty, and it runs before
                    // instance is published, so callers never see the list before migration.
                    if (app.getItems().size() == 0)
                        app.readFromOldConfig();

                    instance=app;
                }
            }
        }
        return result;
    }

    private WebServerEx()
    {
    }

    /**
     * This is separate from WebServer's field of the same name because this class extends
     * ConfigBase2 directly; true is copied into every model built here.
     */
    protected boolean isExtendServer=true;

    /**
     * 新配置文件不存在时，从旧的ftpserver_ext.xml读取服务器列表并保存
     */
    private void readFromOldConfig()
    {
        File oldFile=new File(Common.combineLocalPath("WIND","CFG","ftpserver_ext.xml"));
        File configFile=new File(Common.combineLocalPath("WIND","CFG",getConfigFileName()));
        // Both conditions must hold, so an existing webserver_ext.xml, even one with no servers,
        // is never refilled from the old file.
        if (!configFile.exists() && oldFile.exists()) {
            try {
                OpTResult<Document> documentResult= XMLOperater.getDocument(oldFile);
                if(documentResult.IsSuccess())
                {
                    Element root = documentResult.getResult().getDocumentElement();
                    List<Element> nodeList = XMLOperater.getChildElements(root);
                    for (int i=0;i<nodeList.size();i++)
                    {
                        Element element=nodeList.get(i);
                        ConfigItem2 configItem=new ConfigItem2(getChildNodeName());
                        // Only name and host are carried over; ports are fixed at 80 and 443 and
                        // no enname is set, so the models show the same name in both languages.
                        configItem.setAtributeValue("name",element.getAttribute("name"));
                        configItem.setAtributeValue("host",element.getAttribute("host"));
                        configItem.setAtributeValue("httpport","80");
                        configItem.setAtributeValue("httpsport","443");
                        configProperties.add(configItem);
                    }
                }

            }catch (Exception ex)
            {

            }
            // Runs whatever happened during the read, including a failed parse or an exception
            // that ended the loop early, with whatever items were added up to that point.
            saveDoc();
        }
    }

    /// <summary>
    /// 获取拷贝的实例化对象，用来方便设置
    /// </summary>
    /// <returns></returns>
    public static WebServerEx GetCopyInstance() {
        WebServerEx exConfigEx = new WebServerEx();

        // Needs the shared instance to exist, so startInstance must have succeeded first.
        ArrayList<WebServerModel> items = getInstance().getItems();
        for (WebServerModel model:items)
        {
            // Only the display name, host and ports are copied, so a separate enname in the source
            // is not kept as its own attribute.
            exConfigEx.addItem(model.getServerNameStringToShow(), model.getServerHost(),
                    model.getHttpPort(), model.getHttpsPort());
        }
        return exConfigEx;
    }

    public WebServerModel getItem(String host)
    {
        for(ConfigItem2 item:configProperties)
        {
            // The first case-insensitive host match wins, and null is returned when there is none.
            if(item.getAtributeValue("host").equalsIgnoreCase(host))
            {
                WebServerModel model=new WebServerModel();
                model.setServerHost(host);
                model.setServerNameZHString(item.getAtributeValue("name"));
                // When enname is empty, the English name repeats name; a migrated entry named X,
                // for example, reports X in both languages.
                if (StringHelper.isEmpty(item.getAtributeValue("enname")))
                    model.setServerNameENString(item.getAtributeValue("name"));
                else
                    model.setServerNameENString(item.getAtributeValue("enname"));
                model.setHttpPort(TypeConverter.toInt(item.getAtributeValue("httpport"),80));
                model.setHttpsPort(TypeConverter.toInt(item.getAtributeValue("httpsport"),443));
                model.setExtendServer(isExtendServer);
                return model;
            }
        }
        return null;
    }
    public ArrayList<WebServerModel> getItems()
    {
        ArrayList<WebServerModel> list=new ArrayList<WebServerModel>();

        for(ConfigItem2 item:configProperties)
        {
            WebServerModel model=new WebServerModel();
            model.setServerHost(item.getAtributeValue("host"));
            model.setServerNameZHString(item.getAtributeValue("name"));
            if (StringHelper.isEmpty(item.getAtributeValue("enname")))
                model.setServerNameENString(item.getAtributeValue("name"));
            else
                model.setServerNameENString(item.getAtributeValue("enname"));
            model.setHttpPort(TypeConverter.toInt(item.getAtributeValue("httpport"),80));
            model.setHttpsPort(TypeConverter.toInt(item.getAtributeValue("httpsport"),443));
            model.setExtendServer(isExtendServer);
            list.add(model);
        }
        return list;
    }

    /// <summary>
    /// 添加新的数据项
    /// </summary>
    /// <param name="name"></param>
    /// <param name="host"></param>
    /// <param name="httpPort"></param>
    /// <param name="httpsPort"></param>
    public synchronized void addItem(String name, String host, int httpPort, int httpsPort) {
        // There is no duplicate check: adding a host that is already present creates a second
        // entry, and getItem still returns only the first one.
        ConfigItem2  item=new ConfigItem2(getChildNodeName());
        item.setAtributeValue("name",name);
        item.setAtributeValue("host",host);
        item.setAtributeValue("httpport",String.valueOf(httpPort));
        item.setAtributeValue("httpsport",String.valueOf(httpsPort));
        configProperties.add(item);
    }
    @Override
    protected String getConfigFileName() {
        return "webserver_ext.xml";
    }

    @Override
    protected String getRootNodeName() {
        return "servers";
    }

    @Override
    protected String getChildNodeName() {
        return "server";
    }
}
