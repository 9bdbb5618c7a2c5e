package cn.com.selmetix.filesync.helper.util;

import java.io.File;

/**
 * Path, error text and sleep helpers shared by the client.
 */
public class Common {

	/**
	 * Turns every '/' and '\' into the platform separator. A relative path stays relative, so
	 * callers can prepend a data folder to it. A null path gives "".
	 */
	public static String getLocalPath(String path) {
		if (path == null)
			return "";
		// Mixed separators are normalised: "a/b\c" becomes "a\b\c" on Windows and "a/b/c"
		// elsewhere.
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * Joins the parts with exactly one separator between them; each part goes through
	 * getLocalPath first and empty parts are skipped.
	 */
	public static String combineLocalPath(String... parts) {
		StringBuilder sb = new StringBuilder();
		if (parts == null)
			return "";
		for (String part : parts) {
			String local = getLocalPath(part);
			if (local.length() == 0)
				continue;
			if (sb.length() == 0) {
				sb.append(local);
				continue;
			}
			// drop the separators where the two parts meet, then put one back
			while (sb.length() > 1 && sb.charAt(sb.length() - 1) == File.separatorChar) {
				sb.setLength(sb.length() - 1);
			}
			int start = 0;
			while (start < local.length() && local.charAt(start) == File.separatorChar) {
				start++;
			}
			// Only false when sb is just the root separator.
			if (sb.charAt(sb.length() - 1) != File.separatorChar)
				sb.append(File.separatorChar);
			sb.append(local.substring(start));
		}
		return sb.toString();
	}

	/**
	 * One line of text naming the exception's class and message; never null.
	 */
	public static String getExceptionMsg(Throwable e) {
		return throwableText(e);
	}

	/**
	 * One line of text naming the error's class and message; never null.
	 */
	public static String getErrorMsg(Error e) {
		return throwableText(e);
	}

	private static String throwableText(Throwable e) {
		if (e == null)
			return "";
		String msg = e.getMessage();
		// A null message gives the class name alone, with no ": null".
		String text = (msg == null) ? e.getClass().getName() : e.getClass().getName() + ": " + msg;
		// "\r\n" is replaced first, so a Windows line end becomes one space, not two.
		return text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Sleeps for the given milliseconds; an interruption ends the sleep early and is swallowed.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
