package com.torlelin.lagumarawismerdump3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A simple {@link PreferenceFragmentCompat} subclass.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    // Adds no preferences of its own.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }


}
