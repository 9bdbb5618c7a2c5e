/*
 * Keeps a daemon process running. Each pass checks whether some other holder has a lock on the
 * daemon lock file and, if none does, launches the daemon's start script. runInner calls doCheck,
 * then sleeps 30 seconds, and logs any Exception or Error so the thread itself does not die.
 * isRunning decides by trying to take the lock itself.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * 检测是否启动进程
 *
 */
public class DaemonRunningCheckThread extends ThreadBase {
	/**
	 * The paths below are relative, so they resolve against the process working directory.
	 */
	private String os_name = System.getProperty("os.name");
	private String daemonLockFile = "daemon" + File.separator + "lockDaemon";
	private String strBatPath = "daemon" + File.separator + "daemonStart.bat";
	private String strShPath = "daemon" + File.separator + "daemonStart.sh";
	private String strDaemonJarPath = "daemon" + File.separator + "filesyncDaemon.jar";
	private Logger logger = Logger.getLogger(DaemonRunningCheckThread.class);
	private boolean isservice = false;

	public void setIsservice(boolean isservice) {
		this.isservice = isservice;
	}

	public DaemonRunningCheckThread(String threadName, int timeOutSeconds) {
		super(threadName, timeOutSeconds);
	}

	@Override
	public void runBeforeInner() {
	}
	
	@Override
	public void runInner() {
		try {
			doCheck();
			// This pause sits inside the try, so a pass where doCheck throws skips it.
			this.innerSleep(30 * 1000);//休眠30秒
		} catch (Exception ec) {
			logger.error(this.getName() + "Exception", ec);
		} catch (Error e) {
			logger.error(this.getName() + "Error", e);
		}
	}

	private void doCheck() throws IOException {
		File daemonJarFile = new File(strDaemonJarPath);
		File daemonBatFile = new File(strBatPath);
		File daemonShFile = new File(strShPath);
		if (this.isRunning())
			return;// 守护进程已启动，返回
		else{
			MessageInfoProxy.SysINFO(Messages.getString("DaemonCheck.start.daemon"));
		}
		// 守护进程没有启动，执行启动操作
		if (!daemonJarFile.exists()){
			MessageInfoProxy.SysERROR(String.format(Messages.getString("DaemonCheck.file.noexist.not.start"),daemonJarFile));
			return;
		}
		// Any os.name containing "windows", in any case, uses the batch script; every other OS
		// uses the shell script.
		if (os_name.toLowerCase().indexOf("windows") > -1) {
			if (daemonBatFile.exists()) {
				if (isservice) {
					// "cmd /c start" opens the script in a new window and returns without waiting;
					// the trailing "s" is added only after setIsservice(true).
					Runtime.getRuntime().exec("cmd /c start " + strBatPath + " s");
				} else {
					Runtime.getRuntime().exec("cmd /c start " + strBatPath);
				}
			} else {
				MessageInfoProxy.SysERROR(String.format(Messages.getString("DaemonCheck.file.noexist.not.start"),strBatPath));
			}
		} else {
			if (daemonShFile.exists()) {
				if (isservice) {
					Runtime.getRuntime().exec("sh " + strShPath + " s");
				} else {
					Runtime.getRuntime().exec("sh " + strShPath);
				}
			} else {
				MessageInfoProxy.SysERROR(String.format(Messages.getString("DaemonCheck.file.noexist.not.start"),strShPath));
			}
		}
	}

	/**
	 * 判断守护进程是否启动，true-已启动 false-未启动
	 * 
	 * @return
	 */
	public synchronized boolean isRunning() {
		FileOutputStream stream = null;
		FileChannel fileChannel = null;
		FileLock fileLock = null;
		try {
			// Opening the stream creates the lock file if it is absent; if it cannot be opened,
			// for example when the daemon directory is missing, the catch reports true and nothing
			// is launched.
			stream = new FileOutputStream(daemonLockFile);
			fileChannel = stream.getChannel();
			// tryLock returns null when another process holds the lock, which means the daemon is
			// up; getting the lock means nobody holds it.
			fileLock = fileChannel.tryLock();
			return fileLock == null;
		} catch (Exception ex) {
			logger.error("获取守护进程文件锁异常："+Common.getExceptionMsg(ex));
			// Any failure counts as running, so an error never triggers a launch.
			return true;
		} finally {
			if (fileLock != null) {
				try {
					fileLock.release();
				} catch (Exception ec) {
					logger.error(ec);
				}
			}
			if (fileChannel != null) {
				try {
					fileChannel.close();
				} catch (Exception ec) {
					logger.error(ec);
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ec) {
					logger.error(ec);
				}
			}
		}
	}
	
}
