/*
 * Reads and writes XML files as DOM documents, retrying up to five times to ride out transient
 * file errors. getDocument parses with external entities turned off. saveDocument serializes to a
 * .tmp file and then swaps it in for the target. getPropertys builds on getDocument,
 * getChildElements and getNodeValue to turn a flat XML file into a name-to-text map.
 */
package cn.com.selmetix.filesync.helper.xml;

import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLOperater {
	private static int retry = 5;
	public static final String FSP = File.separator;
	private static Logger logger = Logger.getLogger(XMLOperater.class);

	public static OpTResult<Document> getDocument(String path) {
		return getDocument(new File(path));
	}
	
	public static OpTResult<Document> getDocument(File file) {
		OpTResult<Document> result = new OpTResult<Document>();
		// A missing file returns at once, without any retries.
		if(!file.exists()) {
			result.setErrorInfo("FileNotFoundException");
			return result;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(false);
		// 禁止解析外部实体
		try {
			// If the parser lacks these features, the warning is logged and parsing still goes
			// ahead with the parser's defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			logger.warn("fail to disable external entities", e);
		}
		dbf.setExpandEntityReferences(false);
		for (int i = 0; i < retry; i++) {
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document xmldoc = db.parse(file);
				result.setResult(xmldoc);
				break;
			} catch (Exception e) {
				result.setErrorInfo("read file exception",e);
				// Wait before the next attempt so a file being written elsewhere can settle.
				if(i < retry - 1) {
					// The pauses grow as 500, 1000, 1500 and 2000 passed to Common.sleep; no pause
					// follows the fifth attempt.
					Common.sleep((i + 1) * 500);
				}
			}
		}
		return result;
	}

	public static OpResult saveDocument(Document document, String outpath, String fileName) {
		OpResult result = new OpResult();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(false);
		// The document is first written to fileName plus ".tmp" in the same directory, so the
		// target is replaced only after serialization succeeds.
		String bakfilename = fileName + ".tmp";
		for (int i = 0; i < retry; i++) {
			try {
				outpath = Common.getLocalPath(outpath);
				File outdir = new File(outpath);
				if (!outdir.exists())
					outdir.mkdirs();
				String xml = outdir.getPath() + FSP + bakfilename;
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer former = factory.newTransformer();
				former.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				former.setOutputProperty(OutputKeys.INDENT, "yes");
				former.setOutputProperty("cdata-section-elements","yes");
				former.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				former.setOutputProperty(OutputKeys.METHOD, "xml");
				former.transform(new DOMSource(document), new StreamResult(xml));
				File f = new File(xml);
				String xmldes = outdir.getPath() + FSP + fileName;
				File desf = new File(xmldes);
				// An existing target is deleted before renaming because File.renameTo can fail
				// when the destination exists. Either failure throws, so the attempt is retried.
				if (desf.exists()) {
					if (!desf.delete()) {
						throw new IOException("fail to delete file"
								+ desf.getName());
					}
				}
				if (!f.renameTo(desf)) {
					throw new IOException("fail to rename file" + desf.getName());
				}
				break;
			} catch (Exception e) {
				// After the last failed attempt the result carries the failure.
				if (i == retry - 1) {
					logger.error("fail to save file"+outpath+FSP+fileName,e);
					result.setErrorInfo("fail to save file"+outpath+FSP+fileName, e);
					return result;
				}
				// Waits 200, 400, 600 and 800 via Common.sleep after the first four failures.
				Common.sleep(200 * (i + 1));
			}
		}
		return result;
	}
	
	public static OpTResult<HashMap<String, String>> getPropertys(String fileFullPath) {
		OpTResult<HashMap<String, String>> result = new OpTResult<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		File file = new File(fileFullPath);
		// Checked before calling getDocument so the error text carries the full path rather than
		// the bare FileNotFoundException text.
		if(!file.exists()) {
			result.setErrorInfo("file not exists:" + fileFullPath);
			return result;
		}
		try {
			OpTResult<Document> docResult = getDocument(file);
			if(!docResult.IsSuccess()) {
				result.setErrorInfo(docResult.getErrorInfo(), docResult.getException());
				return result;
			}
			Element rootElement = docResult.getResult().getDocumentElement();
			List<Element> nodeList = getChildElements(rootElement);
			for(int i = 0; i < nodeList.size(); i++) {
				Element element = nodeList.get(i);
				// Only the first element with a given name is kept. For <a> x </a><a>y</a> under
				// the root, the map holds a="x".
				if(!map.containsKey(element.getNodeName())) {
					map.put(element.getNodeName(), getNodeValue(element));					
				}
			}
			result.setResult(map);
		} catch (Exception e) {
			result.setErrorInfo("get xml content error:"+fileFullPath, e);
		}
		return result;
	}
	
	/**
	 * Keeps only direct children of element type, in document order, and drops text, comments and
	 * other nodes.
	 */
	public static List<Element> getChildElements(Element element) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodeList = element.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element)node);
			}
		}
		return list;
	}
	
	/**
	 * For a node with children this reads only the first child, so an element gets its text when
	 * that child is a text node. An element whose first child is another element, or an element
	 * with no children, has a null node value and yields an empty string. Any other value is
	 * trimmed.
	 */
	public static String getNodeValue(Node element) {
		String value="";
		if (element == null) {
			return value;
		}
		if (element.hasChildNodes()) {
			value=element.getFirstChild().getNodeValue();
		}else {
			value=element.getNodeValue();
		}
		if (StringHelper.isEmpty(value)) {
			return "";
		}
		return value.trim();
	}
}
