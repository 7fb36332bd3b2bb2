/*
 * Takes Android's part in starting services. Each class name maps to one ServiceController,
 * created and put through onCreate on first request. start hands an intent to that instance's
 * onStartCommand with a growing start id. run drains Robolectric's record of startService calls.
 * ScreenRig shares one host, so services it created early receive the starts the app makes later.
 */
package com.dradaza.audioyasin06;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for services the app starts: one instance per service class, created on
 * its first start, each start handed to it.
 */
final class ServiceHost implements Runnable {
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> controller(String className) {
        // computeIfAbsent returns the existing controller on later requests, so a class is created
        // at most once per host. An unknown class name surfaces as IllegalStateException.
        return running.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    void start(Intent intent) {
        // The start id is incremented before use, so the first start gets 1 and each later start a
        // larger number. The flags are always 0.
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts what the app asked to start since the last run. */
    @Override
    public void run() {
        // Each call removes one recorded start. Looping until null means a service that starts
        // another during this run also has that start handled before run returns.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            start(intent);
        }
    }
}
