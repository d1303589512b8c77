/*
 * Handles each request on IntentService's worker thread, one at a time. onHandleIntent rejects
 * live streams, gets a file through getAudioFile, writes a MediaStore row and sets it as the
 * default. getDirectory and getTypeName turn the type into a folder and a display name. Every exit
 * goes through broadcast, which sends a local reply with the request's extras.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound (EXTRA_RINGTONE_TYPE,
 * a RingtoneManager type). A local file is used where it is; an asset (under EXTRA_AUDIO_FOLDER),
 * the cache's downloaded file or else the remote file itself is copied to the shared folder of
 * that type. The file is added to the MediaStore flagged for the type and set as the default, and
 * RINGTONE_SET is broadcast, or ERROR with EXTRA_ERROR_MESSAGE. A live stream can't be set. Both
 * broadcasts carry the request's extras back.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Required: onHandleIntent reads item.type with no null check.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Defaults to TYPE_RINGTONE when absent. Any type other than notification or alarm takes the
     * ringtone folder and name, but its MediaStore flag is set only when it equals TYPE_RINGTONE;
     * for example TYPE_ALL gets the Ringtones folder with all three flags false.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR";
    /**
     * Put only on ERROR broadcasts; RINGTONE_SET carries no message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Checked before any file work, so nothing is copied or written for a live stream.
        if (item.type.isLiveStream()) {
            broadcast(ACTION_ERROR, intent, getString(R.string.unable_to_set_live_stream, getTypeName(type)));
            return;
        }
        File file;
        // Only IOException becomes an ERROR broadcast, with e.toString() in the message; other
        // exceptions are not caught here.
        try {
            file = getAudioFile(item, folder, type);
        } catch (IOException e) {
            broadcast(ACTION_ERROR, intent, getString(R.string.unable_to_get_audio_file, e.toString()));
            return;
        }
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The type comes from the path's extension: a path ending in "ep1.mp3" gives "mp3" and
        // then "audio/mpeg". An unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // When type is one of the three known values, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Gives the internal or the external audio table, depending on whether the path lies under
        // external storage.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // an entry made for the same file before gives way to the new one
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // insert returns null on failure, which is reported as an ERROR naming the type.
        Uri ringtoneUri = resolver.insert(contentUri, values);
        if (ringtoneUri == null) {
            broadcast(ACTION_ERROR, intent, getString(R.string.unable_to_add_to_media_store, getTypeName(type)));
            return;
        }
        // Done only after a successful insert, so the default always points at the row just added.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        broadcast(ACTION_RINGTONE_SET, intent, null);
    }

    /**
     * A local file as it is; anything else copied to the shared folder of the type, under the
     * last segment of its uri.
     */
    private File getAudioFile(AudioItem item, String folder, int type) throws IOException {
        // A local file is used in place: it is not copied, and a failure never deletes it.
        if (item.isLocal()) {
            return new File(item.uri);
        }
        // The result of mkdirs is ignored; if the folder can't be made, opening the output stream
        // below throws IOException.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        // Named by the uri's last segment, so "a/b/ep1.mp3" becomes ep1.mp3 in the folder, and a
        // second item with the same last segment overwrites the first copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        HttpURLConnection connection = null;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioCacheService.SHARED_CACHE_FILE);
        // The source is tried in this order: an asset, then a cached download the map marks as
        // downloaded whose file exists, else HTTP. With folder "audio" and uri "ep1.mp3" the asset
        // path is "audio/ep1.mp3"; a null or empty folder uses the uri alone.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (cacheMap != null && cacheMap.isDownloaded(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
            in = new FileInputStream(cacheMap.getPath(item.uri));
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // The connection is closed here because the finally block below has not been reached
            // yet. A 404, for example, throws IOException("404 Not Found").
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String status = connection.getResponseCode() + " " + connection.getResponseMessage();
                connection.disconnect();
                throw new IOException(status);
            }
            in = connection.getInputStream();
        }
        // The output is closed in the inner finally before any delete. The outer finally closes
        // the input and, for HTTP, disconnects, on success and on failure.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream; each write copies only the count bytes
                // actually read.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Removes a partial copy, then rethrows so onHandleIntent sends ERROR.
            file.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // The Ringtones folder for every type that isn't notification or alarm.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The localized name placed in the error messages.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * No category: the screens' filters name the actions alone.
     */
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        // Copies all the request's extras, such as item, folder and type, so a receiver can tell
        // which request this reply answers.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        // Local broadcast: it reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
