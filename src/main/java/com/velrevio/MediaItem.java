/*
 * A mutable bean for one found item, filled through its setters as MediaExtractor types it. The
 * copy constructor copies every field, and the copy shares the same immutable Uri objects.
 */
package com.velrevio;

import android.net.Uri;

/**
 * An item found on a page. Type 1 is a video, 2 a PDF and 3 an image. The size is in bytes, -1
 * when it is not known. The source uri is the page the item was found on.
 */
public class MediaItem {
    private int type;
    private Uri uri;
    private String title;
    /**
     * Starts at -1, so an item whose size was never looked up, such as any item that is not an
     * image, reads as unknown.
     */
    private long size = -1;
    private Uri sourceUri;

    public MediaItem() {
    }

    /**
     * A copy of the given item.
     */
    public MediaItem(MediaItem item) {
        // Copies every field, so a subclass such as TitledItem starts out identical to its source.
        this.type = item.type;
        this.uri = item.uri;
        this.title = item.title;
        this.size = item.size;
        this.sourceUri = item.sourceUri;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }
}
