/*
 * A single watchdog for worker threads. StartThread starts and registers a thread, and start then
 * loops until notifyQuit. Once a minute it sends a stop to any thread idle past its timeout and
 * parks it in deleteThreadList. A parked thread that reports it has stopped is started again; one
 * still idle after three timeouts makes the whole client restart.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.model.ThreadUtil;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.helper.util.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ThreadMonitor {
	private Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Threads under watch; a restarted thread is added here again under a new ThreadUtil.
	 */
	private List<ThreadUtil> threadList = new ArrayList<ThreadUtil>();
	
	private List<ThreadUtil> deleteThreadList = new ArrayList<ThreadUtil>();
	
	private boolean notifyStop = false;
	
	private boolean hasStop = false;
	
	private static ThreadMonitor instance = null;
	
	/**
	 * Created on the first call.
	 */
	public static ThreadMonitor getInstance() {
		if (instance == null) {
			synchronized (ThreadMonitor.class) {
				if (instance == null) {
					instance = new ThreadMonitor();
				}
			}
		}
		return instance;
	}

	private ThreadMonitor() {
	}
	
	public void StartThread(ThreadBase thread) {
		ThreadUtil threadUtil = new ThreadUtil(thread);
		threadUtil.startThread();
		this.threadList.add(threadUtil);
		Common.sleep(1000);
	}

	public boolean getHasStop() {
		return this.hasStop;
	}
	
	public void start() {
		try {
			while (!this.notifyStop) {
				try {
					for (ThreadUtil threadUtil : this.threadList) {
						long now = new Date().getTime();
						long active = threadUtil.getThread().getLastActiveTime().getTime();
						long diff = (now - active);
						// E.g. with a 300 s timeout, the stop goes out once 300000 ms have passed
						// since the last activity, up to a minute late because of the loop's
						// sleep. hasThreadKilled keeps it from being sent twice.
						if ((diff >= threadUtil.getThread().getTimeOutSeconds() * 1000) && (hasThreadKilled(threadUtil) == false)) {
							threadUtil.stopThread();
							addToDeleteThreadList(threadUtil);
							logger.error(threadUtil.getThread().getName() + "超时，已发送被强制停止指令！");
							Common.sleep(2 * 1000);
						}
					}
					for (int i = 0; i < this.deleteThreadList.size(); i++) {
						ThreadUtil threadUtil = this.deleteThreadList.get(i);
						if (threadUtil.getThread().getHasStop()) {
							this.threadList.remove(threadUtil);
							// The same ThreadBase is wrapped in a new ThreadUtil and started
							// again; i-- keeps the loop on the next entry after the removal.
							this.StartThread(threadUtil.getThread());
							this.deleteThreadList.remove(i--);
							logger.info( threadUtil.getThread().getName() + "已重新启动"  );
						} else {
							long diff = new Date().getTime() - threadUtil.getThread().getLastActiveTime().getTime();
							// With a 300 s timeout, the client restart comes after 900 s of
							// idleness.
							if (diff > (threadUtil.getThread().getTimeOutSeconds() * 1000 * 3)) {
								SystemControl.restart(threadUtil.getThread().getName() + "超时，发送被强制停止指令后无法停止，准备重新启动客户端", 10);
							}
						}
					}
				} catch (Exception e) {
					logger.error("线程监控服务异常", e);
				} finally {
					// Sleeping in finally keeps the loop paced even after an exception.
					Common.sleep(60 * 1000);
				}
			}
		} finally {
			logger.info("线程监控服务已停止");
			this.hasStop = true;
		}
	}
	
	private void addToDeleteThreadList(ThreadUtil threadUtil) {
		this.deleteThreadList.add(threadUtil);
	}
	
	private boolean hasThreadKilled(ThreadUtil threadUtil) {
		for (ThreadUtil th : this.deleteThreadList) {
			if (th.getThread().getId() == threadUtil.getThread().getId()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each thread is flagged to stop; the monitor loop itself ends after its current one-minute
	 * sleep.
	 */
	public void notifyQuit() {
		for(ThreadUtil threadUtil : threadList) {
			threadUtil.getThread().setNotifyStop(true);
		}
		this.notifyStop = true;
	}
}
