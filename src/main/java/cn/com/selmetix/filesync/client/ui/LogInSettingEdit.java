/*
 * A modal settings dialog for login lets the user choose an application mode, a web server, HTTPS
 * use and HTTP proxy details. The constructor builds the GridBag layout first. It then fills the
 * controls from the AppConfig, ProxyInfo, LoginCRMInfo, WebServer and WebServerEx singletons, and
 * centres the window. The mode combo's listener enables or disables the server and proxy controls,
 * so it must only fire after every control exists. OK writes the server, proxy and mode settings
 * back in that order, and stops at the first failed save with the dialog still open. Cancel and
 * the close box only hide the dialog.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.ProxyInfo;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class LogInSettingEdit extends JDialog {

	/**
	 * 登陆属性设置界面
	 */
	private static final long serialVersionUID = 1L;
	private JTextField tfproxyhost;
	private JTextField tfport;
	private JTextField tfproxyuser;
	private JPasswordField tfpassword;
	private JCheckBox cbuseproxy;
	private JCheckBox chckbxSftp;
	private JPanel panelproxy;
	private JComboBox cbftpservers;
	private JCheckBox ckbx_https;
	/**
	 * The only proxy type offered. Its listener keeps it selected, and it is enabled together with
	 * the other proxy fields.
	 */
	JRadioButton rdbtnhttp;
	/**
	 * Owner whose refreshUI is called after every save has succeeded.
	 */
	LoginCRM parent;
	protected Logger logger = Logger.getLogger(LogInSettingEdit.class);
	/**
	 * Holds four entries whose positions are read as AppMode ordinals, both when loading and when
	 * saving.
	 */
	private JComboBox appModeChoice;
	/**
	 * Opens the special web server dialog. It is disabled together with the server combo in
	 * Data2DbOnly mode.
	 */
	private JButton btnprivateline;
	/**
	 * Create the dialog.
	 */
	public LogInSettingEdit(final LoginCRM parent) {
		// Being modal, setVisible(true) blocks the caller until one of the buttons or the close
		// box hides the dialog.
		setModal(true);
		// With DO_NOTHING_ON_CLOSE set below, this handler is the only close behaviour: it hides
		// the dialog and saves nothing, the same as Cancel.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				LogInSettingEdit.this.setVisible(false);
			};
		});
		logger.info("登陆设置开始");
		setTitle(Messages.getString("LogInSettingEdit.this.title"));
		setMinimumSize(new Dimension(400, 200));
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setBounds(new Rectangle(300, 300, 0, 0));
		setAlwaysOnTop(true);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Five rows: mode and HTTPS in row 0, the server in row 1, the proxy panel in row 2, and
		// the OK and Cancel buttons sharing row 4.
		gridBagLayout.columnWidths = new int[]{208, 100, 0};
		gridBagLayout.rowHeights = new int[]{10, 10, 0, 0, 40};
		gridBagLayout.columnWeights = new double[]{1.0, 0.0, 0.0};
		gridBagLayout.rowWeights = new double[]{1.0, 1.0, 0.0, 0.0, 1.0};
		getContentPane().setLayout(gridBagLayout);
		{
			JLabel label_4 = new JLabel(Messages.getString("LogInSettingEdit.label_4.text"));
			GridBagConstraints gbc_label_4 = new GridBagConstraints();
			gbc_label_4.anchor = GridBagConstraints.EAST;
			gbc_label_4.insets = new Insets(0, 0, 5, 5);
			gbc_label_4.gridx = 0;
			gbc_label_4.gridy = 0;
			getContentPane().add(label_4, gbc_label_4);
		}
		{

			appModeChoice = new JComboBox();
			// Applies the selected mode to the other controls. It fires both when the user picks a
			// mode and when setAppMode selects the stored one during construction.
			appModeChoice.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int index = appModeChoice.getSelectedIndex();
					// Relies on the combo order matching AppMode.values(), for example index 0
					// maps to the first constant.
					AppMode mode = AppMode.values()[index];
					boolean data2dbonly = mode == AppMode.Data2DbOnly;
					// The proxy fields end up enabled only when the mode is not Data2DbOnly and
					// the proxy box is ticked. For example, Data2DbOnly with the box ticked still
					// disables them.
					boolean userproxy = cbuseproxy != null ? cbuseproxy.isSelected() : false;
					setProxyUIEnable(!data2dbonly && userproxy);
					if(cbuseproxy != null)
						cbuseproxy.setEnabled(!data2dbonly);
					cbftpservers.setEnabled(!data2dbonly);
					btnprivateline.setEnabled(!data2dbonly);
					if(chckbxSftp != null)
						chckbxSftp.setEnabled(!data2dbonly);
				}
			});
			GridBagConstraints gbc_appModeChoice = new GridBagConstraints();
			gbc_appModeChoice.insets = new Insets(0, 0, 5, 5);
			gbc_appModeChoice.fill = GridBagConstraints.HORIZONTAL;
			gbc_appModeChoice.gridx = 1;
			gbc_appModeChoice.gridy = 0;
			getContentPane().add(appModeChoice, gbc_appModeChoice);
		}
		{
			ckbx_https = new JCheckBox(Messages.getString("LogInSettingEdit.ckbx_https.text"));
			// Toggling HTTPS rebuilds the server list. This also happens when setAppMode loads the
			// stored HTTPS flag and that changes the box's state.
			ckbx_https.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					setWebServerConfig();
				}
			});
			GridBagConstraints gbc_ckbx_https = new GridBagConstraints();
			gbc_ckbx_https.insets = new Insets(0, 0, 5, 0);
			gbc_ckbx_https.gridx = 2;
			gbc_ckbx_https.gridy = 0;
			getContentPane().add(ckbx_https, gbc_ckbx_https);
		}
		{
			JLabel lblFtp = new JLabel(Messages.getString("LogInSettingEdit.lblFtp.text"));

			GridBagConstraints gbc_lblFtp = new GridBagConstraints();
			gbc_lblFtp.anchor = GridBagConstraints.EAST;
			gbc_lblFtp.insets = new Insets(0, 0, 5, 5);
			gbc_lblFtp.gridx = 0;
			gbc_lblFtp.gridy = 1;
			getContentPane().add(lblFtp, gbc_lblFtp);
		}
		{
			cbftpservers = new JComboBox();
			cbftpservers.setPreferredSize(new Dimension(200, 22));
			cbftpservers.setMinimumSize(new Dimension(200, 20));
			GridBagConstraints gbc_cbftpservers = new GridBagConstraints();
			gbc_cbftpservers.insets = new Insets(0, 0, 5, 5);
			gbc_cbftpservers.fill = GridBagConstraints.HORIZONTAL;
			gbc_cbftpservers.gridx = 1;
			gbc_cbftpservers.gridy = 1;
			getContentPane().add(cbftpservers, gbc_cbftpservers);
		}
		{
			JPanel panel = new JPanel();
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.anchor = GridBagConstraints.NORTH;
			gbc_panel.gridwidth = 4;
			gbc_panel.insets = new Insets(0, 0, 5, 0);
			gbc_panel.fill = GridBagConstraints.HORIZONTAL;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 2;
			getContentPane().add(panel, gbc_panel);
			GridBagLayout gbl_panel = new GridBagLayout();
			gbl_panel.columnWidths = new int[]{0, 0};
			gbl_panel.rowHeights = new int[]{0, 0, 0};
			gbl_panel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gbl_panel.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
			panel.setLayout(gbl_panel);
			{
				cbuseproxy = new JCheckBox(Messages.getString("LogInSettingEdit.cbuseproxy.text"));
				GridBagConstraints gbc_cbuseproxy = new GridBagConstraints();
				gbc_cbuseproxy.anchor = GridBagConstraints.WEST;
				gbc_cbuseproxy.insets = new Insets(0, 0, 5, 0);
				gbc_cbuseproxy.gridx = 0;
				gbc_cbuseproxy.gridy = 0;
				panel.add(cbuseproxy, gbc_cbuseproxy);
				// Enables the fields purely from the box. The mode is not rechecked here, because
				// in Data2DbOnly mode the box itself is disabled and cannot be clicked.
				cbuseproxy.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						boolean buserProxy = cbuseproxy.isSelected();
						setProxyUIEnable(buserProxy);
					}
				});
			}
			{
				panelproxy = new JPanel();
				GridBagConstraints gbc_panelproxy = new GridBagConstraints();
				gbc_panelproxy.fill = GridBagConstraints.HORIZONTAL;
				gbc_panelproxy.gridx = 0;
				gbc_panelproxy.gridy = 1;
				panel.add(panelproxy, gbc_panelproxy);
				panelproxy.setBorder(new TitledBorder(null, Messages.getString("LogInSettingEdit.proxy.border"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
				GridBagLayout gbl_panelproxy = new GridBagLayout();
				gbl_panelproxy.columnWidths = new int[] { 60, 86, 64, 0, 0 };
				gbl_panelproxy.rowHeights = new int[] { 0, 0, 0, 0 };
				gbl_panelproxy.columnWeights = new double[]{0.0, 0.0, 1.0, 1.0, Double.MIN_VALUE};
				gbl_panelproxy.rowWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
				panelproxy.setLayout(gbl_panelproxy);
				{
					JLabel label = new JLabel(Messages.getString("LogInSettingEdit.label.text"));
					GridBagConstraints gbc_label = new GridBagConstraints();
					gbc_label.insets = new Insets(0, 0, 5, 5);
					gbc_label.anchor = GridBagConstraints.EAST;
					gbc_label.gridx = 0;
					gbc_label.gridy = 0;
					panelproxy.add(label, gbc_label);
				}
				{
					tfproxyhost = new JTextField();
					GridBagConstraints gbc_tfproxyhost = new GridBagConstraints();
					gbc_tfproxyhost.gridwidth = 3;
					gbc_tfproxyhost.insets = new Insets(0, 0, 5, 0);
					gbc_tfproxyhost.fill = GridBagConstraints.HORIZONTAL;
					gbc_tfproxyhost.gridx = 1;
					gbc_tfproxyhost.gridy = 0;
					panelproxy.add(tfproxyhost, gbc_tfproxyhost);
					tfproxyhost.setColumns(10);
				}
				{
					JLabel label_1 = new JLabel(Messages.getString("LogInSettingEdit.label_1.text"));
					GridBagConstraints gbc_label_1 = new GridBagConstraints();
					gbc_label_1.anchor = GridBagConstraints.EAST;
					gbc_label_1.insets = new Insets(0, 0, 5, 5);
					gbc_label_1.gridx = 0;
					gbc_label_1.gridy = 1;
					panelproxy.add(label_1, gbc_label_1);
				}
				{
					tfport = new JTextField();
					GridBagConstraints gbc_tfport = new GridBagConstraints();
					gbc_tfport.insets = new Insets(0, 0, 5, 5);
					gbc_tfport.fill = GridBagConstraints.HORIZONTAL;
					gbc_tfport.gridx = 1;
					gbc_tfport.gridy = 1;
					panelproxy.add(tfport, gbc_tfport);
					tfport.setColumns(10);
				}
				{
					JPanel panelproxytype = new JPanel();
					panelproxytype.setBorder(new TitledBorder(null, Messages.getString("LogInSettingEdit.proxy.type"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
					GridBagConstraints gbc_panelproxytype = new GridBagConstraints();
					gbc_panelproxytype.gridwidth = 3;
					gbc_panelproxytype.insets = new Insets(0, 0, 0, 5);
					gbc_panelproxytype.fill = GridBagConstraints.BOTH;
					gbc_panelproxytype.gridx = 0;
					gbc_panelproxytype.gridy = 2;
					panelproxy.add(panelproxytype, gbc_panelproxytype);
					{
						rdbtnhttp = new JRadioButton("HTTP 1.0/1.1");
						panelproxytype.add(rdbtnhttp);
						rdbtnhttp.setSelected(true);
						// A lone radio button outside a ButtonGroup can be clicked off.
						// Reselecting it here keeps HTTP as the proxy type.
						rdbtnhttp.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								rdbtnhttp.setSelected(true);
							}
						});
					}
				}
				{
					JPanel panelauth = new JPanel();
					panelauth.setBorder(new TitledBorder(null, Messages.getString("LogInSettingEdit.proxy.auth"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
					GridBagConstraints gbc_panelauth = new GridBagConstraints();
					gbc_panelauth.fill = GridBagConstraints.BOTH;
					gbc_panelauth.gridx = 3;
					gbc_panelauth.gridy = 2;
					panelproxy.add(panelauth, gbc_panelauth);
					GridBagLayout gbl_panelauth = new GridBagLayout();
					gbl_panelauth.columnWidths = new int[]{44, 66, 0};
					gbl_panelauth.rowHeights = new int[]{20, 0, 0};
					gbl_panelauth.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
					gbl_panelauth.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
					panelauth.setLayout(gbl_panelauth);
					{
						JLabel label_2 = new JLabel(Messages.getString("LogInSettingEdit.label_2.text"));
						GridBagConstraints gbc_label_2 = new GridBagConstraints();
						gbc_label_2.anchor = GridBagConstraints.WEST;
						gbc_label_2.insets = new Insets(0, 0, 5, 5);
						gbc_label_2.gridx = 0;
						gbc_label_2.gridy = 0;
						panelauth.add(label_2, gbc_label_2);
					}
					{
						tfproxyuser = new JTextField();
						GridBagConstraints gbc_tfproxyuser = new GridBagConstraints();
						gbc_tfproxyuser.fill = GridBagConstraints.HORIZONTAL;
						gbc_tfproxyuser.insets = new Insets(0, 0, 5, 0);
						gbc_tfproxyuser.anchor = GridBagConstraints.NORTH;
						gbc_tfproxyuser.gridx = 1;
						gbc_tfproxyuser.gridy = 0;
						panelauth.add(tfproxyuser, gbc_tfproxyuser);
						tfproxyuser.setColumns(10);
					}
					{
						JLabel label_3 = new JLabel(Messages.getString("LogInSettingEdit.proxy.pass"));
						GridBagConstraints gbc_label_3 = new GridBagConstraints();
						gbc_label_3.anchor = GridBagConstraints.EAST;
						gbc_label_3.insets = new Insets(0, 0, 0, 5);
						gbc_label_3.gridx = 0;
						gbc_label_3.gridy = 1;
						panelauth.add(label_3, gbc_label_3);
					}
					{
						tfpassword = new JPasswordField();
						GridBagConstraints gbc_tfpassword = new GridBagConstraints();
						gbc_tfpassword.fill = GridBagConstraints.HORIZONTAL;
						gbc_tfpassword.gridx = 1;
						gbc_tfpassword.gridy = 1;
						panelauth.add(tfpassword, gbc_tfpassword);
						tfpassword.setColumns(10);
					}
				}
			}
		}
		
		// Raises the minimum height from 200 to 300. The window is not resizable, so this minimum
		// largely fixes its size.
		setMinimumSize(new Dimension(400, 300));
		setResizable(false);
		this.parent = parent;
		{
			JButton btnok = new JButton(Messages.getString("LogInSettingEdit.btnok.text"));
			btnok.setHorizontalAlignment(SwingConstants.LEFT);
			// The && chain saves the web server, then the proxy, then the mode, skipping the rest
			// once one returns false. An earlier save that succeeded is therefore kept even when a
			// later one fails and the dialog stays open.
			btnok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					if (saveWebServer()
							&& saveProxyData()
							&& saveAppMode()) {
						LogInSettingEdit.this.setVisible(false);
						parent.refreshUI();
					}
				}
			});
			{
				btnprivateline = new JButton(Messages.getString("LogInSettingEdit.button.text"));
				btnprivateline.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The dialog is given this dialog as its owner. It is created anew on
						// every click.
						SetSpecialWebServerDlg specialLineSettingdlg = new SetSpecialWebServerDlg(LogInSettingEdit.this);
						specialLineSettingdlg.setVisible(true);
					}
				});
				GridBagConstraints gbc_btnprivateline = new GridBagConstraints();
				gbc_btnprivateline.insets = new Insets(0, 0, 5, 0);
				gbc_btnprivateline.gridx = 2;
				gbc_btnprivateline.gridy = 1;
				getContentPane().add(btnprivateline, gbc_btnprivateline);
			}
			GridBagConstraints gbc_btnok = new GridBagConstraints();
			gbc_btnok.anchor = GridBagConstraints.WEST;
			gbc_btnok.insets = new Insets(0, 0, 0, 5);
			gbc_btnok.gridx = 1;
			gbc_btnok.gridy = 4;
			getContentPane().add(btnok, gbc_btnok);
		}
		{
			JButton btncancel = new JButton(Messages.getString("LogInSettingEdit.btncancel.text"));
			btncancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Hides the dialog without reloading the controls from configuration.
					LogInSettingEdit.this.setVisible(false);
				}
			});
			
			GridBagConstraints gbc_btncancel = new GridBagConstraints();
			gbc_btncancel.anchor = GridBagConstraints.EAST;
			gbc_btncancel.gridx = 1;
			gbc_btncancel.gridy = 4;
			getContentPane().add(btncancel, gbc_btncancel);
		}

		// setProxyData must run before setAppMode. The mode listener reads
		// cbuseproxy.isSelected(), and setSelected on the box does not fire its action listener,
		// so the proxy fields get their enabled state only through this later mode selection.
		setWebServerConfig();
		setProxyData();
		setAppMode();
		// Centring below uses the dialog's current width and height, which the minimum size above
		// has already enlarged.
		setPreferredSize(new Dimension(400, 200));
		setPosition();
		logger.info("Web登陆设置结束");
	}

	/**
	 * Enables or disables every proxy input at once. The null checks let it be called however far
	 * construction has got. It does not touch cbuseproxy, whose state the callers manage
	 * separately.
	 */
	private void setProxyUIEnable(boolean bEnable) {

		if(tfproxyhost != null){
			tfproxyhost.setEnabled(bEnable);
		}
		if(tfport != null){
			tfport.setEnabled(bEnable);
		}
		if(tfproxyuser != null){
			tfproxyuser.setEnabled(bEnable);
		}
		if(tfpassword != null){
			tfpassword.setEnabled(bEnable);
		}
		
		if(rdbtnhttp != null){
			rdbtnhttp.setEnabled(bEnable);
		}
		
	}

	/**
	 * Centres the dialog by subtracting its size from the screen size and halving the rest. For a
	 * 1920x1080 screen and a 400x300 dialog this gives x = 760 and y = 390.
	 */
	private void setPosition() {
		// 获取Toolkit
		Toolkit tk = Toolkit.getDefaultToolkit();
		// 获取屏幕大小
		Dimension screenSize = tk.getScreenSize();
		double scwidth = screenSize.getWidth();
		double scheight = screenSize.getHeight();
		int width = this.getWidth();
		int height = this.getHeight();
		int x = (int) ((scwidth - width) / 2);
		int y = (int) ((scheight - height) / 2);
		// The zero width and height rely on Window enlarging a size below the minimum, so only the
		// position really changes.
		this.setBounds(x, y, 0, 0);
	}

	/**
	 * Rebuilds the server combo from the WebServer items followed by the WebServerEx items,
	 * showing each by its display string. It then selects the stored server by that same string,
	 * or the first entry when no server is stored. Any exception is logged and the combo is left
	 * as far as it got.
	 */
	private void setWebServerConfig() {
		try {
			
			
			List<WebServerModel> list = WebServer.getInstance().getItems();
			list.addAll(WebServerEx.getInstance().getItems());
			// The combo is cleared before the empty check, so with no servers it stays empty and
			// saveWebServer later reads a null selection.
			cbftpservers.removeAllItems();
			WebServerModel info = null;
			if (list.size() == 0) {
				return;
			}
			for (int i = 0; i < list.size(); i++) {
				info = list.get(i);
				cbftpservers.addItem(list.get(i).getServerNameStringToShow());
			}
			// 选中已保存的WebServer
			info = LoginCRMInfo.getInstance().getWebServer();
			// Selection matches by display string. In an uneditable combo, a string that is not in
			// the list leaves the current selection unchanged.
			if (info != null) {
				cbftpservers
						.setSelectedItem(info.getServerNameStringToShow());
				return;
			} else if (list.size() > 0) {// 如果参数不对，则默认选中第一个
				cbftpservers
						.setSelectedItem(list.get(0).getServerNameStringToShow());
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Stores the selected display string as the web server name and writes the login document. On
	 * failure it shows the error from the save result and returns false, which stops the OK chain.
	 */
	private boolean saveWebServer() {
		String servername = (String) cbftpservers.getSelectedItem();
		LoginCRMInfo.getInstance().setWebServer(servername);
		OpResult result = LoginCRMInfo.getInstance().saveDoc();
		if(!result.IsSuccess()){
			OptionPaneUtil.showMessage(
					String.format(Messages.getString("LogInSettingEdit.save.webserver.config.fail"), result.getErrorInfo()));
			return false;
		}

		return true;
	}

	/**
	 * Copies the stored proxy settings into the fields. The port is shown as its decimal text, for
	 * example 8080 becomes "8080". If the stored password cannot be read, the password field keeps
	 * its current text and only a log entry records the error.
	 */
	private void setProxyData() {
		ProxyInfo procfg = ProxyInfo.getInstance();
		panelproxy.setVisible(true);
		tfproxyhost.setText(procfg.getProxyHost());
		tfport.setText(Integer.toString(procfg.getProxyPort()));
		tfproxyuser.setText(procfg.getProxyUserName());
		cbuseproxy.setSelected(procfg.getUseProxy());
		OpTResult<String> passResult = procfg.getPass();
		if(passResult.IsSuccess()){
			tfpassword.setText(passResult.getResult());
		}else{
			logger.error("parse proxy service password error:" + passResult.getErrorInfo());
		}
	}

	/**
	 * Writes the trimmed field values into ProxyInfo, sets the password, and only then saves the
	 * document. A failed password step returns false before anything is saved.
	 */
	private boolean saveProxyData() {
		ProxyInfo procfg = ProxyInfo.getInstance();
		procfg.setUseProxy(cbuseproxy.isSelected());
		procfg.setProxyHost(tfproxyhost.getText().trim());
		// The port text is converted by TypeConverter with 80 passed as the second argument
		// alongside the trimmed text.
		procfg.setProxyPort(TypeConverter.toInt(tfport.getText().trim(), 80));
		procfg.setProxyUserName(tfproxyuser.getText().trim());
		// getPassword returns a char array, which String.valueOf turns into the plain text handed
		// to setPass.
		OpResult passResult = procfg.setPass(String.valueOf(tfpassword.getPassword()));
		if(!passResult.IsSuccess()){
			OptionPaneUtil.showMessage(Messages.getString("LogInSettingEdit.save.proxy.config.fail:") + passResult.getErrorInfo());
			return false;
		}
		OpResult result = procfg.saveDoc();
		if (!result.IsSuccess()) {
			OptionPaneUtil.showMessage(String.format(Messages.getString("CommonString.configuration.save.fail"), result.getErrorInfo()));
			return false;
		}
		return true;
	}

	/**
	 * Fills the four mode entries at fixed positions 0 to 3, so every AppMode ordinal in use must
	 * fall in that range. Selecting the stored ordinal fires the mode listener, which applies the
	 * enabled states for that mode. Setting the HTTPS box can then reload the server list through
	 * its item listener.
	 */
	private void setAppMode() {
		appModeChoice.removeAllItems();
		appModeChoice.insertItemAt(Messages.getString("CommonString.process.down.mode"), 0);
		appModeChoice.insertItemAt(Messages.getString("CommonString.download.mode"), 1);
		appModeChoice.insertItemAt(Messages.getString("CommonString.process.mode"), 2);
		appModeChoice.insertItemAt(Messages.getString("CommonString.customdownload.mode"), 3);
		
		AppConfig appcfg = AppConfig.getInstance();
		Integer modeIndex = appcfg.getAppMode().ordinal();
		appModeChoice.setSelectedIndex(modeIndex);
		ckbx_https.setSelected(appcfg.getUseHttps());
	}

	/**
	 * Saves the selected combo index as the mode, together with the HTTPS flag, in one AppConfig
	 * document write. If that write fails it shows the error and returns false.
	 */
	private boolean saveAppMode() {
		Integer index = appModeChoice.getSelectedIndex();
		AppConfig appcfg = AppConfig.getInstance();
		appcfg.setAppMode(index);
		appcfg.setUseHttps(ckbx_https.isSelected());
		OpResult result = appcfg.saveDoc();
		if(!result.IsSuccess()){
			OptionPaneUtil.showMessage(String.format(Messages.getString("CommonString.configuration.save.fail"), result.getErrorInfo()));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reloads only the server combo, leaving the proxy and mode controls as they are.
	 */
	public void refreshUI(){
		this.setWebServerConfig();
	}

}
