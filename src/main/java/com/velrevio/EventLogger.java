/*
 * A shared instance that writes each event string at info level under the EventLogger tag.
 */
package com.velrevio;

import android.content.Context;
import android.util.Log;

public class EventLogger {
    private static final EventLogger instance = new EventLogger();

    public static EventLogger getInstance() {
        return instance;
    }

    public void log(Context context, String event) {
        Log.i("EventLogger", event);
    }
}
