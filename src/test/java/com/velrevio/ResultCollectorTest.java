/*
 * Feeds hand-built MediaItems into TypedItemCollector and checks how many items land in each
 * group. It covers which types and image sizes are kept, and how a KeyProvider removes repeats
 * across all groups.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResultCollectorTest {

    private static MediaItem item(int type, String uri, long size) {
        MediaItem item = new MediaItem();
        item.setType(type);
        item.setUri(Uri.parse(uri));
        item.setSize(size);
        return item;
    }

    /**
     * Returns the item count of each group in getGroups() order, so the assertions compare
     * "[videos, images, PDFs]".
     */
    private static int[] sizes(ResultCollector collector) {
        ResultCollector.ItemGroup[] groups = collector.getGroups();
        int[] sizes = new int[groups.length];
        for (int i = 0; i < groups.length; ++i) sizes[i] = groups[i].getItems().size();
        return sizes;
    }

    @Test
    public void typedCollectorDropsUnknownTypesAndSmallImages() {
        ResultCollector collector = new ResultCollector.TypedItemCollector();
        collector.add(item(4, "http://h/x", -1));
        // 10239 bytes is dropped while 10240 on the next line is kept, so images need at least
        // 10240 bytes. An unknown size of -1 is kept, giving the image group 2 items.
        collector.add(item(3, "http://h/small.png", 10239));
        collector.add(item(3, "http://h/large.png", 10240));
        collector.add(item(3, "http://h/unknown.png", -1));
        collector.add(item(1, "http://h/v.mp4", -1));
        collector.add(item(2, "http://h/d.pdf", -1));
        // Videos, images, PDFs
        assertEquals("[1, 2, 1]", Arrays.toString(sizes(collector)));
    }

    @Test
    public void oneKeySetDropsRepeatsAcrossGroups() {
        ResultCollector collector = new ResultCollector.TypedItemCollector(new ResultCollector.KeyProvider() {
            @Override
            public String keyOf(MediaItem item) {
                String path = item.getUri().getPath();
                return path.startsWith("/nokey") ? null : path;
            }
        });
        collector.add(item(1, "http://h/same", -1));
        collector.add(item(2, "http://other/same", -1));
        collector.add(item(2, "http://h/nokey", -1));
        collector.add(item(2, "http://h/nokey", -1));
        assertEquals("[1, 0, 2]", Arrays.toString(sizes(collector)));
    }
}
