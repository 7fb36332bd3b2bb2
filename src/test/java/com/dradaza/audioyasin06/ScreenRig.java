/*
 * Sets up the world a playlist screen runs in before any screen opens. Every media source decodes
 * as two seconds of audio. AudioService and AudioCacheService are created through one ServiceHost,
 * and their binders are registered so the activity's bindService calls reach those same instances.
 * A test builds the rig first, then calls open, then calls settle whenever services or the main
 * looper must catch up. Services the app starts with startService go through host.run, which
 * settle calls on every step.
 */
package com.dradaza.audioyasin06;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * A playlist screen as a new user reaches it: from the launcher, with the app's services run by a
 * ServiceHost and bound as Android would bind them.
 */
final class ScreenRig {
    /**
     * Leading part of the app's intent action strings; the service actions are built by appending
     * to it.
     */
    static final String PREFIX = "com.dradaza.audioyasin06.";
    final ServiceHost host = new ServiceHost();
    final AudioService audioService;
    ActivityController<? extends Activity> controller;

    ScreenRig() {
        // Every source decodes as two seconds of audio, ready 10 ms after prepareAsync; an asset's
        // data source is known by its place in the package, whichever descriptor opened it.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Going through host.controller means a later startService of AudioService is handed to
        // this same instance, because the host keeps one controller per class name.
        audioService = (AudioService) host.controller(AudioService.class.getName()).get();
        // AudioService is bound under two actions: the START action and the one getPlayAction
        // returns.
        bind(AudioService.class, audioService.onBind(null), PREFIX + "audio.action.START", audioService.getPlayAction());
        bindCache();
    }

    /** Binds the AudioCacheService instance, made anew once Android has destroyed the last one. */
    void bindCache() {
        AudioCacheService cache = (AudioCacheService) host.controller(AudioCacheService.class.getName()).get();
        bind(AudioCacheService.class, cache.onBind(null), PREFIX + "AudioCache.action.START");
    }

    private static void bind(Class<?> service, IBinder binder, String... actions) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), service);
        // Robolectric matches a bindService call by its intent, so each action needs its own
        // entry. All entries carry the same component and binder.
        for (String action : actions) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, RuntimeEnvironment.getApplication(), service), name, binder);
        }
    }

    /** Taps the launcher's row for the screen and starts the activity it asks for. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(int row) throws Exception {
        Activity launcher = StartAppTest.startLauncher();
        shadowOf((ListView) launcher.findViewById(android.R.id.list)).performItemClick(row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The activity class comes from the intent the launcher started, and that intent is passed
        // on so its extras reach the screen. The settle(50) afterwards lets services the screen
        // started begin their work.
        controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible();
        settle(50);
        return (T) controller.get();
    }

    /** Lets the main looper, the started services and their work go on for the time given. */
    void settle(long millis) throws InterruptedException {
        // Worked example: settle(50) runs six rounds (waited 0, 10, ..., 50), each advancing the
        // main looper 10 ms, so the clock moves 60 ms. The 2 ms real sleep gives background
        // threads time to post results. The final run and idle handle whatever those rounds queued
        // last.
        for (long waited = 0; waited <= millis; waited += 10) {
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        host.run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
