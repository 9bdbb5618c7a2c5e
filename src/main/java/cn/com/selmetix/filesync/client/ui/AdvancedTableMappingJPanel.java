/*
 * Panel for viewing and editing how server product names map to local table names. The first time
 * it is shown, it starts a background thread that runs a ProductListRetriever with this panel as
 * its observer. update() then stores the returned list and rebuilds the table model, and initTable
 * fills rows from that cached list. save() writes the edited rows into a copy of TableMapInfo and
 * reloads the shared instance only if saving succeeds.
 */
package cn.com.selmetix.filesync.client.ui;

import cn.com.selmetix.filesync.client.config.TableMapInfo;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class AdvancedTableMappingJPanel extends JPanel implements Observer {
	protected Logger logger = Logger.getLogger(AdvancedTableMappingJPanel.class);
	/**
	 * Set true only in initTable, and only once a non-empty product list exists, so an empty
	 * result lets the next show fetch again.
	 */
	private boolean refreshed = false;
	private static final long serialVersionUID = 1L;
	private JTable table;
	private JCheckBox cbshowalltables;
	private JLabel lblRefreshing;

	/**
	 * Create the panel.
	 */
	public AdvancedTableMappingJPanel() {
		// Each show while still unrefreshed starts another fetch thread and displays the
		// refreshing label, which update() hides.
		this.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				if (!refreshed) {
					lblRefreshing.setVisible(true);
					Thread t = new Thread() {
						public void run() {
							ProductListRetriever action = new ProductListRetriever();
							action.addObserver(AdvancedTableMappingJPanel.this);
							action.dowork();	
						}
					};
					t.start();
				}
			}
		});
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 30, 316, 0 };
		// Extra width is shared 2:1, so the checkbox column takes two thirds of the surplus and
		// the label column one third.
		gridBagLayout.columnWeights = new double[] { 2.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		this.setLayout(gridBagLayout);

		cbshowalltables = new JCheckBox(Messages.getString("AdvancedTableMappingJPanel.cbshowalltables.text"));// $NON-NLS-1$
		cbshowalltables.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rebuilds rows from the cached productList without fetching again.
				initTable(cbshowalltables.isSelected());

			}
		});
		GridBagConstraints gbc_cbshowalltables = new GridBagConstraints();
		gbc_cbshowalltables.anchor = GridBagConstraints.EAST;
		gbc_cbshowalltables.insets = new Insets(0, 0, 5, 5);
		gbc_cbshowalltables.gridx = 0;
		gbc_cbshowalltables.gridy = 0;
		add(cbshowalltables, gbc_cbshowalltables);

		lblRefreshing = new JLabel(Messages.getString("AdvancedTableMappingJPanel.lblRefreshing.text"));// $NON-NLS-1$
		GridBagConstraints gbc_lblRefreshing = new GridBagConstraints();
		gbc_lblRefreshing.insets = new Insets(0, 0, 5, 0);
		gbc_lblRefreshing.gridx = 1;
		gbc_lblRefreshing.gridy = 0;
		add(lblRefreshing, gbc_lblRefreshing);
		lblRefreshing.setVisible(false);

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.gridwidth = 2;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		add(scrollPane, gbc_scrollPane);

		table = new JTable();
		scrollPane.setViewportView(table);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setColumnSelectionAllowed(true);
		table.setCellSelectionEnabled(true);

	}

	public void reset() {
		initializeUI();
	}

	public void save() {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		if(table.isEditing()){
			// Only column 1 can be edited, so the editing column minus one is column 0, the
			// original name named in the message; saving stops because an open editor's value is
			// not yet in the model.
			OptionPaneUtil.showMessage(String.format(Messages.getString("AdvancedTableMappingJPanel.table.is.editing.text"),model.getValueAt(table.getEditingRow(), table.getEditingColumn()-1).toString()));
			return;
		}
		// Edits go into a copy, so the shared instance stays unchanged unless saveDoc succeeds and
		// reset() reloads it.
		TableMapInfo tablemapinginfo = TableMapInfo.GetCopyInstance();
		for (int i = 0; i < model.getRowCount(); i++) {
			String originaltable = model.getValueAt(i, 0).toString();
			Object maptable = model.getValueAt(i, 1);
			// Rows whose mapped name equals the original, ignoring case, are not written unless
			// the copy still maps them to another name, so an identity mapping adds no entry and
			// a name set back to the original replaces the old mapping.
			if (maptable != null && (!originaltable.equalsIgnoreCase(maptable.toString())
					|| !originaltable.equalsIgnoreCase(tablemapinginfo.GetLocalTableName(originaltable)))) {
				tablemapinginfo.setItem(originaltable, maptable.toString());
			}
		}
		OpResult result = tablemapinginfo.saveDoc();
		if (result.IsSuccess()) {
			TableMapInfo.getInstance().reset();
			OptionPaneUtil.showMessage(Messages.getString("CommonString.save.config.success.restart"));
		} else {
			OptionPaneUtil.showMessage(String.format(Messages.getString("CommonString.configuration.save.fail"), result.getErrorInfo()));
		}

	}

	/**
	 * Starts empty, so initTable adds no rows until update() replaces the list.
	 */
	List<ProductInfo> productList = new ArrayList<ProductInfo>();

	private void initializeUI() {
		String[] columnNames = { Messages.getString("AdvancedTableMappingJPanel.orginal.table.name"), Messages.getString("AdvancedTableMappingJPanel.mapped.table.name") };// $NON-NLS-1$ $NON-NLS-2$
		Object[][] data = null;
		// Column 0 holds the server name and is read-only; only column 1, the mapped name, is
		// editable.
		DefaultTableModel model = new DefaultTableModel(data, columnNames) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int col) {
				if (col > 0)
					return true;
				else
					return false;
			}

		};

		table.setModel(model);
		initTable(cbshowalltables.isSelected());
	}

	private void initTable(boolean bshowall) {
		try {
			TableMapInfo tablemapinginfo = TableMapInfo.getInstance();
			DefaultTableModel model = (DefaultTableModel) table.getModel();
			// Removes rows from the front until none remain before refilling.
			while (model.getRowCount() > 0) {
				model.removeRow(0);
			}
			for (int i = 0; i < productList.size(); i++) {
				ProductInfo pInfo = productList.get(i);
				String serverName = pInfo.getProductName();
				String localName = tablemapinginfo.GetLocalTableName(serverName);
				Object[] tbmapings = { serverName, localName };
				// Non-standard products are never listed; a standard one is listed when its local
				// name differs from the server name ignoring case, or when show-all is ticked,
				// e.g. server "ORDERS" with local "orders" appears only with show-all.
				if (pInfo.isStandard())
					if (!localName.equalsIgnoreCase(serverName) || bshowall)
						model.insertRow(model.getRowCount(), tbmapings);
			}
			if (productList.size() > 0)
				refreshed = true;
		} catch (Exception ec) {
			// Failures are only logged, so the table may be left partly filled.
			logger.error(ec);
		}
	}

	/**
	 * Called by ProductListRetriever on the event thread once dowork() has read the list.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {
			// Any other Observable fails this cast, which is caught and logged, and finally still
			// hides the refreshing label.
			ProductListRetriever action = (ProductListRetriever) observable;
			productList = action.GetProductList();
			initializeUI();
		} catch (Exception ec) {
			logger.error(ec);
		} finally {
			lblRefreshing.setVisible(false);
		}

	}
}
