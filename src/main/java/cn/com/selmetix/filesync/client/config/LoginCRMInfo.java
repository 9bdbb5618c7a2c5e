/*
 * Holds CRM login settings from logincrm.xml as a process-wide instance started by startInstance:
 * the chosen web server name, login name, encrypted password and auto-login flag. getWebServer
 * resolves the stored server name against the combined WebServer and WebServerEx lists. When no
 * name is stored, it derives one from the HOST in ftpconfig.xml and saves it. The password follows
 * the same scheme as DBConfigInfo: encrypted with the lower-cased login name, decrypted once and
 * cached in userpass.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.helper.util.CipherUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * CRM登录信息
 *
 */
public class LoginCRMInfo extends ConfigBase {
	private static LoginCRMInfo instance = null;

	public static LoginCRMInfo getInstance() {
		return instance;
	}

	/**
	 * Returns the init result; on failure instance stays null and a later call tries again.
	 */
	public static OpResult startInstance() {
		OpResult result = new OpResult();
		if (instance == null) {
			synchronized (LoginCRMInfo.class) {
				if (instance == null) {
					LoginCRMInfo app = new LoginCRMInfo();
					result = app.init(false);
					if (!result.IsSuccess()) {
						return result;
					}
					instance = app;
				}
				return result;
			}
		}
		return result;
	}

	private LoginCRMInfo() {
	}

	/**
	 * Checks for logincrm.xml directly under WIND/CFG.
	 */
	public boolean checkConfigFileExist() {
		String path = Common.combineLocalPath("WIND/CFG", this.getConfigFileName());
		File file = new File(path);
		return file.exists();
	}

	public WebServerModel getWebServer() {
		String webserverName = getValue("WEBSERVER", "");
		List<WebServerModel> list = WebServer.getInstance().getItems();
		list.addAll(WebServerEx.getInstance().getItems());

		// Only when no name is stored: HOST from ftpconfig.xml is matched against each server's
		// host, ignoring case. The first match's Chinese name is written to the config and saved.
		if (StringHelper.isEmpty(webserverName)) {
			// ftp配置文件地址
			File file1 = new File(Common.combineLocalPath("WIND", "CFG", "ftpconfig.xml"));
			if (file1.exists()) {
				OpTResult<HashMap<String, String>> docResult = XMLOperater.getPropertys(file1.getAbsolutePath());
				if (docResult.IsSuccess()) {
					String host = docResult.getResult().get("HOST");
					String serverNameString = "";
					for (int i = 0; i < list.size(); i++) {
						WebServerModel webserverModel = list.get(i);
						if (webserverModel.getServerHost().equalsIgnoreCase(host)) {
							serverNameString = webserverModel.getServerNameZHString();
							setWebServer(serverNameString);
							saveDoc();
							webserverName = serverNameString;
							break;
						}
					}
					// No server matched the host, so the name is chosen by prefix: a host starting
					// with 122 gives 南京联通, one starting with 114 gives 上海电信, and any other gives
					// 南京电信. The choice is saved as well.
					if (StringHelper.isEmpty(webserverName)) {
						webserverName = "南京电信";
						if (host.startsWith("122")) {
							webserverName = "南京联通";
						} else if (host.startsWith("114")) {
							webserverName = "上海电信";
						}

						setWebServer(webserverName);
						saveDoc();
					}
				}
			}
		}
		// The name may match either the Chinese or the English server name, ignoring case. With no
		// match the first listed server is returned, and null only when both lists are empty.
		for (int i = 0; i < list.size(); i++) {
			WebServerModel webserverModel = list.get(i);
			if (webserverModel.getServerNameZHString().equalsIgnoreCase(webserverName)
					|| webserverModel.getServerNameENString().equalsIgnoreCase(webserverName)) {
				return webserverModel;
			}
		}
		if (list.size() > 0) {
			return list.get(0);
		}

		return null;
	}

	public void setWebServer(String value) {
		setValue("WEBSERVER", value);
	}

	public String getLoginName() {
		String userName = getValue("CRMUSERNAME", "");
		return userName;
	}

	public void setLoginName(String value) {
		setValue("CRMUSERNAME", value);
	}

	private String userpass = null;

	/**
	 * With no login name nothing is stored and success is returned, since the lower-cased login
	 * name is the encryption key.
	 */
	public OpResult setPass(String value) {
		OpResult result = new OpResult();
		String user = getLoginName();
		if (StringHelper.isEmpty(user)) {
			return result;
		}
		user = user.toLowerCase();
		OpTResult<String> result1 = CipherUtil.encriptStr(value, user);
		if (!result1.IsSuccess()) {
			result.setErrorInfo(result1.getErrorInfo());
			return result;
		}

		setValue("CRMPASSWORD", result1.getResult());
		userpass = value;
		return result;
	}

	/**
	 * Same lazy decrypt-and-cache as DBConfigInfo.getPass, but on CRMPASSWORD. An empty login name
	 * yields "" uncached, and an empty decryption falls back to GetOldPass, with failures only
	 * logged.
	 */
	public OpTResult<String> getPass() {
		OpTResult<String> result = new OpTResult<String>();
		try {

			if (userpass == null) {
				String user = getLoginName();
				if (StringHelper.isEmpty(user)) {
					result.setResult("");
					return result;
				}
				user = user.toLowerCase();
				String pass = getValue("CRMPASSWORD", true, "");
				OpTResult<String> result1 = CipherUtil.descriptStr(pass, user);
				if (!result1.IsSuccess()) {
					result.setErrorInfo(result1.getErrorInfo());
					return result;
				}
				String decPass = result1.getResult();
				if (!StringHelper.isEmpty(decPass)) {
					this.userpass = decPass;
				} else {

					OpTResult<String> innserResult2 = GetOldPass(user, pass);
					if (!innserResult2.isSuccess()) {
						logger.error(innserResult2.getErrorInfo());
					}
					this.userpass = innserResult2.getResult();
				}
				// A decrypted value equal to the stored text, ignoring case, is re-encrypted
				// through setPass and the file saved. A save failure sets error info, but the
				// password is still returned.
				if (!StringHelper.isEmpty(this.userpass) && this.userpass.equalsIgnoreCase(pass)) {
					// 旧系统升级保存
					setPass(this.userpass);
					OpResult innerResult2 = this.saveDoc();
					if (!innerResult2.IsSuccess()) {
						result.setErrorInfo(new StringBuilder("save ").append(this.getConfigFileName()).append(" error:")
								.append(innerResult2.getErrorInfo()).toString());
					}

				}
			}
			result.setResult(userpass);
			return result;
		} catch (Exception e) {
			result.setErrorInfo(new StringBuilder("get password error:").append(Common.getExceptionMsg(e)).toString());
			return result;
		}
	}

	/**
	 * Defaults to true when unset, but is always false while the login name is empty.
	 */
	public boolean getAutoLoginCRM() {
		boolean flag = getValue("CRMAUTOLOGIN", true);
		if (StringHelper.isEmpty(this.getLoginName())) {
			flag = false;
		}
		return flag;
	}

	public void setAutoLoginCRM(boolean bValue) {
		setValue("CRMAUTOLOGIN", Boolean.toString(bValue));
	}

	@Override
	protected String getConfigFileName() {
		return "logincrm.xml";
	}

	@Override
	protected String getRootNodeName() {
		return "logincrm";
	}
}
