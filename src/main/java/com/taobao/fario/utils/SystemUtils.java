/*
 * Reads the first line of /proc/cpuinfo and returns the text after its first colon, or "Unknow"
 * when that line cannot be read.
 */
package com.taobao.fario.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * 获取系统信息
 */
public class SystemUtils {
    public static String getCpuInfo() {
        String cpuInfoPath = "/proc/cpuinfo";
        String line = null;
        try {
            FileReader fr = new FileReader(cpuInfoPath);
            if (fr != null) {
                BufferedReader reader = new BufferedReader(fr, 1024);
                line = reader.readLine();
                reader.close();
                fr.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        if (line != null)
            line = line.substring(line.indexOf(':') + 1).trim();
        else
            line = "Unknow";

        return line;
    }

}
