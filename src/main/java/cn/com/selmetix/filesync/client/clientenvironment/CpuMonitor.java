package cn.com.selmetix.filesync.client.clientenvironment;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

/**
 * 检查CPU使用情况 <br>
 * On Linux the ratio is read from top (LinuxInfoMonitor); elsewhere the JVM's system CPU load is
 * sampled over one second.
 */
public class CpuMonitor implements GetCpuInfoInt {
	private static final Logger logger = Logger.getLogger(CpuMonitor.class);

	@Override
	public MonitorInfoBean GetCpuInfoBean() throws Exception {
		String osName = System.getProperty("os.name");
		double cpuRatio;
		// Lower-casing first lets "Linux" and "linux" both take the top-based reading.
		if (osName.toLowerCase().startsWith("linux")) {
			cpuRatio = new LinuxInfoMonitor().getCpuUsage();
		} else {
			cpuRatio = getSystemCpuLoad();
		}
		// 保留两位小数
		cpuRatio = Math.round(cpuRatio * 100) / 100.0;
		logger.info("CPU使用率：" + cpuRatio + "%");

		MonitorInfoBean infoBean = new MonitorInfoBean();
		infoBean.setOsName(osName);
		infoBean.setCpuRatio(cpuRatio);
		return infoBean;
	}

	/**
	 * System CPU load in percent. The first reading of the bean may be 0 or negative, so the load is
	 * read again after one second.
	 */
	@SuppressWarnings("deprecation")
	private double getSystemCpuLoad() throws InterruptedException {
		OperatingSystemMXBean osmxb = (OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		osmxb.getSystemCpuLoad();
		// The caller is blocked for this one second.
		Thread.sleep(1000);
		double load = osmxb.getSystemCpuLoad();
		// A negative load after the wait is reported as 0 rather than passed on.
		if (load < 0)
			return 0;
		// The bean gives a fraction from 0.0 to 1.0, so 0.375 becomes 37.5 percent.
		return load * 100;
	}
}
