/*
 * At process start, registers the http handler and gives AppSettings its context before any
 * activity can read a setting. Also owns the one FeatureExecutor.
 */
package com.velrevio;

import android.app.Application;

import com.util.android.handler.HandlerRegistry;

public class MainApplication extends Application {
    private final FeatureExecutor featureExecutor = new FeatureExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerRegistry.getInstance().register(new HttpHandler());
        AppSettings.getInstance().setContext(this);
    }

    public FeatureExecutor getFeatureExecutor() {
        return featureExecutor;
    }
}
