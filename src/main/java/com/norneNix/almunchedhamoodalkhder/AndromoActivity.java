package com.norneNix.almunchedhamoodalkhder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list and episode screens. onCreate sets the screen's layout through the
 * setContentView() hook, makes the layout's toolbar (R.id.toolbar) the action bar when the screen
 * enables it, and shows Up when the screen is a detail screen or its parent is reachable.
 * A screen's parent is the entry of getParentClassNamesArray() that its class name starts with
 * (Podcast14434 for Podcast14434_Episode); the list screens are their own entries and have none.
 */
public abstract class AndromoActivity extends AppCompatActivity
    {
        /**
         * Tells whether a screen's parent can be reached in the given navigation style. The
         * screens pass "material", where the list screens are the top level.
         */
        public static class ParentChecker
            {
                public boolean isReachable(AndromoActivity activity, String navigationStyle)
                    {
                        return activity.getParentClassName() != null;
                    }
            }

        @Override
        protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                setContentView();

                if (isToolbarEnabled())
                    {
                        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                        if (toolbar != null)
                            {
                                setSupportActionBar(toolbar);
                            }
                    }

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    {
                        boolean showUp = isDetailActivity() || isParentReachable();
                        actionBar.setDisplayHomeAsUpEnabled(showUp);
                        actionBar.setHomeButtonEnabled(showUp);
                    }
            }

        /** Up brings the parent screen back to the top (started if it is not open) and closes this one. */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
            {
                if (item.getItemId() == android.R.id.home)
                    {
                        String parent = getParentClassName();
                        if (parent != null)
                            {
                                startActivity(new Intent().setClassName(this, parent)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            }
                        finish();
                        return true;
                    }
                return super.onOptionsItemSelected(item);
            }

        /**
         * Ends a screen's onCreateOptionsMenu, after it has filled the menu with the inflater;
         * show says whether the menu is shown.
         */
        public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
            {
                return show;
            }

        public void setToolbarTitle(int titleId)
            {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    {
                        actionBar.setTitle(titleId);
                    }
            }

        /** Would reload the screen's ads some time after start; ads are not rebuilt (see AdLoader). */
        public void onDelayedAdLoad()
            {
            }

        String getParentClassName()
            {
                String className = getClass().getName();
                String[] parents = getParentClassNamesArray();
                if (parents != null)
                    {
                        for (String parent : parents)
                            {
                                if (!className.equals(parent) && className.startsWith(parent))
                                    {
                                        return parent;
                                    }
                            }
                    }
                return null;
            }

        /** Calls setContentView(int) with the screen's layout. */
        protected abstract void setContentView();

        protected abstract boolean isToolbarEnabled();

        protected abstract boolean isDetailActivity();

        protected abstract boolean isParentReachable();

        public abstract String[] getParentClassNamesArray();

        /** Colours taken from the screen's artwork for its toolbar; -1 when there is none. */
        protected abstract void onToolbarSwatchReady(int color, int textColor);

        /** Whether the screen colours the window from its toolbar swatch. */
        protected abstract boolean getHandleCustomWindowColor();

        protected abstract String getActivityTypeForAnalytics();

        protected abstract String getActivityTitleForAnalytics();
    }
