/*
 * A Swing panel for editing advanced settings that live in two singletons: AppConfig holds the
 * data directory, and ServerConfig holds the download, unzip, database-job and record-log options.
 * The constructor builds two titled sub-panels on GridBagLayouts and ends by calling setUIData,
 * which copies the stored values into the widgets; reset calls setUIData again. save checks three
 * numeric text fields, then writes and saves AppConfig, then writes and saves ServerConfig, and
 * stops with a message at the first failure. Both unzip checkboxes exist only when the app mode is
 * not Data2DbOnly, and setUIData and save repeat that same mode test before touching them.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Only the constructor, reset and save are visible outside the class; the widget fields are
 * private, so callers change the settings only through save.
 */
public class AdvancedServerCfgJPanel extends JPanel {

	/**
	 * Create the panel.
	 */
	public AdvancedServerCfgJPanel() {

		// The outer grid has one column and three weighted rows, and sub-panels go into rows 0 and
		// 1; the trailing Double.MIN_VALUE entries weight the extra column and row past the last
		// used one.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[2];
		gridBagLayout.rowHeights = new int[4];
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 1.0, 1.0,
				Double.MIN_VALUE };
		setLayout(gridBagLayout);

		// row is read only for the first sub-panel's gridy; every later component uses literal
		// gridx and gridy values, so the increments below do not move anything.
		int row = 0;
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null,
				Messages.getString("AdvancedServerCfgJPanel.panel.borderTitle"),
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 0, 5, 0);
		gbc_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = row;
		add(panel, gbc_panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Seven column entries: labels sit in column 0, editors in columns 1 to 2, and the
		// checkboxes and the browse button in columns 3 to 4.
		gbl_panel.columnWidths = new int[] { 120, 80, 43, 102, 113, 0, 0 };
		gbl_panel.rowHeights = new int[] { 32, 36, 0, 0 };
		gbl_panel.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 1.0, 0.0,
				Double.MIN_VALUE };
		gbl_panel.rowWeights = new double[] { 1.0, 1.0, 1.0, Double.MIN_VALUE };
		panel.setLayout(gbl_panel);

		row++;
		JLabel label = new JLabel(Messages
				.getString("AdvancedServerCfgJPanel.label.text"));
		// This label is added before the row 0 label but is shown in row 1, beside the
		// download-thread combo, because GridBagLayout places components by gridx and gridy, not
		// by the order they are added.
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.WEST;
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = 1;
		panel.add(label, gbc_label);

		JLabel lblData = new JLabel(Messages
				.getString("AdvancedServerCfgJPanel.lblData.text"));
		GridBagConstraints gbc_lblData = new GridBagConstraints();
		gbc_lblData.anchor = GridBagConstraints.WEST;
		gbc_lblData.insets = new Insets(0, 0, 5, 5);
		gbc_lblData.gridx = 0;
		gbc_lblData.gridy = 0;
		panel.add(lblData, gbc_lblData);

		tfdata = new JTextField();
		GridBagConstraints gbc_tfdata = new GridBagConstraints();
		gbc_tfdata.gridwidth = 2;
		gbc_tfdata.insets = new Insets(0, 0, 5, 5);
		gbc_tfdata.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfdata.gridx = 1;
		gbc_tfdata.gridy = 0;
		panel.add(tfdata, gbc_tfdata);
		tfdata.setColumns(10);

		JButton tbnchoosedatadir = new JButton(
				Messages.getString("AdvancedServerCfgJPanel.tbnchoosedatadir.text"));
		// The chooser opens at the directory typed in the field; if the field is empty, new
		// File("") resolves to the working directory, and a null return (cancelled, or the
		// directory does not exist) leaves the text unchanged.
		tbnchoosedatadir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					String newdir = selectDir(new File(tfdata.getText()));
					if (newdir != null)
						tfdata.setText(newdir);
				} catch (Exception ec) {
					logger.error(ec);
				}
			}

		});
		GridBagConstraints gbc_tbnchoosedatadir = new GridBagConstraints();
		gbc_tbnchoosedatadir.insets = new Insets(0, 0, 5, 0);
		gbc_tbnchoosedatadir.gridx = 3;
		gbc_tbnchoosedatadir.gridy = 0;
		panel.add(tbnchoosedatadir, gbc_tbnchoosedatadir);

		row++;
		// Empty here; setUIData fills it with the Integers 1 to 3.
		cbdownloadthread = new JComboBox();
		GridBagConstraints gbc_cbdownloadthread = new GridBagConstraints();
		gbc_cbdownloadthread.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbdownloadthread.insets = new Insets(0, 0, 5, 5);
		gbc_cbdownloadthread.gridx = 1;
		gbc_cbdownloadthread.gridy = 1;
		panel.add(cbdownloadthread, gbc_cbdownloadthread);

		JLabel label_3 = new JLabel(
				Messages.getString("AdvancedServerCfgJPanel.label_3.text"));
		GridBagConstraints gbc_label_3 = new GridBagConstraints();
		gbc_label_3.anchor = GridBagConstraints.WEST;
		gbc_label_3.insets = new Insets(0, 0, 5, 5);
		gbc_label_3.gridx = 0;
		gbc_label_3.gridy = 2;
		panel.add(label_3, gbc_label_3);

		tfdownloadretry = new JTextField();
		GridBagConstraints gbc_cbdownloadretry = new GridBagConstraints();
		gbc_cbdownloadretry.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbdownloadretry.insets = new Insets(0, 0, 5, 5);
		gbc_cbdownloadretry.gridx = 1;
		gbc_cbdownloadretry.gridy = 2;
		panel.add(tfdownloadretry, gbc_cbdownloadretry);

		JLabel lblNewLabel = new JLabel(
				Messages.getString("AdvancedServerCfgJPanel.lblNewLabel.text"));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 3;
		panel.add(lblNewLabel, gbc_lblNewLabel);

		tfBackFileKeepDays = new JTextField();
		GridBagConstraints gbc_tfBackFileKeepDays = new GridBagConstraints();
		gbc_tfBackFileKeepDays.insets = new Insets(0, 0, 5, 5);
		gbc_tfBackFileKeepDays.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfBackFileKeepDays.gridx = 1;
		gbc_tfBackFileKeepDays.gridy = 3;
		panel.add(tfBackFileKeepDays, gbc_tfBackFileKeepDays);
		tfBackFileKeepDays.setColumns(10);
		// In Data2DbOnly mode both checkbox fields stay null, so any new code that uses them needs
		// the same mode test.
		if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
			chckbxUnzipFile = new JCheckBox(Messages.getString("AdvancedServerCfgJPanel.chckbxUnzipFile.text"));
			GridBagConstraints gbc_chckbxUnzipFile = new GridBagConstraints();
			gbc_chckbxUnzipFile.anchor = GridBagConstraints.WEST;
			gbc_chckbxUnzipFile.gridwidth = 2;
			gbc_chckbxUnzipFile.insets = new Insets(0, 0, 0, 5);
			gbc_chckbxUnzipFile.gridx = 3;
			gbc_chckbxUnzipFile.gridy = 1;
			panel.add(chckbxUnzipFile, gbc_chckbxUnzipFile);
			
			chckbxKeepUnzipFile = new JCheckBox(Messages.getString("AdvancedServerCfgJPanel.chckbxKeepUnzipFile.text"));
			GridBagConstraints gbc_chckbxKeepUnzipFile = new GridBagConstraints();
			gbc_chckbxKeepUnzipFile.insets = new Insets(0, 0, 0, 5);
			gbc_chckbxKeepUnzipFile.gridx = 3;
			gbc_chckbxKeepUnzipFile.gridy = 2;
			panel.add(chckbxKeepUnzipFile, gbc_chckbxKeepUnzipFile);
		}


		JPanel panel_1 = new JPanel();
		panel_1.setBorder(new TitledBorder(null, Messages.getString("AdvancedServerCfgJPanel.panel_1.borderTitle"),
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(0, 0, 5, 0);
		gbc_panel_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel_1.gridx = 0;
		gbc_panel_1.gridy = 1;
		add(panel_1, gbc_panel_1);
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// Uses the same column widths as the first sub-panel, so the label and editor columns of
		// the two bordered groups line up.
		gbl_panel_1.columnWidths = new int[] { 120, 80, 43, 102, 113, 0, 0 };
		gbl_panel_1.rowHeights = new int[] { 0, 0, 0, 0, 0, 0 };
		gbl_panel_1.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_panel_1.rowWeights = new double[] { 1.0, 0.0, 1.0, 1.0, 1.0, Double.MIN_VALUE };
		panel_1.setLayout(gbl_panel_1);

		JLabel label_1 = new JLabel(
				Messages.getString("AdvancedServerCfgJPanel.label_1.text"));
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.anchor = GridBagConstraints.WEST;
		gbc_label_1.insets = new Insets(0, 0, 5, 5);
		gbc_label_1.gridx = 0;
		gbc_label_1.gridy = 0;
		panel_1.add(label_1, gbc_label_1);

		cbdata2dbthread = new JComboBox();
		// Ten visible rows is more than the five items setUIData adds, so the whole list drops
		// down without a scrollbar.
		cbdata2dbthread.setMaximumRowCount(10);
		GridBagConstraints gbc_cbdata2dbthread = new GridBagConstraints();
		gbc_cbdata2dbthread.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbdata2dbthread.insets = new Insets(0, 0, 5, 5);
		gbc_cbdata2dbthread.gridx = 1;
		gbc_cbdata2dbthread.gridy = 0;
		panel_1.add(cbdata2dbthread, gbc_cbdata2dbthread);
		
		cb_autoExpandField = new JCheckBox(Messages.getString("AdvancedServerCfgJPanel.cb_autoExpandField.text"));
		GridBagConstraints gbc_cb_autoExpandField = new GridBagConstraints();
		gbc_cb_autoExpandField.anchor = GridBagConstraints.WEST;
		gbc_cb_autoExpandField.gridwidth = 2;
		gbc_cb_autoExpandField.insets = new Insets(0, 0, 5, 5);
		gbc_cb_autoExpandField.gridx = 3;
		gbc_cb_autoExpandField.gridy = 0;
		panel_1.add(cb_autoExpandField, gbc_cb_autoExpandField);

		cbclearlog = new JCheckBox(Messages.getString("AdvancedServerCfgJPanel.cbclearlog.text")); 
		
		GridBagConstraints gbc_cbclearlog = new GridBagConstraints();
		gbc_cbclearlog.anchor = GridBagConstraints.WEST;
		gbc_cbclearlog.gridwidth = 2;
		gbc_cbclearlog.insets = new Insets(0, 0, 5, 5);
		gbc_cbclearlog.gridx = 3;
		gbc_cbclearlog.gridy = 1;
		panel_1.add(cbclearlog, gbc_cbclearlog);
		// The keep-days field can be edited only while clear-log is ticked; tfrecorddays is
		// assigned further down, which is fine because the listener runs only on a click after
		// construction.
		cbclearlog.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				tfrecorddays.setEditable(cbclearlog.isSelected());
				
			}});
		
				cbwriterecordlog = new JCheckBox(Messages.getString("AdvancedServerCfgJPanel.cbwriterecordlog.text")); 
		 
		GridBagConstraints gbc_cbwriterecordlog = new GridBagConstraints();
		gbc_cbwriterecordlog.anchor = GridBagConstraints.WEST;
		gbc_cbwriterecordlog.gridwidth = 2;
		gbc_cbwriterecordlog.insets = new Insets(0, 0, 5, 5);
		gbc_cbwriterecordlog.gridx = 0;
		gbc_cbwriterecordlog.gridy = 3;
		panel_1.add(cbwriterecordlog, gbc_cbwriterecordlog);

		JLabel label_5 = new JLabel(Messages.getString("AdvancedServerCfgJPanel.label_5.text"));
		GridBagConstraints gbc_label_5 = new GridBagConstraints();
		gbc_label_5.anchor = GridBagConstraints.WEST;
		gbc_label_5.insets = new Insets(0, 0, 5, 5);
		gbc_label_5.gridx = 0;
		gbc_label_5.gridy = 1;
		panel_1.add(label_5, gbc_label_5);

		tfrecorddays = new JTextField();
		GridBagConstraints gbc_tfrecorddays = new GridBagConstraints();
		gbc_tfrecorddays.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfrecorddays.insets = new Insets(0, 0, 5, 5);
		gbc_tfrecorddays.gridx = 1;
		gbc_tfrecorddays.gridy = 1;
		panel_1.add(tfrecorddays, gbc_tfrecorddays);
		tfrecorddays.setColumns(10);

		// Must run last, because setUIData dereferences every widget field created above.
		setUIData();
	}

	/**
	 * Throws away unsaved edits by reloading every widget from the current singletons.
	 */
	public void reset() {
		setUIData();

	}

	/**
	 * The combos are cleared before they are refilled, so repeated resets do not add duplicate
	 * items. Any exception is logged, and widgets after the failing step keep their previous
	 * contents.
	 */
	private void setUIData() {
		try {
			tfdata.setText(AppConfig.getInstance().getFileDataDir());
			// 数据下载线程数
			cbdownloadthread.removeAllItems();
			for (int i = 1; i <= 3; i++) {
				cbdownloadthread.addItem(i);
			}
			ServerConfig scfg = ServerConfig.getInstance();
			// The items are Integers, so this selects something only if the stored value equals
			// one of them; otherwise the first item stays selected, because DefaultComboBoxModel
			// selects the first element added to an empty model. For example, a stored value of 4
			// leaves 1 shown.
			cbdownloadthread.setSelectedItem(scfg.getDownloadThread());

			tfdownloadretry.setText(Integer.toString(scfg.getDownloadRetryCount()));
			tfBackFileKeepDays.setText(Integer.toString(scfg.getKeepBackFileDays()));
			// Must match the mode test in the constructor, since the checkboxes are null
			// otherwise.
			if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
				chckbxUnzipFile.setSelected(scfg.getUnzipFile());
				chckbxKeepUnzipFile.setSelected(scfg.getKeepZipFile());
			}
			// 数据到数据库线程数
			cbdata2dbthread.removeAllItems();
			for (int i = 1; i <= 5; i++) {
				cbdata2dbthread.addItem(i);
			}
			cbdata2dbthread.setSelectedItem(scfg.getDBJobThreadCount());

			cbclearlog.setSelected(scfg.getClearLog());
			cbwriterecordlog.setSelected(scfg.getWriteRecordLog());
			// Done by hand because setSelected does not fire ActionEvents, so the clear-log
			// listener does not run during loading.
			tfrecorddays.setEditable(cbclearlog.isSelected());
			tfrecorddays.setText(Integer.toString(scfg.getRecordLogKeepDays()));
			
			cb_autoExpandField.setSelected(scfg.getAutoExpandField());
		} catch (Exception ec) {
			logger.error(ec);
		}
	}

	/**
	 * Validation happens in field order, and the first bad field shows its message and returns
	 * before anything is written. Because AppConfig is saved before ServerConfig, a failure when
	 * saving ServerConfig still leaves the new data directory saved. On success the message asks
	 * for a restart.
	 */
	public void save() {
		if (!isNumber(tfdownloadretry.getText())) {
			OptionPaneUtil
					.showMessage(Messages.getString("AdvancedServerCfgJPanel.download.thread.positive"));
			return;
		}
		if(!isNumber(tfBackFileKeepDays.getText())) {
			OptionPaneUtil.showMessage(Messages.getString("AdvancedServerCfgJPanel.download.data.keep.days"));
			return;
		}
		if (!isNumber(tfrecorddays.getText())) {
			OptionPaneUtil.showMessage(Messages.getString("AdvancedServerCfgJPanel.log.keep.days"));
			return;
		}
		OpResult saveResult = new OpResult();
		AppConfig appcfg = AppConfig.getInstance();
		appcfg.setFileDataDir(tfdata.getText());
		saveResult = appcfg.saveDoc();
		if (!saveResult.IsSuccess()) {
			OptionPaneUtil.showMessage(String.format(
					Messages.getString("AdvancedServerCfgJPanel.save.config.fail"),"appconfig.xml",saveResult.getErrorInfo()));
			return;
		}
		ServerConfig svcfg = ServerConfig.getInstance();
		
		// The selected Integer becomes text, so item 2 is stored as "2".
		svcfg.setDownloadThread((cbdownloadthread.getSelectedItem()).toString());
		svcfg.setDownloadRetryCount(tfdownloadretry.getText().trim());
		// isNumber has already rejected any text with spaces, so trim makes no difference to input
		// that gets this far.
		svcfg.setKeepBackFileDays(Integer.parseInt(tfBackFileKeepDays.getText().trim()));
		if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {
			svcfg.setUnzipFile(chckbxUnzipFile.isSelected());
			svcfg.setKeepZipFile(chckbxKeepUnzipFile.isSelected());
		}
		svcfg.setDBJobThreadCount((cbdata2dbthread.getSelectedItem()).toString());
		
		svcfg.setWriteRecordLog(cbwriterecordlog.isSelected());
		svcfg.setClearLog(cbclearlog.isSelected());
		// Passed as raw text, unlike the keep-days value above, which is parsed to an int first.
		svcfg.setRecordLogKeepDays(tfrecorddays.getText());
		
		svcfg.setAutoExpandField(cb_autoExpandField.isSelected());

		saveResult = svcfg.saveDoc();
		if (!saveResult.IsSuccess()) {
			OptionPaneUtil.showMessage(String.format(
					Messages.getString("AdvancedServerCfgJPanel.save.config.fail"),"serverconfig.xml",saveResult.getErrorInfo()));
			return;
		}
		OptionPaneUtil.showMessage(Messages.getString("CommonString.save.config.success.restart"));
	}

	/**
	 * Accepts only a whole string of one or more ASCII digits, because matches must cover the full
	 * input: "007" passes, while "", "-1", " 5" and null fail.
	 */
	protected static boolean isNumber(String value) {
		if (value == null)
			return false;
		return value.matches("[0-9]+");
	}

	/**
	 * Returns the chosen directory, shortened to a path relative to the working directory when it
	 * lies inside it. For example, with working directory /opt/app, choosing /opt/app/data/in
	 * returns "data/in", but choosing /opt/app itself returns "/opt/app", because the prefix
	 * includes the trailing separator.
	 */
	private String selectDir(File curdir) {
		JFileChooser fDialog = new JFileChooser();
		fDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// JFileChooser falls back to an existing parent, or the default directory, when this path
		// does not exist.
		if (curdir != null)
			fDialog.setCurrentDirectory(curdir.getAbsoluteFile());
		// A null parent means the dialog is not attached to this panel's window.
		int result = fDialog.showOpenDialog(null);
		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fDialog.getSelectedFile();
			// A path typed into the chooser may not exist; in that case the user is told and null
			// is returned, like a cancel.
			if (selectedFile.exists()) {
				String newdir = selectedFile.getPath();
				String relativedir = new File("").getAbsolutePath()
						+ File.separator;
				if (newdir.startsWith(relativedir))
					newdir = newdir.substring(relativedir.length());
				return newdir;
			} else
				OptionPaneUtil.showMessage(Messages.getString("CommonString.dir.not.exist"));
		}
		return null;
	}

	/**
	 * Shared by the browse listener and setUIData, which log exceptions rather than rethrowing
	 * them.
	 */
	static Logger logger = Logger.getLogger(AdvancedServerCfgJPanel.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the data directory as saved to AppConfig, which may be a relative path produced by
	 * selectDir.
	 */
	private JTextField tfdata;
	private JComboBox cbdownloadthread;
	private JTextField tfdownloadretry;
	private JComboBox cbdata2dbthread;
	private JTextField tfrecorddays;
	private JCheckBox cbclearlog;
	private JCheckBox cbwriterecordlog;
	private JCheckBox cb_autoExpandField;
	private JTextField tfBackFileKeepDays;
	/**
	 * Stays null when the app mode is Data2DbOnly, as does chckbxKeepUnzipFile.
	 */
	private JCheckBox chckbxUnzipFile;
	private JCheckBox chckbxKeepUnzipFile;
}
