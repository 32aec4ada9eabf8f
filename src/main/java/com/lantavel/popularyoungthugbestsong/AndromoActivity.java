/*
 * Gives the app's screens a shared start-up and Up navigation. onCreate runs the subclass's
 * setContentView() hook, then hides the action bar when isToolbarEnabled() is false and shows the
 * Up arrow only when isParentReachable() is true. onPostCreate passes the theme's primary colour
 * as the toolbar background to onToolbarSwatchReady. A press on Up goes through findParent, which
 * walks getParentClassNamesArray() in order. That array is empty by default, so unless a subclass
 * lists parents, Up falls through to the framework.
 */
package com.lantavel.popularyoungthugbestsong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through its setContentView() hook, sets up the
 * action bar (title, Up to a reachable parent screen) and tells the screen its toolbar colours.
 * The analytics and ad hooks have no service behind them.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether one of a screen's parent screens is part of this app, for Up navigation. */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String layout) {
            // Reachable when findParent resolves any listed name; the activity must be an
            // AndromoActivity for the cast.
            return findParent((AndromoActivity) activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout hook runs before the action bar is looked up below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) actionBar.hide();
            // isParentReachable() defaults to false, so the Up arrow appears only in subclasses
            // that override it.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The foreground is passed as -1, the value for unknown.
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
    }

    /** Lays out the screen; called from onCreate. */
    protected abstract void setContentView();

    /** The toolbar's background and text colours, -1 where unknown. */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                // CLEAR_TOP returns to an existing instance of the parent in the task, dropping
                // the screens above it, instead of stacking a new copy; finish() then closes this
                // screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Another item, or no parent resolved: the framework handles it.
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that names an activity of this app, or null. */
    static Class<?> findParent(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // A name that loads but is not an Activity is skipped like an unknown one; e.g.
                // names {"x.Missing", "x.Home"}, where only x.Home is an Activity, give x.Home.
                if (Activity.class.isAssignableFrom(parent)) return parent;
            } catch (ClassNotFoundException e) {
                // not part of this app
            }
        }
        return null;
    }
}
