package com.dradaza.audioyasin06;

import android.widget.AdapterView;

/**
 * Base dashboard activity for list screens that react to item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
