/*
 * Loads a character replacement table once, when the class is first initialized, from
 * WIND/CFG/charsRepalce.xml: each child element of the root adds its char attribute as key and its
 * replace attribute as value. A missing or unreadable file leaves the map empty or partly filled,
 * and any exception is logged.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 字符替换配置，从 WIND/CFG/charsRepalce.xml 读取
 */
public class CharReplaceInfo {
	private static Logger logger = Logger.getLogger(CharReplaceInfo.class);

	private static HashMap<String, String> charMap = new HashMap<String, String>();

	static {
		initCharReplaceIofo();
	}

	private static void initCharReplaceIofo() {

		File file = new File(Common.getLocalPath("WIND/CFG/charsRepalce.xml"));
		try {
			if (file.exists()) {
				System.out.println(file.length());
				OpTResult<Document> documentResult = XMLOperater.getDocument(file);
				if (documentResult.IsSuccess()) {
					Element root = documentResult.getResult().getDocumentElement();
					List<Element> nodeList = XMLOperater.getChildElements(root);
					for (int i = 0; i < nodeList.size(); i++) {
						Element element = nodeList.get(i);
						String name = element.getAttribute("char");
						String value = element.getAttribute("replace");
						// Elements with an empty char are skipped; a repeated char keeps the last
						// value, and a missing replace attribute maps to an empty string.
						if (!StringHelper.isEmpty(name)) {
							charMap.put(name, value);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("failed to load WIND/CFG/charsRepalce.xml", e);
		}

	}

	/**
	 * 字符转换字典
	 */
	public static HashMap<String, String> getCharMap() {
		// Returns the shared map itself, so any change a caller makes is seen by every other
		// caller.
		return charMap;
	}
}
