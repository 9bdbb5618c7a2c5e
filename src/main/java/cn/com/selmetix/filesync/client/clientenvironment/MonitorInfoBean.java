package cn.com.selmetix.filesync.client.clientenvironment;

import java.util.ArrayList;
import java.util.List;

import cn.com.selmetix.filesync.client.enums.DBTypes;

/**
 * What the environment check found: memory figures in MB, disk lines, the OS name, the CPU usage
 * and the result of a database connection test.
 */
public class MonitorInfoBean {
	private long totalMemorySize;

	private long freePhysicalMemorySize;

	private long usedMemory;

	private long usedBufferMemory;

	private long freeBufferMemory;

	private String osName;

	private double cpuRatio;

	/**
	 * Starts as an empty list, so getDiskInfo returns null only after setDiskInfo(null).
	 */
	private List<String> diskInfo = new ArrayList<String>();

	/**
	 * Item 0 is the connection state, then one line each for host, port, user, database name,
	 * version and database type.
	 */
	private List<String> dbConnect = new ArrayList<String>();

	public long getTotalMemorySize() {
		return totalMemorySize;
	}

	public void setTotalMemorySize(long totalMemorySize) {
		this.totalMemorySize = totalMemorySize;
	}

	public long getFreePhysicalMemorySize() {
		return freePhysicalMemorySize;
	}

	public void setFreePhysicalMemorySize(long freePhysicalMemorySize) {
		this.freePhysicalMemorySize = freePhysicalMemorySize;
	}

	public long getUsedMemory() {
		return usedMemory;
	}

	public void setUsedMemory(long usedMemory) {
		this.usedMemory = usedMemory;
	}

	public long getUsedBufferMemory() {
		return usedBufferMemory;
	}

	public void setUsedBufferMemory(long usedBufferMemory) {
		this.usedBufferMemory = usedBufferMemory;
	}

	public long getFreeBufferMemory() {
		return freeBufferMemory;
	}

	public void setFreeBufferMemory(long freeBufferMemory) {
		this.freeBufferMemory = freeBufferMemory;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	/**
	 * CPU usage in percent.
	 */
	public double getCpuRatio() {
		return cpuRatio;
	}

	public void setCpuRatio(double cpuRatio) {
		this.cpuRatio = cpuRatio;
	}

	public List<String> getDiskInfo() {
		return diskInfo;
	}

	public void setDiskInfo(List<String> diskInfo) {
		this.diskInfo = diskInfo;
	}

	/**
	 * Records a database connection test. The password is taken to match the test's parameters
	 * but is never kept or shown.
	 */
	public void setDBConnect(String state, String host, String port, String user, String password, String dbname,
			String version, DBTypes type) {
		// A new list replaces the old one, so a list handed out earlier by getDBConnect keeps its
		// old lines.
		List<String> list = new ArrayList<String>();
		// The state goes in as given; every other item carries a label, and a null argument shows
		// as "Host: null" and the like.
		list.add(state);
		list.add("Host: " + host);
		list.add("Port: " + port);
		list.add("User: " + user);
		list.add("Database: " + dbname);
		list.add("Version: " + version);
		// The type is written through its toString.
		list.add("Database type: " + type);
		this.dbConnect = list;
	}

	public List<String> getDBConnect() {
		return dbConnect;
	}
}
