/*
 * Manual timing harness for downloads. main loads logging and the client configuration singletons,
 * logs in, and queues one DownLoadTestInfo per worker thread. It starts a ClientDownLoadThread for
 * each, waits until FinishCount reaches the thread count, then prints each worker's elapsed
 * seconds.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.client.config.PrdConfig;
import cn.com.selmetix.filesync.client.config.ProxyInfo;
import cn.com.selmetix.filesync.client.config.QProductInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.config.TableMapInfo;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * 下载文件测试
 * 
 * 
 */
public class DownLoadFileTest {
	private static int _threadCount = 1;// 线程数

	private static List<Thread> _downloadThreads;

	/**
	 * Keyed by DownLoadTestInfo.Key ("线程" plus the thread number), so each thread number has one
	 * entry. Hashtable enumeration order is unspecified, so start and report order need not follow
	 * the numbers.
	 */
	private static Hashtable<String, DownLoadTestInfo> _timeCache = new Hashtable<String, DownLoadTestInfo>();

	/**
	 * 线程完成计数及锁
	 */
	public static int FinishCount = 0;
	/**
	 * main reads FinishCount only while holding this lock, so anything that increments it must use
	 * the same lock.
	 */
	public static Object FinishCountLockObject = new Object();

	public static void main(String[] args) {

		DOMConfigurator.configure("config" + File.separator + "log4j.xml");
		WebServer.startInstance();
		WebServerEx.startInstance();
		AppConfig.startInstance();
		ServerConfig.startInstance();
		DBConfigInfo.startInstance();
		LoginCRMInfo.startInstance();
		MailConfig.startInstance();
		PrdConfig.startInstance();
		ProxyInfo.startInstance();
		QProductInfo.startInstance();
		TableMapInfo.startInstance();
		ProductList.startInstance();

		DataDownloader.instance.loginCRM("demo_user", "<password>");

		// 初始化开始计算时间（任务信息）
		DownLoadTestInfo info = null;
		for (int i = 1; i <= DownLoadFileTest._threadCount; i++) {
			// Indices 459 to 459 give each worker a single file entry.
			info = new DownLoadTestInfo(i, 459, 459, "testbig");
			DownLoadFileTest._timeCache.put(info.Key, info);
		}

		DownLoadFileTest._downloadThreads = new ArrayList<Thread>();

		// 开始下载
		String key = "";
		Enumeration<String> en = DownLoadFileTest._timeCache.keys();
		while (en.hasMoreElements()) {
			key = en.nextElement();
			info = DownLoadFileTest._timeCache.get(key);
			Thread th = new Thread(new ClientDownLoadThread(info));
			th.start();
			DownLoadFileTest._downloadThreads.add(th);
		}

		// 等待所有线程完成
		boolean isFinish = false;
		// Polls every 10 seconds. An interrupted sleep is only printed and polling continues, so
		// the loop ends only once FinishCount reaches _threadCount.
		while (!isFinish) {
			synchronized (DownLoadFileTest.FinishCountLockObject) {
				if (DownLoadFileTest.FinishCount >= DownLoadFileTest._threadCount) {
					isFinish = true;
				}
			}

			if (!isFinish) {
				try {
					Thread.sleep(1000 * 10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		key = "";
		Enumeration<String> en1 = DownLoadFileTest._timeCache.keys();
		while (en1.hasMoreElements()) {
			key = en1.nextElement();
			info = DownLoadFileTest._timeCache.get(key);
			System.out.println(info.Key + ":" + info.getUseSecond() + "秒");
		}
	}
}
