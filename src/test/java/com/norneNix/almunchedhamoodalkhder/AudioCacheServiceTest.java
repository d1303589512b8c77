/*
 * Robolectric tests of AudioCacheService, run against a local stub server on port 8642. Each test
 * binds the service the way a list screen does and then queues downloads, cancels, deletes or
 * progress entries. It lets the started-service work run through Host.runStartedServices() and
 * then checks the file on disk, the entry's status and progress, and the local broadcasts the
 * recorder caught. The registered cache map and LocalBroadcastManager are shared by every test in
 * the process, so setUp clears the map and tearDown unregisters the receiver and stops the service
 * and server.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.norneNix.almunchedhamoodalkhder.CacheItem.CacheStatus;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The download test expects this uri to give a 1482-byte file, with 1482 reported as both
     * progress and total bytes.
     */
    private static final String EPISODE = "http://localhost:8642/audio/episode1.mp3";
    /**
     * Every extra read from a broadcast is this prefix plus a name, e.g. EXTRA + "TO_PATH" or
     * EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.norneNix.almunchedhamoodalkhder.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast the recorder receives, in order of arrival; last() searches it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Storage is marked mounted before the service starts; downloadsEpisodeIntoTheCache then
        // expects the file under StorageUtils.getCacheDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the background work of AsyncTasks runs as soon as it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a new process: no cache map registered yet
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The tests' uris all point at localhost:8642; a path the server lacks (missing.mp3)
        // answers 404, which failedDownloadEndsInError relies on.
        server = StubServer.start();
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
        for (String action : new String[] {AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED,
                AudioCacheService.ACTION_ERROR, FileDownloader.ACTION_PROGRESS}) {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too; an intent with no category still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        cache = bind();
        // Anything broadcast while binding and loading is dropped, so last() sees only what the
        // test itself caused.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one for all tests: the receivers of this test go
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Stopping the service makes the next bind() create a new instance; cacheSurvivesARestart
        // depends on that for assertNotSame.
        Host.stop(AudioCacheService.class);
        server.stop();
    }

    /**
     * The cache service as a list screen gets it: running, with the cache files selected as its
     * onServiceConnected does (Host.service gives the instance that a bindService hands over).
     */
    private AudioCacheService bind() {
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        service.ensureLoaded("Podcast14434_cache.dat");
        // Work that the bind queued runs now, before the test acts, so it cannot mix with the work
        // the test triggers.
        Host.runStartedServices();
        return service;
    }

    /**
     * Returns the most recent intent with exactly this action, or null if none came; each later
     * match overwrites found, so the last one wins.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsEpisodeIntoTheCache() {
        // download() returns true once the episode is queued; it stays QUEUED until the started
        // service runs on the next line.
        assertTrue(cache.download(EPISODE, false));
        assertEquals(CacheStatus.QUEUED, cache.getStatus(EPISODE));
        Host.runStartedServices();

        File file = new File(cache.getFilePath(EPISODE));
        assertEquals(1482, file.length());
        assertTrue(file.getPath().startsWith(StorageUtils.getCacheDirectory()));
        assertTrue(cache.isDownloaded(EPISODE));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
        Intent progress = last(FileDownloader.ACTION_PROGRESS);
        assertEquals(1482, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(1482, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        Intent status = last(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals(EPISODE, status.getStringExtra(EXTRA + "FILE"));
        // The STATUS extra carries the enum's name as a string, so it is parsed back with valueOf.
        assertEquals(CacheStatus.DOWNLOADED, CacheStatus.valueOf(status.getStringExtra(EXTRA + "STATUS")));
        assertEquals(file.getPath(), last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadOfACachedEpisodeLeavesNoDownloadNotification() {
        cache.download(EPISODE, false);
        Host.runStartedServices();

        // A second download of an episode that is already cached still returns true, and the
        // service leaves the foreground, so no download notification stays up.
        assertTrue(cache.download(EPISODE, false));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresThePlayIntentOnceTheFileIsThere() {
        Intent play = new Intent(app, AudioCacheServiceTest.class).setAction("PLAY");
        // The PendingIntent must fire only once the file is complete: no activity has started
        // before the service runs, and PLAY has started after it.
        cache.download(EPISODE, false, true, PendingIntent.getActivity(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        assertNull(shadowOf(app).getNextStartedActivity());
        Host.runStartedServices();

        assertEquals("PLAY", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(new File(cache.getFilePath(EPISODE)).exists());
    }

    @Test
    public void cancelledDownloadFetchesNothing() {
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTask runnables are collected instead of run, so the cancel is handled while the
        // download's background work is still waiting.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        cache.download(EPISODE, false);
        cache.cancelDownload(EPISODE);
        Host.runStartedServices();
        // the download's turn comes after the cancel
        for (Runnable task : waiting) {
            task.run();
        }
        Host.runStartedServices();

        assertEquals(CacheStatus.CANCELLED, cache.getStatus(EPISODE));
        assertFalse(cache.isDownloaded(EPISODE));
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        cache.download(EPISODE, false);
        Host.runStartedServices();
        String path = cache.getFilePath(EPISODE);

        assertTrue(cache.deleteFromCache(EPISODE));
        Host.runStartedServices();

        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(EPISODE));
        assertEquals(CacheStatus.READY, cache.getStatus(EPISODE));
        assertEquals(path, last(AudioCacheService.ACTION_DELETED).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cacheSurvivesARestart() {
        // Progress is set before the download so the restart can show that both the position
        // (4000) and the downloaded flag are persisted.
        cache.setProgress(EPISODE, 4000);
        cache.download(EPISODE, false);
        Host.runStartedServices();
        String path = cache.getFilePath(EPISODE);

        Host.stop(AudioCacheService.class);
        // Clearing the registered map imitates a new process, so the restarted service can only
        // get the entry back from the saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = bind();

        assertNotSame(cache, restarted);
        assertTrue(restarted.isDownloaded(EPISODE));
        assertEquals(path, restarted.getFilePath(EPISODE));
        assertEquals(CacheStatus.DOWNLOADED, restarted.getStatus(EPISODE));
        assertEquals(4000, restarted.getProgress(EPISODE));
    }

    @Test
    public void screenCacheFileIsMergedIntoTheCurrentOneAndDeleted() {
        // New entries now go to the screen's file rather than audio_cache.dat, so after the
        // restart that file holds the only copy of the episode until ensureLoaded merges it.
        cache.setCurrentFile("Podcast28134_cache.dat");
        cache.download(EPISODE, false);
        Host.runStartedServices();
        assertTrue(app.getFileStreamPath("Podcast28134_cache.dat").exists());

        Host.stop(AudioCacheService.class);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast28134_cache.dat", null);
        AudioCacheService restarted = bind();
        restarted.ensureLoaded("Podcast28134_cache.dat");
        Host.runStartedServices();

        assertTrue(restarted.isDownloaded(EPISODE));
        assertFalse(app.getFileStreamPath("Podcast28134_cache.dat").exists());
    }

    @Test
    public void leastRecentlyUsedEntryGoesWithItsFileWhenTheCacheIsFull() {
        cache.download(EPISODE, false);
        Host.runStartedServices();
        String path = cache.getFilePath(EPISODE);

        // With EPISODE already cached, adding getDefaultCacheSize() more entries gives one more
        // entry than that count, so the least recently used one, EPISODE, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setProgress("http://localhost:8642/audio/other" + i + ".mp3", 0);
        }
        Host.runStartedServices();

        assertFalse(cache.isInCache(EPISODE));
        assertFalse(new File(path).exists());
        // Eviction deletes the evicted entry's file and reports its path in ACTION_DELETED, just
        // as an explicit delete does.
        assertEquals(path, last(AudioCacheService.ACTION_DELETED).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void failedDownloadEndsInError() {
        String missing = "http://localhost:8642/audio/missing.mp3";
        cache.download(missing, false);
        Host.runStartedServices();

        assertEquals(CacheStatus.ERROR, cache.getStatus(missing));
        assertFalse(cache.isDownloaded(missing));
        assertFalse(new File(cache.getFilePath(missing)).exists());
        Intent error = last(AudioCacheService.ACTION_ERROR);
        // The server's 404 shows up in the error message, and FILE names the failed uri.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
    }
}
