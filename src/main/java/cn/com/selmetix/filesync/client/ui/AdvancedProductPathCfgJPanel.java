/*
 * Shows one table row per product, with an editable local storage path and a keep-FTP-path
 * checkbox, and writes the rows back to the product configuration. The product list is fetched on
 * a background thread when the panel is first shown. The retriever notifies this panel as an
 * Observer, and update stores the list and rebuilds the table model. initTable fills the rows from
 * the product list and the saved configuration, showing an empty path for the default data
 * directory. save turns each row with a non-empty path back into a configuration entry.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.client.config.PrdConfig;
import cn.com.selmetix.filesync.client.enums.AppMode;
import cn.com.selmetix.filesync.client.model.PrdModel;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.StringHelper;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * 产品本地存储路径设置，如果为空则使用默认路径
 *
 */
public class AdvancedProductPathCfgJPanel extends JPanel implements Observer{

	protected  Logger logger = Logger.getLogger(AdvancedProductPathCfgJPanel.class);
	/**
	 * Set only after a non-empty product list has been loaded into the table, so an empty or
	 * failed load triggers another fetch the next time the panel is shown.
	 */
	private boolean refreshed = false;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Create the panel.
	 */
	public AdvancedProductPathCfgJPanel() {
		
		addComponentListener(new ComponentAdapter() {			 
			   @Override
			   public void componentShown(ComponentEvent e) {
				   if(!refreshed)
				   {
					   lblRefreshing.setVisible(true);
					   // The list is read on this worker thread; update() then builds the table
					   // model on the Swing event thread.
					   Thread t = new Thread() {
							@Override
							public void run() {
								//后台获取产品列表，完成后通过update刷新
								ProductListRetriever action = new ProductListRetriever();
								// The panel registers before dowork so that the notification
								// delivering the list reaches update.
								action.addObserver(AdvancedProductPathCfgJPanel.this);
								action.dowork();
							}
						};
						t.start();
				   }
			   }
		});
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{562, 0};
		gridBagLayout.rowHeights = new int[]{10, 0, 316, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		lblRefreshing = new JLabel(Messages.getString("AdvancedTableMappingJPanel.lblRefreshing.text"));
		GridBagConstraints gbc_lblRefreshing = new GridBagConstraints();
		gbc_lblRefreshing.insets = new Insets(0, 0, 5, 0);
		gbc_lblRefreshing.gridx = 0;
		gbc_lblRefreshing.gridy = 0;
		add(lblRefreshing, gbc_lblRefreshing);
		
		lblRefreshing.setVisible(false);
		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 2;
		add(scrollPane, gbc_scrollPane);
		
		table = new  JTable();
		scrollPane.setViewportView(table);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(true);
		table.setCellSelectionEnabled(true);
		table.getTableHeader().setReorderingAllowed(false);
	}


	public void reset()
	{
		// Rebuilds the model from the saved configuration and the product list already held,
		// discarding edits made in the table.
		initializeUI();
	}
	
	/**
	 *  保存时不检查修改状态，直接按表格内容保存
	 */
	public void save()
	{
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		
		// 处于编辑状态时提示正在编辑，不保存
		if (table.isEditing()) {
			// For an edit in the path column (index 1), the message names the value in column 0,
			// the product name.
			OptionPaneUtil.showMessage(String.format(
					Messages.getString("AdvancedProductPathCfgJPanel.product.path.editing"), //$NON-NLS-1$
					model.getValueAt(table.getEditingRow(),
							table.getEditingColumn() - 1).toString()));
			return;
		}
			
		// Entries are cleared and rebuilt from every table row, and a row with an empty path is
		// left out, so that product falls back to the default location. Rows are read by model
		// index, so sorting through the row sorter does not change what is saved.
		PrdConfig config = PrdConfig.GetCopyInstance();
		config.removeAll();//先删除所有项
		for(int i=0;i<model.getRowCount();i++)
		{		  
		  String prd = (String)model.getValueAt(i, 0);
		  String path = (String)model.getValueAt(i, 1);
		  Boolean isAppendFtpPath = (Boolean)model.getValueAt(i, 2);
		  //如果为空，表示使用默认设置，所以不用读入
		  if(!StringHelper.isEmpty(path))
			 config.setItem(prd, path, isAppendFtpPath);
		}
		OpResult result = config.saveDoc();
		// The shared configuration is reset only after the document has been written successfully.
		if(result.IsSuccess())
	    {
			//重新加载
			PrdConfig.getInstance().reset();
			OptionPaneUtil.showMessage(this,Messages.getString("CommonString.save.config.success.restart"));
	    }
		else
		{
			OptionPaneUtil.showMessage(this, String.format(Messages.getString("CommonString.configuration.save.fail"),
					result.getErrorInfo()));
		}
	}
	

	private void initializeUI()
	{
		//列：产品名称，本地存储路径，是否保留FTP路径
		//本地存储路径为空表示使用默认本地存储路径
		String[] name = {
								Messages.getString("AdvancedProductPathCfgJPanel.product.name"),//$NON-NLS-1$
								Messages.getString("AdvancedProductPathCfgJPanel.product.local.path"),//$NON-NLS-1$
								Messages.getString("AdvancedProductPathCfgJPanel.product.keep.ftp.path"),//$NON-NLS-1$
		                };		           
		Object[][] rows = null;
		DefaultTableModel model = new DefaultTableModel(rows, name){
			
			private static final long serialVersionUID = 1L;

			// Column 0, the product name, stays read-only because save passes it to setItem as the
			// product identifier.
			@Override
			public boolean isCellEditable(int row, int col) {
				// 产品名称列不可编辑				
				if (col>0)
					return true;
				else
					return false;
			}	 
		};
		table.setModel(model);	
		// Gives the third column the Boolean editor and renderer, so the appendFtpPath value shows
		// as a checkbox.
		table.getColumnModel().getColumn(2).setCellEditor(table.getDefaultEditor(Boolean.class));
		table.getColumnModel().getColumn(2).setCellRenderer(table.getDefaultRenderer(Boolean.class));
		initTable();
		TableRowSorter<DefaultTableModel> sorter=new TableRowSorter<DefaultTableModel>(model);
		table.setRowSorter(sorter);  
	}
	
	/**
	 * Taken from the cached ProductList when the panel is constructed, and replaced by update once
	 * the background fetch finishes.
	 */
	List<ProductInfo> productList = ProductList.getInstance().getItems();
	private JTable table;
	private JLabel lblRefreshing;
	
	//数据初始化
	private void initTable(){

		// Both values are reassigned in either branch below for every product, so nothing carries
		// over from the previous row.
		String localRoot ="";
		boolean appendFtpPath = true;
        try
        {
            PrdConfig config = PrdConfig.getInstance();
            DefaultTableModel model = (DefaultTableModel) table.getModel();  
                      
			//先把所有原来的记录删除
			while(model.getRowCount()>0)
			{
				model.removeRow(0);
			}			
            
            String localFileDataDefaultDir = new File(AppConfig.getInstance().getFileDataDir()).getAbsolutePath();
        	for(int i=0;i<productList.size();i++)
			{
				ProductInfo pInfo = productList.get(i);
				
				//增量（自定义下载）时显示所有，整体时标准化的产品不显示
				if(AppConfig.getInstance().getAppMode()!=AppMode.CustomDownload)
				{  
					// Outside CustomDownload mode, standard products get no row, so save writes no
					// entry for them.
					if(pInfo.isStandard())
						continue;
				}
				
				PrdModel prd = config.getItem(pInfo.getProductName());
				// A stored path equal to the absolute default data directory is shown as empty,
				// which matches save storing nothing for an empty path.
				if (prd !=null)
				{
					//本地存储路径为默认路径时显示为空
					if (prd.getLocalRoot().equals(localFileDataDefaultDir))
						localRoot = "";
					else
						localRoot = prd.getLocalRoot();
					
					appendFtpPath = prd.getAppendFtpPath();					 
				}
				else 
				{
					//配置中没有此产品，本地存储路径为空，跟随FTP路径
					localRoot = "";
					appendFtpPath=true;
				}
				//显示在表格中时要显示绝对路径
				if(!StringHelper.isEmpty(localRoot))
					localRoot = new File(localRoot).getAbsolutePath();
				
				Object[] value = {
						pInfo.getProductName(), //产品名称
						localRoot, 
						appendFtpPath 
		                }; 
				// Inserting at index 0 puts each product above the earlier ones, so list order A,
				// B, C appears as C, B, A.
				int idx = 0;//每次从最上面加
				model.insertRow(idx, value);						
			}
        	if(productList.size()>0)
        		refreshed = true;
        }catch(Exception ec){
        	// On failure, the table keeps the rows inserted so far and refreshed stays false.
        	logger.error("初始化本地存储路径设置信息失败："+Common.getExceptionMsg(ec));
        }        
	}

	@Override
	public void update(Observable observable, Object arg) {
		try {
			// An observable that is not a ProductListRetriever fails this cast; the exception is
			// logged and the finally block still hides the refreshing label.
			ProductListRetriever action = (ProductListRetriever)observable;
			this.productList = action.GetProductList();
			initializeUI();
			
		} catch (Exception ec) {
			logger.error(ec);		
		} finally
		{
			lblRefreshing.setVisible(false);
		}		
	}
}
