package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the playlist managers rest on, shown through one of them (all 14 are copies). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private Feeds feeds;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        feeds = new Feeds("Podcast14434");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A saved playlist older than the max age is STALE and not loaded; a max age of 0 never goes stale. */
    @Test
    public void savedPlaylistIsStaleAfterMaxAge() throws Exception {
        feeds.expand();
        Playlist expanded = feeds.current();
        File file = feeds.app.getFileStreamPath("Podcast14434_playlist.json");
        file.setLastModified(System.currentTimeMillis() - 2 * Feeds.DAY);
        feeds.received.clear();

        feeds.load(Feeds.DAY);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), feeds.received);
        assertSame(expanded, feeds.current());

        feeds.load(0);
        assertEquals("PLAYLIST_LOADED", feeds.received.get(1));
        assertEquals(expanded.getUri(1), feeds.current().getUri(1));
    }

    /** Without a saved file nothing is loaded (NOT_FOUND); a file that is no playlist is not loaded either. */
    @Test
    public void missingOrBrokenFileIsNotLoaded() throws Exception {
        Playlist before = feeds.current();
        feeds.load(Feeds.DAY);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), feeds.received);

        Files.write(feeds.app.getFileStreamPath("Podcast14434_playlist.json").toPath(), "{\"id\":".getBytes());
        feeds.load(Feeds.DAY);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", feeds.received.get(1));
        assertSame(before, feeds.current());
    }

    /** CANCEL stops the expansion and the load that come after it. */
    @Test
    public void cancelStopsExpandingAndLoading() throws Exception {
        Podcast14434_PlaylistManager manager = Host.service(Podcast14434_PlaylistManager.class);
        manager.onStartCommand(feeds.intent("CANCEL"), 0, 1);

        feeds.expand();
        assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING"), feeds.received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast14434_PlaylistManager.readStatus(manager));
        assertEquals(0, feeds.current().size());
        feeds.load(0);
        assertEquals("ERROR CANCELLED_LOADING", feeds.received.get(feeds.received.size() - 1));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast14434_PlaylistManager.readStatus(manager));
    }

    /** A feed that is not RSS fails the expansion: ERROR_EXPANDING, nothing saved. */
    @Test
    public void feedThatDoesNotParseFailsTheExpansion() throws Exception {
        server.stop();
        File feed = new File(folder.getRoot(), "podcast14434/feed.xml");
        feed.getParentFile().mkdirs();
        Files.write(feed.toPath(), "<html><body>Moved</body></html>".getBytes());
        server = StubServer.start(folder.getRoot(), StubServer.DEFAULT_PORT);

        feeds.expand();
        assertEquals(Collections.singletonList("ERROR ERROR_EXPANDING"), feeds.received);
        assertEquals(0, feeds.current().size());
    }
}
