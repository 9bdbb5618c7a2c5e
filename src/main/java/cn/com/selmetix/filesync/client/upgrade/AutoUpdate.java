/*
 * Downloads, verifies and stages client upgrade files, then restarts the client or hands off to
 * FileCopy. update() fetches the server manifest, compares its MD5 with the saved version.xml, and
 * picks the entries whose local file is missing or differs. It downloads each one as Base64 .bz2
 * data, decompresses it under the update DATA folder, checks its MD5 and records it through
 * UpdateXML. run() drives this from a running client, main() runs it as a standalone step before
 * FileCopy, and runDownOnly() reads the manifest from the upgrade directory instead of the server.
 * The static curXML and curXML_MD5 are shared by these paths, and init() must run first because it
 * is what sets the logger.
 */
package cn.com.selmetix.filesync.client.upgrade;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.client.config.ProxyInfo;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.mail.MailSender;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.ClassLoaderUtil;
import cn.com.selmetix.filesync.client.util.FileOperator;
import cn.com.selmetix.filesync.client.util.RunningTest;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.BZip2;
import cn.com.selmetix.filesync.helper.util.Base64;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class AutoUpdate {
	//解压失败时最多尝试5次
	final int retry = 5;
	
	/**
	 * Local staging folders: DATA holds downloaded and extracted files, and INFO holds the saved
	 * version.xml whose MD5 is the baseline for later checks.
	 */
	static final String updatedata = Common.getLocalPath("WIND/UPDATE/DATA");
	static final String updateInfo = Common.getLocalPath("WIND/UPDATE/INFO");
	static final String curVersionFile = "version.xml";
	static final String copyFile = "copylist.xml";
	/**
	 * Manifest text most recently read by getFileUpdateMap or getDownOnlyFileUpdateMap; update()
	 * writes it to version.xml only after a fully successful run.
	 */
	static String curXML = null;

	HashMap<String, String> bz2md5 = new HashMap<String, String>();
	HashMap<String, String> filemd5 = new HashMap<String, String>();

	UpdateXML updatexml = new UpdateXML();

	/**
	 * Optional heartbeat called once per downloaded entry; it stays null when started from main().
	 */
	IRefreshTime refreshMethod = null;

	/**
	 * Null until init() runs, so every logging path depends on init() being called first.
	 */
	private static Logger logger = null;

	/**
	 * MD5 of the saved version.xml, or "" when that file is absent; the empty value marks a first
	 * run.
	 */
	static String curXML_MD5;

	private static void init() {
		logger = Logger.getLogger(AutoUpdate.class);
		File file = new File(updateInfo + File.separator + curVersionFile);
		if (file.exists()) {
			curXML_MD5 = FileOperator.getFileMD5(file);
		} else {
			curXML_MD5 = "";
		}
	}

	/**
	 * 设置刷新时间的接口
	 * 
	 * @param refreshMethod
	 */
	public void setRefreshMethod(IRefreshTime refreshMethod) {
		this.refreshMethod = refreshMethod;
	}

	/**
	 * Returns true only when at least one file was downloaded, extracted and verified, which is
	 * the signal run() uses to restart.
	 */
	private boolean update() throws Exception {

		OpTResult<Boolean> upgradeResult = DataDownloader.instance.getUpgradeInfo();

		if (!upgradeResult.IsSuccess()) {
			logger.error("获取客户端自动升级信息失败:" + upgradeResult.getErrorInfo());
			return false;
		}
		// First run: the server manifest is only saved as the baseline and nothing is updated,
		// even when the server reports an upgrade; this check comes before the upgrade flag is
		// read.
		if (curXML_MD5.equalsIgnoreCase("")) {
			OpTResult<String> xmlResult = DataDownloader.instance.getUpgradeVersionFile();

			if (!xmlResult.isSuccess()) {
				logger.error("获取服务器端文件清单失败");
				logger.error("获取服务器端文件清单失败:" + xmlResult.getErrorInfo());
			} else {
				File newFile = new File(updateInfo + File.separator + curVersionFile);
				FileUtil.createDirectory(newFile.getParent());
				FileOutputStream fos = new FileOutputStream(newFile, false);
				fos.write(xmlResult.getResult().getBytes());
				fos.close();
				curXML_MD5 = FileOperator.getFileMD5(newFile);
			}

			return false;
		}

		// The Boolean result is the server's answer to whether this client should upgrade.
		if (!upgradeResult.getResult()) {
			logger.info("客户端无需自动更新");
			return false;
		}

		HashMap<String, FileInfo> filter = getFileUpdateMap();
		if (filter.size() == 0) {
			logger.info("没有需要更新的文件列表");
			return false;
		}

		logger.info("需要更新的列表大小为：" + filter.size());

		HashMap<String, String> filelist = new HashMap<String, String>();

		boolean allUpdated = true;
		for (String key : filter.keySet()) {
			if (refreshMethod != null) {// AutoUpdate.main runs without a thread to refresh
				refreshMethod.refreshLastActiveTime();// 刷新最后活动时间
			}
			String bz2file = updatedata + File.separator + key;
			// Keys must contain ".bz2"; the text before its first case-insensitive occurrence
			// becomes the local relative path, e.g. "lib/App.JAR.BZ2" gives "lib/App.JAR".
			String fileKey = Common.getLocalPath(key.substring(0,
					key.toLowerCase().indexOf(".bz2")));
			String fullKey = File.separator + "FilesyncClient"
					+ File.separator + key;
			// Both the archive and its extracted target must resolve inside DATA; a key with "../"
			// that escapes the folder is logged and skipped.
			if (!isWithinDir(updatedata, new File(bz2file))
					|| !isWithinDir(updatedata, new File(updatedata + File.separator + fileKey))) {
				logger.error("文件路径超出更新目录：" + key);
				continue;
			}
			File newFile = new File(bz2file);
			FileUtil.createDirectory(newFile.getParent());
			FileOutputStream fos = new FileOutputStream(newFile);
			try {				
				OpTResult<String> newByte = DataDownloader.instance.getUpgradeFile(fullKey);
				// On a failed download only the error is logged, and the empty archive still goes
				// through decompression and the MD5 check, which then decide the entry's outcome.
				if(newByte.isSuccess()){
					fos.write(Base64.decode(newByte.getResult()));
				}else{
					logger.error(newByte.getErrorInfo());
				}
				fos.close();
				File file = new File(updatedata + File.separator + fileKey);

				//解压文件
				if (!bzip2Unarchive(bz2file, file.getParent(), file.getName())) {
					logger.error("解压失败" + bz2file);
					throw new IOException("解压失败" + bz2file);
				}
				// The extracted file must match the manifest MD5; a mismatch deletes it so no
				// unverified file stays staged.
				String expectedMd5 = filter.get(key).getMd5();
				if (!FileOperator.getFileMD5(file).equalsIgnoreCase(expectedMd5)) {
					FileOperator.delete(file);
					logger.error("文件MD5校验失败" + file.getPath());
					throw new IOException("文件MD5校验失败" + file.getPath());
				}
				// Maps the extracted path to its relative key for UpdateXML.saveFileList.
				filelist.put(file.getPath(), fileKey);
			} catch (Exception e) {
				allUpdated = false;
				logger.error("解压失败" + Common.getExceptionMsg(e), e);
			} finally {
				fos.close();
			}
		}

		if (filelist.size() > 0) {
			updatexml.saveFileList(filelist);

			// version.xml is replaced only when no entry threw, so after a partial run the old MD5
			// still differs from the server's and the next call retries.
			if (curXML != null && allUpdated) {
				FileOperator.createFile(curXML.getBytes("UTF-8"), updateInfo
						+ File.separator + curVersionFile);
			}

			return true;
		}
		logger.info("客户端没有需要更新的文件！");
		return false;
	}

	/**
	 * Offline variant that reads the manifest from a local file and only records the files
	 * expected under the upgrade directory's DATA folder, without downloading or decompressing.
	 */
	private boolean downOnlyUpdate(String fileName) throws Exception {
		try {
			HashMap<String, FileInfo> filter = getDownOnlyFileUpdateMap(fileName);
			if (filter.size() == 0) {
				logger.info("没有需要更新的文件列表");
				return false;
			}
			logger.info("需要更新的列表大小为：" + filter.size());

			HashMap<String, String> filelist = new HashMap<String, String>();
			String updatedataDownOnly = AppConfig.getInstance().getUpGradeDir()
					+ File.separator + "DATA";
			for (String key : filter.keySet()) {
				String fileKey = Common.getLocalPath(key.substring(0,
						key.toLowerCase().indexOf(".bz2")));
				File file = new File(updatedataDownOnly
						+ File.separator
						+ Common.getLocalPath(key.substring(0,
								key.toLowerCase().indexOf(".bz2"))));
				if (!isWithinDir(updatedataDownOnly, file)) {
					logger.error("文件路径超出更新目录：" + key);
					continue;
				}
				// Orientation is the reverse of update(): relative key to full path.
				filelist.put(fileKey, file.getPath());
			}
			if (updatexml.saveFileXmlList(filelist)) {
				return true;
			}
		} catch (Exception e) {
			logger.error(Common.getExceptionMsg(e));
			return false;
		}
		return false;
	}

	/**
	 * Returns null for null or empty text; type 1 selects the BZ2 view and any other value the
	 * plain file view.
	 */
	private UpdateInfo getFileListXML(String xml, int type) throws Exception {
		if (xml == null || xml.length() == 0)
			return null;
		if (type == 1) {
			return updatexml.getBZ2FileUpdateInfo(xml);
		}
		return updatexml.getFileUpdateInfo(xml);
	}

	private HashMap<String, FileInfo> getFileUpdateMap() throws Exception {
		logger.info("test");
		OpTResult<String> xmlResult = DataDownloader.instance.getUpgradeVersionFile();
		if(!xmlResult.isSuccess()){
			logger.error("获取服务器端文件清单失败");
			return new HashMap<String,FileInfo>();
		}

		// Hashing the manifest's UTF-8 bytes makes the result comparable to the MD5 of the saved
		// version.xml; equal hashes mean no new version.
		String serverXML_MD5 = FileOperator.getFileMD5(xmlResult.getResult().getBytes("UTF8") );
		if (serverXML_MD5.equalsIgnoreCase(curXML_MD5)) {
			logger.info("没有找到新版本信息");
			return new HashMap<String,FileInfo>();
		}
		// Kept so update() can later write it as the new version.xml.
		curXML = xmlResult.getResult();
		UpdateInfo upInfo = getFileListXML(curXML, 0);
		HashMap<String, FileInfo> fileMap = upInfo.getSysfileInfo();
		HashMap<String, FileInfo> map = new HashMap<String, FileInfo>();
		for (String key : fileMap.keySet()) {
			File file = new File(Common.getLocalPath(key.substring(0,
					key.toLowerCase().indexOf(".bz2"))));
			FileInfo fileInfo = fileMap.get(key);
			long size = fileInfo.getSize();
			String md5_new = fileInfo.getMd5();
			String md5_old = FileOperator.getFileMD5(Common.getLocalPath(key.substring(0, key
					.toLowerCase().indexOf(".bz2"))));
			// An entry is chosen when the local file is missing, its size differs from the
			// manifest, or its MD5 differs.
			if (file.exists() && file.length() == size) {
				if (!md5_old.equalsIgnoreCase(md5_new)) {
					map.put(key, fileInfo);
				}

			} else {
				map.put(key, fileInfo);
			}
		}
		return map;
	}

	private HashMap<String, FileInfo> getDownOnlyFileUpdateMap(String fileName) throws Exception {
		File xmlFile = new File(fileName);
		curXML = FileUtil.readTxtContent(xmlFile);
		UpdateInfo upInfo = getFileListXML(curXML, 0);
		HashMap<String, FileInfo> fileMap = upInfo.getSysfileInfo();
		HashMap<String, FileInfo> map = new HashMap<String, FileInfo>();
		for (String key : fileMap.keySet()) {
			File file = new File(Common.getLocalPath(key.substring(0,
					key.toLowerCase().indexOf(".bz2"))));
			FileInfo fileInfo = fileMap.get(key);
			long size = fileInfo.getSize();
			String md5_new = fileInfo.getMd5();

			// Here the local MD5 is computed only when the file exists and its size already
			// matches.
			if (file.exists() && file.length() == size) {
				String md5_old = FileOperator.getFileMD5(Common.getLocalPath(key.substring(0,
						key.toLowerCase().indexOf(".bz2"))));
				if (!md5_old.equalsIgnoreCase(md5_new)) {
					map.put(key, fileInfo);
				}

			} else {
				map.put(key, fileInfo);
			}
		}
		return map;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first; the trailing
	 * separator keeps a sibling such as "/u/DATA2" from passing as inside "/u/DATA".
	 */
	private static boolean isWithinDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Tries up to retry (5) times and logs each failure; it returns false only after every attempt
	 * has thrown.
	 */
	private boolean bzip2Unarchive(String filepath, String outdir, String outfileName) throws Exception {
		for (int i = 0; i < retry; i++) {
			try {
				File output = new File(outdir);
				if (!output.exists()) {
					output.mkdirs();
				}
				File outfile = new File(outdir + File.separator + outfileName);
				File bz2file = new File(filepath);
				BZip2.bzip2Unarchive(bz2file, outfile);
				// The archive is deleted only after a successful decompression, so failed attempts
				// can reuse it.
				FileOperator.delete(bz2file);
				return true;
			} catch (Exception e) {
				logger.error("解压文件 " + filepath + " 失败：" + Common.getExceptionMsg(e));
			}
		}
		return false;
	}

	/**
	 * Any failed startup step logs its error, waits five seconds and ends the process with status
	 * 0.
	 */
	private static void checkResult(OpResult result) {
		if (!result.IsSuccess()) {
			logger.error(result.getErrorInfo());
			System.out.println("exits in 5 seconds");
			Common.sleep(5000L);
			System.exit(0);
		}
	}

	public static void main(String args[]) {
		loadClass();

		// Must run before checkResult, because logging needs the logger that init() assigns.
		init();

		// Configuration singletons start in this order, and the first failure ends the process.
		checkResult(WebServer.startInstance());
		checkResult(WebServerEx.startInstance());
		checkResult(AppConfig.startInstance());
		checkResult(ServerConfig.startInstance());
		checkResult(LoginCRMInfo.startInstance());
		checkResult(MailConfig.startInstance());
		checkResult(ProxyInfo.startInstance());
		checkResult(DBConfigInfo.startInstance());
		if (!ServerConfig.getInstance().getIsAutoUpgrade()) {
			logger.info("未开启自动升级！");
			return;
		}

		// Updating is refused while the client is running.
		if (RunningTest.isRunning()) {
			logger.error("客户端程序正在运行，无法进行更新");
			System.exit(0);
		}

		try {
			// No argument: download then copy, or only copyFileDown in Data2DbOnly mode.
			if (args.length == 0) {
				logger.info("开始执行更新客户端程序！");
				if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
					new AutoUpdate().update();
					new FileCopy().copyFile();
				} else {
					new FileCopy().copyFileDown();
				}
			} else if (args.length == 1) {
				// "copy" itself has four characters and lands here; the next branch catches it
				// padded with spaces, such as " copy ".
				if (args[0] == null || args[0].length() <= 4) {
					logger.info("开始执行更新（复制）客户端程序！");
					if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
						new FileCopy().copyFile();
					} else {
						new FileCopy().copyFileDown();
					}
				} else if (args[0].trim().equalsIgnoreCase("copy")) {
					logger.info("开始执行更新（复制）客户端程序！");
					if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
						new FileCopy().copyFile();
					} else {
						new FileCopy().copyFileDown();
					}
				} else if (args[0].toLowerCase().startsWith("http://")) {
					logger.info("开始从指定URL更新客户端程序！");
					if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
						new AutoUpdate().update();
						new FileCopy().copyFile();
					} else {
						new FileCopy().copyFileDown();
					}
				}
			}
		} catch (Exception e) {
			logger.error("更新客户端程序失败:" + Common.getExceptionMsg(e), e);
		}
	}

	/**
	 * Failures while loading classes are ignored so startup continues.
	 */
	private static void loadClass() {
		try {
			ClassLoaderUtil.loadFileSyncClasses();
		} catch (Exception e) {
		}
	}

	/**
	 * 检查并下载升级文件，下载完成或线程数超过200时重启客户端，最后清理过期的备份文件
	 */
	public void run() {
		// init() runs on every call so curXML_MD5 reflects the version.xml currently on disk.
		try {
			init();
			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			// Sampled before update() so the thread check uses the count taken at the start.
			int threadCount = threadMXBean.getThreadCount();			
			if (update()) {
				logger.info("当前客户端更新下载完成，即将关闭，等待重启！");
				MailSender mailSender = new MailSender(Messages
						.getString("Mail.title"));
				String body = Messages
						.getString("AutoUpdate.upgraded.restart");
				try {
					mailSender.send(Messages
							.getString("AutoUpdate.upgraded.shutdown.title"),
							body);
				} catch (Exception e) {
					logger.error("邮件发送失败："
							+ Common.getExceptionMsg(e), e);
				}
				// The daemon/Update flag file is created if absent before the restart is
				// requested.
				try {
					//在日常更新重启时，这个文件常为不存在的，所以这里默认建立一下
					File updateFlagFile = new File("daemon" + File.separator + "Update");					
					if (!updateFlagFile.exists()) {
						FileUtil.createDirectory(updateFlagFile.getParent());
						if (!updateFlagFile.createNewFile()) {
							logger.error("创建更新完成标识文件失败！");
						}
					}
				} catch (Exception e) {
					logger.error("创建更新完成标识文件失败！", e);
				}
				// Restart is requested with a 20000 ms value, after the mail attempt, whose
				// failure is only logged.
				SystemControl.restart("自动升级文件下载完成", 20000L);
			}else {
				// Without an update, more than 200 live threads also triggers a thread dump, a
				// mail and a restart.
				if(threadCount > 200) {
					logger.info("当前客户端线程超过最大值，即将关闭，等待重启！");
					outPutThredInfo();
					try {						
						MailSender mailSender = new MailSender(Messages
								.getString("Mail.title"));
						String body = Messages
								.getString("AutoUpdate.shutdown.exceed.max.threads");
						mailSender.send(Messages
								.getString("AutoUpdate.shutdown.exceed.max.threads.title"),
								body);
					} catch (Exception e) {
						logger.error("邮件发送失败："
								+ Common.getExceptionMsg(e), e);
					}
					SystemControl.restart("客户端线程已超过200", 20000L);
				}
			}
		} catch (Exception e) {
			logger.error(Common.getExceptionMsg(e), e);
		} catch (Error e) {
			logger.error(Common.getErrorMsg(e), e);
		}
		clearBackUpDataFiles();		
	}
	
	private void outPutThredInfo() {
		try {
			ThreadGroup group = Thread.currentThread().getThreadGroup(); 
			ThreadGroup topGroup = group; 
			while (group != null) { 
			topGroup = group; 
			group = group.getParent(); 
			} 
			// activeCount() is only an estimate, so the array is doubled and enumerate's return
			// value gives the real number filled.
			int estimatedSize = topGroup.activeCount() * 2;
			Thread[] slackList = new Thread[estimatedSize]; 
			int actualSize = topGroup.enumerate(slackList); 
			Thread[] list = new Thread[actualSize];
			System.arraycopy(slackList, 0, list, 0, actualSize);
			logger.error("Thread list size == " + list.length);
			for (Thread thread : list) {
				logger.error("ThreadID：" + thread.getId() + " ThreadName：" + thread.getName() + " ThreadState：" + thread.getState());
			}
		} catch (Exception e) {
			logger.error("输出线程信息异常：" + Common.getExceptionMsg(e), e);
		}
	}

	/**
	 * Mirrors run() for the offline mode, taking INFO/version.xml under the configured upgrade
	 * directory as the source manifest.
	 */
	public void runDownOnly() {
		try {
			init();
			// First run: the inner version.xml is copied in as the baseline and nothing is
			// updated.
			if (curXML_MD5.equalsIgnoreCase("")) {
				String innerVersionAndPathInfoPath = AppConfig.getInstance()
						.getUpGradeDir()
						+ File.separator + "INFO";
				File file = new File(Common.combineLocalPath(
						innerVersionAndPathInfoPath, curVersionFile));
				if (file.exists()) {
					File newFile = new File(updateInfo + File.separator
							+ curVersionFile);
					FileCopy newFileCopy = new FileCopy();
					newFileCopy.fileCopy(file.getPath(), newFile.getParent(),
							curVersionFile);
				} else {
					logger.info(Common.combineLocalPath(
							innerVersionAndPathInfoPath, curVersionFile)
							+ "文件不存在");
				}
			} else {
				String innerVersionAndPathInfoPath = AppConfig.getInstance()
						.getUpGradeDir()
						+ File.separator + "INFO";
				File file = new File(Common.combineLocalPath(
						innerVersionAndPathInfoPath, curVersionFile));
				if (file.exists()) {
					String cur_xml_md5 = FileOperator.getFileMD5(file);
					// Only a changed inner manifest triggers staging, and version.xml is replaced
					// only when downOnlyUpdate succeeds.
					if (!cur_xml_md5.equalsIgnoreCase(curXML_MD5)) {
						if (downOnlyUpdate(Common.combineLocalPath(
								innerVersionAndPathInfoPath, curVersionFile))) {
							File newFile = new File(updateInfo
									+ File.separator + curVersionFile);
							FileCopy newFileCopy = new FileCopy();
							newFileCopy.fileCopy(file.getPath(), newFile
									.getParent(), curVersionFile);
						}
						File fileCopy = new File(Common.combineLocalPath(
								innerVersionAndPathInfoPath, copyFile));
						// A present copylist.xml ends the process here, which skips
						// clearBackUpDataFiles.
						if (fileCopy.exists()) {
							System.exit(0);
						}
					} else {
						logger.info("内网无需要升级的文件");
					}
				}
			}
		} catch (Error e) {
			logger.error(Common.getErrorMsg(e), e);
		} catch (Exception e) {
			logger.error(Common.getExceptionMsg(e), e);
		}
		clearBackUpDataFiles();		
	}
	
	private void clearBackUpDataFiles() {
		try {
			Integer keepdays = ServerConfig.getInstance().getKeepBackFileDays();
			// Cutoff is keepdays days back in milliseconds, e.g. 7 days gives now − 604,800,000; a
			// null setting fails unboxing and is caught below.
			long filter = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * keepdays;
			FileOperator.delete(new File(AppConfig.getInstance().getFileBackDir()), filter);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("定期清理backup files failed：" + Common.getExceptionMsg(e), e);	
		}
	}
}
