package cn.com.selmetix.filesync.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * A titled panel holding a sortable, read-only table. Column 0 is the row key used by updateValue
 * and updateOrAddRow. Row indexes given to getRow are view indexes (as returned by
 * getSelectedRows), so they stay right while the table is sorted or filtered.
 */
public class JTablePanel extends BasicJPanel {
	private static final long serialVersionUID = 1L;

	private String[] columns;
	private DefaultTableModel model;
	private JTable table;
	private JPopupMenu pop = null;

	/**
	 * Sorter of the table; callers set a row filter on it.
	 */
	public TableRowSorter<DefaultTableModel> sorter;

	public JTablePanel(String title, Color color, String[] columns, Object[][] rows) {
		super(title, color);
		// Null columns give a table with no columns, and every row map is then empty.
		this.columns = columns == null ? new String[0] : columns;
		model = new DefaultTableModel(this.columns, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the user is kept from editing; model.setValueAt, used by updateValue, still
				// works.
				return false;
			}
		};
		if (rows != null) {
			for (Object[] row : rows) {
				model.addRow(row);
			}
		}
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// A filter set on the sorter hides rows from the view only; the model and getAllRows still
		// hold them.
		sorter = new TableRowSorter<DefaultTableModel>(model);
		table.setRowSorter(sorter);

		// Right click selects the row under the mouse (unless it is already selected) and shows
		// the popup menu.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Checked on both press and release because platforms raise the popup trigger on
				// different events.
				showPop(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPop(e);
			}
		});

		setLayout(new BorderLayout());
		super.add(new JScrollPane(table), BorderLayout.CENTER);
	}

	private void showPop(MouseEvent e) {
		// Without a menu a right click does nothing and leaves the selection as it is.
		if (pop == null || !e.isPopupTrigger())
			return;
		int row = table.rowAtPoint(e.getPoint());
		// A click below the last row gives -1; the menu still shows over the current selection. A
		// click on a selected row keeps a multi-row selection.
		if (row >= 0 && !table.isRowSelected(row)) {
			table.setRowSelectionInterval(row, row);
		}
		pop.show(table, e.getX(), e.getY());
	}

	public void setPop(JPopupMenu pop) {
		this.pop = pop;
	}

	/**
	 * Renderer used for every cell of the table.
	 */
	public void setTableCellRenderer(TableCellRenderer renderer) {
		// Registered for Object, which covers every column because DefaultTableModel reports
		// Object as each column class.
		table.setDefaultRenderer(Object.class, renderer);
	}

	/**
	 * The selected rows as view indexes.
	 */
	public int[] getSelectedRows() {
		return table.getSelectedRows();
	}

	/**
	 * The row at the given view index, keyed by column title.
	 */
	public HashMap<String, Object> getRow(int viewRow) {
		// Sorting and filtering reorder the view, so view row 0 may be model row 5; the index is
		// converted first.
		return getModelRow(table.convertRowIndexToModel(viewRow));
	}

	/**
	 * All rows of the model (filtered rows included), keyed by column title.
	 */
	public List<HashMap<String, Object>> getAllRows() {
		// In model order, not view order.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < model.getRowCount(); i++) {
			list.add(getModelRow(i));
		}
		return list;
	}

	private HashMap<String, Object> getModelRow(int modelRow) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int j = 0; j < columns.length; j++) {
			// If two columns share a title, the later column's value overwrites the earlier one in
			// the map.
			map.put(columns[j], model.getValueAt(modelRow, j));
		}
		return map;
	}

	/**
	 * Sets the cell in column columnTitle of the row whose column 0 equals key.
	 */
	public void updateValue(Object key, String columnTitle, Object value) {
		int column = model.findColumn(columnTitle);
		int row = findRow(key);
		// An unknown title or a missing key leaves the table unchanged.
		if (column < 0 || row < 0)
			return;
		model.setValueAt(value, row, column);
	}

	/**
	 * Replaces the row whose column 0 equals row[0], or adds the row when there is none.
	 */
	public void updateOrAddRow(Object[] row) {
		if (row == null || row.length == 0)
			return;
		int index = findRow(row[0]);
		if (index < 0) {
			model.addRow(row);
			return;
		}
		// Values beyond the column count are dropped; a shorter row leaves the remaining cells
		// unchanged.
		for (int j = 0; j < row.length && j < model.getColumnCount(); j++) {
			model.setValueAt(row[j], index, j);
		}
	}

	/**
	 * Removes every row of the table; the table itself stays on the panel.
	 */
	@Override
	public void removeAll() {
		if (model != null)
			model.setRowCount(0);
	}

	private int findRow(Object key) {
		// Linear scan on column 0; the first match wins.
		for (int i = 0; i < model.getRowCount(); i++) {
			Object value = model.getValueAt(i, 0);
			// Uses equals, so an Integer 1 does not match a Long 1.
			if (value == null ? key == null : value.equals(key))
				return i;
		}
		return -1;
	}
}
