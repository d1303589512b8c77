package com.norneNix.almunchedhamoodalkhder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the episodes of a playlist with one MediaPlayer. The screens hand it a playlist and send
 * it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it tells them what it does with local
 * broadcasts, and shows a notification while it plays. A downloaded episode plays from its file in
 * the audio cache, any other is streamed from its uri. The playlist managers tell it about
 * playlists they load or expand, so that a running service keeps playing the current version of
 * its playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.norneNix.almunchedhamoodalkhder.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.norneNix.almunchedhamoodalkhder.audio.action.STOP";
    private static final String ACTION_NEXT = "com.norneNix.almunchedhamoodalkhder.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.norneNix.almunchedhamoodalkhder.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.norneNix.almunchedhamoodalkhder.extra.TITLE";
    private static final String EXTRA_SEEK_TO = "com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.norneNix.almunchedhamoodalkhder.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.norneNix.almunchedhamoodalkhder.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.norneNix.almunchedhamoodalkhder.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The running instance, null while none runs. */
    private static volatile AudioService instance;

    /** The playlist being played. */
    volatile Playlist playlist;

    /** Index in the playlist of the track in the player, -1 before the first. */
    public int currentIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;
    /** Set by the screen that hands over the playlist; sent back with every STATE_CHANGED. */
    public int playerType;

    private MediaPlayer player;
    /** The track in the player, null before the first. */
    private AudioItem item;
    private boolean streaming;
    private int seekOnPrepared;
    /** TITLE of the last PLAY intent: the now-playing text until its track is in the player. */
    private String title;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            move(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(false);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screens hand over their playlist before they send PLAY: TRACK_INDEX is an index into it. */
    public void setPlaylist(Playlist playlist) {
        adopt(playlist);
    }

    /** A new version of the playlist: the track in the player keeps its place by its uri. */
    private void adopt(Playlist playlist) {
        this.playlist = playlist;
        if (item != null && playlist != null) {
            currentIndex = playlist.indexOfUri(item.uri);
        }
    }

    /** The track in the player; an empty item before the first. */
    public AudioItem getCurrentItem() {
        return item != null ? item : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * A screen uses the service: it handed over its playlist, is about to play, or has its cache
     * service now. The service sends its state again so the screens show it.
     */
    public void setActive(boolean active) {
        if (active) {
            sendState();
        }
    }

    /** True once a track is in the player: the screens then share what it plays. */
    public boolean isActive() {
        return item != null;
    }

    /** The title of the track in the player, else the TITLE given with PLAY, else "no track". */
    public String getNowPlayingText() {
        if (item != null && item.title != null) {
            return item.title;
        }
        return title != null ? title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a prepared track: its position and duration are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track in the player is streamed from its uri. */
    public boolean isStreaming() {
        return item != null && streaming;
    }

    /** The track in the player plays from a file: the cached download, a local file or an asset. */
    public boolean isLocalPlayback() {
        return item != null && !streaming;
    }

    /** Position in the track in ms, -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in ms, 0 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    /** Moves the track in the player to the position (ms); a track being prepared starts there. */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepared = position;
        } else {
            return;
        }
        sendPosition(position);
    }

    /**
     * Plays TRACK_INDEX of the playlist, from SEEK_TO when given. The track in the player goes on
     * (a paused one resumes). A service without the playlist named by PLAYLIST_ID has the
     * podcast's manager load it (PLAYLIST_LOAD_INTENT) and plays when it is loaded.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingSeek = seek;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        pendingPlaylistId = null;
        playTrack(index, seek);
    }

    private void playTrack(int index, int seek) {
        AudioItem next = playlist != null ? playlist.getItem(index) : null;
        if (next == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (index == currentIndex && next.isSameItem(item) && state != PlaybackState.Stopped) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        boolean changed = index != currentIndex;
        currentIndex = index;
        item = next;
        seekOnPrepared = Math.max(seek, 0);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.SHARED_CACHE_FILE);
        streaming = !next.isLocal() && !next.isAsset() && (cache == null || !cache.isDownloaded(next.uri));
        try {
            if (next.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + next.uri : next.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(next.isLocal() || streaming ? next.uri : cache.getPath(next.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        if (changed) {
            broadcastManager.sendBroadcast(message(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
        broadcastManager.sendBroadcast(message(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            int position = getPosition();
            player.reset();
            setState(PlaybackState.Stopped);
            sendPosition(Math.max(position, 0));
        }
    }

    /**
     * NEXT and PREVIOUS: the playlist moves following its order and repeat mode, and the track it
     * moves to plays from its start. At an end it cannot pass, nothing changes.
     */
    private boolean move(boolean forward) {
        if (playlist == null) {
            return false;
        }
        playlist.setCurrentIndex(currentIndex);
        if (forward) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        if (index == currentIndex || index < 0) {
            return false;
        }
        playTrack(index, 0);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** One track repeats from its start; else the next one plays, and at the end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (!move(true)) {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        player.reset();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(message(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText())));
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        sendState();
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_service_notification, notification());
        } else {
            startForeground(R.id.audio_service_notification, notification());
        }
    }

    private Notification notification() {
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
    }

    private void sendState() {
        broadcastManager.sendBroadcast(message(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, item));
    }

    private void sendPosition(int position) {
        broadcastManager.sendBroadcast(message(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_FILE, item.uri)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    private static Intent message(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** A manager loaded this playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * A manager expanded a playlist; it passes the expanded one (which reaches the screens through
     * its broadcast).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * A running service that holds the same playlist (same id) takes the one given, with its
     * state, unless it holds no episodes (the placeholder a screen expands from: the service keeps
     * what it plays until the screen hands over the expanded one); one whose PLAY waits for this
     * playlist takes it and plays. Both on the main thread: managers load in theirs.
     */
    private static void takePlaylist(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            if (playlist.size() > 0) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playlist.playbackState = service.state;
                        service.adopt(playlist);
                    }
                });
            }
        } else if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.pendingPlaylistId = null;
                    service.adopt(playlist);
                    service.playTrack(service.pendingIndex, service.pendingSeek);
                }
            });
        }
    }
}
