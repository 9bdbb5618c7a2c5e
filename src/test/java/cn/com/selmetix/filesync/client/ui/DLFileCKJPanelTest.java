package cn.com.selmetix.filesync.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.client.resource.Messages;
import cn.com.selmetix.filesync.client.webdatatransfer.DataDownloader;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import cn.com.selmetix.rd.expohelper.util.OpResult;
import jxl.Sheet;
import jxl.Workbook;
import stubs.webserver.FileSyncStandInServer;

/**
 * The download list page without a display: Refresh fills the table from GetProductInfo, the filter
 * narrows it, and the export writes it to an .xls file.
 */
public class DLFileCKJPanelTest {
	private static FileSyncStandInServer server;

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before any Swing component is built so the panel can be created without a display.
		System.setProperty("java.awt.headless", "true");
		TestEnv.resetWorkFolder();
		server = TestEnv.startServer();
		// The leading newline keeps the appended account off the end of a last line that has no
		// line break.
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "users.properties"), "\nG_user=G_pw\n",
				StandardCharsets.UTF_8, true);
		StartManager.checkConfig();
		// The product files below are named after this account; setup fails here if the login does
		// not succeed.
		OpResult login = DataDownloader.instance.loginCRM("G_user", "G_pw");
		assertTrue(login.getErrorInfo(), login.IsSuccess());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	/** Three products on the server for G_user, by priority. */
	private static void threeProducts() throws Exception {
		serverProducts("{\"productName\":\"G_QUOTE\",\"productCnName\":\"G行情\",\"priority\":1,\"expireDate\":\"2099-12-31 00:00:00\",\"increment\":true}",
				"{\"productName\":\"G_BOND\",\"productCnName\":\"G债券\",\"priority\":2,\"expireDate\":\"2098-01-31 00:00:00\",\"increment\":false}",
				"{\"productName\":\"G_FUND\",\"productCnName\":\"G基金\",\"priority\":3,\"expireDate\":\"2097-06-30 00:00:00\",\"increment\":true}");
	}

	/**
	 * Overwrites the whole list, so each call replaces what the next refresh returns.
	 */
	private static void serverProducts(String... products) throws Exception {
		FileUtils.writeStringToFile(new File(TestEnv.serverData(), "products/G_user.json"),
				"[" + String.join(",", products) + "]", StandardCharsets.UTF_8);
	}

	/** What the Refresh button's worker thread does, then waits until the event thread has shown it. */
	private static void refresh(DLFileCKJPanel panel) throws Exception {
		// An inner class, so it is created through the panel instance.
		DLFileCKJPanel.CollectionDownloadInfoAction action = panel.new CollectionDownloadInfoAction();
		action.addObserver(panel);
		action.dowork();
		// The empty task runs only after everything queued before it, so rows the panel hands to
		// the event thread are in place on return.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	private static List<Object> column(DLFileCKJPanel panel, String title) {
		List<Object> values = new ArrayList<Object>();
		// Values come back in the order getAllRows lists them.
		for (HashMap<String, Object> row : panel.dwonLoadFileScan.getAllRows()) {
			values.add(row.get(title));
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// With a text, only a JButton with that exact label matches; with null, the first
			// component of the type found depth-first does.
			if (type.isInstance(c) && (text == null || (c instanceof JButton && text.equals(((JButton) c).getText())))) {
				return (T) c;
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void refreshShowsTheServersProductsAndReplacesTheOldRows() throws Exception {
		threeProducts();
		DLFileCKJPanel panel = new DLFileCKJPanel(Color.black);
		final List<Boolean> offEventThread = new ArrayList<Boolean>();
		// Records, for each model change, whether it came off the event thread; the last assertion
		// requires that none did.
		panel.dwonLoadFileScan.sorter.getModel().addTableModelListener(e -> offEventThread.add(!SwingUtilities.isEventDispatchThread()));
		refresh(panel);
		assertEquals(Arrays.asList("G_QUOTE", "G_BOND", "G_FUND"), column(panel, panel.productName));
		// increment true shows as 增量 and false as 全量.
		assertEquals(Arrays.asList("增量", "全量", "增量"), column(panel, panel.producttype));
		assertEquals(Arrays.asList("1", "2", "3"), column(panel, panel.priorityTitle));

		// The new list holds only G_BOND, with priority 5 instead of 2.
		serverProducts("{\"productName\":\"G_BOND\",\"productCnName\":\"G债券\",\"priority\":5,\"expireDate\":\"2098-01-31 00:00:00\"}");
		refresh(panel);
		assertEquals(Arrays.asList("G_BOND"), column(panel, panel.productName));
		assertEquals(Arrays.asList("5"), column(panel, panel.priorityTitle));
		// the table is still on the panel
		assertEquals(1, panel.dwonLoadFileScan.getComponentCount());
		// and its rows were changed on the event thread alone
		assertFalse(offEventThread.contains(true));
	}

	@Test
	public void theFilterNarrowsTheViewAndRowsAreReadByViewIndex() throws Exception {
		threeProducts();
		DLFileCKJPanel panel = new DLFileCKJPanel(Color.black);
		refresh(panel);
		// Lowercase g_f still matches G_FUND, so the filter ignores case.
		find(panel, JTextField.class, null).setText("g_f");
		find(panel, JButton.class, Messages.getString("DLFileCKJPanel.buttonFilter.text")).doClick();
		assertEquals(1, panel.dwonLoadFileScan.sorter.getViewRowCount());
		// View row 0 is G_FUND though it is model row 2, so getRow must map the view index.
		assertEquals("G_FUND", panel.dwonLoadFileScan.getRow(0).get(panel.productName));

		// a new priority set from the menu lands on that product's row
		panel.UpdatePriority("G_FUND", "9");
		assertEquals("9", panel.dwonLoadFileScan.getRow(0).get(panel.priorityTitle));
	}

	@Test
	public void exportWritesTheRefreshedListAsXls() throws Exception {
		threeProducts();
		DLFileCKJPanel panel = new DLFileCKJPanel(Color.black);
		refresh(panel);
		File xls = new File("productList.xls");
		// Removing a file left by an earlier run keeps it from passing the checks below.
		xls.delete();
		panel.exportExcelProductList();

		Workbook workbook = Workbook.getWorkbook(xls);
		try {
			Sheet sheet = workbook.getSheet(0);
			// One header row plus one row per product.
			assertEquals(4, sheet.getRows());
			assertEquals(10, sheet.getColumns());
			assertEquals(panel.productName, sheet.getCell(0, 0).getContents());
			assertEquals(panel.priorityTitle, sheet.getCell(7, 0).getContents());
			assertEquals("G_QUOTE", sheet.getCell(0, 1).getContents());
			assertEquals("G债券", sheet.getCell(1, 2).getContents());
			assertEquals("", sheet.getCell(2, 2).getContents());
			// Columns 6 to 8 hold type, priority and the expire date exactly as the server sent
			// it.
			assertEquals("全量", sheet.getCell(6, 2).getContents());
			assertEquals("3", sheet.getCell(7, 3).getContents());
			assertEquals("2097-06-30 00:00:00", sheet.getCell(8, 3).getContents());
		} finally {
			// Closing in finally releases the workbook even when an assertion fails.
			workbook.close();
		}
	}
}
