package cn.com.selmetix.filesync.server.intf.model;

/**
 * command information
 */
public class CommandInfo {
	
	/**
	 * command id
	 */
	private int commandID;

	/**
	 * command content
	 */
	private String commandText;
	
	/**
	 * return value
	 */
	private boolean isok;
	
	/**
	 * return info
	 */
	private String resultInfo;

	/**
	 * @return the commandID
	 */
	public int getCommandID() {
		return commandID;
	}

	/**
	 * @param commandID the commandID to set
	 */
	public void setCommandID(int commandID) {
		this.commandID = commandID;
	}

	/**
	 * @return the commandText
	 */
	public String getCommandText() {
		return commandText;
	}

	/**
	 * @param commandText the commandText to set
	 */
	public void setCommandText(String commandText) {
		this.commandText = commandText;
	}

	/**
	 * @return the isok
	 */
	public boolean getIsok() {
		return isok;
	}

	/**
	 * @param isok the isok to set
	 */
	public void setIsok(boolean isok) {
		this.isok = isok;
	}

	/**
	 * @return the resultInfo
	 */
	public String getResultInfo() {
		return resultInfo;
	}

	/**
	 * @param resultInfo the resultInfo to set
	 */
	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}
}
