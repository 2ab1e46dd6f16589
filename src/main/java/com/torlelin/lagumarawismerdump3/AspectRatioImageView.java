/*
 * Measures an image view from its drawable's intrinsic size so the drawable's aspect ratio is
 * kept. The constructor reads a flag word, an ancestor id and two ratios from XML attributes.
 * onMeasure starts from the incoming spec sizes minus padding and may shrink those bounds to a
 * fraction of the named ancestor's size. It then forces exact width and/or height according to the
 * flags. With no drawable, no flag set, or a non-positive intrinsic dimension, it falls back to
 * the default ImageView measuring.
 */
package com.torlelin.lagumarawismerdump3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally bounded by a
 * ratio of the size of a given ancestor view. It uses the minimum scale of both dimensions.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * -1 means no ancestor bound; otherwise this is the id searched for up the parent chain.
     */
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fixWidthToRatio;
    private final boolean fixHeightToRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)    {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 fixes the width and bit 2 the height; for example a value of 3 sets both, which
        // makes onMeasure scale both dimensions.
        int flags = array.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0);
        // bit 1: calculate width, bit 2: calculate height
        fixWidthToRatio = (flags & 1) == 1;
        fixHeightToRatio = (flags & 2) == 2;
        ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int padH = getPaddingLeft() + getPaddingRight();
        final int padV = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored; only the size is used as the starting bound.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padV;

        // With both ratios at 1 the ancestor search is skipped entirely, even if an id is set.
        if(ratioParentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            ViewParent theParent = getParent();
            while (theParent != null) {
                // Only the first ancestor with a matching id is used, and the walk ends when the
                // parent chain runs out.
                View v = (View) theParent;
                if (v.getId() == ratioParentId) {
                    //we got the parent. if we have layout params, add in the ratio changes.
                    //sometimes getMeasuredWidth() will be 0. return params or 0 if no params.
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout width is preferred over the measured one;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to
                        // getMeasuredWidth().
                        double parentWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth());
                        double wr = parentWidth * widthRatio - padH;
                        double parentHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight());
                        double hr = parentHeight * heightRatio - padV;
                        // Bounds only ever shrink. For example, a 1000-px-wide ancestor with
                        // widthRatio 0.5 and padH 20 gives wr 480, which replaces a maxWidth of
                        // 700.
                        if (wr > 0 && maxWidth > wr) maxWidth = wr;
                        if (hr > 0 && maxHeight > hr) maxHeight = hr;
                    }
                    break;
                }
                theParent = v.getParent();
            }
        }

        Drawable d = getDrawable();

        if(d != null) {
            if(fixWidthToRatio && fixHeightToRatio)    {
                //scale both dimensions equally by the smaller factor
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if(intrinsicWidth > 0 && intrinsicHeight > 0)    {
                    // The smaller factor wins, so the image fits both bounds. For example, bounds
                    // 480x800 and a 200x100 drawable give factors 2.4 and 8; 2.4 is picked, giving
                    // 480x240 plus padding. Math.abs keeps the factor non-negative even when
                    // padding exceeds the spec size.
                    double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale+0.5) + padH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale+0.5) + padV, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if(fixWidthToRatio)    {
                double intrinsicWidth = d.getIntrinsicWidth();
                if(intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Height follows the available width. For example, a 200x100 drawable and
                    // maxWidth 480 give 240; the added 0.5 rounds on the int cast.
                    intrinsicHeight = intrinsicHeight * maxWidth / intrinsicWidth + 0.5;
                    // The incoming width spec is passed on unchanged; only the height is forced
                    // exact.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)intrinsicHeight + padV, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if(fixHeightToRatio)    {
                double intrinsicHeight = d.getIntrinsicHeight();
                if(intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    intrinsicWidth = intrinsicWidth * maxHeight / intrinsicHeight;
                    // Mirrors the width case: the width is scaled from maxHeight and forced exact,
                    // while the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth + 0.5) + padH, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
