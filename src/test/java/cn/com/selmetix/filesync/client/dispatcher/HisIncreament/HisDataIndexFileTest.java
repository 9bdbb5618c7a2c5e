/*
 * Checks that merging index files, one of them empty, still yields each row of the other in order:
 * two .idx files go into a fresh folder, HisDataIndexFile sorts them, and reads run until null.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The merge that the Increment load runs on the index files it has written or resumed with. */
public class HisDataIndexFileTest {
	@Test
	public void mergingAnEmptyIndexFileKeepsTheRowsOfTheOther() throws Exception {
		File dir = new File("index-merge");
		// Clearing the folder first keeps files from an earlier run out of the merge.
		FileUtils.deleteDirectory(dir);
		File empty = new File(dir, "0.idx");
		File rows = new File(dir, "1.idx");
		FileUtils.writeStringToFile(empty, "", StandardCharsets.UTF_8);
		// Rows are written through their string form, each ended by \r\n.
		FileUtils.writeStringToFile(rows, new HisDataIndexFileRow("F_A", 0, "", -1, 1, 1, "0") + "\r\n"
				+ new HisDataIndexFileRow("F_B", 0, "", -1, 1, 2, "0") + "\r\n", StandardCharsets.UTF_8);

		HisDataIndexFile index = new HisDataIndexFile(dir.getPath(), 0, Arrays.asList(empty.getPath(), rows.getPath()));
		index.sortAll();
		index.startRead();
		assertEquals("F_A", index.readNextDiffObjectID().getObjectID());
		assertEquals("F_B", index.readNextDiffObjectID().getObjectID());
		assertNull(index.readNextDiffObjectID());
		index.free();
	}
}
