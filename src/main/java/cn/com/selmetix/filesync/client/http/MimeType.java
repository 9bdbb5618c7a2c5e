/*
 * Resolves a MIME type string in one of three ways: by file-name extension, by scanning leading
 * bytes as hex for known signatures, or, for images, by asking ImageIO which readers accept the
 * data. getContentType(Object) dispatches on the argument's runtime type: String and File go to
 * the extension path, byte[] and InputStream go to the signature path. Extension lookups pass
 * through getProperty, which tries FILE_NAME_TYPE, then EXTEND_MIME_TYPE, then defaultType. All
 * three maps are static and filled by static initializers when the class loads, so later reads
 * share them.
 */
package cn.com.selmetix.filesync.client.http;

import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;
import com.sun.imageio.plugins.wbmp.WBMPImageReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * <h2>MimeType</h2> MimeType.java 根据文件扩展名称获取type
 *
 */
public class MimeType {

	/**
	 * Second-chance table that getProperty consults only when FILE_NAME_TYPE has no entry; nothing
	 * in this class puts entries into it, but it is package-visible, so code in the same package
	 * can. Keys must be lowercase, trimmed extensions without the dot, because getProperty
	 * lowercases and trims before calling get. It is a plain HashMap with no synchronization.
	 */
	static HashMap<String, String> EXTEND_MIME_TYPE = new HashMap<String, String>();

	/**
	 * 文件头与文件类型的HashMap
	 */
	static HashMap<String, String> FILE_HEARD_TYPE = new HashMap<String, String>();

