/*
 * Keeps one static MainFrameInfo reference, null until setMainFrame stores it, for any caller to
 * fetch.
 */
package cn.com.selmetix.filesync.client.msginfo;

/**
 * 主界面操作代理，解决主界面作一成员引用的问题
 */
public class MainFrameInfoProxy {
    private static MainFrameInfo info = null;

    public static void setMainFrame(MainFrameInfo mi) {
        info = mi;
    }

    public static MainFrameInfo getMainFrame() {
        return info;
    }
}
