package com.dradaza.audioyasin06;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty body, and final, so subclasses cannot supply one.
     */
    @Override
    public final void a() {
    }
}
