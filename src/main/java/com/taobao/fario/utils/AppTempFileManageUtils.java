/*
 * Measures the total size of the files under FARIO_FILE_PATH and, past a byte limit, runs a shell
 * command in that directory, logging its output lines. getFileSpace sums file lengths recursively;
 * doClean starts the process with merged error output and hands its two streams to readers on pool
 * threads through ThreadPoolUtils.execute2. The two-argument doClean overload fixes the working
 * directory.
 */
package com.taobao.fario.utils;

import android.util.Log;

import com.taobao.fario.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppTempFileManageUtils {

    /**
     * Limit in bytes for getFileSpace's sum: 10 * 1024 is 10240 bytes.
     */
    private static long MAX_TEMP_FILE_SPACE = 10 * 1024;
    /**
     *
     * 图片缓存的清理
     */

    public static void cleanImageCache(){
        File dir = new File(Constant.system.FARIO_FILE_PATH);
        if(dir.exists()){
            long space = getFileSpace(dir);
            if(space > MAX_TEMP_FILE_SPACE){ //temp file超过上限后，进行清理。
                // Runs through sh -c a stat call that prints each entry's last access time and
                // name, separated by ';'; doClean logs that output.
                doClean(dir,"sh","-c","stat -c %x';'%n *");
            }
        }
    }

    public static void doClean(File dir,String... cmmand){
        try {
            ProcessBuilder builder = new ProcessBuilder(cmmand);
            builder.directory(dir);
            // With the error stream merged into standard output, the second reader below gets no
            // data and all lines reach the first reader.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            final InputStream is = process.getInputStream(); //获取输出流
            final InputStream es = process.getErrorStream(); //获取错误流

            // Reading on pool threads keeps this method from blocking; it returns without waiting
            // for the process to end.
            ThreadPoolUtils.execute2(new Runnable() {
                @Override
                public void run() {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    try {
                        // Each line gets a trailing marker that differs between the two readers,
                        // so their log lines can be told apart.
                        while ((line = reader.readLine()) != null) {
                            Log.d("AppTempFileManageUtils",line+"===============");
                        }
                        reader.close(); //关闭流
                    } catch (IOException e) {
                    }

                }
            });
            ThreadPoolUtils.execute2(new Runnable() {
                @Override
                public void run() {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(es));
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            Log.d("AppTempFileManageUtils",line+"----------------");
                        }
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses into directories and adds each file's length; a directory whose listing returns
     * null counts as 0. E.g. two files of 6000 and 5000 bytes give 11000, which is above the 10240
     * limit.
     */
    private static long getFileSpace(File dir) {
        long space = 0;
        if(dir != null){
           if(dir.isDirectory()){
               File[] files = dir.listFiles();
               if(files != null){
                   for (int i = 0; i < files.length; i++) {
                       space += getFileSpace(files[i]);
                   }
               }
           } else{
               Log.d("AppTempFileManageUtils",dir.getAbsolutePath()+"==========="+dir.length());
               space += dir.length();
           }
        }
        return space;
    }

    /**
     * Runs the given command, the program and then its arguments, with FARIO_FILE_PATH as the
     * working directory.
     */
    public static void doClean(String... command) {
        File dir = new File(Constant.system.FARIO_FILE_PATH);
        doClean(dir,command);
    }
}
