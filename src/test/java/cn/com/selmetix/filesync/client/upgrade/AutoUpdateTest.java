package cn.com.selmetix.filesync.client.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmetix.filesync.client.config.AppConfig;
import cn.com.selmetix.filesync.testsupport.TestEnv;
import stubs.webserver.FileSyncStandInServer;

/**
 * The stand-in serves a new version of one file, lib/F_tool.jar. The client in the working folder
 * (and, for the DownloadOnly + Data2DbOnly pair, an inner client in F_inner) holds the old one.
 * Both share the DATA folder F_shared, whose __UPGRADE__ is the pair's hand-over folder.
 */
public class AutoUpdateTest {
	private static final String OLD = "F_ old tool\n";
	private static final String NEW = "F_ new tool, version 2\n";
	private static final String TOOL = "lib/F_tool.jar";

	private static FileSyncStandInServer server;
	/**
	 * These paths are absolute because child JVMs run in other working folders, and the DATA path
	 * is written into appconfig.xml.
	 */
	private static File shared = new File("F_shared").getAbsoluteFile();
	private static File inner = new File("F_inner").getAbsoluteFile();

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.resetWorkFolder();
		FileUtils.deleteDirectory(shared);
		FileUtils.deleteDirectory(inner);
		// DATA points the client at F_shared. The inner client gets the same setting through the
		// copied WIND/CFG.
		TestEnv.setConfig("appconfig.xml", "DATA", shared.getPath());
		server = TestEnv.startServer();
		assertTrue(AppConfig.startInstance().IsSuccess());
		File upgrade = new File(TestEnv.serverData(), "upgrade");
		ByteArrayOutputStream bz2 = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bz2)) {
			out.write(NEW.getBytes(StandardCharsets.UTF_8));
		}
		FileUtils.writeByteArrayToFile(new File(upgrade, "FilesyncClient/" + TOOL + ".bz2"), bz2.toByteArray());
		write(new File(upgrade, "version.xml"), list("2", NEW));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void upgradeThreadFetchesTheNewVersionAndMainPutsItInPlace() throws Exception {
		File client = new File("").getAbsoluteFile();
		holdOldVersion(client);

		// The round runs in a child JVM because it may end its process, through System.exit or a
		// scheduled restart.
		Process round = startJvm(client, UpgradeRoundMain.class);
		assertTrue(round.waitFor(60, TimeUnit.SECONDS));
		// After the round: the daemon/Update flag exists, the new file waits in WIND/UPDATE/DATA,
		// copylist.xml maps it onto lib/F_tool.jar, and version.xml holds the new list. The live
		// file is still OLD until main copies it.
		assertTrue(new File("daemon/Update").exists());
		assertEquals(DigestUtils.md5Hex(NEW), DigestUtils.md5Hex(FileUtils.readFileToByteArray(new File("WIND/UPDATE/DATA/" + TOOL))));
		assertTrue(read("WIND/UPDATE/INFO/copylist.xml").contains("<file from=\"WIND/UPDATE/DATA/" + TOOL + "\" to=\"" + TOOL + "\"/>"));
		assertEquals(list("2", NEW), read("WIND/UPDATE/INFO/version.xml"));
		assertEquals(OLD, read(TOOL));
		assertTrue(TestEnv.reportText("UpDateCusInfo").contains("版本信息:V7.5.22"));

		// main runs in this JVM. It copies per copylist.xml, removes the list, and hands
		// version.xml on to F_shared/__UPGRADE__.
		AutoUpdate.main(new String[0]);
		assertEquals(NEW, read(TOOL));
		assertFalse(new File("WIND/UPDATE/INFO/copylist.xml").exists());
		// handed on to an inner client through the upgrade folder
		assertEquals(list("2", NEW), read(new File(shared, "__UPGRADE__/INFO/version.xml").getPath()));
	}

	@Test
	public void mainAloneFetchesAndAppliesTheNewVersion() throws Exception {
		holdOldVersion(new File("").getAbsoluteFile());
		// With no earlier round, main has to fetch the file itself before copying it.
		AutoUpdate.main(new String[0]);
		assertEquals(NEW, read(TOOL));
	}

	/** A listed file that cannot be fetched keeps the old list, so the next round asks for it again. */
	@Test
	public void aFileThatFailsKeepsTheOldList() throws Exception {
		File served = new File(TestEnv.serverData(), "upgrade/version.xml");
		String good = read(served.getPath());
		// This adds a second listed file that the server data does not contain, so its download
		// fails.
		write(served, good.replace("</files>", "  <file name=\"lib/F_gone.jar.bz2\" size=\"1\" md5=\"" + DigestUtils.md5Hex("x") + "\"/>\n</files>"));
		try {
			holdOldVersion(new File("").getAbsoluteFile());
			AutoUpdate.main(new String[0]);
			assertEquals(NEW, read(TOOL));
			// F_tool.jar is still replaced, but version.xml stays at version 1, so the next round
			// compares against the old list again.
			assertEquals(list("1", OLD), read("WIND/UPDATE/INFO/version.xml"));
		} finally {
			// The one-file list is restored for the other tests of this class.
			write(served, good);
		}
	}

	@Test
	public void innerClientGetsTheNewVersionThroughTheUpgradeFolder() throws Exception {
		// the outer (DownloadOnly) client in the working folder is upgraded and has handed on the list
		write(new File(TOOL), NEW);
		write(new File(shared, "__UPGRADE__/INFO/version.xml"), list("2", NEW));
		FileUtils.copyDirectory(new File("WIND/CFG"), new File(inner, "WIND/CFG"));
		File appConfig = new File(inner, "WIND/CFG/appconfig.xml");
		// The inner client's copy of appconfig.xml is switched to MODE 2 (Data2DbOnly). This
		// relies on the shipped file holding <MODE>0</MODE>; otherwise the replace changes
		// nothing.
		write(appConfig, read(appConfig.getPath()).replace("<MODE>0</MODE>", "<MODE>2</MODE>"));
		holdOldVersion(inner);

		// the inner (Data2DbOnly) client's upgrade round asks for the files
		assertTrue(startJvm(inner, UpgradeRoundMain.class).waitFor(60, TimeUnit.SECONDS));
		// The inner round downloads nothing. It leaves its request as copylist_new.xml in the
		// hand-over folder.
		assertTrue(new File(shared, "__UPGRADE__/INFO/copylist_new.xml").exists());
		// the outer client's round copies them into the upgrade folder
		assertTrue(new FileCopy().copyDownOnlyFile());
		assertEquals(NEW, read(new File(shared, "__UPGRADE__/DATA/" + TOOL).getPath()));
		assertTrue(new File(shared, "__UPGRADE__/INFO/copylist.xml").exists());
		// after its restart the daemon runs AutoUpdate.main in the inner folder
		Process main = startJvm(inner, AutoUpdate.class);
		assertTrue(main.waitFor(60, TimeUnit.SECONDS));
		assertEquals(NEW, read(new File(inner, TOOL).getPath()));
	}

	/** The client in dir holds the old file and the upgrade list it came with. */
	private static void holdOldVersion(File dir) throws Exception {
		// The daemon folder and UPDATE/DATA are removed, so the asserts see only what this test's
		// round produces.
		write(new File(dir, TOOL), OLD);
		write(new File(dir, "WIND/UPDATE/INFO/version.xml"), list("1", OLD));
		FileUtils.deleteDirectory(new File(dir, "WIND/UPDATE/DATA"));
		FileUtils.deleteDirectory(new File(dir, "daemon"));
	}

	/**
	 * list("2", NEW) gives version="2", size="23" (NEW is 23 ASCII characters) and the md5 of NEW.
	 */
	private static String list(String version, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files version=\"" + version + "\">\n  <file name=\""
				+ TOOL + ".bz2\" size=\"" + content.length() + "\" md5=\"" + DigestUtils.md5Hex(content) + "\"/>\n</files>\n";
	}

	private static Process startJvm(File dir, Class<?> main) throws Exception {
		// Under surefire the full test class path is in surefire.test.class.path. java.class.path
		// is the fallback elsewhere.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child's output goes to F_<class>.out in its own folder, where it can be read after a
		// failed wait.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				main.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "F_" + main.getSimpleName() + ".out")).start();
	}

	private static void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	private static String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}
}
