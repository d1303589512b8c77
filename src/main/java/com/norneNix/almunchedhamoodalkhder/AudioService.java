package com.norneNix.almunchedhamoodalkhder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the episodes of a playlist. The playlist managers tell it about playlists they load or
 * expand, so that a running service keeps playing the current version of its playlist.
 */
public class AudioService extends Service {
    /** The running instance, null while none runs. */
    private static volatile AudioService instance;

    /** The playlist being played. */
    volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A manager loaded this playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * A manager expanded a playlist; it passes the playlist the expansion started from (the
     * expanded one reaches the screens through its broadcast).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /** A running service that holds the same playlist (same id) takes the one given. */
    private static void takePlaylist(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            service.playlist = playlist;
        }
    }
}
