package cn.com.selmetix.filesync.helper.util;

/**
 * Text to value conversions that fall back to a default instead of throwing.
 */
public class TypeConverter {

	/**
	 * The trimmed text as an int; the default for null, blank or unparsable text.
	 */
	public static int toInt(String value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			// " 42 " gives 42. "3000000000" is outside int range and gives the default, as does
			// "4.5".
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * "true"/"1" give true and "false"/"0" give false (trimmed, any case); anything else gives
	 * the default.
	 */
	public static boolean toBoolean(String value, boolean defaultValue) {
		if (value == null)
			return defaultValue;
		String text = value.trim();
		// "TRUE" gives true. "yes" and "01" match nothing and give the default.
		if (text.equalsIgnoreCase("true") || text.equals("1"))
			return true;
		if (text.equalsIgnoreCase("false") || text.equals("0"))
			return false;
		return defaultValue;
	}
}
