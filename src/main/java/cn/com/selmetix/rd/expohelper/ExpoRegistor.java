/*
 * Server-side registry. Init starts the shared bus wrapper with an ExpoMessageV2Listener attached,
 * and Add records each annotated interface with its implementing class under its
 * "AppClassID_CommandID" key. The listener reads this table on every incoming message to find
 * where to dispatch.
 */
package cn.com.selmetix.rd.expohelper;

import com.wind.mb.client.Expo4Warper;

import java.util.Hashtable;

public class ExpoRegistor {

    public static Expo4Warper warper = null;

    public static void Init(String appConfigFileName) {
        warper = new Expo4Warper();
        ExpoMessageV2Listener listener = new ExpoMessageV2Listener();
        // Attaching the listener here is what makes incoming requests reach OnMessage. replyMsg
        // also posts through this same wrapper.
        warper.addDefaultMBConfig(appConfigFileName, listener);
        warper.start();
    }
    private static Hashtable<String, ExpoInterfaceInfo> _interfaceTypeAndExpoInterfaceInfo = new Hashtable();

    public static void Add(Class interfaceType, Class businessType) throws Exception {

        ExpoInterfaceInfo expoInterfaceInfo = new ExpoInterfaceInfo(interfaceType, businessType);
        String expoInterfaceKey = expoInterfaceInfo.getExpoInterfaceKey();
        // "-1_-1" is the key ExpoInterfaceInfo gives an interface without ExpoInterfaceAttribute.
        if (expoInterfaceKey.equalsIgnoreCase("-1_-1")) {
            throw new Exception("无效的Expo接口：" + interfaceType.toString());
        }
        // Two interfaces with the same AppClassID and CommandID would share a bus address, so the
        // second registration is refused.
        if (_interfaceTypeAndExpoInterfaceInfo.containsKey(expoInterfaceKey)) {
            throw new Exception("存在相同的借口定义：" + expoInterfaceKey);
        }

        _interfaceTypeAndExpoInterfaceInfo.put(expoInterfaceKey, expoInterfaceInfo);
    }

    /**
     * Returns the live table itself, so interfaces added after Init become visible to the
     * listener.
     */
    protected static Hashtable<String, ExpoInterfaceInfo> getInterfaceTypeAndExpoInterfaceInfo() {
        return _interfaceTypeAndExpoInterfaceInfo;
    }
}
