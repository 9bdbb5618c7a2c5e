/*
 * Turns each server entry configured in webserver.xml into a WebServerModel that carries the host,
 * Chinese and English names, and HTTP and HTTPS ports. startInstance loads one shared instance.
 * getItem and getItems build fresh models from its items on every call and mark each one as not an
 * extended server.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.ConfigItem2;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.util.ArrayList;

/**
 * 对应于缺省的本地配置文件
 * 相应的处理类
 */
public class WebServer extends ConfigBase2 {

    private static WebServer instance=null;

    public static WebServer getInstance(){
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
            synchronized (WebServer.class) {
                if(instance==null)
                {
                    WebServer app=new WebServer();
                    result=app.init();
                    if(!result.IsSuccess())
                        return result;

                    instance=app;
                }
            }
        }
        return result;
    }

    private WebServer()
    {
    }

    /**
     * Copied into every model built here; false sets these entries apart from the WebServerEx
     * list, which uses true.
     */
    protected boolean isExtendServer=false;

    public WebServerModel getItem(String host)
    {
        for(ConfigItem2 item:configProperties)
        {
            // Host matching ignores case and the first match wins; null is returned when nothing
            // matches.
            if(item.getAtributeValue("host").equalsIgnoreCase(host))
            {
                WebServerModel model=new WebServerModel();
                // The model keeps the caller's spelling of the host, not the stored spelling.
                model.setServerHost(host);
                model.setServerNameENString(item.getAtributeValue("enname"));
                model.setServerNameZHString(item.getAtributeValue("name"));
                // Ports fall back to 80 and 443 when the attribute does not convert to a number.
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

        // Builds one model per item in list order, so a file with no entries yields an empty list,
        // not null.
        for(ConfigItem2 item:configProperties)
        {
            WebServerModel model=new WebServerModel();
            model.setServerHost(item.getAtributeValue("host"));
            model.setServerNameENString(item.getAtributeValue("enname"));
            model.setServerNameZHString(item.getAtributeValue("name"));
            model.setHttpPort(TypeConverter.toInt(item.getAtributeValue("httpport"),80));
            model.setHttpsPort(TypeConverter.toInt(item.getAtributeValue("httpsport"),443));
            model.setExtendServer(isExtendServer);
            list.add(model);
        }
        return list;
    }
    @Override
    protected String getConfigFileName() {
        return "webserver.xml";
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
