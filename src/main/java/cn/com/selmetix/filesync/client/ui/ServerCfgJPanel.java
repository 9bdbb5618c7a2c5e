/*
 * Builds the settings panel where the user picks a download server, sets the database connection
 * and, in one app mode, a local data directory, then saves or tests those settings. The
 * constructor lays out the widgets and then fills them from the AppConfig, WebServer, WebServerEx,
 * LoginCRMInfo and DBConfigInfo singletons, calling setAppMode, setWebServer, setDBConfig,
 * setDbControls and setAutoLogInCRM in that order. A single actionPerformed handles the save
 * button, the test button and the four database radio buttons. Saving writes back only the parts
 * the current AppMode uses and stops at the first OpResult that reports failure. Testing runs
 * EnvironmentInfo on its own thread, which opens a report window and fills it with a connection
 * check built from the on-screen values, then memory, disk and CPU figures. The one cbwinauth
 * checkbox has two meanings: Windows authentication for SQL Server, and service name instead of
 * SID for Oracle.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.clientenvironment.CpuMonitor;
import cn.com.selmetix.filesync.client.clientenvironment.DbNoPoolMonitor;
import cn.com.selmetix.filesync.client.clientenvironment.DiskMonitor;
import cn.com.selmetix.filesync.client.clientenvironment.GetCpuInfoInt;
import cn.com.selmetix.filesync.client.clientenvironment.GetDiskInfoInt;
import cn.com.selmetix.filesync.client.clientenvironment.GetMemoryInfoInt;
import cn.com.selmetix.filesync.client.clientenvironment.MemoryMonitor;
import cn.com.selmetix.filesync.client.clientenvironment.MonitorInfoBean;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.DBConfigInfo;
import cn.com.selmetix.filesync.client.config.LoginCRMInfo;
import cn.com.selmetix.filesync.client.config.WebServer;
import cn.com.selmetix.filesync.client.config.WebServerEx;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.enums.DBTypes;
import cn.com.selmetix.filesync.client.model.WebServerModel;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;

/**
 * The panel registers itself as the ActionListener of the save button, the test button and the
 * four radio buttons, so every one of those clicks goes through actionPerformed and is told apart
 * there by event source.
 */
public class ServerCfgJPanel extends BasicJPanel implements ActionListener {
    private static final long serialVersionUID = 1L;

    /**
     * 高级配置编辑窗口。
     */
    private AdvancedConfigEditFrame cfgedit = null;

    /**
     * Host, port and database-name fields. saveDBconfig copies their text into DBConfigInfo, and
     * the connection test reads them directly, so a test can run on values that have not been
     * saved.
     */
    private JTextField hostJTextField;
    private JTextField portJTextField;
    private JTextField connStrJTextField;

    private JTextField userNameJTextField;
    private JPasswordField passWordJTextField;

    /**
     * Holds display names, not hosts. saveWebserver stores the selected display string itself.
     */
    private JComboBox ftpChoice;
    /**
     * A plain label that setAppMode fills once with the name of the current mode. The user cannot
     * change the mode here.
     */
    private JLabel appModeChoice;
    /**
     * Static, so every instance shares it. setWebServer sets it from the saved server or from the
     * first listed server, and nothing in this class updates it when the combo selection changes.
     */
    public static String ftpHost;

    private JComboBox cbversion;
    private JRadioButton oracleJRadioButton;
    private JRadioButton sqlServerRadioButton;
    private JRadioButton db2RadioButton;
    private JRadioButton mysqlRadioButton;
    private JLabel lbdbname;

    /**
     * For Oracle the same box means "use service name instead of SID". selectDB relabels it, and
     * saveDBconfig stores it in a different DBConfigInfo setting depending on the database type.
     */
    private JCheckBox cbwinauth; // sqlserver: true: windows身份认证
                                 // false：sqlserver身份认证
    private JCheckBox cbAutoLogIn;
    private JButton testButton;
    private JButton saveButton;
    private JLabel lbdbhost;
    private JLabel lbdbuser;
    private JLabel lb_accountlb;
    private JLabel lb_account;
    private JPanel panel_ftp_config;
    private JLabel lbdbport;
    private JLabel lbdbuserpassword;
    private JPanel panel_dbconfig;
    private JLabel lb_default_data_dir;
    /**
     * Shown only in CustomDownload mode. On save, saveAppConfig compares its text with the saved
     * data directory.
     */
    private JTextField tf_defalut_data_dir;
    private JButton btnBrowser;

