// Stand-in for the Android support library: the menu-item helper (shrunk names) showing a busy indicator.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
	/** Removes the busy indicator from the item. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	/** Shows an indeterminate progress bar in place of the item. */
	public static void b(MenuItem item) {
		// A MenuItem gives no Context, so the bar is made in the application's.
		item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
	}
}
