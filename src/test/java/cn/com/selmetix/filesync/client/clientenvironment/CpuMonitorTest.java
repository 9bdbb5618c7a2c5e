package cn.com.selmetix.filesync.client.clientenvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The CPU figure that the settings page's Test shows: on Linux it covers about a second, so it
 * agrees with what /proc/stat counts over the same time.
 */
public class CpuMonitorTest {

	@Test
	public void theFigureCoversAboutASecondAndMatchesProcStat() throws Exception {
		// Skips rather than fails where there is no /proc/stat, since the comparison below only
		// makes sense on Linux.
		assumeTrue(new File("/proc/stat").isFile());
		// one core kept busy, so the figure is neither 0 nor 100
		Thread busy = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					Math.sqrt(System.nanoTime());
				}
			}
		};
		busy.start();
		try {
			long[] before = procStat();
			long start = System.currentTimeMillis();
			double figure = new CpuMonitor().GetCpuInfoBean().getCpuRatio();
			long took = System.currentTimeMillis() - start;
			long[] after = procStat();

			// The figure must span about a second of sampling; 900 ms leaves some room for timer
			// granularity.
			assertTrue("took " + took + " ms", took >= 900);
			// Busy share of the jiffies that passed while the figure was taken. For example, a
			// total rise of 400 with an idle rise of 300 gives 25.
			double used = 100.0 * ((after[0] - before[0]) - (after[1] - before[1])) / (after[0] - before[0]);
			// 15 points of slack, because the two /proc/stat reads do not fall on exactly the
			// instants the monitor samples.
			assertEquals(used, figure, 15);
		} finally {
			busy.interrupt();
			busy.join();
		}
	}

	/** Total and idle jiffies of all CPUs, from the first line of /proc/stat. */
	private static long[] procStat() throws Exception {
		String[] cpu = FileUtils.readLines(new File("/proc/stat"), StandardCharsets.US_ASCII).get(0).trim().split("\\s+");
		long total = 0;
		// Sums fields 1 to 8 after the "cpu" label and stops early on kernels that list fewer.
		for (int i = 1; i <= 8 && i < cpu.length; i++) {
			total += Long.parseLong(cpu[i]);
		}
		// Field 4 is the idle count.
		return new long[] { total, Long.parseLong(cpu[4]) };
	}
}
