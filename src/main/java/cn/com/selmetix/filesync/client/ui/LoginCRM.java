/*
 * Login window that asks for a CRM account and password over a background image and signs in
 * through DataDownloader; after a manual success it stores the credentials in LoginCRMInfo. The
 * constructor builds and shows the form, then init fills it from saved settings. When auto-login
 * is on in LoginCRMInfo, forced by the caller, implied by Data2DbOnly mode or triggered by a
 * daemon/Update file, init tries to log in up to three times and mails a notice if all attempts
 * fail. Success hides the window and sets the flag read through getIsLogIn. A clickable label
 * switches the UI language, and closing the window writes a daemon/exit file and exits.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.mail.MailSender;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * @description CRM登录外壳，参数autoLogin可以忽略UI上勾选的自动登录CRM，强制自动登录
 */
public class LoginCRM extends JFrame {
	protected Logger logger = Logger.getLogger(this.getClass());

	/**
	 * When true, init runs the retry loop regardless of the saved setting; the constructor also
	 * sets it in Data2DbOnly mode.
	 */
	private boolean autoLogin = false;

	public LoginCRM(boolean autoLogin) {

		setTitle(Messages.getString("MainFrame.title.text") + "V7.5.22");
		this.autoLogin = (autoLogin || AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly);
		setResizable(false);
		setBackground(Color.red);
		setBounds(new Rectangle(0, 0, 600, 320));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 220, 12, 28, 12 };
		gridBagLayout.columnWidths = new int[] { 5, 10, 0, 0, 70, 0, 70, 0, 0, 0, 39 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0 };
		gridBagLayout.rowWeights = new double[] { 1.0, 1.0, 0.0, 1.0 };
		getContentPane().setLayout(gridBagLayout);

		ImageIcon img = new ImageIcon(LoginCRM.class.getResource("/cn/com/selmetix/filesync/client/ui/Login.jpg"));
		JLabel imgLabel = new JLabel(img);

		// The image sits in the lowest layer of the layered pane, behind the content pane. The
		// content pane is made non-opaque below so the picture shows through.
		this.getLayeredPane().add(imgLabel, new Integer(Integer.MIN_VALUE));
		imgLabel.setBounds(0, 0, img.getIconWidth(), img.getIconHeight());
		((JPanel) this.getContentPane()).setOpaque(false);

		btnsettings = new JButton(Messages.getString("LoginCRM.btnsettings.text"));

		btnsettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// A new settings dialog is built on each click and is given this frame.
				loginsettingdlg = new LogInSettingEdit(LoginCRM.this);
				loginsettingdlg.setVisible(true);
			}
		});
		btnsettings.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// Contains only spaces; it occupies row 1 across ten columns, the same row lbInfo uses.
		lblInvisible = new JLabel("                     ");
		GridBagConstraints gbc_lblInvisible = new GridBagConstraints();
		gbc_lblInvisible.gridwidth = 10;
		gbc_lblInvisible.insets = new Insets(0, 0, 5, 5);
		gbc_lblInvisible.gridx = 0;
		gbc_lblInvisible.gridy = 1;
		getContentPane().add(lblInvisible, gbc_lblInvisible);

		GridBagConstraints gbc_btnsettings = new GridBagConstraints();
		gbc_btnsettings.insets = new Insets(0, 0, 5, 5);
		gbc_btnsettings.gridx = 9;
		gbc_btnsettings.gridy = 2;
		getContentPane().add(btnsettings, gbc_btnsettings);

		label = new JLabel(Messages.getString("LoginCRM.label.text"));
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.anchor = GridBagConstraints.EAST;
		gbc_label.gridx = 1;
		gbc_label.gridy = 2;
		label.setForeground(Color.white);
		getContentPane().add(label, gbc_label);

		tfaccount = new JTextField();
		GridBagConstraints gbc_tfaccount = new GridBagConstraints();
		gbc_tfaccount.insets = new Insets(0, 0, 5, 5);
		gbc_tfaccount.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfaccount.gridx = 2;
		gbc_tfaccount.gridy = 2;
		getContentPane().add(tfaccount, gbc_tfaccount);
		tfaccount.setColumns(10);

		label_1 = new JLabel(Messages.getString("LoginCRM.label_1.text"));
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.anchor = GridBagConstraints.EAST;
		gbc_label_1.insets = new Insets(0, 0, 5, 5);
		gbc_label_1.gridx = 3;
		gbc_label_1.gridy = 2;
		label_1.setForeground(Color.white);
		getContentPane().add(label_1, gbc_label_1);

		pfpassword = new JPasswordField();
		GridBagConstraints gbc_pfpassword = new GridBagConstraints();
		gbc_pfpassword.insets = new Insets(0, 0, 5, 5);
		gbc_pfpassword.fill = GridBagConstraints.HORIZONTAL;
		gbc_pfpassword.gridx = 4;
		gbc_pfpassword.gridy = 2;
		getContentPane().add(pfpassword, gbc_pfpassword);
		pfpassword.setColumns(10);

		btnlogin = new JButton(Messages.getString("LoginCRM.btnlogin.text"));

		btnlogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Both buttons stay disabled while login runs on the event thread, which blocks a
				// second click. They are re-enabled only on failure, because success hides the
				// window.
				btnsettings.setEnabled(false);
				btnlogin.setEnabled(false);
				if (login(false)) {
					islogin = true;
					LoginCRM.this.setVisible(false);
				} else {
					btnsettings.setEnabled(true);
					btnlogin.setEnabled(true);
				}
			}
		});
		btnlogin.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		getRootPane().setDefaultButton(btnlogin);
		GridBagConstraints gbc_btnlogin = new GridBagConstraints();
		gbc_btnlogin.insets = new Insets(0, 0, 5, 5);
		gbc_btnlogin.gridx = 6;
		gbc_btnlogin.gridy = 2;
		getContentPane().add(btnlogin, gbc_btnlogin);

		lbInfo = new JLabel("            ");
		lbInfo.setFont(new Font("SimSun", Font.PLAIN, 12));
		lbInfo.setText("");
		GridBagConstraints gbc_lbInfo = new GridBagConstraints();
		gbc_lbInfo.anchor = GridBagConstraints.WEST;
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the message spans from column 2
		// to the end of row 1.
		gbc_lbInfo.gridwidth = 0;
		gbc_lbInfo.gridx = 2;
		gbc_lbInfo.gridy = 1;
		lbInfo.setForeground(Color.white);
		getContentPane().add(lbInfo, gbc_lbInfo);

		lbLanguage = new JLabel(Messages.getString("LoginCRM.btnNewButton.text"));
		lbLanguage.setFont(new Font("SimSun", Font.PLAIN, 12));
		GridBagConstraints gbc_lbLanguage = new GridBagConstraints();
		gbc_lbLanguage.anchor = GridBagConstraints.CENTER;
		gbc_lbLanguage.gridx = 10;
		gbc_lbLanguage.gridy = 2;
		lbLanguage.setForeground(Color.red);
		lbLanguage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		getContentPane().add(lbLanguage, gbc_lbLanguage);

		lbLanguage.addMouseListener(new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Label text equal to "English", ignoring case, selects en_US and any other text
				// selects zh_CN. The choice is saved to the config before the bundle is reloaded
				// and resetUI relabels the form.
				String language = lbLanguage.getText();
				if (lbLanguage.getText().equalsIgnoreCase("English")) {
					language = "en_US";
				} else {
					language = "zh_CN";
				}
				AppConfig.getInstance().setLanguage(language);
				AppConfig.getInstance().saveDoc();
				Messages.ResetBundle();
				resetUI();
			}
		});

		lbCompany = new JLabel(Messages.getString("LoginCRM.lbCompany.text"));
		lbCompany.setFont(new Font("黑体", Font.PLAIN, 12));
		GridBagConstraints gbc_lbCompany = new GridBagConstraints();
		gbc_lbCompany.anchor = GridBagConstraints.CENTER;
		gbc_lbCompany.gridwidth = 11;
		gbc_lbCompany.gridx = 1;
		gbc_lbCompany.gridy = 3;
		lbCompany.setForeground(Color.white);
		getContentPane().add(lbCompany, gbc_lbCompany);

		setPosition();
		setVisible(true);
		// This listener is added after setVisible. On close it creates a daemon/exit marker file
		// (logging an error if that fails) and then ends the JVM with System.exit.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				File exitFlagFile = new File("daemon" + File.separator + "exit");
				if (!exitFlagFile.exists()) {
					try {
						exitFlagFile.createNewFile();
					} catch (IOException ex) {
						logger.error("创建主动退出标识文件失败" + Common.getExceptionMsg(ex), ex);
					}
				}
				System.exit(0);
			}
		});
		// Runs after the window is shown, so the form stays visible while auto-login attempts are
		// made.
		init();
	}

	/**
	 * Re-reads each label from Messages after a language change; lbInfo is not relabelled and
	 * keeps its current text.
	 */
	private void resetUI() {
		this.setTitle(Messages.getString("MainFrame.title.text") + "V7.5.22");
		btnsettings.setText(Messages.getString("LoginCRM.btnsettings.text"));
		label.setText(Messages.getString("LoginCRM.label.text"));
		label_1.setText(Messages.getString("LoginCRM.label_1.text"));
		btnlogin.setText(Messages.getString("LoginCRM.btnlogin.text"));
		lbLanguage.setText(Messages.getString("LoginCRM.btnNewButton.text"));
		lbCompany.setText(Messages.getString("LoginCRM.lbCompany.text"));
	}

	private void setPosition() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		double scwidth = screenSize.getWidth();
		double scheight = screenSize.getHeight();
		int width = getWidth();// 获取窗口的宽
		int height = getHeight();// 获取窗口的高
		// Centres the window using its current size. On a 1920x1080 screen a 600x320 frame gets x
		// = (1920 - 600) / 2 = 660 and y = (1080 - 320) / 2 = 380, and is then resized to 600x356
		// at that corner.
		int x = (int) ((scwidth - width) / 2);// 窗口左上角坐标
		int y = (int) ((scheight - height) / 2);// 窗口左上角的坐标
		this.setBounds(x, y, 600, 356);
	}

	private void setErrorMessage(String msg) {
		lbInfo.setText(msg);
		lbInfo.setForeground(Color.white);
	}

	private void clearErrorMessage() {
		lbInfo.setText("");
		lbInfo.setForeground(Color.BLACK);
	}

	/**
	 * When bauto is true (an early retry), a failure is only logged, not shown, and a success does
	 * not save the credentials.
	 */
	private boolean login(boolean bauto) {
		clearErrorMessage();
		// Data2DbOnly mode skips the CRM call and the input fields entirely.
		if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {
			islogin = true;
			return true;
		}
		String crmUser = tfaccount.getText().trim();
		// The user name is trimmed, but the password is taken exactly as typed.
		String crmPass = String.valueOf(pfpassword.getPassword());

		OpResult loginResult = DataDownloader.instance.loginCRM(crmUser, crmPass);
		if (!loginResult.IsSuccess()) {
			logger.error(loginResult.getErrorInfo());
			if (!bauto) {
				setErrorMessage(String.format(Messages.getString("LoginCRM.login.crm.fail.error"),
						loginResult.getErrorInfo()));
			}
			return false;
		}

		// Only a manual or final attempt stores and saves the name and password.
		if (!bauto) {
			LoginCRMInfo.getInstance().setLoginName(crmUser);
			LoginCRMInfo.getInstance().setPass(crmPass);
			LoginCRMInfo.getInstance().saveDoc();
		}
		logger.info("crm login success:" + crmUser);
		return true;
	}

	public void refreshUI() {
		AppMode mode = AppConfig.getInstance().getAppMode();
		pfpassword.setEnabled(mode != AppMode.Data2DbOnly);
		tfaccount.setEnabled(mode != AppMode.Data2DbOnly);
	}

	/**
	 * Number of login attempts init makes; the last attempt runs with bauto false.
	 */
	private int retry = 3;// for auto login
	private static final long serialVersionUID = 1L;
	private JTextField tfaccount;
	private JPasswordField pfpassword;

	private void init() {
		refreshUI();

		LoginCRMInfo info = LoginCRMInfo.getInstance();
		// With no config file present, auto-login is switched on before it is read.
		if (!info.checkConfigFileExist()) {
			info.setAutoLoginCRM(true);
		}
		String pass = "";
		OpTResult<String> passResult = info.getPass();
		if (passResult.IsSuccess()) {
			pass = passResult.getResult();
		}
		tfaccount.setText(info.getLoginName());
		pfpassword.setText(pass);

		boolean bAutoLogIn = info.getAutoLoginCRM();
		boolean bUpgraded = false;
		// The daemon/Update file is checked only when auto-login is off; if it exists, the login
		// attempts still run.
		if (!bAutoLogIn) {
			File updateFlagFile = new File("daemon" + File.separator + "Update");
			bUpgraded = updateFlagFile.exists();
		}

		if (autoLogin) {
			bAutoLogIn = true;
		}

		if (!bAutoLogIn && !bUpgraded)
			return;

		btnsettings.setEnabled(false);
		btnlogin.setEnabled(false);

		// With retry at 3, attempts 0 and 1 are silent and each is followed by
		// Common.sleep(5000L). Attempt 2 uses bauto false, so a failure shows its message,
		// re-enables the buttons and sends a mail whose body includes the retry count.
		for (int i = 0; i < retry; ++i) {
			// The password field is reset to the saved value before each attempt, because login
			// reads it from the field.
			pfpassword.setText(pass);
			boolean bAuto = (i != retry - 1);
			if (login(bAuto)) {
				islogin = true;
				this.setVisible(false);
				break;
			} else {
				if (i == retry - 1) {
					islogin = false;
					btnsettings.setEnabled(true);
					btnlogin.setEnabled(true);

					MailSender mailSender = new MailSender(Messages.getString("MainFrame.title.text"));
					String body = String.format(Messages.getString("LoginCRM.login.ftp.fail"),
							Integer.toString(retry));
					try {
						mailSender.send(Messages.getString("LoginCRM.mail.auto.login.fail"), body);
					} catch (Exception e) {
						logger.error("邮件发送失败：" + e.getMessage());
					}
				} else {
					Common.sleep(5000L);
					continue;
				}
			}
		}

	}

	public boolean getIsLogIn() {
		return islogin;
	}

	/**
	 * Returns two lowercase hex digits for one byte: the unsigned shift and mask give the high
	 * nibble, and the second mask gives the low one. For example, -1 (0xFF) gives "ff" and 10
	 * gives "0a".
	 */
	public static String byteHEX(byte ib) {

		char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		char[] ob = new char[2];

		ob[0] = Digit[(ib >>> 4) & 0X0F];

		ob[1] = Digit[ib & 0X0F];

		String s = new String(ob);

		return s;

	}

	/**
	 * The most recently opened settings dialog; replaced on every settings click.
	 */
	LogInSettingEdit loginsettingdlg = null;
	/**
	 * Set after a successful login from either the button or the retry loop; read through
	 * getIsLogIn.
	 */
	private boolean islogin = false;
	private JButton btnsettings;
	private JButton btnlogin;
	private JLabel label;
	private JLabel label_1;
	private JLabel lbInfo;
	private JLabel lbCompany;
	private JLabel lblInvisible;
	private JLabel lbLanguage;
}
