package cn.com.selmetix.filesync.client.config;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.testsupport.TestEnv;

public class ConfigTest {
	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
	}

	/** The start's config check ends the process on the first file that fails to load. */
	@Test
	public void shippedConfigPassesTheStartCheck() {
		// A shipped file that fails to load ends the whole test JVM here, rather than failing only
		// this test.
		StartManager.checkConfig();
		assertEquals(AppMode.Both, AppConfig.getInstance().getAppMode());
		// The first shipped server entry points at the local host.
		assertEquals("127.0.0.1", WebServer.getInstance().getItems().get(0).getServerHost());
	}
}
