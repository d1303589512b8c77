package com.norneNix.almunchedhamoodalkhder;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps list preference summaries in step with stored values. The listener is registered only
 * between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private ListPreference playModePreference;
        
        /**
         * Throws when the preference manager field is not yet set, so this must run after
         * super.onCreate.
         */
        @Override
        public final void a()
            {
                if (this.a == null)
                    {
                        throw new RuntimeException("This should be called after super.onCreate.");
                    }
                
                // inflate the preferences and make them the current preference screen
                PreferenceScreen screen = this.a.a(d_3, b());
                PreferenceManager preferenceManager = this.a;
                boolean changed;
                
                // The screen is swapped only when the newly inflated one differs, and the old
                // screen has l() called first.
                if (screen != preferenceManager.c)
                    {
                        if (preferenceManager.c != null)
                            {
                                preferenceManager.c.l();
                            }
                        preferenceManager.c = screen;
                        changed = true;
                    }
                else
                    {
                        changed = false;
                    }
                
                // the screen changed: post message 1 to the handler unless already pending
                if (changed && screen != null)
                    {
                        b = true;
                        // Message 1 is posted only if it is not already pending, so repeated calls
                        // queue it once.
                        if (c && !e.hasMessages(1))
                            {
                                e.obtainMessage(1).sendToTarget();
                            }
                    }
                
                // The "DEFAULT_PLAY_MODE" preference must exist on the inflated screen, because
                // onResume uses it without a null check.
                playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
            }
        
        @Override
        public void onResume()
            {
                // Registering here and unregistering in onPause must stay paired, or callbacks
                // keep arriving while the fragment is not shown.
                super.onResume();
                
                // make sure changes to playModePreference summary are reflected on fragment/activity resume
                playModePreference.a((CharSequence) playModePreference.f().toString());
                
                //////////////////////////////////////////////////////////////////////////
                // register preference change listener
                //////////////////////////////////////////////////////////////////////////
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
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

                // The changed key may belong to no preference on this screen; instanceof is false
                // for null, so such keys are ignored.
                pref = (Preference) a(key);
                
                if (pref instanceof ListPreference)
                    {
                        ((ListPreference) pref).a(((ListPreference) pref).f());
                    }

            }
        
    }
