/*
 * A single shared instance that writes each reported life cycle event to the debug log, as the
 * activity's simple class name followed by the event number.
 */
package com.velrevio;

import android.app.Activity;
import android.util.Log;

/**
 * Logs the life cycle events that activities report.
 */
public class ActivityMonitor {
    private static final ActivityMonitor instance = new ActivityMonitor();

    public static ActivityMonitor getInstance() {
        return instance;
    }

    public void report(Activity activity, int event) {
        Log.d("ActivityMonitor", activity.getClass().getSimpleName() + " event " + event);
    }
}
