package cn.com.selmetix.filesync.client.upgrade;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the server's upgrade list (version.xml) and writes the copy lists that FileCopy reads.
 * <p>
 * The upgrade list, UTF-8:
 * <pre>
 * &lt;files version="7.5.22"&gt;
 *   &lt;file name="lib/x.jar.bz2" size="1234" md5="..." bz2size="456" bz2md5="..." updatetime="..."/&gt;
 * &lt;/files&gt;
 * </pre>
 * name is the path of the packed file relative to the client folder, always ending in .bz2 (a
 * leading / or \ is dropped); size and md5 (32 hex chars) describe the unpacked file; bz2size and
 * bz2md5 describe the .bz2 file itself and are optional; updatetime is optional. The version
 * attribute is not read: the client notices a new list by the MD5 of the whole text. Elements
 * without a name ending in .bz2 or without the md5 used are skipped.
 * <p>
 * A copy list (WIND/UPDATE/INFO/copylist.xml and &lt;upgrade dir&gt;/INFO/copylist_new.xml), UTF-8:
 * <pre>
 * &lt;copylist&gt;
 *   &lt;file from="source path" to="target path"/&gt;
 * &lt;/copylist&gt;
 * </pre>
 */
public class UpdateXML {
	private static Logger logger = Logger.getLogger(UpdateXML.class);

	static final String copyListFile = "copylist.xml";
	static final String copyListNewFile = "copylist_new.xml";

	/**
	 * Parses the upgrade list: key = relative path ending in .bz2, value = size and md5 of the
	 * unpacked file. Never null; a list that cannot be parsed gives an empty map.
	 */
	public UpdateInfo getFileUpdateInfo(String xml) {
		return parse(xml, "size", "md5");
	}

	/**
	 * Parses the upgrade list like getFileUpdateInfo, but each value holds the size and md5 of the
	 * .bz2 file itself (attributes bz2size and bz2md5). Never null.
	 */
	public UpdateInfo getBZ2FileUpdateInfo(String xml) {
		return parse(xml, "bz2size", "bz2md5");
	}

	private UpdateInfo parse(String xml, String sizeAttr, String md5Attr) {
		UpdateInfo info = new UpdateInfo();
		HashMap<String, FileInfo> fileMap = new HashMap<String, FileInfo>();
		info.setSysfileInfo(fileMap);
		// These maps are always empty here; they are set so callers never get null.
		info.setSysDirCR(new HashMap<String, String>());
		info.setSysFileDEL(new HashMap<String, String>());
		// An empty list gives an empty map without logging an error.
		if (StringHelper.isEmpty(xml)) {
			return info;
		}
		try {
			// Trimmed because leading whitespace before an XML declaration makes the parse fail.
			Document doc = newBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
			// Only direct children of the root are read, and the root's own name is not checked.
			List<Element> nodeList = XMLOperater.getChildElements(doc.getDocumentElement());
			for (Element node : nodeList) {
				// "file" is matched ignoring case.
				if (!"file".equalsIgnoreCase(node.getNodeName())) {
					continue;
				}
				String name = node.getAttribute("name").trim();
				// "/lib/x.jar.bz2" and "lib/x.jar.bz2" give the same key; backslashes inside the
				// path are kept.
				while (name.startsWith("/") || name.startsWith("\\")) {
					name = name.substring(1);
				}
				String md5 = node.getAttribute(md5Attr).trim();
				// A missing attribute reads as "", so an element without bz2md5 is left out of the
				// .bz2 map but can still appear in the other map.
				if (!name.toLowerCase().endsWith(".bz2") || md5.length() == 0) {
					continue;
				}
				FileInfo fileInfo = new FileInfo();
				fileInfo.setFileName(name);
				fileInfo.setMd5(md5);
				// A missing or non-numeric size becomes -1.
				fileInfo.setSize(toLong(node.getAttribute(sizeAttr)));
				// "" when updatetime is absent.
				fileInfo.setUpdateTime(node.getAttribute("updatetime"));
				// When a name repeats, the later element wins.
				fileMap.put(name, fileInfo);
			}
		} catch (Exception e) {
			// A document that fails to parse gives an empty map; an error inside the loop keeps
			// the entries read so far.
			logger.error("解析升级文件清单失败：" + Common.getExceptionMsg(e), e);
		}
		return info;
	}

	/**
	 * Writes WIND/UPDATE/INFO/copylist.xml for FileCopy.copyFile: key = the unpacked file under
	 * WIND/UPDATE/DATA (from), value = the client file it replaces (to).
	 */
	public boolean saveFileList(Map<String, String> fileList) {
		// Resolved against the client folder.
		String path = Common.combineLocalPath(Common.getLocalPath("WIND/UPDATE/INFO"), copyListFile);
		return saveCopyList(fileList, path);
	}

	/**
	 * Writes &lt;upgrade dir&gt;/INFO/copylist_new.xml for FileCopy.copyDownOnlyFile: key = the
	 * client file (from), value = its place under &lt;upgrade dir&gt;/DATA (to).
	 */
	public boolean saveFileXmlList(Map<String, String> fileList) {
		// Needs an AppConfig instance; the upgrade dir is used as is, not passed through
		// getLocalPath.
		String path = AppConfig.getInstance().getUpGradeDir() + File.separator + "INFO"
				+ File.separator + copyListNewFile;
		return saveCopyList(fileList, path);
	}

	private boolean saveCopyList(Map<String, String> fileList, String path) {
		try {
			Document doc = newBuilder().newDocument();
			Element root = doc.createElement("copylist");
			doc.appendChild(root);
			// The entries follow the map's iteration order; a HashMap gives no fixed order.
			for (Map.Entry<String, String> entry : fileList.entrySet()) {
				Element node = doc.createElement("file");
				node.setAttribute("from", entry.getKey());
				node.setAttribute("to", entry.getValue());
				root.appendChild(node);
			}
			File file = new File(path);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				// The result is not checked; a folder that cannot be made shows up when the file
				// is opened.
				parent.mkdirs();
			}
			Transformer former = TransformerFactory.newInstance().newTransformer();
			former.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			former.setOutputProperty(OutputKeys.INDENT, "yes");
			// false replaces any existing list.
			FileOutputStream fos = new FileOutputStream(file, false);
			try {
				former.transform(new DOMSource(doc), new StreamResult(fos));
			} finally {
				// Closed even when the transform fails, and the method then returns false.
				fos.close();
			}
			return true;
		} catch (Exception e) {
			logger.error("保存升级复制列表失败：" + path + " " + Common.getExceptionMsg(e), e);
			// The file may already be partly written when this returns false.
			return false;
		}
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domfac.setExpandEntityReferences(false);
		// A new factory and builder on every call, so no builder is shared between threads.
		return domfac.newDocumentBuilder();
	}

	private static long toLong(String value) {
		try {
			// Surrounding spaces are allowed, so " 1234 " gives 1234 and "12a" gives -1.
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return -1L;
		}
	}
}
