/*
 * Loads a flat XML config file into a list of ConfigItem2 entries and writes that list back as
 * XML. Each child element of the root becomes one entry, holding the element name, its text and
 * its attributes. Subclasses supply the file name and root node name, and the directory defaults
 * to WIND/CFG. init fills configProperties, saveDoc rebuilds the whole file from it, and reset
 * clears and reloads the list while holding the list's lock.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.ConfigItem;
import cn.com.selmetix.filesync.client.model.ConfigItem2;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class ConfigBase2 {
	/**
	 * Named after the runtime subclass, so each config type logs under its own category.
	 */
	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * One item per child element of the root, in file order; saveDoc writes them back in this
	 * order, and reset and removeAll lock on this list.
	 */
	protected ArrayList<ConfigItem2> configProperties = new ArrayList<ConfigItem2>();

	// 注意，子类构造函数不要写任何代码，都交给此处来进行初始化。
	protected OpResult init() {
		return init(true);
	}

	/**
	 * With mustExists false, a missing file returns a success result and leaves configProperties
	 * untouched; with true, the same case returns an error. Items are appended, not replaced, so
	 * reloading goes through reset, which clears the list first.
	 */
	protected OpResult init(boolean mustExists) {
		OpResult result = new OpResult();
		String configFileName = getConfigFileName();
		String path = Common.combineLocalPath(this.getFileDir(), configFileName);
		File file = new File(path);
		if (!file.exists()) {
			if (mustExists) {
				result.setErrorInfo(new StringBuilder("config file is not exists:").append(path).toString());
			}
			return result;
		}

		try {
			OpTResult<Document> documentResult = XMLOperater.getDocument(path);
			if (!documentResult.IsSuccess()) {
				String errorInfo = new StringBuilder("Failed to load configuration file ").append(configFileName).append(":")
						.append(documentResult.getErrorInfo()).toString();
				result.setErrorInfo(errorInfo);
				logger.error(errorInfo);
				return result;
			}
			Element root = documentResult.getResult().getDocumentElement();
			List<Element> nodeList = XMLOperater.getChildElements(root);

			for (int i = 0; i < nodeList.size(); i++) {
				Element element = nodeList.get(i);
				String name = element.getNodeName();
				String valueString = XMLOperater.getNodeValue(element);
				ConfigItem2 configItem = new ConfigItem2(name, valueString);
				NamedNodeMap map = element.getAttributes();
				// Attribute values are trimmed before storing; the element's text is kept exactly
				// as getNodeValue returns it.
				for (int j = 0; j < map.getLength(); j++) {
					Node att = map.item(j);
					configItem.setAtributeValue(att.getNodeName(), XMLOperater.getNodeValue(att).trim());
				}
				configProperties.add(configItem);
			}
			return result;
		} catch (Exception e) {
			String errorInfo = new StringBuilder("Failed to initialize configuration file ").append(configFileName).append(":")
					.append(StringHelper.initNULL(result.getErrorInfo())).toString();
			logger.error(errorInfo);
			result.setErrorInfo(errorInfo);
			return result;
		}
	}

	/**
	 * Builds a new document from configProperties alone, so any element or attribute not held in
	 * the list is dropped on save. Attribute names come from each ConfigItem's own key, not from
	 * the map key.
	 */
	public OpResult saveDoc() {
		OpResult result = new OpResult();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document document = db.newDocument();
			Element rootElement = document.createElement(getRootNodeName());
			document.appendChild(rootElement);
			for (ConfigItem2 item2 : this.configProperties) {
				Element e = document.createElement(item2.getKey());
				e.setTextContent(item2.getValue());
				HashMap<String, ConfigItem> map = item2.getAtributeMap();
				Iterator<Map.Entry<String, ConfigItem>> iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, ConfigItem> entry = iter.next();
					e.setAttribute(entry.getValue().getKey(), entry.getValue().getValue());
				}
				rootElement.appendChild(e);
			}

			result = XMLOperater.saveDocument(document, this.getFileDir(), this.getConfigFileName());
			return result;
		} catch (Exception e) {
			result.setErrorInfo(Common.getExceptionMsg(e));
			return result;
		} finally {
			// Logs failures reported by XMLOperater.saveDocument as well as caught exceptions.
			if (!result.IsSuccess()) {
				logger.error(result.getErrorInfo());
			}
		}
	}

	public void reset() {
		// Clearing and reloading under one lock keeps removeAll from running between the two
		// steps; a missing file leaves the list empty.
		synchronized (this.configProperties) {
			this.configProperties.clear();
			init(false);
		}
	}

	public void removeAll() {
		synchronized (this.configProperties) {
			this.configProperties.clear();
		}
	}

	protected String getFileDir() {
		return Common.combineLocalPath("WIND", "CFG");
	}

	protected abstract String getConfigFileName();

	protected abstract String getRootNodeName();

	protected abstract String getChildNodeName();

}
