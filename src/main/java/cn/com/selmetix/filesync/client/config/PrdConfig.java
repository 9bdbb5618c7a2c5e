/*
 * Keeps the product list from prdconfig.xml in one shared instance built by startInstance. Each
 * product element carries a local root directory and an append-FTP-path flag as attributes.
 * Lookups read the items inherited from ConfigBase2 and turn them into PrdModel objects. setItem
 * and removeItem change the items under a lock on that collection. Product names are matched
 * without regard to case.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.ConfigItem2;
import cn.com.selmetix.filesync.client.model.PrdModel;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class PrdConfig extends ConfigBase2{
	//记配置xml文件中product标签的属性名
	public static final String localroot = "LOCALROOT";//本地目录
	public static final String appendftppath = "APPENDFTPPATH";//是否在ftp路径后拼上本地目录名
	private static PrdConfig instance = null;
	public static PrdConfig getInstance() {
		return instance;
	}
	public static OpResult startInstance() {
		OpResult result = new OpResult();
		if (instance == null) {
			synchronized (PrdConfig.class) {
				if (instance == null) {
					PrdConfig app=new PrdConfig();
					result = app.init(false);
					
					// Products whose local root equals exactly the absolute path of AppConfig's
					// file data directory are dropped before the instance is published. This reads
					// AppConfig's instance, so that one must be available first. The loop walks
					// the list from getItems, not the live items, so removeItem can change them
					// mid-loop.
					String localFileDataDefaultDir = new File(AppConfig.getInstance().getFileDataDir()).getAbsolutePath();
					ArrayList<PrdModel> items= app.getItems();
					for(int i=0;i<items.size();i++)
					{
						PrdModel prd= items.get(i);
						if(prd.getLocalRoot().equals(localFileDataDefaultDir))
						{
							app.removeItem(prd.getProductName());
						}
					}
					
					if (!result.IsSuccess())
						return result;
					instance = app;
				}
			}
		}
		return result;
	}
	private PrdConfig()
	{
		
	}
	public static PrdConfig GetCopyInstance()
	{
		// Builds a detached copy that is never stored as the shared instance. Each product is
		// re-added through setItem, which creates new ConfigItem2 entries, so edits to the copy's
		// items leave the shared ones untouched.
		PrdConfig config=new PrdConfig();
		ArrayList<PrdModel> items = getInstance().getItems();
		for (PrdModel model : items) {
			config.setItem(model.getProductName(), model.getLocalRoot(), model.getAppendFtpPath());
		}
		return config;
	}
	
	public ArrayList<PrdModel> getItems()
	{
		ArrayList<PrdModel> list=new ArrayList<PrdModel>();
		Iterator iter=configProperties.iterator();
		while(iter.hasNext()){
			ConfigItem2 item=(ConfigItem2)iter.next();
			PrdModel model = new PrdModel();
			model.setProductName(item.getValue());
			model.setLocalRoot(item.getAtributeValue(localroot));
			// True is passed as the fallback value for APPENDFTPPATH.
			model.setAppendFtpPath(TypeConverter.toBoolean(item.getAtributeValue(appendftppath),true));
			list.add(model);
		}
		return list;
	}
	 /**
     * 根据产品名称 查找 产品配置项的方法
     * @param productName  产品名称
     * @return 找到返回产品配置项,否则返回null
     */
	public PrdModel getItem(String productName)
	{
		Iterator iter=configProperties.iterator();
		while(iter.hasNext()){
			ConfigItem2 item=(ConfigItem2)iter.next();
			if(item.getValue().equalsIgnoreCase(productName)){
				PrdModel model = new PrdModel();
				// The model keeps the caller's spelling: getItem("ALPHA") on a stored "Alpha"
				// returns "ALPHA". Only the first case-insensitive match is used.
				model.setProductName(productName);
				model.setLocalRoot(item.getAtributeValue(localroot));
				model.setAppendFtpPath(TypeConverter.toBoolean(item.getAtributeValue(appendftppath),true));
				return model;
			}
		}
		return null;
	}

	 /**
     * 根据产品名称更新产品配置项,不存在则添加
     */
	public void setItem(String productName, String localRoot, boolean appendFtpPath)
	{
		synchronized(configProperties)
		{
			Iterator iter=configProperties.iterator();
			while(iter.hasNext()){
				ConfigItem2 item=(ConfigItem2)iter.next();
				// Updates the first item whose name matches ignoring case. Otherwise a new product
				// element is appended, with the flag stored as "true" or "false".
				if(item.getValue().equalsIgnoreCase(productName)){
					item.setAtributeValue(localroot, localRoot);
					item.setAtributeValue(appendftppath, Boolean.toString(appendFtpPath));
					return;
				}
			}
			ConfigItem2 item2=new ConfigItem2(getChildNodeName(),productName);
			item2.setAtributeValue(localroot, localRoot);
			item2.setAtributeValue(appendftppath, Boolean.toString(appendFtpPath));
			configProperties.add(item2);
		}

	}
	 /**
     * 根据产品名称 删除 产品配置项的方法
     * @param productName  产品名称
     */
	public void removeItem(String productName)
	{
		synchronized(configProperties)
		{
			Iterator iter=configProperties.iterator();
			while(iter.hasNext()){
				ConfigItem2 item=(ConfigItem2)iter.next();
				if(item.getValue().equalsIgnoreCase(productName)){
					// Only the first match is removed, and returning right away means the iterator
					// is never advanced after the collection has changed.
					configProperties.remove(item);
					return;
				}
			}
		}
	}

	@Override
	protected String getConfigFileName() {
		return "prdconfig.xml";
	}
	@Override
	protected String getRootNodeName() {
		return "products";
	}
	@Override
	protected String getChildNodeName() {
		return "product";
	}
	
	
}
