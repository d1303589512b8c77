/*
 * Drives the detail screen for one podcast track. It shows the track's metadata, play and pause
 * buttons, a seek bar with current and total times, a status line and download actions, and turns
 * taps into commands for two bound services: one plays audio, the other downloads and caches
 * files. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of it, so the service references are null whenever the screen is stopped and nearly
 * every method checks them first. Updates arrive through the receivers and the connection
 * callbacks, which compare the message's file or track against playlist and trackIndex before
 * touching any view. loadTrack fills the views for a track, restores its saved seek position and
 * then syncs the controls with the player.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail activity that keeps one selected track (trackIndex) of a playlist on screen. It hands
 * playback to the audio service only when the user starts it, and otherwise just mirrors whatever
 * the services report about that track.
 */
public class Podcast14434_Episode extends AndromoActivity {
    /**
     * Item ids for the playback context menu. onCreateContextMenu adds them through addMenuItem
     * and onContextItemSelected dispatches on them. They must stay distinct from each other,
     * because addMenuItem skips any id that is already in the menu.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Static, so it is shared by every instance of this screen. When false, the context menu
     * offers no download or download-and-play entries, and onPrepareOptionsMenu hides the
     * download, cancel and delete options.
     */
    private static boolean downloadEnabled;

    /**
     * Shared helper that isParentReachable asks whether up-navigation to a parent screen is
     * possible.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Activity data
    int podcastIndex = -1;
    /**
     * The playlist whose track is shown. It is null until onStart, onNewIntent or the audio
     * connection supplies one. When the service holds an equal playlist (isSamePlaylist), this
     * field is swapped for the service's instance, so the current index the service moves is seen
     * here too.
     */
    private Playlist playlist;
    /**
     * -1 means no track is selected. Only loadTrack assigns it from a requested index, and only
     * when the playlist has an item there. Most checks compare it with the service's currentIndex
     * or with the playlist's own current index.
     */
    private int trackIndex = -1;

    // Options menu items
    private boolean showShare = false;
    /**
     * Captured in onCreateOptionsMenu and null before the menu first exists, so every method that
     * toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Layout widgets
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily and cleared in onStop. Code reaches it through getSeekBar, resetSeekBar or
     * setupSeekBar, and the last one always looks it up again.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;

    /**
     * Visibility flag that the blinker flips on each tick, so the current-time text alternates
     * between shown and hidden while playback is not paused.
     */
    private boolean blinkVisible;

    // Audio player service
    private boolean serviceBound;
    /**
     * Set before bindService and cleared only in onStop. Together with serviceBound it stops
     * onStart from binding twice, and it makes onStop call unbindService even when the connection
     * never completed.
     */
    private boolean audioBindPending;
    /**
     * Live reference to the playback service. It is set in onServiceConnected and cleared on
     * disconnect and in onStop, so it can become null between any two user actions.
     */
    private AudioService audioService;

    // Audio cache service
    private boolean cacheBound;
    /**
     * Same role for the cache service as audioBindPending has for the player: set before binding
     * and cleared in onStop.
     */
    private boolean cacheBindPending;
    private AudioCacheService cacheService;

    // Other data
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler, used to post the delayed status refresh after a file is deleted.
     */
    private final Handler handler = new Handler();

