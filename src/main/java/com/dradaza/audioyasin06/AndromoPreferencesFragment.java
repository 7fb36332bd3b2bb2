/*
 * Preference screen fragment whose final onCreatePreferences adds nothing, so the screen stays
 * empty.
 */
package com.dradaza.audioyasin06;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
