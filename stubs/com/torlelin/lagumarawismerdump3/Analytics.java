// Stand-in for the analytics client: keeps the user's consent state; nothing is collected or sent.
package com.torlelin.lagumarawismerdump3;

import android.content.Context;

public final class Analytics
{
    private static volatile boolean enabled;

    private Analytics() {}

    public static void enable()
    {
        enabled = true;
    }

    public static void disable(Context context)
    {
        enabled = false;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }
}
