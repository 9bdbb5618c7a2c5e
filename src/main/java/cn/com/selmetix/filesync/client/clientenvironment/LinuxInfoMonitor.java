/*
 * Computes CPU, memory and disk usage percentages on Linux by running top, free and df and parsing
 * their text output. Each method starts its own process, reads its standard output line by line,
 * and picks fields by counting non-empty tokens. Unlike the monitor classes, it returns bare
 * doubles rather than a MonitorInfoBean. A field that fails to parse is skipped, leaving that
 * figure at zero.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class LinuxInfoMonitor {

	// cpu使用率
	public double getCpuUsage() throws Exception {
		// Overwritten by each matching CPU line, so the last frame's figure is the one returned.
		double cpuUsed = 0;
		int row = 0;
		Runtime rt = Runtime.getRuntime();
		// Batch mode with two frames one second apart: the first covers only top's own start, so
		// the figure kept is the last frame's, taken over that second.
		Process p = rt.exec("top -b -n 2 -d 1");
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = null;
			String[] strArray = null;
			while ((str = in.readLine()) != null) {
				int m = 0;
				// Matches both the older "%id" layout and the newer " id," layout of top's CPU
				// line.
				if (str.indexOf("%id") != -1 || str.indexOf(" id,") != -1) {
					row++;
					// The CPU line is comma-separated; the 4th non-empty field is the idle figure,
					// e.g. "95.0%id" (or "95.0 id" in newer top) gives 5.0 used.
					strArray = str.split(",");
					for (String tmp : strArray) {
						if (tmp.trim().length() == 0)
							continue;
						else
							++m;
						if (m == 4) {
							try{
								// 去掉末尾的"%id"
								String subTmp = tmp.trim().substring(0, tmp.trim()
										.length() - 3);
								cpuUsed = 100 - Double
										.parseDouble(subTmp);
							}catch(NumberFormatException e){
								
							}

						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			in.close();
		}
		return cpuUsed;

	}

	// 内存使用率
	public double getMemUsage() throws Exception {
		double memTotal = 0;
		double memBufferUsed = 0;// buffer使用内存
		Runtime rt = Runtime.getRuntime();
		Process p = rt.exec("free");
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = null;
			String[] strArray = null;
			int i;
			// 跳过表头
			for (i = 0; i < 1; i++) {
				str = in.readLine();
			}
			while ((str = in.readLine()) != null) {
				int m = 0;
				// The older "-/+ buffers/cache:" line has used memory without buffers and cache as
				// its third token, e.g. "-/+ buffers/cache: 812000 3188000" gives 812000.
				if (str.indexOf("-/+ buffers/cache:") != -1) {
					strArray = str.split(" ");
					for (String tmp : strArray) {
						if (tmp.trim().length() == 0)
							continue;
						else
							++m;
						if (m == 3) {
							try{
								memBufferUsed = Double.parseDouble(tmp);
							}catch(NumberFormatException e){
							}
						}
					}

				} else if (str.indexOf("Mem:") != -1) {
					strArray = str.split(" ");
					for (String tmp : strArray) {
						if (tmp.trim().length() == 0)
							continue;
						else
							++m;
						if (m == 2) {
							try{
								memTotal = Double.parseDouble(tmp);
							}catch(NumberFormatException e){
							}
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			in.close();
		}
		// Both values come from free in the same unit, so it cancels: 812000 / 4000000 * 100 =
		// 20.3.
		return (memBufferUsed / memTotal) * 100;
	}

	// 硬盘使用率
	public double getDeskUsage() throws Exception {
		// Here both sums are kept in megabytes, unlike DiskMonitor's gigabytes.
		double usedDisk = 0;
		double totalDisk = 0;
		Runtime rt = Runtime.getRuntime();
		Process p = rt.exec("df -hl /home");
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str = null;
			String[] strArray = null;
			while ((str = in.readLine()) != null) {
				int m = 0;

				strArray = str.split(" ");
				for (String tmp : strArray) {
					if (tmp.trim().length() == 0)
						continue;
					else
						++m;
					
					// Scaled to megabytes: "50G" adds 51200, "1.5T" adds 1572864, "512M" adds 512.
					if (tmp.indexOf("G") != -1) {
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
					
					if (tmp.indexOf("T") != -1) {
						if (m == 2) {
							if (!tmp.equals("") && !tmp.equals("0"))
								totalDisk += Double.parseDouble(tmp.substring(
										0, tmp.length() - 1)) * 1024 * 1024;
						}
						if (m == 3) {
							if (!tmp.equals("none") && !tmp.equals("0"))
								usedDisk += Double.parseDouble(tmp.substring(0,
										tmp.length() - 1)) * 1024 * 1024;
						}

					}

					if (tmp.indexOf("M") != -1) {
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

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			in.close();
		}
		// The ratio does not depend on the unit: 12288 used of 51200 total gives 24.0.
		return (usedDisk / totalDisk) * 100;

	}

}
