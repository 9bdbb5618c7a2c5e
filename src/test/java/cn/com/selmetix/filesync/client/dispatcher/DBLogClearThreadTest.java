package cn.com.selmetix.filesync.client.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.config.ServerConfig;
import cn.com.selmetix.filesync.client.main.StartManager;
import cn.com.selmetix.filesync.testsupport.TestEnv;

/**
 * DBLogClearThread's pass: RECORD_LOG rows older than the kept days (serverconfig keepdates) and
 * RECORD_DB rows older than 30 days go, newer rows stay.
 */
public class DBLogClearThreadTest {
	private static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		// Both kinds of record must be on for the start's database test to handle RECORD_LOG and
		// RECORD_DB.
		TestEnv.setConfig("serverconfig.xml", "writeRecordLog", "true");
		TestEnv.setConfig("serverconfig.xml", "writeRecordDB", "true");
		// RECORD_LOG is shared with other tests: the kept days reach back far enough that only this
		// test's rows are older
		TestEnv.setConfig("serverconfig.xml", "keepdates", "3650");
		// RECORD_DB is mapped to a table of this test's own, so other tests' rows are not touched
		FileUtils.writeStringToFile(new File("WIND/CFG/tablemap.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<tablemaps><table servertablename=\"RECORD_DB\" localtablename=\"A_RECORD_DB\"/></tablemaps>\n",
				StandardCharsets.UTF_8);
		TestEnv.dropTables("A_RECORD_DB");
		TestEnv.sql("CREATE TABLE A_RECORD_DB(ID BIGINT(21) NOT NULL AUTO_INCREMENT, "
				+ "TableName varchar(100) NOT NULL, FileName varchar(100) NOT NULL, MD5 varchar(40), "
				+ "CreateTime datetime NOT NULL, RowCount DECIMAL(30,0), OPDate datetime NOT NULL, primary key(ID))");
		StartManager.checkConfig();
		// the start's database test creates RECORD_LOG when missing and finds the RECORD_DB table
		assertTrue(StartManager.doTestDB());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// RECORD_LOG is shared, so only this test's rows are removed.
		TestEnv.sql("DELETE FROM RECORD_LOG WHERE TABLENAME='A_LOGCLEAR'");
	}

	@Test
	public void clearsRowsOlderThanTheKeptDaysAndKeepsNewerOnes() throws Exception {
		long now = System.currentTimeMillis();
		Connection conn = TestEnv.db();
		try {
			// Clears rows left by an earlier run, which would otherwise change what the pass
			// deletes.
			conn.createStatement().execute("DELETE FROM RECORD_LOG WHERE TABLENAME='A_LOGCLEAR'");
			// the old rows get IDs below every other row, as older rows have
			ResultSet rs = conn.createStatement().executeQuery("SELECT MIN(ID) FROM RECORD_LOG");
			rs.next();
			// An empty table gives MIN as NULL, read as 0, so the old IDs become -2 and -1. A
			// MIN(ID) of 120 gives below = 1, so the old IDs become -1 and 0.
			long below = Math.min(rs.getLong(1), 1);
			// 3652 and 3651 days are past the 3650 kept days; 3648 is within them.
			insertLog(conn, below - 2, "a-old-1", new Timestamp(now - 3652 * DAY));
			insertLog(conn, below - 1, "a-old-2", new Timestamp(now - 3651 * DAY));
			// A null ID lets auto increment place this row above all the others.
			insertLog(conn, null, "a-new", new Timestamp(now - 3648 * DAY));
			// 31 and 29 days sit on either side of the 30-day limit for RECORD_DB.
			insertRecordDB(conn, "a-old.xml.gz", new Timestamp(now - 31 * DAY));
			insertRecordDB(conn, "a-new.xml.gz", new Timestamp(now - 29 * DAY));
		} finally {
			conn.close();
		}

		// what the thread's hourly pass runs
		DBLogClearThread thread = new DBLogClearThread("DB日志清理线程", 7200);
		thread.deleteLog(ServerConfig.getInstance().getRecordLogKeepDays());
		thread.clear_RecordDB();

		assertEquals(Arrays.asList("a-new"), TestEnv.rows("SELECT REC_ID FROM RECORD_LOG WHERE TABLENAME='A_LOGCLEAR' ORDER BY 1"));
		assertEquals(Arrays.asList("a-new.xml.gz"), TestEnv.rows("SELECT FileName FROM A_RECORD_DB ORDER BY 1"));
	}

	private static void insertLog(Connection conn, Long id, String recId, Timestamp opDate) throws Exception {
		PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO RECORD_LOG(ID,REC_ID,SCHEMANAME,TABLENAME,OPMODE,OPDATE) VALUES(?,?,'filesync','A_LOGCLEAR','0',?)");
		if (id == null) {
			ps.setNull(1, java.sql.Types.BIGINT);
		} else {
			ps.setLong(1, id);
		}
		ps.setString(2, recId);
		ps.setTimestamp(3, opDate);
		ps.executeUpdate();
		ps.close();
	}

	private static void insertRecordDB(Connection conn, String fileName, Timestamp createTime) throws Exception {
		PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO A_RECORD_DB(TableName,FileName,MD5,CreateTime,RowCount,OPDate) VALUES('A_LOGCLEAR',?,'',?,1,now())");
		ps.setString(1, fileName);
		ps.setTimestamp(2, createTime);
		ps.executeUpdate();
		ps.close();
	}
}
