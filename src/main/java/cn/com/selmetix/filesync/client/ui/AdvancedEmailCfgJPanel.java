/*
 * Swing panel for editing the mail settings held by the MailConfig singleton: SMTP host, port,
 * user and password, two recipient lists (to and cc), and a list of send times. setUIData copies
 * the configuration into the fields and installs a fresh DefaultListModel for each list; it runs
 * at the end of construction and again on reset. The add and delete buttons cast those models to
 * DefaultListModel and change them directly. Clicking either recipient list puts the clicked
 * address into one shared text field. save() writes everything back to MailConfig, derives a
 * sender address and reports the outcome of saveDoc in a dialog.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.config.MailConfig;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * The panel has three sections stacked in column 0: connection fields in row 0, recipients in row
 * 1, timing in row 2. The recipient and timing sections share tfmailaddress and tftime with their
 * list click handlers and buttons, so those fields hold both the clicked entry and the text to
 * add.
 */
public class AdvancedEmailCfgJPanel extends JPanel {

	/**
	 * Builds every component first, then loads the values. setUIData writes to the fields and
	 * lists created here, so it has to run after all of them exist.
	 */
	public AdvancedEmailCfgJPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0 };
		gridBagLayout.rowHeights = new int[] { 80, 159, 120, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		// Row weights 0, 1 and 2 give no extra height to the connection section and split any
		// spare height 1:2 between the recipient and timing sections. Each weights array ends with
		// Double.MIN_VALUE for the extra trailing slot of the grid.
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, 2.0,
				Double.MIN_VALUE };
		setLayout(gridBagLayout);
		{
			JPanel panel_2 = new JPanel();
			panel_2.setBorder(new TitledBorder(new EtchedBorder(
					EtchedBorder.LOWERED, null, null), Messages
					.getString("AdvancedEmailCfgJPanel.panel_2.borderTitle"),
					TitledBorder.LEADING, TitledBorder.TOP,
					null, new Color(0, 0, 0)));
			GridBagConstraints gbc_panel_2 = new GridBagConstraints();
			gbc_panel_2.insets = new Insets(0, 0, 5, 0);
			gbc_panel_2.fill = GridBagConstraints.HORIZONTAL;
			gbc_panel_2.gridx = 0;
			gbc_panel_2.gridy = 0;
			add(panel_2, gbc_panel_2);
			GridBagLayout gbl_panel_2 = new GridBagLayout();
			// Labels go in columns 0 and 3 and fields in columns 1 and 4. Column 2 holds no
			// component and stays as a 66-pixel gap between the two label/field pairs.
			gbl_panel_2.columnWidths = new int[] { 82, 126, 66, 46, 82, 0 };
			gbl_panel_2.rowHeights = new int[] { 20, 20, 0 };
			gbl_panel_2.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
					0.0, Double.MIN_VALUE };
			gbl_panel_2.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
			panel_2.setLayout(gbl_panel_2);

			JLabel label = new JLabel(Messages
					.getString("AdvancedEmailCfgJPanel.label.text"));
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.anchor = GridBagConstraints.EAST;
			gbc_label.insets = new Insets(0, 0, 5, 5);
			gbc_label.gridx = 0;
			gbc_label.gridy = 0;
			panel_2.add(label, gbc_label);

			tfhost = new JTextField();
			tfhost.setText("");
			tfhost.setColumns(10);
			GridBagConstraints gbc_tfhost = new GridBagConstraints();
			gbc_tfhost.anchor = GridBagConstraints.NORTH;
			gbc_tfhost.fill = GridBagConstraints.HORIZONTAL;
			gbc_tfhost.insets = new Insets(0, 0, 5, 5);
			gbc_tfhost.gridx = 1;
			gbc_tfhost.gridy = 0;
			panel_2.add(tfhost, gbc_tfhost);

			JLabel label_1 = new JLabel(Messages
					.getString("AdvancedEmailCfgJPanel.label_1.text"));
			GridBagConstraints gbc_label_1 = new GridBagConstraints();
			gbc_label_1.anchor = GridBagConstraints.EAST;
			gbc_label_1.insets = new Insets(0, 0, 5, 5);
			gbc_label_1.gridx = 3;
			gbc_label_1.gridy = 0;
			panel_2.add(label_1, gbc_label_1);

			tfport = new JTextField();
			tfport.setText("");
			tfport.setColumns(10);
			GridBagConstraints gbc_tfport = new GridBagConstraints();
			gbc_tfport.anchor = GridBagConstraints.NORTH;
			gbc_tfport.fill = GridBagConstraints.HORIZONTAL;
			gbc_tfport.insets = new Insets(0, 0, 5, 0);
			gbc_tfport.gridx = 4;
			gbc_tfport.gridy = 0;
			panel_2.add(tfport, gbc_tfport);

			JLabel label_2 = new JLabel(Messages
					.getString("AdvancedEmailCfgJPanel.label_2.text"));
			GridBagConstraints gbc_label_2 = new GridBagConstraints();
			gbc_label_2.anchor = GridBagConstraints.EAST;
			gbc_label_2.insets = new Insets(0, 0, 0, 5);
			gbc_label_2.gridx = 0;
			gbc_label_2.gridy = 1;
			panel_2.add(label_2, gbc_label_2);

			tfuser = new JTextField();
			tfuser.setText("");
			tfuser.setColumns(10);
			GridBagConstraints gbc_tfuser = new GridBagConstraints();
			gbc_tfuser.anchor = GridBagConstraints.NORTH;
			gbc_tfuser.fill = GridBagConstraints.HORIZONTAL;
			gbc_tfuser.insets = new Insets(0, 0, 0, 5);
			gbc_tfuser.gridx = 1;
			gbc_tfuser.gridy = 1;
			panel_2.add(tfuser, gbc_tfuser);

			JLabel label_3 = new JLabel(Messages
					.getString("AdvancedEmailCfgJPanel.label_3.text"));
			GridBagConstraints gbc_label_3 = new GridBagConstraints();
			gbc_label_3.anchor = GridBagConstraints.EAST;
			gbc_label_3.insets = new Insets(0, 0, 0, 5);
			gbc_label_3.gridx = 3;
			gbc_label_3.gridy = 1;
			panel_2.add(label_3, gbc_label_3);

			// Bottom-right cell of the connection grid, so it needs no spacing insets.
			pfpassword1 = new JPasswordField();
			pfpassword1.setText("");
			GridBagConstraints gbc_pfpassword1 = new GridBagConstraints();
			gbc_pfpassword1.anchor = GridBagConstraints.NORTH;
			gbc_pfpassword1.fill = GridBagConstraints.HORIZONTAL;
			gbc_pfpassword1.gridx = 4;
			gbc_pfpassword1.gridy = 1;
			panel_2.add(pfpassword1, gbc_pfpassword1);
		}
		{
			JPanel panel = new JPanel();
			panel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			panel
					.setBorder(new TitledBorder(null, Messages
							.getString("AdvancedEmailCfgJPanel.panel.borderTitle"),
							TitledBorder.LEADING,
							TitledBorder.TOP, null, null));
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.insets = new Insets(0, 0, 5, 0);
			gbc_panel.fill = GridBagConstraints.HORIZONTAL;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 1;
			add(panel, gbc_panel);
			GridBagLayout gbl_panel = new GridBagLayout();
			// Columns 0 and 2 hold the to and cc lists and have weight 1, so they share spare
			// width equally. The button column 1 keeps its fixed 147-pixel width.
			gbl_panel.columnWidths = new int[] { 170, 147, 170, 0 };
			gbl_panel.rowHeights = new int[] { 30, 23, 20, 30, 0, 0 };
			gbl_panel.columnWeights = new double[] { 1.0, 0.0, 1.0,
					Double.MIN_VALUE };
			gbl_panel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0,
					Double.MIN_VALUE };
			panel.setLayout(gbl_panel);
			{
				JScrollPane ccf = new JScrollPane();
				GridBagConstraints gbc_ccf = new GridBagConstraints();
				gbc_ccf.fill = GridBagConstraints.BOTH;
				// Spans all five rows, so the to list runs the full height beside the address
				// field and the three buttons in column 1.
				gbc_ccf.gridheight = 5;
				gbc_ccf.gridx = 0;
				gbc_ccf.gridy = 0;
				panel.add(ccf, gbc_ccf);

				ltmailto = new JList();
				ltmailto.setBorder(new TitledBorder(null, Messages
						.getString("AdvancedEmailCfgJPanel.ltmailto.borderTitle"),
						TitledBorder.LEADING,
						TitledBorder.TOP, null, null));
				ltmailto.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseClicked(MouseEvent e) {
						// getSelectedIndex returns -1 when nothing is selected, so the guard stops
						// a click on empty space from reading the model.
						int i = ltmailto.getSelectedIndex();
						if (i >= 0) {
							Object value = ltmailto.getModel().getElementAt(i);
							// Shows the clicked address in the shared field, where it can be
							// edited and added again or identified before deleting.
							tfmailaddress.setText(value.toString());
						}

						// an out-of-range index clears the selection in the cc list
						ltmailcc.setSelectedIndices(new int[] { 100 });
					}

				});
				ccf.setViewportView(ltmailto);
			}
			{
				tfmailaddress = new JTextField();
				tfmailaddress.setText("");
				tfmailaddress.setColumns(10);
				GridBagConstraints gbc_tfmailaddress = new GridBagConstraints();
				gbc_tfmailaddress.anchor = GridBagConstraints.SOUTH;
				gbc_tfmailaddress.fill = GridBagConstraints.HORIZONTAL;
				gbc_tfmailaddress.insets = new Insets(0, 0, 5, 5);
				gbc_tfmailaddress.gridx = 1;
				gbc_tfmailaddress.gridy = 0;
				panel.add(tfmailaddress, gbc_tfmailaddress);
			}
			{
				JScrollPane scrollPane_1 = new JScrollPane();
				GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
				gbc_scrollPane_1.insets = new Insets(0, 0, 5, 0);
				gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
				gbc_scrollPane_1.gridheight = 5;
				gbc_scrollPane_1.gridx = 2;
				gbc_scrollPane_1.gridy = 0;
				panel.add(scrollPane_1, gbc_scrollPane_1);
				{
					ltmailcc = new JList();
					ltmailcc.setBorder(new TitledBorder(null, Messages
							.getString("AdvancedEmailCfgJPanel.ltmailcc.borderTitle"),
							TitledBorder.LEADING,
							TitledBorder.TOP, null, null));
					ltmailcc.addMouseListener(new MouseAdapter() {

						@Override
						public void mouseClicked(MouseEvent e) {
							// Mirrors the to-list handler, so at most one of the two lists
							// normally keeps a selection after a click.
							int i = ltmailcc.getSelectedIndex();
							if (i >= 0) {
								Object value = ltmailcc.getModel().getElementAt(
										i);
								tfmailaddress.setText(value.toString());
							}

							// an out-of-range index clears the selection in the to list
							ltmailto.setSelectedIndices(new int[] { 100 });
						}

					});
					scrollPane_1.setViewportView(ltmailcc);
				}
			}
			{
				btnaddccmail = new JButton(Messages
						.getString("AdvancedEmailCfgJPanel.btnaddccmail.text"));
				btnaddccmail.setPreferredSize(new Dimension(60, 23));
				btnaddccmail.setMinimumSize(new Dimension(60, 20));
				btnaddccmail.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {

						// Relies on setUIData having installed a DefaultListModel. The list's
						// default model is a different class and would fail this cast.
						DefaultListModel listMailccModel = (DefaultListModel) ltmailcc
								.getModel();
						ltmailcc.setModel(listMailccModel);
						String address = tfmailaddress.getText();
						// Validation happens before the duplicate check, so text such as "bob"
						// gives the format message even if it is somehow already in the list.
						if (!isEmail(address)) {
							OptionPaneUtil
									.showMessage(Messages
											.getString("AdvancedEmailCfgJPanel.email.format.not.correct"));
							return;
						}
						if (listMailccModel.contains(address)) {
							OptionPaneUtil
									.showMessage(Messages
											.getString("AdvancedEmailCfgJPanel.email.alread.contained"));
							return;
						}
						listMailccModel.addElement(address);
					}

				});
				GridBagConstraints gbc_btnaddccmail = new GridBagConstraints();
				gbc_btnaddccmail.insets = new Insets(0, 0, 5, 5);
				gbc_btnaddccmail.gridx = 1;
				gbc_btnaddccmail.gridy = 1;
				panel.add(btnaddccmail, gbc_btnaddccmail);
			}
			{
				btnaddmailto = new JButton(
						Messages
								.getString("AdvancedEmailCfgJPanel.btnaddmailto.text"));
				btnaddmailto.setMinimumSize(new Dimension(60, 20));
				btnaddmailto.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// Same validation steps as the cc button, but the address is added to the
						// to list.
						DefaultListModel listMailToModel = (DefaultListModel) ltmailto
								.getModel();
						String address = tfmailaddress.getText();
						if (!isEmail(address)) {
							OptionPaneUtil
									.showMessage(Messages
											.getString("AdvancedEmailCfgJPanel.email.format.not.correct"));
							return;
						}
						if (listMailToModel.contains(address)) {
							OptionPaneUtil
									.showMessage(Messages
											.getString("AdvancedEmailCfgJPanel.email.alread.contained"));
							return;
						}
						listMailToModel.addElement(tfmailaddress.getText());

					}

				});
				GridBagConstraints gbc_btnaddmailto = new GridBagConstraints();
				gbc_btnaddmailto.insets = new Insets(0, 0, 5, 5);
				gbc_btnaddmailto.gridx = 1;
				gbc_btnaddmailto.gridy = 2;
				panel.add(btnaddmailto, gbc_btnaddmailto);
			}
			{
				btndelmail = new JButton(Messages
						.getString("AdvancedEmailCfgJPanel.btndelmail.text"));
				btndelmail.setPreferredSize(new Dimension(47, 23));
				btndelmail.setMinimumSize(new Dimension(60, 20));
				btndelmail.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {

						// When both lists somehow have a selection, the to list wins and only its
						// entry is removed. The click handlers normally clear the other list's
						// selection, so only one list is selected.
						if (ltmailto.getSelectedIndex() >= 0) {
							DefaultListModel listMailToModel = (DefaultListModel) ltmailto
									.getModel();
							listMailToModel.remove(ltmailto.getSelectedIndex());
							// Clears the shared field so the deleted address is not left there and
							// re-added by mistake.
							tfmailaddress.setText("");
						} else if (ltmailcc.getSelectedIndex() >= 0) {
							DefaultListModel listMailccModel = (DefaultListModel) ltmailcc
									.getModel();
							listMailccModel.remove(ltmailcc.getSelectedIndex());
							tfmailaddress.setText("");
						}

					}

				});
				GridBagConstraints gbc_btndelmail = new GridBagConstraints();
				gbc_btndelmail.insets = new Insets(0, 0, 5, 5);
				gbc_btndelmail.gridx = 1;
				gbc_btndelmail.gridy = 3;
				panel.add(btndelmail, gbc_btndelmail);
			}
		}
		{
			JPanel panel_1 = new JPanel();
			panel_1
					.setBorder(new TitledBorder(null, Messages
							.getString("AdvancedEmailCfgJPanel.panel_1.borderTitle"),
							TitledBorder.LEADING,
							TitledBorder.TOP, null, null));
			GridBagConstraints gbc_panel_1 = new GridBagConstraints();
			gbc_panel_1.fill = GridBagConstraints.HORIZONTAL;
			gbc_panel_1.gridx = 0;
			gbc_panel_1.gridy = 2;
			add(panel_1, gbc_panel_1);
			GridBagLayout gbl_panel_1 = new GridBagLayout();
			// Same three-column pattern as the recipient section: the time list stretches in
			// column 0, and the field and buttons sit in the fixed 105-pixel column 1.
			gbl_panel_1.columnWidths = new int[] { 170, 105, 170, 0 };
			gbl_panel_1.rowHeights = new int[] { 30, 23, 23, 0, 0, 0, 0, 0, 0 };
			gbl_panel_1.columnWeights = new double[] { 1.0, 0.0, 1.0,
					Double.MIN_VALUE };
			gbl_panel_1.rowWeights = new double[] { 1.0, 0.0, 0.0, 1.0, 1.0,
					1.0, 1.0, 1.0, Double.MIN_VALUE };
			panel_1.setLayout(gbl_panel_1);

			JScrollPane scrollPane_2 = new JScrollPane();
			GridBagConstraints gbc_scrollPane_2 = new GridBagConstraints();
			gbc_scrollPane_2.fill = GridBagConstraints.BOTH;
			gbc_scrollPane_2.insets = new Insets(0, 0, 0, 5);
			// Spans all eight grid rows, so the time list fills the left side next to the field
			// and the two buttons.
			gbc_scrollPane_2.gridheight = 8;
			gbc_scrollPane_2.gridx = 0;
			gbc_scrollPane_2.gridy = 0;
			panel_1.add(scrollPane_2, gbc_scrollPane_2);

			lttime = new JList();
			lttime.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					int i = lttime.getSelectedIndex();
					if (i >= 0) {
						Object value = lttime.getModel().getElementAt(i);
						tftime.setText(value.toString());
					}
				}

			});
			scrollPane_2.setViewportView(lttime);

			tftime = new JTextField();
			// The starting text comes from the resource bundle, and setUIData never overwrites it,
			// so it stays until the user clicks a time.
			tftime.setText(Messages
					.getString("AdvancedEmailCfgJPanel.tftime.text"));
			tftime.setColumns(10);
			GridBagConstraints gbc_tftime = new GridBagConstraints();
			gbc_tftime.fill = GridBagConstraints.BOTH;
			gbc_tftime.insets = new Insets(0, 0, 5, 5);
			gbc_tftime.gridx = 1;
			gbc_tftime.gridy = 0;
			panel_1.add(tftime, gbc_tftime);

			btnaddtime = new JButton(Messages
					.getString("AdvancedEmailCfgJPanel.btnaddtime.text"));
			btnaddtime.setMinimumSize(new Dimension(60, 20));
			btnaddtime.setMaximumSize(new Dimension(60, 20));
			btnaddtime.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					DefaultListModel listMailTimingModel = (DefaultListModel) lttime
							.getModel();
					String time = tftime.getText();
					// Accepts one or two digits on each side of a colon, so "7:5" passes and is
					// stored exactly as typed. Range checks follow separately.
					if (!time.matches("[0-9]{1,2}:[0-9]{1,2}")) {
						OptionPaneUtil
								.showMessage(Messages
										.getString("AdvancedEmailCfgJPanel.timing.format.not.correct"));
						return;
					}
					String[] hhmm = time.split(":");
					// The regex guarantees digits, so Integer.valueOf cannot throw here. "24:00"
					// fails this hour check and "23:60" fails the minute check below.
					if (Integer.valueOf(hhmm[0]) >= 24) {
						OptionPaneUtil
								.showMessage(Messages
										.getString("AdvancedEmailCfgJPanel.timing.format.not.correct.max"));
						return;
					}

					if (Integer.valueOf(hhmm[1]) >= 60) {
						OptionPaneUtil
								.showMessage(Messages
										.getString("AdvancedEmailCfgJPanel.timing.format.not.correct.max.min"));
						return;
					}
					// Duplicates are detected on the raw text, so "7:05" and "07:05" are both
					// accepted as separate entries for the same time.
					if (listMailTimingModel.contains(time)) {
						OptionPaneUtil
								.showMessage(Messages
										.getString("AdvancedEmailCfgJPanel.timing.alread.added"));
						return;
					}
					listMailTimingModel.addElement(time);
				}

			});
			GridBagConstraints gbc_btnaddtime = new GridBagConstraints();
			gbc_btnaddtime.anchor = GridBagConstraints.NORTH;
			gbc_btnaddtime.insets = new Insets(0, 0, 5, 5);
			gbc_btnaddtime.gridx = 1;
			gbc_btnaddtime.gridy = 1;
			panel_1.add(btnaddtime, gbc_btnaddtime);

			btndeltime = new JButton(Messages
					.getString("AdvancedEmailCfgJPanel.btndeltime.text"));
			btndeltime.setMinimumSize(new Dimension(60, 20));
			btndeltime.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Removes the selected time only. With no selection the button does nothing,
					// and tftime keeps its text.
					if (lttime.getSelectedIndex() >= 0) {
						DefaultListModel listMailTimingModel = (DefaultListModel) lttime
								.getModel();
						listMailTimingModel.remove(lttime.getSelectedIndex());
						tftime.setText("");
					}

				}
			});
			GridBagConstraints gbc_btndeltime = new GridBagConstraints();
			gbc_btndeltime.insets = new Insets(0, 0, 5, 5);
			gbc_btndeltime.anchor = GridBagConstraints.NORTH;
			gbc_btndeltime.gridx = 1;
			gbc_btndeltime.gridy = 2;
			panel_1.add(btndeltime, gbc_btndeltime);
		}
		// Loads the current configuration into the finished components. This must come last
		// because setUIData replaces the list models the handlers cast.
		setUIData();

		setVisible(true);
	}

	/**
	 * Discards unsaved edits by reloading every field from MailConfig and replacing all three list
	 * models with fresh ones.
	 */
	public void reset(){
		setUIData();
	}
	
	public boolean isEmail(String email) {

		if (email == null || "".equals(email)) {
			return false;
		}

		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Copies the fields into the MailConfig singleton, including the password char array turned
	 * into a String. The three lists are copied in display order, then the configuration is
	 * persisted with saveDoc.
	 */
	public void save() {
		MailConfig cfg = MailConfig.getInstance();
		cfg.setHost(tfhost.getText());
		cfg.setPort(tfport.getText());
		cfg.setUserName(tfuser.getText());
		cfg.setPassword(String.valueOf(pfpassword1.getPassword()));

		ListModel listMailToModel = ltmailto.getModel();
		List<String> mailtolist = new ArrayList<String>();
		for (int i = 0; i < listMailToModel.getSize(); i++) {
			mailtolist.add(listMailToModel.getElementAt(i).toString());
		}

		cfg.setMailTo(mailtolist);

		ListModel listMailccModel = ltmailcc.getModel();
		List<String> mailcclist = new ArrayList<String>();
		for (int i = 0; i < listMailccModel.getSize(); i++) {
			mailcclist.add(listMailccModel.getElementAt(i).toString());
		}

		cfg.setMailCC(mailcclist);

		ListModel listMailtimingModel = lttime.getModel();
		List<String> mailtiminglist = new ArrayList<String>();
		for (int i = 0; i < listMailtimingModel.getSize(); i++) {
			mailtiminglist.add(listMailtimingModel.getElementAt(i).toString());
		}
		cfg.setTiming(mailtiminglist);
		String senderStrSource = null;
		if (mailtolist.size() > 0) {
			senderStrSource = mailtolist.get(0);
		} else if (mailcclist.size() > 0) {
			senderStrSource = mailcclist.get(0);
		}
		if (senderStrSource != null) {
			String[] sts = senderStrSource.split("@");
			// An address that does not split into exactly two parts around "@", or the case of
			// both lists being empty, leaves the configured sender as it was.
			if (sts.length == 2) {
				cfg.setSender("WindDataService" + "@" + sts[1]);
			}
		}
		OpResult result = cfg.saveDoc();
		// Success or failure is shown in a dialog parented to this panel, and the error text from
		// saveDoc is added to the failure message.
		if (result.IsSuccess()) {
			OptionPaneUtil.showMessage(this, Messages
					.getString("CommonString.configuration.save.success"));
		} else {
			OptionPaneUtil.showMessage(this, Messages
					.getString("CommonString.configuration.save.fail")
					+ ":" + result.getErrorInfo());
		}

	}
	/**
	 * Builds a new DefaultListModel for each list rather than filling the old one, so values left
	 * over from earlier edits disappear. Steps run in order, so an exception logs and stops the
	 * load partway. For example, if getMailTo returns null, the host, port, user and password
	 * fields are already updated, but the to, cc and time lists keep their earlier models.
	 */
	private void setUIData() {
		MailConfig cfg = MailConfig.getInstance();
		try {
			tfhost.setText(cfg.getHost());
			tfport.setText(cfg.getPort());
			tfuser.setText(cfg.getUserName());
			pfpassword1.setText(cfg.getPassword());
			DefaultListModel listMailToModel = new DefaultListModel();
			List<String> tos = cfg.getMailTo();
			for (int i = 0; i < tos.size(); i++) {
				listMailToModel.addElement(tos.get(i));
			}
			ltmailto.setModel(listMailToModel);
			DefaultListModel listMailccModel = new DefaultListModel();
			List<String> ccs = cfg.getMailCC();
			for (int i = 0; i < ccs.size(); i++) {
				listMailccModel.addElement(ccs.get(i));
			}
			ltmailcc.setModel(listMailccModel);
			List<String> times = cfg.getTiming();
			DefaultListModel listTimingModel= new DefaultListModel();
			for (int i = 0; i < times.size(); i++) {
				listTimingModel.addElement(times.get(i));
			}

			lttime.setModel(listTimingModel);
		} catch (Exception ec) {
			logger.error(ec);
		}
	}
	/**
	 * Shared by all instances, and used only to record exceptions caught while loading the
	 * configuration.
	 */
	static Logger logger = Logger.getLogger(AdvancedEmailCfgJPanel.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Single editing field for both recipient lists: it receives clicked entries, supplies text to
	 * both add buttons and is cleared after a delete.
	 */
	private JTextField tfmailaddress;
	/**
	 * Holds the clicked or typed time that the add-time button validates. It is cleared after a
	 * time is deleted.
	 */
	private JTextField tftime;
	private JTextField tfhost;
	private JTextField tfport;
	private JTextField tfuser;

	private JPasswordField pfpassword1;

	private JList ltmailto;
	private JList ltmailcc;
	private JList lttime;
	private JButton btnaddtime;
	private JButton btndeltime;
	private JButton btndelmail;
	private JButton btnaddmailto;
	private JButton btnaddccmail;

}
