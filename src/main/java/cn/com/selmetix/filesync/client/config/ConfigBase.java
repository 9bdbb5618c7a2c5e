/*
 * Base for settings kept as one XML file under WIND/CFG, named by getConfigFileName. init loads
 * every property into configProperties keyed by the upper-cased name, while each ConfigItem keeps
 * the original name for writing back. The typed getValue overloads read that map with
 * case-insensitive keys and defaults, setValue changes it in memory, and saveDoc rebuilds the file
 * from it under the root element named by getRootNodeName. GetOldPass is a separate helper that
 * turns a stored password string into plain text when it carries a computed prefix.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.ConfigItem;
import cn.com.selmetix.filesync.helper.util.CipherUtil;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import cn.com.selmetix.filesync.helper.util.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 读取某一个配置文件
 * 
 */
public abstract class ConfigBase {
	/**
	 * Log4j日志
	 */
	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Keys are upper case; each ConfigItem holds the original-case name and the value.
	 */
	protected HashMap<String, ConfigItem> configProperties = new HashMap<String, ConfigItem>();

	protected OpResult init() {
		return init(true);
	}

	protected OpResult init(boolean mustExists) {
		OpResult result = new OpResult();
		String configFileName = getConfigFileName();
		String path = Common.combineLocalPath("WIND", "CFG", configFileName);
		File file = new File(path);
		if (!file.exists()) {
			// A missing file is an error only when mustExists is true; otherwise init succeeds and
			// the map stays empty.
			if (mustExists) {
				result.setErrorInfo("config file is not exists:" + path);
			}
			return result;
		}
		try {
			OpTResult<HashMap<String, String>> resultInner = XMLOperater.getPropertys(path);
			if (!resultInner.IsSuccess()) {
				String errorInfo = "Failed to initialize configuration file " + configFileName + ":"
						+ resultInner.getErrorInfo();
				result.setErrorInfo(errorInfo);
				logger.error(errorInfo);
				return result;
			}
			HashMap<String, String> map = resultInner.getResult();
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				// Names that differ only in case collapse into one entry, and HashMap iteration
				// order decides which one is kept.
				this.configProperties.put(key.toUpperCase(), new ConfigItem(key, val));
			}
		} catch (Exception e) {
			String errorInfo = "Failed to initialize configuration file " + configFileName + ":"
					+ StringHelper.initNULL(result.getErrorInfo());
			logger.error(errorInfo);
			result.setErrorInfo(errorInfo);
		}
		return result;
	}

	public OpResult saveDoc() {
		OpResult result = new OpResult();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.newDocument();
			// The document is built from configProperties alone, so it holds only the entries in
			// memory, in HashMap iteration order.
			Element rootElement = document.createElement(this.getRootNodeName());
			document.appendChild(rootElement);
			Iterator<String> it = configProperties.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				ConfigItem item = configProperties.get(key);
				// The element name is the original-case key, e.g. an item read as Mode is written
				// back as <Mode>.
				Element e = document.createElement(item.getKey());
				e.setTextContent(item.getValue());
				rootElement.appendChild(e);
			}
			result = XMLOperater.saveDocument(document, Common.getLocalPath("WIND/CFG"), getConfigFileName());
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e));
		} catch (Error e) {
			result.setErrorInfo(Common.getErrorMsg(e));
		} finally {
			// Logging in finally covers failures returned by saveDocument as well as caught ones.
			if (!result.IsSuccess()) {
				logger.error(result.getErrorInfo());
			}
		}
		return result;
	}

	protected abstract String getConfigFileName();

	protected abstract String getRootNodeName();

	/**
	 * 返回指定key的字符串类型属性的取值。配置中不存在该key时，返回默认值
	 * 
	 * @param key 配置项名称，不区分大小写
	 * @param defaultValue 默认值
	 * @return 字符串
	 */
	protected String getValue(String key, String defaultValue) {
		return getValue(key, false, defaultValue);
	}

	protected String getValue(String key, boolean bLog, String defaultValue) {
		// Upper-casing makes lookups case-insensitive; bLog only adds an error log when the key is
		// absent.
		key = key.toUpperCase();
		if (!this.configProperties.containsKey(key)) {
			if (bLog) {
				logger.error(this.getConfigFileName() + " Lack of configuration item:" + key);
			}
			return defaultValue;
		}
		return this.configProperties.get(key).getValue();
	}

	protected int getValue(String key, int defaultValue) {
		return getValue(key, false, defaultValue);
	}

	/**
	 * 返回指定key的数字类型属性的取值。配置中不存在该key、取值为空或不是整数时，返回默认值
	 * 
	 * @param key 配置项名称，不区分大小写
	 * @param defaultValue 默认值
	 * @return 整数
	 */
	protected int getValue(String key, boolean bLog, int defaultValue) {
		// The empty inner default makes an absent key and an empty value both give defaultValue;
		// e.g. "12" gives 12 and "abc" gives defaultValue.
		String valueString = this.getValue(key, bLog, "");
		if (StringHelper.isEmpty(valueString)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(valueString);
		} catch (Exception e) {
			if (bLog) {
				logger.error(this.getConfigFileName() + " Configuration error of configuration item:" + key);
			}
			return defaultValue;
		}
	}

	protected boolean getValue(String key, boolean defaultValue) {
		return this.getValue(key, false, defaultValue);
	}

	/**
	 * 返回指定key的布尔类型属性的取值。配置中不存在该key、取值为空或无法转换时，返回默认值
	 * 
	 * @param key 配置项名称，不区分大小写
	 * @param defaultValue 默认值
	 * @return 布尔值
	 */
	protected boolean getValue(String key, boolean bLog, boolean defaultValue) {
		String valueString = this.getValue(key, bLog, "");
		if (StringHelper.isEmpty(valueString)) {
			return defaultValue;
		}
		try {
			// Conversion is left to TypeConverter.toBoolean, which also receives defaultValue.
			return TypeConverter.toBoolean(valueString, defaultValue);
		} catch (Exception e) {
			if (bLog) {
				logger.error(this.getConfigFileName() + " Configuration error of configuration item:" + key);
			}
			return defaultValue;
		}
	}

	protected synchronized void setValue(String key, String value) {
		String keyUpperString = key.toUpperCase();
		// An existing entry keeps the key spelling it was first stored with, and only its value
		// changes; the method is synchronized on this instance.
		if (configProperties.containsKey(keyUpperString)) {
			this.configProperties.get(keyUpperString).setValue(value);
		} else {
			this.configProperties.put(keyUpperString, new ConfigItem(key, value));
		}
	}

	/**
	 * 将键值输出成字符串
	 * 
	 * @return 以分号分隔的键值串
	 */
	public String ToString() {
		if (this.configProperties == null || this.configProperties.size() == 0) {
			return "";
		}
		StringBuilder strb = new StringBuilder();
		Iterator<String> it = this.configProperties.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			ConfigItem item = this.configProperties.get(key);
			// Produces key:value; pairs in HashMap order, e.g. MODE:1;LANGUAGE:zh_CN; with
			// original-case keys.
			strb.append(String.format("%s:%s;", item.getKey(), item.getValue()));
		}
		return strb.toString();
	}

	protected OpTResult<String> GetOldPass(String userName, String pass) {
		OpTResult<String> result = new OpTResult<String>();
		String userpass = "";
		result.setResult(userpass);
		try {
			// The prefix is the first ten Base64 characters of CipherUtil.encrypt called with
			// userName and a fixed string.
			OpTResult<byte[]> innerResult = CipherUtil.encrypt(userName, "==+==");
			if (!innerResult.IsSuccess()) {
				result.setErrorInfo(innerResult.getErrorInfo());
				return result;
			}
			String prefix = Base64.encode(innerResult.getResult());
			if (prefix.length() > 10) {
				prefix = prefix.substring(0, 10);
			}

			// A pass without that prefix is returned unchanged.
			if (!pass.startsWith(prefix)) {
				userpass = pass;
			} else {
				// The first ten characters are dropped and the rest is Base64-decoded and
				// decrypted with a key made by encrypting userName with itself, its bytes read as
				// a String in the platform default charset.
				pass = pass.substring(10);
				innerResult = CipherUtil.encrypt(userName, userName);
				if (innerResult.IsSuccess()) {
					innerResult = CipherUtil.decrypt(Base64.decode(pass), new String(innerResult.getResult()));
					if (innerResult.IsSuccess()) {
						userpass = new String(innerResult.getResult());
					} else {
						result.setErrorInfo(innerResult.getErrorInfo(), innerResult.getException());
					}
				} else {
					result.setErrorInfo(innerResult.getErrorInfo(), innerResult.getException());
				}
			}
			// This runs after failures as well, so a failed decryption returns an empty result
			// together with the error.
			result.setResult(userpass);
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e), e);
		}
		return result;
	}
}
