/*
 * Client-side entry point. Init builds and starts a shared bus wrapper from a config file without
 * a message listener. CreateInstance hands out one cached dynamic proxy per interface, and calls
 * on that proxy are routed through ExpoClientProxy to the shared wrapper.
 */
package cn.com.selmetix.rd.expohelper;

import com.wind.mb.client.Expo4Warper;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

public class ExpoAccess {

    public static Expo4Warper warper = null;

    public static void Init(String appConfigFileName) {
        warper = new Expo4Warper();
        warper.addDefaultMBConfig(appConfigFileName, null);
        warper.start();
    }
    private static Hashtable<Class, Object> _interfaceAndClientProxyInstanceDic = new Hashtable();

    public static <T> T CreateInstance(Class<T> interfaceType) {
        if (!_interfaceAndClientProxyInstanceDic.containsKey(interfaceType)) {
            Class[] getInterfaces = new Class[]{interfaceType};
            // ExpoClientProxy does not keep the wrapper passed here; it reads ExpoAccess.warper
            // each time it sends. Init must therefore run before the first proxy call, though not
            // necessarily before the proxy is created.
            Object interfaceProxy = Proxy.newProxyInstance(interfaceType.getClassLoader(), getInterfaces, new ExpoClientProxy(interfaceType, warper));
            _interfaceAndClientProxyInstanceDic.put(interfaceType, interfaceProxy);
        }
        return (T) _interfaceAndClientProxyInstanceDic.get(interfaceType);
    }
}
