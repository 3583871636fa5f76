/*
 * Static hooks that write a debug log line with the activity's simple class name when it resumes
 * or pauses.
 */
package com.app.links.tracking;

import android.app.Activity;
import android.util.Log;

public class ActivityTracker {
    public static void onResume(Activity activity) {
        Log.d("ActivityTracker", "resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d("ActivityTracker", "pause " + activity.getClass().getSimpleName());
    }
}
