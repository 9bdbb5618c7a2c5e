/*
 * Checks the mail path against a local GreenMail SMTP server. setUp writes two products for user
 * "demo" on the local web server and writes a mailconfig.xml with two recipients, one cc and send
 * times for this minute and the next; it then logs in. The first test runs one MailSenderThread
 * pass and parses the HTML table in the mail body. The second test sends one mail, changes the
 * port in the shared MailConfig, and checks that the next MailSender uses the new server.
 */
package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.client.mail.MailSender;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

/**
 * The daily status mail: MailSenderThread collects the user's products from the web server
 * (MailDataCollector) and sends them through MailSender to the SMTP server in mailconfig.xml, here
 * a local GreenMail server.
 */
public class MailSenderThreadTest {
	/**
	 * Shared by both tests and stopped in tearDown.
	 */
	private static FileSyncStandInServer server;
	private static GreenMail smtp;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		// C_MAILA has download and import counts and times; C_MAILB has none, so its later cells
		// are not checked.
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "products/demo.json"), "["
				+ "{\"productName\":\"C_MAILA\",\"productCnName\":\"邮件甲\",\"priority\":1,\"expireDate\":\"2099-12-31 00:00:00\","
				+ "\"increment\":true,\"standard\":true,\"downLoadFileTime\":\"2024-01-02 18:00:00\",\"toDownLoadFilesCount\":2,"
				+ "\"toDBFileTime\":\"2024-01-02 18:05:00\",\"toDBFilesCount\":1},"
				+ "{\"productName\":\"C_MAILB\",\"productCnName\":\"邮件乙\",\"priority\":2,\"expireDate\":\"2099-12-31 00:00:00\","
				+ "\"increment\":false,\"standard\":true}]", "UTF-8");

		// A dynamic port, so the test does not depend on a fixed free port.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// The account matches the username and password in mailconfig.xml, so the sender can log
		// in.
		smtp.setUser("c_mailer@c-test.example", "c_mailer", "c_secret");
		// send times: this minute and the next, so the thread's HH:mm check holds when it runs
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		long now = System.currentTimeMillis();
		// Two send times, so the thread's HH:mm check still matches if the minute rolls over
		// before it runs.
		FileUtils.writeStringToFile(new File("WIND/CFG/mailconfig.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mailconfig>"
				+ "<host>127.0.0.1</host><port>" + smtp.getSmtp().getPort() + "</port>"
				+ "<username>c_mailer</username><password>c_secret</password><sender>c_sender@c-test.example</sender>"
				+ "<to><mail>c_ops1@c-test.example</mail><mail>c_ops2@c-test.example</mail></to>"
				+ "<cc><mail>c_boss@c-test.example</mail></cc>"
				+ "<timing><mail>" + hhmm.format(new Date(now)) + "</mail><mail>" + hhmm.format(new Date(now + 60000)) + "</mail></timing>"
				+ "</mailconfig>", "UTF-8");

		// Runs after mailconfig.xml is written, so the config check finds the mail settings.
		TestEnv.checkConfigAndLogIn();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		smtp.stop();
		server.stop();
	}

	@Test
	public void sendsTheStatusTableAtTheConfiguredTime() throws Exception {
		// Clears mail left by the other test, so the count below is only this pass.
		smtp.purgeEmailFromAllMailboxes();
		MailSenderThread thread = new MailSenderThread("邮件定期汇报", 600);
		thread.setNotifyStop(true);// cuts the one-minute wait before the check
		thread.runInner();

		// Waits up to 10000 ms for 3 messages.
		assertTrue(smtp.waitForIncomingEmail(10000, 3));
		MimeMessage[] received = smtp.getReceivedMessages();
		// GreenMail keeps one copy per recipient, so 2 to plus 1 cc make 3.
		assertEquals("one copy for each of the 2 to and 1 cc", 3, received.length);
		MimeMessage mail = received[0];
		assertEquals(Messages.getString("MailJob.download.process.mail.title"), mail.getSubject());
		assertEquals("c_sender@c-test.example", ((InternetAddress) mail.getFrom()[0]).getAddress());
		assertArrayEquals(new String[] { "c_ops1@c-test.example", "c_ops2@c-test.example" },
				addresses(mail.getRecipients(Message.RecipientType.TO)));
		assertArrayEquals(new String[] { "c_boss@c-test.example" }, addresses(mail.getRecipients(Message.RecipientType.CC)));

		String body = (String) mail.getContent();
		// Each data row has a number cell followed by exactly six cells that contain no tags.
		Matcher row = Pattern.compile("<tr><td>(\\d+)</td>((?:<td>[^<]*</td>){6})</tr>").matcher(body);
		List<String> rows = new ArrayList<String>();
		while (row.find()) {
			rows.add(row.group(1) + row.group(2));
		}
		assertEquals(2, rows.size());
		// The first row shows C_MAILA's times and counts in the order the product JSON gives them.
		assertEquals("1<td>C_MAILA</td><td>邮件甲</td><td>2024-01-02 18:00:00</td><td>2</td><td>2024-01-02 18:05:00</td><td>1</td>",
				rows.get(0));
		// Only the number and names of C_MAILB are fixed.
		assertTrue(rows.get(1), rows.get(1).startsWith("2<td>C_MAILB</td><td>邮件乙</td>"));
		assertTrue(body.contains(Messages.getString("CommonString.product.count") + "2"));
	}

	/** A mail sent after the settings changed (the mail settings tab) goes to the new server. */
	@Test
	public void aLaterMailUsesTheChangedServer() throws Exception {
		new MailSender(Messages.getString("Mail.title")).send("C first", "one");
		GreenMail other = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		other.start();
		// MailConfig is a shared singleton, so the old port is saved and put back in finally for
		// later tests.
		String oldPort = MailConfig.getInstance().getPort();
		try {
			other.setUser("c_mailer@c-test.example", "c_mailer", "c_secret");
			// Changing the port takes effect for the next MailSender without a restart.
			MailConfig.getInstance().setPort(String.valueOf(other.getSmtp().getPort()));
			new MailSender(Messages.getString("Mail.title")).send("C second", "two");
			assertTrue(other.waitForIncomingEmail(10000, 3));
			// The second server received the second mail.
			assertEquals("C second", other.getReceivedMessages()[0].getSubject());
		} finally {
			MailConfig.getInstance().setPort(oldPort);
			other.stop();
		}
	}

	private static String[] addresses(Address[] list) {
		String[] result = new String[list.length];
		for (int i = 0; i < list.length; i++) {
			// Keeps only the address, without any personal name.
			result[i] = ((InternetAddress) list[i]).getAddress();
		}
		return result;
	}
}
