/*
 * Launches the desktop client through a fixed sequence of steps: a single-instance check, a
 * configuration check, the daemon monitor thread, a blocking CRM login window, the main window,
 * the mode display, upgrade and database checks, and finally the processing thread. Every step
 * runs on the calling thread in order. crmLoginUI does not return until login succeeds, so the
 * main window and the checks after it never run before a login. A second instance or a failed
 * login window ends the process, and a failed main window asks SystemControl for a restart. Here
 * the StartManager thread starters get false, where MainStartService passes true.
 */
package cn.com.selmetix.filesync.client.main;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.ui.LoginCRM;
import cn.com.selmetix.filesync.client.ui.MainFrame;
import cn.com.selmetix.filesync.client.ui.MessageDialog;
import cn.com.selmetix.filesync.client.util.RunningTest;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.helper.util.Common;

import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

public class MainStart {

	private Logger logger = Logger.getLogger(MainStart.class);

	/**
	 * Runs each step in order and returns once startDealThread has been called; any step that
	 * calls System.exit ends the sequence there.
	 */
	public void start(String args[]) {

		// 检查程序是否已在运行
		checkRunning();

		// 检查是否填写了相关配置
		StartManager.checkConfig();

		// 启动守护进程检查线程
		StartManager.startDaemonMonitorThread(false);

		// 启动crm登录界面
		crmLoginUI(args);

		// 启动主界面
		startMainFrame();

		// 模式显示
		StartManager.displayMode();

		StartManager.sleepBeforeTest();
		// 检查客户端更新
		StartManager.checkUpgrade();

		StartManager.doSomeTest();
		StartManager.checkDbCharacter();

		StartManager.startDealThread(false);
	}

	/**
	 *
	 * 描述 : 检查程序是否已在运行
	 */
	private void checkRunning() {

		// The notice is shown, centred, and held for one second before the JVM exits with status
		// 0, so a second instance never reaches the config check or starts any threads.
		if (RunningTest.isRunning()) {
			MessageDialog oneClientInfoDialog = new MessageDialog(Messages.getString("MailStart.client.is.running"));
			oneClientInfoDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			oneClientInfoDialog.setVisible(true);

			oneClientInfoDialog.setLocationRelativeTo(null);

			Common.sleep(1000);

			System.exit(0);
		}
	}

	/**
	 *
	 * 描述 : 启动crm登录界面
	 */
	private void crmLoginUI(String args[]) {

		LoginCRM loginCRM = null;
		try {
			// Auto-login is on only when the first argument equals "auto" after trimming, ignoring
			// case: " AUTO " gives true, and no arguments gives false.
			boolean autoLogin = (args.length > 0 && args[0].trim().equalsIgnoreCase("auto"));
			// 启动CRM登录界面
			loginCRM = new LoginCRM(autoLogin);
		} catch (Exception ec) {
			// A failure while building the login window is shown to the user with its message, and
			// the process exits with status 0.
			logger.info("failed to login:" + Common.getExceptionMsg(ec), ec);
			JOptionPane.showMessageDialog(null, String.format(Messages.getString("MailStart.login.crm.fail"), Common.getExceptionMsg(ec)));
			System.exit(0);
		} catch (Error er) {
			// An Error is only logged at info level and is not rethrown.
			logger.info("failed to login:" + Common.getErrorMsg(er), er);
		}

		Date dtLoginStart = new Date();
		// Polls once a second; the loop ends only when the window is hidden and getIsLogIn is
		// true, so closing the window without logging in keeps waiting until the timeout.
		while (loginCRM.isVisible() || !loginCRM.getIsLogIn()) {
			Common.sleep(1000);

			Date now = new Date();
			// 如果超过30分钟还未登录，则关闭客户端
			Date dtBound = new Date(now.getTime() - 0x1b7740);
			if (dtBound.after(dtLoginStart)) {
				logger.info("长时间未登录CRM！自动关闭客户端");
				System.exit(0);
			}
		}
	}

	/**
	 *
	 * 描述 : 显示运行模式并启动主界面
	 */
	private void startMainFrame() {

		// Picks the startup message by AppMode; any mode other than the three named ones, null
		// included, takes the custom message.
		AppMode appMode = AppConfig.getInstance().getAppMode();
		if (appMode == AppMode.Both) {
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.start.both.mode.succeed"));
		} else if (appMode == AppMode.DownloadOnly) {
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.startdownload.mode.succeed"));
		} else if (appMode == AppMode.Data2DbOnly) {
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.start.processonly.mode.succeed"));
		} else {
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.start.download.mode.custom"));
		}

		// Only the MainFrame constructor is called here, and the instance is not kept in this
		// method.
		try {
			// 启动主界面
			MainFrame mainFrame = new MainFrame();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, String.format(Messages.getString("MainStart.start.UI.fail"), Common.getExceptionMsg(e)));
			logger.error("启动主界面异常：" + Common.getExceptionMsg(e), e);
			// After the user sees the error and it is logged, a restart is requested with a reason
			// text and a delay of 30000L.
			SystemControl.restart("主界面启动异常", 30000L);
		}
	}
}
