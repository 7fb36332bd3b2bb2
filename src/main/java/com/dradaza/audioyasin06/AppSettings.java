/*
 * One AppSettings, created when Holder first loads, thread-safe through class initialization.
 */
package com.dradaza.audioyasin06;

/**
 * The app's settings, one instance made on first use.
 */
public final class AppSettings {

    static final class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }

    private AppSettings() {
    }
}
