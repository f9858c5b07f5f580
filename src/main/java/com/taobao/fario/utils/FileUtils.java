/*
 * Reads and writes files, mostly under the directory given by Constant.system.FARIO_FILE_PATH. The
 * writers create missing parent directories before opening the file. getRealFile resolves a name
 * against that directory for addToSdCard and for callers, and checkFarioDir prepares the directory
 * itself.
 */
package com.taobao.fario.utils;

import com.taobao.fario.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    
    /**
     * Overwrites desFile with bs. Write errors propagate to the caller, while an error on close is
     * ignored.
     */
    public static void saveFileToSdCard(File desFile, byte[] bs) throws IOException {
        FileOutputStream fos = null;
        try {
            File parent = desFile.getParentFile();
            if(null != parent && !parent.exists()) {
                parent.mkdirs();
            }
            fos = new FileOutputStream(desFile);
            fos.write(bs);
            fos.flush();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Appends content to the named file under the cache directory, creating the file if needed.
     * Any IOException is swallowed, so the caller cannot tell whether the write happened.
     */
    public static void addToSdCard(String fileName, final String content) {
        FileWriter fw = null;
        try {
          final File realfile = getRealFile(fileName);
          final File parent = getRealFile(fileName).getParentFile();

          if(null != parent && !parent.exists()) {
              parent.mkdirs();
          }
          fw = new FileWriter(realfile, true);
          fw.write(content);
      } catch (IOException e) {
          
      } finally {
          if(null != fw) {
              try {
                  fw.close();
              } catch (Exception e2) {
                  
              }
          }
      }
    }
    
    /**
     * Returns null when the file does not exist. Lines are joined with their line breaks dropped,
     * so a file holding "a" and "b" on two lines yields "ab". Closing the reader also closes the
     * underlying stream.
     */
    public static String readFileToString(File file, String encoding) throws IOException {
        BufferedReader br = null;
        if(file.exists()) {
            final StringBuilder results =new StringBuilder(1024);
            try {
                final InputStream fis = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fis, encoding));
                for (;;) {
                    final String s = br.readLine();
                    if (s == null) {
                        break;
                    }
                    
                    results.append(s);
                }
                return results.toString();
            } finally {
                if(null != br) {
                    br.close();
                }        
            }
        }
        return null;
    }
    
    private static String getFarioCacheDir() {
        return Constant.system.FARIO_FILE_PATH;
    }
    
    public static File getRealFile(String name) {
        return new File(getFarioCacheDir(), name);
    }
    
    /**
     * Creates the cache directory if needed and a .nomedia entry inside it, made as a directory;
     * any Throwable, including a failed mkdirs, is ignored.
     */
    public static void checkFarioDir() {
        try {
            String desDir = getFarioCacheDir();
            final File des = new File(desDir);
            if(des.exists() && des.isDirectory()) {
                
            } else {
                des.mkdirs();
            }
            final String noMediaTag = ".nomedia";
            final File f = new File(des, noMediaTag);
            if(!f.exists() || !f.isDirectory()) {
                f.mkdir();
            }
        } catch(Throwable e) {
            
        }
    }
}
