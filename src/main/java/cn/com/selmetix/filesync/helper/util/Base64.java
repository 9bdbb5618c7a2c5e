package cn.com.selmetix.filesync.helper.util;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public class Base64 {

	/**
	 * The bytes as Base64 text on one line.
	 */
	public static String encode(byte[] data) {
		if (data == null)
			return null;
		// The basic encoder adds no line breaks.
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * The bytes of the Base64 text; whitespace and line ends are ignored. Null when the text is
	 * null or not valid Base64.
	 */
	public static byte[] decode(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// The basic decoder rejects whitespace, so it is stripped first. Text wrapped over
			// several lines then decodes.
			if (!Character.isWhitespace(ch))
				sb.append(ch);
		}
		try {
			return java.util.Base64.getDecoder().decode(sb.toString());
		} catch (IllegalArgumentException e) {
			// A bad character or bad padding gives null instead of an exception.
			return null;
		}
	}
}
