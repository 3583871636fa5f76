/*
 * Runs a PageExtractor on its own worker thread. Each link it finds arrives in onItemFound on that
 * thread, where it is typed and filtered, and the resulting MediaItem is posted to the callback on
 * the main thread. onFinished is posted after extract returns or throws a RuntimeException, so it
 * comes after every item this thread posted. cancel sets a volatile flag, checked both on the
 * worker and in each posted runnable, and detaches the listener. setInterestingTypes and
 * setUriFilter are meant to be called before start, because the worker reads those fields without
 * synchronization.
 */
package com.velrevio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Listens to a PageExtractor on a worker thread and turns what it finds into MediaItems. The
 * callback gets every item and then onFinished on the main thread.
 */
public class MediaExtractor implements PageExtractor.ExtractListener {
    /**
     * Extensions are compared after lower-casing, so the entries are listed in lower case.
     */
    private static final Set<String> videoExtensions = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "webm", "mkv", "mov", "avi", "flv", "3gp", "wmv", "mpg", "mpeg"));
    private static final Set<String> imageExtensions = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp"));

    private final PageExtractor pageExtractor;
    private final Callback callback;
    /**
     * Posting through a handler on the main looper is what moves each callback off the worker
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Set<Integer> interestingTypes;
    private UriFilter uriFilter;
    /**
     * Volatile because cancelled is written on the main thread and error on the worker, and the
     * other thread reads each of them.
     */
    private volatile boolean cancelled;
    private volatile Exception error;

    public MediaExtractor(PageExtractor pageExtractor, Callback callback) {
        this.pageExtractor = pageExtractor;
        this.callback = callback;
    }

    /**
     * An empty or null set lets every type through.
     */
    public void setInterestingTypes(Set<Integer> interestingTypes) {
        this.interestingTypes = interestingTypes;
    }

    public void setUriFilter(UriFilter uriFilter) {
        this.uriFilter = uriFilter;
    }

    /**
     * Parses the page on a worker thread. onFinished follows on the main thread, also when the
     * extraction fails or is cancelled.
     */
    public void start() {
        // The listener is set before the thread starts, so the first item found already has a
        // listener.
        pageExtractor.setListener(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pageExtractor.extract();
                } catch (RuntimeException e) {
                    // The error is kept for getAuxText, and onFinished is still posted below.
                    error = e;
                }
                // Posted after all the item runnables from this thread, so the main queue runs
                // them first and onFinished comes last.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished();
                    }
                });
            }
        }, "MediaExtractor").start();
    }

    /**
     * Stops the page scan. Items that have not reached the callback yet are dropped.
     */
    public void cancel() {
        cancelled = true;
        // Clearing the listener, together with the flag checked in onItemFound and in each posted
        // runnable, keeps further items from reaching the callback.
        pageExtractor.setListener(null);
    }

    /**
     * @return the message of the error that stopped the extraction, or null
     */
    public String getAuxText(Context context) {
        // Read once into a local, so the null check and getMessage see the same value.
        Exception e = error;
        return e == null ? null : e.getMessage();
    }

    @Override
    public void onItemFound(int type, Uri uri, String title, Map<String, ?> meta) {
        // Type 0 ends the page and carries no item.
        if (type == 0 || cancelled) return;
        // Page types 2 and 5 map straight to image (3) and video (1). Any other type is decided by
        // the file extension, so a link ending in doc.PDF gives 2.
        int itemType;
        if (type == 2) {
            itemType = 3;
        } else if (type == 5) {
            itemType = 1;
        } else {
            itemType = fileTypeOf(uri);
        }
        // Links with no known extension are dropped.
        if (itemType == -1) return;
        // Example: with the set {3}, a video (type 1) returns here.
        if (interestingTypes != null && !interestingTypes.isEmpty() && !interestingTypes.contains(itemType)) return;
        if (uriFilter != null && !uriFilter.accept(uri)) return;

        final MediaItem item = new MediaItem();
        item.setType(itemType);
        item.setUri(uri);
        item.setTitle(title);
        // Every item records the uri of the page being parsed as its source.
        item.setSourceUri(pageExtractor.getUri());
        if (itemType == 3) {
            // Only images get a blocking HEAD request, and it runs on this worker thread, so a
            // slow server delays every item found after it.
            item.setSize(contentLengthOf(uri));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again here because cancel may run after the post but before this
                // runnable runs on the main thread.
                if (!cancelled) callback.onItemFound(item);
            }
        });
    }

    /**
     * Types a uri by the extension of its last path segment: 1 for a video, 2 for a PDF, 3 for an
     * image and -1 for anything else.
     */
    static int fileTypeOf(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0) return -1;
        // Only the text after the last dot counts, and it is lower-cased, so a.tar.MP4 gives mp4
        // and then type 1.
        String ext = name.substring(dot + 1).toLowerCase();
        if ("pdf".equals(ext)) return 2;
        if (videoExtensions.contains(ext)) return 1;
        if (imageExtensions.contains(ext)) return 3;
        return -1;
    }

    /**
     * The Content-Length of a HEAD request, or -1 when the request fails or gives none.
     */
    private static long contentLengthOf(Uri uri) {
        try {
            URLConnection connection = new URL(uri.toString()).openConnection();
            // A uri that does not open an HttpURLConnection, such as a file: uri, gives -1 without
            // any request.
            if (!(connection instanceof HttpURLConnection)) return -1;
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setRequestMethod("HEAD");
            // Each timeout is 10 seconds, so one image can hold up the worker for about 20
            // seconds.
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            try {
                // Any status other than 200 gives -1. getContentLengthLong itself gives -1 when
                // the header is missing.
                return http.getResponseCode() == HttpURLConnection.HTTP_OK ? http.getContentLengthLong() : -1;
            } finally {
                // Disconnects whether or not the length was read.
                http.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException, so it gives -1 too.
            return -1;
        }
    }

    /**
     * Both methods are called on the main thread.
     */
    public interface Callback {
        void onItemFound(MediaItem item);

        void onFinished();
    }

    /**
     * Applied after the type filter; a false return drops the link.
     */
    public interface UriFilter {
        boolean accept(Uri uri);
    }

    public interface Creator {
        ItemExtractor doCreate(Context context, MediaItem item);
    }

    /**
     * An item whose extractor is made later by its Creator.
     */
    public static class DeferredItem extends MediaItem {
        /**
         * Makes this item's ItemExtractor when it is needed.
         */
        private final Creator creator;

        public DeferredItem(Creator creator) {
            this.creator = creator;
        }
    }
}
