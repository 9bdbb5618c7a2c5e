/*
 * Normalises a date/time string. The four input patterns are tried in order, and the first one
 * that parses is printed again in the constructor's pattern. If none parses, an exception is
 * thrown.
 */
package cn.com.selmetix.filesync.client.dispatcher.HisIncreament;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FieldFormatterDateTime implements IFieldFormatter {
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat[]   parseFormatts;
	
	public FieldFormatterDateTime(String formatString) {
		this.dateFormat = new SimpleDateFormat(formatString);
		// In the T patterns, +08:00 is matched as literal text and not read as an offset, so those
		// times are taken in the JVM default zone.
		this.parseFormatts = new SimpleDateFormat[]{
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), 
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+08:00"), 
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
				new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss+08:00")
		};
	}	
	
	@Override
	public String format(String value) throws Exception {
		for(SimpleDateFormat formatter : this.parseFormatts) {
			try {
				Date dt = formatter.parse(value);
				return dateFormat.format(dt);
			} catch (ParseException e) {
				// 尝试下一种格式
			} 
		}
		
		throw new Exception("无法识别的日期字符串：" + value);		
	}

	/**
	 * Prints 2018-09-29 11:20:20 through the third pattern and 2018-09-14 08:41:29 through the
	 * second.
	 */
	public static void main(String[] args) throws Exception {
		FieldFormatterDateTime formatter = new FieldFormatterDateTime("yyyy-MM-dd HH:mm:ss");
		System.out.println(formatter.format("2018/09/29 11:20:20"));
		System.out.println(formatter.format("2018-09-14T08:41:29+08:00"));
	}

}
