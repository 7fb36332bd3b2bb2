/*
 * One AppServices, made when Holder is first loaded; class initialization makes this thread-safe
 * without locking.
 */
package com.dradaza.audioyasin06;

/**
 * The app's shared services, one instance made on first use.
 */
public final class AppServices {

    static final class Holder {
        static final AppServices INSTANCE = new AppServices();
    }

    private AppServices() {
    }
}
