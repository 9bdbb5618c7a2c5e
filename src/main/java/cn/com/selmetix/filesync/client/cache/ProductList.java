/*
 * Stores product settings in productlist.xml under the configured file info directory through
 * ConfigBase2. Each product becomes a "product" element under a "products" root, with the product
 * name as its value and its fields as attributes. startInstance must succeed before getInstance
 * returns anything but null. getItem and getItems turn elements into ProductInfo objects, and
 * setItem turns one back into an element. reloadProducts re-reads the file and puts back the
 * earlier in-memory list if that fails. setItem keeps the elements sorted by ascending priority,
 * then by name.
 */
package cn.com.selmetix.filesync.client.cache;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ConfigBase2;
import cn.com.selmetix.filesync.client.model.ConfigItem2;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductList extends ConfigBase2 {

	private static ProductList instance = null;
	/**
	 * Static, so it is written by every constructor call and read by startInstance when init
	 * fails.
	 */
	private static String fileInfoDir = "";

	/**
	 * Returns null until startInstance has succeeded.
	 */
	public static ProductList getInstance() {
		return instance;
	}

	public static OpResult startInstance() {
		OpResult result = new OpResult();

		if (instance == null) {
			synchronized (ProductList.class) {
				if (instance == null) {
					ProductList app = new ProductList();
					// The instance is published only after init succeeds; on failure the XML file
					// is deleted and instance stays null, so a later call tries again.
					result = app.init(false);
					if (result.IsSuccess()) {
						instance = app;
					} else {
						FileUtil.deleteFile(fileInfoDir + "productlist.xml");
					}
				}
			}
		}

		return result;
	}

	public ProductList() {
		// The path ends with a separator, so startInstance can append the file name directly.
		fileInfoDir = AppConfig.getInstance().getFileInfoDir() + File.separator;
	}

	// 重新加载产品列表信息
	public void reloadProducts() {

		// Snapshot taken before clearing, because init refills configProperties from the file.
		List<ProductInfo> list = getItems();

		configProperties.clear();
		OpResult result = init(false);

		// 如果更新失败，刷新旧的信息
		if (result.isSuccess())
			return;

		// Reached only when reading the file failed; the snapshot is put back through setItem one
		// product at a time.
		refreshProducts(list);

	}

	// 用给定列表重置产品信息
	public void refreshProducts(List<ProductInfo> list) {
		// Cleared first, so the result holds exactly the given list, re-sorted by setItem.
		configProperties.clear();

		for (ProductInfo productInfo : list) {
			setItem(productInfo);
		}

	}

	@Override
	protected String getFileDir() {
		return AppConfig.getInstance().getFileInfoDir();
	}

	@Override
	protected String getConfigFileName() {
		return "productlist.xml";
	}

	@Override
	protected String getRootNodeName() {
		return "products";
	}

	@Override
	protected String getChildNodeName() {
		return "product";
	}

	public List<ProductInfo> getItems() {
		List<ProductInfo> list = new ArrayList<ProductInfo>();
		for (ConfigItem2 item2 : configProperties) {

			list.add(getItem(item2));
		}
		return list;
	}

	public ProductInfo getItem(String productName) {
		// Returns the first product whose name matches ignoring case, or null if none does.
		for (ConfigItem2 item2 : configProperties) {

			if (item2.getValue().equalsIgnoreCase(productName)) {
				return getItem(item2);
			}

		}
		return null;
	}

	/**
	 * Attribute names here must match those written by setItem exactly, including the capitalised
	 * "ToDBFileTime"; TypeConverter is given 1 as the priority fallback, 0 for counts, true for
	 * isIncrement and false for the other flags.
	 */
	private ProductInfo getItem(ConfigItem2 item2) {

		ProductInfo model = new ProductInfo();

		model.setProductCnName(item2.getAtributeValue("productCnName"));
		model.setExpireDate(item2.getAtributeValue("expireDate"));
		model.setPriority(TypeConverter.toInt(item2
				.getAtributeValue("priority"), 1));
		model.setLastUpdateTime(item2.getAtributeValue("lastReceiveTime"));
		model.setToDownLoadFilesCount(TypeConverter.toInt(item2
				.getAtributeValue("toDownLoadFilesCount"), 0));
		model.setDownLoadFileTime(item2.getAtributeValue("downLoadFileTime"));
		model.setToDBFilesCount(TypeConverter.toInt(item2
				.getAtributeValue("toDBFilesCount"), 0));
		model.setToDBFileTime(item2.getAtributeValue("ToDBFileTime"));
		model.setIncrement(TypeConverter.toBoolean(item2
				.getAtributeValue("isIncrement"), true));
		model.setStandard(TypeConverter.toBoolean(item2
				.getAtributeValue("isStandard"), false));
		//是否为新闻类产品
		model.setNewsProduct(TypeConverter.toBoolean(item2
				.getAtributeValue("isNewsProduct"), false));
		//是否为情报类产品
		model.setIsContract(TypeConverter.toBoolean(item2
				.getAtributeValue("isContract"), false));
		

		model.setProductName(item2.getValue());

		return model;
	}

	public void setItem(ProductInfo product) {

		// Locks the shared property list so the replace, add and sort happen as one step.
		synchronized (configProperties) {

			for (ConfigItem2 item2 : configProperties) {

				if (item2.getValue().equalsIgnoreCase(product.getProductName())) {
					// Breaking right after the removal stops the for-each loop before its iterator
					// moves again, so the list change does not break the loop; any old entry with
					// the same name is replaced.
					configProperties.remove(item2);
					break;
				}

			}

			ConfigItem2 item3 = new ConfigItem2(this.getChildNodeName(),
					product.getProductName());

			item3.setAtributeValue("productCnName", product
					.getProductCnName());
			item3.setAtributeValue("expireDate", product.getExpireDate());
			item3.setAtributeValue("priority", String.valueOf(product
					.getPriority()));
			item3.setAtributeValue("lastReceiveTime", product
					.getLastUpdateTime());
			item3.setAtributeValue("toDownLoadFilesCount", String
					.valueOf(product.getToDownLoadFilesCount()));
			item3.setAtributeValue("downLoadFileTime", product
					.getDownLoadFileTime());
			item3.setAtributeValue("toDBFilesCount", String.valueOf(product
					.getToDBFilesCount()));
			item3.setAtributeValue("ToDBFileTime", product.getToDBFileTime());
			item3.setAtributeValue("isIncrement", Boolean.toString(product
					.isIncrement()));
			item3.setAtributeValue("isStandard", Boolean.toString(product
					.isStandard()));
			item3.setAtributeValue("isContract", Boolean.toString(product
					.getIsContract()));
			item3.setAtributeValue("isNewsProduct", Boolean.toString(product
					.isNewsProduct()));
			configProperties.add(item3);

			// 按照优先级配置，数字小优先级高，排在上面
			if (configProperties.size() == 0)
				return;

			Collections.sort(configProperties, new SortByPriority());

		}

	}

	/**
	 * Orders by ascending priority, so priority 1 comes before 2. Equal priorities fall back to
	 * the name ignoring case, so "alpha" comes before "Beta". A missing priority is read as 0
	 * here.
	 */
	public class SortByPriority implements Comparator<ConfigItem2> {

		@Override
		public int compare(ConfigItem2 o1, ConfigItem2 o2) {

			int priority1 = TypeConverter.toInt(o1.getAtributeValue("priority"),
					0);
			int priority2 = TypeConverter.toInt(o2.getAtributeValue("priority"),
					0);

			if (priority1 > priority2) {
				return 1;
			} else if (priority1 < priority2) {
				return -1;
			} else {
				String name1 = o1.getValue();
				String name2 = o2.getValue();
				return name1.compareToIgnoreCase(name2);
			}

		}

	}
}
