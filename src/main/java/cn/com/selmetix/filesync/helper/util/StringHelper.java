/*
 * Static string helpers: null and emptiness checks, trimming a chosen set of characters from both
 * ends, and UTF-8 conversion between strings and bytes. main round-trips a mixed Chinese and
 * English sample through getBytes and getString and prints it.
 */
package cn.com.selmetix.filesync.helper.util;

import java.io.UnsupportedEncodingException;

public class StringHelper {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String initNULL(String value) {
		if (value == null)
			return "";
		return value;
	}

	/**
	 * Scans inward from each end until it meets a character not in chs. For "--ab-" with '-', i
	 * stops at 2 and j at 3, giving substring(2, 4) = "ab". An empty chs returns str whole.
	 */
	public static String trim(String str, char... chs) {
		if (str == null)
			return str;
		if (str.length() == 0)
			return str;
		int i = 0;
		int j = 0;
		for (i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			boolean exist = false;
			for (char c : chs) {
				if (c == ch) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				break;
			}
		}
		for (j = str.length() - 1; j >= 0; j--) {
			char ch = str.charAt(j);
			boolean exist = false;
			for (char c : chs) {
				if (c == ch) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				break;
			}
		}
		if(i == str.length()) {
			return "";
		}
		try{
			return str.substring(i, j+1);
		} catch(Exception ex) {
			System.out.println("dfsdfsdfs");
			return "";
		}
	}
	
	public static byte[] getBytes(String str) throws UnsupportedEncodingException {
		return str.getBytes("UTF8");
	}
	
	public static String getString(byte[] bytes) throws UnsupportedEncodingException {
		return new String(bytes,"UTF8");
	}
	
	public static void main(String []args) throws UnsupportedEncodingException {
		String content = "我是中文,i am english";
		byte[] bytes = StringHelper.getBytes(content);
		String content1 = StringHelper.getString(bytes);
		System.out.println(content1);
	}
}
