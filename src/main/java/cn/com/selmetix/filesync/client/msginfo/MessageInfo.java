package cn.com.selmetix.filesync.client.msginfo;

/**
 * 信息操作接口，用于更新信息到UI
 *
 */
public interface MessageInfo {

    /**
     * 输出系统信息
     *
     * @param message
     */
    void SysINFO(String message);

    /**
     * 输出系统错误信息
     *
     * @param message
     */
    void SysERROR(String message);

    /**
     * 输出档案消息
     *
     * @param message
     */
    void PdINFO(String message);

    /**
     * 输出档案错误信息
     *
     * @param message
     */
    void PdERROR(String message);

}
