package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.resource.Messages;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A small non-modal dialog that only shows one line of text; it sizes itself to the text.
 */
public class MessageDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public MessageDialog(String text) {
		// Non-modal, so showing it does not block the caller; the dialog is not shown here, so the
		// caller calls setVisible.
		setModal(false);
		setTitle(Messages.getString("CommonString.note"));
		setAlwaysOnTop(true);
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());

		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setBorder(new EmptyBorder(15, 20, 15, 20));
		getContentPane().add(label, BorderLayout.CENTER);

		// Sizes the dialog to the text plus the 15 and 20 pixel border.
		pack();
	}
}
