package com.taobao.fario.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * 获取系统信息
 */
public class SystemUtils {
    /**
     * Returns the value part of the first /proc/cpuinfo line, or "Unknow" when the file can't be
     * read.
     */
    public static String getCpuInfo() {
        String str1 = "/proc/cpuinfo";
        String str2 = null;
        try {
            FileReader fr = new FileReader(str1);
            if (fr != null) {
                BufferedReader localBufferedReader = new BufferedReader(fr, 1024);
                str2 = localBufferedReader.readLine();
                localBufferedReader.close();
                fr.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        // A line without a colon is returned whole, since indexOf gives -1 and the substring
        // starts at 0.
        if (str2 != null)
            str2 = str2.substring(str2.indexOf(':') + 1).trim();
        else
            str2 = "Unknow";

        return str2;
    }

}
