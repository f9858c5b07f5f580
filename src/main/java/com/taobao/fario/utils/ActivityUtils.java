/*
 * Queries ActivityManager about the running app. One method reads the top activity of the most
 * recent task; the other reports whether this app's process is outside the foreground. Both fall
 * back to null or true when the context, the service or the returned lists are missing.
 */
package com.taobao.fario.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityUtils {
    public static ComponentName getTopActivityCompomentName(Context context) {

        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Asks for at most one task, the most recent, and returns its topActivity.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if ((taskInfo != null) && (taskInfo.size() > 0)) {
                    return taskInfo.get(0).topActivity;
                }
            }
        }
        return null;
    }

    public static boolean isAppRunningBackground(Context context) {
        if (context != null) {
            String packageName = context.getPackageName();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                if (appProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        // 只有本应用进程处于前台时才视为不在后台
                        if (appProcess.processName.equals(packageName)
                                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            return false;
                        }
                    }
                }
            }
        }
        // Also reached with a null context or no process list, so missing information counts as
        // being in the background.
        return true;
    }

}
