/*
 * Headless counterpart of MainStart: the same startup sequence runs, but messages go to a
 * ConsolePanelInfo sink, no window is opened, and CRM login uses the saved account instead of a
 * login dialog. Login is skipped in Data2DbOnly mode. Otherwise up to three attempts are made, and
 * after the last failure a mail is sent, an error is reported, and the process waits a long fixed
 * delay and then exits with status 1. The StartManager thread starters get true here.
 */
package cn.com.selmetix.filesync.client.main;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.mail.MailSender;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.ui.ConsolePanelInfo;
import cn.com.selmetix.filesync.client.util.RunningTest;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import org.apache.log4j.Logger;

public class MainStartService {

	private Logger logger = Logger.getLogger(MainStart.class);

	public void start(String args[]) {

		// Must come first, because checkRunning and every later step report through
		// MessageInfoProxy.
		MessageInfoProxy.setMessageInfo(new ConsolePanelInfo());

		// 检查程序是否已在运行
		checkRunning();

		// 检查是否填写了相关配置
		StartManager.checkConfig();

		// 启动守护进程检查线程
		StartManager.startDaemonMonitorThread(true);

		// 登录crm
		crmLoginService();

		// 模式显示
		StartManager.displayMode();

		StartManager.sleepBeforeTest();
		// 检查客户端更新
		StartManager.checkUpgrade();

		StartManager.doSomeTest();
		StartManager.checkDbCharacter();

		StartManager.startDealThread(true);
	}

	/**
	 *
	 * 描述 : 检查程序是否已在运行
	 */
	private void checkRunning() {

		// With no window, the running-instance notice goes to the message sink, followed by a
		// one-second pause and an exit with status 0.
		if (RunningTest.isRunning()) {
			MessageInfoProxy.SysINFO(Messages.getString("MailStart.client.is.running"));

			Common.sleep(1000);

			System.exit(0);
		}
	}

	/**
	 *
	 * 描述 : 使用已保存的账号登录crm
	 */
	private void crmLoginService() {

		// In Data2DbOnly mode this returns without contacting CRM.
		if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {
			return;
		}

		final int retry = 3; // 失败重试3次
		// Attempts run for i = 0, 1 and 2, with a five-second pause before the second and third
		// attempts; a success returns at once.
		for (int i = 0; i < retry; i++) {
			if (i > 0) {
				Common.sleep(5000);
			}

			String crmUser = LoginCRMInfo.getInstance().getLoginName();
			OpTResult<String> passResult = LoginCRMInfo.getInstance().getPass();
			// A failed or empty password is only logged, and the login is still tried with
			// whatever getResult returns.
			if (!passResult.isSuccess() || StringHelper.isEmpty(passResult.getResult())) {
				logger.error("客户端登录获取密码失败：" + passResult.getErrorInfo(), passResult.getException());
			}
			OpResult loginResult = DataDownloader.instance.loginCRM(crmUser, passResult.getResult());

			if (loginResult.isSuccess()) {
				logger.info("crm login success:" + crmUser);
				return;
			} else {
				logger.error("客户端登录失败：" + loginResult.getErrorInfo(), loginResult.getException());

				// Only after the third failure (i == 2): a failed mail send is logged and does not
				// stop the error report, the long sleep, or exit status 1.
				if (i == retry - 1) {
					MailSender mailSender = new MailSender(Messages.getString("MainFrame.title.text"));
					String mailContent = String.format(Messages.getString("LoginCRM.login.ftp.fail"), Integer.toString(retry));
					try {
						mailSender.send(Messages.getString("LoginCRM.mail.auto.login.fail"), mailContent);
					} catch (Exception e2) {
						logger.error("邮件发送失败：" + Common.getExceptionMsg(e2));
					}
					MessageInfoProxy.SysERROR(Messages.getString("WebDataTransfer.DataDownloader.loginFailed"));
					Common.sleep(1800000L);
					System.exit(1);
				}
			}
		}
	}
}
