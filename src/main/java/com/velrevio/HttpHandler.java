/*
 * A handler for http and https uris, matched by scheme without regard to case. keyOf gives a key
 * only for uris that name a video file.
 */
package com.velrevio;

import android.net.Uri;

import com.util.android.handler.KeyedHandler;

/**
 * Handles http and https uris. A uri that names a video file is keyed by itself without its
 * fragment; other uris have no key.
 */
public class HttpHandler implements KeyedHandler {
    @Override
    public boolean canHandle(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public String keyOf(Uri uri) {
        if (MediaExtractor.fileTypeOf(uri) != 1) return null;
        // Dropping the fragment gives clip.mp4 and clip.mp4#t=5 the same key, so they count as one
        // item.
        return uri.buildUpon().fragment(null).build().toString();
    }
}
