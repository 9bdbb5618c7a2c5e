/*
 * Reports disk sizes and usage as localized text lines placed in a MonitorInfoBean.
 * GetDiskInfoBean first records in the static diskNumber the drive letter holding the file data
 * directory, then calls getDisk on Windows or getLinuxDiskInfo elsewhere. getDisk reads that
 * static field to tag the matching drive, so it gives a tag only after diskNumber has been set.
 * getLinuxDiskInfo parses df output for /home into gigabyte totals and a usage percentage.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 检查硬盘使用情况
 */

public class DiskMonitor implements GetDiskInfoInt {
	private static final Logger logger = Logger.getLogger(DiskMonitor.class);
	/**
	 * Drive letter of the data directory; static, so it is shared across instances and read by the
	 * static getDisk.
	 */
	private static char diskNumber;

	@Override
	public MonitorInfoBean GetDiskInfoBean() throws Exception {
		logger.info("开始检测硬盘使用情况！");
		File directory = new File(".");
		String dataFileAddr = AppConfig.getInstance().getFileDataDir();
		// A path like "D:\data" has ':' at index 1, giving 'D'; otherwise the first character of
		// the canonical working directory is used, e.g. 'C' for "C:\app", or '/' on Linux.
		if (dataFileAddr.startsWith(":", 1)) {
			diskNumber = dataFileAddr.charAt(0);
		} else {
			diskNumber = directory.getCanonicalPath().charAt(0);
		}
		List<String> diskInfoList = new ArrayList<String>();
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().startsWith("windows")) {
			diskInfoList = getDisk();
		} else {
			diskInfoList = getLinuxDiskInfo();
		}

		MonitorInfoBean infoBean = new MonitorInfoBean();
		infoBean.setDiskInfo(diskInfoList);
		return infoBean;
	}

	/**
	 * 获取硬盘信息(只限于window系统)
	 */
	public static List<String> getDisk() {
		List<String> list = new ArrayList<String>();
		// Probes every drive letter A to Z; only roots that exist produce lines.
		for (char c = 'A'; c <= 'Z'; c++) {
			String dirName = c + ":/";
			File win = new File(dirName);
			if (win.exists()) {
				// Whole gigabytes, truncated: 500,107,862,016 bytes gives 465.
				long total = win.getTotalSpace() / 1024 / 1024 / 1024;
				long free = win.getFreeSpace() / 1024 / 1024 / 1024;
				// With total 465 and free 93: (1 - 0.2) * 100 = 80.0, reported as 80.
				Double usedPercent = (1 - free * 1.0 / total) * 100;

				String recentDisk = "";
				if (c == diskNumber)
					recentDisk = Messages.getString("DiskMonitor_download_disk");

				// Each drive's line begins with a newline so drives print on separate lines.
				String str = "\n"
						+ String.format(Messages.getString("DiskMonitor_disk_info"),c,recentDisk,Long.toString(total), Long.toString(free));
				list.add(str);

				String str1 = String.format(Messages.getString("DiskMonitor_disk_use"), Integer.toString(usedPercent.intValue()));
				list.add(str1);

			}
		}
		return list;
	}

	/**
	 * 获取linux硬盘使用情况
	 */
	public List<String> getLinuxDiskInfo() throws Exception {
		// Both sums are kept in gigabytes.
		double usedDisk = 0;
		double totalDisk = 0;
		Runtime rt = Runtime.getRuntime();
		Process p = rt.exec("df -hl /home");
		List<String> resultDiskList = new ArrayList<String>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = null;
			String[] strArray = null;
			while ((str = in.readLine()) != null) {
				int m = 0;

				// Splitting on single spaces leaves empty pieces, which are skipped, so m counts
				// real columns: 1 filesystem, 2 size, 3 used. The header words "Size" and "Used"
				// contain no G, T or M and add nothing.
				strArray = str.split(" ");
				for (String tmp : strArray) {
					if (tmp.trim().length() == 0)
						continue;
					else
						++m;

					// The unit letter is cut off and scaled to gigabytes: "50G" adds 50, "1.5T"
					// adds 1536, "512M" adds 0.5.
					if (tmp.indexOf("G") != -1) {
						if (m == 2) {
							if (!tmp.equals("") && !tmp.equals("0"))
								totalDisk += Double.parseDouble(tmp.substring(
										0, tmp.length() - 1));
						}
						if (m == 3) {
							if (!tmp.equals("none") && !tmp.equals("0"))
								usedDisk += Double.parseDouble(tmp.substring(0,
										tmp.length() - 1));
						}

					}

					if (tmp.indexOf("T") != -1) {
						if (m == 2) {
							if (!tmp.equals("") && !tmp.equals("0"))
								totalDisk += Double.parseDouble(tmp.substring(
										0, tmp.length() - 1)) * 1024;
						}
						if (m == 3) {
							if (!tmp.equals("none") && !tmp.equals("0"))
								usedDisk += Double.parseDouble(tmp.substring(0,
										tmp.length() - 1)) * 1024;
						}

					}

					if (tmp.indexOf("M") != -1) {
						if (m == 2) {
							if (!tmp.equals("") && !tmp.equals("0"))
								totalDisk += Double.parseDouble(tmp.substring(
										0, tmp.length() - 1)) / 1024;
						}
						if (m == 3) {
							if (!tmp.equals("none") && !tmp.equals("0"))
								usedDisk += Double.parseDouble(tmp.substring(0,
										tmp.length() - 1)) / 1024;
						}

					}

				}
			}

		} catch (Exception e) {
			logger.error("检测硬盘使用情况出错："+Common.getExceptionMsg(e));
		}finally{
			in.close();
		}
		// With 12 used of 50 total: 12 / 50 * 100 = 24.0, shown as 24.
		Double usedPercent = (usedDisk * 1.0 / totalDisk) * 100;

		String totalDiskString = String.format(Messages.getString("DiskMonitor_disk_total_linux"), Double.toString(totalDisk));

		// Free is derived as total minus used, not read from df's available column.
		double freeDisk = totalDisk - usedDisk;
		String freeDiskString = String
				.format(Messages.getString("DiskMonitor_disk_free_linux"), Double.toString(freeDisk));

		String usedPersent = String.format(Messages.getString("DiskMonitor_disk_use"),
				Integer.toString(usedPercent.intValue()));
		resultDiskList.add(totalDiskString);
		resultDiskList.add(freeDiskString);
		resultDiskList.add(usedPersent);

		return resultDiskList;

	}

}
