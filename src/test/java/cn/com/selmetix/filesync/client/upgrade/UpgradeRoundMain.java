package cn.com.selmetix.filesync.client.upgrade;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.dispatcher.ClientUpgradeThread;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;

/**
 * Test helper that AutoUpdateTest runs in a child JVM from a client folder: reads the configuration
 * and logs in as the service does (no login in Data2DbOnly mode), then runs the first round of
 * ClientUpgradeThread and ends the process (the round may have asked SystemControl.restart to end
 * it 20 seconds later).
 */
public class UpgradeRoundMain {
	public static void main(String[] args) {
		StartManager.checkConfig();
		// Data2DbOnly clients do not log in. The other modes must log in before the round can ask
		// the server.
		if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
			LoginCRMInfo login = LoginCRMInfo.getInstance();
			if (!DataDownloader.instance.loginCRM(login.getLoginName(), login.getPass().getResult()).isSuccess()) {
				// Exit code 2 tells a failed login apart from a finished round, which exits with
				// 0.
				System.exit(2);
			}
		}
		ClientUpgradeThread thread = new ClientUpgradeThread("客户端自动升级线程", 600);
		// The round runs as the service would, which allows it to restart the process.
		thread.setService(true);
		thread.runInner();
		// The process exits at once instead of lasting until the restart the round may have
		// scheduled 20 s later, so the parent's 60 s wait is enough.
		System.exit(0);
	}
}
