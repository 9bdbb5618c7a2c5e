/*
 * Modal dialog for adding a dedicated web server entry with a name, an IPv4 address and a port. On
 * OK, saveSpeciFtpServerConfig checks the input in a fixed order and stops with a message at the
 * first failure. The port must be numeric, the name must not be used by any server in WebServer or
 * WebServerEx, the name must not be empty, and checkIP must accept the address. A valid entry is
 * added to WebServerEx and written with saveDoc; on success the parent LogInSettingEdit refreshes
 * its UI and the dialog hides, and on failure it stays open.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class SetSpecialWebServerDlg extends JDialog{
	/**
	 * Set only at the end of the constructor; saveSpeciFtpServerConfig calls refreshUI on it after
	 * a successful save.
	 */
	LogInSettingEdit parent;
	protected Logger logger = Logger.getLogger(LogInSettingEdit.class);

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField ftpNameTextField;
	private JTextField IpAdressText;
	String server_extFile = "ftpserver_ext.xml";
	private JTextField txtWebport;
	private JLabel lblWebport;

	/**
	 * The parent window is pushed behind before this always-on-top modal dialog is built; the
	 * constructor does not make the dialog visible.
	 */
	public SetSpecialWebServerDlg(LogInSettingEdit parent) {
		setMaximumSize(new Dimension(400, 180));
		setModal(true);
		logger.info("专线设置开始");
		setTitle(Messages.getString("SetSpecialFtpServerDlg.title"));
		setMinimumSize(new Dimension(400, 180));
		// A window's size is raised to its minimum, so this gives 400x180 at (300, 300) until
		// setPosition moves and resizes it.
		setBounds(new Rectangle(300, 300, 0, 0));
		setAlwaysOnTop(true);
		parent.toBack();
		getContentPane().setLayout(new BorderLayout());

		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] { 32, 0, 0, 123, 0, 0 };
		gbl_contentPanel.rowHeights = new int[] { 31, 0, 0, 0, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);
		{
			JLabel ftpNameLabel = new JLabel(Messages.getString("SetSpecialFtpServerDlg.ftpNameLabel.text"));
			GridBagConstraints gbc_ftpNameLabel = new GridBagConstraints();
			gbc_ftpNameLabel.insets = new Insets(0, 0, 5, 5);
			gbc_ftpNameLabel.anchor = GridBagConstraints.EAST;
			gbc_ftpNameLabel.gridx = 1;
			gbc_ftpNameLabel.gridy = 0;
			contentPanel.add(ftpNameLabel, gbc_ftpNameLabel);
		}
		{
			ftpNameTextField = new JTextField();
			GridBagConstraints gbc_ftpNameTextField = new GridBagConstraints();
			gbc_ftpNameTextField.fill = GridBagConstraints.HORIZONTAL;
			gbc_ftpNameTextField.insets = new Insets(0, 0, 5, 5);
			gbc_ftpNameTextField.gridx = 3;
			gbc_ftpNameTextField.gridy = 0;
			contentPanel.add(ftpNameTextField, gbc_ftpNameTextField);
			ftpNameTextField.setColumns(10);
		}
		{
			JLabel IPLabel = new JLabel(Messages.getString("SetSpecialFtpServerDlg.IPLabel.text"));
			GridBagConstraints gbc_IPLabel = new GridBagConstraints();
			gbc_IPLabel.anchor = GridBagConstraints.EAST;
			gbc_IPLabel.insets = new Insets(0, 0, 5, 5);
			gbc_IPLabel.gridx = 1;
			gbc_IPLabel.gridy = 1;
			contentPanel.add(IPLabel, gbc_IPLabel);
		}
		{
			IpAdressText = new JTextField();
			IpAdressText.setColumns(10);
			GridBagConstraints gbc_IpAdressText = new GridBagConstraints();
			gbc_IpAdressText.insets = new Insets(0, 0, 5, 5);
			gbc_IpAdressText.fill = GridBagConstraints.HORIZONTAL;
			gbc_IpAdressText.gridx = 3;
			gbc_IpAdressText.gridy = 1;
			contentPanel.add(IpAdressText, gbc_IpAdressText);
		}
		{
			lblWebport = new JLabel(Messages.getString("SetSpecialFtpServerDlg.lblWebport.text"));
			GridBagConstraints gbc_lblWebport = new GridBagConstraints();
			gbc_lblWebport.anchor = GridBagConstraints.EAST;
			gbc_lblWebport.insets = new Insets(0, 0, 5, 5);
			gbc_lblWebport.gridx = 1;
			gbc_lblWebport.gridy = 2;
			contentPanel.add(lblWebport, gbc_lblWebport);
		}
		{
			txtWebport = new JTextField();
			// The port field starts filled with text from Messages; it must parse as an integer
			// for the save to go ahead.
			txtWebport.setText(Messages.getString("SetSpecialFtpServerDlg.txtWebport.text")); //$NON-NLS-1$
			GridBagConstraints gbc_txtWebport = new GridBagConstraints();
			gbc_txtWebport.insets = new Insets(0, 0, 5, 5);
			gbc_txtWebport.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtWebport.gridx = 3;
			gbc_txtWebport.gridy = 2;
			contentPanel.add(txtWebport, gbc_txtWebport);
			txtWebport.setColumns(10);
		}
		{
			JPanel buttonPane = new JPanel();
			GridBagConstraints gbc_buttonPane = new GridBagConstraints();
			gbc_buttonPane.anchor = GridBagConstraints.WEST;
			gbc_buttonPane.insets = new Insets(0, 0, 0, 5);
			gbc_buttonPane.gridx = 3;
			gbc_buttonPane.gridy = 3;
			contentPanel.add(buttonPane, gbc_buttonPane);
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			{
				JButton okButton = new JButton(Messages.getString("SetSpecialFtpServerDlg.okButton.text"));
				okButton.setHorizontalAlignment(SwingConstants.RIGHT);
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						saveSpeciFtpServerConfig();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter in any field triggers OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancellButton = new JButton(Messages.getString("SetSpecialFtpServerDlg.cancellButton.text"));
				cancellButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// Cancel only hides the dialog; nothing typed is saved.
						setVisible(false);
					}
				});
				cancellButton.setActionCommand("Cancel");
				GridBagConstraints gbc_cancellButton = new GridBagConstraints();
				gbc_cancellButton.gridx = 3;
				gbc_cancellButton.gridy = 3;
				contentPanel.add(cancellButton, gbc_cancellButton);
			}
		}
		this.parent = parent;
		setPosition();
	}

	/**
	 * With a 1920x1080 screen and the 400x180 minimum size, x = (1920 - 400) / 2 = 760 and y =
	 * (1080 - 180) / 2 = 450, and the size then becomes 450x202.
	 */
	private void setPosition() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		double scwidth = screenSize.getWidth();
		double scheight = screenSize.getHeight();
		int width = this.getWidth();
		int height = this.getHeight();
		int x = (int) ((scwidth - width) / 2);
		int y = (int) ((scheight - height) / 2);
		this.setBounds(x, y, 450, 202);

	}

	public void saveSpeciFtpServerConfig() {

		String webServerName = ftpNameTextField.getText().trim();
		String webIpAdress = IpAdressText.getText().trim();
		
		// Non-numeric port text is reported as such before any other check.
		int webPort;
		try {
			webPort = Integer.parseInt(txtWebport.getText().trim());
		} catch (NumberFormatException e) {
			toBack();
			OptionPaneUtil.showMessage(Messages.getString("ServerCfgJPanel.must.be.number"));
			return;
		}
		
		// Names are compared against the combined lists from WebServer and WebServerEx by each
		// entry's display name, ignoring case, so "Line1" and "line1" count as the same.
		List<WebServerModel> list = WebServer.getInstance().getItems();
		list.addAll(WebServerEx.getInstance().getItems());
		
		for (int i = 0; i < list.size(); i++) {
			WebServerModel webServer = list.get(i);
			if (webServer.getServerNameStringToShow().equalsIgnoreCase(webServerName)) {
				toBack();
				OptionPaneUtil.showMessage(Messages.getString("SetSpecialFtpServerDlg.servername.exist"));
				return;
			}
		}

		// trim() has already removed surrounding spaces, so a name made only of spaces ends up
		// here as empty.
		if(webServerName == null || webServerName.equalsIgnoreCase("")) {
			toBack();
			OptionPaneUtil.showMessage(Messages.getString("SetSpecialFtpServerDlg.private.host.not.empty"));
			return;
		}


		//校验IP地址是否合法
		if (!checkIP(webIpAdress)) {
			toBack();
			OptionPaneUtil.showMessage(Messages.getString("SetSpecialFtpServerDlg.ip.invalid"));
			return;
		}else {
			//将设置的专线服务器信息加入WebServerEx,并写入磁盘
			WebServerEx.getInstance().addItem(webServerName, webIpAdress, webPort, 443);
			OpResult saveResult = WebServerEx.getInstance().saveDoc();
			if(saveResult.IsSuccess()) {
				toBack();
				OptionPaneUtil.showMessage(Messages.getString("SetSpecialFtpServerDlg.save.success"));
				//刷新界面，将新增加的专线服务器加入下拉框
				parent.refreshUI();
				// Hides rather than disposes, so the same dialog object still exists after a save.
				setVisible(false);
				return ;
			}else {
				toBack();
				// On a failed save the dialog stays open with the typed values so the user can
				// retry.
				OptionPaneUtil.showMessage(Messages.getString("SetSpecialFtpServerDlg.save.fail"));
				return ;
			}
			
			
		}
	}

	/**
	 * IP地址有效性校验
	 */
	private boolean checkIP(String ipAdress) {
		String parten = "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
		Pattern pattern = Pattern.compile(parten);
		Matcher matcher = pattern.matcher(ipAdress);
		// matches() needs the whole trimmed string to fit, so trailing text or an empty string
		// fails.
		return matcher.matches();
	}
}
