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
	 * The stop flag is set first so that the task can exit cooperatively; interrupt wakes any
	 * blocking wait, and Thread.stop forces termination as a last step.
	 */
	public void stopThread() {
		cThread.setNotifyStop(true);
		currentThread.interrupt();
		currentThread.stop();

	}
}
