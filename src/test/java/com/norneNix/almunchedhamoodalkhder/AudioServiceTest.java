/*
 * Robolectric tests of AudioService. setUp gives ShadowMediaPlayer 60-second media for three
 * episode uris, builds a three-track playlist, binds with a START intent and hands over the
 * playlist. Each command goes through send(), which starts the service with an action intent, runs
 * the started services and advances the main looper 200 ms. Each test then checks the service's
 * fields, the playlist's mirrored index and state, and the last broadcast of each kind. tearDown
 * unbinds, stops the service and clears the registered cache map, which playsTheCachedFile
 * replaces.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.norneNix.almunchedhamoodalkhder.AudioService.PlaybackState;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio service as the screens use it: bound, handed a playlist, driven by intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Commands are this prefix plus a name such as "PLAY" or "NEXT"; broadcasts use the separate
     * ".broadcast." prefix registered in setUp.
     */
    private static final String ACTION = "com.norneNix.almunchedhamoodalkhder.audio.action.";
    private static final String EXTRA = "com.norneNix.almunchedhamoodalkhder.extra.";
    /**
     * Track i of the playlist is URI + (i + 1) + ".mp3", so index 1 holds episode2.mp3.
     */
    private static final String URI = "http://localhost:8642/audio/episode";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Set in onServiceConnected from the binder's serviceReference; the tests read it only after
     * setUp's bind has connected.
     */
    private AudioService service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // These four names are the broadcasts last() can find; it matches by the part after the
        // final dot.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        String[] types = {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"};
        String[] uris = new String[3];
        for (int i = 0; i < 3; i++) {
            uris[i] = URI + (i + 1) + ".mp3";
            // MediaInfo(60000, 100) gives each track a 60000 ms duration and a 100 ms preparation
            // delay, which the 200 ms idle in send() covers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast14434/podcast_playlist", "Podcast 14434");
        // The arrays run in parallel per track: uris, titles (shown as now-playing text, e.g.
        // "Two"), a third array left all null, and the REMOTE_FILE types that make playback
        // stream.
        playlist = expander.addTracks(uris, new String[] {"One", "Two", "Three"}, new String[3], types).build();
        // the screen's onStart: bind with START, then hand over the playlist
        app.bindService(new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2),
                connection, Context.BIND_AUTO_CREATE);
        // service is read on the next line, so the bind must have connected before then.
        Host.runStartedServices();
        service.setPlaylist(playlist);
        service.playerType = 2;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        app.unbindService(connection);
        Host.stop(AudioService.class);
        // playsTheCachedFile registers its own AudioCacheMap; clearing it here keeps that map from
        // reaching later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void send(String action, Intent extras) {
        app.startService(extras.setAction(ACTION + action).setClass(app, AudioService.class));
        Host.runStartedServices();
        // 200 ms is more than the 100 ms preparation delay, so a PLAY has reached Playing, and its
        // broadcasts have been sent, by the time send() returns.
        idle(200);
    }

    private void play(int index) {
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 2));
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then; the shadow
        // player's position moves with this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Matching on "." + name lets a short name like "ERROR" find the full broadcast
            // action.
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheEpisodeAtTheIndex() {
        play(1);

        assertEquals(PlaybackState.Playing, service.state);
        assertEquals(1, service.currentIndex);
        assertEquals(URI + "2.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        // The playlist object mirrors the service's current index and playback state.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.playbackState);
        assertEquals(60000, service.getDuration());
        assertEquals("Two", service.getNowPlayingText());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(URI + "2.mp3", ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pausesAndResumes() {
        play(0);
        // After 5000 ms of play, the pause must report its position in POSITION_CHANGED together
        // with the file.
        idle(5000);
        send("PAUSE", new Intent());
        assertEquals(PlaybackState.Paused, service.state);
        int paused = service.getPosition();
        assertEquals(paused, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(URI + "1.mp3", last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));
        // While paused, another 5000 ms of clock leaves the position unchanged; after resuming,
        // 1000 ms moves it past the paused value.
        idle(5000);
        assertEquals(paused, service.getPosition());

        play(0);
        assertEquals(PlaybackState.Playing, service.state);
        idle(1000);
        assertTrue(service.getPosition() > paused);
    }

    @Test
    public void nextAndPreviousWrapWhenAllTracksRepeat() {
        // With ALL_TRACKS repeat, NEXT from index 2 wraps to 0, and PREVIOUS from 0 wraps back to
        // 2 and then goes to 1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        send("NEXT", new Intent());
        assertEquals(0, service.currentIndex);
        assertEquals(PlaybackState.Playing, service.state);
        send("PREVIOUS", new Intent());
        assertEquals(2, service.currentIndex);
        send("PREVIOUS", new Intent());
        assertEquals(1, service.currentIndex);
        assertEquals(URI + "2.mp3", service.getCurrentItem().uri);
    }

    /** A newer version of the playlist (an episode added on top) keeps the playing track's place. */
    @Test
    public void nextGoesOnFromThePlayingTrackInANewerPlaylist() {
        play(0);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        // The newer list puts episode3 first, so the playing episode1 moves from index 0 to 1, and
        // NEXT must then play episode2 at index 2.
        Playlist newer = expander.addTracks(new String[] {URI + "3.mp3", URI + "1.mp3", URI + "2.mp3"},
                new String[] {"Three", "One", "Two"}, new String[3],
                new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
        AudioService.onPlaylistLoaded(newer);
        // idle(0) runs the tasks posted by onPlaylistLoaded without moving the clock.
        idle(0);
        assertEquals(1, service.currentIndex);
        send("NEXT", new Intent());
        assertEquals(URI + "2.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void stops() {
        play(0);
        send("STOP", new Intent());

        assertEquals(PlaybackState.Stopped, service.state);
        // A stopped service reports a position of -1, and it has left the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void playsFromTheSeekToPosition() {
        // SEEK_TO is in milliseconds (30000 of 60000); the check uses >= because the player keeps
        // running during send()'s 200 ms.
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "SEEK_TO", 30000));

        assertEquals(PlaybackState.Playing, service.state);
        assertTrue(service.getPosition() >= 30000);
    }

    /** A downloaded episode plays from its file in the cache. */
    @Test
    public void playsTheCachedFile() {
        // A map with capacity 10 marks episode1 as downloaded at a local path; registering it
        // under audio_cache.dat makes the service play that file.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(URI + "1.mp3", "episode1.mp3");
        cache.setDownloaded(URI + "1.mp3", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        String path = cache.getPath(URI + "1.mp3");
        // The local file gets a 1000 ms duration, so getDuration() == 1000 proves the file played
        // rather than the 60000 ms stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play(0);

        assertEquals(PlaybackState.Playing, service.state);
        assertTrue(service.isLocalPlayback());
        assertEquals(1000, service.getDuration());
    }

    /** One track repeats until the mode is OFF; then the end of the last track stops playback. */
    @Test
    public void repeatsOneTrackThenStopsAtTheEnd() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // 61000 ms passes the 60000 ms track plus its 100 ms preparation, so the track ends once;
        // ONE_TRACK keeps index 2 playing.
        idle(61000);
        assertEquals(2, service.currentIndex);
        assertEquals(PlaybackState.Playing, service.state);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(61000);
        // With repeat OFF, the end of index 2, the last track, stops playback and leaves the index
        // in place.
        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals(2, service.currentIndex);
    }

    /** In shuffle order NEXT plays each track once; with no repeat it then stays on the last. */
    @Test
    public void shuffleVisitsEachTrackOnce() {
        // Shuffle is set on the playlist object itself; the service reads the order from there.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        play(0);
        Set<Integer> visited = new HashSet<>();
        visited.add(service.currentIndex);
        for (int i = 0; i < 2; i++) {
            send("NEXT", new Intent());
            visited.add(service.currentIndex);
        }
        // The start track plus two NEXTs cover all three indices; a third NEXT finds none left and
        // stays put.
        assertEquals(3, visited.size());
        int last = service.currentIndex;
        send("NEXT", new Intent());
        assertEquals(last, service.currentIndex);
    }

    /** A PLAY for an index outside the playlist is ignored: the track in the player plays on. */
    @Test
    public void ignoresAnIndexOutOfRange() {
        play(1);
        // Index 3 is past the last valid index, 2.
        play(3);

        assertEquals(1, service.currentIndex);
        assertEquals(PlaybackState.Playing, service.state);
        assertNull(last("ERROR"));
    }

    /** A track the player cannot open stops playback and sends ERROR with its message. */
    @Test
    public void reportsATrackThatCannotPlay() {
        // Opening episode2 now throws IOException("gone"); the error message names the track by
        // its title, "Two", not by the exception text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URI + "2.mp3"), new IOException("gone"));
        play(1);

        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /** A service without the playlist has the manager load it (PLAYLIST_LOAD_INTENT), then plays. */
    @Test
    public void loadsTheSavedPlaylistToPlay() throws Exception {
        // The playlist is saved and the service's copy cleared, so PLAY can only find track 2 by
        // firing the load intent it is given.
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast14434_playlist.json");
        service.setPlaylist(null);
        PendingIntent load = PendingIntent.getService(app, RequestCodes.next(),
                Podcast14434_PlaylistManager.createLoadIntent(app, "Podcast14434_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
        send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));

        // The service ends up holding the manager's current playlist object itself, not a copy,
        // and streams episode3 from it.
        assertSame(Podcast14434_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(PlaybackState.Playing, service.state);
        assertEquals(URI + "3.mp3", service.getCurrentItem().uri);
        assertFalse(service.isLocalPlayback());
    }
}
