/*
 * Keeps one shared queue of products waiting to be loaded into the database, sorted by the item's
 * natural order. addProduct rejects names already queued, ignoring case. In Data2DbOnly mode it
 * also reloads the product list at most once an hour, and it skips products whose priority is 0.
 * Loader threads claim items with getProduct, return failed ones to back-off with setProductError
 * and drop finished ones with removeProduct. Every list operation is synchronized on the list. The
 * nested lock taken by isProductInQueue inside addProduct is reentrant.
 */
package cn.com.selmetix.filesync.client.cache;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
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
 * 待入库产品列表缓存，需要注意多线程访问问题
 * 
 */
public class ProductFileToDBCache {
	protected Logger logger = Logger.getLogger(getClass());
	/** 待入库产品列表 */
	private List<ToDBProductInfo> toDBProductList = new ArrayList<ToDBProductInfo>();

	private static ProductFileToDBCache instance = null;

	/**
	 * Time of the last product list reload; only consulted in Data2DbOnly mode.
	 */
	private long lastLoadTime = System.currentTimeMillis();

	/**
	 * Paces the ten-minute idle notice in getProduct.
	 */
	private long lastCheckTime = System.currentTimeMillis();

	// 单例模式，首次调用时实例化
	public static ProductFileToDBCache getInstance() {
		// Double-checked creation, so that concurrent first callers share one instance.
		if (instance == null) {
			synchronized (ProductFileToDBCache.class) {
				if (instance == null)
					instance = new ProductFileToDBCache();
			}
		}

		return instance;
	}

	private ProductFileToDBCache() {

	}

	// 添加待入库的产品到列表
	public void addProduct(ProductInfo pInfo,List<ToDBFileInfo> fileList) {

		// The duplicate check, the reload and the add all run under this one lock, so concurrent
		// calls wait while the product list reloads.
		synchronized (toDBProductList) {
			//产品已经在列表中，不重复进入
			if(isProductInQueue(pInfo.getProductName())){
				return;
			}
			
			// 仅入库模式下每一小时重新加载产品列表
			if (System.currentTimeMillis() - lastLoadTime > 3600000
					&& AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {
				ProductList.getInstance().reloadProducts();
				lastLoadTime = System.currentTimeMillis();
				logger.info("成功刷新产品列表信息");
			}
			
			//优先级为0表示不需要下载，跳过该产品，不需要入库转换
			if(pInfo.getPriority() == 0){
				return;
			}

			ToDBProductInfo newItem = new ToDBProductInfo(pInfo, fileList);
			toDBProductList.add(newItem);
			logger.info(String.format("新扫描到需要入库的产品%s,当前入库队列产品数量：%s", pInfo.getProductName(),
					toDBProductList.size()));
			// 按照优先级排序
			Collections.sort(toDBProductList);
		}

	}

	// 获取下个待入库的产品
	public ToDBProductInfo getProduct() {

		ToDBProductInfo toDBInfo = null;

		synchronized (toDBProductList) {
			// The dealing flag is set inside the lock, so two loaders never claim the same
			// product; items in exception back-off are skipped.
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

		// Reached only when no item is claimable; 600000 ms is ten minutes.
		if (System.currentTimeMillis() - lastCheckTime > 600000) {
			MessageInfoProxy
					.SysINFO(Messages
							.getString("ProductFileToDBCache.nofile.import"));
			lastCheckTime = System.currentTimeMillis();
		}

		return null;

	}

	/**
	 * Only the first name match, ignoring case, is released; an unknown name leaves the queue
	 * unchanged.
	 */
	public void setProductError(String productName,String errorInfo){
		// Runs under the list lock. It releases the product and records "入库" as the failed stage for
		// the back-off.
		synchronized (toDBProductList) {
			for(ToDBProductInfo item : toDBProductList){
				if(item.getProductInfo().getProductName().equalsIgnoreCase(productName)){
					item.setDealing(false);
					item.setExptionTime(errorInfo,"入库");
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
					// Only the first match is removed before returning.
					toDBProductList.remove(i--);
					return;
				}
			}
		}

	}
	
	//产品当前是否已经在入库队列中
	public boolean isProductInQueue(String productName){
		// Names match ignoring case, the same rule used by removeProduct and setProductError.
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
