/*
 * Runs the given action at once on the calling thread, whatever activity and items are passed.
 */
package com.velrevio;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Runs a feature's action for the items it acts on.
 */
public class FeatureExecutor {
    public void execute(Activity activity, ArrayList<MediaItem> items, Runnable action) {
        action.run();
    }
}
