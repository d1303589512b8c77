/*
 * Starts SetRingtoneService the way a list screen does and runs it through Host. It then checks
 * the local broadcasts the recorder caught and the entries MediaStoreProvider received through
 * insert. One case downloads a remote episode from the server, one uses an episode cached earlier
 * with the server stopped, and one shows a live stream being refused.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same URI is cached first and then set, in the cached-episode case.
     */
    private static final String EPISODE_2 = "http://localhost:8642/audio/episode2.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by recorder, which listens for both result actions.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StubServer server;
    private MediaStoreProvider mediaStore;

    /** The host's MediaStore, as far as the service uses it: its entries by uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Only insert stores anything. Each new entry's URI ends with an id of the map's size plus
         * one.
         */
        final Map<Uri, ContentValues> entries = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert on a base URI gets id 1, the second id 2.
            Uri entry = ContentUris.withAppendedId(uri, entries.size() + 1);
            entries.put(entry, values);
            return entry;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws IOException {
        // This makes Environment report mounted external storage while the service runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new process: no cache map registered yet
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Registering under MediaStore.AUTHORITY sends the resolver's media URIs to this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        server = StubServer.start();
        // as the list screens listen
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        Host.stop(AudioCacheService.class);
        // The cached-episode case stops the server itself and sets the field to null, so it is not
        // stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the service as a list screen does for a row, and runs it. */
    private void setAs(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        app.startService(intent);
        Host.runStartedServices();
    }

    @Test
    public void episodeBecomesTheDefaultRingtone() {
        setAs(new AudioItem("http://localhost:8642/audio/episode1.mp3", "Episode 1", "", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_RINGTONE);

        // Exactly one result broadcast, and it is a success.
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());
        // The URI stored as the default ringtone must be a key in the map, so the service inserted
        // this entry and then made it the default.
        ContentValues entry = mediaStore.entries.get(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        // The file is named after the URI's last path segment and lies in the public Ringtones
        // directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode1.mp3"), file);
        assertEquals(1482, file.length());
        assertEquals("Episode 1", entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void cachedEpisodeIsSetWithoutTheServer() {
        // AsyncTask work runs inline on the calling thread, so the download is done when the calls
        // below return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // This selects the cache map file that setUp registered with null.
        cache.setCurrentFile("audio_cache.dat");
        cache.download(EPISODE_2, false);
        Host.runStartedServices();
        // With the server gone a new download cannot succeed, so success below shows the cached
        // file was used.
        server.stop();
        server = null;

        setAs(new AudioItem(EPISODE_2, "Episode 2", "", AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());
        ContentValues entry = mediaStore.entries.get(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
        // The copy has the same length as the cached file.
        assertEquals(new File(cache.getFilePath(EPISODE_2)).length(), file.length());
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void liveStreamIsAnError() {
        setAs(new AudioItem("http://localhost:8642/live/radio", "Live", "", AudioItem.TrackType.LIVE_STREAM),
                RingtoneManager.TYPE_ALARM);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0).getAction());
        // The message names the requested type, "alarm sound" for TYPE_ALARM.
        assertEquals("A live stream cannot be set as alarm sound",
                broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertTrue(mediaStore.entries.isEmpty());
        // Nothing was inserted, so no default alarm URI was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
