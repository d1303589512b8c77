/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its selected entry. onResume sets the play mode summary once and starts listening to
 * the default shared preferences, and onPause stops listening, so while the fragment is resumed
 * each change to a list preference rewrites that preference's summary.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        /**
         * Found under the DEFAULT_PLAY_MODE key that PodcastPreferences.getDefaultPlayMode reads,
         * so the values this list stores must be PlayMode constant names.
         */
        private ListPreference playModePreference;
        
        /**
         * Throws when the preference manager is not yet set, so this must run after
         * super.onCreate.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
            {
                if (getPreferenceManager() == null)
                    {
                        throw new RuntimeException("This should be called after super.onCreate.");
                    }
                
                // inflate the preferences and make them the current preference screen
                addPreferencesFromResource(R.xml.podcast_preferences);
                
                // The cast needs the XML to declare a ListPreference under that key.
                playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
            }
        
        @Override
        public void onResume()
            {
                // getEntry() is dereferenced next, so the stored play mode has to match one of the
                // list's entry values.
                super.onResume();
                
                // make sure changes to playModePreference summary are reflected on fragment/activity resume
                playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
                
                //////////////////////////////////////////////////////////////////////////
                // register preference change listener
                //////////////////////////////////////////////////////////////////////////
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Registered here and removed in onPause, so summaries update only while the
                // fragment is resumed and no listener outlives it.
                if (prefs != null)
                    {
                        prefs.registerOnSharedPreferenceChangeListener(this);
                    }
            }
        
        @Override
        public void onPause()
            {
                super.onPause();
                
                //////////////////////////////////////////////////////////////////////////
                // unregister preference change listener
                //////////////////////////////////////////////////////////////////////////
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (prefs != null)
                    {
                        prefs.unregisterOnSharedPreferenceChangeListener(this);
                    }
            }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                Preference pref;

                // A key with no preference on this screen gives null, which fails the instanceof
                // test and is ignored.
                pref = (Preference) findPreference(key);
                
                if (pref instanceof ListPreference)
                    {
                        ((ListPreference) pref).setSummary(((ListPreference) pref).getEntry());
                    }

            }
        
    }
