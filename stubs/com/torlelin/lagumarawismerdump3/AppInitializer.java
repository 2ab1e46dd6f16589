// Stand-in for the ad and analytics start-up: applies the stored analytics consent; shows no ad.
package com.torlelin.lagumarawismerdump3;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

public final class AppInitializer
{
    static final String KEY_ANALYTICS_CONSENT = "analytics_consent";

    private AppInitializer() {}

    /** Applies the analytics consent stored in the default preferences (none: no consent). */
    public static void initialize()
    {
        AndromoApplication.applyAnalyticsConsent(PreferenceManager
                .getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(KEY_ANALYTICS_CONSENT, false));
    }

    /** Back on a screen: the consent may have changed meanwhile. */
    public static void resume()
    {
        initialize();
    }

    /** No ad is served: the ad container stays empty and takes no space. */
    public static void loadAd(Activity activity, LinearLayout adContainer)
    {
        if (adContainer != null)
        {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }
}
