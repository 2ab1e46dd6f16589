/*
 * Base for the app's screens that sets up the shared toolbar, the About menu item and Up
 * navigation, and schedules one delayed callback after creation. onCreate lets the subclass set
 * its layout first, then looks up R.id.toolbar and keeps it in toolbar, which onPostCreate and
 * setToolbarTitle read later. onPostCreate reports the toolbar's solid colour and posts
 * delayedAdLoad on the main looper. onDelayedAdLoad and onDestroy both remove that post, so the
 * callback runs at most once. ParentNavigation picks the Up target from the subclass's parent
 * class names.
 */
package com.torlelin.lagumarawismerdump3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: lays out the screen through setContentView(), makes the layout's
 * toolbar the action bar, adds the About item and goes Up to the parent.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * An id from View.generateViewId, taken once for all screens; onOptionsItemSelected recognises
     * the About item by it.
     */
    private static final int MENU_ABOUT = View.generateViewId();
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the main looper, so the delayed callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can match and drop exactly the
     * post made in onPostCreate.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;
    /**
     * Null when the subclass turns the toolbar off or the layout has no R.id.toolbar view; every
     * use checks for null.
     */
    private Toolbar toolbar;

    protected abstract boolean getHandleCustomWindowColor();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract String getActivityTitleForAnalytics();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isParentReachable();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isToolbarEnabled();
    /** Sets the screen's layout; called first thing in onCreate. */
    protected abstract void setContentView();
    /** The toolbar's colour (or -1) and a colour to draw on it (or -1 for the toolbar theme's). */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int contrastColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must exist before findViewById below, so the subclass's setContentView runs
        // right after super.onCreate.
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                // The Up arrow is requested only when isParentReachable reports that a parent
                // exists.
                setSupportActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's own onCreate, so the views it inflated can take the colour.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            // -1 as the contrast colour leaves the subclass with the toolbar theme's colour. Only
            // a ColorDrawable background is reported; any other background causes no call.
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        }
        // Posted after every onPostCreate. With AD_LOAD_DELAY_MS at 1000, the callback runs one
        // second after creation unless a direct call or onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /** Called a moment after the screen is created; a direct call drops the pending one. */
    public void onDelayedAdLoad()
    {
        // Removing the post means a direct call and the timed call never both happen; an override
        // that skips super leaves the timed call pending.
        handler.removeCallbacks(delayedAdLoad);
    }

    @Override
    protected void onDestroy()
    {
        // Drops a pending callback so it cannot run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes)
    {
        // Sets the activity title and, when a toolbar exists, the toolbar's own title as well.
        setTitle(titleRes);
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    /** Adds the About item, in the toolbar when aboutAsAction, else in the overflow menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean aboutAsAction)
    {
        // CATEGORY_SECONDARY orders the item after the screen's primary items; the title fills the
        // app name into about_dialog_title.
        menu.add(Menu.NONE, MENU_ABOUT, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, getString(R.string.app_name)))
            .setShowAsAction(aboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        // This three-argument method is not a framework override; it returns the framework's
        // default answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_ABOUT)
        {
            // Handled here for every screen, so subclasses need no About handling of their own.
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // CLEAR_TOP brings an existing instance of the parent forward and removes the screens
            // above it, and finish() closes this screen, so Up never leaves it on the back stack.
            startActivity(ParentNavigation.parentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentNavigation
    {
        /** True when one of the screen's parent class names is another activity of the app. */
        public boolean isReachable(Activity activity, String style)
        {
            // A screen that is not an AndromoActivity is never reachable; for the others this runs
            // the full parentIntent search.
            return activity instanceof AndromoActivity && parentIntent((AndromoActivity) activity) != null;
        }

        /** An intent for the first of the screen's parents that is another activity of the app, else null. */
        static Intent parentIntent(AndromoActivity activity)
        {
            // Names are tried in array order and the first one that resolves wins. For example,
            // with this screen's own name first and a declared activity second, the second is
            // returned.
            for (String name : activity.getParentClassNamesArray())
            {
                Intent intent = new Intent().setClassName(activity, name);
                // A parent naming this very class is skipped, so Up cannot reopen the current
                // screen; resolveActivityInfo gives null for a class the package manager does not
                // know.
                if (!name.equals(activity.getClass().getName()) && intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }
}
