package com.dradaza.audioyasin06;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

/**
 * Application entry point that keeps shared resources and initializes singletons.
 */
public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    private a squareInstance;

    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded at startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        squareInstance = a.a;

        // Kept static for code without a Context; they are unset until onCreate has run.
        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so that they are initialized at startup
        AppServices services = AppServices.Holder.INSTANCE;

        AppInitializer.getInstance();

        AppSettings settings = AppSettings.Holder.INSTANCE;
    }
}
