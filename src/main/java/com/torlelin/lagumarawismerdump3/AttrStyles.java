package com.torlelin.lagumarawismerdump3;

/**
 * The app's declare-styleable attribute sets, as obtainStyledAttributes takes them.
 */
public final class AttrStyles
{
    private AttrStyles() {}

    public static final class Styleable
    {
        private Styleable() {}

        /** 0 flags (int), 1 height ratio (float), 2 ratio parent (id), 3 width ratio (float). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
