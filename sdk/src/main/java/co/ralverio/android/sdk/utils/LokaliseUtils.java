/*
 * Reports two process names for the app: the one ActivityManager lists for the current pid, and
 * the default process name from the app's ApplicationInfo.
 */
package co.ralverio.android.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class LokaliseUtils {

    /**
     * The name of the running process whose pid is this one, or null when it isn't listed.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager and a null process list both reach the null return below
        // instead of throwing.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    public static String getMainProcessName(Context context) {
        // This is the application's process name from the manifest, which defaults to the package
        // name, so it is the same whichever process calls it.
        return context.getApplicationInfo().processName;
    }
}
