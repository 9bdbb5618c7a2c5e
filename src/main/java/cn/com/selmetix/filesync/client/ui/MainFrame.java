/*
 * Builds the client's main window: a row of three buttons above a card panel holding the server
 * settings, log view and file list panels, where each button shows the card whose name equals its
 * label. The constructor also registers the log panel and this frame with the message proxies,
 * then centers and shows the window, and installs a close handler. Closing asks for confirmation,
 * then writes a daemon/exit flag file before calling SystemControl.restart.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.msginfo.MainFrameInfo;
import cn.com.selmetix.filesync.client.msginfo.MainFrameInfoProxy;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.util.SystemControl;
import cn.com.selmetix.filesync.helper.util.FileUtil;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class MainFrame extends JFrame implements ActionListener, MainFrameInfo   {

	protected Logger logger = Logger.getLogger(MainFrame.class);

	private static final long serialVersionUID = 1L;
	private JPanel centerPanel;
	/**
	 * Public and static, so the file list panel is reachable without a MainFrame reference; each
	 * new MainFrame replaces it.
	 */
	public static  DLFileCKJPanel dlfileCKJPanel;
	private ServerCfgJPanel ftpCfgJPanel;
	private LogScanJPanelUI logScanJPanel;

	/**
	 * Create the frame.
	 */
	public MainFrame() {
		super(Messages.getString("MainFrame.title.text") + "V7.5.22");
		setLocation(new Point(300, 300));
		setMaximumSize(new Dimension(1000, 800));
		setMinimumSize(new Dimension(600, 400));
		// Closing the window does nothing by itself; the windowClosing handler added at the end of
		// the constructor decides whether to quit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 740 };
		gridBagLayout.rowHeights = new int[] { 30, 350 };
		gridBagLayout.columnWeights = new double[] { 1.0 };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0 };
		getContentPane().setLayout(gridBagLayout);

		centerPanel = new JPanel();
		GridBagConstraints gbc_centerPanel = new GridBagConstraints();
		gbc_centerPanel.weighty = 10.0;
		gbc_centerPanel.weightx = 10.0;
		gbc_centerPanel.gridheight = 2;
		gbc_centerPanel.insets = new Insets(0, 0, 5, 0);
		gbc_centerPanel.fill = GridBagConstraints.BOTH;
		gbc_centerPanel.gridx = 0;
		gbc_centerPanel.gridy = 1;
		getContentPane().add(centerPanel, gbc_centerPanel);
		centerPanel.setLayout(new CardLayout(0, 0));

		System.out.println(centerPanel.getBackground());

		// CardLayout initially shows the first card added, so the server settings panel is what
		// appears at start-up.
		ftpCfgJPanel = new ServerCfgJPanel(Color.WHITE);
		// Each card is named by the same Messages string that labels its button, and
		// actionPerformed relies on this; if a key is changed on one side only, CardLayout finds
		// no card and that button does nothing.
		centerPanel.add(ftpCfgJPanel, Messages.getString("MainFrame.btnftpsetting.text"));

		logScanJPanel = new LogScanJPanelUI(null);
		centerPanel.add(logScanJPanel, Messages.getString("MainFrame.btnlogview.text"));
		MessageInfoProxy.setMessageInfo(logScanJPanel);
		MainFrameInfoProxy.setMainFrame(this);

		dlfileCKJPanel = new DLFileCKJPanel(null);
		centerPanel.add(dlfileCKJPanel, Messages.getString("MainFrame.btnfilelist.text"));

		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.weighty = 0.5;
		gbc_panel.weightx = 1.0;
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		getContentPane().add(panel, gbc_panel);
		panel.setLayout(new GridLayout(1, 4, 0, 0));

		JButton btnlogview = new JButton(Messages.getString("MainFrame.btnlogview.text"));
		btnlogview.addActionListener(this);
		btnlogview.setPreferredSize(new Dimension(100, 23));
		panel.add(btnlogview);
		logScanJPanel.setButton(btnlogview);

		JButton btnfilelist = new JButton(Messages.getString("MainFrame.btnfilelist.text"));
		btnfilelist.addActionListener(this);
		btnfilelist.setPreferredSize(new Dimension(100, 23));
		panel.add(btnfilelist);
		dlfileCKJPanel.setButton(btnfilelist);

		JButton btnftpsetting = new JButton(Messages.getString("MainFrame.btnftpsetting.text"));
		btnftpsetting.addActionListener(this);
		btnftpsetting.setPreferredSize(new Dimension(100, 23));
		panel.add(btnftpsetting);
		ftpCfgJPanel.setButton(btnftpsetting);


		// Runs before setVisible so the frame first appears already centered at 700x460, replacing
		// the location and size set earlier.
		setPosition();
		setVisible(true);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				logger.info("准备手动关闭客户端");
				try {
					int option = OptionPaneUtil.showConfirmDialog(null, Messages.getString("MainFrame.alert.confirm.quit"),
							Messages.getString("CommonString.note"), JOptionPane.YES_NO_OPTION);
					// OK_OPTION and YES_OPTION share the value 0, so this is the Yes answer; No,
					// or closing the dialog (CLOSED_OPTION, -1), falls to the else branch.
					if (option == JOptionPane.OK_OPTION) {
						// The exit flag is created before SystemControl.restart is called; the
						// delay argument is 2000 here and 3000 in the error path.
						createQuitFlag();
						SystemControl.restart("MainFrame主动关闭", 2000);
					} else {
						logger.info("取消手动关闭客户端：" + option);
					}
				} catch (Exception ex ) {
					logger.error("手动关闭客户端异常，准备强制退出", ex);
					createQuitFlag();
					SystemControl.restart("MainFrame主动关闭", 3000);
				} 
			}
		});
	}

	/**
	 * Creates daemon/exit relative to the working directory. It returns at once if the file
	 * already exists and creates the parent directory first. An IOException is only logged, so the
	 * caller goes on to the restart either way.
	 */
	private void createQuitFlag() {
		File exitFlagFile =new File("daemon" + File.separator + "exit");
		if(exitFlagFile.exists())   return; 
		FileUtil.createDirectory(exitFlagFile.getParent());
		try {
			exitFlagFile.createNewFile();
		} catch (IOException ex) {
			logger.error("创建主动退出标识文件失败", ex);
		}
	}

	/**
	 * Centers using the frame's current size, then applies a 700x460 size at that origin. With a
	 * 1920x1080 screen and a current size of 600x400 (the minimum), x = (1920 - 600) / 2 = 660 and
	 * y = (1080 - 400) / 2 = 340.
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
		this.setBounds(x, y, 700, 460);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Only the three buttons register this listener, so the cast holds; the button's text is
		// the card name, so the log view button shows logScanJPanel.
		JButton button = (JButton) event.getSource();
		CardLayout cardLayout = (CardLayout) (centerPanel.getLayout());
		cardLayout.show(centerPanel, button.getText());

	}

}
