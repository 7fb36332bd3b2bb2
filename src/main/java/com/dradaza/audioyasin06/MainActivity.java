/*
 * Maps a tapped dashboard row to a class name by its position. It then either starts that activity
 * by name or runs the store intent.
 */
package com.dradaza.audioyasin06;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The launcher: a tap opens the screen named at the same place in R.array.dashboard_classes, or
 * the store link.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the resource array directly, so the array's order must match the
        // rows. A position past its end throws ArrayIndexOutOfBoundsException.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        if (className.equals(Market130690.class.getName())) {
            new Market130690().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
