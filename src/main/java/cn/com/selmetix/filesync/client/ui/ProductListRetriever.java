/*
 * Fetches the product list from the ProductList cache, reloading it first in Data2DbOnly mode,
 * keeps the result and announces it to observers.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * After dowork, observers are notified on the Swing event thread with no argument and read the
 * result through GetProductList.
 */
public class ProductListRetriever extends Observable{

	protected Logger logger = Logger.getLogger(ProductListRetriever.class);

	private List<ProductInfo> productList;

	public void dowork() {
		retrieveProductGroups(); 
		// setChanged must come before notifyObservers, which does nothing unless the changed flag
		// is set; the retrieval itself runs on the calling thread, and only the notification moves
		// to the event thread.
		setChanged();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				notifyObservers();
			}
		});
	}

	public List<ProductInfo> GetProductList() {
		// Before dowork has run, this returns a new empty list rather than null.
		if(productList == null) productList = new ArrayList<ProductInfo>();
		return productList;
	}

	/** 读取产品组信息 */
	private void retrieveProductGroups() {
		if(AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly){
			/** Data2DbOnly模式下，需要实时读取产品列表 */
			ProductList.getInstance().reloadProducts();
		}
		List<ProductInfo> pList = ProductList.getInstance().getItems();
		productList = pList;
	}
}
