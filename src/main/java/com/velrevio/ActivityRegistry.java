/*
 * Keeps one process-wide set of activities, added by register and removed by unregister. of
 * ignores its context and always returns the same instance.
 */
package com.velrevio;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The activities of the app that are started.
 */
public class ActivityRegistry {
    private static final ActivityRegistry instance = new ActivityRegistry();
    /**
     * The HashSet holds each activity once, so a second register of the same activity adds
     * nothing.
     */
    private final Set<Activity> activities = new HashSet<>();

    public static ActivityRegistry of(Context context) {
        return instance;
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }
}
