/*
 * Serves stubs/www on a free port and runs StreamInfoTask and MetadataTask to their end, then
 * idles the main looper so their callbacks run. Both listener kinds append to the single calls
 * list, so each case checks the order and arguments of all callbacks as one flat sequence.
 */
package com.norneNix.almunchedhamoodalkhder;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private StubServer server;
    private String base;
    private final List<Object> calls = new ArrayList<>();
    /**
     * Each call adds two entries: the bad URI, or null when none is reported, and then the result.
     */
    private final MetadataListener listener = (badUri, result) -> { calls.add(badUri); calls.add(result); };
    /**
     * onFetched adds one entry and onError adds two, the URI and the code.
     */
    private final StreamInfoTask.FetchListener fetchListener = new StreamInfoTask.FetchListener() {
        @Override public void onFetched(DownloadResult result) { calls.add(result); }
        @Override public void onError(String uri, int code) { calls.add(uri); calls.add(code); }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and base is built from the port it reports.
        server = StubServer.start(new File("stubs/www"), 0);
        base = "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the task to its end and delivers its result on the main thread. */
    private void run(PendingTask<String> task, String param) throws Exception {
        // get() blocks until the background work ends. The callback is posted to the main looper,
        // which idle() then runs.
        task.execute(param).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusPageBecomesTheResult() throws Exception {
        run(new StreamInfoTask(listener), base + "live/stream");

        // A null bad URI means the stream was not reported as bad.
        assertNull(calls.get(0));
        DownloadResult result = (DownloadResult) calls.get(1);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Live Show - First Hour", result.getSongTitle());
    }

    /** No status page beside the stream: kept as bad; the listener still gets the empty result. */
    @Test
    public void streamWithoutStatusPageIsReportedBad() throws Exception {
        String uri = base + "audio/episode1.mp3";
        // The first run calls onError(uri, NOT_STATUS_PAGE) and then onFetched with the empty
        // result. The second run's listener then receives the same URI as bad.
        run(new StreamInfoTask(fetchListener), uri);
        run(new StreamInfoTask(listener), uri);

        assertEquals(Arrays.asList(uri, StreamInfoTask.NOT_STATUS_PAGE, DownloadResult.empty(),
                uri, DownloadResult.empty()), calls);
    }

    /** A server that is down is reported, but not kept as bad: it may answer later. */
    @Test
    public void serverDownIsReportedButNotKept() throws Exception {
        server.stop();
        String uri = base + "live/stream";
        run(new StreamInfoTask(fetchListener), uri);
        run(new StreamInfoTask(listener), uri);

        // Here the second run's bad URI is null, unlike the case above.
        assertEquals(Arrays.asList(uri, StreamInfoTask.NO_ANSWER, DownloadResult.empty(),
                null, DownloadResult.empty()), calls);
    }

    @Test
    public void metadataTaskReadsTheFilesTags() throws Exception {
        String uri = base + "audio/episode2.mp3";
        // The shadow returns these tags only for a data source equal to this one, built from the
        // URI and an empty header map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Episode Two");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "The Podcast");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Speech");

        run(new MetadataTask(listener), uri);

        // Index 1 holds the result; index 0 holds the bad URI.
        DownloadResult tags = (DownloadResult) calls.get(1);
        assertEquals("Episode Two", tags.title);
        assertEquals("The Host", tags.artist);
        assertEquals("The Podcast", tags.album);
        assertEquals("2016", tags.year);
        assertEquals("Speech", tags.genre);
    }

    @Test
    public void unreadableFileGivesTheEmptyResult() throws Exception {
        String uri = base + "audio/missing.mp3";
        // Opening this source now throws, so the task cannot read it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<>()),
                new IllegalArgumentException("not readable"));

        run(new MetadataTask(listener), uri);

        // assertSame shows the delivered result is the very object DownloadResult.empty() returns.
        assertSame(DownloadResult.empty(), calls.get(1));
    }
}
