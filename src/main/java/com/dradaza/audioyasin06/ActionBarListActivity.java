package com.dradaza.audioyasin06;

import android.widget.AdapterView;

/**
 * Base activity for list screens that react to item clicks.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
