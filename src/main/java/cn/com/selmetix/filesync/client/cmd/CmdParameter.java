package cn.com.selmetix.filesync.client.cmd;

/**
 * One name/value pair of a server command (the key=value parts of its text).
 */
public class CmdParameter {
	private String name;

	private String value;

	/**
	 * Leaves name and value null; getParaValue reads a null value as "".
	 */
	public CmdParameter() {
	}

	public CmdParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
