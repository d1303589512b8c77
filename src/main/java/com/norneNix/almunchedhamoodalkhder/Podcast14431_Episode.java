/*
 * Shows a single episode from a playlist and drives its playback and download through two bound
 * services: the audio service, which plays tracks, and the audio cache service, which downloads
 * files and stores per-file status and seek position. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so
 * every callback must cope with either service reference being null. The field trackIndex says
 * which playlist entry the screen shows. Most UI decisions compare it with the service's playlist
 * and current index to tell whether the screen reflects live playback or only cached progress.
 * Broadcasts, service callbacks and menu actions all end in the same small helpers, which update
 * the status text, the seek bar, the play/pause buttons and the visibility of menu items.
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
 * Screen state lives in fields shared by the receivers, the service connections and the menu
 * handlers. Views are looked up lazily and cached in fields. onStop clears statusText and seekBar,
 * so the next access looks them up again.
 */
public class Podcast14431_Episode extends AndromoActivity
{
    // =============================================================================
    // Private constants
    // =============================================================================

    private static final String CACHEDATA_FILENAME = "Podcast14431_cache.dat";

    /**
     * Gates the download entries in both the context menu and the options menu. Because it is
     * static, every instance of this screen shares one value, and it stays false unless something
     * sets it.
     */
    private static boolean downloadEnabled;

    /**
     * One checker shared by all instances; isParentReachable passes it this activity with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    // =============================================================================
    // Private members
    // =============================================================================

    private boolean serviceConnected;
    /**
     * Set before bindService is called, so a second onStart during the wait for onServiceConnected
     * does not bind again. onStop unbinds when either this flag or serviceConnected is set.
     */
    private boolean serviceBindRequested;
    /**
     * Taken from the binder in onServiceConnected and cleared in onServiceDisconnected and onStop.
     * Almost every use first checks it for null, because it is absent before the first connection
     * and after onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same pair of connected and requested flags as the audio service uses, applied to the cache
     * service binding.
     */
    private boolean cacheServiceConnected;
    private boolean cacheServiceBindRequested;
    /**
     * Gives access to cache status, stored seek progress and download control. When it is null,
     * the menu handlers fall back to sending intents to the service class.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Phase flag of the blink. The blink runnable flips it after each tick, so the current-time
     * text alternates between visible and invisible.
     */
    private boolean titleVisible;

    /**
     * -1 until onCreate resolves it through ActivityHelper. After that it is read only when
     * showTrack builds the podcast name.
     */
    int podcastId = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a real background colour (anything other
     * than -1). It also paints the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack changes it
     * only after the playlist yields an item at the new index. It survives recreation through the
     * "Track" key of the saved state.
     */
    private int trackIndex = -1;
    /**
     * With the value false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * After onServiceConnected finds the same playlist in the service, this may hold the service's
     * own object. Index changes made by the service then show through getCurrentIndex here.
     */
    private Playlist playlist;

    /**
     * onStart replaces this with the preference value. With STREAM, an uncached downloadable item
     * is streamed; with any other mode, playTrack starts a download instead.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Receivers are registered through this in-process manager, so only broadcasts sent through
     * LocalBroadcastManager inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private MenuItem gotoCurrentTrackItem;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created with the activity, so it posts to the thread that built the activity. The DELETED
     * handler uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB colour used for the play/pause icon filters and for the text colours. applyToolbarColor
     * overwrites it with the resolved contrast colour.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * One shared instance each for play and pause. updateControlButtons swaps which one handles
     * taps on the buttons area, so the area toggles between playing and pausing.
     */
    private Podcast14431_Episode.PlayClickListener playClickListener = new Podcast14431_Episode.PlayClickListener();
    private Podcast14431_Episode.PauseClickListener pauseClickListener = new Podcast14431_Episode.PauseClickListener();


    // =============================================================================
    // Private nested classes
    // =============================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Reconciles playlists once the audio service is reachable. If this screen has a playlist,
        // the service either takes it, or shares its own object when both describe the same list,
        // or keeps its own while that list is preparing, playing or paused. If this screen has no
        // playlist, it adopts the service's list when the list was set by this kind of player for
        // this activity class. In either case the seek bar and buttons are synced first.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // If the binder's reference yields null, the method returns early and leaves
            // serviceConnected false. The next onStart still will not rebind, because
            // serviceBindRequested stays set.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null)
                return;

            serviceConnected = true;

