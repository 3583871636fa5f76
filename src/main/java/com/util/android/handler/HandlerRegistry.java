/*
 * Keeps one process-wide list of uri handlers in registration order. findHandler asks each handler
 * in turn and returns the first that accepts, so an earlier registration wins when several match.
 */
package com.util.android.handler;

import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handlers the app knows, in the order they were registered.
 */
public class HandlerRegistry {
    private static final HandlerRegistry instance = new HandlerRegistry();
    /**
     * The copy-on-write list lets register run while another thread iterates in findHandler,
     * without a ConcurrentModificationException.
     */
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public interface Handler {
        boolean canHandle(Uri uri);
    }

    public static HandlerRegistry getInstance() {
        return instance;
    }

    public void register(Handler handler) {
        handlers.add(handler);
    }

    /**
     * @return the first registered handler that can handle the uri, or null
     */
    public Handler findHandler(Uri uri) {
        for (Handler handler : handlers) {
            if (handler.canHandle(uri)) return handler;
        }
        return null;
    }

    public boolean canHandle(Uri uri) {
        return findHandler(uri) != null;
    }
}
