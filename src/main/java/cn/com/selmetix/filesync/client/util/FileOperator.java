package cn.com.selmetix.filesync.client.util;

import cn.com.selmetix.filesync.client.dispatcher.IRefreshTime;
import cn.com.selmetix.filesync.helper.util.Common;
import cn.com.selmetix.filesync.helper.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;

/**
 * File checksums, gzip/zip packing and file clean-up.
 */
public class FileOperator {
	private static final Logger logger = Logger.getLogger(FileOperator.class);
	private static final int BUFFER_SIZE = 64 * 1024;
	/** The heartbeat is refreshed after every this many bytes. */
	private static final long REFRESH_BYTES = 1024L * 1024L;
	/**
	 * Lower-case digits, so every MD5 text from this class is lower case.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * MD5 of the file as 32 lower-case hex characters; "" when the file is missing or unreadable.
	 */
	public static String getFileMD5(String path) {
		return getFileMD5(path, null);
	}

	/**
	 * MD5 of the file as 32 lower-case hex characters; "" when the file is missing or unreadable.
	 * A non-null refreshTime is refreshed while the file is read.
	 */
	public static String getFileMD5(String path, IRefreshTime refreshTime) {
		if (path == null)
			return "";
		File file = new File(path);
		// isFile is false for a missing path and for a folder, so both give "" without opening
		// anything.
		if (!file.isFile())
			return "";
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The digest stream writes into nothing, so the bytes are only hashed. copy still
			// refreshes the heartbeat while a large file is read.
			copy(in, new DigestOutputStream(NullOutputStream.NULL_OUTPUT_STREAM, md), refreshTime);
			return toHex(md.digest());
		} catch (Exception e) {
			logger.error("计算文件MD5失败:" + path + "," + Common.getExceptionMsg(e), e);
			return "";
		}
	}

	/**
	 * MD5 of the file as 32 lower-case hex characters; "" when the file is missing or unreadable.
	 */
	public static String getFileMD5(File file) {
		if (file == null)
			return "";
		return getFileMD5(file.getPath(), null);
	}

	/**
	 * MD5 of the bytes as 32 lower-case hex characters.
	 */
	public static String getFileMD5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(data));
		} catch (Exception e) {
			logger.error("计算MD5失败:" + Common.getExceptionMsg(e), e);
			return "";
		}
	}

	/**
	 * Unpacks the gzip file into dir/outName (dir is created when missing), refreshing the
	 * heartbeat while it works; the heartbeat may be null.
	 */
	public static void gzipDecomPressing(File gzFile, String dir, String outName, IRefreshTime refreshTime)
			throws IOException {
		File outDir = new File(dir);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		try (InputStream in = new GZIPInputStream(new FileInputStream(gzFile), BUFFER_SIZE);
				OutputStream out = new FileOutputStream(new File(outDir, outName))) {
			copy(in, out, refreshTime);
		}
	}

	/**
	 * Packs the source file into dir/gzName as gzip (dir is created when missing).
	 */
	public static void gzipCompress(File srcFile, String dir, String gzName) throws IOException {
		File outDir = new File(dir);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		try (InputStream in = new FileInputStream(srcFile);
				OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(outDir, gzName)), BUFFER_SIZE)) {
			copy(in, out, null);
		}
	}

	/**
	 * Unpacks every entry of the zip file under dir, keeping the entries' folders. An entry
	 * that would land outside dir is an error.
	 */
	public static void zipDecomPressing(String zipFile, String dir) throws IOException {
		File outDir = new File(dir);
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		// The trailing separator matters: with base "/data/out/", a target "/data/out2/x" fails
		// the check, though it starts with "/data/out".
		String base = outDir.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Both '/' and '\' become the platform separator first, so an entry name using
				// either kind is resolved and checked the same way.
				File target = new File(outDir, Common.getLocalPath(entry.getName()));
				// The canonical path resolves "..", so an entry like "../../x" lands outside base
				// and is refused before anything is written.
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new IOException("zip entry outside target folder:" + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				try (OutputStream out = new FileOutputStream(target)) {
					// copy stops at the end of the current entry, not of the archive. Closing out
					// leaves the zip stream open for the next entry.
					copy(in, out, null);
				}
			}
		}
	}

	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	public static boolean delete(File file) {
		return FileUtil.deleteFile(file);
	}

	/**
	 * Deletes, under dir and its sub-folders, every file last modified before the given time
	 * (milliseconds since 1970), and sub-folders that are then empty and also older than that
	 * time. dir itself is kept.
	 */
	public static void delete(File dir, long beforeTime) {
		if (dir == null)
			return;
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory()) {
				// Children go first, so a folder emptied by this pass can be removed in the same
				// pass.
				delete(child, beforeTime);
				String[] left = child.list();
				// The folder's own last-modified time is checked, not the times of the files it
				// held.
				if (left != null && left.length == 0 && child.lastModified() < beforeTime) {
					child.delete();
				}
			} else if (child.lastModified() < beforeTime) {
				if (!child.delete()) {
					logger.warn("删除过期文件失败:" + child.getPath());
				}
			}
		}
	}

	/**
	 * The files in last-modified order, oldest first.
	 */
	public static List<File> sortByLastModifyTime(File[] files) {
		List<File> list = new ArrayList<File>();
		if (files == null)
			return list;
		list.addAll(Arrays.asList(files));
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// lastModified is 0 for a file that no longer exists, so such files sort first.
				long t1 = f1.lastModified();
				long t2 = f2.lastModified();
				// The times are compared, not subtracted. Casting t1 - t2 to int loses the sign
				// for gaps over about 24.8 days (2^31 ms).
				return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
			}
		});
		return list;
	}

	/**
	 * Writes the bytes to path, replacing the file and creating missing parent folders.
	 */
	public static void createFile(byte[] content, String path) throws IOException {
		File file = new File(path);
		// Making the path absolute gives a bare name like "a.txt" the working folder as parent,
		// instead of null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file, false)) {
			out.write(content);
		}
	}

	/**
	 * Copies until in is exhausted and flushes out, but closes neither stream; the caller owns
	 * both. Refreshes the heartbeat after each 1 MiB. With 64 KiB reads that is every 16 full
	 * reads.
	 */
	private static void copy(InputStream in, OutputStream out, IRefreshTime refreshTime) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long sinceRefresh = 0;
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
			sinceRefresh += len;
			if (refreshTime != null && sinceRefresh >= REFRESH_BYTES) {
				refreshTime.refreshLastActiveTime();
				// The count restarts at 0 rather than keeping the overshoot, so a refresh comes
				// after at least REFRESH_BYTES more bytes.
				sinceRefresh = 0;
			}
		}
		out.flush();
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// ">> 4" sign-extends a negative byte and "& 0x0f" keeps the high nibble. Example:
			// 0xA5 gives 'a' then '5'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
