/*
 * Small string helpers: finding an index in an array, working out age, year and zodiac sign from a
 * Date, and cleaning or formatting phone numbers. The zodiac lookup uses the two parallel arrays:
 * one holds the sign names and the other the first day of each sign, both indexed by month.
 * Underscoring a camel-case word is passed to Inflector.
 */
package com.taobao.fario.utils;

import android.text.TextUtils;

import java.util.Date;
import java.util.regex.Pattern;

public class StringUtils {
    public static final String[] constellationArr = new String[] { "水瓶座", "双鱼座", "牡羊座", "金牛座",
            "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座" };
    /**
     * Day of the month on which the sign at the same index starts; this array runs in step with
     * constellationArr.
     */
    public final static int[] constellationEdgeDay = new int[] { 20, 19, 21, 21, 21, 22, 23, 23, 23,
            23, 22, 22 };

    /**
     * Index of the first entry equal to value by String.equals, or -1 when none matches or value
     * is null or empty.
     */
    public static int position(String[] arrs, CharSequence value) {
        if (!TextUtils.isEmpty(value)) {
            for (int i = 0; i < arrs.length; i++) {
                if (arrs[i].equals(value)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static int age(Date date) {
        Date now = new Date();
        // Whole days between now and date, divided by 365 without leap days; e.g. 3652 days gives
        // 10. The abs makes a future date count too.
        int days = (int) ((now.getTime() - date.getTime()) / (1000 * 60 * 60 * 24));
        return Math.abs(days) / 365;
    }
    
    public static int year(Date date){
        // Date.getYear counts from 1900, so 2000 is stored as 100.
        return date.getYear() + 1900;
    }

    /**
     * 根据日期取得星座
     * 
     * @param date
     */
    public static String date2Constellation(Date date) {
        // getMonth is zero-based, with January as 0, which matches the array index.
        int month = date.getMonth();
        int day = date.getDate();
        // A day before the edge belongs to the previous sign; e.g. 10 February is month 1, and 10
        // < 19, so index 0. Early January gives -1, which falls through to the last entry.
        if (day < StringUtils.constellationEdgeDay[month]) {
            month = month - 1;
        }
        if (month >= 0) {
            return StringUtils.constellationArr[month];
        }
        // default to return 魔羯
        return StringUtils.constellationArr[11];
    }

    public static String underscore(String camelCasedWord) {
        return Inflector.getInstance().underscore(camelCasedWord);
    }
    
    /**
     * 截取手机电话号码
     */
    public static String TeleUtils(String contactTele){
        // 删除86 +86 86-
        if (contactTele.startsWith("86")) {
            contactTele = contactTele.substring(2);
        }
        if (contactTele.startsWith("86-")) {
            contactTele = contactTele.substring(3);
        }
        if (contactTele.startsWith("+86")) {
            contactTele = contactTele.substring(3);
        }
        if (contactTele.startsWith("+86-")) {
            contactTele = contactTele.substring(4);
        }
        if (contactTele.contains("-")) {
            contactTele = contactTele.replaceAll("-", "");
        }

        // Whitespace is removed last, through p. Traced: "+86 138-1234-5678" loses "+86", then its
        // hyphens, then the space, giving "13812345678".
        if(!TextUtils.isEmpty(contactTele))
            return p.matcher(contactTele).replaceAll("");
        return contactTele;
            
    }
    
    /**
     * 把字符串格式化为手机号码
     */
    public static String TeleFormat(String telephone){
        String tel = "";
        // Needs more than 8 characters; null, empty or short input gives "".
        if(telephone != null && !telephone.equals("") && telephone.length() > 8){
            StringBuilder sb = new StringBuilder(telephone);
            sb.insert(3, "-");
            // The first insert shifts the text, so index 8 falls after the next four digits:
            // "13812345678" becomes "138-1234-5678".
            sb.insert(8, "-");
            tel = sb.toString();
        }
        return tel;
    }
    
    /**
     * Matches runs of whitespace; empty matches change nothing, so replaceAll simply strips all
     * whitespace.
     */
    private static final Pattern p = Pattern.compile("\\s*|\\t|\\r|\\n");
}
