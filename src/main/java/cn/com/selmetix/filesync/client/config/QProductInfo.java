/*
 * Keeps the product entries of qproduct.xml in one shared instance built by startInstance. Each
 * entry has a field attribute and a today flag. getItem and getItems turn the items inherited from
 * ConfigBase2 into QProductModel objects on every call.
 */
package cn.com.selmetix.filesync.client.config;

import cn.com.selmetix.filesync.client.model.ConfigItem2;
import cn.com.selmetix.filesync.client.model.QProductModel;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.util.ArrayList;
import java.util.Iterator;

public class QProductInfo  extends ConfigBase2{
	private static QProductInfo instance = null;

	public static QProductInfo getInstance() {
		return instance;
	}
	public static OpResult startInstance() {
		OpResult result = new OpResult();
		if (instance == null) {
			synchronized (QProductInfo.class) {
				if (instance == null) {
					QProductInfo app=new QProductInfo();
					// If init fails, the error is returned and instance stays null, so getInstance
					// returns null and a later call retries.
					result = app.init(false);
					if (!result.IsSuccess())
						return result;
					instance = app;
				}
			}
		}
		return result;
	}
	private QProductInfo()
	{}

	public QProductModel getItem(String productName)
	{
		Iterator iter=configProperties.iterator();
		while(iter.hasNext()){
			ConfigItem2 item=(ConfigItem2)iter.next();
			// Names match ignoring case and the first match wins. The model keeps the caller's
			// spelling, and null means no product has that name.
			if(item.getValue().equalsIgnoreCase(productName)){
				QProductModel model = new QProductModel();
				model.setProductName(productName);
				model.setField(item.getAtributeValue("field"));
				// True is passed to TypeConverter as the fallback value for the today attribute.
				model.setIsToday(TypeConverter.toBoolean(item.getAtributeValue("today"),true));
				return model;
			}
		}
		return null;
	}
	
	
	public ArrayList<QProductModel> getItems()
	{
		ArrayList<QProductModel> list=new ArrayList<QProductModel>();
		Iterator iter=configProperties.iterator();
		while(iter.hasNext()){
			ConfigItem2 item=(ConfigItem2)iter.next();
			QProductModel model = new QProductModel();
			model.setProductName(item.getValue());
			model.setField(item.getAtributeValue("field"));
			model.setIsToday(TypeConverter.toBoolean(item.getAtributeValue("today"),true));
			list.add(model);
		}
		return list;
	}

	@Override
	protected String getConfigFileName() {
		return "qproduct.xml";
	}
	@Override
	protected String getRootNodeName() {
		return "qproduct";
	}
	@Override
	protected String getChildNodeName() {
		return "product";
	}
	
}
