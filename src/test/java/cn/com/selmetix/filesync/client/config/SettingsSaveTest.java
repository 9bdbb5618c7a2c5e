/*
 * Saves settings through the config singletons as the two dialogs do, reloads each one from disk
 * with TestEnv.restartConfig and checks the reloaded values. A second test checks that a save
 * whose file cannot be written reports failure. The class setup resets the work folder and runs
 * the start's config check once, so both tests work on the same loaded files.
 */
package cn.com.selmetix.filesync.client.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.testsupport.TestEnv;

/**
 * What the login settings dialog (LogInSettingEdit) and the special-line server dialog
 * (SetSpecialWebServerDlg) save, read back as the next start reads it.
 */
public class SettingsSaveTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		StartManager.checkConfig();
	}

	@Test
	public void savedLoginSettingsReadBackAtTheNextStart() throws Exception {
		// LoginCRMInfo keeps the server by name only; after the reload, getWebServer gives back
		// the host and HTTP port added here.
		WebServerEx.getInstance().addItem("G_专线", "10.1.2.3", 18187, 443);
		assertTrue(WebServerEx.getInstance().saveDoc().IsSuccess());
		LoginCRMInfo.getInstance().setWebServer("G_专线");
		assertTrue(LoginCRMInfo.getInstance().saveDoc().IsSuccess());

		ProxyInfo proxy = ProxyInfo.getInstance();
		proxy.setUseProxy(true);
		proxy.setProxyHost("g-proxy.local");
		proxy.setProxyPort(3128);
		proxy.setProxyUserName("G_Proxy");
		// setPass returns a result of its own that must succeed; after the reload getPass returns
		// the plain text, while proxy.xml, checked below, never contains it.
		assertTrue(proxy.setPass("G_secret").IsSuccess());
		assertTrue(proxy.saveDoc().IsSuccess());

		AppConfig.getInstance().setAppMode(AppMode.Data2DbOnly.ordinal());
		AppConfig.getInstance().setUseHttps(true);
		assertTrue(AppConfig.getInstance().saveDoc().IsSuccess());

		// Every changed config class is reloaded from its file, so the checks below see only what
		// was written to disk.
		TestEnv.restartConfig(WebServer.class);
		TestEnv.restartConfig(WebServerEx.class);
		TestEnv.restartConfig(AppConfig.class);
		TestEnv.restartConfig(LoginCRMInfo.class);
		TestEnv.restartConfig(ProxyInfo.class);

		WebServerModel server = LoginCRMInfo.getInstance().getWebServer();
		assertEquals("10.1.2.3", server.getServerHost());
		assertEquals(18187, server.getHttpPort());
		assertEquals("G_专线", server.getServerNameStringToShow());

		proxy = ProxyInfo.getInstance();
		assertTrue(proxy.getUseProxy());
		assertEquals("g-proxy.local", proxy.getProxyHost());
		assertEquals(3128, proxy.getProxyPort());
		assertEquals("G_Proxy", proxy.getProxyUserName());
		assertEquals("G_secret", proxy.getPass().getResult());
		assertFalse(FileUtils.readFileToString(new File("WIND/CFG/proxy.xml"), StandardCharsets.UTF_8).contains("G_secret"));

		assertEquals(AppMode.Data2DbOnly, AppConfig.getInstance().getAppMode());
		assertTrue(AppConfig.getInstance().getUseHttps());
		// The language was never set here and stays zh_CN through the save and the reload.
		assertEquals("zh_CN", AppConfig.getInstance().getLanguage());
	}

	@Test
	public void aSaveThatCannotBeWrittenIsReportedAsFailed() throws Exception {
		// A directory is made at the webserver_ext.xml.tmp path so the save cannot write there;
		// finally removes it, leaving later saves unaffected.
		File blocker = new File("WIND/CFG/webserver_ext.xml.tmp");
		blocker.mkdirs();
		try {
			WebServerEx.getInstance().addItem("G_blocked", "10.1.2.4", 80, 443);
			assertFalse(WebServerEx.getInstance().saveDoc().IsSuccess());
		} finally {
			FileUtils.deleteDirectory(blocker);
		}
	}
}
