// Stand-in for the Android support library: ActionBar wrapping the framework action bar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void show() {
		bar.show();
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	/** Shows the home icon (logo). */
	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	/** Shows the Up arrow. */
	public void setDisplayHomeAsUpEnabled(boolean showUp) {
		bar.setDisplayHomeAsUpEnabled(showUp);
	}

	/** Makes the home button clickable. */
	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}
}
