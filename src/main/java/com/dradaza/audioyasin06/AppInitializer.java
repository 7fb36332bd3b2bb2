/*
 * Lazily made single instance; getInstance is synchronized, so concurrent first calls still create
 * only one.
 */
package com.dradaza.audioyasin06;

/**
 * Start-up work, made once when the application is created.
 */
public final class AppInitializer {
    private static AppInitializer instance;

    private AppInitializer() {
    }

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }
}
