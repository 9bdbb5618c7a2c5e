/*
 * Small window for changing one product's download priority: the user picks 1 to 9 or pause, and
 * on confirm the value is sent to the server through DataDownloader.setPriority. Only if the
 * server call succeeds and the product exists in the ProductList cache is the cached ProductInfo
 * updated, the window hidden and the owning DLFileCKJPanel told to refresh that product's row.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class SetProductPriority extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;

	JComboBox comboBox;
	String productName = "";
	/**
	 * The panel whose row is refreshed after a successful change.
	 */
	DLFileCKJPanel parentForm = null;
	
	/**
	 * priority is read as 0 for paused or 1 to 9; productName is the key used for the title, the
	 * server call and the cache lookup.
	 */
	public SetProductPriority(DLFileCKJPanel ctrl, String productName, int priority) {
		
		this.setResizable(false);
		
		parentForm = ctrl;
		this.productName = productName;
		setTitle(Messages.getString("ui.SetProductPriority.title.text") + ":" + this.productName);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 263, 128);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{40, 92, 79, 0};
		gbl_contentPane.rowHeights = new int[]{40, 38, 0};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		contentPane.setLayout(gbl_contentPane);

		// The items run from 9 down to 1, then the pause entry, which maps to priority 0. The
		// priority argument passed to the constructor preselects the matching item.
		String[] comboItems = { "9", "8", "7", "6", "5", "4", "3", "2", "1",  "暂停"};
		comboBox = new JComboBox(comboItems);
		// A value outside 1 to 9, such as 12, matches no item, and a non-editable JComboBox then
		// keeps its first item, so 9 is shown.
		comboBox.setSelectedItem(priority == 0 ? comboItems[comboItems.length - 1] : String.valueOf(priority));
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.insets = new Insets(0, 0, 5, 5);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 1;
		gbc_comboBox.gridy = 0;
		gbc_comboBox.gridwidth=2;
		contentPane.add(comboBox, gbc_comboBox);

		JButton btnCancel = new JButton(Messages.getString("CommonString.cancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/** 关闭当前窗口 */
				dispose() ;
			}
		});
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(0, 0, 0, 5);
		gbc_btnCancel.gridx = 1;
		gbc_btnCancel.gridy = 1;
		contentPane.add(btnCancel, gbc_btnCancel);

		JButton btnOk = new JButton(Messages.getString("CommonString.confirm"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// The pause label maps to 0; every other item is a digit string passed to
				// TypeConverter.toInt with 0 as the fallback argument.
				String valueString = comboBox.getSelectedItem().toString();
				/** 转换成相应的值 */
				int priority= 0;
				if(!valueString.equalsIgnoreCase("暂停"))
				priority = TypeConverter.toInt(valueString, 0);
				
				// The server is asked first; the local cache and the table are left untouched if
				// it fails.
				OpTResult<String> result = DataDownloader.instance.setPriority(productName, priority);
				
				if(result.IsSuccess()) {
					/** 同步成功后再 修改本地产品下载优先级 */
					ProductInfo pInfo = ProductList.getInstance().getItem(productName);
					// If the product is missing from the cache, nothing further happens and the
					// window stays open.
					if(pInfo != null) {
						pInfo.setPriority(priority);
						ProductList.getInstance().setItem(pInfo);
						/** 关闭当前窗口 */
						setVisible(false);
						
						
						/** 更新界面显示 */
						parentForm.UpdatePriority(productName, String.valueOf(priority));
					}
				} else {
					// On failure the server's error text is shown and the window stays open for
					// another try.
					OptionPaneUtil.showMessage(result.getErrorInfo());
				}

			}
		});
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.gridx = 2;
		gbc_btnOk.gridy = 1;
		contentPane.add(btnOk, gbc_btnOk);

	}

}
