/*
 * Parses page html with jsoup and reports each link and media element to an ExtractListener as a
 * type code, an absolute uri, a trimmed title and an attribute map. extract does nothing without a
 * listener. It resolves every href, then every src, against the page uri, and then makes one final
 * call with type 0 and null values. The parsed document is held only while extract runs.
 */
package com.velrevio;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.utils.URIUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PageExtractor {
    private Uri uri;
    private URI baseUri;
    private Document document;
    private ExtractListener listener;
    private String html;

    private PageExtractor() {
        this(null, null);
    }

    public PageExtractor(String html, Uri uri) {
        this.html = html;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setListener(ExtractListener listener) {
        this.listener = listener;
    }

    public void extract() {
        if (listener != null) {
            try {
                // If the page uri cannot be parsed, baseUri keeps its earlier value.
                baseUri = new URI(uri.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            document = Jsoup.parse(html);
            collectLinks();
            collectMedia();
            document = null;
            
            if (listener != null) {
                // Sent once after both passes, so listeners must accept a null uri, title and
                // meta.
                listener.onItemFound(0, null, null, null);
            }
        }
    }

    /**
     * Resolve a Uri that is read from a web page.
     * @return null on error.
     */
    private Uri resolveUri(String uriStr) {
        Uri resolvedUri = null;
        if (uriStr != null) {
            URI resolved = null;
            try {
                // Relative references resolve against the page uri; one the resolver rejects gives
                // null, and the element is skipped.
                resolved = URIUtils.resolve(baseUri, uriStr);
            } catch (IllegalArgumentException e) {}
            if (resolved != null) resolvedUri = Uri.parse(resolved.toString());
        }
        return resolvedUri;
    }

    protected void collectLinks() {
        // Anchors report type 1, with their visible text as the title.
        for (Iterator<Element> iterator = document.select("a[href]").iterator(); iterator.hasNext();) {
            Element ele = iterator.next();
            String title = ele.text();
            String href = ele.attr("href");
            Uri uri = resolveUri(href);
            if (uri != null && listener != null) {
                listener.onItemFound(1, uri, title.trim(), wrapAttributes(ele.attributes()));
            }
        }
    }

    protected void collectMedia() {
        for (Iterator<Element> iterator = document.select("[src]").iterator(); iterator.hasNext();) {
            Element ele = iterator.next();
            if (listener == null) break;
            int mediaType = mediaTypeOf(ele);
            if (mediaType != -1) {
                String src = ele.attr("src");
                String title = ele.attr("title");
                // An empty title attribute falls back to alt.
                if (title.isEmpty()) {
                    title = ele.attr("alt");
                }
                Uri uri = resolveUri(src);
                if (uri != null) {
                    listener.onItemFound(mediaType, uri, title.trim(), wrapAttributes(ele.attributes()));
                }
            }
        }
    }

    /**
     * The map holds the element's jsoup attributes under the key "attributes".
     */
    private Map<String, ?> wrapAttributes(Attributes attributes) {
        Map<String, Object> map = new HashMap<>();
        map.put("attributes", attributes);
        return map;
    }

    /**
     * Tags map to codes: img 2, iframe 3, embed 4, video 5; any other tag gives -1 and is skipped.
     */
    protected int mediaTypeOf(Element ele) {
        String tag = ele.tagName();
        int type = -1;
        if ("img".equals(tag)) {
            type = 2;
        } else if ("iframe".equals(tag)) {
            type = 3;
        } else if ("embed".equals(tag)) {
            type = 4;
        } else if ("video".equals(tag)) {
            type = 5;
        }
        return type;
    }

    public interface ExtractListener {
        void onItemFound(int type, Uri uri, String title, Map<String, ?> meta);
    }

}
