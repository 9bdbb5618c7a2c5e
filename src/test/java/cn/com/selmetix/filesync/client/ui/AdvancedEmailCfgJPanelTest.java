package cn.com.selmetix.filesync.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.awt.Insets;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.testsupport.TestEnv;

/**
 * The mail settings tab saves what it shows into WIND/CFG/mailconfig.xml, and MailConfig reads the
 * same settings back from that file.
 */
public class AdvancedEmailCfgJPanelTest {
	@BeforeClass
	public static void setUp() throws Exception {
		// This is set before any Swing class is used, so panels can be built but no window or
		// dialog can open.
		System.setProperty("java.awt.headless", "true");
		TestEnv.resetWorkFolder();
		// This file exists before MailConfig reads it. Sender and to are empty, while cc and
		// timing hold one entry each. The panel's additions must follow these, giving 08:30 then
		// 17:05.
		FileUtils.writeStringToFile(new File("WIND/CFG/mailconfig.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mailconfig>"
				+ "<host>127.0.0.1</host><port>25</port><username>c_mailer</username><password>c_secret</password><sender></sender>"
				+ "<to></to><cc><mail>c_boss@c-cc.example</mail></cc><timing><mail>08:30</mail></timing></mailconfig>", "UTF-8");
		// These are read after the file is written, so the panel opens showing these values.
		assertTrue(AppConfig.startInstance().IsSuccess());
		assertTrue(MailConfig.startInstance().IsSuccess());
	}

	@Test
	public void savedSettingsReadBackAndTheSenderFollowsTheFirstAddress() throws Exception {
		AdvancedEmailCfgJPanel panel = new AdvancedEmailCfgJPanel();
		// what a user types and adds on the tab
		((JTextField) field(panel, "tfhost")).setText("smtp.c-test.example");
		((JTextField) field(panel, "tfport")).setText("2525");
		((DefaultListModel) ((JList) field(panel, "ltmailto")).getModel()).addElement("c_ops@c-to.example");
		((DefaultListModel) ((JList) field(panel, "lttime")).getModel()).addElement("17:05");
		// The file is expected to be written before the message box. The HeadlessException from
		// the box therefore still leaves the saved settings behind.
		try {
			panel.save();
		} catch (HeadlessException e) {
			// the "saved" message box after the save cannot open here
		}

		// The singleton is dropped and read again, so the values below come from the file and not
		// from memory.
		MailConfig read = reread();
		assertEquals("smtp.c-test.example", read.getHost());
		assertEquals("2525", read.getPort());
		// User name and password were not touched on the tab and must survive the save unchanged.
		assertEquals("c_mailer", read.getUserName());
		assertEquals("c_secret", read.getPassword());
		assertEquals(Arrays.asList("c_ops@c-to.example"), read.getMailTo());
		assertEquals(Arrays.asList("c_boss@c-cc.example"), read.getMailCC());
		assertEquals(Arrays.asList("08:30", "17:05"), read.getTiming());
		// The exact sender is not fixed. It must have a non-empty part before '@' and end with the
		// domain of the first to address.
		assertTrue("the sender takes the domain of the first to address: " + read.getSender(),
				read.getSender().endsWith("@c-to.example") && read.getSender().indexOf('@') > 0);
	}

	/** The add-recipient and add-CC buttons are 60 px wide: the zh_CN labels must fit, not show "...". */
	@Test
	public void theAddButtonLabelsFitTheirButtons() throws Exception {
		AdvancedEmailCfgJPanel panel = new AdvancedEmailCfgJPanel();
		for (String name : new String[] { "btnaddmailto", "btnaddccmail" }) {
			JButton button = (JButton) field(panel, name);
			Insets insets = button.getInsets();
			// The text width plus the left and right insets must fit the fixed 60 px. A wider
			// label would be cut short with "...".
			int needed = button.getFontMetrics(button.getFont()).stringWidth(button.getText()) + insets.left + insets.right;
			assertTrue(name + " \"" + button.getText() + "\" needs " + needed + " px", needed <= 60);
		}
	}

	/**
	 * This reads a private field by name. A renamed field makes the test fail with
	 * NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A fresh MailConfig read from the saved file, as the next start of the client reads it. */
	private static MailConfig reread() throws Exception {
		TestEnv.restartConfig(MailConfig.class);
		return MailConfig.getInstance();
	}
}
