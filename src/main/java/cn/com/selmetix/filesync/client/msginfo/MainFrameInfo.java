package cn.com.selmetix.filesync.client.msginfo;

/**
 * 定义主界面操作接口
 */
public interface MainFrameInfo {
}
