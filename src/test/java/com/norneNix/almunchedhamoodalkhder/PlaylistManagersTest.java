/*
 * Runs each of the 14 podcasts through a Feeds helper: an expand, then a load with a max age of
 * one day. Broadcasts the manager sends are collected in feeds.received, and feeds.current() gives
 * its latest playlist. The audio service from Host gets a playlist before each step, which shows
 * that the manager passes its new playlist to a running service.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * The job of each of the 14 playlist managers: EXPAND the podcast's feed track into the feed's
 * episodes and SAVE them, then a LOAD within the max age gives the same episodes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        // These episode counts must agree with the ones in ListScreensTest for the same podcasts.
        return Arrays.asList(new Object[][] {{"Podcast14430", 2}, {"Podcast14431", 3}, {"Podcast14432", 2},
                {"Podcast14433", 3}, {"Podcast14434", 2}, {"Podcast14435", 3}, {"Podcast14436", 2}, {"Podcast14437", 3},
                {"Podcast14438", 2}, {"Podcast14439", 3}, {"Podcast21658", 2}, {"Podcast28134", 3}, {"Podcast28135", 2},
                {"Podcast28871", 3}});
    }

    private final String podcast;
    private final int episodes;
    private StubServer server;

    public PlaylistManagersTest(String podcast, int episodes) {
        this.podcast = podcast;
        this.episodes = episodes;
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void expandsTheFeedSavesAndLoadsIt() throws Exception {
        Feeds feeds = new Feeds(podcast);
        AudioService audio = Host.service(AudioService.class);
        // the audio service plays the screen's playlist before it is expanded
        Playlist.PlaylistExpander playing = new Playlist.PlaylistExpander(feeds.app);
        playing.id = podcast + "/podcast_playlist";
        audio.playlist = playing.build();
        feeds.expand();

        // The expanded broadcast comes before the saved one.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), feeds.received);
        Playlist expanded = feeds.current();
        assertEquals(episodes, expanded.size());
        AudioItem last = expanded.getItem(episodes - 1);
        assertEquals("Episode " + episodes, last.title);
        assertEquals("http://localhost:8642/audio/episode" + episodes + ".mp3", last.uri);
        // For Podcast14431 with 3 episodes, lowercasing gives "podcast14431" and the replace gives
        // "podcast 14431". The expected text is "Episode 3 of podcast 14431.".
        assertEquals("Episode " + episodes + " of " + podcast.toLowerCase().replace("podcast", "podcast ") + ".", last.description);
        // The last episode's duration equals its own number, so it equals the count.
        assertEquals(episodes, last.duration);
        // Episode n is dated n - 1 days after episode 1: with 3 episodes, the last is two
        // Feeds.DAY later.
        assertEquals(1704096000000L + (episodes - 1) * Feeds.DAY, DateParser.parse(last.date).getTime());
        assertEquals("Host " + podcast.substring(7), last.artist);
        // The only "t" in each name ends "Podcast", so Podcast14430 becomes "Podcast 14430".
        assertEquals(podcast.replace("t", "t "), expanded.title);
        assertEquals("http://localhost:8642/" + podcast.toLowerCase() + "/cover.png", expanded.imageUrl);
        // The expansion replaced the playlist in the running service with the expanded object
        // itself.
        assertSame(expanded, audio.playlist);

        // a running audio service that plays this playlist takes the one loaded
        audio.playlist = expanded;
        feeds.received.clear();
        // The file was saved moments ago, so a one-day max age accepts it.
        feeds.load(Feeds.DAY);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), feeds.received);
        Playlist loaded = feeds.current();
        // The load reads the saved file into a new object; the loop below then shows its content
        // matches.
        assertNotSame(expanded, loaded);
        assertSame(loaded, audio.playlist);
        assertEquals(episodes, loaded.size());
        for (int i = 0; i < episodes; i++) {
            assertEquals(expanded.getUri(i), loaded.getUri(i));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        }
        // The loaded playlist records the podcast name as its activityName.
        assertEquals(podcast, loaded.activityName);
    }
}
