/*
 * Base for long-running worker threads. run calls runBeforeInner once, then calls runInner
 * repeatedly until notifyStop is set. It refreshes lastActiveTime before each pass and sets
 * hasStop when the loop ends, including when it ends by an exception. Subclasses read notifyStop
 * and use innerSleep, so a stop request is noticed within about half a second of sleeping.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.helper.util.Common;

import java.util.Date;

import org.apache.log4j.Logger;

public abstract class ThreadBase extends Thread {

	protected Logger logger;

	private Date lastActiveTime;
	private int timeOut;
	protected boolean notifyStop;
	private boolean hasStop;
	private String threadName;

	public ThreadBase(String threadName, int timeOutSeconds) {
		this.logger = Logger.getLogger(getClass());
		this.lastActiveTime = new Date();
		this.timeOut = 60;
		this.notifyStop = false;
		this.hasStop = false;
		this.threadName = "";

		this.threadName = threadName;
		setName(threadName);
		this.timeOut = timeOutSeconds;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(Thread.currentThread().getName() + ":" + this.threadName);

		// Both flags are reset at start, so a setNotifyStop(true) made before the thread starts is
		// overwritten.
		setHasStop(false);
		setNotifyStop(false);
		refreshLastActiveTime();
		try {
			runBeforeInner();

			while (!notifyStop) {
				refreshLastActiveTime();

				runInner();
			}
		} finally {
			setHasStop(true);

			this.logger.info(getName() + "已退出");
		}
	}

	protected abstract void runBeforeInner();

	protected abstract void runInner();

	public Date getLastActiveTime() {
		return this.lastActiveTime;
	}

	public void refreshLastActiveTime() {
		this.lastActiveTime = new Date();
	}

	public int getTimeOutSeconds() {
		return this.timeOut;
	}

	public void setNotifyStop(boolean notifyStop) {
		this.notifyStop = notifyStop;
	}

	public void setHasStop(boolean result) {
		this.hasStop = result;
	}

	public boolean getHasStop() {
		return this.hasStop;
	}

	public void innerSleep(long millis) {
		// Sleeps in 500 ms slices: 10000 ms gives 20 slices. Anything under 500 ms gives zero
		// slices and no sleep, and the remainder of a value that is not a multiple of 500 is
		// dropped.
		long count = (long) (millis / 500);

		while (!this.notifyStop && (count > 0)) {
			Common.sleep(500);
			count--;
		}
	}
}
