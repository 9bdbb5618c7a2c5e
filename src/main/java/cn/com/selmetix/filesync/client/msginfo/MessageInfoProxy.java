/*
 * Routes UI messages through one static MessageInfo target: setMessageInfo registers it, and each
 * static method forwards its message to the matching method of that target.
 */
package cn.com.selmetix.filesync.client.msginfo;

/**
 * 信息操作代理，解决界面作一成员引用
 *
 */
public class MessageInfoProxy {

    /**
     * Null until setMessageInfo runs; while null, every forwarding method drops its message.
     */
    private static MessageInfo infoobj = null;

    public static void setMessageInfo(MessageInfo obj) {
        infoobj = obj;
    }

    public static void SysINFO(String message) {
        if (infoobj != null) {
            infoobj.SysINFO(message);
        }
    }

    public static void SysERROR(String message) {
        if (infoobj != null) {
            infoobj.SysERROR(message);
        }

    }

    public static void PdINFO(String message) {
        if (infoobj != null) {
            infoobj.PdINFO(message);
        }

    }

    public static void PdERROR(String message) {
        if (infoobj != null) {
            infoobj.PdERROR(message);
        }

    }
}
