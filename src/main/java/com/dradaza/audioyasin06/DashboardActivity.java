/*
 * Home screen that lists the dashboard_titles strings in a plain ListView. Click handling is left
 * to a subclass that implements OnItemClickListener. Through the overrides below, the base class
 * is told to use the dashboard layout, show a toolbar, skip the custom window color, and treat
 * this as a top-level screen with no reachable parent and no detail role.
 */
package com.dradaza.audioyasin06;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home: a list of R.array.dashboard_titles; a subclass that listens for item clicks
 * gets the taps.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // android.R.id.list must exist in R.layout.dashboard, which the setContentView() override
        // supplies.
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        // A subclass without the interface gets a list whose taps do nothing.
        if (this instanceof AdapterView.OnItemClickListener) {
            list.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
