/*
 * Keeps database connection settings from dbconfig.xml as a process-wide instance, built by
 * startInstance and read through getInstance. Each getter and setter maps one property key through
 * ConfigBase's getValue and setValue. The password is stored encrypted, with the lower-cased login
 * name as the key. getPass decrypts it once, caches it in dbpass, and re-encrypts and saves a
 * stored value that comes back unchanged from decryption.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.filesync.helper.util.CipherUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

/**
 * 数据库配置信息
 */
public class DBConfigInfo extends ConfigBase {
	private static DBConfigInfo instance = null;

	public static DBConfigInfo getInstance() {
		return instance;
	}

	/**
	 * Returns the init result. On failure instance stays null, so getInstance keeps returning null
	 * and a later call tries again. A call after success returns a fresh success result without
	 * reloading.
	 */
	public static OpResult startInstance() {
		OpResult result = new OpResult();
		if (instance == null) {
			synchronized (DBConfigInfo.class) {
				if (instance == null) {
					DBConfigInfo app = new DBConfigInfo();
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

	private DBConfigInfo() {
	}

	public String getLoginName() {
		String userName = getValue("USSERNAME", "");
		return userName;
	}

	public void setLoginName(String value) {
		setValue("USSERNAME", value);
	}

	public String getHost() {
		String host = getValue("HOST", "");
		if (StringHelper.isEmpty(host)) {
			logger.error("db HOST is empty");
		}
		return host;
	}

	public void setHost(String value) {
		setValue("HOST", value);
	}

	public String getDBPort() {
		return getValue("PORT", "");
	}

	public void setDBPort(String value) {
		setValue("PORT", value);
	}

	public String getDBVersion() {
		return getValue("VERSION", "");
	}

	public void setDBVersion(String value) {
		setValue("VERSION", value);
	}

	public String getDBName() {
		return getValue("DATABASE", "");
	}

	public void setDBName(String value) {
		setValue("DATABASE", value);
	}

	/**
	 * Cached plain password; null means it has not been decrypted yet. setPass updates it together
	 * with the stored cipher text.
	 */
	private String dbpass = null;

	/**
	 * An empty login name gives "" without caching, so the next call decrypts again. Example:
	 * login "Admin" decrypts with key "admin". If decryption yields empty, GetOldPass is tried and
	 * its failure is only logged.
	 */
	public OpTResult<String> getPass() {
		OpTResult<String> result = new OpTResult<String>();
		try {
			if (this.dbpass == null) {
				String user = getLoginName();
				if (StringHelper.isEmpty(user)) {
					result.setResult("");
					return result;
				}
				user = user.toLowerCase();
				String pass = getValue("PASSWORD", true, "");
				OpTResult<String> result1 = CipherUtil.descriptStr(pass, user);
				if (!result1.IsSuccess()) {
					result.setErrorInfo(result1.getErrorInfo());
					return result;
				}
				String decPass = result1.getResult();
				if (!StringHelper.isEmpty(decPass)) {
					this.dbpass = decPass;
				} else {

					OpTResult<String> innserResult2 = GetOldPass(user, pass);
					if (!innserResult2.isSuccess()) {
						logger.error(innserResult2.getErrorInfo());
					}
					this.dbpass = innserResult2.getResult();
				}
				// A result equal to the stored text, ignoring case, means the file held it
				// unencrypted, so it is re-encrypted and the file saved. A save failure sets error
				// info, yet the password is still set as the result.
				if (!StringHelper.isEmpty(this.dbpass) && this.dbpass.equalsIgnoreCase(pass)) {
					// 旧系统升级保存
					setPass(this.dbpass);
					OpResult innerResult2 = this.saveDoc();
					if (!innerResult2.IsSuccess()) {
						result.setErrorInfo(new StringBuilder("save ").append(this.getConfigFileName()).append(" error:")
								.append(innerResult2.getErrorInfo()).toString());
					}

				}
			}
			result.setResult(this.dbpass);
			return result;
		} catch (Exception e) {
			result.setErrorInfo(new StringBuilder("get password error:").append(Common.getExceptionMsg(e)).toString());
			return result;
		}
	}

	/**
	 * With no login name nothing is stored and success is returned, since the login name is the
	 * encryption key; set the login name before the password.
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

		setValue("PASSWORD", result1.getResult());
		dbpass = value;
		return result;
	}

	public boolean getIsWinAuth() {
		return getValue("WINAUTH", false);
	}

	public void setIsWinAuth(boolean bSet) {
		setValue("WINAUTH", Boolean.toString(bSet));
	}

	/**
	 * Stored as the enum ordinal. -1, or any value at or beyond the number of constants, falls
	 * back to the first constant, as does a missing key (default 0).
	 */
	public DBTypes getDBType() {
		int num = getValue("DBTYPE", 0);
		if (num < 0 || DBTypes.values().length <= num) {
			return DBTypes.values()[0];
		}
		return DBTypes.values()[num];
	}

	/**
	 * Saving the ordinal ties stored files to the constant order of DBTypes; reordering the enum
	 * changes what existing files mean.
	 */
	public void setDBType(DBTypes type) {
		setValue("DBTYPE", String.valueOf(type.ordinal()));
	}

	// false或未配置：使用SID
	// true：使用服务名
	public boolean getUseServiceName() {
		return getValue("UseServiceName", false);
	}

	public void setUseServiceName(boolean bSet) {
		setValue("UseServiceName", Boolean.toString(bSet));
	}

	@Override
	protected String getConfigFileName() {
		return "dbconfig.xml";
	}

	@Override
	protected String getRootNodeName() {
		return "DBconfig";
	}
}
