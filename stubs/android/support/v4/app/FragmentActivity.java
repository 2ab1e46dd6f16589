// Stand-in for the Android support library: FragmentActivity on the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	/** What to keep across a configuration change; nothing by default. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Returns the custom object itself; the library wraps it together with the fragment state.
		return onRetainCustomNonConfigurationInstance();
	}
}