            // Update button states
            updateSeekBar();

            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // The current service doesn't have a playlist set,
                    // so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                {
                    // Sharing the service's object keeps getCurrentIndex on this screen in step
                    // with the track the service advances to.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The service's active playlist is the same as the one
                        // for this activity, so use the service's list object
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // A different list is replaced only when the service is not preparing,
                        // playing or paused, so playback started from another list keeps going.
                        // For example, a Stopped foreign list is replaced, while a Paused one is
                        // kept.
                        if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
                        {
                            // The service has a different playlist active, but
                            // it is not playing, so set this activity's playlist
                            // as the active one
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Reruns onPrepareOptionsMenu now that audioService is set, which can reveal the
                // go-to-current-track item.
                supportInvalidateOptionsMenu();

                // Blink the time if the shown track is the paused one
                if (audioService != null)
                {
                    // The blink starts only when three conditions hold: the playlist's current
                    // index is the shown track, the service is Paused, and the service's item is
                    // the same item as the playlist's current one. A paused track elsewhere in the
                    // list leaves the time text steady.
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                        if (audioService.state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem playlistAudioItem = playlist.getCurrentItem();
                            if ((playlistAudioItem != null) && playlistAudioItem.isSameItem(audioService.getCurrentItem()))
                                startTitleBlink();
                        }
                    }
                }
            }
            else
            {
                // Adopt the service's playlist if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // The list is adopted only if it is non-empty and was set with player type 2.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    String ourClassName = getClass().getName();
                    // The list matches when its stored class name equals this class's full name,
                    // or when its activity name is a substring of that full name.
                    if (ourClassName.equals(servicePlaylist.activityClassName) || ourClassName.contains(servicePlaylist.activityName))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the reference and the connected flag are cleared. The bind request stays in place,
        // so a BIND_AUTO_CREATE binding is reconnected by the framework when the service comes
        // back.
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        // Once the cache service is bound, it is pointed at its cache file and made to load the
        // data file. Then the shown track's cache status and stored seek position are applied. The
        // stored position is skipped when the audio service is already playing this exact track,
        // because the live position from the seek-bar sync takes precedence.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null)
            {
                // The current file and the data file use two different names. The LOADED handler
                // accepts either name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.ensureLoaded(CACHEDATA_FILENAME);

                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // Just were visible for the first time, so set the cache status
                        updateCacheStatus(track.uri);

                        // Continue playing from the last seek position
                        boolean isServicePlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
                        // For example, if the service plays index 2 of this list and index 2 is
                        // shown, the stored progress is skipped. If index 5 is shown instead, its
                        // saved position is put on the seek bar.
                        if (!isServicePlaying)
                            restoreSeekProgress(track.uri);
                    }

                    // The download, cancel and delete items depend on cache status, which was only
                    // just loaded here.
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles the broadcasts from the audio service for state, position, track change and error.
     * It changes the screen only for the shown track; for any other track it resets the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");

                // Five conditions must hold: the player type is 2, a playlist is set, an item is
                // present, the playlist's current index is the shown track, and the broadcast item
                // is that playlist item. Example: if the service reports Playing for track 3 while
                // track 5 is shown, the else branch runs, which zeroes the seek bar, shows the
                // play button and stops the blink.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameItem(playlist.getCurrentItem()))
                {
                    // Enum.valueOf throws if the extra is missing or names no PlaybackState
                    // constant, so the sender must use the exact constant names.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));

                    // Put the goto track button up when playing starts
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                        updateGotoCurrentItem();
                }
                else
                {
                    // Reset seek bar
                    resetSeekBar();

                    // Show play button
                    updateControlButtons(false);

                    stopTitleBlink();
                }


            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only show progress for files that were requested
                String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                // Positions for other files are ignored. A matching position also goes into the
                // cache, which restoreSeekProgress and updateSeekBar read back later.
                if (isCurrentFile(filename))
                {
                    // Defaults to 0 when the extra is absent, which puts the seek bar at the
                    // start.
                    int seekPosition = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);

                    // Update seek bar from broadcast
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local variable shadows the field, so the comparison below reads the field
                // through the qualified this. The screen follows the service to a new track only
                // when the index differs. An index of -1 or an index out of range makes showTrack
                // do nothing.
                int trackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast14431_Episode.this.trackIndex)
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
            {
                // An error is shown only while the service is bound; after onStop, audioService is
                // null and the broadcast is ignored.
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Shows the downloader's progress, cancellation and errors for the shown file. Each branch
     * requires a non-empty FROM_URI equal to getCurrentFileUri(). Because that method returns ""
     * when no track is shown, the length check keeps an empty URI from ever matching.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    long downloadProgressBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
                    long downloadTotalBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);

                    // With a known total, the text reads x of y and the bar is updated. With a
                    // total of 0 or less, the size is unknown, so only the bytes so far are shown
                    // and the bar is left alone.
                    if (downloadTotalBytes > 0)
                    {
                        setStatusMessage(FormatUtils.formatProgress(context, downloadProgressBytes, downloadTotalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion into progress units.
                        // setDownloadProgress hides the bar once the progress reaches the maximum.
                        setDownloadProgress(FormatUtils.toProgressUnits(downloadProgressBytes), FormatUtils.toProgressUnits(downloadTotalBytes));
                    }
                    else
                        setStatusMessage(FormatUtils.formatProgress(context, downloadProgressBytes, context.getString(R.string.downloading_x_bytesize)));

                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    // A non-empty message from the sender is preferred; without one, the generic
                    // ERROR label appears.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors the cache service's lifecycle events for the shown file into the status text and the
     * download, cancel and delete items. LOADED applies to any screen; every other action must
     * carry this screen's file URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
            {
                // Don't care where the load was initiated from
                String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                // Either cache file name counts as the cache this screen uses, whichever component
                // started the load.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals(CACHEDATA_FILENAME)))
                {
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // See if it is for us
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // See if it is for us
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    // Make message go away
                    hideDownloadProgress();
                    updateMenuItems();

                    // Say downloaded in status bar
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Set progress/status in in-memory cache
                    setCacheStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
            {
                // See if it is for us
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    // The deleted message is temporary. After 4500 ms the runnable below replaces
                    // it with the real state, and a long toast confirms the deletion meanwhile.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // The runnable reads the service fields when it runs, not when it is
                        // posted. If onStop has cleared both services by then, only
                        // updateMenuItems runs. Otherwise the order is playing, then paused, then
                        // the cache status.
                        handler.postDelayed(new Runnable()
                        {
                            public final void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                else if (audioCacheService != null)
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown immediately, independent of the delayed status restore.
                    Toast.makeText(Podcast14431_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // See if it is for us
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
            {
                // See if it is for us
                String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && fromURI.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // See if it is for us
                String fromFile = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if ((fromFile != null) && (fromFile.length() > 0) && fromFile.equals(getCurrentFileUri()))
                {
                    // STATUS_CHANGE identifies the file with the FILE extra rather than FROM_URI,
                    // but applies the same non-empty match against the shown URI.
                    String statusStr = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");

                    if (statusStr != null)
                    {
                        // The status string must be a CacheStatus constant name; valueOf throws
                        // otherwise.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown track in the mode loaded from the preferences.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        public final void onClick(View v)
        {
            playTrack(playbackMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this playlist at the shown index; otherwise pausePlayback
     * does nothing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }


    // =============================================================================
    // Private methods
    // =============================================================================

    private SeekBar getSeekBar()
    {
        // Looks the view up only while the field is null. onStop clears the field, so the next
        // call after a restart finds the view again.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache's status for the file and falls back when the cache reports NONE or is
     * unbound. Example: a downloaded file while playing shows DOWNLOADED, while a streamed file
     * with no cache entry shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallbackState)
    {
        CacheItem.CacheStatus candidate = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
        {
            candidate = audioCacheService.getStatus(filename);
        }

        if (candidate != CacheItem.CacheStatus.NONE)
            return candidate;

        return fallbackState;
    }

    /**
     * A contrastColor of -1 means the colour is resolved from the theme's toolbar_theme attribute.
     * If that attribute resolves to 0, tintColor keeps its previous value. The resulting colour is
     * then applied to the play and pause icons and to the time, status, track and date texts, each
     * skipped when the view is missing.
     */
    private void applyToolbarColor(int contrastColor)
    {
        int resolvedContrast = contrastColor;
        if (contrastColor == -1)
        {
            int themeResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                resolvedContrast = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                tintColor = resolvedContrast;
            }
        }
        else
            tintColor = resolvedContrast;

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(tintColor);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null)
            track.setTextColor(tintColor);

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null)
            date.setTextColor(tintColor);
    }

    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The service is started as well as bound, which keeps it running after onStop unbinds. A new
     * bind is requested only while disconnected; when already connected, updateSeekBar refreshes
     * the seek bar and buttons at once.
     */
    private void startAudioService(Intent serviceIntent)
    {
        // Make sure service is actually started
        startService(serviceIntent);

        // Connect if not already connected
        if (!serviceConnected)
        {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Updates the object's play/pause button state
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if the menu lacks that ID, so the same ID never appears twice. All
     * entries use group 0 and order 0.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuID, int titleID)
    {
        if (menu.findItem(menuID) == null)
            menu.add(0, menuID, 0, titleID);
    }

    /**
     * STOPPED and READY show as empty text; every other status shows its own label.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * The bar is visible only while progress is below the maximum. Example: 512 of 1024 shows it,
     * and 1024 of 1024 hides it.
     */
    private void setDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a state taken from a broadcast. The buttons switch to pause only for Playing.
     * Playing syncs the seek bar and stops the blink; Paused blinks the time; Stopped zeroes the
     * seek bar. States not listed change only the buttons.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState newState)
    {
        boolean playing = (newState == AudioService.PlaybackState.Playing);

        updateControlButtons(playing);

        if (newState == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            stopTitleBlink();

            // While playing, the cache status wins if it has one, so a downloaded file reads
            // DOWNLOADED instead of PLAYING.
            setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (newState == AudioService.PlaybackState.Paused)
        {
            startTitleBlink();

            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (newState == AudioService.PlaybackState.Stopped)
        {
            // Reset seek bar
            resetSeekBar();

            stopTitleBlink();

            setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        }
        else if (newState == AudioService.PlaybackState.Preparing)
        {
            stopTitleBlink();

            if (playlist != null)
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    // Buffering is shown only for a downloadable item that is not cached, because
                    // it is being streamed. Local items and cached items keep their previous
                    // status text.
                    if (track.isDownloadable())
                    {
                        // If not in cache, it will have to be streamed, so
                        // show that it is buffering
                        boolean cached = ((audioCacheService != null) && audioCacheService.isInCache(track.uri));
                        if (!cached)
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Store the player's current position (if known) and the given status
    // in the cache
    private void setCacheStatus(String filename, CacheItem.CacheStatus status)
    {
        if ((filename == null) || (audioCacheService == null) || (playlist == null))
            return;

        // -1 marks "no live position". The position is read only when the service plays exactly
        // the shown track, so another track's position is never stored under this file.
        int seekPosition = -1;
        if (isPlayingCurrentTrack())
        {
            seekPosition = audioService.getPosition();
        }

        if (seekPosition != -1)
            audioCacheService.setProgressAndStatus(filename, seekPosition, status);
        else
            audioCacheService.setStatus(filename, status);
    }

    /**
     * Picks how to start the shown track. Local and asset items play at once. A downloadable item
     * plays from the cache if it is cached, streams in STREAM mode, and otherwise starts a
     * download. Each play path sends a PLAY intent carrying the track index, player type 2 and the
     * seek bar position, and records that position in the cache first.
     */
    private void playTrack(PlayMode playbackMode)
    {
        // Nothing happens while no playlist is set or trackIndex is out of range, including -1.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null)
        {
            // The service gets this list before the PLAY intent arrives, so the TRACK_INDEX in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem playItem = playlist.getItem(trackIndex);
        if (playItem != null)
        {
            if (playItem.isLocal() || playItem.isAsset())
            {
                // We are playing a local file, we can start right away
                Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                // The current seek bar position becomes the start point. Example: a seek bar at
                // 30000 starts playback there and stores 30000 as the file's progress.
                int seekTo = getSeekPosition();
                serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekTo);
                if (audioCacheService != null)
                    audioCacheService.setProgress(playItem.uri, seekTo);
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioService(serviceIntent);
            }
            else if (!playItem.isStreamingOnly())
            {
                if (playItem.isDownloadable())
                {
                    if (audioCacheService != null)
                    {
                        if (audioCacheService.isInCache(playItem.uri))
                        {
                            // The file is in the cache, so play that
                            Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(playItem.uri, seekTo);
                            // The label says STREAMING only when the service's current item is
                            // this file and it is still being streamed; otherwise it says PLAYING.
                            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAudioService(serviceIntent);
                        }
                        else if (playbackMode == PlayMode.STREAM)
                        {
                            // Stream the file
                            Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(playItem.uri, seekTo);
                            // The inverse choice: the label says PLAYING only when the service's
                            // current item is this file and plays locally; otherwise it says
                            // STREAMING.
                            setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAudioService(serviceIntent);
                        }
                        else
                        {
                            // Start downloading this file
                            if (canDownload(playItem.uri))
                            {
                                String uri = playItem.uri;
                                if ((uri != null) && (uri.length() > 0))
                                {
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        // Record the position in the cache so we'll pick up here next time
                                        audioCacheService.setProgress(playItem.uri, getSeekPosition());
                                        // The second argument is true, unlike the plain download
                                        // calls in the menu handlers, which pass false.
                                        if (!audioCacheService.download(uri, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startTitleBlink()
    {
        // The blinker is created with the activity, so the null check matters only while the
        // object is being constructed.
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Shows exactly one of play or pause and points taps on the surrounding area at the matching
     * listener. Views are looked up on first use.
     */
    private void updateControlButtons(boolean playing)
    {
        // Toggle between play and pause button and also change action handler
        // used for when the pause area is clicked on.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        // Toggle action handler
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        // Toggle button display
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Refuses when the cache service is unbound or the file is queued, downloading, downloaded or
     * playing. Every other status, including NONE, allows a download.
     */
    private boolean canDownload(String url)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(url);
        if ((cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) || (cacheStatus == CacheItem.CacheStatus.PLAYING))
            return false;

        return true;
    }

    protected boolean isDetailActivity()
    {
        // Always reports true, marking this screen as a detail screen to the base activity.
        return true;
    }

    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the screen. It inflates the episode controls into the stub, wires the play and pause
     * listeners, registers context menus on the play button, the pause button and the buttons
     * area, resolves the podcast ID, reads the shown track, loads an ad, routes the volume keys to
     * music and applies the theme tint. Binding to the services waits for onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14431_activity_title);

        // Add-in the controls section from the correct layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the ID set in its own layout. Callers rely on
            // this when they look up the music controls by ID in onToolbarSwatchReady.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Set up button listeners
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);

            // Button has its own context menu for long-press
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            // Button has its own context menu for long-press
            registerForContextMenu(pauseButton);
        }

        // Button area has a context menu for long-press
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Get podcast ID
        if (podcastId == -1)
            podcastId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14431");

        // Find out which item we're showing, in case we're restarting from an orientation change
        if (savedInstanceState != null)
        {
            // The restored index is non-negative, so onStart shows it directly without consulting
            // the intent.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }
        if ((playlist != null) && (trackIndex == -1))
        {
            // Was this activity started from an intent?
            Intent intent = getIntent();
            if (intent != null)
            {
                int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The manager's current list replaces the field before the intent's TRACK_INDEX is
                // shown. An index of -1 from a missing extra makes showTrack do nothing.
                playlist = Podcast14431_PlaylistManager.getCurrentPlaylist();
                showTrack(showTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take its tint from the toolbar theme until
        // onToolbarSwatchReady supplies a contrast colour.
        applyToolbarColor(-1);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public void onDestroy()
    {
        // Stops the blink timer before teardown so it does not keep running after the activity is
        // destroyed.
        if (titleBlinker != null)
            titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * A background of -1 means no swatch colour, so the backgrounds are left as they are. The
     * contrast value is always passed on, and -1 there again falls back to the theme.
     */
    protected void onToolbarSwatchReady(int background, int contrast)
    {
        if (background != -1)
        {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episode = (LinearLayout)findViewById(R.id.episode_header);
            if (episode != null)
                episode.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(contrast);
    }

    /**
     * Keeps the new intent as the current one, so a later onStart with no trackIndex reads its
     * TRACK_INDEX. The playlist is replaced only when the manager returns one, and a track is
     * shown only when the extra is present.
     */
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Save the new intent as the current one, in case it is used again
            setIntent(intent);

            // Get the playlist, in case it is new
            Playlist updatedPlaylist = Podcast14431_PlaylistManager.getCurrentPlaylist();
            if (updatedPlaylist != null)
                playlist = updatedPlaylist;

            // Show the requested track
            int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (showTrackIndex != -1)
                showTrack(showTrackIndex);
        }
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    public void onPause()
    {
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Stored under "Track" and read back in onCreate. A value of -1 is saved as it is.
        savedInstanceState.putInt("Track", trackIndex);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True for any index in the same playlist, unlike isPlayingCurrentTrack, which also requires
     * the shown index.
     */
    private boolean isServicePlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String url)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(url);
        return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Runs on every start. It re-obtains the playlist if needed, shows the track (the saved index
     * first, else the intent's), loads the play mode preference, binds the audio service, starts
     * and binds the cache service, registers receivers and syncs the seek bar. Each step is
     * guarded so a restart does not duplicate bindings or receivers.
     */
    public void onStart()
    {
        super.onStart();

        // If playlist reference was lost, attempt to get it from
        // somewhere else
        if (playlist == null)
            playlist = Podcast14431_PlaylistManager.getCurrentPlaylist();

        // Start showing a track if one was specified
        if (playlist != null)
        {
            // If a track was specified, show that.  Otherwise, get it from
            // the intent.
            int trackToShow = -1;
            // A track already shown takes precedence over the intent. Example: the user moved to
            // track 4, so a restart keeps track 4 even though the intent asked for track 1.
            if (trackIndex != -1)
            {
                trackToShow = trackIndex;
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }

            if (trackToShow != -1)
                showTrack(trackToShow);
        }

        // Load the default play mode preference
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound without startService here; BIND_AUTO_CREATE creates it if
        // needed. It is started explicitly only when playback begins, through startAudioService.
        if (!serviceConnected && !serviceBindRequested)
        {
            // Bind to the audio service or start it if it's not already running
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the audio caching service and bind to it
        if (!cacheServiceConnected && !cacheServiceBindRequested)
        {
            // The cache service is both started and bound. When it is still connected from before,
            // the else branch only points it at the cache file again and reloads the data file.
            cacheServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(serviceIntent);
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceConnected && (audioCacheService != null))
        {
            // Make sure the correct cache file is set and forced to load
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded(CACHEDATA_FILENAME);
        }

        // Set up broadcast receivers
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // clears the field, so every start registers exactly one copy.
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Runs after binding has been requested, but the service is usually not connected yet.
        // onServiceConnected calls it again once the service is reachable.
        updateSeekBar();
    }

    protected boolean getHandleCustomWindowColor()
    {
        // Returns false, telling the base activity not to apply its own window colour handling.
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    protected String getActivityTitleForAnalytics()
    {
        // The configured activity title, used as the analytics title.
        return getString(R.string.Podcast14431_activity_title);
    }

    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Unlike canDownload, this ignores DOWNLOADED and PLAYING; only QUEUED and DOWNLOADING count.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(url);
        return ((cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * Tears down everything onStart set up. The cache is saved first, then both bindings are
     * released, the three receivers are unregistered and the cached status and seek bar view
     * references are dropped.
     */
    public void onStop()
    {
        super.onStop();

        // Must run before the block below sets audioCacheService to null; the save receives the
        // current reference.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding is attempted when the bind was requested but not yet connected, which cancels
        // the pending connection.
        if (serviceConnected || serviceBindRequested)
        {
            // Disconnect from the service
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheServiceBindRequested)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Builds the long-press menu. Without a cache service or a playlist, only the header is shown.
     * A downloadable file that is not cached gets the download, cancel, stream, pause and stop
     * entries according to its cache and playback state. Any other file gets play, pause and stop.
     * Rewind and delete are added for both kinds when they apply.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService == null) || (playlist == null))
            return;

        // Show relevant ones based on the state of the cache
        AudioItem selectedItem = playlist.getItem(trackIndex);
        if ((selectedItem != null) && selectedItem.isDownloadable() && !audioCacheService.isInCache(getCurrentFileUri()))
        {
            // The download pair needs both the static flag and canDownload. The cancel, stream,
            // pause and stop checks below run regardless of the flag.
            if (downloadEnabled)
            if (canDownload(getCurrentFileUri()))
            {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri()))
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

            CacheItem.CacheStatus status = getCacheState(getCurrentFileUri());
            // Streaming is offered only when the file is not streaming, downloading, downloaded,
            // playing or paused.
            boolean canStream = ((status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.PAUSED));
            if (canStream)
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

            if (isPlayingCurrentTrack() && (audioService.isPlaying()))
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
        }
        else // Not a streamable audio URL, or already cached
        {
            // With no service, isPlayingCurrentTrack() is false, so the condition short-circuits
            // to true without touching audioService and Play is always offered.
            if (audioService == null)
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                if (isPlayingCurrentTrack() && (audioService.isPlaying()))
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only when the seek bar has moved past 0.
        if ((seekBar != null) && (seekBar.getProgress() > 0))
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

        // File is cached?
        if (audioCacheService.isInCache(getCurrentFileUri()))
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Returns the URI of the shown item, or "" when there is no playlist or no item at trackIndex.
     * Callers compare against this, so they check for emptiness first.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                return track.uri;
        }

        return "";
    }

    /**
     * Handles the long-press menu by ID. Entries 11 to 19 map to download-and-play, download,
     * cancel, stream, play, pause, stop, rewind and delete. Most cases return straight away. The
     * stream and play cases, and download-and-play when it finds an item, break out to the shared
     * analytics call at the end.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent serviceIntent;
        switch (item.getItemId())
        {
            case 11:
            {
                // download and play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // Each autoplay intent gets a fresh request code, so an earlier pending
                        // intent with the same target is not reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast14431.createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);

                        if (audioCacheService != null)
                        {
                            // With a bound service the download is requested directly; otherwise
                            // the same request goes as a DOWNLOAD intent with AUTOPLAY true.
                            audioCacheService.download(getCurrentFileUri(), false, true, autoplayIntent);
                        }
                        else
                        {
                            serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12:
            {
                // download
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            }
            case 13:
            {
                // cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            }
            case 14:
            {
                // stream
                playTrack(PlayMode.STREAM);
                // Streams regardless of the play mode preference.
                break;
            }
            case 15:
            {
                // play
                playTrack(playbackMode);

                break;
            }
            case 16:
            {
                // pause
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;
            }
            // Stop is sent whenever the service holds this playlist, even if a different track of
            // it is playing.
            case 17:
            {
                // stop
                if (isServicePlayingThisPlaylist())
                {
                    serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            }
            // Rewinds the service to 0 and stores progress 0 for the playlist's current item,
            // which is the service's track and may not be the shown one. The seek bar and time
            // text are reset only when the shown track is the one playing.
            case 18:
            {
                // Rewind to the start
                if (isServicePlayingThisPlaylist())
                {
                    // Update the service
                    audioService.seekTo(0);

                    // Go back to the beginning on the seek bar and record it in the
                    // cached data
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null)
                                audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }
            case 19:
            {
                // delete cached file
                if (audioCacheService != null)
                    audioCacheService.deleteFromCache(getCurrentFileUri());
                else
                {
                    serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    startService(serviceIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    private boolean isPlayingCurrentTrack()
    {
        // True only when the service holds this playlist and its current index is the shown track.
        // Each part is checked in order, so a null service or playlist returns false before any
        // dereference.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
    }

    private boolean isCurrentFile(String filename)
    {
        // Null or empty names never match. This also keeps broadcasts without a file from matching
        // the "" returned when no track is shown.
        return ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileUri()));
    }

    private CacheItem.CacheStatus getCacheState(String url)
    {
        // Reports NONE while the cache service is unbound, which showTrack treats as not
        // downloading.
        if (audioCacheService != null)
            return audioCacheService.getStatus(url);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE intent, so the stored status is
     * already correct when the state broadcast arrives.
     */
    private void pausePlayback()
    {
        // Pausing
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex))
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Handles the options menu. The share and preferences cases build an intent and break to the
     * shared startActivity. Every other handled item returns early, and unknown IDs go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Handle item selection
            case R.id.goto_current_track:
            {
                // Jumps to the playlist's current track if there is one. Otherwise a toast
                // explains whether the track or the playlist is missing.
                int messageId;
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                        return true;
                    }
                    else
                        messageId = R.string.no_current_track;
                }
                else
                    messageId = R.string.error_no_playlist;

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case R.id.download:
            {
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUri(), false);
                else
                {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.delete:
            {
                if (audioCacheService != null)
                    audioCacheService.deleteFromCache(getCurrentFileUri());
                else
                {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind:
            {
                // Rewind to the start
                if (isServicePlayingThisPlaylist())
                {
                    // Update the service
                    audioService.seekTo(0);

                    // Go back to the beginning on the seek bar and record it in the
                    // cached data
                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null)
                                audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }
            case R.id.stop:
            {
                // stop
                if (isServicePlayingThisPlaylist())
                {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.share:
            {
                // Starts from the activity title and is rebuilt from the item when a playlist
                // exists. The format is "title (performer, album, date) uri" with the missing
                // parts dropped. Example: a title of Ep 5 with only a performer Host gives "Ep 5
                // (Host) uri"; with no performer, album or date it gives "Ep 5 uri". An unparsable
                // date is left out.
                String sharedText = getTitle().toString();
                if (playlist != null)
                {
                    sharedText = "";
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        String trackTitle = selectedItem.title;
                        String album = selectedItem.album;
                        String performer = selectedItem.artist;
                        String pubDate = selectedItem.date;
                        boolean haveAlbum = ((album != null) && (album.length() > 0));
                        boolean havePerformer = ((performer != null) && (performer.length() > 0));
                        boolean havePublished = ((pubDate != null) && (pubDate.length() > 0));

                        if (haveAlbum || havePerformer || havePublished)
                        {
                            // "Title (performer(, album)(, date))"
                            sharedText = trackTitle + " (";
                            if (havePerformer)
                            {
                                sharedText += performer;
                                if (haveAlbum)
                                    sharedText += ", " + album;
                                if (havePublished)
                                {
                                    Date publishedDate = DateParser.parse(pubDate);
                                    if (publishedDate != null)
                                        sharedText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (haveAlbum)
                            {
                                sharedText += album;
                                if (havePublished)
                                {
                                    Date publishedDate = DateParser.parse(pubDate);
                                    if (publishedDate != null)
                                        sharedText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (havePublished)
                            {
                                Date publishedDate = DateParser.parse(pubDate);
                                if (publishedDate != null)
                                    sharedText += DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            sharedText += ")";
                        }
                        else
                            sharedText = trackTitle;

                        sharedText += " " + selectedItem.uri;
                    }
                }

                // The built text is wrapped in the listening_to string and sent as plain text with
                // ACTION_SEND.
                String listeningText = getString(R.string.listening_to, sharedText);
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                break;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only by the share and preferences cases, which both assign intent before
        // breaking.
        startActivity(intent);
        return true;
    }

    /**
     * Keeps references to the items whose visibility changes at runtime, so updateMenuItems can
     * toggle them without the menu object. Share is shown as an action with an icon, or removed,
     * depending on shareEnabled.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keep a reference to each item we need to update under certain conditions
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set pop-up share menu item in action bar
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Finishes through the base activity's overload, which receives the inflater and the flag
        // true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to item shows when the service holds this playlist and its current index is a
        // different track. Example: showing 2 while 4 plays makes it visible; showing 4 hides it.
        if (gotoCurrentTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean gotoTrackMenuEnabled = isServicePlaying && (currentTrack != -1) && (currentTrack != trackIndex);
                gotoCurrentTrackItem.setVisible(gotoTrackMenuEnabled);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        // Without the static flag, a cache service or a playlist, all three cache items are
        // hidden.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null))
        {
            String filename = getCurrentFileUri();

            AudioItem selectedItem = playlist.getItem(trackIndex);
            boolean allowDownload = ((selectedItem != null) && selectedItem.isDownloadable() && !audioCacheService.isInCache(filename));

            if (downloadItem != null)
                downloadItem.setVisible(allowDownload && canDownload(filename));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(allowDownload && isQueuedOrDownloading(filename));

            if (deleteItem != null)
            {
                // Delete uses isDownloaded, while the download items use isInCache. Both calls
                // stay as they are written.
                boolean deleteEnabled = (selectedItem != null) && selectedItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
                deleteItem.setVisible(deleteEnabled);
            }
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a stored position above 0 is applied. A zero or missing position leaves the seek bar
     * where it was.
     */
    private void restoreSeekProgress(String url)
    {
        if (audioCacheService != null)
        {
            int cacheSeekPosition = audioCacheService.getProgress(url);
            if (cacheSeekPosition > 0)
            {
                // Restore seek position to where we left off last time
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(cacheSeekPosition);
                    setCurrentTime(FormatUtils.formatTime(cacheSeekPosition));
                }
            }
        }
    }

    /**
     * Returns 0 when no seek bar is found, so playback starts from the beginning.
     */
    private int getSeekPosition()
    {
        // Current position of the seek bar
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();

        return seekPosition;
    }

    /**
     * Makes the time text visible again, because stopping mid-blink can leave it invisible.
     * Nothing happens until the time text view has been looked up by setCurrentTime.
     */
    private void stopTitleBlink()
    {
        if ((titleBlinker != null) && (currentTimeText != null))
        {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateGotoCurrentItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean menuEnabledSaved = gotoCurrentTrackItem.isVisible();
            // Example: with the service on this list at track 4 and track 2 shown, the item
            // becomes visible.
            boolean menuEnabled = (audioService != null) && (trackIndex != -1) && isServicePlayingThisPlaylist() && !isCurrentTrack();
            // The menu is invalidated only when visibility actually changes, which avoids
            // rebuilding it on every broadcast.
            if (menuEnabledSaved != menuEnabled)
            {
                gotoCurrentTrackItem.setVisible(menuEnabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private void setStatusMessage(String message)
    {
        // Writes free text, such as progress or an error, where setStatusText writes a status
        // label. Both share one cached view.
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    private void updateCacheStatus(String filename)
    {
        // Update the status immediately
        if (audioCacheService != null)
            setStatusText(audioCacheService.getStatus(filename));
    }

    /**
     * Recomputes the download, cancel and delete visibility and invalidates the options menu only
     * if some item changed. Without a cache service or a playlist, any visible item is hidden.
     */
    private void updateMenuItems()
    {
        boolean needRefresh = false;
        if ((audioCacheService != null) && (playlist != null))
        {
            String filename = getCurrentFileUri();
            AudioItem selectedItem = playlist.getItem(trackIndex);
            boolean allowDownload = ((selectedItem != null) && selectedItem.isDownloadable() && !audioCacheService.isInCache(filename));

            if (downloadItem != null)
            {
                boolean oldEnabled = downloadItem.isVisible();
                // The download item shows only for a downloadable file that is not cached and that
                // canDownload allows.
                boolean dlEnabled = allowDownload && canDownload(filename);
                if (oldEnabled != dlEnabled)
                {
                    needRefresh = true;
                    downloadItem.setVisible(dlEnabled);
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean oldEnabled = cancelDownloadItem.isVisible();
                // This refresh shows cancel only for DOWNLOADING, while onPrepareOptionsMenu also
                // shows it for QUEUED when it runs.
                boolean dlEnabled = allowDownload && isDownloading(filename);
                if (oldEnabled != dlEnabled)
                {
                    needRefresh = true;
                    cancelDownloadItem.setVisible(dlEnabled);
                }
            }
            if (deleteItem != null)
            {
                boolean dlDeleteSaved = deleteItem.isVisible();
                boolean dlDelete = (selectedItem != null) && selectedItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
                if (dlDeleteSaved != dlDelete)
                {
                    needRefresh = true;
                    deleteItem.setVisible(dlDelete);
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    needRefresh = true;
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    needRefresh = true;
                    cancelDownloadItem.setVisible(false);
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    needRefresh = true;
                    deleteItem.setVisible(false);
                }
            }
        }

        if (needRefresh)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String timeString)
    {
        // Looks the view up once and caches it. The blink uses the same field, so the blink can
        // toggle the text only after this call has set it.
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeString);
    }

    /**
     * Shows a track only if the playlist has an item at the index; otherwise nothing changes,
     * including trackIndex. It fills the title, the "x of y" position, the relative date, the
     * description and the artist rows. Then it applies the cache status, sets the seek bar maximum
     * from the item's duration, restores the stored position and refreshes the go-to item, the
     * download items and the playback controls.
     */
    private void showTrack(int newTrackIndex)
    {
        if (playlist != null)
        {
            AudioItem selectedItem = playlist.getItem(newTrackIndex);
            if (selectedItem != null)
            {
                trackIndex = newTrackIndex;

                String title = selectedItem.title;
                String description = selectedItem.description;

                String relativeTime = "";
                String originTime = selectedItem.date;
                if ((originTime != null) && (originTime.length() > 0))
                {
                    Date publishedDate = DateParser.parse(originTime);
                    Date now = new Date();
                    // The date is relative to now at minute resolution. A date that does not parse
                    // is shown as its raw text, and an empty date hides the row.
                    if (publishedDate != null)
                        relativeTime = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        relativeTime = originTime;
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null))
                {
                    // The label is 1-based. Example: index 0 in a list of 12 shows with the
                    // arguments 1 and 12.
                    String trackNumText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackNumText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if ((relativeTime != null) && (relativeTime.length() > 0))
                {
                    if (dateText != null)
                    {
                        dateText.setText(relativeTime);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                        dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description string; an empty description stays
                // empty.
                if (descriptionText != null)
                    descriptionText.setText((description == null) ? getString(R.string.no_description) : description);

                String artist = (selectedItem.artist == null) ? "" : selectedItem.artist;
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // A null artist counts as empty, which hides the heading, the divider line and the
                // text together.
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateCacheStatus(selectedItem.uri);

                // A stale progress bar from a previous track is hidden unless this file is
                // downloading right now.
                if (getCacheState(selectedItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // Put total time on the screen immediately
                if (selectedItem.duration > 0)
                {
                    // The maximum is the duration times 1000. Example: a duration of 90 sets the
                    // maximum to 90000. A duration of 0 or less leaves both the total and the
                    // maximum unchanged.
                    setTotalTime(FormatUtils.formatDuration(selectedItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(selectedItem.duration * 1000);
                }

                // Continue playing from the last seek position
                restoreSeekProgress(selectedItem.uri);

                updateGotoCurrentItem();

                updateMenuItems();

                // Update the controls to reflect the playing state
                updatePlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, podcastId)).append(")");
            }
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Pulls the state from the bound service instead of a broadcast and applies the same per-state
     * updates as onPlaybackStateChanged. The buttons reflect isPlaying for the service as a whole,
     * whichever track it plays. Nothing happens while the service is unbound.
     */
    private void updatePlaybackState()
    {
        if (audioService != null)
        {
            updateControlButtons(audioService.isPlaying());

            AudioService.PlaybackState currentState = audioService.getState();
            if (currentState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopTitleBlink();

                setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (currentState == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();

                setStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (currentState == AudioService.PlaybackState.Stopped)
            {
                // Reset seek bar
                resetSeekBar();

                stopTitleBlink();

                setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (currentState == AudioService.PlaybackState.Preparing)
            {
                stopTitleBlink();

                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        if (track.isDownloadable())
                        {
                            // If not in cache, it will have to be streamed, so
                            // show that it is buffering
                            boolean cached = ((audioCacheService != null) && audioCacheService.isInCache(track.uri));
                            if (!cached)
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed, puts it at 0 and sets the time to 0:00. The time text is set
     * even when no seek bar exists.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Polls the service once a second while it plays. The seek bar moves only when the service is
     * on the shown track of this playlist. The runnable posts itself again only while playing, so
     * the loop ends on pause, stop or unbind.
     */
    private Runnable seekProgressUpdater = new Runnable()
    {
        public final void run()
        {
            if ((seekBar != null) && (audioService != null))
            {
                if ((audioService.isPlaying() || audioService.isPaused()))
                {
                    // See if this is the track that the audio service wants to talk about
                    boolean isServicePlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isServicePlaying && (audioService.currentIndex == trackIndex);

                    if (isCurrentTrack)
                    {
                        // Get in sync with what the audio service is playing
                        int position = audioService.getPosition();
                        // A position of 0 or less shows the start instead of a negative value.
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Reschedule the seek updates
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekProgressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Refreshes the seek bar view each time and syncs it. When the service has the shown track
     * prepared, it shows the live position, the duration and the total time, and starts polling.
     * Otherwise it shows the cached progress or 0. Either way, it installs the drag listener and
     * sets the play/pause buttons.
     */
    private void updateSeekBar()
    {
        // Get seek bar pointer
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // If the audio service is playing us, try to get the current track to continue
        // where it may have left off
        if ((seekBar != null) && (audioService != null))
        {
            // See if this is the track that the audio service wants to talk about
            boolean isServicePlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isServicePlaying && (audioService.currentIndex == trackIndex);

            // Live data is used only for a prepared player on the shown track; another track or an
            // unprepared player falls back to the stored progress.
            if (audioService.isPrepared() && isCurrentTrack)
            {
                // Update the max seek value
                seekBar.setMax(audioService.getDuration());

                // Get in sync with what the audio service is playing
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTimeMs = audioService.getDuration();
                // A duration of 0 or less shows 0:00.
                String totalString = (totalTimeMs > 0) ? FormatUtils.formatTime(totalTimeMs) : "0:00";
                setTotalTime(totalString);

                // Reschedule the seek updates
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekProgressUpdater, 1000);
            }
            else
            {
                // Not the current audio service track, or it isn't prepared
                AudioItem currentTrack = null;
                if (playlist != null)
                    currentTrack = playlist.getItem(trackIndex);

                if (audioCacheService != null && (currentTrack != null))
                {
                    // Use the cached position, if possible
                    int position = audioCacheService.getProgress(currentTrack.uri);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // Add listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Only drags by the user act. Such a drag seeks the service only when it plays the
                // shown track, but updates the time text and the stored progress either way.
                // Nothing happens while the audio service is unbound.
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // See if this is the track that the audio service wants to talk about
                            boolean isServicePlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = isServicePlaying && (audioService.currentIndex == trackIndex);
                            if (isCurrentTrack)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatTime(progress));

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Show play or pause button to match audio state
            boolean showPlayButton;
            // Pause is shown only while the service plays and the shown track is its current
            // track; in every other case play is shown.
            if (audioService.isPlaying() && isCurrentTrack)
                showPlayButton =  false;
            else
                showPlayButton = true;
            updateControlButtons(!showPlayButton);
        }
    }

    /**
     * Created with the activity, so it exists before onCreate. Each tick flips titleVisible and
     * applies it to the time text, and ticks are ignored until that view has been found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private void setTotalTime(String timeString)
    {
        // Looks up the total-time view once and caches it; showTrack and updateSeekBar both write
        // through here.
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeString);
    }

}
