/*
 * Formats the current time or a given Date as strings and parses date strings back into Dates.
 * Each call builds a new SimpleDateFormat, because instances keep mutable state and cannot be
 * shared safely between threads. dateFormat pads short yyyy-MM-dd inputs out to a full timestamp
 * before it parses them.
 */
package netty.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/** 时间格式 **/
	public static final String YYYYMMDD = "yyyy-MM-dd";
	/**
	 * Hour, minute and second on a 24-hour clock with no separators, so 9:30:05 PM formats as
	 * 213005.
	 */
	public static final String HHmmss = "HHmmss";

	/**
	 * 按指定格式获得当前日期
	 * 
	 * @return
	 */
	public static String getDateByStr(String str) {
		SimpleDateFormat dateFormater = new SimpleDateFormat(str);
		return dateFormater.format(new Date());
	}

	public static String getToday(String type) {
		SimpleDateFormat df = new SimpleDateFormat(type);
		return df.format(new Date());
	}

	public static String getNow() {
		SimpleDateFormat df = new SimpleDateFormat(HHmmss);
		return df.format(new Date());
	}

	public static String getChangeDate(Date d, String type) {
		SimpleDateFormat df = new SimpleDateFormat(type);
		return df.format(d);
	}

	/**
	 * 获取系统时间并返回17位相关时间信息字符串
	 * 
	 * @return str
	 */
	public static String getNumForNow() {
		// SSS prints milliseconds with three digits, so the result is 17 chars; 5 ms gives "005".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return StrUtil.addZeroForNum(sdf.format(new Date()), 17);
	}

	/**
	 * 将字符串转换为时间日期
	 * 
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	public static Date StrToDate(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(date);
	}

	/**
	 * 按照yyyy-MM-dd HH:mm:ss的格式，字符串转日期，不足部分补零
	 * 
	 * @param dateText
	 * @return 日期
	 */
	public static Date dateFormat(String dateText) throws Exception {
		// index holds the length the text will have after padding, so index - 10 is how much of
		// the time part the input already has.
		int index = dateText.length();
		StringBuffer sb = new StringBuffer();
		if (index < 19) {
			// Text with no ':' whose length is not 10 is split on '-' so that a one-digit month or
			// day gets a leading zero; 2020-1-5 becomes 2020-01-05 with index 10. Text in this
			// branch with fewer than two '-' throws ArrayIndexOutOfBoundsException.
			if (-1 == dateText.indexOf(":") && 10 != dateText.length()) {
				String[] ss = dateText.split("-");
				sb.append(ss[0]);
				if (ss[1].length() < 2) {
					sb.append("-0" + ss[1]);
					index += 1;
				} else {
					sb.append("-" + ss[1]);
				}
				if (ss[2].length() < 2) {
					sb.append("-0" + ss[2]);
					index += 1;
				} else {
					sb.append("-" + ss[2]);
				}
			} else {
				sb.append(dateText);
			}
			int sub = index - 10;
			// Drops the part of the time that is already given: 2020-01-05 12 has index 13 and sub
			// 3, so it gains :00:00, while 2020-01-05 12:30 gains :00.
			String strApp = " 00:00:00".substring(sub);
			sb.append(strApp);
		} else {
			sb.append(dateText);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.parse(sb.toString());
	}

	/**
	 * 按照yyyy-MM-dd的格式，日期转字符串
	 * 
	 * @param date
	 * @return yyyy-MM-dd
	 */
	public static String DateToStr(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

}
