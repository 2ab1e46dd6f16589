// Stand-in for the Android support library: AppCompatActivity on the framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
	/** The toolbar becomes the action bar; the theme must have no window action bar. */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		// A new wrapper on each call; the library returns the same action bar each time.
		return bar == null ? null : new ActionBar(bar);
	}
}
