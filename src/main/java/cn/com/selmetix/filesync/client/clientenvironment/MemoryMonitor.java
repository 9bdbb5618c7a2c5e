/*
 * Builds a MonitorInfoBean of physical memory figures in megabytes from the JVM's operating system
 * MXBean, and adds buffer-adjusted used and free figures from the free command outside Windows.
 * GetMemoryInfoBean calls getMemUsage only when the OS name does not start with "windows"; on
 * Windows both buffer fields stay zero. getMemUsage returns an array whose slot 0 is total and
 * slot 1 is used memory, converted from free's kilobytes to megabytes.
 */
package cn.com.selmetix.filesync.client.clientenvironment;

import cn.com.selmetix.filesync.helper.util.Common;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

/**
 * 检查内存使用情况 <br>
 *
 */

public class MemoryMonitor implements GetMemoryInfoInt {
	private static final Logger logger = Logger.getLogger(MemoryMonitor.class);

	@Override
	public MonitorInfoBean GetMemoryInfoBean() throws Exception {
		int kb = 1024;
		// 总的物理内存
		long totalMemorySize = 0;
		// 剩余的物理内存
		long freePhysicalMemorySize = 0;
		// 已使用的物理内存
		long usedMemory = 0;
		long memoryLinuxBufferUsed = 0;
		long memoryLinuxBufferFree = 0;
		// The cast to the com.sun.management subtype gives access to the physical memory size
		// methods.
		OperatingSystemMXBean osmxb = (OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		String osName = System.getProperty("os.name");

		// Bytes to megabytes by two integer divisions: 8,589,934,592 gives 8192.
		totalMemorySize = osmxb.getTotalPhysicalMemorySize() / kb / kb;
		freePhysicalMemorySize = osmxb.getFreePhysicalMemorySize() / kb / kb;
		// Used is taken from the raw byte difference before dividing, so it is truncated only
		// once.
		usedMemory = (osmxb.getTotalPhysicalMemorySize() - osmxb
				.getFreePhysicalMemorySize())
				/ kb / kb;

		if (!osName.toLowerCase().startsWith("windows")) {
			long[] memoryLinux = getMemUsage();
			memoryLinuxBufferUsed = memoryLinux[1];
			// Free buffer memory is total minus used, e.g. 7812 - 2100 = 5712.
			memoryLinuxBufferFree = memoryLinux[0] - memoryLinux[1];
		}

		MonitorInfoBean infoBean = new MonitorInfoBean();
		infoBean.setFreePhysicalMemorySize(freePhysicalMemorySize);
		infoBean.setOsName(osName);
		infoBean.setTotalMemorySize(totalMemorySize);
		infoBean.setUsedMemory(usedMemory);
		infoBean.setUsedBufferMemory(memoryLinuxBufferUsed);
		infoBean.setFreeBufferMemory(memoryLinuxBufferFree);

		return infoBean;
	}

	// 内存使用情况
	public long[] getMemUsage() throws Exception {
		// Only slots 0 and 1 are filled; slot 2 stays zero.
		long[] rtrnData = new long[3];
		long memTotal = 0;
		long memBufferUsed = 0;// buffer使用内存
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
				// The older layout's third token is used memory without buffers and cache, the
				// same as in LinuxInfoMonitor.getMemUsage.
				if (str.indexOf("-/+ buffers/cache:") != -1) {
					strArray = str.split(" ");
					for (String tmp : strArray) {
						if (tmp.trim().length() == 0)
							continue;
						else
							++m;
						if (m == 3) {
							try{
								memBufferUsed = Long.parseLong(tmp);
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
						// The Mem: line's second token is total memory in kilobytes.
						if (m == 2) {
							try{
								memTotal = Long.parseLong(tmp);
							}catch(NumberFormatException e){
							}
						} else if (m == 3) {
							// Newer free prints no "-/+ buffers/cache" line; its Mem: "used" already
							// leaves buffers and cache out. The older line, read after this, overrides it.
							try{
								memBufferUsed = Long.parseLong(tmp);
							}catch(NumberFormatException e){
							}
						}
					}

				}
			}
		} catch (Exception e) {
			logger.error("获取内存使用情况出错："+Common.getExceptionMsg(e));
		}finally{
			in.close();
		}
		// Kilobytes to megabytes by integer division: 8,000,000 gives 7812.
		rtrnData[0] = memTotal / 1024;
		rtrnData[1] = memBufferUsed / 1024;

		return rtrnData;
	}
}
