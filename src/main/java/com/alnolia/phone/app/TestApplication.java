/*
 * Minimal host Application that runs the player through KankanPlayerSDK, initializing it on create
 * and releasing it before the framework's own terminate handling.
 */
package com.alnolia.phone.app;

import android.app.Application;

public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        KankanPlayerSDK.getInstance().init(this);
    }

    @Override
    public void onTerminate() {
        KankanPlayerSDK.getInstance().release();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
