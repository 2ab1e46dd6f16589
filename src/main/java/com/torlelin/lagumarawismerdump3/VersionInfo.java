/*
 * Looks up the installed app's version name through the package manager.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's version.
 */
public final class VersionInfo
{
    private VersionInfo() {}

    /** The versionName of the app's package. */
    public static String getVersionName(Context context)
    {
        try {
            // Looks up the app's own package. NameNotFoundException is checked, so it is rethrown
            // inside an IllegalStateException and callers need no handler.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
