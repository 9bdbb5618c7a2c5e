package cn.com.selmetix.filesync.client.model;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.helper.util.StringHelper;

/**
 * One web server of webserver.xml (or of the extra server list): host, Chinese and English names,
 * and the HTTP and HTTPS ports.
 */
public class WebServerModel {
	private String serverHost = "";

	private String serverNameZHString = "";

	private String serverNameENString = "";

	/**
	 * The standard ports 80 and 443 apply when the setters are not called.
	 */
	private int httpPort = 80;

	private int httpsPort = 443;

	/**
	 * True when the server comes from the extra server list (WebServerEx).
	 */
	private boolean isExtendServer = false;

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getServerNameZHString() {
		return serverNameZHString;
	}

	public void setServerNameZHString(String serverNameZHString) {
		this.serverNameZHString = serverNameZHString;
	}

	public String getServerNameENString() {
		return serverNameENString;
	}

	public void setServerNameENString(String serverNameENString) {
		this.serverNameENString = serverNameENString;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}

	public void setExtendServer(boolean isExtendServer) {
		this.isExtendServer = isExtendServer;
	}

	/**
	 * The name to show: the English name when the language is en_US and the English name is not
	 * empty, else the Chinese name.
	 */
	public String getServerNameStringToShow() {
		// Without an AppConfig instance the Chinese name is used.
		String language = "zh_CN";
		if (AppConfig.getInstance() != null) {
			language = AppConfig.getInstance().getLanguage();
		}
		// The language is matched ignoring case, and a null language falls through to the Chinese
		// name.
		if ("en_US".equalsIgnoreCase(language) && !StringHelper.isEmpty(serverNameENString)) {
			return serverNameENString;
		}
		// Returned even when it is empty.
		return serverNameZHString;
	}
}
