/*
 * Starts the app the way the launcher does, by resolving the package's single MAIN/LAUNCHER
 * activity through the package manager and bringing it on screen. The test checks the launcher's
 * texts, its six-row list, and that tapping the first row starts Audio185085. NATIVE graphics mode
 * lets draw produce real pixels for the screenshot. ScreenRig.open reuses startLauncher to reach
 * each playlist screen.
 */
package com.dradaza.audioyasin06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Starts the app as Android would: the package's MAIN/LAUNCHER activity. Prints the texts on
 * screen and writes target/screens/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @SuppressWarnings("unchecked")
    static Activity startLauncher() throws Exception {
        // setPackage keeps the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one launcher entry is required; a second would make the choice of activity
        // ambiguous.
        assertEquals(1, launchers.size());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
        // setup takes the activity through create, start, postCreate and resume, so its list is
        // filled before the test reads it.
        return Robolectric.buildActivity(launcher, main).setup().visible().get();
    }

    @Test
    public void launcherListsTheFivePlaylistsAndTheStoreLink() throws Exception {
        Activity activity = startLauncher();
        System.out.println("Screenshot: " + Screens.screenshot(activity, "launcher").getAbsolutePath());
        List<String> texts = Screens.texts(activity.getWindow().getDecorView());
        System.out.println("On screen: " + texts);

        assertTrue(texts.contains(activity.getString(R.string.app_name)));
        ListView list = activity.findViewById(android.R.id.list);
        // Six rows: the five playlist screens plus the store link, matching the six titles checked
        // below.
        assertEquals(6, list.getAdapter().getCount());
        for (int title : new int[] {R.string.Audio185085_activity_title, R.string.Audio185098_activity_title,
                R.string.Audio185108_activity_title, R.string.Audio185141_activity_title,
                R.string.Audio186872_activity_title, R.string.Market130690_activity_title}) {
            assertTrue(texts.contains(activity.getString(title)));
        }
        // performItemClick returns true only when a click listener handled the row.
        assertTrue(shadowOf(list).performItemClick(0));
        assertEquals("com.dradaza.audioyasin06.Audio185085", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