    // Toolbar colors
    private int toolbarColor;
    /**
     * Tint used for the control icons and time and status texts. It keeps this starting value
     * until applyToolbarColor resolves one from the theme or receives one from the toolbar swatch.
     */
    private int toolbarTint = 0xdfffffff;

    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, which keeps
     * registration and unregistration paired across start/stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Get the seek bar
    private SeekBar getSeekBar() {
        // Finds the view only once. The result can still be null if the layout lacks it, so
        // callers check the return value and then use the field directly.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    // Broadcast receiver for audio player messages
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action. Each branch touches views or the cache only when the message
         * concerns the track this screen shows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playback state changed in the player. The controls, blinking time and status line
            // all follow the new state.
            if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play/pause buttons
                String stateValue = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");

                // Reacts only when the message has player type 2 (the value this activity sets
                // whenever it hands its playlist to the service), a playlist is loaded, the
                // playlist's current index is the shown track, and the broadcast item is that same
                // item. Any other combination means the player is busy with something else, so the
                // controls fall back to the idle play layout.
                if (playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException if the state extra is
                    // missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    updatePlayControls(state == AudioService.PlaybackState.Playing);

                    // These four branches mirror syncWithService, which derives the same UI from
                    // the service directly; keep the two in step when changing either.
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        // resolveCacheState prefers the file's stored cache status and falls back
                        // to PLAYING only when the cache reports NONE. A file that is already
                        // downloaded therefore keeps showing as downloaded while it plays.
                        showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        // A stopped player still blinks the time, just like an idle one; only
                        // Paused stops the blinking.
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While the player prepares, the status line reads "buffering" only for a
                        // remote item that is not yet in the cache. A local or cached file leaves
                        // the previous status in place.
                        startBlinking();
                        // If there is an item in the playlist, check its cache status
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isDownloadable()) {
                                    // If it is a remote file and it is not downloaded,
                                    // we must be in the process of buffering it
                                    boolean isDownloaded = false;
                                    if (cacheService != null) {
                                        isDownloaded = cacheService.isDownloaded(currentItem.uri);
                                    }

                                    if (!isDownloaded) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Reload the menu if the playlist changed
                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                        // The state extra is parsed a second time here. Only a Playing state
                        // refreshes the goto-current-track option.
                        updateGotoTrackItem();
                    }
                } else {
                    // Reset the play controls
                    resetSeekBar();
                    // Reached for messages about another track or another player type, so this
                    // screen stops looking as if it were playing.
                    updatePlayControls(false);
                    startBlinking();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress seek bar
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                // isCurrentFile rejects a null or empty path and any file other than the shown
                // track's URI, so position updates for other tracks are ignored.
                if (isCurrentFile(path)) {
                    int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // Uses the field directly because getSeekBar has just filled it.
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }

                    // Save the progress in the file cache
                    if (cacheService != null) {
                        // Persisting every reported position lets restoreSeekProgress put the bar
                        // back at this point the next time the track is opened.
                        cacheService.setProgress(path, position);
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
                // The current track has changed - reload the selected track details
                int trackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the outer one is named explicitly. A
                // missing extra gives -1, and loadTrack changes nothing unless the playlist has an
                // item at the index it receives.
                if (trackIndex != Podcast14434_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
                // Change the activity status by showing the error
                if (audioService != null) {
                    // The error is only shown while the player is bound, because the message comes
                    // from it.
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // Broadcast receiver for audio cache messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache service has finished loading a cache file. Only the two files this
            // activity asks for in cacheConnection and onStart matter, since menu visibility
            // depends on their contents.
            if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
                // Update menu items after loading cache file
                String file = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                if (file != null &&
                        (file.equals("audio_cache.dat") ||
                                file.equals("Podcast14434_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Update the download menu items with the download status
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // getCurrentFileUri returns an empty string when no track is shown, so the
                // non-empty check keeps an empty path from matching that case.
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Update status message and download menu items
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    // Hide the download progress bar if it is visible
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // Update the status of the file in the cache
                    if (cacheService != null && playlist != null) {
                        // Get the current seek position from the audio player (in case it is different)
                        int seekPosition = -1;
                        // A live position is taken from the player only when it holds this exact
                        // track. -1 marks "no live position", in which case only the status is
                        // stored and the saved progress is left unchanged.
                        if (isPlayingCurrentTrack()) {
                            seekPosition = audioService.getPosition();
                        }

                        if (seekPosition != -1) {
                            cacheService.setProgressAndStatus(path,
                                    seekPosition,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(path, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
                // Update status message and download icon
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    // Shows the deleted message first. The delayed task below replaces it with the
                    // real playback or cache state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Replaces the deleted message about 4.5 seconds later. The task checks
                        // both services again because onStop may have unbound them during the
                        // delay, and then refreshes the menu so the delete and download options
                        // reflect the removed file.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Update the playback status or show the file cache status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast shows at once, alongside the status text, so the deletion is
                    // visible even if the status line is off screen.
                    Toast.makeText(Podcast14434_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Update status message and download menu item with the download status
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    // The cache reports the download of this file cancelled. Status and menu
                    // refresh, so the download option can reappear.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
                // Update status message and download menu item with the download error
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    // A non-empty message from the service goes into the error_message format.
                    // Otherwise the generic ERROR label from the cache status is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the status and menu items
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                // This action carries the file under the FILE extra, not FROM_URI like the other
                // cache actions.
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    String statusData = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
                    if (statusData != null) {
                        // valueOf throws IllegalArgumentException for a status name the enum does
                        // not define. A null extra is skipped by the check above.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusData);
                        showCacheStatus(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Broadcast receiver for file downloader messages
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Progress for a download in flight. Messages for other files are ignored by the URI
            // check.
            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update status message and download icon
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    // Update the status with the current download progress
                    long progress = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);

                    // A positive total means the size is known, so the message shows "x of y" and
                    // the bar is sized. Without a total only the received amount is shown and the
                    // bar is left as it was.
                    if (total > 0) {
                        // Update the status message and progress bar
                        String statusFormat = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusMessage(FormatUtils.formatProgress(context, progress, total, statusFormat));

                        // Both byte counts go through the same conversion, so the bar's range and
                        // position keep the same scale however FormatUtils maps bytes to units.
                        int currentValue = FormatUtils.toProgressUnits(progress);
                        int maxValue = FormatUtils.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(currentValue);
                            // The bar stays visible while the converted progress is below the
                            // converted total and hides once they are equal. The last progress
                            // message of a finished download therefore removes it even before
                            // DOWNLOADED arrives.
                            downloadProgress.setVisibility(currentValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Update the status message without the progress bar
                        String statusFormat = context.getString(R.string.downloading_x_bytesize);
                        // Unknown total: only the received amount is formatted.
                        setStatusMessage(FormatUtils.formatProgress(context, progress, statusFormat));
                    }
                    updateMenuItems();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update status message and download menu item with the download status
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // The downloader's own cancel message. Unlike the cache version, it also hides the
                // progress bar.
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action)) {
                // Update status message and download menu item with the download error
                String path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // Download error from the downloader. The service's message is shown when present,
                // and the progress bar is hidden in either case.
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    // Connection with the audio player service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service. If it yields null, the method returns
            // before serviceBound is set, but audioBindPending stays true, so onStop still
            // unbinds.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            // Marks the connection live so onStart and startPlaybackService do not bind again.
            serviceBound = true;

            // Set up the seek bar with the current progress
            setupSeekBar();

            // Set up the state according to what is playing
            if (playlist != null) {
                // Reconciles the playlists. If the service has none, it gets this one. If it holds
                // an equal playlist, this screen adopts the service's instance so both share one
                // current index. A different playlist is replaced only when it is not preparing,
                // playing or paused.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service does not have a playlist yet, set the original one
                    audioService.setPlaylist(playlist);
                    // Tags the player with type 2, the same value STATE_CHANGED messages are
                    // filtered on, so later state broadcasts reach this screen's handling.
                    audioService.playerType = 2;
                } else {
                    // The service has a playlist - check if it is the same one containing this track
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist, use the playlist from the service to reflect any changes
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // The service has a different playlist but it is not playing - replace with this one
                        audioService.setPlaylist(playlist);
                        // Reached only when the service's other playlist is idle. A playlist that
                        // is preparing, playing or paused is left in place, and this screen then
                        // keeps its own playlist with the controls showing idle.
                        audioService.playerType = 2;
                    }
                }
                // Rebuilding the menu makes onPrepareOptionsMenu recompute the goto-current-track
                // option against the playlist chosen above.
                supportInvalidateOptionsMenu();

                // Reset the blinking timer if the paused item is the current one
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    // When the player is paused on the shown track, the time should stay steady
                    // rather than blink, so the blinker is stopped.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameItem(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // This activity has no playlist - load it from the service if it is active
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen takes the service's playlist only when
                // it is non-empty and was set by player type 2. This can happen when the activity
                // is recreated while playback continues.
                if (servicePlaylist != null &&
                        servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Check if the current activity matches the service playlist's class name
                    String currentClassName = Podcast14434_Episode.this.getClass().getName();
                    // Matches on the exact class name, or on the class name containing the
                    // playlist's activityName, before adopting it.
                    if (currentClassName.equals(servicePlaylist.activityClassName) ||
                            currentClassName.contains(servicePlaylist.activityName)) {
                        // Adopting the playlist is followed by loading its current track, so the
                        // screen shows what the service is playing.
                        playlist = servicePlaylist;

                        // Load the current track details after getting the playlist
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service dies unexpectedly. The references are cleared, but
            // audioBindPending is left alone, so onStop still calls unbindService.
            serviceBound = false;
            audioService = null;
        }
    };

    // Connection with the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // cacheBound becomes true even if the reference yields null, and every use below
            // checks cacheService itself.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Points the service at this activity's cache file and makes sure the podcast
                // cache file is loaded. The LOADED broadcast for either file later triggers
                // updateMenuItems.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.ensureLoaded("Podcast14434_cache.dat");

                if (playlist != null) {
                    // Show the download status and progress for the current track
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Shows the stored status (downloaded, downloading and so on) for the
                        // selected track now that the cache is available.
                        refreshCacheStatus(audioItem.uri);

                        // Set the current seek position
                        // Skip if the audio player is playing this file since
                        // its setupSeekBar() call takes priority.
                        boolean alreadySet = false;
                        // Same test as isPlayingCurrentTrack. When the player holds this track,
                        // its live position from setupSeekBar wins over the stored one.
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex) {
                                alreadySet = true;
                            }
                        }

                        if (!alreadySet) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }
                    // Menu visibility depends on cache state that was unavailable until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Blink the current time display to show that playback is in progress
    private void startBlinking() {
        // Does nothing until setCurrentTime has looked up the time view. When it does start, it
        // forces the text visible so blinking begins from a shown state.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        // Stopping leaves the text at whatever visibility the last tick set.
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Timer whose ticks toggle the current-time text. BlinkTimer decides the tick interval; this
     * code only sets and then flips blinkVisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Applies the flag and then inverts it, so consecutive ticks alternate: visible,
                // hidden, visible.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Show a message in the status text box
    private void setStatusMessage(String message) {
        // Lazy lookup. onStop clears statusText, so after a restart the view is found again here.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    // Set the audio size display
    private void setTotalTime(String text) {
        // Lazy lookup of the total-time view; nothing is written if the layout lacks it.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // Also fills currentTimeText, which startBlinking and the blinker depend on; blinking
        // stays off until this has run once.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    // Update a cache item menu item's visibility based on its state
    private void updateMenuItems() {
        // Set only when some item's visibility actually changes. Repeated progress broadcasts
        // therefore do not rebuild the menu every time.
        boolean invalidateOptions = false;

        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadableItem = (currentItem != null && currentItem.isDownloadable());
            // Download and cancel apply only to remote items that are not yet fully downloaded.
            boolean showActionItems = (isDownloadableItem &&
                    !cacheService.isDownloaded(currentFile));

            // Update the item visibility
            // Download file
            if (downloadItem != null) {
                boolean currentState = downloadItem.isVisible();
                // Offered only when the cache status is not queued, downloading, downloaded or
                // playing (see isDownloadable).
                boolean newState = (showActionItems && isDownloadable(currentFile));
                if (currentState != newState) {
                    downloadItem.setVisible(newState);
                    invalidateOptions = true;
                }
            }

            // Cancel download
            if (cancelDownloadItem != null) {
                boolean currentState = cancelDownloadItem.isVisible();
                // Counts only DOWNLOADING here; onPrepareOptionsMenu also counts QUEUED when it
                // recomputes this item.
                boolean newState = showActionItems &&
                        isDownloading(currentFile);
                if (currentState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    invalidateOptions = true;
                }
            }

            // Delete file
            if (deleteItem != null) {
                boolean currentState = deleteItem.isVisible();
                // Delete is the counterpart of download: shown only for a downloadable item whose
                // file is already in the cache.
                boolean newState = (isDownloadableItem &&
                        cacheService.isDownloaded(getCurrentFileUri()));
                if (currentState != newState) {
                    deleteItem.setVisible(newState);
                    invalidateOptions = true;
                }
            }
        } else {
            // Without the cache service or a playlist nothing can be downloaded or deleted, so all
            // three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptions = true;
            }
        }

        // Update the compat action bar items
        if (invalidateOptions) {
            // Any change makes onPrepareOptionsMenu recompute the same items, and that method also
            // applies the downloadEnabled gate this one leaves out.
            supportInvalidateOptionsMenu();
        }
    }

    // Sync the controls with the audio service state
    private void syncWithService() {
        // Pulls the state straight from the player instead of waiting for a broadcast. loadTrack
        // calls it so a newly shown track immediately reflects the service.
        if (audioService != null) {
            // Uses the player's overall playing flag, not a per-track check, to choose between the
            // play and pause buttons.
            boolean isPlaying = audioService.isPlaying();

            // Show the play/pause button
            updatePlayControls(isPlaying);

            // Figure out which state the player is in
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                // Update the timer and seek bar
                setupSeekBar();

                startBlinking();

                // Update the cache status
                showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();

                // Update the cache status
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();

                // Update the cache status
                showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();

                // If there is an item in the playlist, check its cache status
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable()) {
                            // If it is a remote file and it is not downloaded,
                            // we must be in the process of buffering it
                            boolean isDownloaded = false;
                            if (cacheService != null) {
                                isDownloaded = cacheService.isDownloaded(currentItem.uri);
                            }

                            if (!isDownloaded) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    // Reset the seek bar and the current time
    private void resetSeekBar() {
        // Resets both the bar and the time text, so a stopped track starts from 0:00 on screen.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Show the current and total time according to the last loaded file info and
    // current seek bar position
    private void setupSeekBar() {
        // Always looks the view up again and overwrites the field, which re-attaches it after
        // onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // Only update the seek bar if this file is playing
            boolean playlistMatch = (playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
            // True only when the service holds an equal playlist and its current index is the
            // shown track.
            boolean sameTrack = (playlistMatch &&
                    audioService.currentIndex == trackIndex);

            // Live values are used only when the player is prepared and on this track. In every
            // other case the bar shows the cached progress instead.
            if (audioService.isPrepared() && sameTrack) {
                // Update the duration fields with the audio service info
                seekBar.setMax(audioService.getDuration());

                int currentPos = audioService.getPosition();

                // A position of 0 or less shows 0:00.
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(FormatUtils.formatTime(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Show the current track duration
                int duration = audioService.getDuration();
                String durationString = "0:00";
                // A duration of 0 or less shows 0:00, so an unprepared length never prints as a
                // negative time.
                if (duration > 0) {
                    durationString = FormatUtils.formatTime(duration);
                }
                setTotalTime(durationString);

                // Update the seekbar whenever playback is active
                if (audioService.isPlaying()) {
                    // Starts the once-per-second refresh loop; progressUpdater keeps reposting
                    // itself only while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Set the duration fields with previously saved state or the cache info
                AudioItem currentItem = null;
                // Falls back to the position the cache stored for this track, for example from
                // POSITION_CHANGED messages or earlier seeks.
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

                // If the file is in the cache, update the seek bar
                if (cacheService != null && currentItem != null) {
                    int currentPos = cacheService.getProgress(currentItem.uri);

                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(FormatUtils.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data only the bar is reset; the time text keeps its previous
                    // value.
                    seekBar.setProgress(0);
                }
            }

            // The listener is attached again on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls arrive with fromUser false and are ignored,
                    // so only a drag by the user seeks or stores a position.
                    if (fromUser && audioService != null) {
                        // Only update the audio player if this file is playing
                        boolean playlistMatch = (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack = (playlistMatch &&
                                audioService.currentIndex == trackIndex);
                        // Seeks the player only if it holds this track. Otherwise the new position
                        // is just stored and used as the start point the next time playback
                        // begins.
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatTime(progress));

                        // Save the progress in the file cache
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the play/pause button
            updatePlayControls(audioService.isPlaying() && sameTrack);
        }
    }

    // Update the progress seek bar based on the position from the media player
    private Runnable progressUpdater = new Runnable() {
        // Runs only while the player is playing or paused. It updates the bar only for the shown
        // track and reposts itself only while playing, so a pause ends the loop after one final
        // update.
        @Override
        public void run() {
            // Only update the progress if the media player is active
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Only update the seek bar if this file is playing
                boolean playlistMatch = (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean sameTrack = (playlistMatch &&
                        audioService.currentIndex == trackIndex);

                if (sameTrack) {
                    // Same zero-or-negative rule as setupSeekBar: the bar and text reset to 0:00.
                    int currentPos = audioService.getPosition();
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(FormatUtils.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Keep updating the progress bar while playback is still in progress
                if (audioService.isPlaying()) {
                    // onStop clears seekBar and audioService, so a run that is still pending after
                    // stop fails the check above and the loop ends.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Start playing, streaming or downloading the selected track
    private void startPlayback(PlayMode selectedPlayMode) {
        // Does nothing without a playlist or with a selected index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Hand the playlist to the player if it is ready
            if (audioService != null) {
                // Hands over the playlist before sending PLAY, so the track index in the intent
                // refers to this playlist, and tags it with player type 2 for the broadcast
                // filter.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Device files and bundled assets play directly. The start position is taken from
                // the seek bar and saved to the cache as well.
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    // Start local playback
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    // Send the track index and player type
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

                    // Start the player from the current progress
                    int currentProgress = getSeekPosition();
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", currentProgress);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, currentProgress);
                    }

                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startPlaybackService(intent);
                } else if (!audioItem.isStreamingOnly() && audioItem.isDownloadable()) {
                    // Start buffered playback
                    if (cacheService != null) {
                        // Cached remote file: plays from the cache, the same way as a local file.
                        if (cacheService.isDownloaded(audioItem.uri)) {
                            // Start local playback
                            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);

                            // Send the track index and player type
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

                            // Start the player from the current progress
                            int currentProgress = getSeekPosition();
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", currentProgress);
                            cacheService.setProgress(audioItem.uri, currentProgress);

                            CacheItem.CacheStatus status;
                            // Shows STREAMING when the player is already streaming this same file,
                            // otherwise PLAYING.
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            showCacheStatus(status);
                            startPlaybackService(intent);
                        } else {
                            // Not cached: STREAM mode plays over the network. Any other mode
                            // downloads the file for later, provided its cache status allows a new
                            // download.
                            if (selectedPlayMode == PlayMode.STREAM) {
                                // Start streaming
                                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);

                                // Send the track index and player type
                                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

                                // Start the player from the current progress
                                int currentProgress = getSeekPosition();
                                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", currentProgress);
                                cacheService.setProgress(audioItem.uri, currentProgress);

                                CacheItem.CacheStatus status;
                                // Shows PLAYING if the player already plays this file locally,
                                // otherwise STREAMING.
                                if (audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isLocalPlayback()) {
                                    status = CacheItem.CacheStatus.PLAYING;
                                } else {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                                showCacheStatus(status);
                                startPlaybackService(intent);
                            } else if (isDownloadable(audioItem.uri)) {
                                // Download for future playback
                                String pathToDownload = audioItem.uri;
                                // An empty URI starts neither a download nor a message.
                                if (pathToDownload != null && pathToDownload.length() > 0) {
                                    // Check if external storage is available
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Save the current seek position for the file
                                        cacheService.setProgress(audioItem.uri, getSeekPosition());

                                        // Download the file
                                        boolean downloading = cacheService.download(pathToDownload,
                                                true);
                                        if (!downloading) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Without external storage no download is attempted.
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached for downloadable remote items when the cache service is not
                        // bound, since every non-local path here needs it. Items that are neither
                        // local, asset nor downloadable fall through with no action.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Get the current download URL
    private String getCurrentFileUri() {
        // Returns an empty string, never null, when there is no playlist or no item at trackIndex.
        // Callers compare URIs against it only after rejecting empty paths, so "no track" matches
        // nothing.
        if (playlist != null) {
            // Get the current item
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Get the URI to download
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    // Check if the file can be downloaded
    private boolean isDownloadable(String fromUri) {
        // Unbound cache means no download can be offered.
        if (cacheService == null) {
            return false;
        }

        // Any status outside these four (NONE, CANCELLED, ERROR, STREAMING, PAUSED and so on)
        // counts as downloadable, so a stream in progress can still be saved.
        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        // Return true if the file is not queued, downloading, downloaded or playing
        return (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
    }

    // Check if the file is being downloaded
    private boolean isDownloading(String fromUri) {
        // Only DOWNLOADING counts; a queued file returns false here.
        if (cacheService == null) {
            return false;
        }

        return (cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    // Check whether the media player has the current track loaded
    private boolean isPlayingCurrentTrack() {
        // The strictest check: service bound, an equal playlist loaded in it, and its current
        // index on the shown track.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex);
    }

    // Check whether the selected playlist is playing
    private boolean isPlaylistPlaying() {
        // Weaker check: the playlist is loaded in the player, whatever track it is on. Stop and
        // rewind use it.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Check whether the selected track is the current one
    private boolean isCurrentTrack() {
        // Uses the playlist's own current index and does not look at the service.
        return (playlist != null &&
                playlist.getCurrentIndex() == trackIndex);
    }

    // Check whether the file is either downloading or queued for download
    private boolean isQueuedOrDownloading(String fromUri) {
        // Cancel is offered for files waiting in the queue as well as those in progress.
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    // Add a context menu item unless it is already there
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleString) {
        // The menu can be built more than once, and this keeps each id from appearing twice. Items
        // go into group 0 with order 0, so they appear in the order they are added.
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleString);
        }
    }

    // Handle playback context menu items after they are tapped
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every case returns true once handled. Unknown ids go to the superclass.
        Intent intent;
        switch (item.getItemId()) {
            // Download and then play. The callback pending intent, built with a fresh request
            // code, is handed to the cache service to use when the download finishes.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                // Download this file and start playing it after the download finishes
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A new request code for each use keeps this pending intent from being
                        // merged with an earlier one that has the same intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent callbackIntent = Podcast14434.createPlayPendingIntent(this,
                                playlist,
                                trackIndex,
                                currentItem.title,
                                requestCode);

                        // If bound, the call goes straight to the service. Otherwise the service
                        // is started with a DOWNLOAD action carrying the same URI, the autoplay
                        // flag and the callback.
                        if (cacheService != null) {
                            // Download the file and play it
                            cacheService.download(getCurrentFileUri(), false, true, callbackIntent);
                        } else {
                            // Start the cache service and download the file
                            intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", callbackIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download with autoplay off. It starts the cache service by intent when it is
            // not bound.
            case CONTEXT_MENU_DOWNLOAD:
                // Download this file
                if (cacheService != null) {
                    // Download the file
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    // Start the cache service and download the file
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound service; there is no start-intent fallback, so nothing
            // happens when unbound.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancel the current downloading task
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Deletes through the bound service, or starts it with a DELETE intent. The DELETED
            // broadcast then updates the screen.
            case CONTEXT_MENU_DELETE:
                // Delete the current file from storage and cache
                if (cacheService != null) {
                    cacheService.deleteFromCache(getCurrentFileUri());
                } else {
                    // Start the cache service and delete the file if it exists
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            // Forces streaming whatever the preference says.
            case CONTEXT_MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            // Uses the play mode read from preferences in onStart.
            case CONTEXT_MENU_PLAY:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when the player holds this track; pausePlayback repeats the same check.
            case CONTEXT_MENU_PAUSE:
                // Pause audio playback
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Stops whenever this playlist is loaded in the player, even on a different track.
            case CONTEXT_MENU_STOP:
                // Stop audio playback
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewinds the player and resets the stored progress of the playlist's current item,
            // which may differ from the shown track. The seek bar moves only when the player is on
            // the shown track.
            case CONTEXT_MENU_REWIND:
                // Reset the current file to the beginning
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Only update the seek bar with the given progress if this file is in the player
                    boolean sameFile = (getSeekBar() != null &&
                            isPlayingCurrentTrack());
                    if (sameFile) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }

        // Unknown ids go to the superclass.
        return super.onContextItemSelected(item);
    }

    // Build the playback context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built fresh for each long press on the buttons registered in onCreate, so it
        // reflects the state at that moment.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // The header is set first, so even the early return below leaves a titled but empty menu.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Disallow playback actions if there are no file cache options active
        if (cacheService == null || playlist == null) {
            // With no cache service or playlist no item can be decided, so only the header shows.
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        // Remote item not yet downloaded: offers download, cancel, stream, pause and stop as their
        // states allow. Play is offered only in the other branches.
        if (currentItem != null && currentItem.isDownloadable() &&
                !cacheService.isDownloaded(getCurrentFileUri())) {
            // Both download entries need the static downloadEnabled flag and a cache status that
            // allows a new download.
            if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD,
                        R.string.audio_context_menu_download);
            }
            // Cancel covers both queued and active downloads.
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }

            // Figure out which cache options need to be available based on the file cache state
            String file = getCurrentFileUri();
            CacheItem.CacheStatus status;
            boolean canStream = false;
            if (cacheService != null) {
                status = cacheService.getStatus(file);

                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. For example a file with status CANCELLED or NONE
                // can be streamed.
                canStream = (status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED);
            }

            if (canStream) {
                addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause playback
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                // Pause is offered only while the player is actively playing this track.
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            // Stop playback for stream and file
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                // Stop applies to a playing or paused stream or file of this track.
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            // With no service, isPlayingCurrentTrack is false and the condition short-circuits
            // before audioService is used, so Play is always added here.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            // Local files and cached remote files: Play, Pause and Stop follow the player's state
            // for this track.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Reset the playback to the beginning
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Rewind is offered only when the bar is past the start; a missing bar offers none.
            addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Delete the downloaded file
        if (cacheService.isDownloaded(getCurrentFileUri())) {
            // Delete is available for any downloaded file, whichever branch ran above.
            addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt each time the menu is created. The four fields below must be captured here,
        // because other methods toggle them later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // findItem returns null for an id the menu resource lacks, and every user of these fields
        // checks for that.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // showShare defaults to false, so share is removed unless the field is set to true.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater and an extra flag and produces the final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Reload the ad banner ads
    @Override
    public void onDelayedAdLoad() {
        // Re-adds the banner ad into the content layout after the base class's delayed load.
        super.onDelayedAdLoad();

        // Add the ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Stopping the blinker first keeps its timer from ticking against a destroyed activity.
        stopBlinking();
        super.onDestroy();
    }

    // Handle the selected options menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the track the playlist marks as current. A missing playlist shows
            // error_no_playlist, and a current index of -1 shows no_current_track.
            case R.id.goto_current_track: {
                int statusMessage = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        // Load the currently playing track
                        loadTrack(currentTrackIndex);
                        return true;
                    }

                    statusMessage = R.string.no_current_track;
                }

                Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
                return true;
            }

            // Same steps as the context menu's rewind: player, stored progress, then the seek bar
            // only when on this track.
            case R.id.rewind:
                // Reset the current file to the beginning
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Only update the seek bar with the given progress if this file is in the player
                    boolean sameFile = (getSeekBar() != null &&
                            isPlayingCurrentTrack());
                    if (sameFile) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Unlike the context menu, this handler does not check downloadEnabled itself; it
            // relies on onPrepareOptionsMenu having hidden the item.
            case R.id.download:
                // Download this file
                if (cacheService != null) {
                    // Download the file
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    // Start the cache service and download the file
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Nothing happens while the cache service is unbound.
            case R.id.cancel_download:
                // Cancel the current downloading task
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Deletes through the bound service, or starts it with a DELETE intent.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFromCache(getCurrentFileUri());
                } else {
                    // Start the cache service and delete the file if it exists
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            // Builds "title (artist, album, date) uri". For example title T, artist A, album B and
            // a parsable date D give "T (A, B, D) uri"; only a date gives "T (D) uri"; an
            // unparsable date is dropped, so "T ()" can result. With no item the text is empty,
            // and with no playlist the activity title is used.
            case R.id.share: {
                String title = getTitle().toString();

                if (playlist != null) {
                    String shareText = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        String trackTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        // Create a string with the track title, artist, album and date
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";

                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                                this,
                                                dateValue.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                                this,
                                                dateValue.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    trackTitle += DateUtils.formatDateTime(this,
                                            dateValue.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackTitle += ")";
                        }

                        trackTitle += " ";
                        trackTitle += currentItem.uri;
                        shareText = trackTitle;
                    }
                    title = shareText;
                }

                // Build and start the share intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text goes into the listening_to format string and is sent as plain
                // text to any app that accepts it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);
                return true;
            }

            // Same stop rule as the context menu: only when this playlist is in the player.
            case R.id.stop:
                // Stop audio playback
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            // Opens the preference screen. A changed play mode is read again in onStart when the
            // user returns.
            case R.id.preferences:
                // Start the preference editor activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Prepare the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the goto-current-track item if the selected playlist is playing and the
        // currently playing track does not match the selected track
        if (gotoTrackItem != null) {
            // Goto is visible when the player holds an equal playlist whose current index is valid
            // and differs from the shown track. Without a playlist or service it is hidden.
            if (playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistMatch &&
                        currentTrack != -1 &&
                        currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need downloadEnabled, the cache service and a playlist; otherwise all
        // three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            // Get the current download status
            String pathToDownload = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showActionItems = (currentItem != null && currentItem.isDownloadable() &&
                    !cacheService.isDownloaded(pathToDownload));

            if (downloadItem != null) {
                downloadItem.setVisible(showActionItems &&
                        isDownloadable(pathToDownload));
            }
            if (cancelDownloadItem != null) {
                // Here cancel also covers queued files, unlike updateMenuItems.
                cancelDownloadItem.setVisible(showActionItems &&
                        isQueuedOrDownloading(pathToDownload));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() &&
                        cacheService.isDownloaded(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // The base class gets the final say on the prepared menu.
        return super.onPrepareOptionsMenu(menu);
    }

    // Check whether the given URI is the current file
    private boolean isCurrentFile(String uri) {
        // Null and empty URIs never count as current. Otherwise the URI must equal the shown
        // track's URI exactly.
        return !(uri == null || uri.length() <= 0) &&
                uri.equals(getCurrentFileUri());
    }

    private int getSeekPosition() {
        // Falls back to 0 when the bar is missing, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra is restored here; onCreate reads the saved track index from the bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the track index is saved, under "Track". The playlist itself comes back from the
        // playlist manager in onStart.
        super.onSaveInstanceState(savedInstanceState);

        // Save the track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground. It reloads the track, reconnects both services
        // and re-registers the receivers that onStop removed.
        super.onStart();

        // Read the current playlist data if we lost our reference to it
        if (playlist == null) {
            // Keeps the current playlist when it is already set; the manager is asked only when
            // the reference was lost.
            playlist = Podcast14434_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Load the current track details after getting the playlist
            if (trackIndex != -1) {
                // A known trackIndex (restored or kept from before stop) wins over the intent's
                // TRACK_INDEX extra.
                loadTrack(trackIndex);
            } else {
                Intent currentIntent = getIntent();
                if (currentIntent != null) {
                    int requestedTrack = currentIntent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrack != -1) {
                        loadTrack(requestedTrack);
                    }
                }
            }
        }

        // Read again on every start, so a change made on the preference screen takes effect on
        // return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio player service
        if (!serviceBound && !audioBindPending) {
            // The flag is raised before binding so a second onStart cannot bind again before the
            // connection arrives. The audio service is only bound here, not started.
            audioBindPending = true;

            Intent playIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);

            playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

            // Connect to the service
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound && !cacheBindPending) {
            // The cache service is started as well as bound, so it keeps running, and finishing
            // downloads, after onStop unbinds it.
            cacheBindPending = true;
            Intent startIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // Start the audio cache service in case it is not already running,
            // then bind to it
            startService(startIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as being as important as
            // this activity while it is bound.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Set this activity's file cache
            cacheService.setCurrentFile("audio_cache.dat");
            // Re-points an already connected service at this screen's cache files without binding
            // again.
            cacheService.ensureLoaded("Podcast14434_cache.dat");
        }

        // Register a broadcast receiver for audio status messages
        if (audioReceiver == null) {
            // The audio receiver listens for the five player actions that AudioServiceReceiver
            // dispatches on.
            IntentFilter audioFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // localBroadcastManager is assigned in onCreate, which always runs before onStart.
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register a broadcast receiver for file downloader messages
        if (downloadReceiver == null) {
            // The filter also lists the downloader's DOWNLOADED action, which
            // FileDownloaderReceiver has no branch for; completion is handled through the cache
            // service's DOWNLOADED and ALREADY_IN_CACHE messages.
            IntentFilter downloaderFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, downloaderFilter);
            }
        }

        // Register a broadcast receiver for file cache service messages
        if (cacheReceiver == null) {
            // Covers every cache action that AudioCacheServiceReceiver handles.
            IntentFilter cacheFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Sync the UI with the service
        setupSeekBar();
    }

    // Start the audio service
    private void startPlaybackService(Intent intent) {
        // Start the audio service and bind to it
        startService(intent);

        // startService keeps the player running on its own. If not yet bound, the same intent is
        // used to bind, and the connection callback sets up the seek bar. If already bound, it is
        // set up now.
        if (!serviceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart in reverse: saves the cache state, unbinds both services and unregisters
        // all three receivers, so no callback reaches this screen while it is stopped.
        super.onStop();

        // Save the cache state
        AudioCacheService.requestSave(this, cacheService);

        // Disconnect from the playback service
        if (serviceBound || audioBindPending) {
            // Unbinds when bound or still pending, so a bind that never connected is released too.
            unbindService(audioConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        // Disconnect from the cache service
        if (cacheBound || cacheBindPending) {
            // Clearing the flags and reference here is what lets onStart bind again on the next
            // start.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unregister the audio player broadcast receiver
        if (audioReceiver != null) {
            // Each receiver field is cleared so onStart creates and registers a fresh one.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the file downloader broadcast receiver
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        // Unregister the file cache broadcast receiver
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear the element references
        statusText = null;
        // Dropping the view references makes any pending progressUpdater run do nothing, and the
        // lazy getters find the views again after restart.
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the old one so later getIntent calls, such as in onStart, read
        // its extras.
        if (intent != null) {
            // Set the new intent as the current one
            setIntent(intent);

            // Read the current master playlist if it has changed or if we lost our reference
            Playlist currentPlaylist = Podcast14434_PlaylistManager.getCurrentPlaylist();
            // Keeps the existing playlist when the manager has none.
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // Load the track details
            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            // Loads the track only when the intent names one.
            if (requestedTrack != -1) {
                loadTrack(requestedTrack);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the view hierarchy, wires the buttons and restores the track index. Service work
        // waits for onStart.
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title bar text
        setToolbarTitle(R.string.Podcast14434_activity_title);

        // Inflate the play controls layout
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into a stub. If inflating yields null, the stub is
        // hidden so no empty space remains.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);

            // Let the inflated layout keep its own id
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up the on-click listeners
        if (playButton == null) {
            // Play, pause and the buttons row each get click handling and a long-press context
            // menu; updatePlayControls later swaps the row's click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        // Get the podcast index
        if (podcastIndex == -1) {
            // Resolved once per instance and later used for the podcast name in loadTrack.
            podcastIndex = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14434");
        }

        // Restore the current state if it has been stored
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so the saved index, including -1, comes
            // back exactly.
            trackIndex = savedInstanceState.getInt("Track");

            // The track is loaded only if a playlist is already present; otherwise onStart loads
            // it once the playlist is fetched.
            if (playlist != null) {
                if (trackIndex != -1) {
                    // Load the selected track details
                    loadTrack(trackIndex);
                }
            }
        }

        // Load the current playlist, but only if the saved instance has not
        // loaded something already
        if (playlist != null &&
                trackIndex == -1) {
            // The requested index is read before fetching the playlist. loadTrack then ignores an
            // index with no item, including -1 when the extra is missing.
            Intent currentIntent = getIntent();
            if (currentIntent != null) {
                int requestedTrack = currentIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14434_PlaylistManager.getCurrentPlaylist();
                loadTrack(requestedTrack);
            }
        }

        // Load the ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner ad into the content layout on creation; onDelayedAdLoad repeats it
        // later.
        AdLoader.loadAd(this, layout);

        // The volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch color
        // arrives.
        applyToolbarColor(-1);
    }

    // Pause playback of the current track
    private void pausePlayback() {
        // Does nothing unless the player holds an equal playlist on the shown track.
        if (audioService != null &&
                playlist != null) {
            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackMatch = (playlistMatch &&
                    audioService.currentIndex == trackIndex);
            // trackMatch already includes playlistMatch, so the combined test is the same as
            // trackMatch alone.
            if (playlistMatch && trackMatch) {
                // Pause the player
                if (cacheService != null) {
                    // PAUSED is stored before the pause is sent, so the cache status is set even
                    // before the player reports its new state.
                    cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                // The pause goes to the service as a PAUSE intent; the resulting STATE_CHANGED
                // broadcast updates the buttons.
                startService(pauseIntent);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar.
        return getString(R.string.Podcast14434_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics.
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        // Finish the activity
        finish();

        // finish() runs before the default back handling.
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names of the screens that count as parents for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent is reachable.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Load an audio track's details
    private void loadTrack(int trackNumber) {
        // Changes nothing when there is no playlist or no item at trackNumber, so trackIndex is
        // never set to an index without an item.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null) {
                // Cache the track number
                trackIndex = trackNumber;

                String title = audioItem.title;
                String description = audioItem.description;
                String releasedDate = "";
                String artistName = audioItem.artist != null ? audioItem.artist : "";

                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // Shows the release as a relative span such as "3 days ago", with minutes as
                    // the finest unit and abbreviated words. A date that does not parse is shown
                    // as raw text.
                    Date newDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();

                    if (newDate != null) {
                        // Show the time since the release date
                        releasedDate = DateUtils.getRelativeTimeSpanString(newDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        releasedDate = audioItem.date;
                    }
                }

                // Show the track title
                TextView headerText = (TextView) findViewById(R.id.title_text);
                if (headerText != null) {
                    headerText.setText(title);
                }

                // Show the track index
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: index 0 in a 12-item playlist reads as "1 of 12".
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date text entirely.
                if (releasedDate != null && releasedDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(releasedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Show the description
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description shows the placeholder; an empty string is shown as
                    // it is.
                    descriptionText.setText(description == null ?
                            getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistMargin = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // With an empty artist name, the heading, divider and text are all hidden
                // together.
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistMargin != null) {
                        artistMargin.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistMargin != null) {
                        artistMargin.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Show the cache status of the file
                refreshCacheStatus(audioItem.uri);

                // Hide the download progress bar if it is visible
                // and we are not currently downloading this file
                boolean currentFileDownloading = (getCacheState(audioItem.uri) ==
                        CacheItem.CacheStatus.DOWNLOADING);
                // The bar is kept only while this file's cache status is DOWNLOADING, so switching
                // tracks does not leave another file's progress showing.
                if (!currentFileDownloading) {
                    hideDownloadProgress();
                }

                // A zero duration leaves the total time and bar range as they were.
                if (audioItem.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(audioItem.duration));

                    if (getSeekBar() != null) {
                        // The bar range is the duration times 1000, so a duration of 125 gives a
                        // maximum of 125000. setMax runs before the restore below because SeekBar
                        // clamps setProgress to the current maximum.
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Restore the saved playback position
                restoreSeekProgress(audioItem.uri);

                // Update the goto track item visibility
                updateGotoTrackItem();

                // Reload the menu
                updateMenuItems();

                // Sync the controls with the player state
                syncWithService();

                // Build a track description for analytics
                getActivityTitleForAnalytics();
                String category = "Podcast (" + ActivityHelper.getActivityName(this, podcastIndex) + ")";
            }
        }
    }

    // Show the goto current track item if the selected track is different from the one
    // that is playing
    private void updateGotoTrackItem() {
        // Does nothing until the options menu exists.
        if (gotoTrackItem != null) {
            boolean oldVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack());

            // Rebuilds the menu only when visibility actually changes, since this runs on every
            // Playing broadcast.
            if (oldVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Set up the play/pause buttons' on-click listeners
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * Starts playback with the preference play mode. It serves both the play button and the
     * buttons row while idle.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Start audio playback
            startPlayback(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the shown track. It is used by the pause button and by the buttons row while playing.
     */
    private PauseClickListener pauseListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Pause audio playback
            pausePlayback();
        }
    }

    @Override
    protected void setContentView() {
        // The base activity calls this hook to set the screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    // Get the state of the selected file from the file cache
    private CacheItem.CacheStatus getCacheState(String fileUri) {
        // NONE when the cache service is not bound.
        if (cacheService != null) {
            return cacheService.getStatus(fileUri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    // Show the cache status in the status text
    private void showCacheStatus(CacheItem.CacheStatus status) {
        // Lazy lookup, the same as setStatusMessage.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the status line; every other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    // Set up the seek bar position
    private void restoreSeekProgress(String fileUri) {
        // Set up the progress according to the cache
        if (cacheService != null) {
            // Only a positive stored position is applied; 0 leaves the bar and time text
            // unchanged.
            int progress = cacheService.getProgress(fileUri);
            if (progress > 0) {
                // Update the progress bar in the current activity
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatTime(progress));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        // Hide the download progress bar if it was active
        if (downloadProgress == null) {
            // Lazy lookup shared with the progress branch of FileDownloaderReceiver.
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private CacheItem.CacheStatus resolveCacheState(String fileUri, CacheItem.CacheStatus defaultStatus) {
        // The cache status wins whenever it is anything but NONE. For example, a downloaded file
        // that starts playing shows DOWNLOADED, while an uncached one shows the given default
        // PLAYING. Unbound, the default is always used.
        CacheItem.CacheStatus resolved = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            resolved = cacheService.getStatus(fileUri);
        }

        // Replace NONE states with the given default value
        if (resolved == CacheItem.CacheStatus.NONE) {
            resolved = defaultStatus;
        }

        return resolved;
    }

    // Show the cache status of the given file
    private void refreshCacheStatus(String fileUri) {
        // Does nothing while the cache service is unbound, so the previous status text stays.
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(fileUri));
        }
    }

    // Swap the play and pause buttons
    private void updatePlayControls(boolean isPlaying) {
        // Makes exactly one of the play and pause buttons visible, and points the whole buttons
        // row at the matching action: pause while playing, play otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE :
                    View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE :
                    View.GONE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // -1 means no swatch color, so the backgrounds keep their current color. The tint is
        // applied in either case.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(tint);
    }

    // Apply the toolbar tint to all its elements
    private void applyToolbarColor(int tintColor) {
        // -1 asks for the text color of the toolbar theme. If the theme attribute does not resolve
        // (0), the previous toolbarTint is kept.
        if (tintColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTint = tintColor;
            }
        } else {
            toolbarTint = tintColor;
        }

        // Tints the play and pause icons and colors the time, status, track and date texts, so
        // every element drawn on the colored background uses the same tint.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }
}