	/**
	 * Maps an extension without its dot to a MIME type. Every key must be lowercase, since
	 * getProperty lowercases the lookup key and an uppercase key here would never match; a
	 * repeated put for the same key would silently replace the earlier value.
	 */
	static HashMap<String, String> FILE_NAME_TYPE = new HashMap<String, String>();
	static {
	    FILE_NAME_TYPE.put("ez","application/andrew-inset");
	    FILE_NAME_TYPE.put("atom","application/atom+xml");
	    FILE_NAME_TYPE.put("jar","application/java-archive");
	    FILE_NAME_TYPE.put("hqx","application/mac-binhex40");
	    FILE_NAME_TYPE.put("cpt","application/mac-compactpro");
	    FILE_NAME_TYPE.put("mathml","application/mathml+xml");
	    FILE_NAME_TYPE.put("doc","application/msword");
	    // Maps to the same string as defaultType, so "x.dat" resolves to the same result as an
	    // unknown extension.
	    FILE_NAME_TYPE.put("dat","application/octet-stream");
	    FILE_NAME_TYPE.put("oda","application/oda");
	    FILE_NAME_TYPE.put("ogg","application/ogg");
	    FILE_NAME_TYPE.put("pdf","application/pdf");
	    FILE_NAME_TYPE.put("ai","application/postscript");
	    FILE_NAME_TYPE.put("eps","application/postscript");
	    FILE_NAME_TYPE.put("ps","application/postscript");
	    FILE_NAME_TYPE.put("rdf","application/rdf+xml");
	    FILE_NAME_TYPE.put("rss","application/rss+xml");
	    FILE_NAME_TYPE.put("smi","application/smil");
	    FILE_NAME_TYPE.put("smil","application/smil");
	    FILE_NAME_TYPE.put("gram","application/srgs");
	    FILE_NAME_TYPE.put("grxml","application/srgs+xml");
	    FILE_NAME_TYPE.put("kml","application/vnd.google-earth.kml+xml");
	    FILE_NAME_TYPE.put("kmz","application/vnd.google-earth.kmz");
	    FILE_NAME_TYPE.put("mif","application/vnd.mif");
	    FILE_NAME_TYPE.put("xul","application/vnd.mozilla.xul+xml");
	    FILE_NAME_TYPE.put("xls","application/vnd.ms-excel");
	    FILE_NAME_TYPE.put("xlb","application/vnd.ms-excel");
	    FILE_NAME_TYPE.put("xlt","application/vnd.ms-excel");
	    FILE_NAME_TYPE.put("xlam","application/vnd.ms-excel.addin.macroEnabled.12");
	    FILE_NAME_TYPE.put("xlsb","application/vnd.ms-excel.sheet.binary.macroEnabled.12");
	    FILE_NAME_TYPE.put("xlsm","application/vnd.ms-excel.sheet.macroEnabled.12");
	    FILE_NAME_TYPE.put("xltm","application/vnd.ms-excel.template.macroEnabled.12");
	    FILE_NAME_TYPE.put("docm","application/vnd.ms-word.document.macroEnabled.12");
	    FILE_NAME_TYPE.put("dotm","application/vnd.ms-word.template.macroEnabled.12");
	    FILE_NAME_TYPE.put("ppam","application/vnd.ms-powerpoint.addin.macroEnabled.12");
	    FILE_NAME_TYPE.put("pptm","application/vnd.ms-powerpoint.presentation.macroEnabled.12");
	    FILE_NAME_TYPE.put("ppsm","application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
	    FILE_NAME_TYPE.put("potm","application/vnd.ms-powerpoint.template.macroEnabled.12");
	    FILE_NAME_TYPE.put("ppt","application/vnd.ms-powerpoint");
	    FILE_NAME_TYPE.put("pps","application/vnd.ms-powerpoint");
	    FILE_NAME_TYPE.put("odc","application/vnd.oasis.opendocument.chart");
	    FILE_NAME_TYPE.put("odb","application/vnd.oasis.opendocument.database");
	    FILE_NAME_TYPE.put("odf","application/vnd.oasis.opendocument.formula");
	    FILE_NAME_TYPE.put("odg","application/vnd.oasis.opendocument.graphics");
	    FILE_NAME_TYPE.put("otg","application/vnd.oasis.opendocument.graphics-template");
	    FILE_NAME_TYPE.put("odi","application/vnd.oasis.opendocument.image");
	    FILE_NAME_TYPE.put("odp","application/vnd.oasis.opendocument.presentation");
	    FILE_NAME_TYPE.put("otp","application/vnd.oasis.opendocument.presentation-template");
	    FILE_NAME_TYPE.put("ods","application/vnd.oasis.opendocument.spreadsheet");
	    FILE_NAME_TYPE.put("ots","application/vnd.oasis.opendocument.spreadsheet-template");
	    FILE_NAME_TYPE.put("odt","application/vnd.oasis.opendocument.text");
	    FILE_NAME_TYPE.put("odm","application/vnd.oasis.opendocument.text-master");
	    FILE_NAME_TYPE.put("ott","application/vnd.oasis.opendocument.text-template");
	    FILE_NAME_TYPE.put("oth","application/vnd.oasis.opendocument.text-web");
	    FILE_NAME_TYPE.put("potx","application/vnd.openxmlformats-officedocument.presentationml.template");
	    FILE_NAME_TYPE.put("ppsx","application/vnd.openxmlformats-officedocument.presentationml.slideshow");
	    FILE_NAME_TYPE.put("pptx","application/vnd.openxmlformats-officedocument.presentationml.presentation");
	    FILE_NAME_TYPE.put("xlsx","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	    FILE_NAME_TYPE.put("xltx","application/vnd.openxmlformats-officedocument.spreadsheetml.template");
	    FILE_NAME_TYPE.put("docx","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
	    FILE_NAME_TYPE.put("dotx","application/vnd.openxmlformats-officedocument.wordprocessingml.template");
	    FILE_NAME_TYPE.put("vsd","application/vnd.visio");
	    FILE_NAME_TYPE.put("wbxml","application/vnd.wap.wbxml");
	    FILE_NAME_TYPE.put("wmlc","application/vnd.wap.wmlc");
	    FILE_NAME_TYPE.put("wmlsc","application/vnd.wap.wmlscriptc");
	    FILE_NAME_TYPE.put("vxml","application/voicexml+xml");
	    FILE_NAME_TYPE.put("bcpio","application/x-bcpio");
	    FILE_NAME_TYPE.put("vcd","application/x-cdlink");
	    FILE_NAME_TYPE.put("pgn","application/x-chess-pgn");
	    FILE_NAME_TYPE.put("cpio","application/x-cpio");
	    FILE_NAME_TYPE.put("csh","application/x-csh");
	    FILE_NAME_TYPE.put("dcr","application/x-director");
	    FILE_NAME_TYPE.put("dir","application/x-director");
	    FILE_NAME_TYPE.put("dxr","application/x-director");
	    FILE_NAME_TYPE.put("dvi","application/x-dvi");
	    FILE_NAME_TYPE.put("spl","application/x-futuresplash");
	    FILE_NAME_TYPE.put("tgz","application/x-gtar");
	    FILE_NAME_TYPE.put("gz","application/x-gzip");
	    FILE_NAME_TYPE.put("gtar","application/x-gtar");
	    FILE_NAME_TYPE.put("hdf","application/x-hdf");
	    FILE_NAME_TYPE.put("js","application/x-javascript");
	    FILE_NAME_TYPE.put("skp","application/x-koan");
	    FILE_NAME_TYPE.put("skd","application/x-koan");
	    FILE_NAME_TYPE.put("skt","application/x-koan");
	    FILE_NAME_TYPE.put("skm","application/x-koan");
	    FILE_NAME_TYPE.put("latex","application/x-latex");
	    FILE_NAME_TYPE.put("nc","application/x-netcdf");
	    FILE_NAME_TYPE.put("cdf","application/x-netcdf");
	    FILE_NAME_TYPE.put("sh","application/x-sh");
	    FILE_NAME_TYPE.put("shar","application/x-shar");
	    FILE_NAME_TYPE.put("swf","application/x-shockwave-flash");
	    FILE_NAME_TYPE.put("sit","application/x-stuffit");
	    FILE_NAME_TYPE.put("sv4cpio","application/x-sv4cpio");
	    FILE_NAME_TYPE.put("sv4crc","application/x-sv4crc");
	    FILE_NAME_TYPE.put("tar","application/x-tar");
	    FILE_NAME_TYPE.put("tcl","application/x-tcl");
	    FILE_NAME_TYPE.put("tex","application/x-tex");
	    FILE_NAME_TYPE.put("texinfo","application/x-texinfo");
	    FILE_NAME_TYPE.put("texi","application/x-texinfo");
	    FILE_NAME_TYPE.put("t","application/x-troff");
	    FILE_NAME_TYPE.put("tr","application/x-troff");
	    FILE_NAME_TYPE.put("roff","application/x-troff");
	    FILE_NAME_TYPE.put("man","application/x-troff-man");
	    FILE_NAME_TYPE.put("me","application/x-troff-me");
	    FILE_NAME_TYPE.put("ms","application/x-troff-ms");
	    FILE_NAME_TYPE.put("ustar","application/x-ustar");
	    FILE_NAME_TYPE.put("src","application/x-wais-source");
	    FILE_NAME_TYPE.put("xhtml","application/xhtml+xml");
	    FILE_NAME_TYPE.put("xht","application/xhtml+xml");
	    FILE_NAME_TYPE.put("xslt","application/xslt+xml");
	    FILE_NAME_TYPE.put("xml","application/xml");
	    FILE_NAME_TYPE.put("xsl","application/xml");
	    FILE_NAME_TYPE.put("dtd","application/xml-dtd");
	    FILE_NAME_TYPE.put("zip","application/zip");
	    FILE_NAME_TYPE.put("au","audio/basic");
	    FILE_NAME_TYPE.put("snd","audio/basic");
	    FILE_NAME_TYPE.put("mid","audio/midi");
	    FILE_NAME_TYPE.put("midi","audio/midi");
	    FILE_NAME_TYPE.put("kar","audio/midi");
	    FILE_NAME_TYPE.put("mpga","audio/mpeg");
	    FILE_NAME_TYPE.put("mp2","audio/mpeg");
	    FILE_NAME_TYPE.put("mp3","audio/mpeg");
	    FILE_NAME_TYPE.put("aif","audio/x-aiff");
	    FILE_NAME_TYPE.put("aiff","audio/x-aiff");
	    FILE_NAME_TYPE.put("aifc","audio/x-aiff");
	    FILE_NAME_TYPE.put("m3u","audio/x-mpegurl");
	    FILE_NAME_TYPE.put("wma","audio/x-ms-wma");
	    FILE_NAME_TYPE.put("wax","audio/x-ms-wax");
	    FILE_NAME_TYPE.put("ram","audio/x-pn-realaudio");
	    FILE_NAME_TYPE.put("ra","audio/x-pn-realaudio");
	    FILE_NAME_TYPE.put("rm","application/vnd.rn-realmedia");
	    FILE_NAME_TYPE.put("rmvb","application/vnd.rn-realmedia");
	    FILE_NAME_TYPE.put("wav","audio/x-wav");
	    FILE_NAME_TYPE.put("pdb","chemical/x-pdb");
	    FILE_NAME_TYPE.put("xyz","chemical/x-xyz");
	    FILE_NAME_TYPE.put("bmp","image/bmp");
	    FILE_NAME_TYPE.put("cgm","image/cgm");
	    FILE_NAME_TYPE.put("gif","image/gif");
	    FILE_NAME_TYPE.put("ief","image/ief");
	    FILE_NAME_TYPE.put("jpeg","image/jpeg");
	    FILE_NAME_TYPE.put("jpg","image/jpeg");
	    FILE_NAME_TYPE.put("jpe","image/jpeg");
	    FILE_NAME_TYPE.put("png","image/png");
	    FILE_NAME_TYPE.put("svg","image/svg+xml");
	    FILE_NAME_TYPE.put("tiff","image/tiff");
	    FILE_NAME_TYPE.put("tif","image/tiff");
	    FILE_NAME_TYPE.put("djvu","image/vnd.djvu");
	    FILE_NAME_TYPE.put("djv","image/vnd.djvu");
	    FILE_NAME_TYPE.put("wbmp","image/vnd.wap.wbmp");
	    FILE_NAME_TYPE.put("ras","image/x-cmu-raster");
	    FILE_NAME_TYPE.put("ico","image/x-icon");
	    FILE_NAME_TYPE.put("pnm","image/x-portable-anymap");
	    FILE_NAME_TYPE.put("pbm","image/x-portable-bitmap");
	    FILE_NAME_TYPE.put("pgm","image/x-portable-graymap");
	    FILE_NAME_TYPE.put("ppm","image/x-portable-pixmap");
	    FILE_NAME_TYPE.put("rgb","image/x-rgb");
	    FILE_NAME_TYPE.put("xbm","image/x-xbitmap");
	    FILE_NAME_TYPE.put("psd","image/x-photoshop");
	    FILE_NAME_TYPE.put("xpm","image/x-xpixmap");
	    FILE_NAME_TYPE.put("xwd","image/x-xwindowdump");
	    FILE_NAME_TYPE.put("eml","message/rfc822");
	    FILE_NAME_TYPE.put("igs","model/iges");
	    FILE_NAME_TYPE.put("iges","model/iges");
	    FILE_NAME_TYPE.put("msh","model/mesh");
	    FILE_NAME_TYPE.put("mesh","model/mesh");
	    FILE_NAME_TYPE.put("silo","model/mesh");
	    FILE_NAME_TYPE.put("wrl","model/vrml");
	    FILE_NAME_TYPE.put("vrml","model/vrml");
	    FILE_NAME_TYPE.put("ics","text/calendar");
	    FILE_NAME_TYPE.put("ifb","text/calendar");
	    FILE_NAME_TYPE.put("css","text/css");
	    FILE_NAME_TYPE.put("csv","text/csv");
	    FILE_NAME_TYPE.put("html","text/html");
	    FILE_NAME_TYPE.put("htm","text/html");
	    FILE_NAME_TYPE.put("txt","text/plain");
	    FILE_NAME_TYPE.put("asc","text/plain");
	    FILE_NAME_TYPE.put("rtx","text/richtext");
	    FILE_NAME_TYPE.put("rtf","text/rtf");
	    FILE_NAME_TYPE.put("sgml","text/sgml");
	    FILE_NAME_TYPE.put("sgm","text/sgml");
	    FILE_NAME_TYPE.put("tsv","text/tab-separated-values");
	    FILE_NAME_TYPE.put("wml","text/vnd.wap.wml");
	    FILE_NAME_TYPE.put("wmls","text/vnd.wap.wmlscript");
	    FILE_NAME_TYPE.put("etx","text/x-setext");
	    FILE_NAME_TYPE.put("mpeg","video/mpeg");
	    FILE_NAME_TYPE.put("mpg","video/mpeg");
	    FILE_NAME_TYPE.put("mpe","video/mpeg");
	    FILE_NAME_TYPE.put("qt","video/quicktime");
	    FILE_NAME_TYPE.put("mov","video/quicktime");
	    FILE_NAME_TYPE.put("mxu","video/vnd.mpegurl");
	    FILE_NAME_TYPE.put("m4u","video/vnd.mpegurl");
	    FILE_NAME_TYPE.put("flv","video/x-flv");
	    FILE_NAME_TYPE.put("asf","video/x-ms-asf");
	    FILE_NAME_TYPE.put("asx","video/x-ms-asf");
	    FILE_NAME_TYPE.put("wmv","video/x-ms-wmv");
	    FILE_NAME_TYPE.put("wm","video/x-ms-wm");
	    FILE_NAME_TYPE.put("wmx","video/x-ms-wmx");
	    FILE_NAME_TYPE.put("avi","video/x-msvideo");
	    FILE_NAME_TYPE.put("ogv","video/ogg");
	    FILE_NAME_TYPE.put("movie","video/x-sgi-movie");
	    FILE_NAME_TYPE.put("ice","x-conference/x-cooltalk");
	}
	
	/* 初始化文件头与MIME类型映射 */
	static {
		// Keys are uppercase hex text of byte signatures, compared against the uppercased hex of
		// the input bytes; some keys carry trailing spaces, which matching ignores because each
		// key is trimmed before the contains test, while the value is still fetched with the
		// untrimmed key itself.
		FILE_HEARD_TYPE.put("FFD8FF", "image/jpeg");
		FILE_HEARD_TYPE.put("89504E47", "image/png");
		FILE_HEARD_TYPE.put("47494638 ", "image/gif");
		FILE_HEARD_TYPE.put("49492A00 ", "image/tif");
		FILE_HEARD_TYPE.put("38425053", "image/x-photoshop");
		FILE_HEARD_TYPE.put("424D", "image/bmp");
		FILE_HEARD_TYPE.put("3C3F786D6C", "text/xml");
		FILE_HEARD_TYPE.put("68746D6C3E", "text/html");
		FILE_HEARD_TYPE.put("D0CF11E0", "application/msword");
		FILE_HEARD_TYPE.put("5374616E64617264204A", "application/x-msaccess");
		FILE_HEARD_TYPE.put("255044462D312E", "application/pdf");
		FILE_HEARD_TYPE.put("57415645", "audio/wav");
		FILE_HEARD_TYPE.put("41433130", "image/vnd.dwg");
		FILE_HEARD_TYPE.put("7B5C727466", "application/rtf");
		FILE_HEARD_TYPE.put("44656C69766572792D646174653A",
				"multipart/report");
		FILE_HEARD_TYPE.put("504B0304 ", "application/zip");
		FILE_HEARD_TYPE.put("52617221  ", "application/rar");
		FILE_HEARD_TYPE.put("41564920 ", "video/x-msvideo");
		FILE_HEARD_TYPE.put("2E7261FD", "audio/x-pn-realaudio");
		FILE_HEARD_TYPE.put("2E524D46 ", "video/rm");
		FILE_HEARD_TYPE.put("000001B3", "video/mpeg");
		FILE_HEARD_TYPE.put("6D6F6F76", "video/quicktime");
		FILE_HEARD_TYPE.put("3026B2758E66CF11", "video/x-ms-asf");
		FILE_HEARD_TYPE.put("4D546864", "audio/mid");
	}

	/**
	 * 默认的contenttype
	 */
	private static String defaultType = "application/octet-stream";

	/**
	 * Only static members are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private MimeType() {

	}

	/**
	 * 根据文件名得到mimetype
	 * 
	 * @param filename
	 *            名称
	 */
	public static final String getContentType(String filename) {
		// lastIndexOf takes only the final extension: "archive.tar.gz" gives "gz" and maps to
		// application/x-gzip; a name with no dot returns the default, and a null name fails here
		// with a NullPointerException.
		int dot_pos = filename.lastIndexOf(".");
		if (dot_pos < 0)
			return defaultType;
		// A dot in a directory part is still taken as the start of the extension: "dir.v2/readme"
		// yields "v2/readme", which matches nothing and falls through to the default.
		String file_ext = filename.substring(dot_pos + 1);
		// A name ending in a dot, such as "notes.", leaves an empty extension and takes the
		// default.
		if (file_ext.length() == 0)
			return defaultType;
		// getProperty lowercases, so "PHOTO.JPG" resolves to image/jpeg.
		String mimeType = getProperty(file_ext);
		if (mimeType.equalsIgnoreCase(""))
			return defaultType;
		return mimeType;
	}

	/**
	 * 根据文件流得到文件MIME类型
	 * 
	 * @param bytes
	 *            文件字节流
	 * @return 未识别时返回默认类型
	 */
	private static final String getContentType(byte[] bytes) {
		// Each byte becomes exactly two hex digits, so the resulting string is twice the array
		// length; the whole array is converted, not just a fixed prefix.
		StringBuilder stringBuilder = new StringBuilder();
		// Null or empty input returns the default before any scanning.
		if (bytes == null || bytes.length <= 0) {
			return defaultType;
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF treats the byte as unsigned; without it a byte such as 0x89 is the
			// int -119 and toHexString would give "ffffff89" instead of "89".
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single digits so the byte 0x0A becomes "0a", keeping every byte aligned to two
			// characters.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		// Uppercased because every signature key is written in uppercase hex; for bytes 0x89 0x50
		// 0x4E 0x47 the result is "89504E47", which matches the image/png key.
		String fileHeard = stringBuilder.toString().toUpperCase();
		// HashMap iteration order is unspecified, so when several keys occur in the hex string,
		// which one wins depends on that order.
		Iterator<String> iterator = FILE_HEARD_TYPE.keySet().iterator();
		String key;
		while (iterator.hasNext()) {
			key = iterator.next();
			// contains finds a key at any character offset of the hex string, not only at the
			// start and not only on byte boundaries.
			if (fileHeard.contains(key.trim())) {
				return FILE_HEARD_TYPE.get(key);
			}
		}
		return defaultType;
	}

	/**
	 * 获取文件MimeType，支持文件名称，文件，byte[]和InputStream类型
	 * 
	 * @param object
	 *            必须是文件名称，文件本身，byte[]或InputStream，其他类型抛出异常
	 * @return String
	 * @throws IOException
	 */
	public static String getContentType(Object object) throws IOException {
		// Stays empty only until one of the branches assigns it; every branch either assigns or
		// throws.
		String type = "";
		if (object instanceof String) {
			// String.valueOf returns a String, so this call binds at compile time to the
			// getContentType(String) overload rather than recursing into this Object version.
			type = getContentType(String.valueOf(object));
		} else if (object instanceof File) {
			// Only the file's name is used; the file is not opened and need not exist.
			type = getContentType(((File) object).getName());
		} else if (object instanceof byte[]) {
			// The cast selects the private byte[] overload, which performs the signature scan.
			type = getContentType((byte[]) object);
		} else {
			if ((object instanceof InputStream)) {
				// A single read fills at most 100 bytes and may return fewer; its count is
				// ignored, so unread slots stay zero and become "00" pairs in the hex text. The
				// stream is advanced and left open, not reset.
				byte[] data = new byte[100];
				((InputStream) object).read(data);
				type = getContentType(data);
			} else {
				// Any other type, including null (for which every instanceof test is false), is
				// rejected with an IOException.
				throw new IOException("不支持的IO输入！");
			}
		}
		return type;
	}

	/**
	 * 获取图片mimetype,支持file,byte[]和inputstream
	 * 
	 * @param object
	 *            图片文件
	 * @return mimeType类型
	 * @throws IOException
	 */
	public static String getImageType(Object object) throws IOException {
		// Unlike getContentType, a String is not accepted here; it falls into the exception branch
		// along with null and other types.
		String type = "";
		InputStream input = null;
		MemoryCacheImageInputStream mcis = null;
		if (object instanceof File) {
			// Opens the file for reading its content, so a missing file throws
			// FileNotFoundException before the try block begins.
			input = new FileInputStream((File) object);
		} else if (object instanceof byte[]) {
			input = new ByteArrayInputStream((byte[]) object);
		} else {
			if ((object instanceof InputStream)) {
				// A stream supplied by the caller is closed in the finally block below, so the
				// caller cannot use it afterward.
				input = (InputStream) object;
			} else {
				throw new IOException("不支持的IO输入！");
			}
		}
		// The memory cache lets each ImageIO reader peek at the header and rewind, which a plain
		// InputStream cannot guarantee.
		mcis = new MemoryCacheImageInputStream(input);
		try {
			// Returns every registered reader that claims it can decode the data; if none claims
			// it, the loop never runs and the method returns the empty string.
			Iterator<ImageReader> itr = ImageIO.getImageReaders(mcis);
			// The loop does not stop at a match, so the result reflects the last reader returned;
			// any reader not among the five listed classes sets the default, even after a
			// recognised one matched.
			while (itr.hasNext()) {
				ImageReader reader = itr.next();
				// These reader classes are the JDK's internal image plugin implementations; each
				// branch maps to a MIME type through the extension table, so "jpg" gives
				// image/jpeg.
				if (reader instanceof GIFImageReader) {
					type = getProperty("gif");
				} else if (reader instanceof JPEGImageReader) {
					type = getProperty("jpg");
				} else if (reader instanceof PNGImageReader) {
					type = getProperty("png");
				} else if (reader instanceof BMPImageReader) {
					type = getProperty("bmp");
				} else if (reader instanceof WBMPImageReader) {
					type = getProperty("wbmp");
				} else {
					type = defaultType;
				}
			}
		} finally {
			// Closing the memory-cache stream frees only its cache and leaves the source stream
			// open, so the source is closed explicitly here; close failures are ignored so that
			// they cannot mask the result.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (mcis != null) {
				try {
					mcis.close();
				} catch (IOException e) {
				}
			}
		}
		return type;
	}

	/**
	 * 根据扩展名获取type name
	 * 
	 * @param key
	 *            扩展名
	 */
	private static String getProperty(String key) {
		// Lowercasing and trimming make " PNG " resolve to image/png; a null key throws a
		// NullPointerException.
		String mimeType = FILE_NAME_TYPE.get(key.toLowerCase().trim());
		if (mimeType == null) {
			mimeType = EXTEND_MIME_TYPE.get(key.toLowerCase().trim());
		}
		// Ensures callers never see null: an extension missing from both tables resolves to the
		// default.
		if (mimeType == null) {
			mimeType = defaultType;
		}
		return mimeType;
	}
}
