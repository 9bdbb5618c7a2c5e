/*
 * Holds the proxy settings from proxy.xml in one shared instance, through the key/value store of
 * ConfigBase. When startInstance loads no properties and proxy.xml is absent, readFromFtpConfig
 * copies the proxy settings from ftpconfig.xml and saves them, so later starts read proxy.xml
 * instead. The password is stored encrypted, keyed by the lower-cased proxy user name. getPass
 * decrypts it once and caches the plain text in userpass; setPass encrypts a new value and updates
 * both the store and the cache.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.helper.util.CipherUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.HashMap;

public class ProxyInfo extends ConfigBase{
	private static ProxyInfo instance = null;
	public static ProxyInfo getInstance() {
		return instance;
	}

	public static OpResult startInstance() {
		OpResult result = new OpResult();
		if (instance == null) {
			synchronized (ProxyInfo.class) {
				if (instance == null) {
					ProxyInfo app = new ProxyInfo();
					result = app.init(false);
					if (!result.IsSuccess())
						return result;
					if(app.configProperties.size()==0){
						app.readFromFtpConfig();
					}
					instance = app;
				}
			}
		}
		return result;
	}
	private ProxyInfo()
	{
		
	}
	private void readFromFtpConfig()
	{
		File file1=new File(Common.combineLocalPath("WIND","CFG", "ftpconfig.xml"));
		File file2=new File(Common.combineLocalPath("WIND","CFG", getConfigFileName()));
		// Migration runs only when proxy.xml is absent and ftpconfig.xml exists. saveDoc is
		// reached even if reading ftpconfig.xml failed, which creates proxy.xml so the migration
		// isn't repeated.
		if(!file2.exists() && file1.exists())
		{
			OpTResult<HashMap<String, String>> docResult = XMLOperater.getPropertys(file1.getAbsolutePath());
			if(docResult.IsSuccess())
			{
				boolean useProxy=TypeConverter.toBoolean(docResult.getResult().get("USEFTPPROXY"),false );
				if(useProxy)
				{
					String proxyMode=docResult.getResult().get("PROXYMODE");
					// Proxy settings are copied only for an empty PROXYMODE or for mode 0 or 2.
					// Any other mode, like USEFTPPROXY being false, just records USEPROXY as
					// false.
					if(StringHelper.isEmpty(proxyMode) || proxyMode.equalsIgnoreCase("0") || proxyMode.equalsIgnoreCase("2"))
					{
						setUseProxy(true);
						// The user name must be set before setPass, because setPass encrypts with
						// it and stores nothing while it is empty.
						setProxyUserName(StringHelper.initNULL(docResult.getResult().get("PROXYUSERNAME")));
						setProxyPort(TypeConverter.toInt(docResult.getResult().get("PROXYPORT"), 80));
						setProxyHost(StringHelper.initNULL(docResult.getResult().get("PROXYHOST")));
						setPass(StringHelper.initNULL(docResult.getResult().get("PROXYPASSWORD")));						
					}
					else
					{
						setUseProxy(false);
					}
				}
				else
				{
					setUseProxy(false);
				}
			}
			saveDoc();
		}
	}
	public String getProxyUserName()
	{
		return getValue("PROXYUSERNAME", "");
	}
	public void setProxyUserName(String value) {
		
		setValue("PROXYUSERNAME", value);
	}
	
	public String getProxyHost()
	{
		return getValue("PROXYHOST", "");
	}
	public void setProxyHost(String value) {
		setValue("PROXYHOST", value);
	}
	public int getProxyPort() {
		
		return getValue("PROXYPORT",80);
	}

	
	public void setProxyPort(Integer value) 
	{
		setValue("PROXYPORT", value.toString());
	}
	public boolean getUseProxy()
	{
		return getValue("USEPROXY",false);
	}

	public void setUseProxy(boolean bset) {
		setValue("USEPROXY", Boolean.toString(bset));

	}
	public String getProxyProtocol()
	{
		// Without a stored PROXYPROTOCOL, the default follows AppConfig's HTTPS setting.
		return getValue("PROXYPROTOCOL",AppConfig.getInstance().getUseHttps()?"https":"http");
	}
	private String userpass = null;
	public OpTResult<String> getPass() {
		OpTResult<String> result = new OpTResult<String>();
		try {
			// An empty user name returns "" without caching, so each call checks again. Once
			// userpass is set, later calls return it without touching the store.
			if(userpass==null){
				String user=getProxyUserName();
				if(StringHelper.isEmpty(user))
				{
					result.setResult("");
					return result;							
				}
				user = user.toLowerCase();
				String pass = getValue("PROXYPASSWORD", true,"");
				OpTResult<String> result1 = CipherUtil.descriptStr(pass, user);
				if (!result1.IsSuccess()) {
					result.setErrorInfo(result1.getErrorInfo());
					return result;
				}
				String decPass = result1.getResult();				
				if(!StringHelper.isEmpty(decPass))
				{
					userpass=decPass;					
				}
				else{
					// When decryption yields nothing, GetOldPass is tried with the same user and
					// stored value. A failure there is only logged, and its result is cached as
					// is.
					OpTResult<String> innserResult2 = GetOldPass(user, pass);
					if(!innserResult2.isSuccess())
					{
						logger.error(innserResult2.getErrorInfo());
					}					
					userpass=innserResult2.getResult();
				}
				//旧的加密方式，重新保存一次。
				if(!StringHelper.isEmpty(userpass)  && userpass.equalsIgnoreCase(pass)) {
					
					// setPass re-encrypts the value and saveDoc writes it. A save failure adds
					// error info to the result, which still carries the password.
					this.setPass(userpass);
					OpResult innerResult2 = this.saveDoc();
					if(!innerResult2.IsSuccess()){
						result.setErrorInfo("save " + this.getConfigFileName() + " error:" + innerResult2.getErrorInfo());
					}
				}
			}
			result.setResult(userpass);
			return result;
		} catch (Exception e) {
			result.setErrorInfo("get password error:"+Common.getExceptionMsg(e));
			return result;
		}
		
	}
	public OpResult setPass(String value) {
		// 加密密码
		OpResult result=new  OpResult();
		String user=getProxyUserName();
		// With no user name, nothing is stored, userpass keeps its old value, and the result
		// carries no error.
		if(StringHelper.isEmpty(user))
		{
			return result;							
		}
		user = user.toLowerCase();
		
		OpTResult<String> result1 = CipherUtil.encriptStr(value, user);
		if (!result1.IsSuccess()) {
			result.setErrorInfo(result1.getErrorInfo());
			return result;
		}
		 // Only the in-memory store changes here; saveDoc must run to persist it.
		 setValue("PROXYPASSWORD", result1.getResult());
		 userpass=value;
		 return result;
	}
	@Override
	protected String getConfigFileName() {
		return "proxy.xml";
	}

	@Override
	protected String getRootNodeName() {
		return "ProxyConfig";
	}


}
