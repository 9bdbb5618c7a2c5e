package cn.com.selmetix.filesync.helper.util;

import cn.com.selmetix.rd.expohelper.util.OpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Plain file and folder operations.
 */
public class FileUtil {
	private static final Logger logger = Logger.getLogger(FileUtil.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Writes the text as UTF-8 to path, replacing the file and creating missing parent folders.
	 */
	public static OpResult WriteFile(String content, String path) {
		OpResult result = new OpResult();
		Writer writer = null;
		try {
			File file = new File(path);
			// Making the path absolute gives a bare file name a parent folder instead of null.
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// false replaces the file. The charset is fixed to UTF-8, not the platform default.
			writer = new OutputStreamWriter(new FileOutputStream(file, false), UTF8);
			writer.write(content);
			writer.flush();
		} catch (Exception e) {
			// Errors go into the result and the log; nothing is thrown.
			result.setErrorInfo("写文件" + path + "失败:" + Common.getExceptionMsg(e), e);
			logger.error(result.getErrorInfo(), e);
		} finally {
			if (writer != null) {
				try {
					// The writer is closed even after a failed write. A close failure is only
					// logged.
					writer.close();
				} catch (Exception e) {
					logger.error(Common.getExceptionMsg(e));
				}
			}
		}
		return result;
	}

	/**
	 * Deletes a file, or a folder with everything in it. A missing path counts as deleted.
	 */
	public static boolean deleteFile(String path) {
		if (path == null)
			return true;
		return deleteFile(new File(path));
	}

	/**
	 * Deletes a file, or a folder with everything in it. A missing file counts as deleted.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists())
			return true;
		if (file.isDirectory()) {
			// listFiles is null when the folder can't be listed. The folder delete is then tried
			// directly.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// A child that can't be deleted leaves the folder non-empty. The final delete
					// then returns false, so the caller still sees the failure.
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Makes the folder and any missing parents; true when the folder exists afterwards.
	 */
	public static boolean createDirectory(String path) {
		if (path == null || path.length() == 0)
			return false;
		File dir = new File(path);
		if (dir.isDirectory())
			return true;
		// mkdirs is false when the folder already exists. The second check covers a folder made
		// elsewhere between the two calls.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * Reads the whole file as UTF-8 text; null when it cannot be read.
	 */
	public static String readTxtContent(File file) {
		try {
			// The whole file is read into memory.
			return new String(Files.readAllBytes(file.toPath()), UTF8);
		} catch (Exception e) {
			logger.error("读取文件失败:" + Common.getExceptionMsg(e));
			return null;
		}
	}
}
