/*
 * Binds one media item to the context it is worked on in; both are set at construction.
 */
package com.velrevio;

import android.content.Context;

/**
 * Works on one item in a context. It only keeps the two.
 */
public class ItemExtractor {
    private Context context;
    private MediaItem item;

    public ItemExtractor(Context context, MediaItem item) {
        this.context = context;
        this.item = item;
    }
}
