// Stand-in for the Android support library: ActionBar (shrunk names) wrapping the framework action bar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the bar. */
	public void a() {
		bar.show();
	}

	/** Shows the title. */
	public void b() {
		bar.setDisplayShowTitleEnabled(true);
	}

	/** Shows the home icon (logo). */
	public void c(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	/** Shows the Up arrow. */
	public void a(boolean showUp) {
		bar.setDisplayHomeAsUpEnabled(showUp);
	}

	/** Makes the home button clickable. */
	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
