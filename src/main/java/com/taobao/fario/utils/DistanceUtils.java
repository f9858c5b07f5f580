/*
 * Formats distances and a fee type as display labels.
 */
package com.taobao.fario.utils;

import java.math.BigDecimal;

public class DistanceUtils {
	
	/**
	 * Below 1000 it keeps only the leading digit, so "456" gives "400m". From 1000 up it rounds to
	 * hundreds, so "1250" gives 12.5, which rounds half up to 13 and then becomes "1.3km".
	 */
	public static String format(String str) {
		int distance = Integer.parseInt(str);
		String result = null;
		if (distance < 1000) {
			String digits = str.substring(0, 1);
			for (int i=0; i<str.length()-1; i++) {
				digits += "0";
			}
			result = digits + "m";
		} else if (distance >= 1000) {
			BigDecimal b = new BigDecimal(distance / 100.0).setScale(0, BigDecimal.ROUND_HALF_UP); 
			distance = b.intValue();
			result = String.valueOf(distance / 10.0) + "km";
		}
		return result;
	}
	
	/**
	 * Scales the value by 1000 and truncates, then buckets it: 0.25 gives 250, which falls into
	 * the 500 bucket.
	 */
	public static String formatDouble(Double distance) {
        int distanceInt = (int) (distance * 1000);
        if (distanceInt <= 100) {
            return "100米内";
        } else if (distanceInt <= 500) {
            return "500米内";
        } else if (distanceInt <= 1000) {
            return "1000米内";
        } else {
            return "1000米外";
        }
    }
	
	/**
	 * Null or 1 gives the "收费" label; any other value gives "免费".
	 */
	public static String formatType(Byte type) {
        return type != null && type != 1 ? "免费" : "收费";
    }
}
