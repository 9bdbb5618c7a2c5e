/*
 * Keeps one shared queue of products waiting for format conversion, each stored with its file list
 * in a ToDBProductInfo. addProduct enqueues a product unless one with the same name, ignoring
 * case, is already queued, then re-sorts the queue by the item's natural order. getProduct claims
 * the first item that is neither being handled nor in its error back-off. setProductError releases
 * an item into back-off, and removeProduct drops it when conversion is done. All list access is
 * synchronized on the list. addProduct calls isProductInQueue while holding that lock, which works
 * because Java monitors are reentrant.
 */
package cn.com.selmetix.filesync.client.cache;

import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.model.ToDBProductInfo;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 待格式转换产品列表缓存，需要注意多线程访问问题
 * 
 */
public class ProductFileToConvertCache {
	protected Logger logger = Logger.getLogger(getClass());
	/** 待格式转换产品列表 */
	private List<ToDBProductInfo> toDBProductList = new ArrayList<ToDBProductInfo>();

	private static ProductFileToConvertCache instance = null;

	/**
	 * Set when a product is handed out or the idle notice is printed, so the notice repeats at
	 * most every ten minutes.
	 */
	private long lastCheckTime = System.currentTimeMillis();

	// 单例模式，首次调用时实例化
	public static ProductFileToConvertCache getInstance() {
		// Double-checked creation, so that concurrent first callers share one instance.
		if (instance == null) {
			synchronized (ProductFileToConvertCache.class) {
				if (instance == null)
					instance = new ProductFileToConvertCache();
			}
		}

		return instance;
	}

	private ProductFileToConvertCache() {

	}

	// 添加待格式转换的产品到列表
	public void addProduct(ProductInfo pInfo,List<ToDBFileInfo> fileList) {

		// The name check and the add share one lock, so a product cannot be queued twice by
		// concurrent scans.
		synchronized (toDBProductList) {
			//产品已经在列表中，不重复进入
			if(isProductInQueue(pInfo.getProductName())){
				return;
			}
			
			// Re-sorting after every add keeps getProduct's front-to-back scan in priority order.
			ToDBProductInfo newItem = new ToDBProductInfo(pInfo, fileList);
			toDBProductList.add(newItem);
			logger.info(String.format("新扫描到需要格式转换的产品%s,当前队列格式产品数量：%s", pInfo.getProductName(),
					toDBProductList.size()));
			// 按照优先级排序
			Collections.sort(toDBProductList);
		}

	}

	// 获取下个待转换格式的产品
	public ToDBProductInfo getProduct() {

		ToDBProductInfo toDBInfo = null;

		synchronized (toDBProductList) {
			// Claiming the item inside the lock ensures two converters never pick the same
			// product; items in back-off are passed over until their wait ends.
			for (int i = 0; i < toDBProductList.size(); i++) {
				toDBInfo = toDBProductList.get(i);
				//当前队列中未处理的产品
				if (!toDBInfo.isDealing() && !toDBInfo.isOnExceptionTime()) {
					toDBInfo.setDealing(true);
					lastCheckTime = System.currentTimeMillis();
					return toDBInfo;
				}
			}
		}

		// Reached only when nothing is claimable; 600000 ms is ten minutes.
		if (System.currentTimeMillis() - lastCheckTime > 600000) {
			MessageInfoProxy
					.SysINFO(Messages
							.getString("ProductFileToConvertCache.nofile.import"));
			lastCheckTime = System.currentTimeMillis();
		}

		return null;

	}

	/**
	 * Only the first product whose name matches, ignoring case, is updated; an unknown name
	 * changes nothing.
	 */
	public void setProductError(String productName,String errorInfo){
		// Runs under the list lock. It clears the dealing flag and starts the back-off so the
		// product can be retried later.
		synchronized (toDBProductList) {
			for(ToDBProductInfo item : toDBProductList){
				if(item.getProductInfo().getProductName().equalsIgnoreCase(productName)){
					item.setDealing(false);
					item.setExptionTime(errorInfo,"格式转换");
					break;
				}
			}
		}
	}
	
	// 移除掉产品信息
	public void removeProduct(String productName) {

		synchronized (toDBProductList) {
			ToDBProductInfo toDBInfo = null;
			for (int i = 0; i < toDBProductList.size(); i++) {
				toDBInfo = toDBProductList.get(i);
				if (toDBInfo.getProductInfo().getProductName().equalsIgnoreCase(
						productName)) {
					// Removes only the first match and returns at once.
					toDBProductList.remove(i--);
					return;
				}
			}
		}

	}
	
	//产品当前是否已经在格式转换队列中
	public boolean isProductInQueue(String productName){
		// Compares names ignoring case, so "ABC" and "abc" count as the same product.
		synchronized (toDBProductList) {
			ToDBProductInfo item;
			for (Iterator iterator = toDBProductList.iterator(); iterator.hasNext();) {
				item = (ToDBProductInfo) iterator.next();
				if(item.getProductInfo().getProductName().equalsIgnoreCase(productName))
					return true;
			}
			
			return false;
		}
	}
}
