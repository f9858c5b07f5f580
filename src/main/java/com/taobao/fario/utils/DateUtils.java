package com.taobao.fario.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	/**
	 * yyyy-MM-dd
	 */
	public static String dateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String dateTimeToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * Inverse of dateTimeToString; null when the text does not parse.
	 */
	public static Date stringTimeToDate(String time) {
		return parse("yyyy-MM-dd HH:mm:ss", time);
	}

	/**
	 * Parses "yyyy-M-d"; null when the text does not parse.
	 */
	public static Date stringToDate(String date) {
		return parse("yyyy-M-d", date);
	}

	private static Date parse(String pattern, String text) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 今天 00:00:00.000
	 */
	public static Calendar getToday0() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * 未设置生日时日期选择框的初始值：1990-01-01
	 */
	public static Date defaultBirthday() {
		return stringToDate("1990-1-1");
	}

	public static Calendar date2Calendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
