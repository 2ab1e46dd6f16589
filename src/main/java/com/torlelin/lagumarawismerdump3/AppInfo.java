/*
 * Resolves the app's label, preferring a given string resource and falling back to the
 * application's own label.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;

/**
 * The app's label, as a resource id and as text.
 */
public final class AppInfo
{
    private AppInfo() {}

    /** The string resource id of the app's label (0 when the label is not a resource). */
    public static int getDefaultId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the label resource labelRes, or the app's label when that is 0. */
    public static String getLabel(Context context, int labelRes)
    {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        // Reached when labelRes is 0, for example the value from getDefaultId when the label is
        // literal text; loadLabel then returns that text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
