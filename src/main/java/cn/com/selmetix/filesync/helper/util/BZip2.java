/*
 * Compresses one file into a .bz2 file and expands .bz2 files back, streaming bytes through BZIP2
 * compressor streams from Commons Compress. Each public method opens its own file streams, copies
 * with IOUtils.copy and closes them through the private close helpers. The directory-based methods
 * let exceptions reach the caller, while the File-based unarchive logs a failed copy and returns
 * an empty path instead.
 */
package cn.com.selmetix.filesync.helper.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;

/**
 * 提供bzip2格式值的压缩解压
 */
public final class BZip2 {
	
	private static final Logger logger = Logger.getLogger(BZip2.class);

	/**
	 * 压缩指定文件为bzip2格式
	 * @param indir	输入文件所在目录
	 * @param outdir	输出文件所有目录
	 * @param fileName	输入文件名
	 * @throws Exception
	 */
	public static void bzipCreation(String indir, String outdir, String fileName) throws Exception {
		File output = null;

		File input = new File(indir, fileName);
		// The output keeps the input name with .bz2 appended and is placed in outdir.
		output = new File(outdir, fileName + ".bz2");

		OutputStream out = new FileOutputStream(output);

		CompressorOutputStream cos = new CompressorStreamFactory()
				.createCompressorOutputStream(CompressorStreamFactory.BZIP2, out);

		final FileInputStream in = new FileInputStream(input);
		IOUtils.copy(in, cos);
		close(in);
		// Closing the compressor stream writes the final bzip2 block and closes the file stream
		// beneath it, so it has to follow the copy.
		close(cos);
	}

	/**
	 * 解压
	 * @param indir	输入文件所在目录
	 * @param outdir	输出文件所有目录
	 * @param bz2fileName	输入文件名
	 * @throws Exception
	 */
	public static String bzip2Unarchive(String indir, String outdir, String bz2fileName) throws Exception {
		// Strips the last .bz2 found, ignoring case: Data.BZ2 gives Data, and a.bz2.log gives a.
		// When pos is 0 or -1 the name is kept as it is.
		int pos = bz2fileName.toLowerCase().lastIndexOf(".bz2");
		String outfile = bz2fileName;
		if (pos > 0) {
			outfile = bz2fileName.substring(0, pos);
		}

		File input = new File(indir, bz2fileName);
		File output = new File(outdir, outfile);
		
		InputStream is = new FileInputStream(input);
		CompressorInputStream in = new CompressorStreamFactory()
				.createCompressorInputStream(CompressorStreamFactory.BZIP2, is);

		FileOutputStream os = new FileOutputStream(output);

		IOUtils.copy(in, os);

		close(is);
		close(os);

		return output.getPath();
	}

	public static String bzip2Unarchive(File input, File output) throws Exception {
		InputStream is = new FileInputStream(input);

		FileOutputStream os = new FileOutputStream(output);

		CompressorInputStream in = new CompressorStreamFactory()
				.createCompressorInputStream(CompressorStreamFactory.BZIP2, is);

		String strPath = "";

		try {
			IOUtils.copy(in, os);
			strPath = output.getPath();
		} catch (Exception e) {
			// After a failed copy strPath stays empty, and that is what the caller receives.
			logger.error("解压文件 " + input + " 失败："+e.getMessage());
		} finally {
			close(in);
			close(is);
			close(os);
		}

		return strPath;
	}

	/**
	 * Skips null and swallows close errors, so one failing close does not stop the streams closed
	 * after it.
	 */
	private static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}

	private static void close(OutputStream out) {
		try {
			if (out != null)
				out.close();
		} catch (Exception e) {
		}
	}

}
