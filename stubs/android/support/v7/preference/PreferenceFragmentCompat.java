// Stand-in for the Android support library: PreferenceFragmentCompat on the framework PreferenceFragment.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
	/** Builds the preference screen; the whole screen, so rootKey is null. */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always passes a null rootKey; the library takes it from the fragment's arguments.
		onCreatePreferences(savedInstanceState, null);
	}
}
