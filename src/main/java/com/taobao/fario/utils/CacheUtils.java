/*
 * Keeps named in-memory LruMap regions in one static map, clears them all on low memory, and
 * deletes the app's file path when external storage runs short. getCacheRegion returns an existing
 * region by name or creates one; removeCacheIfNecessary checks free space and, below 500 MB, calls
 * delete on FARIO_FILE_PATH and clears every region.
 */
package com.taobao.fario.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.taobao.fario.Constant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CacheUtils {
    /**
     * Maps each region name to its LruMap for the life of the process.
     */
    private static final HashMap<String, LruMap<?, ?>> allRegins = new HashMap<String, LruMap<?, ?>>();

    @SuppressWarnings("unchecked")
    public static <K, V> LruMap<K, V> getCacheRegion(String cacheName, int maxCacheSize) {
        LruMap<K, V> map;
        // A later call with the same name returns the first map and ignores the new maxCacheSize;
        // the unchecked cast relies on callers using the same key and value types for each name.
        if (allRegins.containsKey(cacheName)) {
            map = (LruMap<K, V>) allRegins.get(cacheName);
        } else {
            // The first argument is half the limit, e.g. 32 passes 16.
            map = new LruMap<K, V>(maxCacheSize / 2, 0.75f, true, maxCacheSize);
            allRegins.put(cacheName, map);
        }
        return map;
    }

    public static void onLowMemory() {
        Set<Map.Entry<String, LruMap<?, ?>>> entrySet = allRegins.entrySet();
        for (Map.Entry<String, LruMap<?, ?>> entry : entrySet) {
            entry.getValue().onLowMemory();
            Log.w(CacheUtils.class.getSimpleName(), "memory low, cache " + entry.getKey()
                    + " being clear");
        }
    }

    private static void removeAllCache() {
        String farioFilePath = Constant.system.FARIO_FILE_PATH;
        try {
            File file = new File(farioFilePath);
            // Errors here are swallowed, so the memory clearing below still runs.
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
            // ignore
        }
        try {
            onLowMemory();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Returns free external space in megabytes, or 0 when storage is neither mounted nor shared;
     * e.g. 131072 free blocks of 4096 bytes give 512.
     */
    private static double getFreeSize() {
        double results = 0;
        double blockSize = 0;
        double availableBlocks = 0;
        String sta = Environment.getExternalStorageState();
        if (sta.equals(Environment.MEDIA_MOUNTED) || sta.equals(Environment.MEDIA_SHARED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getFreeBlocks();
            results = availableBlocks * blockSize / (1024 * 1024);
        }
        return results;
    }

    public static void removeCacheIfNecessary() {
        try {
            double freeSize = getFreeSize();
            // Anything under 500 MB, including the 0 returned when no storage is available,
            // triggers removeAllCache; any error is swallowed.
            if (freeSize < 500) {
                removeAllCache();
            }
        } catch (Throwable e) {
            // ignore
        }
    }

}
