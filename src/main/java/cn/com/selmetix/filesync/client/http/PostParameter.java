package cn.com.selmetix.filesync.client.http;

import cn.com.selmetix.filesync.helper.util.Base64;
import cn.com.selmetix.filesync.helper.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PostParameter implements Serializable, Comparable {

	private static final long serialVersionUID = -8708108746980739212L;

	public HashMap<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(HashMap<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	private HashMap<String, Object> dataMap = new HashMap<String, Object>();

	/**
	 * Charset used to turn value into bytes before Base64 encoding.
	 */
	private String charSet = "UTF-8";

	/**
	 * 参数名称Name of this post parameter.
	 */
	public String name;

	/**
	 * 参数值value of this post parameter.
	 */
	public String value;

	private File file;

	// 参数二进制内容
	private byte[] content;

	// 是否编码
	private boolean base64Encode = false;

	// 内容类型
	private String contentType;

	// 内容（用来存放图片二进制）类型常量
	public final static String JPEG = "image/jpeg";
	public final static String GIF = "image/gif";
	public final static String PNG = "image/png";
	public final static String BMP = "image/bmp";
	public final static String WBMP = "image/vnd.wap.wbmp";
	public final static String OCTET = "application/octet-stream";

	/**
	 * 默认构造函数
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 */
	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * 默认构造函数
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the str value
	 * @param isBase64Encode
	 *            is base64 encode
	 */
	public PostParameter(String name, String value, boolean isBase64Encode) {
		this.base64Encode = isBase64Encode;
		this.name = name;
		this.value = value;
	}

	/**
	 * 默认构造函数
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 */
	public PostParameter(String name, double value) {
		this.name = name;
		this.value = String.valueOf(value);
	}

	/**
	 * 默认构造函数
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 */
	public PostParameter(String name, int value) {
		this.name = name;
		this.value = String.valueOf(value);
	}

	/**
	 * file 构造函数
	 * 
	 * @param name
	 *            the name
	 * @param file
	 *            the file
	 */
	public PostParameter(String name, File file) {
		this.name = name;
		this.file = file;
	}

	/**
	 * 内容数据构造函数
	 * 
	 * @param name
	 *            the name
	 * @param content
	 *            the content
	 */
	public PostParameter(String name, byte[] content) {
		this.content = content;
		this.name = name;
	}

	/**
	 * Returns the value of the name attribute.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value of the value attribute.
	 * 
	 * @return the value
	 * @throws UnsupportedEncodingException
	 */
	public String getValue() throws UnsupportedEncodingException {
		// Only the value read through this getter is encoded; the public field and equals,
		// hashCode and compareTo use the raw text.
		if (base64Encode && !isEmpty(value)) {
			return Base64.encode(value.getBytes(charSet));
		}
		return value;
	}

	public File getFile() {
		return file;
	}

	/**
	 * is this post param a file.
	 * 
	 * @return Is file
	 */
	public boolean isFile() {
		return file != null ? true : false;
	}

	/**
	 * True for any byte[] parameter, whether or not the bytes are an image.
	 */
	public boolean isImageItem() {
		return content != null ? true : false;
	}

	/**
	 * Same as an empty check; equalsIgnoreCase with "" matches only the empty string.
	 */
	public boolean isEmpty(String str) {
		return str == null || str.equalsIgnoreCase("") ? true : false;
	}

	public String getFileName() throws IOException {
		if (file != null) {
			return file.getName();
		} else if (content != null) {
			// The name is generated from the current time, so two calls in different milliseconds
			// give different names for the same content.
			return getTimelineFileName(getContentType());
		}
		return "";
	}

	public String getContentType() throws IOException {
		// Caches the detected type on first call. The == "" test compares references, so an empty
		// string built at runtime still triggers detection again.
		if (contentType == null || contentType == "") {
			if (isImageItem()) {
				contentType = MimeType.getContentType(content);
			} else if (isFile()) {
				contentType = MimeType.getContentType(file.getName());
			}
			// Throws rather than returning null, so a plain string parameter (no file, no content)
			// throws here, and so does getFileName for content whose type cannot be detected.
			if (StringHelper.isEmpty(contentType)) {
				throw new IllegalStateException("not a image data!");
			}
		}
		return contentType;
	}

	public boolean containsFile() {
		if (content == null && file == null) {
			return false;
		}
		return true;
	}

	/**
	 * 收集数据中是否存在文件部分(file参数，图片参数)
	 * 
	 * @param list
	 *            the PostParameter[], List or PostParameter to test
	 * @return Contains file
	 */
	public static boolean containsFile(Object list) {
		boolean containsFile = false;
		if (list == null) {
			return false;
		}
		// Accepts an array, a List or a single parameter; any other type returns false, while
		// getParameterSize throws for it.
		if (list instanceof PostParameter[]) {
			for (PostParameter param : ((PostParameter[]) list)) {
				if (param.containsFile()) {
					containsFile = true;
					break;
				}
			}
		} else if (list instanceof List<?>) {
			// Every list element is cast to PostParameter, so a list holding any other type throws
			// ClassCastException.
			for (Object param : (List<?>) list) {
				if (((PostParameter) param).containsFile()) {
					containsFile = true;
					break;
				}
			}
		} else if (list instanceof PostParameter) {
			containsFile = ((PostParameter) list).containsFile();
		}
		return containsFile;
	}

	public static int getParameterSize(Object list) throws Exception {
		if (list == null) {
			return 0;
		}
		if (list instanceof PostParameter[]) {
			return ((PostParameter[]) list).length;
		} else if (list instanceof List<?>) {
			return ((List<?>) list).size();
		} else if (list instanceof PostParameter) {
			return 1;
		} else {
			throw new Exception("无法识别的类型！");
		}
	}

	/**
	 * 根据图片类型 生成时间轴的图片名称格式为：当前时间（毫秒）+ “.” + 图片类型
	 * 
	 * @param fileType
	 * @return
	 */
	public String getTimelineFileName(String fileType) {
		// Throws NullPointerException on a null type. An unlisted type returns null, and OCTET
		// gives a bare millisecond timestamp with no extension, e.g. "1700000000000".
		if (fileType.equalsIgnoreCase(JPEG)) {
			return String
					.valueOf(new StringBuilder(
							String.valueOf(System.currentTimeMillis()))
							.append(".jpg"));
		} else if (fileType.equalsIgnoreCase(GIF)) {
			return String
					.valueOf(new StringBuilder(
							String.valueOf(System.currentTimeMillis()))
							.append(".gif"));
		} else if (fileType.equalsIgnoreCase(PNG)) {
			return String
					.valueOf(new StringBuilder(
							String.valueOf(System.currentTimeMillis()))
							.append(".png"));
		} else if (fileType.equalsIgnoreCase(BMP)) {
			return String
					.valueOf(new StringBuilder(
							String.valueOf(System.currentTimeMillis()))
							.append(".bmp"));
		} else if (fileType.equalsIgnoreCase(WBMP)) {
			return String
					.valueOf(new StringBuilder(
							String.valueOf(System.currentTimeMillis()))
							.append(".wbmp"));
		} else if (fileType.equalsIgnoreCase(OCTET)) {
			return String.valueOf(System.currentTimeMillis());
		} else {
			return null;
		}
	}

	public byte[] getContent() {
		return content;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when name is null. A null value, as left by the file and
		// byte[] constructors, hashes as 0. Content is not part of the hash.
		int result;
		result = name.hashCode();
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (file != null ? file.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj instanceof PostParameter) {
			PostParameter that = (PostParameter) obj;
			if (this.file != null ? !this.file.equals(that.file)
					: that.file != null) {
				return false;
			} else {
				// Content bytes, the encoding flag and the content type are ignored, so two byte[]
				// parameters with the same name and null value compare equal.
				return this.name.equals(that.name)
						&& (this.value != null ? this.value.equals(that.value)
								: that.value == null) ? true : false;
			}

		} else
			return false;
	}

	@Override
	public String toString() {
		return "PostParameter{" + "name='" + name + '\'' + ", value='" + value
				+ '\'' + ", file=" + file + '}';
	}

	/**
	 * {@inheritDoc}
	 * 
	 * 直接比较的名字和值
	 */
	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for a non-PostParameter argument and NullPointerException on a
		// null name. Orders by name, then value, with a null value first.
		PostParameter that = (PostParameter) o;
		int compared;
		compared = name.compareTo(that.name);
		if (0 == compared) {
			compared = value == null ? (that.value == null ? 0 : -1)
					: (that.value == null ? 1 : value.compareTo(that.value));
		}
		return compared;
	}
}
