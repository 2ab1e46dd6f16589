/*
 * Robolectric tests that build real activities, fragments and views and drive them through menus,
 * clicks and measure passes. They cover About reached from the playlist screens, the application's
 * start-up order and how analytics consent shows or hides the About notice, and the playlist
 * screen base's toolbar, colours, ad slot and Up navigation. They also cover the preferences
 * fragment hosted in a plain activity and AspectRatioImageView's sizing around a 200x100 drawable.
 * Because the consent is static, it is reset after every test so that no test sees another's
 * setting.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toolbar;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen, the application, the screens' base, the preferences fragment, AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest
{
	@After
	public void noConsent()
	{
		Analytics.disable(null); // the consent is a static: leave it as a new process has it
	}

	@Test
	public void aboutOpensFromEachPlaylistScreenAndShowsTheAppsInfo()
	{
		// Both playlist screens must offer About, and choosing it must start the About activity.
		for (Class<? extends AndromoActivity> type : List.of(Audio245051.class, Audio245058.class)) {
			AndromoActivity screen = Robolectric.buildActivity(type).setup().get();
			// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; it is
			// never shown.
			Menu menu = new PopupMenu(screen, screen.findViewById(R.id.toolbar)).getMenu();
			screen.onCreateOptionsMenu(menu);
			MenuItem about = null;
			for (int i = 0; i < menu.size(); i++) {
				// The item is found by its visible title, so the check also covers the menu label.
				if (menu.getItem(i).getTitle().toString().equals("About Lagu Marawis")) {
					about = menu.getItem(i);
				}
			}
			// onOptionsItemSelected must return true, meaning the screen handled the item.
			assertTrue(type + " has About", about != null && screen.onOptionsItemSelected(about));
			// Robolectric only records the started intent, so the About screen is built separately
			// below.
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
		}
		AndromoAboutActivity aboutScreen = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		Toolbar toolbar = aboutScreen.findViewById(R.id.toolbar);
		assertEquals("About Lagu Marawis", toolbar.getTitle().toString());
		// Each expected line must equal one of the returned texts in full.
		List<String> texts = TestHost.texts(aboutScreen.findViewById(android.R.id.content));
		for (String text : new String[] { "Version 1.0", "Developed by dev", "Build 5.1.1/457", "Copyright © 2018" }) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// Nothing in this test stores consent, so the analytics notice stays hidden.
		assertEquals(View.GONE, aboutScreen.findViewById(R.id.analytics_notice).getVisibility());
		// Up on the About screen finishes it instead of starting another screen.
		upButton(toolbar).performClick();
		assertTrue(aboutScreen.isFinishing());
	}

	@Test
	public void applicationSetsItsContextBeforeInitAndAppliesTheConsent()
	{
		AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
		// After Robolectric's own start-up, the static context already holds the application.
		assertSame(app, AndromoApplication.getAppContext());
		// A new start with consent stored: init reads it through getAppContext(), so that must be set first.
		ReflectionHelpers.setStaticField(AndromoApplication.class, "appContext", null);
		// commit() writes synchronously, so the onCreate call below sees the stored consent.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppInitializer.KEY_ANALYTICS_CONSENT, true).commit();
		// Calling onCreate again replays start-up with the context cleared and consent stored.
		app.onCreate();
		assertSame(app, AndromoApplication.getAppContext());
		assertTrue(Analytics.isEnabled());
		assertEquals(View.VISIBLE, analyticsNotice());
		// Turning consent off and then on again must toggle the notice both ways.
		AndromoApplication.applyAnalyticsConsent(false);
		assertEquals(View.GONE, analyticsNotice());
		AndromoApplication.applyAnalyticsConsent(true);
		assertEquals(View.VISIBLE, analyticsNotice());
	}

	private static int analyticsNotice()
	{
		// Builds a fresh About activity each time, so the visibility reflects the consent in force
		// at that moment.
		return Robolectric.buildActivity(AndromoAboutActivity.class).setup().get().findViewById(R.id.analytics_notice).getVisibility();
	}

	@Test
	public void playlistScreenBaseTitlesTheToolbarGoesUpColoursControlsAndShowsNoAd()
	{
		Audio245058 screen = Robolectric.buildActivity(Audio245058.class).setup().get();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// The toolbar carries this screen's own title.
		assertEquals("Lagu Marawis 2", toolbar.getTitle().toString());
		int primary = screen.getColor(R.color.primary);
		// The music controls bar is painted in the primary colour.
		assertEquals(primary, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the delayed ad load
		ViewGroup ads = screen.findViewById(R.id.contentAdLayout);
		// After the delay, no ad view has been added and the container stays hidden.
		assertEquals(0, ads.getChildCount());
		assertEquals(View.GONE, ads.getVisibility());

		// With a parent screen available, the action bar shows Up.
		assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		upButton(toolbar).performClick();
		// Up starts the parent playlist screen and finishes this one.
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Audio245051.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// No other screen to go up to: no Up arrow.
		screen.getPackageManager().setComponentEnabledSetting(new ComponentName(screen, Audio245051.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		// A screen built after the parent is disabled finds no Up target.
		Audio245058 alone = Robolectric.buildActivity(Audio245058.class).setup().get();
		assertEquals(0, alone.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertNull(((Toolbar) alone.findViewById(R.id.toolbar)).getNavigationIcon());
	}

	@Test
	public void preferencesFragmentShowsItsEmptyScreenInAnActivity()
	{
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow runs the transaction immediately, so the fragment is already resumed when
		// checked.
		host.getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isResumed());
		ListView list = fragment.getView().findViewById(android.R.id.list);
		// The list is shown even though it holds no preferences.
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0, list.getCount());
	}

	@Test
	public void aspectRatioImageViewMeasuresByItsAttributes()
	{
		// drawable 200x100: height from a 300 width, width from a 50 height, both within 400x300
		assertSize(300, 150, aspect("1", null, null, null), exactly(300), unspecified());
		assertSize(100, 50, aspect("2", null, null, null), unspecified(), exactly(50));
		// Fitting 200x100 into 400x300 is limited by width, so 400 wide gives 200 high.
		assertSize(400, 200, aspect("3", null, null, null), exactly(400), exactly(300));
		// Here the exact 300x300 specs are kept as given, ignoring the drawable's 2:1 shape.
		assertSize(300, 300, aspect("0", null, null, null), exactly(300), exactly(300));
		// half of a 600x300 ancestor less padding 10 a side: 280x130 scales 200x100 by 1.3, padding added back
		ImageView bounded = aspect("3", "0.5", "0.5", "@id/recycler");
		bounded.setPadding(10, 10, 10, 10);
		FrameLayout ancestor = new FrameLayout(bounded.getContext());
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 300));
		FrameLayout middle = new FrameLayout(bounded.getContext());
		ancestor.addView(middle);
		middle.addView(bounded);
		// Width alone would allow 280 / 200 = 1.4 and height only 130 / 100 = 1.3, so the smaller
		// factor wins, and the exact 1000x1000 specs are overridden.
		assertSize(260 + 20, 130 + 20, bounded, exactly(1000), exactly(1000));
		// ratios of 1 ignore the ancestor
		ImageView unbounded = aspect("3", null, null, "@id/recycler");
		ancestor.removeAllViews();
		ancestor.addView(unbounded);
		// At the drawable's 2:1 shape, 1000 wide gives 500 high.
		assertSize(1000, 500, unbounded, exactly(1000), exactly(1000));
	}

	private static ImageView aspect(String flags, String widthRatio, String heightRatio, String parent)
	{
		// ratioFlags is always set; the width and height ratios are added as a pair, and
		// ratioParent only when one is given.
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ratioFlags, flags);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.ratioWidth, widthRatio).addAttribute(R.attr.ratioHeight, heightRatio);
		}
		if (parent != null) {
			attrs.addAttribute(R.attr.ratioParent, parent);
		}
		// Built on the application context, so no activity is needed.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void assertSize(int width, int height, View view, int widthSpec, int heightSpec)
	{
		view.measure(widthSpec, heightSpec);
		// Width and height are compared as one string, so a failure shows both.
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	private static int exactly(int size)
	{
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int unspecified()
	{
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	/** The toolbar's navigation (Up) button. */
	private static View upButton(Toolbar toolbar)
	{
		// Returns the first ImageButton child, which is where the toolbar puts its navigation
		// icon.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				return toolbar.getChildAt(i);
			}
		}
		// No such child means the toolbar shows no Up button.
		throw new AssertionError("no Up button");
	}
}
