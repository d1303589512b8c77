/*
 * Robolectric tests of the episode screen Podcast14434_Episode. Each one opens the screen with a
 * TRACK_INDEX extra after making the Feeds playlist the manager's current one. It then taps
 * buttons, menu items and context-menu entries and checks the views, the activities started, and
 * the AudioService and AudioCacheService the screen runs. setUp mounts storage, runs AsyncTask
 * work inline, clears the cache map, starts the stub server and gives episode1 a 5000 ms duration.
 * A TextWatcher saves every status text into statuses, so short-lived texts such as download
 * progress can still be checked.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The jobs of an episode screen (Podcast14434_Episode), opened as its list screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Track 0 of the feed playlist; the server sends it as 1482 bytes, which the screen shows as
     * "1.48 kB".
     */
    private static final String EPISODE1 = "http://localhost:8642/audio/episode1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every text status_text has taken since the watcher was added, in order.
     */
    private final List<String> statuses = new ArrayList<>();
    private StubServer server;
    private Playlist playlist;
    private ActivityController<Podcast14434_Episode> controller;
    private Podcast14434_Episode screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server = StubServer.start();
        // MediaInfo(5000, 0) means 5 s with no preparation delay, so playing shows a total of
        // "0:05" and a seekbar max of 5000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE1), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Feeds feeds = new Feeds("Podcast14434");
        feeds.expand();
        // This playlist is the one every open() makes current.
        playlist = feeds.current();
    }

    @After
    public void tearDown() {
        server.stop();
        if (controller != null) {
            // controller refers to the most recently opened screen; tests that reopen the screen
            // have already destroyed the earlier one.
            controller.pause().stop().destroy();
        }
        Host.stop(AudioService.class);
        Host.stop(AudioCacheService.class);
    }

    /** As the list screen's onItemClick: the playlist becomes the manager's current one, then the screen opens. */
    private void open(int track) {
        // The screen takes its playlist from the manager, so the playlist must be current before
        // the activity is built.
        Podcast14434_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(app, Podcast14434_Episode.class).putExtra("TRACK_INDEX", track);
        controller = Robolectric.buildActivity(Podcast14434_Episode.class, intent).setup();
        screen = controller.get();
        Host.runStartedServices();
        // Fetched after the screen has started its services, so this is the same cache instance
        // the screen uses.
        cache = Host.service(AudioCacheService.class);
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; both GONE and INVISIBLE give false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.runStartedServices();
    }

    /** A long press on the play controls and a tap on the entry titled title. */
    private void contextMenu(int title) {
        // The menu is built for the play control, and the entry is matched by its resolved title
        // text; the test fails if the screen does not offer it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(title).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                Host.runStartedServices();
                return;
            }
        }
        fail(screen.getString(title) + " not offered");
    }

    private void play(int track) {
        open(track);
        tap(R.id.play);
    }

    @Test
    public void showsTheTappedEpisodeAndGoesUpToItsList() {
        open(1);
        assertEquals("Episode 2", text(R.id.title_text));
        // Track index 1 is shown counting from one, out of the feed's two episodes.
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("Episode 2 of podcast 14434.", text(R.id.description_text));
        assertTrue(shown(R.id.date_text) && text(R.id.date_text).length() > 0);
        assertEquals("0:02", text(R.id.time_total));
        menu(android.R.id.home);
        // Home opens the list screen Podcast14434 and finishes this screen.
        assertEquals(Podcast14434.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void streamsPlaysAndPausesWithTheSeekBarAndTimes() {
        play(0);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(Host.service(AudioService.class).isStreaming());
        assertEquals("Playing", text(R.id.status_text));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // After 2500 ms the current time shows whole seconds, so it reads "0:02".
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(R.id.time_current));
        tap(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysTheFile() {
        // With this play mode, tapping play downloads the episode first: 1482 bytes give
        // "Downloading 1.48 kB of 1.48 kB" before "Downloaded".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        play(0);
        File file = new File(cache.getFilePath(EPISODE1));
        assertTrue(file.exists());
        assertTrue(statuses.toString(), statuses.contains("Downloading 1.48 kB of 1.48 kB"));
        assertEquals("Downloaded", text(R.id.status_text));
        // The downloaded file gets its own media info; a second tap then plays it locally rather
        // than streaming.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        tap(R.id.play);
        assertTrue(shown(R.id.pause));
        assertFalse(Host.service(AudioService.class).isStreaming());
    }

    @Test
    public void cancelsTheDownload() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        List<Runnable> waiting = new ArrayList<>();
        // Background work is held back so the cancel from the context menu is handled before the
        // download runs.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        play(0);
        contextMenu(R.string.audio_context_menu_cancel_download);
        waiting.forEach(Runnable::run);
        Host.runStartedServices();
        assertEquals("Download cancelled", text(R.id.status_text));
        assertFalse(new File(cache.getFilePath(EPISODE1)).exists());
    }

    @Test
    public void deletesTheDownloadedFile() {
        open(0);
        // The download is made through the cache directly, so the delete entry has a downloaded
        // file to remove.
        cache.download(EPISODE1, false);
        Host.runStartedServices();
        contextMenu(R.string.audio_context_menu_delete);
        assertFalse(new File(cache.getFilePath(EPISODE1)).exists());
        assertEquals("Download deleted", text(R.id.status_text));
    }

    @Test
    public void aDownloadFinishingWhileAnotherEpisodePlaysKeepsItsOwnProgress() {
        play(0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Episode 1 played for 2 s before its screen closed; the later download of episode 2 must
        // keep its own progress of 0, not take episode 1's position.
        controller.pause().stop().destroy();
        open(1);
        String episode2 = "http://localhost:8642/audio/episode2.mp3";
        cache.download(episode2, false);
        Host.runStartedServices();
        assertTrue(cache.isDownloaded(episode2));
        assertEquals(0, cache.getProgress(episode2));
    }

    @Test
    public void rewindsAndStops() {
        play(0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Rewind moves back to the start: both the time text and the seekbar show 0.
        menu(R.id.rewind);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        menu(R.id.stop);
        assertTrue(Host.service(AudioService.class).isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void sharesTheEpisode() {
        open(0);
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text names the episode with its host and podcast, followed by a part not
        // checked here, and ends with the episode's uri.
        assertTrue(text, text.startsWith("Listening to Episode 1 (Host 14434, Podcast 14434, ") && text.endsWith(") " + EPISODE1));
    }

    @Test
    public void opensThePreferences() {
        open(0);
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goesToTheCurrentTrack() {
        play(0);
        controller.pause().stop().destroy();
        open(1);
        // Pending main-looper work runs first, so the toolbar shows goto_current_track for episode
        // 1, which is still in the service.
        ShadowLooper.idleMainLooper();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
    }

    @Test
    public void remembersThePlaybackPositionInTheCache() {
        play(0);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        tap(R.id.pause);
        controller.pause().stop().destroy();
        int position = cache.getProgress(EPISODE1);
        // After 3 s of play the paused position is saved in the cache, between 3000 and 4000 ms.
        assertTrue(position >= 3000 && position < 4000);
        open(0);
        // Reopening the episode restores that saved position to the seekbar and shows it as
        // "0:03".
        assertEquals(position, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:03", text(R.id.time_current));
    }
}
