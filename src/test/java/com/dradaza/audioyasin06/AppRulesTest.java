/*
 * Robolectric tests of three app-wide rules: the Glide decode format, when an interstitial runs
 * the action waiting on it, and which paused item InterstitialHelperBase's static receiver keeps.
 * The interstitial cases use a subclass that is always ready and loaded and that logs each show
 * attempt and the action, so each check compares the order in that log.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void glideConfigurationAsksForArgb8888() {
        final List<DecodeFormat> formats = new ArrayList<>();
        // Overriding setDecodeFormat records every format the configuration asks for, so the test
        // checks both the value and that it is set exactly once.
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
        assertEquals(Collections.singletonList(DecodeFormat.PREFER_ARGB_8888), formats);
    }

    /** An interstitial whose show succeeds or fails as told, and records when the action runs. */
    private static final class Interstitial extends InterstitialHelperBase {
        /**
         * One of the AdState constants; it decides when the pending action runs relative to the
         * show.
         */
        final int state;
        final boolean shows;
        /**
         * Shared by tryShow and the action, so its order is the order in which they ran.
         */
        final List<String> log = new ArrayList<>();

        Interstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isReady(Activity activity) {
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            log.add("show");
            return shows;
        }

        List<String> show() {
            // A null activity is enough here because the overridden isReady and tryShow never read
            // it.
            show(null, () -> log.add("action"));
            return log;
        }
    }

    @Test
    public void pendingActionRunsWhereItsAdStateSays() {
        // RUN_BEFORE_SHOW runs the action ahead of the show attempt; RUN_AFTER_SHOW runs it right
        // after.
        assertEquals(List.of("action", "show"), new Interstitial(AdState.RUN_BEFORE_SHOW, true).show());
        assertEquals(List.of("show", "action"), new Interstitial(AdState.RUN_AFTER_SHOW, true).show());

        Interstitial onFinish = new Interstitial(AdState.RUN_ON_FINISH, true);
        // RUN_ON_FINISH holds the action back through the show and a later failure, runs it on
        // finishShow, and a second finishShow does not run it again.
        assertEquals(List.of("show"), onFinish.show());
        onFinish.onFailed();
        assertEquals(List.of("show"), onFinish.log);
        onFinish.finishShow();
        onFinish.finishShow();
        assertEquals(List.of("show", "action"), onFinish.log);

        // With RUN_ON_FINISH_OR_FAILURE, a failure after a successful show releases the action.
        Interstitial onFailure = new Interstitial(AdState.RUN_ON_FINISH_OR_FAILURE, true);
        onFailure.show();
        onFailure.onFailed();
        assertEquals(List.of("show", "action"), onFailure.log);
    }

    @Test
    public void pendingActionRunsAtOnceWhenShowingFails() {
        // When tryShow returns false, even RUN_ON_FINISH runs the action right after the attempt
        // instead of waiting for finishShow.
        assertEquals(List.of("show", "action"), new Interstitial(AdState.RUN_ON_FINISH, false).show());
    }

    @Test
    public void receiverKeepsTheFirstPausedItemOnly() {
        // The receiver and its fields are static, so the test unregisters at the end to keep the
        // receiver from outliving it.
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());
        // Setting awaitingCurrentItem opens the window in which a Paused broadcast's item is
        // taken.
        InterstitialHelperBase.awaitingCurrentItem = true;
        AudioItem first = new AudioItem("a.mp3", "A", "", AudioItem.SourceType.ASSET);
        for (AudioItem item : new AudioItem[] {first, new AudioItem("b.mp3", "B", "", AudioItem.SourceType.ASSET)}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dradaza.audioyasin06.broadcast.STATE_CHANGED")
                    .putExtra("com.dradaza.audioyasin06.extra.STATE", "Paused")
                    .putExtra("com.dradaza.audioyasin06.extra.CURRENT_ITEM", item));
            // Idling the main looper delivers each broadcast before the next one is sent, so they
            // arrive in order.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Only the first item is kept: taking it clears awaitingCurrentItem, so the second Paused
        // broadcast is ignored.
        assertTrue(first.isSameTrack(InterstitialHelperBase.currentItem));
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }
}
