package com.torlelin.lagumarawismerdump3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * An Activity to display information about the app.
 */
public class AndromoAboutActivity extends AppCompatActivity    {
   protected Toolbar toolbar;


    @Override
   protected void onCreate(Bundle savedInstanceState)    {
      super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Without a toolbar in the layout, getSupportActionBar below can come back null, which is
		// why the action bar setup has its own guard.
		if (toolbar != null)
			setSupportActionBar(toolbar);
		else
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			// The app icon is hidden but the title and an up arrow are shown; taps on the arrow
			// arrive as android.R.id.home in onOptionsItemSelected.
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title,
					getString(R.string.app_name)));
		}

		// Version text
		TextView appVerNumText = (TextView) findViewById(R.id.app_version);
		if (appVerNumText != null) {
			// Html.fromHtml renders any markup in the formatted resource, with the version name
			// taken from VersionInfo.
			appVerNumText.setText(Html.fromHtml(getString(
					R.string.about_dialog_app_version,
					VersionInfo.getVersionName(this))));
		}
		TextView appDeveloperText = (TextView) findViewById(R.id.app_developer);
		if (appDeveloperText != null) {
			appDeveloperText.setText(Html.fromHtml(getString(
					R.string.about_dialog_developed_by,
					"<b>dev</b>")));
			// The developer line is made visible here explicitly, whatever visibility the layout
			// gives it.
			appDeveloperText.setVisibility(View.VISIBLE);
		}
		TextView buildVerNumText = (TextView) findViewById(R.id.build_version);
		if (buildVerNumText != null) {
			// Unlike the lines above, this text is set without Html.fromHtml, so any markup in the
			// resource is not rendered.
			buildVerNumText.setText(getString(
					R.string.about_dialog_build_version, "5.1.1/457"));
		}

      // Copyright
      TextView textView = (TextView) this.findViewById(R.id.copyright);
      if (textView != null) {
         textView.setText(this.getString(R.string.about_dialog_copyright, "2018"));
      }

      // A notice of analytics collection
      View analyticsNotice = this.findViewById(R.id.analytics_notice);
      if (analyticsNotice != null) {
         // GONE rather than INVISIBLE, so the notice takes no space when analytics is off.
         analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
      }

      View aboutSectionSeparator = findViewById(R.id.about_separator);
		if (aboutSectionSeparator != null) {
		  // The separator is always shown, while the branding section, logo, banner and custom
		  // text below are always removed.
		  aboutSectionSeparator.setVisibility(View.VISIBLE);
		}
      View aboutAndromoSection = findViewById(R.id.about_andromo);
      if (aboutAndromoSection != null) {
         aboutAndromoSection.setVisibility(View.GONE);
      }

      View andromoLogo = findViewById(R.id.andromo_logo);
      if(andromoLogo != null)   {
         andromoLogo.setVisibility(View.GONE);
      }

      View andromoBanner = findViewById(R.id.andromo_banner);
      if(andromoBanner != null)   {
         andromoBanner.setVisibility(View.GONE);
      }

      TextView customText = (TextView)this.findViewById(R.id.custom_text);
      if(customText != null) {
         customText.setVisibility(View.GONE);
      }
   }

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// After finish() the call still falls through to super, whose result is what gets
			// returned for every item.
			finish();
			break;
		default:
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
   protected void onResume()  {
      super.onResume();
      new StringBuilder("About ").append(getString(R.string.app_name));

   }



   @Override
   protected void onStart()   {
      super.onStart();

   }

   @Override
   protected void onStop()   {
      super.onStop();

   }

}
