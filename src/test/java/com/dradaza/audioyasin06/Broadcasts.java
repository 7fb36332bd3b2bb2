/*
 * Test helper that registers itself for the listed actions when built and stores each delivered
 * intent. await polls for about ten seconds, running the host hook and idling the main looper each
 * round so services can work and broadcasts get delivered. It removes the intent it returns, so
 * the next await for that action gets a later one.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the app's broadcasts of the given actions, and waits for one while the main looper
 * delivers them.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Copy-on-write so that await can remove an entry while iterating the list without a
     * ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /** Run while waiting, as the host would go on starting services. */
    Runnable host = () -> { };

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app's broadcasts carry CATEGORY_DEFAULT, and an intent only matches a filter that
        // lists every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of the action not yet taken, within ten seconds. */
    Intent await(String action) throws InterruptedException {
        // Only the 10 ms sleeps are counted, so time spent in run and idle makes the real wait
        // longer than ten seconds.
        for (int waited = 0; waited < 10000; waited += 10) {
            host.run();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("No " + action + " in " + received);
        return null;
    }
}
