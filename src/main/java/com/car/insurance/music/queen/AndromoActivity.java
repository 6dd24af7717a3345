/*
 * Base activity for the app's screens. onCreate installs the subclass's content view and then sets
 * up the support action bar, either showing the up arrow or hiding the bar. onPostCreate reports a
 * toolbar colour of -1 and posts the delayed ad load so that it runs after creation completes.
 * Subclasses answer the abstract questions and may override the empty colour and ad hooks. The up
 * button simply finishes the screen.
 */
package com.car.insurance.music.queen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the screen's content view, its toolbar (the action bar) with its
 * title and the up button, and hands the screen the toolbar colours and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether one of the classes that a screen names as its parent can be opened. */
    public static class ParentChecker {
        /**
         * Returns true at the first name that Class.forName can load and stops there; an empty
         * array, or one where no name loads, gives false.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next one
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Read once in onCreate to decide whether the up arrow is shown.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // A null action bar, as with a theme that has none, skips all toolbar setup.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // no swatch is taken from a toolbar image: -1 lets the screen use its theme's colours
        onToolbarSwatchReady(-1, -1);
        // A Handler made here binds to this thread's looper, so onDelayedAdLoad runs as a later
        // message after onPostCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Empty by default; it receives -1 for both colours from onPostCreate.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever screen lies under this one in the back stack, and
            // returning true ends dispatch of the item.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
