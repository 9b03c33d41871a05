/*
 * Tells whether the app's own process is in the foreground by finding its pid among the processes
 * ActivityManager reports.
 */
package com.calranor.orion.pushnotifications;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class OrionApplicationHelper
{
    /**
     * True when this process is shown to the user, i.e. its importance is FOREGROUND.
     */
    public static boolean isApplicationRunningInForeground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or process list gives false.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            // Only the entry with this process's pid decides; a lower importance such as VISIBLE
            // gives false.
            if (process.pid == Process.myPid())
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        // Reached when this pid is not in the list.
        return false;
    }
}
