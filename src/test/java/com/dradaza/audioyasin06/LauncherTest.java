/*
 * Robolectric tests of the launcher screen that StartAppTest.startLauncher starts, covering its
 * store link row and its About menu entry. The store-link tests either register a handler for
 * market: links in the shadow package manager or leave it out, then read the next started
 * activity's intent to see which address was picked. The About test follows the menu's intent,
 * builds the About activity from that intent, checks its screenshot and texts through Screens, and
 * then checks that Up finishes it without starting anything.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    /**
     * Each call starts a new launcher, so the two store tests never share one.
     */
    private static Intent tapStoreLink() throws Exception {
        Activity launcher = StartAppTest.startLauncher();
        ListView list = launcher.findViewById(android.R.id.list);
        // Position 5 of the launcher's list is the store link, and the click is sent through the
        // ListView's shadow.
        shadowOf(list).performItemClick(5);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void storeLinkOpensTheMarketWhenSomethingHandlesIt() throws Exception {
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        // Registers an activity that the package manager can resolve, then gives it a filter for
        // VIEW on the market scheme.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        // Implicit activity intents only match filters that carry CATEGORY_DEFAULT, so without
        // this line the market link would stay unresolved and the test would get the web fallback.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);

        Intent view = tapStoreLink();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.dradaza.audioyasin06", view.getDataString());
    }

    @Test
    public void storeLinkFallsBackToThePlayStorePage() throws Exception {
        // Nothing is registered for market: here, so the launcher has to fall back to the http
        // Play Store page.
        Intent view = tapStoreLink();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.dradaza.audioyasin06", view.getDataString());
    }

    @Test
    public void aboutOpensFromTheMenuShowsTheAppAndUpReturns() throws Exception {
        Activity launcher = StartAppTest.startLauncher();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.about));
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), open.getComponent().getClassName());

        // The activity is built with the exact intent the launcher sent, so any extras it needs
        // arrive the same way.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, open).setup().visible().get();
        Screens.screenshot(about, "about");
        List<String> texts = Screens.texts(about.getWindow().getDecorView());
        // The whole list goes into the failure message, which shows what the screen really held.
        assertTrue(texts.toString(), texts.contains("About Audio Playlists"));
        assertTrue(texts.contains("Version 1.0"));
        assertTrue(texts.contains("Developed by Example Studio"));
        assertTrue(texts.contains("Build 5.0.8/428"));
        assertTrue(texts.contains("Copyright 2017"));

        ShadowActivity shadow = shadowOf(about);
        // android.R.id.home is the item the action bar sends for Up.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        // Up must finish the screen and not start the launcher again.
        assertEquals(null, shadow.getNextStartedActivity());
    }
}
