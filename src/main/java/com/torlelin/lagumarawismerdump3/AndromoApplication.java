package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Application class that installs MultiDex and keeps static access to the
 * application context.
 */
public class AndromoApplication extends AirBopApplication
{
    private static Context appContext;
    private static Resources resources;

    /**
     * @return the static application context
     */
    public static Context getAppContext()
    {
        return appContext;
    }


    /**
     * Disabling passes appContext, which stays null until onCreate has run.
     */
    static void applyAnalyticsConsent(boolean hasConsent)   {
        if(hasConsent)   {
            Analytics.enable();
        } else    {
            Analytics.disable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before AppInitializer runs, so init code can use getAppContext();
        // before this it returns null.
        resources = getResources();
        appContext = getApplicationContext();
        //Now do our init...
        AppInitializer.initialize();

    }
}
