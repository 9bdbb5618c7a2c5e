package cn.com.selmetix.filesync.client.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.testsupport.TestEnv;

public class ConfigTest {
	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
	}

	@Test
	public void shippedAppConfigLoads() {
		assertTrue(AppConfig.startInstance().IsSuccess());
		assertEquals(AppMode.Both, AppConfig.getInstance().getAppMode());
		assertEquals("zh_CN", AppConfig.getInstance().getLanguage());
	}
}
