/*
 * Tests the extractor that ExtractorFactory builds over a PageExtractor. Each callback is recorded
 * into the shared found list as "type lastPathSegment size", and onFinished sets the finished
 * flag. Every test follows the same order: build the extractor, configure any filters, call
 * start(), poll with awaitFinished(), then compare the recorded strings. Items must never arrive
 * after onFinished.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaExtractorTest {
    /**
     * JUnit 4 creates a fresh test instance for each test method, so this list and the finished
     * flag start empty and false in every test.
     */
    private final List<String> found = new ArrayList<>();
    private boolean finished;

    private MediaExtractor extractor(String html, String pageUri) {
        return ExtractorFactory.getInstance().create(new PageExtractor(html, Uri.parse(pageUri)),
                new MediaExtractor.Callback() {
                    @Override
                    public void onItemFound(MediaItem item) {
                        // Fails the test if an item is reported after onFinished has already been
                        // called.
                        assertTrue(!finished);
                        found.add(item.getType() + " " + item.getUri().getLastPathSegment() + " " + item.getSize());
                    }

                    @Override
                    public void onFinished() {
                        finished = true;
                    }
                });
    }

    private void awaitFinished() throws InterruptedException {
        // Allows up to 500 rounds of 20 ms, about 10 seconds in total. Each round runs
        // LinksActivityRun.idle() so that pending callbacks can be delivered, and the assertion
        // below fails if onFinished never came.
        for (int i = 0; i < 500 && !finished; ++i) {
            LinksActivityRun.idle();
            Thread.sleep(20);
        }
        assertTrue(finished);
    }

    @Test
    public void typesItemsAndSizesImagesByHeadRequest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the page URI
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only small.png (2000) and large.jpg (20000) report a length. Every other path gets 0
            // and is answered with 404, so its size stays -1.
            int length = path.equals("/small.png") ? 2000 : path.equals("/large.jpg") ? 20000 : 0;
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            // A length of -1 sends the headers with no response body, so only the Content-Length
            // header carries the size.
            exchange.sendResponseHeaders(length == 0 ? 404 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            String html = "<img src='small.png'><a href='large.jpg'>L</a><img src='missing.gif'>"
                    + "<video src='clip'></video><iframe src='v.webm'></iframe><embed src='d.PDF'>"
                    + "<a href='page.html'>P</a><a href='refused.pdf'>R</a>";
            MediaExtractor extractor = extractor(html, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // Rejects refused.pdf, which is why it is missing from the expected list even though
            // it is a PDF link.
            extractor.setUriFilter(new MediaExtractor.UriFilter() {
                @Override
                public boolean accept(Uri uri) {
                    return !uri.getPath().startsWith("/refused");
                }
            });
            extractor.start();
            awaitFinished();
            // Images are type 3, videos (including the extensionless clip and the iframe's v.webm)
            // type 1, and PDFs type 2, with the upper-case .PDF still matched. page.html yields no
            // item. The list also fixes the order: large.jpg before small.png before the 404'd
            // missing.gif.
            assertEquals(Arrays.asList("3 large.jpg 20000", "3 small.png 2000", "3 missing.gif -1",
                    "1 clip -1", "1 v.webm -1", "2 d.PDF -1"), found);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void interestingTypesFilterItems() throws Exception {
        MediaExtractor extractor = extractor("<a href='v.mp4'></a><a href='d.pdf'></a>", "about:blank");
        // Only type 2 is wanted, so the mp4 link is dropped and only the PDF reaches the callback.
        extractor.setInterestingTypes(new HashSet<>(Arrays.asList(2)));
        extractor.start();
        awaitFinished();
        assertEquals(Arrays.asList("2 d.pdf -1"), found);
    }

    @Test
    public void cancelDropsWaitingItemsAndStillFinishes() throws Exception {
        MediaExtractor extractor = extractor("<a href='v.mp4'></a>", "http://host/");
        extractor.start();
        // Cancelling right after start must suppress every item but still deliver onFinished.
        extractor.cancel();
        awaitFinished();
        assertEquals(0, found.size());
    }
}