    /**
     * Opens a directories-only chooser at curdir and returns the chosen path. If the path lies
     * under the working directory it is shortened to a relative path. Cancelling, or choosing a
     * directory that no longer exists, returns null. Example: with working directory /opt/app,
     * picking /opt/app/data/in returns "data/in", while picking /srv/in returns "/srv/in"
     * unchanged.
     */
    private String selectDir(File curdir) {
        JFileChooser fDialog = new JFileChooser();
        fDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (curdir != null) {
            fDialog.setCurrentDirectory(curdir.getAbsoluteFile());
        }
        int result = fDialog.showOpenDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File fs = fDialog.getSelectedFile();
            if (fs.exists()) {
                String newdir = fs.getPath();
                // The separator is appended to the prefix so that a sibling such as /opt/app2 is
                // not mistaken for a folder inside /opt/app and cut down to "2".
                String relativedir = new File("").getAbsolutePath()
                        + File.separator;
                if (newdir.startsWith(relativedir)) {
                    newdir = newdir.substring(relativedir.length());
                }
                return newdir;
            } else {
                // A chosen directory that has vanished by the time it is checked only produces a
                // message; the caller gets null and keeps its old value.
                OptionPaneUtil.showMessage(Messages.getString("CommonString.dir.not.exist"));
            }
        }
        return null;
    }

    /**
     * Lays out a four-row root grid: the server panel, the database panel, a row of buttons, and
     * the login-account row. It then loads the saved values. Every widget must exist before the
     * loader calls at the end, because those methods read and write cbwinauth, cbversion, the
     * radio buttons and the text fields.
     */
    public ServerCfgJPanel(Color color) {
        super(Messages.getString("ServerCfgJPanel.title"), color); //$NON-NLS-1$
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] { 0, 0, 10, 10 };
        // Seven column widths, matching the gridwidth of 7 given to both titled sub-panels, so
        // each sub-panel spans the full width of the root grid.
        gridBagLayout.columnWidths = new int[] { 0, 80, 80, 80, 80, 80, 30 };
        gridBagLayout.columnWeights = new double[] { 1.0, 1.0, 1.0, 0.0, 1.0,
                0.0, 0.0 };
        gridBagLayout.rowWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
        setLayout(gridBagLayout);
        panel_ftp_config = new JPanel();
        panel_ftp_config.setBorder(new TitledBorder(null, Messages.getString("ServerCfgJPanel.ftpconfigpanel.text"), TitledBorder.LEFT, TitledBorder.TOP, null, null)); //$NON-NLS-1$
        GridBagConstraints gbc_panel_ftp_config = new GridBagConstraints();
        gbc_panel_ftp_config.fill = GridBagConstraints.BOTH;
        gbc_panel_ftp_config.gridwidth = 7;
        gbc_panel_ftp_config.insets = new Insets(0, 0, 5, 0);
        gbc_panel_ftp_config.gridx = 0;
        gbc_panel_ftp_config.gridy = 0;
        add(panel_ftp_config, gbc_panel_ftp_config);

        GridBagLayout gbl_panel_ftp_config = new GridBagLayout(); //$NON-NLS-1$

        gbl_panel_ftp_config.columnWidths = new int[] { 80, 200, 100, 50, 30 };
        gbl_panel_ftp_config.rowHeights = new int[] { 1, 0 };
        gbl_panel_ftp_config.columnWeights = new double[] { 0.0, 1.0, 1.0,
                0.0, 1.0 };
        gbl_panel_ftp_config.rowWeights = new double[] { 0.0, 0.0 };
        panel_ftp_config.setLayout(gbl_panel_ftp_config);
        {
            JLabel lblNewLabel = new JLabel(
                    Messages.getString("ServerCfgJPanel.lblNewLabel.text")); //$NON-NLS-1$
            GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
            gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
            gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
            gbc_lblNewLabel.gridx = 0;
            gbc_lblNewLabel.gridy = 0;
            panel_ftp_config.add(lblNewLabel, gbc_lblNewLabel);
        }

        ftpChoice = new JComboBox();
        GridBagConstraints gbc_ftpChoice = new GridBagConstraints();
        gbc_ftpChoice.fill = GridBagConstraints.HORIZONTAL;
        gbc_ftpChoice.insets = new Insets(0, 0, 5, 5);
        gbc_ftpChoice.gridx = 1;
        gbc_ftpChoice.gridy = 0;
        panel_ftp_config.add(ftpChoice, gbc_ftpChoice);

        JLabel label = new JLabel(
                Messages.getString("ServerCfgJPanel.label.text")); //$NON-NLS-1$
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.insets = new Insets(0, 0, 5, 5);
        gbc_label.gridx = 3;
        gbc_label.gridy = 0;
        panel_ftp_config.add(label, gbc_label);

        appModeChoice = new JLabel();
        GridBagConstraints gbc_appModeChoice = new GridBagConstraints();
        gbc_appModeChoice.anchor = GridBagConstraints.WEST;
        gbc_appModeChoice.insets = new Insets(0, 0, 5, 0);
        gbc_appModeChoice.gridx = 4;
        gbc_appModeChoice.gridy = 0;
        panel_ftp_config.add(appModeChoice, gbc_appModeChoice);
        appModeChoice.setMaximumSize(new Dimension(100, 20));

        lb_default_data_dir = new JLabel(Messages.getString("ServerCfgJPanel.lb_default_data_dir.text")); //$NON-NLS-1$
        GridBagConstraints gbc_lb_default_data_dir = new GridBagConstraints();
        gbc_lb_default_data_dir.anchor = GridBagConstraints.EAST;
        gbc_lb_default_data_dir.insets = new Insets(0, 0, 0, 5);
        gbc_lb_default_data_dir.gridx = 0;
        gbc_lb_default_data_dir.gridy = 1;
        panel_ftp_config.add(lb_default_data_dir, gbc_lb_default_data_dir);

        tf_defalut_data_dir = new JTextField();
        GridBagConstraints gbc_tf_defalut_data_dir = new GridBagConstraints();
        gbc_tf_defalut_data_dir.insets = new Insets(0, 0, 0, 5);
        gbc_tf_defalut_data_dir.fill = GridBagConstraints.HORIZONTAL;
        gbc_tf_defalut_data_dir.gridx = 1;
        gbc_tf_defalut_data_dir.gridy = 1;
        panel_ftp_config.add(tf_defalut_data_dir, gbc_tf_defalut_data_dir);
        tf_defalut_data_dir.setColumns(10);
        
        btnBrowser = new JButton(Messages.getString("ServerCfgJPanel.btnBrowser.text")); //$NON-NLS-1$
        // The chooser starts at whatever the field currently holds; a relative text resolves
        // against the working directory. A null result leaves the field as it was, and any
        // exception is only logged, not shown to the user.
        btnBrowser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    String newdir = selectDir(new File(
                            tf_defalut_data_dir.getText()));
                    if (newdir != null) {
                        tf_defalut_data_dir.setText(newdir);
                    }
                } catch (Exception ec) {
                    logger.error(ec);
                }
            }
        });
        // GridBagLayout gives no space to invisible components, so outside CustomDownload mode the
        // second row of the server panel shows only the auto-login checkbox.
        if (AppConfig.getInstance().getAppMode() != AppMode.CustomDownload) {
            lb_default_data_dir.setVisible(false);
            tf_defalut_data_dir.setVisible(false);
            btnBrowser.setVisible(false);
        }
        GridBagConstraints gbc_btnBrowser = new GridBagConstraints();
        gbc_btnBrowser.anchor = GridBagConstraints.WEST;
        gbc_btnBrowser.insets = new Insets(0, 0, 0, 5);
        gbc_btnBrowser.gridx = 2;
        gbc_btnBrowser.gridy = 1;
        panel_ftp_config.add(btnBrowser, gbc_btnBrowser);

        cbAutoLogIn = new JCheckBox(
                Messages.getString("ServerCfgJPanel.cbAutoLogIn.text")); //$NON-NLS-1$
        GridBagConstraints gbc_cbAutoLogIn = new GridBagConstraints();
        gbc_cbAutoLogIn.fill = GridBagConstraints.HORIZONTAL;
        gbc_cbAutoLogIn.gridx = 4;
        gbc_cbAutoLogIn.gridy = 1;
        panel_ftp_config.add(cbAutoLogIn, gbc_cbAutoLogIn);

        panel_dbconfig = new JPanel();
        panel_dbconfig.setBorder(new TitledBorder(null, Messages.getString("ServerCfgJPanel.panel_dbconfig.titileborder.text"), TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$
        GridBagConstraints gbc_panel_dbconfig = new GridBagConstraints();
        gbc_panel_dbconfig.gridwidth = 7;
        gbc_panel_dbconfig.insets = new Insets(0, 0, 5, 0);
        gbc_panel_dbconfig.fill = GridBagConstraints.BOTH;
        gbc_panel_dbconfig.gridx = 0;
        gbc_panel_dbconfig.gridy = 1;
        add(panel_dbconfig, gbc_panel_dbconfig);
        GridBagLayout gbl_panel_dbconfig = new GridBagLayout(); //$NON-NLS-1$
        gbl_panel_dbconfig.columnWidths = new int[] { 100, 0, 80, 80, 90, 120,
                0 };
        gbl_panel_dbconfig.rowHeights = new int[] { 0, 0, 0, 0, 0 };
        gbl_panel_dbconfig.columnWeights = new double[] { 0.0, 1.0, 1.0, 1.0,
                0.0, 0.0, Double.MIN_VALUE };
        gbl_panel_dbconfig.rowWeights = new double[] { 1.0, 1.0, 1.0, 1.0,
                Double.MIN_VALUE };
        panel_dbconfig.setLayout(gbl_panel_dbconfig);

        // Each radio button reports to this panel's actionPerformed, which refills the version
        // list, the default port and the labels through selectDB.
        oracleJRadioButton = new JRadioButton("Oracle "); //$NON-NLS-1$
        GridBagConstraints gbc_oracleJRadioButton = new GridBagConstraints();
        gbc_oracleJRadioButton.insets = new Insets(0, 0, 5, 5);
        gbc_oracleJRadioButton.gridx = 0;
        gbc_oracleJRadioButton.gridy = 0;
        panel_dbconfig.add(oracleJRadioButton, gbc_oracleJRadioButton);
        oracleJRadioButton.addActionListener(this);

        sqlServerRadioButton = new JRadioButton("SqlServer "); //$NON-NLS-1$
        GridBagConstraints gbc_sqlServerRadioButton = new GridBagConstraints();
        gbc_sqlServerRadioButton.insets = new Insets(0, 0, 5, 5);
        gbc_sqlServerRadioButton.gridx = 1;
        gbc_sqlServerRadioButton.gridy = 0;
        panel_dbconfig.add(sqlServerRadioButton, gbc_sqlServerRadioButton);
        sqlServerRadioButton.addActionListener(this);

        db2RadioButton = new JRadioButton("DB2"); //$NON-NLS-1$
        GridBagConstraints gbc_db2RadioButton = new GridBagConstraints();
        gbc_db2RadioButton.insets = new Insets(0, 0, 5, 5);
        gbc_db2RadioButton.gridx = 2;
        gbc_db2RadioButton.gridy = 0;
        panel_dbconfig.add(db2RadioButton, gbc_db2RadioButton);
        db2RadioButton.setActionCommand("DB2  "); //$NON-NLS-1$
        db2RadioButton.addActionListener(this);

        mysqlRadioButton = new JRadioButton("MySql"); //$NON-NLS-1$
        GridBagConstraints gbc_mysqlRadioButton = new GridBagConstraints();
        gbc_mysqlRadioButton.insets = new Insets(0, 0, 5, 5);
        gbc_mysqlRadioButton.gridx = 3;
        gbc_mysqlRadioButton.gridy = 0;
        panel_dbconfig.add(mysqlRadioButton, gbc_mysqlRadioButton);
        mysqlRadioButton.addActionListener(this);

        JLabel lbversion = new JLabel(
                Messages.getString("ServerCfgJPanel.lbversion.text")); //$NON-NLS-1$
        GridBagConstraints gbc_lbversion = new GridBagConstraints();
        gbc_lbversion.insets = new Insets(0, 0, 5, 5);
        gbc_lbversion.gridx = 4;
        gbc_lbversion.gridy = 0;
        panel_dbconfig.add(lbversion, gbc_lbversion);

        cbversion = new JComboBox(); // 数据库版本，随所选数据库类型填充
        GridBagConstraints gbc_cbversion = new GridBagConstraints();
        gbc_cbversion.fill = GridBagConstraints.HORIZONTAL;
        gbc_cbversion.insets = new Insets(0, 0, 5, 0);
        gbc_cbversion.gridx = 5;
        gbc_cbversion.gridy = 0;
        panel_dbconfig.add(cbversion, gbc_cbversion);
        cbversion.setMinimumSize(new Dimension(100, 20));

        {
            lbdbhost = new JLabel(
                    Messages.getString("ServerCfgJPanel.lbdbhost.text")); //$NON-NLS-1$
            GridBagConstraints gbc_lbdbhost = new GridBagConstraints();
            gbc_lbdbhost.anchor = GridBagConstraints.EAST;
            gbc_lbdbhost.insets = new Insets(0, 0, 5, 5);
            gbc_lbdbhost.gridx = 0;
            gbc_lbdbhost.gridy = 1;
            panel_dbconfig.add(lbdbhost, gbc_lbdbhost);

        }
        {
            hostJTextField = new JTextField();
            GridBagConstraints gbc_hostJTextField = new GridBagConstraints();
            gbc_hostJTextField.fill = GridBagConstraints.HORIZONTAL;
            gbc_hostJTextField.insets = new Insets(0, 0, 5, 5);
            gbc_hostJTextField.gridx = 1;
            gbc_hostJTextField.gridy = 1;
            panel_dbconfig.add(hostJTextField, gbc_hostJTextField);
            hostJTextField.setColumns(10);
        }
        {
            lbdbport = new JLabel(
                    Messages.getString("ServerCfgJPanel.lbdbport.text")); //$NON-NLS-1$
            GridBagConstraints gbc_lbdbport = new GridBagConstraints();
            gbc_lbdbport.anchor = GridBagConstraints.EAST;
            gbc_lbdbport.insets = new Insets(0, 0, 5, 5);
            gbc_lbdbport.gridx = 3;
            gbc_lbdbport.gridy = 1;
            panel_dbconfig.add(lbdbport, gbc_lbdbport);
        }
        {
            portJTextField = new JTextField();
            GridBagConstraints gbc_portJTextField = new GridBagConstraints();
            gbc_portJTextField.fill = GridBagConstraints.HORIZONTAL;
            gbc_portJTextField.insets = new Insets(0, 0, 5, 5);
            gbc_portJTextField.gridx = 4;
            gbc_portJTextField.gridy = 1;
            panel_dbconfig.add(portJTextField, gbc_portJTextField);
            portJTextField.setColumns(10);
        }
        {
            lbdbuser = new JLabel(
                    Messages.getString("ServerCfgJPanel.lbdbuser.text")); //$NON-NLS-1$
            GridBagConstraints gbc_lbdbuser = new GridBagConstraints();
            gbc_lbdbuser.anchor = GridBagConstraints.EAST;
            gbc_lbdbuser.insets = new Insets(0, 0, 5, 5);
            gbc_lbdbuser.gridx = 0;
            gbc_lbdbuser.gridy = 2;
            panel_dbconfig.add(lbdbuser, gbc_lbdbuser);
        }
        {
            userNameJTextField = new JTextField();
            GridBagConstraints gbc_userNameJTextField = new GridBagConstraints();
            gbc_userNameJTextField.fill = GridBagConstraints.HORIZONTAL;
            gbc_userNameJTextField.insets = new Insets(0, 0, 5, 5);
            gbc_userNameJTextField.gridx = 1;
            gbc_userNameJTextField.gridy = 2;
            panel_dbconfig.add(userNameJTextField, gbc_userNameJTextField);
            userNameJTextField.setColumns(10);
        }
        {
            lbdbuserpassword = new JLabel(
                    Messages.getString("ServerCfgJPanel.lbdbuserpassword.text")); //$NON-NLS-1$
            GridBagConstraints gbc_lbdbuserpassword = new GridBagConstraints();
            gbc_lbdbuserpassword.anchor = GridBagConstraints.EAST;
            gbc_lbdbuserpassword.insets = new Insets(0, 0, 5, 5);
            gbc_lbdbuserpassword.gridx = 3;
            gbc_lbdbuserpassword.gridy = 2;
            panel_dbconfig.add(lbdbuserpassword, gbc_lbdbuserpassword);
        }
        {
            passWordJTextField = new JPasswordField();
            passWordJTextField.setColumns(10);
            GridBagConstraints gbc_passWordJTextField = new GridBagConstraints();
            gbc_passWordJTextField.fill = GridBagConstraints.HORIZONTAL;
            gbc_passWordJTextField.insets = new Insets(0, 0, 5, 5);
            gbc_passWordJTextField.gridx = 4;
            gbc_passWordJTextField.gridy = 2;
            panel_dbconfig.add(passWordJTextField, gbc_passWordJTextField);
        }
        {
            lbdbname = new JLabel(Messages.getString("ServerCfgJPanel.lbdbname.text")); //$NON-NLS-1$
            GridBagConstraints gbc_lbdbname = new GridBagConstraints();
            gbc_lbdbname.anchor = GridBagConstraints.EAST;
            gbc_lbdbname.insets = new Insets(0, 0, 0, 5);
            gbc_lbdbname.gridx = 0;
            gbc_lbdbname.gridy = 3;
            panel_dbconfig.add(lbdbname, gbc_lbdbname);
        }
        {
            connStrJTextField = new JTextField();
            GridBagConstraints gbc_connStrJTextField = new GridBagConstraints();
            gbc_connStrJTextField.fill = GridBagConstraints.HORIZONTAL;
            gbc_connStrJTextField.insets = new Insets(0, 0, 0, 5);
            gbc_connStrJTextField.gridx = 1;
            gbc_connStrJTextField.gridy = 3;
            panel_dbconfig.add(connStrJTextField, gbc_connStrJTextField);
            connStrJTextField.setColumns(10);
        }
        JButton btnadvsettings = new JButton(Messages.getString("ServerCfgJPanel.btnadvsettings.text")); //$NON-NLS-1$
        btnadvsettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The advanced editor is created on the first click only. Later clicks show the
                // same frame again, so any state it holds survives between openings.
                if ( cfgedit == null ) {
                    cfgedit = new AdvancedConfigEditFrame();
                }
                cfgedit.setVisible(true);
            }
        });
        GridBagConstraints gbc_btnadvsettings = new GridBagConstraints();
        gbc_btnadvsettings.insets = new Insets(0, 0, 5, 5);
        gbc_btnadvsettings.gridx = 0;
        gbc_btnadvsettings.gridy = 2;
        add(btnadvsettings, gbc_btnadvsettings);
        saveButton = new JButton(Messages.getString("ServerCfgJPanel.saveButton.text")); //$NON-NLS-1$
        saveButton.setMinimumSize(new Dimension(75, 23));
        saveButton.setMaximumSize(new Dimension(75, 23));
        saveButton.addActionListener(this);
        testButton = new JButton(Messages.getString("ServerCfgJPanel.testButton.text")); //$NON-NLS-1$
        GridBagConstraints gbc_testButton = new GridBagConstraints();
        gbc_testButton.insets = new Insets(0, 0, 5, 5);
        gbc_testButton.gridx = 3;
        gbc_testButton.gridy = 2;
        add(testButton, gbc_testButton);
        testButton.addActionListener(this);
        GridBagConstraints gbc_saveButton = new GridBagConstraints();
        gbc_saveButton.insets = new Insets(0, 0, 5, 5);
        gbc_saveButton.gridx = 5;
        gbc_saveButton.gridy = 2;
        add(saveButton, gbc_saveButton);
        // This account row lives in the root grid, a different container from lbdbname, even
        // though both use gridy 3.
        lb_accountlb = new JLabel(
                Messages.getString("ServerCfgJPanel.lb_accountlb.text")); //$NON-NLS-1$
        GridBagConstraints gbc_lb_accountlb = new GridBagConstraints();
        gbc_lb_accountlb.anchor = GridBagConstraints.EAST;
        gbc_lb_accountlb.insets = new Insets(0, 0, 0, 5);
        gbc_lb_accountlb.gridx = 0;
        gbc_lb_accountlb.gridy = 3;
        add(lb_accountlb, gbc_lb_accountlb);
        lb_account = new JLabel(""); //$NON-NLS-1$
        GridBagConstraints gbc_lb_account = new GridBagConstraints();
        gbc_lb_account.anchor = GridBagConstraints.WEST;
        gbc_lb_account.insets = new Insets(0, 0, 0, 5);
        gbc_lb_account.gridx = 1;
        gbc_lb_account.gridy = 3;
        add(lb_account, gbc_lb_account);
        // The group makes the four database choices mutually exclusive. selectDB calls
        // setSelected, which fires no ActionEvent, so loading the saved configuration does not run
        // actionPerformed.
        ButtonGroup DBButtonGroup = new ButtonGroup();
        DBButtonGroup.add(oracleJRadioButton);
        DBButtonGroup.add(sqlServerRadioButton);
        DBButtonGroup.add(db2RadioButton);
        DBButtonGroup.add(mysqlRadioButton);

        cbwinauth = new JCheckBox(
                Messages.getString("ServerCfgJPanel.cbwinauth.text")); //$NON-NLS-1$
        // For SQL Server, ticking the box locks the user and password fields because Windows
        // authentication needs neither. For Oracle it only switches the database-name label
        // between SID and service name.
        cbwinauth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (sqlServerRadioButton.isSelected()) {
                    userNameJTextField.setEditable(!cbwinauth.isSelected());
                    passWordJTextField.setEditable(!cbwinauth.isSelected());
                } else if (oracleJRadioButton.isSelected()) {
                    setOracleSidOrServiceName();
                }
            }
        });
        cbwinauth.setMaximumSize(new Dimension(0, 0));
        cbwinauth.setMinimumSize(new Dimension(0, 0));
        GridBagConstraints gbc_cbwinauth = new GridBagConstraints();
        gbc_cbwinauth.gridwidth = 3;
        gbc_cbwinauth.fill = GridBagConstraints.BOTH;
        gbc_cbwinauth.gridx = 4;
        gbc_cbwinauth.gridy = 3;
        panel_dbconfig.add(cbwinauth, gbc_cbwinauth);
        cbwinauth.setPreferredSize(new Dimension(100, 10));

        // Order matters. setDBConfig selects a radio button before setDbControls runs, because
        // setDbControls ends in setWinAuthVisible, which decides checkbox visibility and
        // credential editability from the selected radio button.
        setAppMode();
        setWebServer();
        setDBConfig();
        // 仅下载模式和自定义下载模式不启用数据库配置控件
        setDbControls(AppConfig.getInstance().getAppMode() != AppMode.DownloadOnly
                && AppConfig.getInstance().getAppMode() != AppMode.CustomDownload);
        setAutoLogInCRM();
    }

    /**
     * Shows the checkbox only for Oracle or SQL Server. The user and password fields become
     * read-only only when SQL Server is selected and the box is ticked. Oracle with the box ticked
     * stays editable, because there the box means service name. DB2 and MySQL hide the box and
     * leave both fields editable.
     */
    private void setWinAuthVisible() {

        boolean bVisible = (oracleJRadioButton.isSelected() || sqlServerRadioButton
                .isSelected()) ? true : false;

        // Inside this branch bVisible is always true, so both editability expressions reduce to
        // "not ticked".
        if (sqlServerRadioButton.isSelected()) {
            boolean bWinAuthChecked = cbwinauth.isSelected();
            cbwinauth.setVisible(bVisible);
            // 只选中sqlserver选择复选框
            userNameJTextField.setEditable(!bVisible || bVisible
                    && !bWinAuthChecked);
            passWordJTextField
                    .setEditable(!bVisible || bVisible && !bWinAuthChecked);

        } else {
            cbwinauth.setVisible(bVisible);
            userNameJTextField.setEditable(true);
            passWordJTextField.setEditable(true);
        }
    }

    /**
     * Enables or disables the labels, the version list, the radio buttons and the checkbox. The
     * host, port and name fields are only made read-only. The user name and password fields are
     * left to setWinAuthVisible, so their editability follows the checkbox rather than benable.
     */
    private void setDbControls(boolean benable) {
        lbdbhost.setEnabled(benable);
        lbdbuser.setEnabled(benable);
        lbdbport.setEnabled(benable);
        lbdbuserpassword.setEnabled(benable);
        lbdbname.setEnabled(benable);

        cbversion.setEnabled(benable);
        oracleJRadioButton.setEnabled(benable);
        sqlServerRadioButton.setEnabled(benable);
        db2RadioButton.setEnabled(benable);
        mysqlRadioButton.setEnabled(benable);
        cbwinauth.setEnabled(benable);

        hostJTextField.setEditable(benable);
        portJTextField.setEditable(benable);
        connStrJTextField.setEditable(benable);

        setWinAuthVisible();
    }

    // 根据数据库配置信息设置控件
    public void setDBConfig() {
        // Copies DBConfigInfo into the fields, selects the saved type and version through
        // selectDB, then restores the saved port. Any exception is logged and whatever was filled
        // so far is kept.
        try {
            DBConfigInfo confInfo = DBConfigInfo.getInstance();
            hostJTextField.setText(confInfo.getHost());
            portJTextField.setText(confInfo.getDBPort());
            userNameJTextField.setText(confInfo.getLoginName());

            // The password field is filled only when getPass succeeds. Otherwise it stays empty,
            // and saving will demand a password unless SQL Server Windows authentication is in
            // use.
            OpTResult<String> passResult = confInfo.getPass();
            if (passResult.IsSuccess()) {
                passWordJTextField.setText(passResult.getResult());
            }
            connStrJTextField.setText(confInfo.getDBName());

            // Hidden first; setWinAuthVisible shows it again for Oracle or SQL Server. If the
            // saved type matches none of the four branches, no radio button is selected and the
            // box stays hidden.
            cbwinauth.setVisible(false);
            DBTypes dbType = confInfo.getDBType();
            if (dbType == DBTypes.Oracle) {
                // The one checkbox is restored from useServiceName for Oracle and from isWinAuth
                // for SQL Server.
                cbwinauth.setSelected(confInfo.getUseServiceName());
                selectDB(oracleJRadioButton, confInfo.getDBVersion());
            } else if (dbType == DBTypes.SqlServer) {
                cbwinauth.setSelected(confInfo.getIsWinAuth());
                selectDB(sqlServerRadioButton, confInfo.getDBVersion());
            } else if (dbType == DBTypes.DB2) {
                selectDB(db2RadioButton, confInfo.getDBVersion());
            } else if (dbType == DBTypes.MySql) {
                selectDB(mysqlRadioButton, confInfo.getDBVersion());
            }

            setWinAuthVisible();

            // selectDB has just overwritten the port with the type's default, so a non-blank saved
            // port is put back. Example: a saved Oracle port of 1522 becomes 1521 inside selectDB
            // and is restored to 1522 here. A blank saved port leaves the default in place.
            if (!confInfo.getDBPort().trim().equalsIgnoreCase("")) {
                portJTextField.setText(confInfo.getDBPort().trim());
            }

        } catch (Exception e) {
            logger.error("load dbconfig error", e);
        }
    }

    // 显示应用配置选择信息
    public void setAppMode() {

        // Chooses the label text by ordinal position. Ordinal 3 is the only case that also fills
        // the data-directory field. An ordinal outside 0 to 3 leaves the label empty.
        Integer modeIndex = AppConfig.getInstance().getAppMode().ordinal();
        switch (modeIndex) {
        case 0:
            appModeChoice
                    .setText(Messages.getString("CommonString.process.down.mode")); //$NON-NLS-1$
            break;
        case 1:
            appModeChoice.setText(Messages.getString("CommonString.download.mode")); //$NON-NLS-1$
            break;
        case 2:
            appModeChoice
                    .setText(Messages.getString("CommonString.process.mode")); //$NON-NLS-1$
            break;
        case 3:
            // The field shows the absolute path even when the configuration holds a relative one.
            // If the user then saves without editing, saveAppConfig sees "/opt/app/data" and
            // "data" as different pathnames and stores the absolute form.
            tf_defalut_data_dir.setText(new File(AppConfig.getInstance()
                    .getFileDataDir()).getAbsolutePath());
            appModeChoice
                    .setText(Messages.getString("CommonString.customdownload.mode")); //$NON-NLS-1$
            break;
        }
    }

    public void setWebServer() {
        try {
            // The WebServer entries come first and the WebServerEx entries after them, so the
            // fallback default is the first WebServer entry when there is one.
            List<WebServerModel> list = WebServer.getInstance()
                    .getItems();
            list.addAll(WebServerEx.getInstance().getItems());
            for (int i = 0; i < list.size(); i++) {
                ftpChoice.addItem(list.get(i).getServerNameStringToShow());
            }
            WebServerModel info = LoginCRMInfo.getInstance().getWebServer();
            if (info != null) {
                // A non-editable JComboBox ignores a value that is not in its list. A saved server
                // missing from both lists therefore leaves the first added entry selected, while
                // ftpHost still takes the saved server's host.
                ftpChoice.setSelectedItem(info.getServerNameStringToShow());
                ftpHost = info.getServerHost();
            } else if (list.size() > 0) {
                ftpChoice.setSelectedItem(list.get(0).getServerNameStringToShow());
                ftpHost = list.get(0).getServerHost();
            }

            // 仅本地数据表处理模式不可选择下载服务器
            if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly) {
                // The list is still filled; only selection is blocked. In this mode
                // actionPerformed never calls saveWebserver.
                ftpChoice.setEnabled(false);
            }
            // 处理模式不用显示登录名
            if (AppConfig.getInstance().getAppMode() != AppMode.Data2DbOnly) {

                // In Data2DbOnly mode only the caption is hidden; lb_account stays visible with
                // empty text.
                lb_accountlb.setVisible(true);
                lb_account
                        .setText(LoginCRMInfo.getInstance().getLoginName());
            } else
                lb_accountlb.setVisible(false);

        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Copies the saved auto-login flag into the checkbox; it is the last loader call in the
     * constructor.
     */
    private void setAutoLogInCRM() {
        cbAutoLogIn.setSelected(LoginCRMInfo.getInstance().getAutoLoginCRM());
    }

    /**
     * Stores the displayed name, not the host, as the chosen server, then persists LoginCRMInfo.
     * If the list is empty, getSelectedItem gives null and that is what gets stored.
     */
    public OpResult saveWebserver() {
        String servername = (String) ftpChoice.getSelectedItem();
        LoginCRMInfo.getInstance().setWebServer(servername);

        return LoginCRMInfo.getInstance().saveDoc();
    }

    // 完善oracle是使用SID还是使用完整服务名的提示信息
    public void setOracleSidOrServiceName() {
        // Does nothing unless Oracle is selected, so clicks on the box while SQL Server is
        // selected never relabel the name field. Ticked selects the service-name label; unticked
        // selects the SID label.
        if (!oracleJRadioButton.isSelected()) {
            return;
        }

        if (cbwinauth.isSelected()) {
            lbdbname.setText(Messages.getString("ServerCfgJPanel.lbdbnameServiceName.text")); //$NON-NLS-1$

        } else {
            lbdbname.setText(Messages.getString("ServerCfgJPanel.lbdbnameSid.text")); //$NON-NLS-1$
        }

    }

    // 选中数据库类型，填充版本列表及默认端口
    public void selectDB(JRadioButton jradioButton, String version) {
        // Selects the button, clears the version list and refills it for that type, sets the
        // default port, relabels the controls, then tries to select version. Example:
        // selectDB(mysqlRadioButton, "SQLServer2008") lists mysql51 and mysql57; the first added
        // item becomes selected automatically, the absent version is ignored, so mysql51 stays
        // selected and the port becomes 3306.
        jradioButton.setSelected(true);
        cbversion.removeAllItems();
        if (jradioButton.equals(oracleJRadioButton)) {
            cbversion.addItem("oracle8i"); //$NON-NLS-1$
            cbversion.addItem("oracle9i"); //$NON-NLS-1$
            cbversion.addItem("oracle10g"); //$NON-NLS-1$
            cbversion.addItem("oracle11g"); //$NON-NLS-1$
            cbversion.addItem("oracle12c"); //$NON-NLS-1$
            // oracle是 使用SID 还是oracle的全称
            portJTextField.setText("1521"); //$NON-NLS-1$
            cbwinauth.setText(Messages
                    .getString("ServerCfgJPanel.cbwinauth.oracleservicename.text")); //$NON-NLS-1$
            setOracleSidOrServiceName();
        } else if (jradioButton.equals(sqlServerRadioButton)) {
            cbversion.addItem("SQLServer2005"); //$NON-NLS-1$
            cbversion.addItem("SQLServer2008"); //$NON-NLS-1$
            cbversion.addItem("SQLServer2012"); //$NON-NLS-1$
            cbversion.addItem("SQLServer2014"); //$NON-NLS-1$
            portJTextField.setText("1433"); //$NON-NLS-1$
            cbwinauth.setText(Messages.getString("ServerCfgJPanel.cbwinauth.text")); //$NON-NLS-1$
            lbdbname.setText(Messages.getString("ServerCfgJPanel.lbdbname.text")); //$NON-NLS-1$
        } else if (jradioButton.equals(db2RadioButton)) {
            cbversion.addItem("v9"); //$NON-NLS-1$
            cbversion.addItem("v97"); //$NON-NLS-1$
            portJTextField.setText("50000"); //$NON-NLS-1$
            lbdbname.setText(Messages.getString("ServerCfgJPanel.lbdbname.text")); //$NON-NLS-1$
        } else if (jradioButton.equals(mysqlRadioButton)) {
            cbversion.addItem("mysql51"); //$NON-NLS-1$
            cbversion.addItem("mysql57"); //$NON-NLS-1$
            portJTextField.setText("3306"); //$NON-NLS-1$
            lbdbname.setText(Messages.getString("ServerCfgJPanel.lbdbname.text")); //$NON-NLS-1$
        }
        // After the list is refilled, a version that is not among the new items leaves the first
        // item selected.
        cbversion.setSelectedItem(version);
    }

    /**
     * Saves the auto-login checkbox into LoginCRMInfo and returns the result of writing that
     * document.
     */
    private OpResult saveAutoLoginCRM() {
        boolean bAutoLogIn = cbAutoLogIn.isSelected();
        LoginCRMInfo info = LoginCRMInfo.getInstance();
        info.setAutoLoginCRM(bAutoLogIn);
        return info.saveDoc();
    }
    
    private OpResult saveAppConfig(){
        AppConfig cfg = AppConfig.getInstance();
        String dataDir = tf_defalut_data_dir.getText().trim();
        File fDataDir = new File(dataDir);
        // File.compareTo compares the two pathnames as strings, without resolving them, and
        // ignores case on Windows. So "data" and "./data" count as different and cause a save. An
        // unchanged path returns a new OpResult without writing anything.
        if ( fDataDir.compareTo(new File(cfg.getFileDataDir())) != 0 ) { // 目录有变化
            cfg.setFileDataDir(dataDir);
            return cfg.saveDoc();
        }
        return new OpResult();
    }

    /***
     * 校验并保存数据库配置信息
     * 
     * @return OpResult.IsSuccess==false，则从中获取详细结果
     */
    public OpResult saveDBconfig() {
        // Checks, in order: a type is selected, host is not empty, port is digits only, user,
        // password and database name. The first failure returns with its message, and nothing
        // reaches DBConfigInfo until every check passes.
        OpResult result = new OpResult();

        // Only a starting value. Each selected branch overwrites it, and the else branch returns,
        // so this default is never saved as is.
        DBTypes type = DBTypes.SqlServer;
        String version = "";
        String host = hostJTextField.getText().trim();
        String port = portJTextField.getText().trim();

        String username = userNameJTextField.getText();
        char[] password = passWordJTextField.getPassword();
        String database = connStrJTextField.getText();

        if (oracleJRadioButton.isSelected()) {
            type = DBTypes.Oracle;
        } else if (sqlServerRadioButton.isSelected()) {
            type = DBTypes.SqlServer;
        } else if (db2RadioButton.isSelected()) {
            type = DBTypes.DB2;
        } else if (mysqlRadioButton.isSelected()) {
            type = DBTypes.MySql;
        } else {
            result.setErrorInfo(Messages.getString("ServerCfgJPanel.select.db.type")); //$NON-NLS-1$
            return result;
        }

        // The version stays "" when nothing is selected or the selected item is empty.
        if (cbversion.getSelectedItem() != null)
            if (!isEmpty(String.valueOf(cbversion.getSelectedItem())))
                version = String.valueOf(cbversion.getSelectedItem());

        if (isEmpty(host)) {
            result.setErrorInfo(Messages.getString("ServerCfgJPanel.host.not.empty")); //$NON-NLS-1$
            return result;
        }
        // Only digits are checked, not the range. " 1433 " passes after the trim, "" and "14a"
        // fail, and "99999" passes.
        if (!isNumber(port)) {
            result.setErrorInfo(Messages.getString("ServerCfgJPanel.must.be.number")); //$NON-NLS-1$
            return result;
        }

        // The box means Windows authentication only for SQL Server. For Oracle it means service
        // name and must not skip the credential checks.
        boolean bWinAuth = cbwinauth.isSelected()
                && (type == DBTypes.SqlServer);
        if (!bWinAuth && isEmpty(username)) {
            result.setErrorInfo(Messages
                    .getString("ServerCfgJPanel.database.user.cannot.be.empty")); //$NON-NLS-1$
            return result;
        }

        if (!bWinAuth && passWordJTextField.getPassword().length == 0) {
            result.setErrorInfo(Messages
                    .getString("ServerCfgJPanel.database.pin.cannot.be.empty")); //$NON-NLS-1$
            return result;
        }

        // The message depends only on the type. Oracle always gets the SID wording, even when the
        // label reads service name.
        if (isEmpty(database)) {
            result.setErrorInfo(type == DBTypes.Oracle ? 
        		Messages.getString("ServerCfgJPanel.database.sid.cannot.be.empty") : //$NON-NLS-1$
        		Messages.getString("ServerCfgJPanel.database.name.cannot.be.empty")); //$NON-NLS-1$
            return result;
        }

        // Host and port are saved trimmed; the user name and database name are saved exactly as
        // typed.
        DBConfigInfo confInfo = DBConfigInfo.getInstance();
        confInfo.setDBType(type);
        confInfo.setDBVersion(version);
        confInfo.setHost(host);
        confInfo.setLoginName(username);
        confInfo.setDBPort(port);
        confInfo.setPass(String.valueOf(password));
        // Both flags are cleared before the relevant one is set, so a flag left from a previous
        // type is not kept. Example: switching from SQL Server with Windows authentication to
        // Oracle saves isWinAuth as false.
        confInfo.setIsWinAuth(false);
        confInfo.setUseServiceName(false);
        if (type == DBTypes.Oracle) {
            confInfo.setUseServiceName(cbwinauth.isSelected());
        } else if (type == DBTypes.SqlServer) {
            confInfo.setIsWinAuth(bWinAuth);
        }

        confInfo.setDBName(database);

        return confInfo.saveDoc();
    }

    /***
     * 判断输入的端口号是否全部由数字组成
     * 
     * @param value
     * @return
     */
    private boolean isNumber(String value) {
        // Returns false for null. The pattern needs at least one digit, so an empty string is also
        // false.
        if (value == null) {
            return false;
        }

        return value.matches("[0-9]+"); //$NON-NLS-1$
    }

    /**
     * Re-enables the test button as soon as the report window starts closing. A JFrame hides by
     * default, so the frame is hidden rather than destroyed.
     */
    protected class CloseHandler extends WindowAdapter {

        public void windowClosing(WindowEvent event) {
            testButton.setEnabled(true);
        }
    }

    /**
     * A background thread that builds the report window and then probes the database connection,
     * memory, disk and CPU in that order. run re-enables the test button when it finishes, whether
     * or not a probe failed.
     */
    private class EnvironmentInfo extends Thread {

        public EnvironmentInfo() {

        }

        public void getEnvironmentInfo() throws Exception {
            // Gives at most two decimals and at least one integer digit: 37.5 prints as "37.5",
            // 0.456 as "0.46".
            DecimalFormat formater = new DecimalFormat("#0.##"); //$NON-NLS-1$

            JTextArea ta = new JTextArea(20, 20);
            ta.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 5));
            ta.setColumns(0);
            ta.setRows(0);

            JScrollPane panel = new JScrollPane(ta);
            ta.setLineWrap(true);
            ta.setTabSize(4);
            ta.setWrapStyleWord(true);
            // The text area takes the scroll pane's background, so the read-only report looks like
            // part of the window.
            ta.setBackground(panel.getBackground());
            ta.setForeground(Color.black);
            ta.setFont(new Font("SansSerif", Font.PLAIN, 14)); //$NON-NLS-1$
            ta.setEditable(false);

            panel.setPreferredSize(new Dimension(550, 300));
            panel.setBorder(BorderFactory.createMatteBorder(5, 5, 5, 10, panel
                    .getBackground()));

            JFrame frame = new JFrame(Messages.getString("ServerCfgJPanel.frame.txt")); //$NON-NLS-1$

            // Set location of the new frame
            frame.setLocation(new Point(350, 350));
            frame.getContentPane().add(panel);
            frame.pack();
            // The window is shown before any probe runs, so each line appears as soon as
            // paintImmediately draws it.
            frame.setVisible(true);

            frame.addWindowListener(new CloseHandler());

            // Skips the database check in the modes that have no database configuration, the same
            // condition the constructor passes to setDbControls.
            if (AppConfig.getInstance().getAppMode() != AppMode.DownloadOnly
                    && AppConfig.getInstance().getAppMode() != AppMode.CustomDownload) {

                DBTypes dbType = DBTypes.SqlServer;

                // Reads the unsaved on-screen values. With no version selected, String.valueOf
                // turns the null item into the text "null".
                String version = String.valueOf(cbversion.getSelectedItem());
                String host = hostJTextField.getText().trim();
                String port = portJTextField.getText().trim();

                String username = userNameJTextField.getText();
                String password = new String(passWordJTextField.getPassword());
                String dbname = connStrJTextField.getText();
                boolean bWinAuto = cbwinauth.isSelected();
                if (oracleJRadioButton.isSelected()) {
                    dbType = DBTypes.Oracle;
                } else if (sqlServerRadioButton.isSelected()) {
                    dbType = DBTypes.SqlServer;
                } else if (db2RadioButton.isSelected()) {
                    dbType = DBTypes.DB2;
                } else if (mysqlRadioButton.isSelected()) {
                    dbType = DBTypes.MySql;
                } else {
                    OptionPaneUtil.showMessage(Messages.getString("ServerCfgJPanel.select.db.type")); //$NON-NLS-1$
                    // This return leaves the whole method, so no memory, disk or CPU lines are
                    // written. run's finally block still re-enables the test button.
                    return;
                }
                ta.append(Messages.getString("ServerCfgJPanel.db.connection.testing")); //$NON-NLS-1$
                // The probes block this thread, so the area is repainted at once instead of
                // waiting for a later repaint.
                ta.paintImmediately(ta.getBounds());

                // The offsets of the last line, which holds the "testing" text, are taken before
                // connecting, so the outcome can replace that line in place.
                int dbLineCount = ta.getLineCount();
                try {
                    int dbStartPosition = ta
                            .getLineStartOffset(dbLineCount - 1);
                    int dbEndPosition = ta.getLineEndOffset(dbLineCount - 1);

                    // The checkbox value is passed as both the Windows-authentication flag and the
                    // service-name flag, whichever database type is selected.
                    DbNoPoolMonitor dbInfo = new DbNoPoolMonitor();
                    // sqlserver是否使用windows身份认证
                    dbInfo.setWinAuth(bWinAuto);
                    // oracle是否使用服务名
                    dbInfo.setUseService(bWinAuto);

                    OpTResult<MonitorInfoBean> dbMonitorInfoResult = dbInfo
                            .GetDbInfoBean(username, password, host, port,
                                    version, dbType, dbname);

                    // On success, the first entry of the result list replaces the placeholder line
                    // and the rest are appended below it. On failure, the error text replaces the
                    // placeholder.
                    if (dbMonitorInfoResult.isSuccess()) {
                        List<String> dbTestResultList = dbMonitorInfoResult
                                .getResult().getDBConnect();
                        ta.replaceRange(Messages
                                .getString("ServerCfgJPanel.db.connection") //$NON-NLS-1$
                                + dbTestResultList.get(0) + "\n", dbStartPosition, //$NON-NLS-1$
                                dbEndPosition);
                        // Starts at 1 because entry 0 already filled the placeholder line.
                        for (int i = 1; i < dbTestResultList.size(); i++) {
                            ta.append(dbTestResultList.get(i) + "\n"); //$NON-NLS-1$
                        }
                    } else {
                        String errorInfo = dbMonitorInfoResult.getErrorInfo();
                        ta.replaceRange(
                                Messages.getString("ServerCfgJPanel.db.connection") + errorInfo + "\n", //$NON-NLS-1$ //$NON-NLS-2$
                                dbStartPosition, dbEndPosition);
                    }
                    ta.paintImmediately(ta.getBounds());

                } catch (BadLocationException e) {
                    logger.error("\u6d4b\u8bd5\u6570\u636e\u5e93\u8fde\u63a5\u51fa\u9519\uff1a" + Common.getExceptionMsg(e)); //$NON-NLS-1$
                }
            }

            // An os.name that starts with "windows", in any case, takes the first branch. Every
            // other system uses the buffer-memory figures.
            String osName = System.getProperty("os.name"); //$NON-NLS-1$

            if (osName.toLowerCase().startsWith("windows")) { //$NON-NLS-1$
                GetMemoryInfoInt memoryInfo = new MemoryMonitor();
                MonitorInfoBean memoryMonitorInfo = memoryInfo
                        .GetMemoryInfoBean();
                ta.append("\n" + Messages.getString("ServerCfgJPanel.physical.memory") + // //$NON-NLS-1$ //$NON-NLS-2$
                        memoryMonitorInfo.getTotalMemorySize() + "Mb" + "， "); //$NON-NLS-1$ //$NON-NLS-2$
                ta.append(Messages.getString("ServerCfgJPanel.physical.memory.free") + // //$NON-NLS-1$
                        memoryMonitorInfo.getFreePhysicalMemorySize() + "Mb" + "， "); //$NON-NLS-1$ //$NON-NLS-2$
                // Long integer division truncates. Used 3000 of a total of 8000 gives 300000 /
                // 8000 = 37, shown as "37%".
                ta.append(Messages.getString("ServerCfgJPanel.physical.memory.used") + //$NON-NLS-1$
                        memoryMonitorInfo.getUsedMemory() * 100L
                                / memoryMonitorInfo.getTotalMemorySize() + "%" //$NON-NLS-1$
                        + "\n"); //$NON-NLS-1$
                ta.paintImmediately(ta.getBounds());
            } else { // 操作系统为linux
                GetMemoryInfoInt memoryInfo = new MemoryMonitor();
                MonitorInfoBean memoryMonitorInfo = memoryInfo
                        .GetMemoryInfoBean();
                ta.append("\n" + Messages.getString("ServerCfgJPanel.physical.memory.linux") + // //$NON-NLS-1$ //$NON-NLS-2$
                        memoryMonitorInfo.getTotalMemorySize() + "Mb" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                ta.append(Messages.getString("ServerCfgJPanel.physical.memory.used.linux") + // //$NON-NLS-1$
                        memoryMonitorInfo.getUsedBufferMemory() + "Mb" + //$NON-NLS-1$
                        "\n"); //$NON-NLS-1$
                ta.append(Messages.getString("ServerCfgJPanel.physical.memory.free.linux") + // //$NON-NLS-1$
                        memoryMonitorInfo.getFreeBufferMemory() + "Mb" + //$NON-NLS-1$
                        "\n"); //$NON-NLS-1$
                // Multiplying by 100.0 makes this a double division. 3000 of 8000 gives 37.5,
                // which the formatter prints as "37.5%".
                ta.append(Messages.getString("ServerCfgJPanel.physical.memory.used.linux.ratio") + // //$NON-NLS-1$
                        formater.format(memoryMonitorInfo.getUsedBufferMemory()
                                * 100.0 / memoryMonitorInfo.getTotalMemorySize())
                        + "%" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                ta.paintImmediately(ta.getBounds());
            }

            // Each disk entry is appended as it stands, with no separator added between entries.
            GetDiskInfoInt diskInfo = new DiskMonitor();
            MonitorInfoBean diskMonitorInfo = diskInfo.GetDiskInfoBean();

            ta.append("\n" + Messages.getString("ServerCfgJPanel.disk.info")); //$NON-NLS-1$ //$NON-NLS-2$
            List<String> diskTestResult = diskMonitorInfo.getDiskInfo();
            for (int i = 0; i < diskTestResult.size(); i++) {
                ta.append(diskTestResult.get(i));
            }
            ta.append("\n"); //$NON-NLS-1$
            ta.paintImmediately(ta.getBounds());

			// The text ends with a line break, which leaves an empty last line. That is why the
			// placeholder to replace is at lineCount - 2. Example: text ending in "\n\nCalc\n" has
			// "Calc" on the second-to-last line.
			ta.append("\n" + Messages.getString("ServerCfgJPanel.cpu.calculating") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			ta.paintImmediately(ta.getBounds());
			// 计算完成后用Cpu使用率替换"计算中"所在行
			int lineCount = ta.getLineCount();
			try {
				int start = ta.getLineStartOffset(lineCount - 2);
				int end = ta.getLineEndOffset(lineCount - 2);

				GetCpuInfoInt cpuInfo = new CpuMonitor();
				MonitorInfoBean cpuMonitorInfo = cpuInfo.GetCpuInfoBean();
				// The replacement happens only after the CPU probe returns, so the "calculating"
				// text stays visible while it runs.
				ta.replaceRange(Messages
						.getString("ServerCfgJPanel.cpu.usage") //$NON-NLS-1$
						+ cpuMonitorInfo.getCpuRatio() + "%", //$NON-NLS-1$
						start, end);
				ta.paintImmediately(ta.getBounds());
			} catch (BadLocationException e) {
				logger.error("\u6d4b\u8bd5Cpu\u4f7f\u7528\u7387\u51fa\u9519\uff1a" + Common.getExceptionMsg(e)); //$NON-NLS-1$
			}

		}

		/**
		 * An exception from any probe is logged and the report stops where it failed. The finally
		 * block re-enables the test button in every case.
		 */
		public void run() {
			try {
				getEnvironmentInfo();
			} catch (Exception e) {
				logger
						.error("\u68c0\u6d4b\u5ba2\u6237\u7aef\u7cfb\u7edf\u73af\u5883\u4fe1\u606f\u51fa\u9519\uff1a" + Common.getExceptionMsg(e)); //$NON-NLS-1$
			} finally {
				testButton.setEnabled(true);
			}

		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The result is created before the try block, so finally can report a failed save step as
		// well as an exception or Error caught below.
		OpResult result = new OpResult();
		try {
			if (e.getSource().equals(saveButton)) {

				// Per mode: Data2DbOnly saves only the database settings. DownloadOnly and
				// CustomDownload save the server, and CustomDownload also saves the data
				// directory. Every other mode saves the database settings and then the server. All
				// modes then save auto-login.
				AppMode mode = AppConfig.getInstance().getAppMode();
				
				// 仅本地数据处理模式只保存数据库配置信息
				if (mode == AppMode.Data2DbOnly) {
					result = saveDBconfig();
					if (!result.IsSuccess())
						return;
				}
				
				else if (mode == AppMode.DownloadOnly || mode == AppMode.CustomDownload) {
					// 仅数据下载和自定义下载模式保存服务器;
					result = saveWebserver();
					// An early return still runs finally, which shows the failure with this
					// result's error text.
					if (!result.IsSuccess())
						return;
					if ( mode == AppMode.CustomDownload ) {
						result = saveAppConfig();
						if (!result.IsSuccess())
							return;
					}
				}
				else {//数据下载并处理模式保存服务器及数据库配置信息
					// The database settings are validated and saved first, so a validation failure
					// means the server choice is not saved either.
					result = saveDBconfig();
					if (!result.IsSuccess())
						return;
					
					result = saveWebserver();
					if (!result.IsSuccess())
						return;
				}
				
				// Saved last in every mode. If this step fails, the earlier steps have already
				// been written.
				result=saveAutoLoginCRM();
				if (!result.IsSuccess())
					return;

				mode=AppMode.Data2DbOnly;
				
				// Reached only after every step for the mode has reported success.
				OptionPaneUtil.showMessage(Messages.getString("CommonString.save.config.success.restart")); //$NON-NLS-1$
			} else if (e.getSource().equals(testButton)) {
				// Disabled before the thread starts, so a second click cannot start a parallel
				// test. It is re-enabled by run's finally block or by CloseHandler.
				testButton.setEnabled(false);
				try {
					new EnvironmentInfo().start();
				} catch (Exception e1) {
					logger.error(e1);
				}

			} else if (e.getSource().equals(oracleJRadioButton)) {
				// A radio click reloads the saved version, not the one on screen. Through selectDB
				// it also resets the port to the type's default, discarding a typed port.
				selectDB(oracleJRadioButton, DBConfigInfo.getInstance()
						.getDBVersion());
			} else if (e.getSource().equals(sqlServerRadioButton)) {
				selectDB(sqlServerRadioButton, DBConfigInfo.getInstance()
						.getDBVersion());
			} else if (e.getSource().equals(db2RadioButton)) {
				selectDB(db2RadioButton, DBConfigInfo.getInstance()
						.getDBVersion());
			} else if (e.getSource().equals(mysqlRadioButton)) {
				selectDB(mysqlRadioButton, DBConfigInfo.getInstance()
						.getDBVersion());
			} else if (e.getSource().equals(appModeChoice)) {

				if ("comboboxchanged".compareToIgnoreCase(e.getActionCommand()) == 0) { //$NON-NLS-1$
					@SuppressWarnings("unused")
					ServerCfgJPanel parent = (ServerCfgJPanel) getParent();
				}
			}

			// Runs after every branch that does not return early, keeping checkbox visibility and
			// credential editability in line with the selected radio button.
			setWinAuthVisible();

		} catch (Exception ex) {
			// Exceptions and Errors become the result's error text, and finally shows them in the
			// formatted failure message.
			result.setErrorInfo(Common.getExceptionMsg(ex), ex);
		} catch (Error err) {
			result.setErrorInfo(Common.getErrorMsg(err));
		} finally {
			if (!result.IsSuccess())
				OptionPaneUtil.showMessage(String.format(Messages.getString("CommonString.configuration.save.fail"), //$NON-NLS-1$
						result.getErrorInfo()));
		}
	}
}
