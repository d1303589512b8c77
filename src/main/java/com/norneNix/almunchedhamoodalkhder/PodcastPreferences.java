/*
 * Hosts the podcast preference screen. onCreate places a PodcastPreferencesFragment in the content
 * container and configures the toolbar as an action bar with an up button, and the static
 * getDefaultPlayMode reads the play mode that this screen stores.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
    {
        protected Toolbar toolbar;
        
        //////////////////////////////////////////////////////////////////////////
        // helper methods
        //////////////////////////////////////////////////////////////////////////
        
        public static PlayMode getDefaultPlayMode(Context context)
            {
                // STREAM is the result when no preferences object is available.
                PlayMode default_play_mode = PlayMode.STREAM;
                SharedPreferences prefs;

                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null)
                    {
                        // The stored string must be a PlayMode constant name, or valueOf throws
                        // IllegalArgumentException; with nothing stored, the STREAM name is parsed
                        // and STREAM returned.
                        default_play_mode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
                    }
                
                return default_play_mode;
            }
        
        //////////////////////////////////////////////////////////////////////////
        // main class definition
        //////////////////////////////////////////////////////////////////////////
        
        @Override
        public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.podcast_preferences_layout);
                
                // replace puts a new fragment into the container on every onCreate, including one
                // after a configuration change.
                getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                        .commit();
                
                // The toolbar is optional in the layout; without it, any action bar the theme
                // supplies is configured below.
                toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (toolbar != null)
                    {
                        setSupportActionBar(toolbar);
                    }
                
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    {
                        actionBar.hide();
                        actionBar.setDisplayShowHomeEnabled(false);
                        actionBar.show();
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);
                        // The title comes from a string resource.
                        actionBar.setTitle(R.string.options_menu_preferences);
                    }

            }
        
        

        @Override
        public void onStart()
            {
                super.onStart();
            }
        
        @Override
        public void onResume()
            {
                super.onResume();
            }

        @Override
        public void onStop()
            {
                super.onStop();
                
                // AdLoader is told each time this activity stops.
                AdLoader.onActivityStopped(this);
            }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
            {
                switch (item.getItemId())
                    {
                        // The up arrow finishes this activity; the item is still passed to super,
                        // whose result is returned.
                        case android.R.id.home:
                            finish();
                            
                            break;
                        default:
                    }
                 
                return super.onOptionsItemSelected(item);
            }

        
        
    }
