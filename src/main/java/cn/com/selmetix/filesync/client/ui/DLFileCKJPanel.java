/*
 * Shows products in a filterable table with refresh, Excel export and a right-click menu, and
 * starts background work from that table. A refresh click runs CollectionDownloadInfoAction on a
 * new thread, which loads the products and then notifies this panel on the event thread; update()
 * then fills the rows through refreshProductList. The app mode decides the columns (ten, or eight
 * in CustomDownload mode), the popup items, and whether products are reloaded before listing. The
 * header array and every row must keep the same column order. Importing a chosen .gz file runs in
 * a DoToDBThread, which reports its outcome through MessageInfoProxy.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.cache.TableInfo;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.dispatcher.DataFileToDBThread;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.model.ToDBFileInfo;
import cn.com.selmetix.filesync.client.msginfo.MessageInfoProxy;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.TypeConverter;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import cn.com.selmetix.rd.expohelper.util.OpTResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class DLFileCKJPanel extends BasicJPanel implements ActionListener,
		Observer {
	private static final long serialVersionUID = 1L;
	/**
	 * Starting one minute in the past lets the first click pass the 10-second check at once, since
	 * 60000 ms elapsed is more than 10000.
	 */
	private long lastRefreshTime = System.currentTimeMillis() - 60000;// 记录最后一次刷新列表的时间，10秒内不允许频繁刷新,避免短时间内多次反复刷新

	/**
	 * Table with one row per product; its sorter carries the text filter, and its rows are read
	 * back as maps keyed by column title.
	 */
	JTablePanel dwonLoadFileScan = null;

	/**
	 * Column titles; they also serve as the keys for reading cells back from the table's rows, so
	 * they must match the header given to JTablePanel.
	 */
	String productName = Messages.getString("DLFileCKJPanel.product.name");
	String productfieldName = Messages
			.getString("DLFileCKJPanel.product.name.cn");
	String downLoadFileTime = Messages
			.getString("DLFileCKJPanel.product.downLoadFileTime");
	String toDownLoadCount = Messages
			.getString("DLFileCKJPanel.product.toDownLoadCount");
	String toDBFileTime = Messages
			.getString("DLFileCKJPanel.product.toDBFileTime");
	String toDBCount = Messages.getString("DLFileCKJPanel.product.toDBCount");

	String producttype = Messages.getString("DLFileCKJPanel.product.type");
	String priorityTitle = Messages
			.getString("DLFileCKJPanel.product.priority");
	String productexpiredate = Messages
			.getString("DLFileCKJPanel.product.expire.date");
	String blIsContract = Messages.getString("LoginCRM.lbAuthority.text");

	JButton refreshbutton = new JButton(
			Messages.getString("DLFileCKJPanel.refreshbutton.text"));
	JButton exportFileButton = new JButton(
			Messages.getString("DLFileCKJPanel.exportFileButton.text"));
	private JPopupMenu pop = null;
	JMenuItem files2db = new JMenuItem(
			Messages.getString("DLFileCKJPanel.menu.select.file.process"));
	JMenuItem setPriority = new JMenuItem(
			Messages.getString("DLFileCKJPanel.menu.setpriority"));

	ProductsCellRenderer pCR = new ProductsCellRenderer();

	public DLFileCKJPanel(Color color) {
		super(Messages.getString("MainFrame.btnfilelist.text"), color);
		setLayout(new GridBagLayout());

		GridBagConstraints gbConstraints3 = new GridBagConstraints();
		gbConstraints3.insets = new Insets(0, 0, 5, 5);
		gbConstraints3.gridx = 0;
		gbConstraints3.gridy = 0;
		gbConstraints3.weightx = 1.0;
		gbConstraints3.weighty = 0.0;
		gbConstraints3.gridwidth = 3;
		gbConstraints3.gridheight = 1;

		gbConstraints3.fill = GridBagConstraints.EAST;
		gbConstraints3.anchor = GridBagConstraints.EAST;

		exportFileButton.addActionListener(this);
		// The export button is placed only on Windows because exportExcelProductList opens the
		// file through cmd.
		String OS = System.getProperty("os.name").toLowerCase();
		if (OS.indexOf("windows") >= 0) {
			add(exportFileButton, gbConstraints3);
		}

		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.insets = new Insets(0, 0, 5, 5);
		gbConstraints.gridx = 4;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0.0;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridheight = 1;

		gbConstraints.fill = GridBagConstraints.EAST;
		gbConstraints.anchor = GridBagConstraints.EAST;

		refreshbutton.addActionListener(this);
		add(refreshbutton, gbConstraints);

		GridBagConstraints gbConstraints1 = new GridBagConstraints();
		gbConstraints1.gridx = 0;
		gbConstraints1.gridy = 1;
		gbConstraints1.gridwidth = 9;
		gbConstraints1.gridheight = 10;
		gbConstraints1.weightx = 2;
		gbConstraints1.weighty = 1.0;
		gbConstraints1.fill = GridBagConstraints.BOTH;
		gbConstraints1.anchor = GridBagConstraints.CENTER;

		// Ten columns normally; CustomDownload mode drops the two to-DB columns, giving eight.
		// refreshProductList and exportExcelProductList repeat this same choice.
		String[] name = new String[] {};
		if (AppConfig.getInstance().getAppMode() != AppMode.CustomDownload) {
			name = new String[] { productName, productfieldName,
					downLoadFileTime, toDownLoadCount, toDBFileTime, toDBCount,
					producttype, priorityTitle, productexpiredate,
					blIsContract };
		} else {
			name = new String[] { productName, productfieldName,
					downLoadFileTime, toDownLoadCount, producttype,
					priorityTitle, productexpiredate, blIsContract };
		}

		Object[][] rowData = null;

		GridBagConstraints gbConstraints2 = new GridBagConstraints();
		gbConstraints2.insets = new Insets(0, 0, 5, 0);
		gbConstraints2.gridx = 8;
		gbConstraints2.gridy = 0;
		gbConstraints2.weightx = 2;
		gbConstraints2.weighty = 0.0;
		gbConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints2.anchor = GridBagConstraints.EAST;

		JPanel panel = new JPanel();
		final JTextField filterText = new JTextField();
		// Enter in the filter box acts as a click on the filter button; buttonFilter is assigned
		// further down in this constructor, which finishes before the field can receive keys.
		filterText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					buttonFilter.doClick();
				}
			}
		});
		filterText.setBounds(0, 0, 8, 2);
		filterText.setColumns(15);
		panel.add(filterText);

		buttonFilter = new JButton(
				Messages.getString("DLFileCKJPanel.buttonFilter.text"));
		buttonFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String text = filterText.getText();
				// An empty filter removes the row filter and rebuilds the rows from the
				// ProductList cache, reloading that cache first in Data2DbOnly mode; if the cache
				// is empty, the old rows stay.
				if (text.length() == 0) {
					dwonLoadFileScan.sorter.setRowFilter(null);
					if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly)
					{
						ProductList.getInstance().reloadProducts();// 重新加载待处理文件产品
					}
					List<ProductInfo> productList = ProductList.getInstance()
							.getItems();
					if (productList != null && !productList.isEmpty()) {
						refreshProductList(productList);
					}

				} else {
					// The text is compiled as a case-insensitive regular expression and matched
					// with find(), so "ab" keeps a row whose name is "xABy", and characters such
					// as "." keep their regex meaning.
					RowFilter<DefaultTableModel, Integer> startsWithAFilter = new RowFilter<DefaultTableModel, Integer>() {
						final Pattern p = Pattern.compile(text,
								Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

						@Override
						public boolean include(
								Entry<? extends DefaultTableModel, ? extends Integer> entry) {
							boolean bfind = false;
							// Checks every column except the last, which holds the contract label,
							// and stops at the first match.
							for (int i = 0; i < entry.getValueCount() - 1; i++) {
								String value = entry.getStringValue(i);
								bfind = p.matcher(value).find();
								if (bfind)// 查找到结果直接返回
									break;
							}
							return bfind;
						}
					};
					dwonLoadFileScan.sorter.setRowFilter(startsWithAFilter);
				}
			}
		});
		panel.add(buttonFilter);
		add(panel, gbConstraints2);

		dwonLoadFileScan = new JTablePanel(
				Messages.getString("DLFileCKJPanel.file.process.info"),
				Color.black, name, rowData);
		add(dwonLoadFileScan, gbConstraints1);

		// Items are chosen by app mode in reloadPopMenuItem; listeners are attached once here,
		// because reloading only removes and re-adds the same item objects.
		pop = new JPopupMenu();
		reloadPopMenuItem();
		files2db.addActionListener(this);
		setPriority.addActionListener(this);
		dwonLoadFileScan.setPop(pop);

		dwonLoadFileScan.setTableCellRenderer(pCR);
	}

	public enum IniteTableType {
		TruncateTable, DropTable, UpdateTable
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Clicks within 10000 ms of the last accepted click are refused. The time is stamped even
		// when refresh() returned early because the panel was hidden or another refresh was
		// running.
		if (e.getSource().equals(refreshbutton)) {
			try {
				if (System.currentTimeMillis() - lastRefreshTime < 10000) {
					OptionPaneUtil
							.showMessage(Messages
									.getString("DLFileCKJPanel.no.frequentlyrefresh.product"));
					return;
				}
				refresh();
				lastRefreshTime = System.currentTimeMillis();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Runs after every accepted click so the menu matches the current app mode.
			reloadPopMenuItem();
			return;
		} else if (e.getSource().equals(files2db)) {
			dt2file();
			return;
		} else if (e.getSource().equals(setPriority)) {
			// The priority cell is parsed with TypeConverter.toInt, with 0 as the fallback
			// argument, and passed with the product name to the dialog.
			HashMap<String, Object> rowMap = getSelectPorduct();
			if (rowMap == null)
				return;
			String productName = (String) rowMap
					.get(DLFileCKJPanel.this.productName);

			int priority = TypeConverter.toInt(
					rowMap.get(priorityTitle).toString(), 0);
			SetProductPriority dlg = new SetProductPriority(this, productName,
					priority);
			dlg.setLocationRelativeTo(null);
			dlg.setAlwaysOnTop(false);
			dlg.setVisible(true);
			return;
		} else if (e.getSource().equals(exportFileButton)) {
			exportExcelProductList();
			return;
		}
	}

	/**
	 * Returns the single selected row as a map keyed by column title, or null after showing a
	 * message when no row or more than one row is selected.
	 */
	public HashMap<String, Object> getSelectPorduct() {
		int[] selectRows = dwonLoadFileScan.getSelectedRows();
		if (selectRows.length == 0) {// 没有选中行
			OptionPaneUtil.showMessage(Messages
					.getString("DLFileCKJPanel.no.product.selected"));
			return null;
		}
		if (selectRows.length > 1)// 选中多行
		{
			OptionPaneUtil.showMessage(Messages
					.getString("DLFileCKJPanel.one.product.should.select"));
			return null;
		}

		return dwonLoadFileScan.getRow(selectRows[0]);
	}

	/**
	 * Writes newValue into the priority column of the row whose product-name cell equals
	 * productName.
	 */
	public void UpdatePriority(String productName, String newValue) {
		dwonLoadFileScan.updateValue(productName, priorityTitle, newValue);
	}

	/**
	 * Rebuilds the popup: files2db appears in Both and Data2DbOnly modes, and setPriority in every
	 * mode except Data2DbOnly, so Both mode shows both items.
	 */
	public void reloadPopMenuItem() {
		pop.removeAll();
		AppMode mode = AppConfig.getInstance().getAppMode();
		if (mode == AppMode.Both || mode == AppMode.Data2DbOnly) {
			pop.add(files2db);
		}
		if (mode != AppMode.Data2DbOnly) {
			pop.add(setPriority);
		}
	}

	/**
	 * Static, so only one refresh runs at a time across all instances of this panel; it is set in
	 * refresh() and cleared in update().
	 */
	private static boolean isupdating = false;
	private JButton buttonFilter;

	/**
	 * Returns immediately when the panel is hidden or a refresh is already running; otherwise the
	 * button stays disabled until update() has shown the result on the event thread.
	 */
	public void refresh() throws IOException {
		if (!this.isVisible())
			return;
		if (isupdating)
			return;

		isupdating = true;
		refreshbutton.setEnabled(false);
		refreshbutton.setText(Messages
				.getString("DLFileCKJPanel.refreshing"));

		// The product fetch runs off the event thread; its result comes back through update(),
		// which is called on the event thread.
		Thread t = new Thread() {// 在后台线程中刷新产品列表
			@Override
			public void run() {
				CollectionDownloadInfoAction action = new CollectionDownloadInfoAction();
				action.addObserver(DLFileCKJPanel.this);
				action.dowork();				
			}
		};

		t.start();
		
	}

	/**
	 * Null becomes "", anything else its toString().
	 */
	public String initNullValue(Object value) {
		if (value == null)
			return "";
		else
			return value.toString();
	}

	/**
	 * Null becomes "0"; otherwise the value itself is returned.
	 */
	public String initZeroValue(String value) {
		if (value == null)
			return "0";
		else
			return value.toString();
	}

	// 代表刷新列表动作的的类
	public class CollectionDownloadInfoAction extends Observable {
		/**
		 * Holds the outcome read by update(). In Data2DbOnly mode it keeps the initially
		 * constructed result, and only its result list is set.
		 */
		private OpTResult<List<ProductInfo>> productListResult = new OpTResult<List<ProductInfo>>();

		public void dowork() {
			if (AppConfig.getInstance().getAppMode() == AppMode.Data2DbOnly)
			{
				ProductList.getInstance().reloadProducts();// 重新加载待处理文件产品
			} else {
				productListResult = DataDownloader.instance.getProductInfo();
			}			
			// Both branches take the rows from the ProductList cache, replacing any list inside
			// the result returned by getProductInfo.
			List<ProductInfo> productList = ProductList.getInstance()
					.getItems();
			productListResult.setResult(productList);
			// setChanged() must come first, because Observable.notifyObservers() does nothing
			// unless the object is marked changed; the no-argument call passes null as arg.
			setChanged();
			// The panel's rows, dialogs and button are updated on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					notifyObservers();
				}
			});
		}

		public OpTResult<List<ProductInfo>> GetProductListResult() {
			return productListResult;
		}
	}

	@Override
	public synchronized void update(Observable observable, Object arg) {
		try {
			CollectionDownloadInfoAction action = (CollectionDownloadInfoAction) observable;
			OpTResult<List<ProductInfo>> productResult = action
					.GetProductListResult();
			if (!productResult.IsSuccess()) {
				logger.error("refresh productlist err:"
						+ productResult.getErrorInfo());
				OptionPaneUtil.showMessage(String.format(Messages
						.getString("DLFileCKJPanel.refresh.product.list.fail"),
						productResult.getErrorInfo()));
			}

			List<ProductInfo> productList = productResult.getResult();
			if (productList == null || productList.isEmpty()) {
				OptionPaneUtil.showMessage(Messages
						.getString("DLFileCKJPanel.no.product.list"));
			} else {
				refreshProductList(productList);
			}

			refreshbutton.setEnabled(true);
			refreshbutton.setText(Messages
					.getString("DLFileCKJPanel.refresh.list"));
		} finally {
			isupdating = false;
		}

	}

	
	/**
	 * Asks for a .gz file first, then checks that exactly one row is selected, that its root
	 * product is known and standard, and that the file name contains the product name; after a
	 * confirmation it starts the import thread.
	 */
	private void dt2file() {
		JFileChooser fDialog = new JFileChooser();
		fDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter ff = new FileNameExtensionFilter(null, "gz");
		fDialog.addChoosableFileFilter(ff);
		int flag = fDialog.showOpenDialog(null);
		if (flag != JFileChooser.APPROVE_OPTION) {
			return;
		}
		HashMap<String, Object> rowMap = getSelectPorduct();
		if (rowMap == null) {
			OptionPaneUtil.showMessage(Messages
					.getString("DLFileCKJPanel.no.product.selected"));
			return;
		}
		
		String productName = (String) rowMap.get(DLFileCKJPanel.this.productName);
		// 检查选中的产品是否可以直接入库
		ProductInfo pInfo = ProductList.getInstance().getItem(TableInfo.getRootProductName(productName));
		if(pInfo == null)
		{
			OptionPaneUtil.showMessage(String.format(Messages
					.getString("CommonString.can.not.find.prdkey"), productName));
			return;
		}
		
		if (!pInfo.isStandard()) {
			OptionPaneUtil.showMessage(String.format(Messages
					.getString("CommonString.can.not.import.db"), productName));
			return;
		}

		File fs = fDialog.getSelectedFile();
		// Case-insensitive substring check: product "abc" accepts a file named "DATA_ABC.gz" but
		// not "data_ab.gz".
		if (!fs.getName().toUpperCase().contains(pInfo.getProductName().toUpperCase())) {// 选择的文件名称不包含产品名称，不进行后续操作
			OptionPaneUtil.showMessage(Messages
					.getString("DLFileCKJPanel.product.not.contain.file.name"));
			return;
		}

		int result1 = OptionPaneUtil.showConfirmDialog(null,
				String.format(Messages
						.getString("DLFileCKJPanel.confirm.data.process"),
						pInfo.getProductName(), fs.getName()),
				Messages.getString("CommonString.note"), JOptionPane.YES_NO_OPTION);
		if (result1 != JOptionPane.YES_OPTION) {// 不是点击的确认按钮
			return;
		}
		
		DoToDBThread thread = new DoToDBThread(fs, pInfo);
		thread.start();

	}

	/**
	 * Imports one file for one product off the event thread and reports the outcome through
	 * MessageInfoProxy rather than through dialogs.
	 */
	class DoToDBThread extends Thread {
		File fs = null;
		ProductInfo pInfo = null;

		public DoToDBThread(File file, ProductInfo info) {
			this.fs = file;
			this.pInfo = info;
		}

		@Override
		public void run() {
			OpResult result = new OpResult();
			String msg = "";
			try {
				ToDBFileInfo toDB = new ToDBFileInfo(0,
						pInfo.getProductName(), "1", fs.getAbsolutePath(),
						fs.getName(), pInfo.isIncrement(), false);

				DataFileToDBThread toDBTask = new DataFileToDBThread("",
						600000);
				result = toDBTask.saveData(toDB, null);
				if (result.IsSuccess()) {
					msg = Messages
							.getString("Data2DbWorker.db.process.success");
					msg = String.format(msg, toDB.getFileRealName());
					MessageInfoProxy.PdINFO(msg);
				} else {
					msg = Messages.getString("Data2DbWorker.db.process.fail");
					msg = String.format(msg, toDB.getFileRealName(),
							result.getErrorInfo());
					result.setErrorInfo(msg);
				}
			} catch (Exception ec) {
				msg = String.format(Messages
						.getString("DLFileCKJPanel.select.file.process.fail"),
						fs.getName(), Common.getExceptionMsg(ec));
				result.setErrorInfo(msg);
			} finally {
				// Any failure, whether from saveData or from an exception, is logged and sent to
				// PdERROR; a success has already been reported with PdINFO above.
				if (!result.isSuccess()) {
					logger.error("选择文件入库失败:" + result.getErrorInfo(),
							result.getException());
					MessageInfoProxy.PdERROR(result.getErrorInfo());
				}
			}
		}
	}

	//刷新产品列表，并将结果显示在界面列表上
	public void refreshProductList(List<ProductInfo> productList) {
		// Clears the table, then adds one row per product in header order. The two to-DB values
		// use the same mode test as the constructor's header, so each row has 10 or 8 values
		// matching its columns.
		dwonLoadFileScan.removeAll();// 先移除以前列表中的所有元素

		boolean isOuterNet = (AppConfig.getInstance().getAppMode() != AppMode.CustomDownload);// 是否为外网下载模式
		for (ProductInfo pInfo : productList) {
			Vector<Object> row = new Vector<Object>();
			row.add(pInfo.getProductName());
			row.add(pInfo.getProductCnName());
			row.add(pInfo.getDownLoadFileTime());
			row.add(String.valueOf(pInfo.getToDownLoadFilesCount()));
			if (isOuterNet) {// 外网模式才显示以下两列数据
				row.add(pInfo.getToDBFileTime());
				row.add(String.valueOf(pInfo.getToDBFilesCount()));
			}
			// The increment flag and the contract flag become fixed Chinese labels
			// (incremental/full, formal/trial).
			row.add(pInfo.isIncrement() ? "增量" : "全量");
			row.add(String.valueOf(pInfo.getPriority()));
			row.add(pInfo.getExpireDate());
			row.add(pInfo.getIsContract() ? "正式" : "试用");

			dwonLoadFileScan.updateOrAddRow(row.toArray());
		}
	}

	public void exportExcelProductList() {
		// Same column choice as the constructor, so name[j] is the title of column j.
		String[] name = new String[] {};
		if (AppConfig.getInstance().getAppMode() != AppMode.CustomDownload) {
			name = new String[] { productName, productfieldName,
					downLoadFileTime, toDownLoadCount, toDBFileTime, toDBCount,
					producttype, priorityTitle, productexpiredate,
					blIsContract };
		} else {
			name = new String[] { productName, productfieldName,
					downLoadFileTime, toDownLoadCount, producttype,
					priorityTitle, productexpiredate, blIsContract };
		}

		List<HashMap<String, Object>> rowDatas = dwonLoadFileScan
				.getAllRows();
		// 将数据导出到excel中
		File xlsFile = new File("productList.xls");
		try {
			if (!xlsFile.exists()) {
				xlsFile.createNewFile();
			}
			// Writing goes ahead only when renaming the file onto itself succeeds; otherwise the
			// export-failure message is shown.
			if (xlsFile.renameTo(xlsFile)) {
				// 创建Excel工作簿
				WritableWorkbook workbook = Workbook.createWorkbook(xlsFile);
				// 创建第一个sheet电子表格,第一个参数是设置的表格的名称,第二个参数是表的索引
				WritableSheet sheet = workbook.createSheet("产品列表", 0);

				for (int i = 0; i < name.length; i++) {
					// 第一行插入表头
					sheet.addCell(new Label(i, 0, name[i]));
				}
				for (int i = 0; i < rowDatas.size(); i++) {
					// Cells are looked up by header title; an empty cell is written as "".
					for (int j = 0; j < rowDatas.get(i).size(); j++) {
						// 从第二行开始插入内容
						sheet.addCell(new Label(j, (i + 1), initNullValue(rowDatas.get(i)
								.get(name[j]))));
					}
				}
				workbook.write();
				workbook.close();
				// Opens the finished workbook with the Windows start command, which is why the
				// button exists only on Windows.
				Runtime.getRuntime().exec("cmd  /c  start  productList.xls");
			} else {
				OptionPaneUtil.showMessage(Messages
						.getString("DLFileCKJPanel.exportFile.fail"));
			}
		} catch (Exception ec) {
			// Errors are only logged; no dialog is shown.
			logger.error("export productlist err:" + Common.getExceptionMsg(ec));
		}
	}
	class ProductsCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component cell = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			// Alignment is set in both branches because one renderer component is reused for every
			// cell, so a value left by the previous cell would otherwise carry over.
			if (column > 1) {// 除前两列外，其它列设置居中格式
				setHorizontalAlignment(JLabel.CENTER);
			} else {//前两列设置居左格式
				setHorizontalAlignment(JLabel.LEFT);
			}
			// Text is black even in selected rows.
			cell.setForeground(Color.black);
			return cell;
		}
	}
}
