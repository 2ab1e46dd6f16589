/*
 * Resolves attributes and colours from a context's theme. themeFor wraps a context so that the
 * same lookups run against an overlay theme, such as a toolbar's.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme, and of a theme (such as the toolbar's) applied over it.
 */
public final class ThemeUtils
{
    private ThemeUtils() {}

    /** The theme (or style) resource a theme attribute points at, 0 when unset. */
    public static int resolveThemeRes(Context context, int attr)
    {
        // The attribute is resolved through the context's theme, and the array is recycled before
        // returning because TypedArrays are pooled.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int res = a.getResourceId(0, 0);
        a.recycle();
        return res;
    }

    /** A context that draws with the given theme over the context's own. */
    public static Context themeFor(Context context, int themeRes)
    {
        // The wrapper applies themeRes over the base context's theme, so attributes that themeRes
        // leaves unset still come from the base.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour a theme draws text and icons in (its primary text colour). */
    public static int colorOf(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour faded by the theme's disabled alpha, for controls that are off. */
    public static int adjustedColor(Context themed, int color)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Falls back to 0.5 when the theme sets no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and scales only the alpha byte. For example, 0xFF336699 with alpha
        // 0.5 gives round(127.5) = 128, which is 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /** The colour of a theme attribute, 0 when unset. */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // Returns 0, a transparent colour, when the attribute is unset.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
