package cn.com.selmetix.filesync.client.websocket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import io.netty.channel.Channel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

public class WebSocketTestThreadTest {
	private static FileSyncStandInServer server;
	private static final File LOG = TestEnv.reportFile("websocket");

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		// The account name is set before LoginCRMInfo reads logincrm.xml; the frames are expected
		// to carry it.
		TestEnv.setConfig("logincrm.xml", "CRMUSERNAME", "F_ws");
		assertTrue(AppConfig.startInstance().IsSuccess());
		assertTrue(WebServer.startInstance().IsSuccess());
		assertTrue(WebServerEx.startInstance().IsSuccess());
		assertTrue(LoginCRMInfo.startInstance().IsSuccess());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	@Before
	public void clearLog() {
		// Cleared before each test, so a match can only come from frames that test sent.
		LOG.delete();
	}

	@Test
	public void sendsFramesWithTheAccountNameUntilTheTimeIsUp() throws Exception {
		int wsPort = server.startWebSocket(0);
		WebSocketTestThread thread = new WebSocketTestThread(wsPort, 1);
		thread.start();
		assertTrue(TestEnv.waitFor(() -> TestEnv.reportText("websocket").contains("账号：F_ws 测试WebSocket"), 10000));
		endAndJoin(thread, wsPort);
	}

	@Test
	public void connectsOnceTheServerComesUp() throws Exception {
		int wsPort;
		// Opening and closing a socket yields a port that is free but has no listener, so the
		// client's first connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			wsPort = socket.getLocalPort();
		}
		WebSocketTestThread thread = new WebSocketTestThread(wsPort, 1);
		thread.start();
		Thread.sleep(1000); // the first connection is refused; the client tries again 5 s later
		server.startWebSocket(wsPort);
		assertTrue(TestEnv.waitFor(() -> TestEnv.reportText("websocket").contains("账号：F_ws"), 15000));
		endAndJoin(thread, wsPort);
	}

	/** The end time is shared by all instances: a new one with 0 minutes ends the running test. */
	private static void endAndJoin(WebSocketTestThread thread, int wsPort) throws Exception {
		new WebSocketTestThread(wsPort, 0);
		thread.join(10000);
		assertFalse(thread.isAlive());
		// Taken once, so the wait below polls this channel object rather than rereading the field.
		Channel channel = WebSocketClient.getInstance().channel;
		assertTrue(TestEnv.waitFor(() -> !channel.isActive(), 3000));
	}
}
