package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.testsupport.TestEnv;

/** ThreadMonitor stops a worker that no longer refreshes within its timeout and starts it again. */
public class ThreadMonitorTest {
	/** Hangs without refreshing on its first run, works normally after a restart. */
	static class HangingWorker extends ThreadBase {
		final AtomicInteger starts = new AtomicInteger();
		final AtomicInteger passes = new AtomicInteger();
		volatile boolean hungPassFinished;

		HangingWorker() {
			super("hanging worker", 2);
		}

		@Override
		protected void runBeforeInner() {
			starts.incrementAndGet();
		}

		@Override
		protected void runInner() {
			if (starts.get() == 1) {
				Common.sleep(60 * 60 * 1000);
				hungPassFinished = true;
			}
			passes.incrementAndGet();
			innerSleep(500);
		}
	}

	@Test
	public void restartsAWorkerThatStoppedRefreshing() throws Exception {
		final HangingWorker worker = new HangingWorker();
		ThreadMonitor.getInstance().StartThread(worker);
		assertTrue(TestEnv.waitFor(() -> System.currentTimeMillis() - worker.getLastActiveTime().getTime() > 2500, 5000));

		Thread monitor = new Thread(() -> ThreadMonitor.getInstance().start());
		monitor.setDaemon(true);
		monitor.start();

		assertTrue(TestEnv.waitFor(() -> worker.starts.get() == 2 && worker.passes.get() > 1, 10000));
		assertEquals(2, worker.starts.get());
		// the stop request lets the pass it wakes run to its end
		assertTrue(worker.hungPassFinished);
		ThreadMonitor.getInstance().notifyQuit();
	}
}
