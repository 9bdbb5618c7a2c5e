package cn.com.selmetix.filesync.client.model;

import cn.com.selmetix.filesync.client.dispatcher.ThreadBase;

public class ThreadUtil {
	private Thread currentThread;
	private ThreadBase cThread;

	public ThreadUtil(ThreadBase cthread) {
		cThread = cthread;
		currentThread = new Thread(cThread);
	}

	public ThreadBase getThread() {
		return this.cThread;
	}

	public void startThread() {
		currentThread.start();
	}

	/**
	 * The stop flag is set so that the task exits cooperatively once its current pass ends, and
	 * interrupt wakes any blocking wait. A thread that does not stop is left to ThreadMonitor, which
	 * restarts the client.
	 */
	public void stopThread() {
		cThread.setNotifyStop(true);
		currentThread.interrupt();

	}
}
