/*
 * Sorts found media items into titled groups by type code for the links screen. TypedItemCollector
 * puts type 1 into videos, 2 into pdfs and 3 into images, drops other types and, given a
 * KeyProvider, drops items whose key was already seen. CurrentMovieCollector also splits handled
 * videos: the one whose key matches the current page goes into videos, titled as the current
 * movie, and the others into related videos. getGroups wraps the live lists in a fixed order.
 */
package com.velrevio;

import android.content.Context;
import android.net.Uri;

import com.app.core.res.R;
import com.util.android.handler.HandlerRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface ResultCollector {

    /**
     * A null key means the item is never treated as a duplicate.
     */
    interface KeyProvider {
        String keyOf(MediaItem item);
    }

    interface ItemGroup {
        int getType();
        int getTitleRes();
        List<MediaItem> getItems();
    }

    /**
     * Keeps the given list itself, so later adds to that list show up in the group.
     */
    public class SimpleItemGroup implements ItemGroup {
        private int titleRes;
        private List<MediaItem> items;
        private int type;

        public SimpleItemGroup(int fileTypeValue, int titleRes, List<MediaItem> items) {
            this.type = fileTypeValue;
            this.titleRes = titleRes;
            this.items = items;
        }

        public int getType() {
            return type;
        }

        public int getTitleRes() {
            return titleRes;
        }

        @Override
        public List<MediaItem> getItems() {
            return items;
        }
    }

    void add(MediaItem item);

    ItemGroup[] getGroups();

    public class TypedItemCollector implements ResultCollector {
        protected final ArrayList<MediaItem> videos = new ArrayList<>();
        protected final ArrayList<MediaItem> images = new ArrayList<>();
        protected final ArrayList<MediaItem> pdfs = new ArrayList<>();
        private Set<String> seenKeys;
        protected KeyProvider keyProvider;

        public TypedItemCollector() {
        }

        public TypedItemCollector(KeyProvider keyProvider) {
            this.keyProvider = keyProvider;
        }

        /**
         * @return true if acceptable; false if duplicated, should drop the item
         */
        protected boolean acceptUnique(MediaItem item) {
            // The first item with a key wins; for keys "x", "y", "x" the third item is dropped,
            // while items with a null key always pass.
            if (keyProvider == null) return true;
            String key = keyProvider.keyOf(item);
            if (key == null) return true;

            if (seenKeys == null) seenKeys = new HashSet<>();
            if (seenKeys.contains(key)) return false;
            seenKeys.add(key);
            return true;
        }

        @Override
        public ItemGroup[] getGroups() {
            return new ItemGroup[] {
                    new SimpleItemGroup(1, R.string.videos, videos),
                    new SimpleItemGroup(3, R.string.images, images),
                    new SimpleItemGroup(2, R.string.pdfs, pdfs)
            };
        }

        public void add(MediaItem item) {
            switch (item.getType()) {
                case 2:
                    if (acceptUnique(item)) pdfs.add(item);
                    break;
                case 1:
                    if (acceptUnique(item)) videos.add(item);
                    break;
                case 3:
                    long fileSize = item.getSize();
                    // Unknown size (negative) is kept; otherwise the size must be at least 10 *
                    // 1024, so 10239 is dropped and 10240 kept.
                    if (fileSize < 0 || fileSize >= 10 * 1024) {
                        if (acceptUnique(item)) images.add(item);
                    }
                    break;
            }
        }
    }

    public class CurrentMovieCollector extends TypedItemCollector {
        private HandlerRegistry.Handler handler;
        private MediaItem currentItem;
        private Context context;
        private String currentMovieKey;
        private boolean loaded;

        private CurrentMovieCollector() {
        }

        public static CurrentMovieCollector create(Context context, Uri currentUri, String currentMovieKey,
                HandlerRegistry.Handler handler, KeyProvider keyProvider) {
            // Without a page key there is no current item; otherwise a deferred type 1 item for
            // the page uri is made, whose ItemExtractor the Creator builds later.
            MediaExtractor.DeferredItem currentItem = currentMovieKey == null ? null : new MediaExtractor.DeferredItem(
                    new MediaExtractor.Creator() {
                        @Override
                        public ItemExtractor doCreate(Context context, MediaItem item) {
                            return new ItemExtractor(context, item);
                        }
                    });
            if (currentItem != null) {
                currentItem.setType(1);
                currentItem.setUri(currentUri);
            }
            return new CurrentMovieCollector(context, currentItem, handler, keyProvider);
        }

        public CurrentMovieCollector(
                Context context, MediaItem currentItem,
                HandlerRegistry.Handler handler, KeyProvider keyProvider) {
            super(keyProvider);
            this.context = context;
            this.handler = handler;
            this.currentItem = currentItem;
            // The stored key comes from keyProvider applied to the current item, not from create's
            // key argument.
            this.currentMovieKey = keyProvider == null || currentItem == null
                    ? null
                            : keyProvider.keyOf(currentItem);
        }

        // EXPOSE
        @Override
        public ItemGroup[] getGroups() {
            ensureLoaded();
            // Both video groups use type 1, so filtering out videos removes both.
            return new ItemGroup[] {
                    new SimpleItemGroup(1, R.string.videos, this.videos),
                    new SimpleItemGroup(1, R.string.videos_related, this.relatedVideos),
                    new SimpleItemGroup(3, R.string.images, this.images),
                    new SimpleItemGroup(2, R.string.pdfs, this.pdfs)
            };
        }

        // IMPLEMENTATION
        protected final ArrayList<MediaItem> relatedVideos = new ArrayList<>();

        @Override
        public void add(MediaItem item) {
            // Non-videos, and all videos when there is no page key, use the base rules. A video
            // with a null uri, a uri the handler cannot take, or a null key is dropped entirely.
            if (item.getType() != 1) {
                super.add(item);
            } else {
                if (currentMovieKey == null) {
                    super.add(item);
                } else {
                    Uri uri = item.getUri();
                    if (uri != null) {
                        if (handler.canHandle(uri)) {
                            String key = keyProvider.keyOf(item);
                            if (key != null) {
                                if (currentMovieKey.equals(key)) {
                                    addCurrentMovie(item);
                                } else {
                                    if (acceptUnique(item)) {
                                        relatedVideos.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        private void addCurrentMovie(MediaItem item) {

            // The item is wrapped in a TitledItem with the current-movie title before the
            // duplicate check.
            item = new TitledItem(item).withTitle(context
                    .getString(R.string.current_movie));

            if (acceptUnique(item)) {
                // keep it in the first section
                videos.add(item);
            }
        }

        private void ensureLoaded() {
            synchronized (this) {
                // The lock and the loaded flag make this run only once; the deferred page item is
                // added only when videos is still empty.
                if (!loaded) {
                    loaded = true;
                    if (videos.size() == 0 && currentItem != null) {
                        addCurrentMovie(currentItem);
                    }
                }
            }
        }
    }

}
