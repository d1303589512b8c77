/*
 * Opens one podcast list screen per test through ListScreensTest.open, against the stub server and
 * with fake media timings for three episode URLs. Each test drives the screen as a user would,
 * through row taps, the control buttons, the row's long-press menu, the options menu and menu
 * groups the screen handles unoffered. After each action run() delivers the service starts queued
 * through Host and idles the main looper for 200 ms. Assertions then read the resulting state of
 * AudioService, AudioCacheService, toasts, dialogs and started activities. Tear-down destroys the
 * screen and stops the server and both services, so the next test builds new ones.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One list screen per job: tap and controls, the row menu, track info, current track and share. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenJobsTest {
    /**
     * Episode n's URL is AUDIO + n + ".mp3": the strings setUp gives media info for and the
     * assertions compare with the current item's uri.
     */
    private static final String AUDIO = "http://localhost:8642/audio/episode";
    private StubServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // a new process: no cache map registered yet (an earlier test class may have left one)
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server = StubServer.start();
        for (int i = 1; i <= 3; i++) {
            // Gives each of the three episode URLs a 60000 ms duration and a 100 ms preparation
            // delay, so the shadow player can prepare what the screen streams.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
    }

    @After
    public void tearDown() {
        // controller is still null when a test failed before opening a screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        Host.stop(AudioService.class);
        Host.stop(AudioCacheService.class);
    }

    private void open(Class<? extends Activity> type) {
        controller = ListScreensTest.open(type);
        screen = controller.get();
    }

    private AudioService audio() {
        return Host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private static void run() {
        Host.runStartedServices();
        // Advances the main looper's clock by 200 ms and runs what falls due, so delayed posts
        // such as toasts happen before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The row's long-press menu as the adapter has the screen build it. */
    private ContextMenuBuilder menu(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list has no window in a test, so it is measured and laid out at 480×800 by hand;
        // without a layout, findViewByPosition finds no row view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu has the row's view fill the menu as a long press would, so the entries
        // reflect the service's state at this moment.
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void select(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        // The message names the titles on offer, e.g. "Pause not in [Stream]".
        throw new AssertionError(title + " not in " + titles(menu));
    }

    /** Lets the screen's background lookups end and their results reach the main thread. */
    private static void finishTasks() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // Real sleeps, because the lookups run off the main thread: 20 rounds of 100 ms give
            // them about 2 s, and each round runs services and the looper so that posted results
            // are handled.
            Thread.sleep(100);
            run();
        }
    }

    /** An entry the screen handles though its menu does not offer it (group = action, id = row). */
    private void selectGroup(int group, int position) {
        // Group 6 with row 0, as the track-info tests use it, asks for the first row's track info.
        MenuItem item = new ContextMenuBuilder(screen).add(group, position, 0, "");
        screen.onContextItemSelected(item);
        run();
    }

    @Test
    public void tapOpensTheEpisodeAndTheButtonsDriveTheService() {
        open(Podcast14434.class);
        ((EpisodeAdapter.ItemClickListener) screen).onItemClick(1);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast14434_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // Streaming row 0 first gives the service a playlist and a current item for the buttons to
        // act on: next moves to episode 2, prev back to episode 1.
        select(menu(0), "Stream");
        click(R.id.pause);
        assertTrue(audio().isPaused());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals(AUDIO + "2.mp3", audio().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(AUDIO + "1.mp3", audio().getCurrentItem().uri);
        click(R.id.stop);
        assertTrue(audio().isStopped());

        // Repeat cycles: the first tap gives "current episode" and the second "all songs", as the
        // toasts show. The menu entry then stores ALL_TRACKS both in the screen's preferences and
        // in the service's playlist.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.norneNix.almunchedhamoodalkhder.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaylist().playbackOrder);
    }

    @Test
    public void rowMenuStreamsPausesAndStops() {
        open(Podcast14437.class);
        ContextMenuBuilder menu = menu(0);
        assertEquals("Episode 1", menu.getHeaderTitle().toString());
        // Before anything plays, the row menu holds Stream alone; once streaming, it offers at
        // least Pause, Stop and Rewind.
        assertEquals(List.of("Stream"), titles(menu));

        select(menu, "Stream");
        assertTrue(audio().isStreaming());
        // menu(0) is rebuilt for every check, since a built menu keeps the entries from the state
        // it was built in.
        assertTrue(titles(menu(0)).containsAll(List.of("Pause", "Stop", "Rewind")));
        select(menu(0), "Pause");
        assertTrue(audio().isPaused());
        select(menu(0), "Stop");
        assertTrue(audio().isStopped());

    }

    @Test
    public void trackInfoOfAFile() throws Exception {
        // Title and artist are attached to episode 1's URL with an empty header map, and the track
        // info dialog is expected to show them.
        DataSource file = DataSource.toDataSource(AUDIO + "1.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        open(Podcast28134.class);
        selectGroup(6, 0);
        // The lookup behind the dialog runs in the background, so the latest dialog is read only
        // after finishTasks.
        finishTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Host", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

    }

    @Test
    public void currentTrackPreferencesAndShare() {
        open(Podcast28135.class);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to and a toast says so.
        assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());
        // with nothing played yet the share text comes from the screen, not from an empty track
        shadowOf(screen).clickMenuItem(R.id.share);
        assertFalse(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("null"));

        // Streaming row 1 makes episode 2 current, so going to the current track opens its episode
        // screen at TRACK_INDEX 1, and sharing names "Episode 2".
        select(menu(1), "Stream");
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28135_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2"));
    }

    /**
     * A downloaded episode's row offers Play and Delete instead of Stream, and Delete removes its
     * file. (No screen offers Download or Download and play: their flags are never set; the file
     * comes in as the episode screen's download brings it, through the bound cache service.)
     */
    @Test
    public void rowMenuDeletesADownloadedEpisode() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        open(Podcast14432.class);
        // From here AsyncTasks run on the calling thread, so the download finishes within run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.download(AUDIO + "1.mp3", false);
        run();
        // getFilePath maps the URL to its cache file; the file existing shows that the download
        // ended.
        File file = new File(cache.getFilePath(AUDIO + "1.mp3"));
        assertTrue(file.exists());

        ContextMenuBuilder menu = menu(0);
        // A downloaded row offers Play and Delete download in place of Stream.
        assertEquals(List.of("Play", "Delete download"), titles(menu));
        select(menu, "Delete download");
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(AUDIO + "1.mp3"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // Once the file is gone the row falls back to Stream.
        assertEquals(List.of("Stream"), titles(menu(0)));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view gives null instead of its leftover text, so an absent status section
        // compares as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Track info of row 0 of a freshly opened Podcast28135, made a live stream at uri. */
    private Dialog liveStreamInfo(String uri) throws Exception {
        // The previous screen is destroyed first because controller holds only one screen and
        // tearDown destroys just the last.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        open(Podcast28135.class);
        // Changes row 0's item in place through the adapter, so the track info request sees a live
        // stream at uri without a feed of its own.
        AudioItem live = ((EpisodeAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        live.type = AudioItem.TrackType.LIVE_STREAM;
        live.uri = uri;
        selectGroup(6, 0);
        finishTasks();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Track info of a live stream shows the fields of its status page; without a status page
     * beside the stream the dialog shows the title alone (no screen shows a toast for it).
     * (A new screen each time: Robolectric prepares a managed dialog only when it creates it.)
     */
    @Test
    public void trackInfoOfALiveStream() throws Exception {
        Dialog info = liveStreamInfo("http://localhost:8642/live/radio");
        // The title line is followed by a blank line and the status page's current show; the
        // status lines give state, listeners, peak, maximum and bitrate.
        assertEquals("Episode 1\n\nLive Show - First Hour", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));

        // No status page sits beside this stream's URL, so only the title shows, the status view
        // stays hidden and no toast appears.
        info = liveStreamInfo("http://localhost:8642/audio/radio");
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    /** A feed that fails to load leaves the list empty. */
    @Test
    public void aFeedThatFailsToLoadListsNothing() {
        // The server is stopped before the screen opens, so the screen's feed request fails.
        server.stop();
        open(Podcast14432.class);
        assertEquals(List.of(), ListScreensTest.rows(screen));
    }
}
