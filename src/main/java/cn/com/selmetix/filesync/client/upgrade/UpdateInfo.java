/*
 * Bundles three maps: FileInfo records keyed by string, plus two string-to-string maps. The plain
 * getters and setters store and return the given references without copying, so each getter
 * returns null until its setter is called.
 */
package cn.com.selmetix.filesync.client.upgrade;

import java.util.HashMap;

public class UpdateInfo {
	/**
	 * 更新系统文件
	 */
	HashMap<String, FileInfo> sysfileInfo;
	HashMap<String, String> sysDirCR;
	HashMap<String,String> sysFileDEL;
	
	public HashMap<String, FileInfo> getSysfileInfo() {
		return sysfileInfo;
	}
	public HashMap<String, String> getSysDirCR() {
		return sysDirCR;
	}
	public HashMap<String, String> getSysFileDEL() {
		return sysFileDEL;
	}
	public void setSysfileInfo(HashMap<String, FileInfo> sysfileInfo) {
		this.sysfileInfo = sysfileInfo;
	}
	public void setSysDirCR(HashMap<String, String> sysDirCR) {
		this.sysDirCR = sysDirCR;
	}
	public void setSysFileDEL(HashMap<String, String> sysFileDEL) {
		this.sysFileDEL = sysFileDEL;
	}
	
	
}
