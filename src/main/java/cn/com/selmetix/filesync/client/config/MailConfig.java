/*
 * Holds the mail settings from mailconfig.xml in one lazily created instance and can write them
 * back. startInstance creates the object and runs init, which walks the root's child elements.
 * Leaf elements become strings in configProperties. Elements with children, and empty to, cc or
 * timing elements, become string lists in mutiConfigProperties. The getters read those maps
 * through get and gets, the setters overwrite entries, and saveDoc rebuilds the whole file from
 * the getters. The mailconfigfileexists flag records whether the file was found at load or written
 * by a successful save.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.xml.XMLOperater;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MailConfig {
	Logger logger = Logger.getLogger(MailConfig.class);
	/**
	 * These strings are both the map keys and the element names that init compares against, and
	 * saveDoc writes the same names, so renaming one changes the file format.
	 */
	private static final String host="host";
	private static final String port="port";
	private static final String sender="sender";
	private static final String to="to";
	private static final String cc="cc";
	private static final String username="username";
	private static final String password="password";
	private static final String timing="timing";
	/**
	 * Starts true and is cleared only by init when the file is missing.
	 */
	private boolean mailconfigfileexists = true;
	HashMap<String, String> configProperties = new HashMap<String, String>();
	/**
	 * List settings keyed by element name; each child element adds one entry, in document order.
	 */
	HashMap<String, List<String>> mutiConfigProperties = new HashMap<String, List<String>>();
	private MailConfig()
	{
		
	}
	private static MailConfig instance = null;
	/**
	 * Double-checked creation under the class lock. If init fails, its error result is returned
	 * and instance stays null, so a later call tries the load again. Once an instance exists,
	 * calls return a fresh result without reloading the file.
	 */
	public static OpResult startInstance() {
		OpResult result = new OpResult();
		if (instance == null) {
			synchronized (MailConfig.class) {
				if (instance == null) {
					MailConfig app = new MailConfig();
					result = app.init();
					if (!result.IsSuccess())
						return result;
					instance = app;
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Returns null until startInstance has succeeded once.
	 */
	public static MailConfig getInstance() {
		return instance;
	}
	public String getHost() throws Exception
	{
		return get(host);
	}
	public void setHost(String hostaddress)
	{
		configProperties.put(host, hostaddress);
	}
	public String getPort() throws Exception
	{
		return get(port);
	}
	public void setPort(String p)
	{
		configProperties.put(port, p);
	}
	public String getSender() throws Exception
	{
		return get(sender);
	}
	public void setSender(String s)
	{
		configProperties.put(sender, s);
	}
	public List<String> getMailCC() throws Exception
	{
		return gets(cc);
	}
	/**
	 * Stores the caller's list itself, so later changes to that list show through getMailCC and
	 * saveDoc.
	 */
	public void setMailCC(List<String> ccs)
	{
		mutiConfigProperties.put(cc, ccs);
	}
	public List<String> getMailTo() throws Exception
	{
		return gets(to);
	}
	public void setMailTo(List<String> tos)
	{
		mutiConfigProperties.put(to, tos);
	}
	public String getUserName() throws Exception
	{
		return get(username);
	}
	public void setUserName(String u)
	{
		configProperties.put(username, u);
	}
	public String getPassword()
	{
		return get(password);
	}
	public void setPassword(String pass)
	{
		configProperties.put(password, pass);
	}
	public List<String> getTiming()
	{
		return gets(timing);
	}
	public void setTiming(List<String> ts)
	{
		mutiConfigProperties.put(timing, ts);
		
	}
	// 初始化信息发送的配置信息
	@SuppressWarnings("unchecked")
	private OpResult init() {
		OpResult result = new OpResult();
		String path = Common.combineLocalPath("WIND", "CFG", "mailconfig.xml");
		try {
			File file = new File(path);
			// A missing file is not an error here: the flag is cleared and the result comes back
			// with no error info. Both maps stay empty, so every getter yields "" or an empty
			// list.
			if (!(file.exists()))
			{
				this.mailconfigfileexists = false;
				return result;
			}
				
			
			OpTResult<Document> innerResult = XMLOperater.getDocument(file);
			if (!innerResult.IsSuccess()) {
				result.setErrorInfo(innerResult.getErrorInfo());
				return result;
			}
			Document document = innerResult.getResult();
			Element root=document.getDocumentElement();
			List<Element> nodeList = XMLOperater.getChildElements(root);
			for(int i=0;i<nodeList.size();i++){
				Element element=nodeList.get(i);
				List<Element> childnodeList=XMLOperater.getChildElements(element);
				// Any element with child elements is stored as a list, whatever its name. For
				// example, <to><mail>a</mail><mail>b</mail></to> stores [a, b] under "to". A list
				// stored under a single-valued name such as host would make getHost return "".
				if(childnodeList.size()!=0){
					List<String> props=new ArrayList<String>();
					mutiConfigProperties.put(element.getNodeName(), props);
					for(int j=0;j<childnodeList.size();j++){
						Element elementChild=childnodeList.get(j);
						props.add(XMLOperater.getNodeValue(elementChild));
					}
				}else{
					// An empty to, cc or timing element still gets an empty list, so gets finds
					// the key instead of treating it as never set.
					if(element.getNodeName().equals(to)||element.getNodeName().equals(cc)||element.getNodeName().equals(timing)){
						List<String> props=new ArrayList<String>();
						mutiConfigProperties.put(element.getNodeName(), props);
					}else{
						// A repeated element name overwrites the earlier entry, so the last
						// occurrence wins in either map.
						configProperties.put(element.getNodeName(), XMLOperater.getNodeValue(element));
					}
					
				}
				
			}
			
			return result;
		} catch (Exception e) {
			// Any exception while parsing or walking the document ends the load with the path and
			// exception message as error info; entries already put into the maps stay there.
			result.setErrorInfo("failed to load mail configuration file failed to load " + path + " "
					+ Common.getExceptionMsg(e));
			return result;
		}
	}
	// 保存邮箱配置xml
	public OpResult saveDoc()
	{

		OpResult result = new OpResult();
		
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
			dbf.setIgnoringElementContentWhitespace(false);//是否忽略xml中的换行和空格  
			DocumentBuilder db = dbf.newDocumentBuilder();  
			Document document = db.newDocument();
			// 创建mailconfig节点
			Element mailconfig = document.createElement("mailconfig");
			// 将根节点添加到文档尾部
			document.appendChild(mailconfig);
			
			// Each value comes from its getter, so a setting never read or set is written as an
			// empty element rather than left out.
			Element hostEle = document.createElement("host");
			hostEle.setTextContent(getHost());
			mailconfig.appendChild(hostEle);
			
			Element portEle = document.createElement("port");
			portEle.setTextContent(getPort());
			mailconfig.appendChild(portEle);
			
			Element usernameEle = document.createElement("username");
			usernameEle.setTextContent(getUserName());
			mailconfig.appendChild(usernameEle);
			
			Element passwordEle = document.createElement("password");
			passwordEle.setTextContent(getPassword());
			mailconfig.appendChild(passwordEle);
			
			Element senderEle = document.createElement("sender");
			senderEle.setTextContent(getSender());
			mailconfig.appendChild(senderEle);
			
			// The to, cc and timing elements are always written, even with no entries, and init
			// reads an empty one back as an empty list.
			Element toEle = document.createElement("to");
			List<String> tos=getMailTo();
			Element toEle1;
			for(int i=0;i<tos.size();i++){
				toEle1= document.createElement("mail");
				toEle1.setTextContent(tos.get(i));
				toEle.appendChild(toEle1);
			}
			mailconfig.appendChild(toEle);
			
			Element ccEle = document.createElement("cc");
			List<String> ccs=getMailCC();
			Element ccEle1;
			for(int i=0;i<ccs.size();i++){
				ccEle1= document.createElement("mail");
				ccEle1.setTextContent(ccs.get(i));
				ccEle.appendChild(ccEle1);
			}
			mailconfig.appendChild(ccEle);
			
			Element timeEle = document.createElement("timing");
			List<String> times=getTiming();
			Element timeEle1;
			for(int i=0;i<times.size();i++){
				// Timing entries are also written as mail elements; init reads list children by
				// position and ignores their names, so the values still load back under timing.
				timeEle1= document.createElement("mail");
				timeEle1.setTextContent(times.get(i));
				timeEle.appendChild(timeEle1);
			}
			mailconfig.appendChild(timeEle);
			
			result=XMLOperater.saveDocument(document, Common.getLocalPath("WIND/CFG"), "mailconfig.xml");
			// Only a successful save sets the flag, so configFileExists reports the file from
			// then on.
			if (result.isSuccess())
				mailconfigfileexists=true;
			return result;
		}catch(Exception e){
			result.setErrorInfo("Save mail configuration information exception:" + Common.getExceptionMsg(e));
			return result;
		}

	}
	
	public boolean configFileExists()
	{
		return this.mailconfigfileexists;
	}
	/**
	 * Returns "" when the key was never read or set. A key stored with a
	 * null value returns null.
	 */
	private String get(String key)
	{
		if(!mailconfigfileexists && !configProperties.containsKey(key))
			return "";
		String value=configProperties.get(key);
		if(!configProperties.containsKey(key))
			return "";
		else return value;
		
	}
	private List<String> gets(String key)
	{
		// Returns the stored list itself rather than a copy, so a caller's changes to it alter
		// what saveDoc writes; a missing key yields a new empty list on each call.
		if(!mailconfigfileexists && !mutiConfigProperties.containsKey(key))
			return new ArrayList<String>();
		List<String> props=mutiConfigProperties.get(key);
		if(!mutiConfigProperties.containsKey(key))
			return new ArrayList<String>();
		else return props;
		
	}
}
