/*
 * Opens the preferences screen with Robolectric and reaches its preference fragment through the
 * content container. It checks that the play-mode list starts on Stream, and that choosing another
 * value changes both its summary and what getDefaultPlayMode reads back. A second case checks that
 * Up finishes the screen.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingThePlayModeStoresItAndShowsItAsSummary() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The stored value is the enum constant's name, which getDefaultPlayMode turns back into
        // DOWNLOAD_AND_PLAY.
        playMode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());

        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upFinishesTheScreen() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        // android.R.id.home is the menu id the Up button sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
