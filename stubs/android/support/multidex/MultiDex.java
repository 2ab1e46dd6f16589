// Stand-in for the Android support library: MultiDex.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
	/**
	 * The library's install can extract and load secondary dex files; this one does nothing.
	 */
	public static void install(Context context) {
		// Nothing to load on this host: every class is on the one class path.
	}
}
