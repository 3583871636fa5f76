package com.util.android.handler;

import android.net.Uri;

/**
 * A handler that names the item behind a uri by a key. Uris with the same key are the same item.
 */
public interface KeyedHandler extends HandlerRegistry.Handler {
    /**
     * @return the key, or null when the uri names no item
     */
    String keyOf(Uri uri);
}
