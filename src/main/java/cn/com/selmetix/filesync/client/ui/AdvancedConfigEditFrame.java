/*
 * Builds a fixed-size settings window whose top row of buttons switches a CardLayout area between
 * configuration panels, and whose Save button saves only the panel on screen. Server and mail
 * panels are always present. The table-mapping panel is added unless the mode is CustomDownload or
 * DownloadOnly, and the product-path panel is added unless the mode is Data2DbOnly. Each card is
 * registered under the same localized string used as its button's label, which is how
 * actionPerformed finds it. Closing the window resets every created panel and only hides the
 * frame, so the same instance can be shown again.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;

import java.awt.CardLayout;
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

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
*
*执行时带窗口，用于显示高级配置，直接继承JFrame。
 */
public class AdvancedConfigEditFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JPanel centerPanel;
	private AdvancedEmailCfgJPanel advancedEmailCfgJPanel;
	
	private AdvancedServerCfgJPanel advancedServerCfgJPanel;
	
	private AdvancedTableMappingJPanel advancedTableMappingJPanel;
	
	private AdvancedProductPathCfgJPanel advancedProductPathCfgJPanel;
	/**
	 * Create the frame.
	 */
	public AdvancedConfigEditFrame() {	 
		super(Messages.getString("Mail.title") + "V7.5.22");		 
		setResizable(false);
		// Replaces the title passed to the superclass constructor above.
		setTitle(Messages.getString("AdvancedConfigEditFrame.this.title_1"));//$NON-NLS-1$
		setLocation(new Point(300, 300));
		setMaximumSize(new Dimension(560, 420));
		setMinimumSize(new Dimension(560, 420));
		// Close requests are handled by the window listener below, which resets the panels and
		// hides the frame instead of disposing it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 80, 30};
		gridBagLayout.rowHeights = new int[]{40, 450, 40};
		gridBagLayout.columnWeights = new double[]{1.0, 0.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 0.0};
		getContentPane().setLayout(gridBagLayout);
		
		centerPanel = new JPanel();
		GridBagConstraints gbc_centerPanel = new GridBagConstraints();
		gbc_centerPanel.gridwidth = 3;
		gbc_centerPanel.insets = new Insets(0, 0, 5, 5);
		gbc_centerPanel.weighty = 10.0;
		gbc_centerPanel.weightx = 10.0;
		gbc_centerPanel.fill = GridBagConstraints.BOTH;
		gbc_centerPanel.gridx = 0;
		gbc_centerPanel.gridy = 1;
		getContentPane().add(centerPanel, gbc_centerPanel);
		// The first card added, the server panel, is the one shown initially.
		centerPanel.setLayout(new CardLayout(0, 0));		
		
		 advancedServerCfgJPanel = new AdvancedServerCfgJPanel();
		 // The card name must match the button text exactly, since actionPerformed shows the card
		 // named by the clicked button's label.
		 centerPanel.add(advancedServerCfgJPanel, Messages.getString("AdvancedConfigEditFrame.btnserver.text_1"));		 
		 advancedEmailCfgJPanel = new AdvancedEmailCfgJPanel();
		 centerPanel.add(advancedEmailCfgJPanel, Messages.getString("AdvancedConfigEditFrame.btnmail.text_1"));
		
		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridwidth = 3;
		gbc_panel.insets = new Insets(0, 0, 5, 5);
		gbc_panel.weighty = 0.5;
		gbc_panel.weightx = 1.0;
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		getContentPane().add(panel, gbc_panel);
		panel.setLayout(new GridLayout(1, 4, 0, 0));	
				 
		// Label and card name come from the same message key, so a change in translation keeps
		// them in step.
		JButton btnserver = new JButton(Messages.getString("AdvancedConfigEditFrame.btnserver.text_1"));//$NON-NLS-1$
		btnserver.addActionListener(this);
		btnserver.setHorizontalAlignment(SwingConstants.LEFT);
		btnserver.setPreferredSize(new Dimension(100, 23));
		panel.add(btnserver);
		
		JButton btnmail = new JButton(Messages.getString("AdvancedConfigEditFrame.btnmail.text_1"));
		btnmail.addActionListener(this);
		btnmail.setPreferredSize(new Dimension(100, 23));
		panel.add(btnmail);	
        btnmail.addActionListener(this);
		
        AppMode appMode= AppConfig.getInstance().getAppMode();
        if(appMode!=AppMode.CustomDownload && appMode!=AppMode.DownloadOnly)
        {
        	// If the table-mapping panel's constructor throws, the failure is printed and the
        	// field stays null, so neither its card nor its button appears, and the save and close
        	// handlers skip it through their null checks.
        	try
			{
				advancedTableMappingJPanel = new AdvancedTableMappingJPanel();
				centerPanel.add(advancedTableMappingJPanel, Messages.getString("AdvancedConfigEditFrame.btntablemapping.text_1"));
				JButton btntablemapping = new JButton(Messages.getString("AdvancedConfigEditFrame.btntablemapping.text_1"));
				btntablemapping.addActionListener(this);
				btntablemapping.setPreferredSize(new Dimension(100, 23));	
				panel.add(btntablemapping);
				
			}catch(Exception e){
				System.out.print(Common.getExceptionMsg(e));
				e.printStackTrace();
			}catch(Error e){
				System.out.print(Common.getErrorMsg(e));
				e.printStackTrace();
			}
        }
        
        if(appMode!=AppMode.Data2DbOnly)
        {
        	advancedProductPathCfgJPanel = new AdvancedProductPathCfgJPanel();
    		centerPanel.add(advancedProductPathCfgJPanel, Messages.getString("AdvancedConfigEditFrame.btnprdpath.text"));
    		JButton btnprdpath = new JButton(Messages.getString("AdvancedConfigEditFrame.btnprdpath.text"));
    		btnprdpath.addActionListener(this);
    		btnprdpath.setPreferredSize(new Dimension(100, 23));
    		panel.add(btnprdpath);
        }
		
		JButton btnsave = new JButton(Messages.getString("AdvancedConfigEditFrame.btnsave.text_1"));//$NON-NLS-1$
		// Checks the panels in a fixed order and saves the first visible one; CardLayout keeps
		// only the current card visible, so the save applies to whichever tab the user is on.
		btnsave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				//保存当前显示的面板
				if(advancedEmailCfgJPanel.isVisible())
					advancedEmailCfgJPanel.save();
				else if(advancedServerCfgJPanel.isVisible())
					advancedServerCfgJPanel.save(); 
				else if(advancedTableMappingJPanel!=null && advancedTableMappingJPanel.isVisible()) //数据到ftp没有这个							
					advancedTableMappingJPanel.save();
				else if(advancedProductPathCfgJPanel!=null && advancedProductPathCfgJPanel.isVisible()) //从ftp到数据库没有这个
					advancedProductPathCfgJPanel.save();							
			}
		});
		btnsave.setMargin(new Insets(2, 14, 2, 20));
		btnsave.setMinimumSize(new Dimension(80, 23));
		btnsave.setMaximumSize(new Dimension(80, 23));
		GridBagConstraints gbc_btnsave = new GridBagConstraints();
		gbc_btnsave.insets = new Insets(0, 0, 0, 5);
		gbc_btnsave.anchor = GridBagConstraints.EAST;
		gbc_btnsave.gridx = 1;
		gbc_btnsave.gridy = 2;
		getContentPane().add(btnsave, gbc_btnsave);
		
		// Centres the frame using the size already set, overriding the earlier setLocation(300,
		// 300).
		setPosition();
	 	
		setVisible(true);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				//恢复初始读取的信息
				if(advancedEmailCfgJPanel!=null)
					advancedEmailCfgJPanel.reset();
				
				 if(advancedServerCfgJPanel!=null)
					 advancedServerCfgJPanel.reset();		
			
				 if(advancedTableMappingJPanel!=null)
					 advancedTableMappingJPanel.reset();
				 
				 if(advancedProductPathCfgJPanel!=null)
					 advancedProductPathCfgJPanel.reset();
				
				setVisible(false);	
			}
		});
	}
	
	/**
	 * Places the frame in the middle of the screen; for example, a 560x420 frame on a 1920x1080
	 * screen gets x = (1920 - 560) / 2 = 680 and y = (1080 - 420) / 2 = 330.
	 */
	private void setPosition()
	{	
		Toolkit tk = Toolkit.getDefaultToolkit();
	    Dimension screenSize = tk.getScreenSize();							    
	    double scwidth = screenSize.getWidth();
	    double scheight = screenSize.getHeight();
	    int width = this.getWidth();
	    int height = this.getHeight();
	    int x = (int)((scwidth - width) / 2);
	    int y = (int) ((scheight - height) / 2);
	    this.setBounds(x, y, width, height);
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Only the tab buttons register this listener (Save has its own), so the source is always
		// a JButton whose text is a card name.
		JButton clickbtn = (JButton)e.getSource();//点击的按钮
		CardLayout cl =(CardLayout)centerPanel.getLayout();//载入Card类
		cl.show(centerPanel, clickbtn.getText()); //选择需要加载的面板
	}
}
