/*
 * Shows timestamped, colour-coded log lines in two stacked text panes, a system log on top and a
 * product log below, and passes most of them to log4j as well. SysINFO and SysERROR go through
 * SysMessge, and PdINFO and PdERROR go through PdMessge; each picks black or red and a log4j
 * level, prefixes a timestamp, and hands the line to insertSystemLog or insertProductLog. The
 * insert methods append to the pane's Document, trim it once it grows past 20000 characters, and
 * move the caret to the end. The panes, scroll panes and date format are static, so every instance
 * writes into the same components.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.enums.InfoColor;
import cn.com.selmetix.filesync.client.msginfo.MessageInfo;
import cn.com.selmetix.filesync.client.resource.Messages;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

/**
 * @description 显示扫描和下载日志
 */
public class LogScanJPanelUI extends BasicJPanel implements MessageInfo {
	static Logger logger = Logger.getLogger(BasicJPanel.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every instance and the static insertProductLog share one pane; this one takes
	 * system messages and productLog takes product messages.
	 */
	public static JTextPane systemlog = new JTextPane();
	public static JTextPane productLog = new JTextPane();

	public static JScrollPane jScrollPane1 = new JScrollPane(systemlog);
	public static JScrollPane jScrollPane2 = new JScrollPane(productLog);

	/**
	 * Shared formatter for a month-day hour:minute:second stamp; callers add a colon and two
	 * spaces before the message.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

	public LogScanJPanelUI(Color color) {
		super(Messages.getString("LogScanJPanel.exection.log.view"), color);
		setLayout(new GridBagLayout());

		// Row 0 holds the system log. Both rows have weightx and weighty of 1, so the two panes
		// share any extra space and fill their cells.
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.insets = new Insets(1, 1, 1, 1);
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.anchor = GridBagConstraints.CENTER;
		gbConstraints.weightx = 1;
		gbConstraints.weighty = 1;

		jScrollPane1.setBorder(new TitledBorder(Messages.getString("LogScanJPanel.jScrollPane1.borderTitle")));
		add(jScrollPane1, gbConstraints);

		GridBagConstraints gbConstraints1 = new GridBagConstraints();
		gbConstraints1.gridx = 0;
		gbConstraints1.gridy = 1;
		gbConstraints1.fill = GridBagConstraints.BOTH;
		gbConstraints1.anchor = GridBagConstraints.CENTER;
		gbConstraints1.weightx = 1;
		gbConstraints1.weighty = 1;

		jScrollPane2.setBorder(new TitledBorder(Messages.getString("LogScanJPanel.jScrollPane2.borderTitle")));
		add(jScrollPane2, gbConstraints1);
	}

	public synchronized void SysINFO(String infoMessage) {
		SysMessge(InfoColor.Black, infoMessage);
	}

	public synchronized void SysERROR(String infoMessage) {
		SysMessge(InfoColor.Red, infoMessage);
	}

	/**
	 * Black or a null colour logs at info level and red logs at error; the stamped line is then
	 * appended to the system pane in bold 13-point.
	 */
	private synchronized void SysMessge(InfoColor messageColor, String infoMessage) {
		Color infoColor = null;
		if (messageColor == null || messageColor == InfoColor.Black) {
			infoColor = Color.black;
			logger.info(infoMessage);
		} else if (messageColor == InfoColor.Red) {
			infoColor = Color.red;
			logger.error(infoMessage);
		}

		String datetime = dateFormat.format(new Date());

		infoMessage = datetime + ":  " + infoMessage;
		insertSystemLog(infoMessage, infoColor, true, 13);
	}

	public synchronized void PdINFO(String infoMessage) {
		PdMessge(InfoColor.Black, infoMessage);
	}

	public synchronized void PdERROR(String infoMessage) {
		PdMessge(InfoColor.Red, infoMessage);
	}

	public synchronized void PdMessge(InfoColor messageColor, String infoMessage) {
		Color infoColor = null;
		if (messageColor == null || messageColor == InfoColor.Black) {
			infoColor = Color.black;
			logger.info(infoMessage);
		} else if (messageColor == InfoColor.Red) {
			infoColor = Color.red;
			logger.error(infoMessage);
		}

		String datetime = dateFormat.format(new Date());

		infoMessage = datetime + ":  " + infoMessage;
		insertProductLog(infoMessage, infoColor, true, 13);
	}

	/**
	 * Always black; when bWriteLog is false the message stays out of log4j but still appears in
	 * the product pane.
	 */
	public synchronized void PdINFO(String infoMessage, boolean bWriteLog) {
		if (bWriteLog) {
			logger.info(infoMessage);
		}
		String datetime = dateFormat.format(new Date());
		infoMessage = datetime + ":  " + infoMessage;
		insertProductLog(infoMessage, Color.black, true, 13);
	}

	private void insertSystemLog(String newMessage, Color c, boolean bBold, int fontsize) {
		try {
			SimpleAttributeSet attrSet = new SimpleAttributeSet();
			StyleConstants.setForeground(attrSet, c);
			if (bBold) {
				StyleConstants.setBold(attrSet, true);
			}
			StyleConstants.setFontSize(attrSet, fontsize);
			Document doc = systemlog.getDocument();
			// The leading newline puts each message on its own line, so the pane's first line
			// stays blank.
			newMessage = "\n" + newMessage;
			// Locking the Document keeps the length check, the trim and the append together. For
			// example, at 20005 characters the first 10000 are removed, leaving 10005 before the
			// new text is added at the end.
			synchronized (doc) {
				if (doc.getLength() > 20000) {
					doc.remove(0, 10000);
				}
				doc.insertString(doc.getLength(), newMessage, attrSet);
			}
			// Placing the caret at the end keeps the newest line scrolled into view.
			systemlog.select(doc.getLength(), doc.getLength());
		} catch (Exception exception) {
			System.out.println("Exception:   " + exception);
		} catch (Error error) {
			System.out.println("Error:   " + error);
		}
	}

	/**
	 * Same steps as insertSystemLog but against productLog; it can be static because it only
	 * touches static fields.
	 */
	private static void insertProductLog(String newMessage, Color c, boolean bBold, int fontsize) {
		try {
			SimpleAttributeSet attrSet = new SimpleAttributeSet();
			StyleConstants.setForeground(attrSet, c);
			if (bBold) {
				StyleConstants.setBold(attrSet, true);
			}
			StyleConstants.setFontSize(attrSet, fontsize);
			Document doc = productLog.getDocument();
			newMessage = "\n" + newMessage;
			synchronized (doc) {
				if (doc.getLength() > 20000) {
					doc.remove(0, 10000);
				}
				doc.insertString(doc.getLength(), newMessage, attrSet);
			}
			productLog.select(doc.getLength(), doc.getLength());
		} catch (Exception exception) {
			System.out.println("Exception:   " + exception);
		} catch (Error error) {
			System.out.println("Error:   " + error);
		}
	}
}
