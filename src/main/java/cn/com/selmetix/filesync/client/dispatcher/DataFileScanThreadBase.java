/*
 * Filters scanned data files for conversion and deletes files that are too old or misnamed along
 * the way.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.helper.util.FileUtil;

import java.io.File;
import java.util.Date;

/**
 * 扫描解压后的文件的基类
 *
 */
public abstract class DataFileScanThreadBase extends ThreadBase {

	public DataFileScanThreadBase(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}
	
	/**
	 * 检查文件是否需要转换
	 * @param fileChild
	 * @return
	 */
	protected boolean  checkFile(File fileChild){
		String fileName = fileChild.getName().toLowerCase();
		// Counts whole days since the last modification, truncated: a file modified 2.9 days ago
		// gives 2.
		long deltaDays = (new Date().getTime() - fileChild.lastModified()) / 1000 / 60 / 60 / 24;// 计算文件已经存在天数
		// A file of any type is deleted here only when its age exceeds both the configured keep
		// days and 60.
		if (deltaDays > ServerConfig.getInstance().getKeepBackFileDays()) {
			if (deltaDays > 60) {// 已经超过60天，把文件删除
				FileUtil.deleteFile(fileChild);
				return false;
			}
		}
		// Other files are never candidates; they are deleted past the keep days and 10 days,
		// otherwise left in place.
		if (!fileName.endsWith(".xml.gz")) {//不是xml.gz的文件不需要转换
			if (deltaDays > ServerConfig.getInstance().getKeepBackFileDays()) {
				if(deltaDays > 10){//超过10天则删除
					FileUtil.deleteFile(fileChild);
				}
			}
			return false;
		}
		// The name must split on '#' into exactly three parts, e.g. "3#a#b.xml.gz"; anything else
		// is deleted.
		String[] fileNameArr = fileName.split("#");
		if (fileNameArr.length != 3) {
			FileUtil.deleteFile(fileChild);
			return false;
		}
		return true;
	}
}
