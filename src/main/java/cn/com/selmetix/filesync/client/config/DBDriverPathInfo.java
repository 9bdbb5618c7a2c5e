/*
 * Maps a database type and version to a driver path read from driver.xml under WIND/CFG. The file
 * is parsed on the first lookup into a static map keyed "ordinal_version". Each child element of
 * the root gives path, type and version attributes, and later lookups answer from that map.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class DBDriverPathInfo {
	

	private static HashMap<String, String> driverPath;
	
	public static OpTResult<String> getDriverPath(DBTypes dbType,String version){
		OpTResult<String> result =  new OpTResult<String>();
		// Reloads whenever the map is null or empty, so a driver.xml with no entries, or a failed
		// earlier load, is read again on every call.
		if(DBDriverPathInfo.driverPath == null || DBDriverPathInfo.driverPath.size() ==0){
			String path = Common.combineLocalPath("WIND/CFG","driver.xml");
			OpResult innerResult = DBDriverPathInfo.loadClassPath(path);
			if(!innerResult.IsSuccess()){
				result.setErrorInfo(innerResult.getErrorInfo());
				return result;
			}
		}
		// Example: a type with ordinal 2 and version "12" looks up "2_12", which matches an
		// element with type="2" version="12". The type attribute must hold the ordinal, not the
		// constant name.
		String key = new StringBuilder(String.valueOf(dbType.ordinal())).append("_").append(version).toString();
		if(DBDriverPathInfo.driverPath.containsKey(key)){
			result.setResult(DBDriverPathInfo.driverPath.get(key));
		}else{
			result.setErrorInfo("driving information does not exist");
		}
		return result;
	}
	
	private static OpResult loadClassPath(String configFileFullPath) {
		OpResult result = new OpResult();
		// The map is replaced before parsing, so a parse failure leaves it empty and triggers
		// another load on the next lookup.
		DBDriverPathInfo.driverPath = new HashMap<String,String>();
		// 第一步：创建一个DocumentBuilderFactory工厂类的实例
		DocumentBuilderFactory domfac = DocumentBuilderFactory
				.newInstance();
		try {
			// 禁止加载外部实体和外部DTD
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domfac.setExpandEntityReferences(false);
			// 第二步：创建一个DocumentBuilder:用来创建解析xml文档的DOMParser的对象。
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();

			Document doc;
			try (InputStream is = new FileInputStream(configFileFullPath)) {
				// 第三步：解析文件,得到一个Document.
				doc = dombuilder.parse(is);
			}

			// 对文档的根元素的个各个子节点进行遍历
			Element root = doc.getDocumentElement();
			List<Element> nodeList = XMLOperater.getChildElements(root);
			for (int i = 0; i < nodeList.size(); i++) {
				Element node = nodeList.get(i);
				NamedNodeMap map = node.getAttributes();
				if (map != null){
					String path = XMLOperater.getNodeValue(map.getNamedItem("path"));
					String type = XMLOperater.getNodeValue(map.getNamedItem("type"));
					String version = XMLOperater.getNodeValue(map.getNamedItem("version"));
					// Elements with the same type and version overwrite earlier ones, so the last
					// one in the file wins.
					DBDriverPathInfo.driverPath.put(new StringBuilder(String.valueOf(type)).append("_").append(version).toString(), path);
				}
			}
			return result;

		} catch (Exception e) {
			result.setErrorInfo(new StringBuilder("load db driver information failed:")
					.append(Common.getExceptionMsg(e)).toString());
			return result;
		}
	}
}
