/*
 * Wraps a Date and formats or compares it with SimpleDateFormat in the default time zone, making a
 * new formatter on each call so no formatter state is shared. The static helpers and the String
 * constructor turn text into Dates, and addDay moves the wrapped date in place.
 */
package cn.com.selmetix.filesync.helper.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 封装日期类，方便格式化
 */
public class DateFormatter {
	private Date date;
	public DateFormatter(Date date){
		this.date=date;
	}
	
	public Date getDate(){
		return date;
	}
	
	public String getDayStart(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Only the date part is formatted, and the time is this fixed text whatever time the date
		// holds.
		return sdf.format(date)+" 00:00:00";
	}
	
	public String getDayEnd(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date)+" 23:59:59";
	}
	public String getBasicDateTimeString(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	/**
	 * 获取当前时间
	 * @return
	 */
	public String getNow(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formats the current time, not the wrapped date.
		return sdf.format(new Date());
	}
	/**
	  * 根据传进来的日期格式的字符串 生成 当天零点的 Date 对象
	  * 格式为yyyy[SPLIT]MM[SPLIT]dd
	  * @param date	日期
	 * @throws ParseException 
	 */
	public static Date toDayBegin(String date) throws ParseException{
		String dateSp=null;
		// The first separator found, in the order -, \, /, is used for every split. If a second
		// separator is missing, substring throws StringIndexOutOfBoundsException rather than
		// ParseException.
		if(date.contains("-")){
			dateSp="-";
		}else if(date.contains("\\")){
			dateSp="\\";
		}else if(date.contains("/")){
			dateSp="/";
		}else{
			throw new ParseException("不能识别的日期格式", 0);
		}
		
		String year = date.substring(0,date.indexOf(dateSp)).trim();
		date = date.substring(date.indexOf(dateSp)+1);
		String mon = date.substring(0,date.indexOf(dateSp)).trim();
		date=date.substring(date.indexOf(dateSp)+1);
		// 日期后可能带有时间部分，也可能没有
		int dayEnd = date.indexOf(" ");
		String day = (dayEnd < 0 ? date : date.substring(0,dayEnd)).trim();
		// A single-digit month or day is zero-padded, so 7 becomes 07 for the yyyy-MM-dd parse.
		if(mon.length()==1){
			mon="0"+mon;
		}
		if(day.length()==1){
			day="0"+day;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		return sdf.parse(year+"-"+mon+"-"+day);
	}
	
	/**
	 * 按指定的格式将字符串解析为时间
	 * @param date	时间字符串
	 * @param format	格式,标准:yyyy-MM-dd HH:mm:ss
	 * @return
	 * @throws ParseException
	 */
	public static Date toDate(String date,String format) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.parse(date);
	}
	
	// 解析形如 yyyy-MM-ddTHH:mm:ss[.SSS]+时区 的字符串，忽略时区部分
	public DateFormatter(String date) throws ParseException{
		// Drops everything from the first + and turns T into a space; parse ignores text after the
		// seconds, so any fraction is dropped.
		String dt = date.split("\\+")[0];
		dt=dt.replace("T", " ");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.date = sdf.parse(dt);
	}
	
	public long getTime(){
		return date.getTime();
	}
	
	public boolean after(Date date) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The argument is cut to its midnight by formatting and parsing it again, while this date
		// keeps its time: a wrapped 10:00 is after a 08:00 argument on the same day.
		return this.date.after(sdf.parse(sdf.format(date)));
	}
	
	public boolean before(Date date) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return this.date.before(sdf.parse(sdf.format(date)));
	}
	
	public void addDay(int day){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Negative values move the date back, and Calendar carries the change across month and
		// year ends.
		cal.add(Calendar.DATE, day);
		this.date = cal.getTime();
	}
}
