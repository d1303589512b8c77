/*
 * Checks that each screen's static createPlayPendingIntent, sent to a newly started audio service,
 * plays the chosen track of the saved playlist. Each podcast is opened and closed once so its
 * playlist exists, and its audio service is then stopped. The intent is built by reflection, sent,
 * and the started services and main looper are run. The service's playlist, index, item and state
 * are then asserted. setUp registers media info for the three episode URIs so the shadow media
 * player can prepare them.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The play PendingIntent of each list screen that extends Podcast14434, as its episode screen
 * hands it to the cache service: sent later to an audio service that does not hold the playlist,
 * it has the screen's own manager load the saved playlist and plays that track of it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayPendingIntentTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        for (int i = 1; i <= 3; i++) {
            // ShadowMediaPlayer needs info for each data source it is asked to play: here a 60000
            // ms duration and a 100 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8642/audio/episode" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
    }

    @After
    public void tearDown() {
        server.stop();
        Host.stop(AudioService.class);
        Host.stop(AudioCacheService.class);
    }

    @Test
    public void playsThatTrackOfThePodcastsPlaylist() throws Exception {
        // These nine names are the screens listed in ListScreensTest as extending Podcast14434.
        for (String podcast : new String[] {"Podcast14430", "Podcast14431", "Podcast14433", "Podcast14435", "Podcast14436",
                "Podcast14438", "Podcast14439", "Podcast21658", "Podcast28871"}) {
            Class<?> screen = Class.forName("com.norneNix.almunchedhamoodalkhder." + podcast);
            ActivityController<? extends Activity> controller = ListScreensTest.open(screen.asSubclass(Activity.class));
            controller.pause().stop().destroy();
            Host.runStartedServices();
            // The audio service is stopped so the one the intent reaches starts without this
            // playlist.
            Host.stop(AudioService.class);
            // the screen's playlist, saved by its manager on stop
            Feeds feeds = new Feeds(podcast);
            Playlist playlist = feeds.current();

            // getDeclaredMethod finds only methods declared on the class itself, not inherited
            // ones, so each screen must declare this method. invoke(null, ...) means it is static.
            Method factory = screen.getDeclaredMethod("createPlayPendingIntent", Context.class, Playlist.class, int.class,
                    String.class, int.class);
            // Track index 1 is the second episode. Its title comes from the saved playlist, and
            // each send gets a new request code.
            PendingIntent play = (PendingIntent) factory.invoke(null, RuntimeEnvironment.getApplication(), playlist, 1,
                    playlist.getItem(1).title, RequestCodes.next());
            play.send();
            Host.runStartedServices();
            // Idling 200 ms runs past the 100 ms preparation delay set in setUp, so the player is
            // prepared and playback has begun.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

            AudioService audio = Host.service(AudioService.class);
            // Identity with feeds.current() shows the service holds the playlist the manager
            // loaded, not a copy it built itself.
            assertSame(podcast, feeds.current(), audio.getPlaylist());
            assertEquals(podcast, playlist.id, audio.getPlaylist().id);
            assertEquals(podcast, 1, audio.currentIndex);
            // Index 1 maps to episode2.mp3, one higher because the episode numbers start at 1.
            assertEquals(podcast, "http://localhost:8642/audio/episode2.mp3", audio.getCurrentItem().uri);
            assertEquals(podcast, AudioService.PlaybackState.Playing, audio.state);
            // Stopped here so the next podcast again reaches a service without a playlist.
            Host.stop(AudioService.class);
        }
    }
}
