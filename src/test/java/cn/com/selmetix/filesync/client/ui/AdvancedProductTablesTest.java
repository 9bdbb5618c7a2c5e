package cn.com.selmetix.filesync.client.ui;

import static org.junit.Assert.assertEquals;

import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.cache.ProductList;
import cn.com.selmetix.filesync.client.config.TableMapInfo;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.server.intf.model.ProductInfo;
import cn.com.selmetix.filesync.testsupport.TestEnv;

/**
 * The table mapping and product path tabs of the advanced settings: the product list fetched on a
 * worker thread fills their tables, and the mapping tab saves what it shows into tablemap.xml.
 */
public class AdvancedProductTablesTest {
	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("java.awt.headless", "true");
		TestEnv.resetWorkFolder();
		StartManager.checkConfig();
		ProductInfo quote = new ProductInfo();
		quote.setProductName("H_QUOTE");
		ProductInfo notice = new ProductInfo();
		notice.setProductName("H_NOTICE");
		notice.setStandard(false);
		ProductList.getInstance().refreshProducts(Arrays.asList(quote, notice));
	}

	/** A mapping saved earlier: H_QUOTE goes into the local table H_OLD. */
	@Before
	public void savedMapping() throws Exception {
		FileUtils.writeStringToFile(new File("WIND/CFG/tablemap.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tablemaps>"
				+ "<table localtablename=\"H_OLD\" servertablename=\"H_QUOTE\"/></tablemaps>", StandardCharsets.UTF_8);
		TableMapInfo.getInstance().reset();
	}

	/**
	 * What showing a tab does: the list is fetched on a worker thread and handed on through update().
	 * Returns the tab's table once the event thread has shown the list; offEventThread gets one entry
	 * for each table model set, true where it was set off the event thread.
	 */
	private static JTable load(final Observer panel, final List<Boolean> offEventThread) throws Exception {
		Field field = panel.getClass().getDeclaredField("table");
		field.setAccessible(true);
		JTable table = (JTable) field.get(panel);
		table.addPropertyChangeListener("model", e -> offEventThread.add(!SwingUtilities.isEventDispatchThread()));
		Thread worker = new Thread(() -> {
			ProductListRetriever action = new ProductListRetriever();
			action.addObserver(panel);
			action.dowork();
		});
		worker.start();
		worker.join();
		SwingUtilities.invokeAndWait(() -> {
		});
		return table;
	}

	@Test
	public void bothTabsAreFilledOnTheEventThread() throws Exception {
		List<Boolean> offEventThread = new ArrayList<Boolean>();
		JTable mapping = load(new AdvancedTableMappingJPanel(), offEventThread);
		JTable paths = load(new AdvancedProductPathCfgJPanel(), offEventThread);
		assertEquals(1, mapping.getRowCount());
		assertEquals("H_OLD", mapping.getValueAt(0, 1));
		assertEquals(1, paths.getRowCount());
		assertEquals("H_NOTICE", paths.getValueAt(0, 0));
		assertEquals(Arrays.asList(false, false), offEventThread);
	}

	@Test
	public void aMappedNameSetBackToTheOriginalRemovesTheMapping() throws Exception {
		AdvancedTableMappingJPanel panel = new AdvancedTableMappingJPanel();
		load(panel, new ArrayList<Boolean>()).setValueAt("H_QUOTE", 0, 1);
		try {
			panel.save();
		} catch (HeadlessException e) {
			// the "saved" message box after the save cannot open here
		}
		assertEquals("H_QUOTE", TableMapInfo.getInstance().GetLocalTableName("H_QUOTE"));
	}
}
