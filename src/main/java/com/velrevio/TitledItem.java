/*
 * Copies an item and lets its title be replaced. withTitle returns the same object, so calls can
 * be chained.
 */
package com.velrevio;

/**
 * A copy of an item that is shown under another title.
 */
public class TitledItem extends MediaItem {

    public TitledItem(MediaItem item) {
        super(item);
    }

    public TitledItem withTitle(String title) {
        setTitle(title);
        return this;
    }
}
