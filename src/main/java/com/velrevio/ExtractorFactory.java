/*
 * A shared factory that builds a MediaExtractor listening to the given PageExtractor and reporting
 * to the given callback.
 */
package com.velrevio;

public class ExtractorFactory {
    private static final ExtractorFactory instance = new ExtractorFactory();

    public static ExtractorFactory getInstance() {
        return instance;
    }

    public MediaExtractor create(PageExtractor pageExtractor, MediaExtractor.Callback callback) {
        return new MediaExtractor(pageExtractor, callback);
    }
}
