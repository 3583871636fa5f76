/*
 * Checks what PageExtractor.extract() reports for one page: each element's type, its URI resolved
 * against the page URI, and its title, followed by a closing call.
 */
package com.velrevio;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageExtractorTest {

    @Test
    public void reportsLinksAndMediaThenEnd() {
        String html = "<a href='../doc.pdf'> The doc </a>"
                + "<img src='a.png' title='Title' alt='Alt'><img src='/b.png' alt='Alt only'>"
                + "<iframe src='http://other/f.html'></iframe><embed src='e.swf'>"
                + "<video src='v.mp4'></video><script src='s.js'></script>";
        PageExtractor extractor = new PageExtractor(html, Uri.parse("http://host/dir/page.html"));
        final List<String> found = new ArrayList<>();
        extractor.setListener(new PageExtractor.ExtractListener() {
            @Override
            public void onItemFound(int type, Uri uri, String title, java.util.Map<String, ?> meta) {
                found.add(type + " " + uri + " " + title);
            }
        });
        extractor.extract();
        // "../doc.pdf" resolves from /dir/ to /doc.pdf, and link text is trimmed. An image's title
        // wins over its alt. Iframe, embed and video report an empty title, the script yields
        // nothing, and the end is signalled with type 0 and null URI and title.
        assertEquals(Arrays.asList(
                "1 http://host/doc.pdf The doc",
                "2 http://host/dir/a.png Title",
                "2 http://host/b.png Alt only",
                "3 http://other/f.html ",
                "4 http://host/dir/e.swf ",
                "5 http://host/dir/v.mp4 ",
                "0 null null"), found);
    }
}
