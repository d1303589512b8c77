/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio playback service and an audio cache service. onStart loads
 * the track, binds both services and registers three local broadcast receivers. onStop requests a
 * cache save, unbinds both services and unregisters the receivers, so every use of either service
 * reference must handle null between those points. Playback state, seek position, download
 * progress and cache status arrive as broadcasts. Each is matched against the current file URI or
 * track index before it updates the seek bar, status line, play/pause buttons or menus. Buttons,
 * the context menu and the options menu either call a bound service directly or, when it is not
 * bound, send it a start-service intent carrying the same action.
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
 * Detail screen for a single episode, identified by trackIndex within the playlist from
 * Podcast14435_PlaylistManager. Most UI helpers look up their views lazily and cache them in
 * fields, which onStop partly clears.
 */
public class Podcast14435_Episode extends AndromoActivity
{
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast14435_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared static ParentChecker, with
        // the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gates the download and download-and-play context menu entries, and the options-menu
     * download, cancel and delete items in onPrepareOptionsMenu. Being static, one value is shared
     * by every instance of this activity.
     */
    private static boolean downloadEnabled;

    /**
     * Starts playback in the preference-driven playMode, so a plain tap may stream or download
     * depending on settings; the STREAM context item forces streaming instead.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pausing only takes effect when the audio service is positioned on this screen's track; see
     * pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * One checker instance is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Name of the cache data file that the cache service is asked to load next to
     * "audio_cache.dat". The LOADED broadcast refreshes the menus only for these two file names.
     */
    private static final String PLAYLIST_FILE = "Podcast14435_cache.dat";

    /**
     * -1 means the id has not been looked up yet; onCreate fills it once per instance.
     */
    int analyticsId = -1;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }
    /**
     * Index of the shown episode in playlist; -1 until loadTrack accepts an index that has an
     * item. It is saved under "Track" in the instance state and compared against the service's and
     * playlist's current index to decide whether broadcasts concern this screen.
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;

    /**
     * Live reference to the playback service; null before onServiceConnected, after a disconnect
     * and after onStop.
     */
    private AudioService audioService;

    /**
     * True only after onServiceConnected has obtained a non-null service reference.
     */
    private boolean serviceBound;

    /**
     * Set when a bind to the playback service has been requested, so onStart does not issue a
     * second bind before the connection arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted;

    /**
     * Set in the cache connection callback and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;

    /**
     * Guards against starting and binding the cache service twice while a bind is still pending.
     */
    private boolean cacheStartRequested;

    private AudioCacheService cacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, so onStart
     * registers it once and onStop unregisters it once.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Defaults to STREAM and is replaced in every onStart from the stored preferences.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Posts the delayed status restore after a cached file is deleted.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Colour applied by applyColors to the play and pause icons and to the time, status, track and
     * date texts; it is overwritten once a font colour is known.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Last toolbar background colour, also applied to the controls and header layouts.
     */
    private int toolbarColor;

    private final PlayClickListener playClickListener = new PlayClickListener();

    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Local broadcast manager obtained in onCreate; all three receivers are registered with it in
     * onStart, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles binding to the playback service and reconciles the activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object; if it yields null the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if(audioService == null)
                return;
            
            serviceBound = true;

            refreshSeekBar();

            // With a playlist loaded, this branch decides whether to adopt the service's playlist,
            // replace it, or leave it alone.
            if(playlist != null)
            {
                Playlist sPlaylist = audioService.getPlaylist();
                if(sPlaylist != null && sPlaylist.size() != 0)
                {
                    // For the same playlist, the service's instance is adopted so both sides share
                    // one object, including its current index and playback state.
                    if(playlist.isSamePlaylist(sPlaylist))
                    {
                        playlist = sPlaylist;
                    }
                    else
                    {
                        // A different playlist replaces the service's only when that one is not
                        // preparing, playing or paused, so playback started from another screen
                        // keeps running.
                        if(sPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                sPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                sPlaylist.playbackState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            // The player type 2 tag set here is the same value the state receiver
                            // checks before updating this screen.
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // When the service has no playlist, or an empty one, it receives this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu depends on the service reference, so it is rebuilt now that the
                // service is available.
                supportInvalidateOptionsMenu();

                // If the service is paused on this very item, the elapsed time starts blinking at
                // once instead of waiting for the next state broadcast.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    if(audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null)
                        {
                            AudioItem sAudioItem = audioService.getCurrentItem();
                            if(audioItem.isSameItem(sAudioItem))
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // it was created for player type 2 by this activity class: an exact class-name
                // match, or a class name that contains the playlist's activityName. It then loads
                // the service's current track.
                Playlist sPlaylist = audioService.getPlaylist();
                if(sPlaylist != null && sPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast14435_Episode.this.getClass().getName();
                    if(className.equals(sPlaylist.activityClassName) ||
                            className.contains(sPlaylist.activityName))
                    {
                        playlist = sPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // After a disconnect, both fields are reset so that every later use falls back to the null
        // checks.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Episode list shown by this screen. It may be the very object held by the audio service after
     * onServiceConnected adopts it.
     */
    private Playlist playlist;

    /**
     * Receives playback broadcasts from the audio service and mirrors them onto the seek bar,
     * buttons and status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
                // The UI follows the broadcast only when it comes from player type 2, a playlist
                // is loaded, the playlist's current index equals trackIndex and the broadcast item
                // is that same item. For example, if the service plays track 3 while this screen
                // shows track 5, the else branch resets the controls to idle.
                if(playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other value.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);

                    setPlayPauseButtons(playState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus status;
                    switch(playState)
                    {
                        case Paused:
                            startBlinking();
                            status = CacheItem.CacheStatus.PAUSED;
                            break;

                        // While preparing, "buffering" is shown only for a downloadable item that
                        // is not yet cached. The return skips setStatusText, so that message is
                        // not overwritten.
                        case Preparing:
                            stopBlinking();
                            if(playlist != null)
                            {
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                if(currentItem != null && currentItem.isDownloadable())
                                {
                                    if(cacheService == null || !cacheService.isDownloaded(currentItem.uri))
                                    {
                                        String message = getString(R.string.buffering);
                                        setStatusMessage(message);
                                    }
                                }
                            }
                            return;

                        case Stopped:
                            resetProgress();
                            stopBlinking();
                            // A known cache status, for example DOWNLOADED, takes precedence over
                            // the plain STOPPED or PLAYING fallback.
                            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                            break;

                        case Playing:
                            refreshSeekBar();
                            stopBlinking();
                            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                            break;

                        // Any other playback state leaves the screen unchanged.
                        default:
                            return;
                    }

                    setStatusText(status);

                    // Once playback runs, the go-to-current-track item is re-evaluated.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // Broadcasts about another track or player reset the controls: progress at
                    // zero, play button shown, blinking stopped.
                    resetProgress();
                    setPlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are matched by file URI rather than by index, so a broadcast
                // for another file is ignored.
                String filePath = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if(isCurrentFile(filePath))
                {
                    int seek = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field on success, which is why the next line
                    // can use the field directly.
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(seek);
                        String seekDisplay = FormatUtils.formatTime(seek);
                        setCurrentTime(seekDisplay);
                    }

                    // The position is also stored in the cache, so a later visit or play resumes
                    // from it.
                    if(cacheService != null)
                        cacheService.setProgress(filePath, seek);
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
            {
                // When the service advances to another track, the screen follows it. A missing
                // extra gives -1, which loadTrack ignores because no item exists there.
                int playingIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
                if(playingIndex != trackIndex)
                {
                    loadTrack(playingIndex);
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown only while the service is bound.
                if(audioService != null)
                {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Returns the cache's status for the file unless it is NONE or the cache service is unbound,
     * in which case fallback is returned. For example, a cached DOWNLOADED status yields
     * DOWNLOADED, and NONE with fallback PLAYING yields PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filePath, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(filePath) : CacheItem.CacheStatus.NONE;
        return (status != CacheItem.CacheStatus.NONE) ? status : fallback;
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader; each is applied
     * only when its source URI equals the current file URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // A missing or empty URI is dropped before the comparison with the current file.
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        long progress = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);

                        // With a known total, the text and a progress bar are shown. With total 0,
                        // meaning unknown, only a byte-count message appears.
                        if(total > 0)
                        {
                            String progressMessage = FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressMessage);

                            // Both long byte counts are converted through the same helper into the
                            // int values that ProgressBar accepts, so the bar's ratio follows
                            // progress to total.
                            int kilobyteProgress = FormatUtils.toProgressUnits(progress);
                            int kilobyteTotal = FormatUtils.toProgressUnits(total);

                            if(downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            if(downloadProgress != null)
                            {
                                downloadProgress.setMax(kilobyteTotal);
                                downloadProgress.setProgress(kilobyteProgress);

                                // The bar stays visible only while progress is below the total,
                                // for example 512 of 1024 units, and disappears once they are
                                // equal.
                                downloadProgress.setVisibility((kilobyteProgress < kilobyteTotal) ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            String progressMessage = FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progressMessage);
                        }

                        // Download state changes which of the download, cancel and delete items
                        // should be visible.
                        refreshMenuItems();
                    }
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();

                        refreshMenuItems();
                    }
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            // A non-empty error text from the downloader is inserted into the
                            // error_message format. Otherwise the generic ERROR label is shown.
                            String statusMessage = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(statusMessage);
                        }
                        else
                            setStatusText(CacheItem.CacheStatus.ERROR);

                        hideDownloadProgress();

                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Looked up in onCreate and, if still null, again in setPlayPauseButtons; exactly one of them
     * is visible at a time.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Container whose click listener is switched between play and pause, so a tap anywhere on it
     * performs the opposite of the current state.
     */
    private View buttonsView;

    /**
     * Next visibility to apply on a blink tick. It flips on every tick so the text alternates
     * between visible and invisible.
     */
    private boolean blinkVisible;

    // Toggles the elapsed time display on each tick so it blinks while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks do nothing until the current-time view has been looked up by setCurrentTime.
            if(currentTimeText != null)
            {
                int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;

    /**
     * Looks up the seek bar lazily and caches it. onStop clears the cache, so each new visible
     * period finds it again.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return (seekBar);
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label, for example
     * PAUSED or DOWNLOADED.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if(statusText != null)
        {
            String statusMessage = "";
            if(status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
                statusMessage = status.getLabel(this);

            statusText.setText(statusMessage);
        }
    }

    /**
     * Shows free text in the status line, such as buffering, progress or error messages, bypassing
     * the status labels.
     */
    private void setStatusMessage(String message)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if(statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Without a bound cache service this does nothing, so the previous text stays.
     */
    private void updateCacheStatus(String filePath)
    {
        if(cacheService != null)
        {
            CacheItem.CacheStatus status = cacheService.getStatus(filePath);

            setStatusText(status);
        }
    }

    /**
     * Looks up the download bar lazily and hides it; absent views are ignored.
     */
    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Recomputes visibility of the download, cancel and delete items and invalidates the options
     * menu only when one of them changed. This avoids rebuilding the menu on every progress
     * broadcast; for example, during a download, only the first update makes cancel visible and
     * triggers a rebuild.
     */
    private void refreshMenuItems()
    {
        boolean dirty = false;
        if(cacheService != null && playlist != null)
        {
            String fromUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isRemote = (audioItem != null && audioItem.isDownloadable());
            // A file counts as remote when its item is downloadable, and as remote-uncached when
            // the cache does not yet hold it.
            boolean isRemoteUncached = isRemote && !cacheService.isDownloaded(fromUri);

            if(downloadItem != null)
            {
                boolean menuVisible = downloadItem.isVisible();
                // Download is offered only for a remote, uncached file whose status allows a new
                // download; see canDownload.
                boolean visible = isRemoteUncached && canDownload(fromUri);
                if(menuVisible != visible)
                {
                    downloadItem.setVisible(visible);
                    dirty = true;
                }
            }

            if(cancelDownloadItem != null)
            {
                boolean menuVisible = cancelDownloadItem.isVisible();
                // Cancel is offered only while the cache status is DOWNLOADING.
                boolean visible = isRemoteUncached && isDownloading(fromUri);
                if(menuVisible != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    dirty = true;
                }
            }

            if(deleteItem != null)
            {
                boolean menuVisible = deleteItem.isVisible();
                // Delete is offered only for a remote file already in the cache.
                boolean visible = isRemote && cacheService.isDownloaded(getCurrentFileUri());
                if(menuVisible != visible)
                {
                    deleteItem.setVisible(visible);
                    dirty = true;
                }
            }
        }
        else
        {
            // Without a cache service or playlist, all three items are hidden, again invalidating
            // only on a change.
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                dirty = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }

            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }

        if(dirty)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns false without a cache service, and also when the file is queued, downloading,
     * downloaded or playing. Statuses such as NONE, CANCELLED, ERROR, PAUSED or STREAMING allow a
     * new download.
     */
    private boolean canDownload(String fromUri)
    {
        if(cacheService == null)
            return false;

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        boolean queued = status == CacheItem.CacheStatus.QUEUED;
        boolean downloading = status == CacheItem.CacheStatus.DOWNLOADING;
        boolean downloaded = status == CacheItem.CacheStatus.DOWNLOADED;
        boolean playing = status == CacheItem.CacheStatus.PLAYING;

        return (!queued && !downloading && !downloaded && !playing);
    }

    /**
     * A null or empty path never matches. Otherwise this is an exact string comparison with the
     * current file URI.
     */
    private boolean isCurrentFile(String filePath)
    {
        if(filePath != null && filePath.length() > 0)
        {
            String currentFilePath = getCurrentFileUri();
            if(filePath.equals(currentFilePath))
                return true;
        }

        return false;
    }

    /**
     * Returns false without a cache service; otherwise true only for DOWNLOADING.
     */
    private boolean isDownloading(String filePath)
    {
        if(cacheService == null)
            return false;

        CacheItem.CacheStatus status = cacheService.getStatus(filePath);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used by the context and options menus to offer cancel for both queued and running downloads.
     */
    private boolean isQueuedOrDownloading(String filePath)
    {
        if(cacheService == null)
            return false;

        CacheItem.CacheStatus status = cacheService.getStatus(filePath);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's, with trackIndex.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True whenever the service holds the same playlist and is positioned on this track, whatever
     * its playback state. Callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Returns NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String filePath)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if(cacheService != null)
        {
            status = cacheService.getStatus(filePath);
        }

        return status;
    }

    /**
     * Pauses only when the service is on this screen's playlist and track. The cache is first
     * marked PAUSED, then a PAUSE action is sent through startService instead of a direct call.
     */
    private void pausePlayback()
    {
        if(audioService == null)
            return;
        
        boolean sameAsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        sameAsCurrent = sameAsCurrent && (audioService.currentIndex == trackIndex);
        if(sameAsCurrent)
        {
            if(cacheService != null)
            {
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * True when the service is bound and holds the same playlist, regardless of which track is
     * current.
     */
    private boolean isPlaylistActive()
    {
        boolean active = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * Starts this track in one of three ways: local or asset files play directly, cached
     * downloadable files play from the cache, and uncached ones either stream (STREAM mode) or are
     * queued for download.
     */
    private void startPlayback(PlayMode mode)
    {
        // Nothing happens without a playlist or when trackIndex does not address an item.
        if(playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        
        // The playlist is handed to the service before any PLAY intent, so the TRACK_INDEX extra
        // refers to this playlist.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if(audioItem != null)
        {
            if(audioItem.isLocal() || audioItem.isAsset())
            {
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

                // Playback resumes from the seek bar position, in the same units as its maximum,
                // which loadTrack sets to the item duration times 1000. For example, a bar at
                // 90000 sends SEEK_TO 90000.
                int seek = getSeekPosition();
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seek);
                if(cacheService != null)
                    cacheService.setProgress(audioItem.uri, seek);

                setStatusText(CacheItem.CacheStatus.PLAYING);

                launchAudioService(intent);
            }
            else if(!audioItem.isStreamingOnly() && audioItem.isDownloadable())
            {
                if(cacheService != null)
                {
                    String filePath = audioItem.uri;
                    // A file already in the cache is played at once. The status reads STREAMING
                    // only if the service is still streaming this same file; otherwise it reads
                    // PLAYING.
                    if(cacheService.isDownloaded(filePath))
                    {
                        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

                        int seek = getSeekPosition();
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seek);
                        cacheService.setProgress(audioItem.uri, seek);

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        if(audioService != null)
                        {
                            String playingPath = audioService.getCurrentItem().uri;
                            if(isCurrentFile(playingPath) && audioService.isStreaming())
                                status = CacheItem.CacheStatus.STREAMING;
                            else
                                status = CacheItem.CacheStatus.PLAYING;
                        }

                        setStatusText(status);

                        launchAudioService(intent);
                        return;
                    }

                    // In STREAM mode, the uncached file is played from its URI. The status reads
                    // PLAYING only when the service is already playing this file locally.
                    if(mode == PlayMode.STREAM)
                    {
                        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

                        int seek = getSeekPosition();
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seek);
                        cacheService.setProgress(audioItem.uri, seek);

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                        if(audioService != null)
                        {
                            String playingPath = audioService.getCurrentItem().uri;
                            if(isCurrentFile(playingPath) && audioService.isLocalPlayback())
                                status = CacheItem.CacheStatus.PLAYING;
                            else
                                status = CacheItem.CacheStatus.STREAMING;
                        }

                        setStatusText(status);

                        launchAudioService(intent);
                        return;
                    }

                    // In other modes, a download is requested when the status allows it. The seek
                    // position is stored first so playback can later resume from it, and playback
                    // itself is not started here.
                    if(canDownload(filePath))
                    {
                        String toUri = audioItem.uri;
                        // An empty URI stops here without any message.
                        if(toUri == null || toUri.length() == 0)
                            return;

                        // The download needs external storage; without it, or when the cache
                        // refuses the request, a toast reports the failure.
                        if(StorageUtils.isExternalStorageAvailable())
                        {
                            int seek = getSeekPosition();
                            cacheService.setProgress(audioItem.uri, seek);

                            if(!cacheService.download(toUri, true))
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows either play or pause and points the container's click listener at the opposite action;
     * views not found are skipped.
     */
    private void setPlayPauseButtons(boolean playing)
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if(playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if(pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14435_activity_title);

        // The controls are inflated from a stub into the episode layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();
            if(controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);

            // The play button, pause button and container all open the same context menu on long
            // press.
            registerForContextMenu(playButton);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // The analytics id is looked up once and kept in the field.
        if(analyticsId == -1)
        {
            analyticsId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14435");
        }

        // A restored trackIndex is kept even when no playlist is available yet; onStart loads it
        // after fetching the playlist.
        if(savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // A track index passed in the launching intent is used only when no index was restored.
        if(playlist != null)
        {
            if(trackIndex == -1)
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast14435_PlaylistManager.getCurrentPlaylist();
                    loadTrack(newTrackIndex);
                }
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        com.norneNix.almunchedhamoodalkhder.AdLoader.loadAd(this, contentAdLayout);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to take the font colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Prepares the screen each time it becomes visible: loads the track, binds both services,
     * registers receivers and syncs the seek bar.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist comes from the shared playlist manager when this instance has none yet.
        if(playlist == null)
        {
            playlist = Podcast14435_PlaylistManager.getCurrentPlaylist();
        }
        
        if(playlist != null)
        {
            // A restored or previously loaded index wins over the TRACK_INDEX extra of the
            // launching intent.
            if(trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(newTrackIndex != -1)
                        loadTrack(newTrackIndex);
                }
            }
        }

        // Re-reading the preference on every start applies changes made in the preferences screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, with BIND_AUTO_CREATE; it is started explicitly
        // later, in launchAudioService, when playback begins.
        if(!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intentService = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
            intentService.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

            bindService(intentService, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this screen
        // unbinds. BIND_IMPORTANT raises the priority of the binding.
        if(!cacheServiceBound && !cacheStartRequested)
        {
            cacheStartRequested = true;
            Intent intentCacheService = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intentCacheService);

            bindService(intentCacheService, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && cacheService != null)
        {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.ensureLoaded(PLAYLIST_FILE);
        }

        // Each receiver is created and registered only if its field is null, matching the
        // unregistration in onStop.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(cacheReceiver == null)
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

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // The seek bar is synced right away; a connection arriving later calls refreshSeekBar
        // again.
        refreshSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The save is requested before cacheService is cleared below; reversing the order would
        // pass a null reference.
        AudioCacheService.requestSave(this, cacheService);
        
        // Unbinding also covers a bind that was requested but has not connected yet.
        if(serviceBound || serviceStarted)
        {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }

        if(cacheServiceBound || cacheStartRequested)
        {
            unbindService(cacheConnection);

            cacheServiceBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if(fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        // Cached views are dropped so lookups start fresh; clearing seekBar also stops
        // progressUpdater from rescheduling itself.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleFontColor)
    {
        // A background of -1 means no swatch colour; in that case only the font colour is applied.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);

            LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
            if(headerView != null)
                headerView.setBackgroundColor(toolbarColor);
        }

        applyColors(titleFontColor);
    }

    /**
     * Tints the playback icons and texts with one colour. With -1, the text colour of the toolbar
     * theme is used. If the theme attribute resolves to 0, tintColor keeps its previous value.
     */
    private void applyColors(int fontColor)
    {
        if(fontColor == -1)
        {
            int colorSchemeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(colorSchemeResourceId != 0)
            {
                Context context = ThemeUtils.getThemedContext(this, colorSchemeResourceId);
                fontColor = ThemeUtils.getTextColor(context);
                tintColor = fontColor;
            }
        }
        else
            tintColor = fontColor;

        ImageView playButtonImage = (ImageView)findViewById(R.id.play);
        if(playButtonImage != null)
            playButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
        if(pauseButtonImage != null)
            pauseButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if(currentTimeTextView != null)
            currentTimeTextView.setTextColor(tintColor);

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
            statusTextView.setTextColor(tintColor);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if(totalTimeTextView != null)
            totalTimeTextView.setTextColor(tintColor);

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if(trackTextView != null)
            trackTextView.setTextColor(tintColor);

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if(dateTextView != null)
            dateTextView.setTextColor(tintColor);
    }

    /**
     * Handles binding to the cache service, loads its data and, if a track is shown, applies the
     * cached status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            if (cacheService != null) {
                // The current cache file is selected before ensureLoaded; every path that
                // initialises the cache service here uses this order.
                cacheService.setCurrentFile("audio_cache.dat");

                cacheService.ensureLoaded(PLAYLIST_FILE);

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // Saved progress is restored only when the service is not on this track;
                        // otherwise the live position from refreshSeekBar and progressUpdater is
                        // used.
                        boolean isCurrentTrack = false;
                        if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
                            isCurrentTrack = true;

                        if(audioService == null || !isCurrentTrack)
                            restoreProgress(audioItem.uri);
                    }

                    // Now that cache data is available, download, cancel and delete visibility can
                    // be decided.
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * The service is started so that playback outlives the binding. If it is not bound yet, a bind
     * is also requested; otherwise only the seek bar is refreshed.
     */
    private void launchAudioService(Intent intent)
    {
        startService(intent);

        if(!serviceBound)
        {
            serviceStarted = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * item. Broadcast handlers reject empty URIs before comparing against this value.
     */
    private String getCurrentFileUri()
    {
        String currentFilePath = "";
        if(playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null)
            {
                currentFilePath = audioItem.uri;
            }
        }
        return currentFilePath;
    }

    /**
     * Receives cache service broadcasts and updates status text, download progress and menu items
     * for the current file only.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Cache loads affect the menus only when they concern one of the two files this screen
            // uses.
            if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals(PLAYLIST_FILE)))
                {
                    refreshMenuItems();
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        refreshMenuItems();
                    }
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        hideDownloadProgress();
                        refreshMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if(fromUri != null && cacheService != null && playlist != null)
                        {
                            // When the service is on this track, its current position is stored
                            // together with DOWNLOADED. Otherwise only the status changes and any
                            // saved progress is kept.
                            int seek = -1;
                            if(isCurrentTrackPlaying())
                                seek = audioService.getPosition();
                            
                            if(seek != -1)
                            {
                                cacheService.setProgressAndStatus(fromUri, seek, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deletion shows a "deleted" message and a toast, then 4500 ms later restores a
                // status derived from the playback state at that moment.
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        String deletedText = context.getString(R.string.status_deleted);
                        setStatusMessage(deletedText);
                        if(uiHandler != null)
                        {
                            uiHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Playing or paused playback takes precedence; otherwise the
                                    // cache status is shown. Both services are read again when the
                                    // runnable runs, since either may have been unbound meanwhile.
                                    if(audioService != null)
                                    {
                                        if(audioService.isPlaying())
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        else if(audioService.isPaused())
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        else if(cacheService != null)
                                            setStatusText(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                    else if(cacheService != null)
                                        setStatusText(cacheService.getStatus(getCurrentFileUri()));

                                    refreshMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast14435_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        refreshMenuItems();
                    }
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFileUri()))
                    {
                        String statusMessage = null;
                        String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            statusMessage = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(statusMessage);
                        }
                        else
                            setStatusText(CacheItem.CacheStatus.ERROR);

                        refreshMenuItems();
                    }
                }
            }
            else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The STATUS extra must be the exact name of a CacheStatus constant; Enum.valueOf
                // throws for any other value.
                String filePath = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if(filePath != null && filePath.length() > 0)
                {
                    if(filePath.equals(getCurrentFileUri()))
                    {
                        String statusValue = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
                        if(statusValue != null)
                        {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
                            setStatusText(status);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a positive saved position is applied; 0 or a missing entry leaves the seek bar as it
     * is.
     */
    private void restoreProgress(String filePath)
    {
        if(cacheService != null)
        {
            int progress = cacheService.getProgress(filePath);
            if(progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                String progressDisplay = FormatUtils.formatTime(progress);
                setCurrentTime(progressDisplay);
            }
        }
    }

    /**
     * Views cached by the lazy lookups in the setters; downloadProgress and the time views survive
     * onStop, statusText does not.
     */
    private ProgressBar downloadProgress;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private TextView statusText;

    private void setTotalTime(String text)
    {
        if(totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    /**
     * Moves the seek bar and elapsed time to the service position while this track plays,
     * re-posting itself every 1000 ms. The loop ends once playback stops or pauses, the service is
     * unbound, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(seekBar != null && audioService != null)
            {
                if(audioService.isPlaying() || audioService.isPaused())
                {
                    boolean sameAsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    sameAsCurrent = sameAsCurrent && (audioService.currentIndex == trackIndex);
                    if(sameAsCurrent)
                    {
                        int position = audioService.getPosition();
                        // A position of 0 or less is shown as the start, "0:00".
                        if(position > 0)
                        {
                            seekBar.setProgress(position);
                            String currentTime = FormatUtils.formatTime(position);
                            setCurrentTime(currentTime);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Only playing schedules another tick; a paused service receives a single
                    // update.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns 0 when there is no seek bar; otherwise its progress is the position that playback
     * requests send as SEEK_TO.
     */
    private int getSeekPosition()
    {
        int seek = 0;
        if(getSeekBar() != null)
        {
            seek = seekBar.getProgress();
        }
        return seek;
    }

    /**
     * Builds the long-press menu from cache and playback state. Each entry is added through
     * addMenuItemIfMissing, so no id appears twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // Without a cache service or playlist, the menu has only its header.
        if(cacheService == null || playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean isRemote = (audioItem != null && audioItem.isDownloadable());
        boolean remoteFileCached = isRemote && cacheService.isDownloaded(getCurrentFileUri());

        // Remote, uncached files get download, cancel, stream, pause and stop entries as their
        // status allows.
        if(isRemote && !remoteFileCached)
        {
            if(downloadEnabled && canDownload(getCurrentFileUri()))
            {
                addMenuItemIfMissing(menu, DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
            }

            if(isQueuedOrDownloading(getCurrentFileUri()))
            {
                addMenuItemIfMissing(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheStatus streamStatus = CacheItem.CacheStatus.NONE;
            if(cacheService != null)
            {
                streamStatus = cacheService.getStatus(getCurrentFileUri());
            }
            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean showStream = (cacheService != null &&
                    streamStatus != CacheItem.CacheStatus.STREAMING &&
                    streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                    streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                    streamStatus != CacheItem.CacheStatus.PLAYING &&
                    streamStatus != CacheItem.CacheStatus.PAUSED);
            if(showStream)
            {
                addMenuItemIfMissing(menu, STREAM_ID, R.string.audio_context_menu_stream);
            }

            if(isCurrentTrackPlaying() && audioService.isPlaying())
            {
                addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
            }

            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
            }
        }
        else
        {
            // Local or cached files get play whenever this track is not actively playing. Pause
            // and stop need the service to be on this track.
            if(audioService == null)
            {
                addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
            }
            else
            {
                if(!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
                }

                if(isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }

                if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
                }
            }

        }

        // Rewind is offered only when the seek bar is past 0.
        if(seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfMissing(menu, REWIND_ID, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the current file is in the cache, independent of the branches
        // above.
        boolean deletable = cacheService.isDownloaded(getCurrentFileUri());
        if(deletable)
        {
            addMenuItemIfMissing(menu, DELETE_ID, R.string.audio_context_menu_delete);
        }
    }

    // Context menu item ids
    private final static int DOWNLOAD_AND_PLAY_ID = 0x0000000b;
    private final static int DOWNLOAD_ID = 0x0000000c;
    private final static int CANCEL_DOWNLOAD_ID = 0x0000000d;
    private final static int STREAM_ID = 0x0000000e;
    private final static int PLAY_ID = 0x0000000f;
    private final static int PAUSE_ID = 0x00000010;
    private final static int STOP_ID = 0x00000011;
    private final static int REWIND_ID = 0x00000012;
    private final static int DELETE_ID = 0x00000013;

    /**
     * Items that end with break continue to the common return true at the end; the others return
     * directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent startCacheIntent;
        switch(item.getItemId())
        {
            case STREAM_ID:
                startPlayback(PlayMode.STREAM);
                break;

            case PLAY_ID:
                startPlayback(playMode);
                break;

            case PAUSE_ID:
                if(isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            // Stop is sent as an intent whenever the service holds this playlist, even if it is on
            // another track.
            case STOP_ID:
                if(isPlaylistActive())
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and clears the saved progress of the playlist's current item.
            // The seek bar is reset only when the service is on this track.
            case REWIND_ID:
                if(isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    
                    if(getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Without a bound cache, the request goes to the cache service through a DELETE action
            // intent carrying the URI.
            case DELETE_ID:
                if(cacheService != null)
                {
                    cacheService.deleteFromCache(getCurrentFileUri());
                }
                else
                {
                    startCacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    startCacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    startService(startCacheIntent);
                }
                return true;

            case CANCEL_DOWNLOAD_ID:
                if(cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case DOWNLOAD_ID:
                if(cacheService != null)
                {
                    cacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    startCacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    startCacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    startCacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(startCacheIntent);
                }
                return true;

            case DOWNLOAD_AND_PLAY_ID:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, which Android would otherwise match and reuse. The PendingIntent
                        // plays this track once the download completes.
                        int requestId = RequestCodes.next();
                        String title = audioItem.title;
                        PendingIntent autoplayIntent = Podcast14435.createPlayPendingIntent(this, playlist, trackIndex, title,
                                requestId);
                        if(cacheService != null)
                        {
                            cacheService.download(getCurrentFileUri(), false, true, autoplayIntent);
                        }
                        else
                        {
                            startCacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startCacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                            startCacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            startCacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startCacheIntent);
                        }
                        // The break is reached only when the item exists; otherwise the case
                        // returns true immediately.
                        break;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Adds an item only when the menu lacks one with that id, so repeated checks for the same
     * entry cannot duplicate it.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int resourceId)
    {
        MenuItem menuItem = menu.findItem(itemId);
        if(menuItem == null)
        {
            menu.add(0, itemId, 0, resourceId);
        }
    }

    /**
     * The go-to-current-track item shows when the service is bound, a track is loaded, the service
     * holds this playlist and the playlist's current index differs from this track. The menu is
     * invalidated only on a change.
     */
    private void updateGotoTrackItem()
    {
        if(goToTrackItem == null)
            return;

        boolean gotoState = goToTrackItem.isVisible();
        boolean newState = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
        if(gotoState != newState)
        {
            goToTrackItem.setVisible(newState);
            supportInvalidateOptionsMenu();
        }
    }

    private MenuItem goToTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References to these items are kept so refreshMenuItems and onPrepareOptionsMenu can
        // toggle them later.
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs whenever the menu is invalidated. Visibility is recomputed from the current playlist,
     * service and cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(goToTrackItem != null)
        {
            boolean enableGoToTrack = false;
            if(playlist != null && audioService != null)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int activeTrackIndex = playlist.getCurrentIndex();
                // Go-to is enabled when the service holds this playlist and its current index is
                // set and differs from this screen's track.
                enableGoToTrack = playing && (activeTrackIndex != -1) && (activeTrackIndex != trackIndex);
                goToTrackItem.setVisible(enableGoToTrack);
            }
            else
            {
                goToTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete can appear only while downloadEnabled is true and both the
        // cache service and playlist exist.
        if(downloadEnabled && cacheService != null && playlist != null)
        {
            String fromUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isRemote = (audioItem != null && audioItem.isDownloadable());
            boolean isRemoteUncached = isRemote && !cacheService.isDownloaded(fromUri);

            if(downloadItem != null)
            {
                boolean enableDownload = isRemoteUncached && canDownload(fromUri);
                downloadItem.setVisible(enableDownload);
            }

            if(cancelDownloadItem != null)
            {
                // Unlike refreshMenuItems, cancel also counts a queued file here.
                boolean enableCancelDownload = isRemoteUncached && isQueuedOrDownloading(fromUri);
                cancelDownloadItem.setVisible(enableCancelDownload);
            }

            if(deleteItem != null)
            {
                boolean enableDelete = isRemote && cacheService.isDownloaded(getCurrentFileUri());
                deleteItem.setVisible(enableDelete);
            }
        }
        else
        {

            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {                       
            // Jumps to the playlist's current track, or shows a toast when no current track or
            // playlist exists.
            case R.id.goto_current_track:
                if(playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1)
                    {
                        loadTrack(currentTrack);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            // Same rewind behaviour as the context menu entry.
            case R.id.rewind:
                if(isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if(cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null)
                        {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if(isPlaylistActive())
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                if(cacheService != null)
                {
                    cacheService.deleteFromCache(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if(cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.download:
                if(cacheService != null)
                {
                    cacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Shares a plain-text line built as title (artist, album, date) followed by the file
            // URI, using only the parts that are present. For example, artist "A" with an
            // unparseable date gives "T (A) uri".
            case R.id.share:
            {
                String text = "";
                String title = getTitle().toString();

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;

                        boolean artistPresent = (artist != null) && (artist.length() > 0);
                        boolean albumPresent = (album != null) && (album.length() > 0);
                        boolean datePresent = (pubDate != null) && (pubDate.length() > 0);

                        if(artistPresent || albumPresent || datePresent)
                        {
                            title += " (";
                            if(artistPresent)
                            {
                                title += artist;
                                if(albumPresent)
                                    title += ", " + album;
                                if(datePresent)
                                {
                                    // Dates that DateParser cannot read are left out; parsed ones
                                    // are formatted as abbreviated dates.
                                    Date dd = DateParser.parse(pubDate);
                                    if(dd != null)
                                    {
                                        String datetimeText = DateUtils.formatDateTime(this, dd.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        title += ", " + datetimeText;
                                    }
                                }
                            }
                            else if(albumPresent)
                            {
                                title += album;
                                if(datePresent)
                                {
                                    Date dd = DateParser.parse(pubDate);
                                    if(dd != null)
                                    {
                                        String datetimeText = DateUtils.formatDateTime(this, dd.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        title += ", " + datetimeText;
                                    }
                                }
                            }
                            else if(datePresent)
                            {
                                Date dd = DateParser.parse(pubDate);
                                if(dd != null)
                                {
                                    String datetimeText = DateUtils.formatDateTime(this, dd.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    title += datetimeText;
                                }
                            }
                            title += ")";
                        }

                        title += " ";

                        title += audioItem.uri;

                        text = title;
                    }

                    title = text;
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The built text is inserted into the listening_to string before the share chooser
                // starts.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(share);
            }
            break;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only the track index is saved; the playlist is fetched again from the playlist manager
        // in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer so it does not keep ticking after the screen is destroyed.
        if(blinker != null)
            blinker.stop();
        super.onDestroy();

    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            // The new intent replaces the stored one, so later getIntent calls, such as those in
            // onStart, read its TRACK_INDEX.
            setIntent(intent);
            Playlist currentPlaylist = Podcast14435_PlaylistManager.getCurrentPlaylist();
            // A null current playlist keeps the existing one.
            if(currentPlaylist != null)
                playlist = currentPlaylist;
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(newTrackIndex != -1)
                loadTrack(newTrackIndex);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout once the base class signals a
        // delayed load.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        com.norneNix.almunchedhamoodalkhder.AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Sets the seek bar to 0 and the elapsed time to "0:00". The bar is looked up directly, since
     * it may have been cleared.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar with either the live service position or the cached progress, installs
     * the seek listener and sets the play/pause buttons. It does nothing while the service is
     * unbound.
     */
    private void refreshSeekBar()
    {
        // The seek bar is always looked up again here, which also refills the field after onStop
        // cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null)
        {
            boolean isAudioServicePlaylistMatch = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

            boolean isCurrentTrack = isAudioServicePlaylistMatch && (audioService.currentIndex == trackIndex);
            // A prepared service on this track supplies the maximum, position and total time. The
            // updater loop starts only while it is playing.
            if(audioService.isPrepared() && isCurrentTrack)
            {
                seekBar.setMax(audioService.getDuration());

                int seek = audioService.getPosition();
                if(seek > 0)
                {
                    seekBar.setProgress(seek);
                    String seekDisplay = FormatUtils.formatTime(seek);
                    setCurrentTime(seekDisplay);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String durationDisplay = (duration > 0) ? FormatUtils.formatTime(duration) : "0:00";
                setTotalTime(durationDisplay);

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Otherwise the saved cache position is shown, or 0 when none is known.
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if(cacheService != null && audioItem != null)
                {
                    int seek = cacheService.getProgress(audioItem.uri);
                    if(seek > 0)
                    {
                        seekBar.setProgress(seek);
                        String seekDisplay = FormatUtils.formatTime(seek);
                        setCurrentTime(seekDisplay);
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

            // The listener is replaced on each refresh. User drags seek the service only when it
            // is on this track, but the position is always stored in the cache, so the next play
            // starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser)
                    {
                        if(audioService != null)
                        {
                            boolean sameAsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

                            sameAsCurrent = sameAsCurrent && (audioService.currentIndex == trackIndex);
                            if(sameAsCurrent)
                            {
                                audioService.seekTo(progress);
                            }

                            String currentTime = FormatUtils.formatTime(progress);
                            setCurrentTime(currentTime);

                            if(cacheService != null)
                                cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The pause button is shown only when the service is playing this very track.
            boolean playing = audioService.isPlaying() && isCurrentTrack;
            setPlayPauseButtons(playing);

        }
    }

    /**
     * Loads the item at newTrackIndex into the header and controls. An index without an item is
     * ignored and trackIndex stays unchanged.
     */
    private void loadTrack(int newTrackIndex)
    {
        if(playlist != null)
        {
            AudioItem audioItem = playlist.getItem(newTrackIndex);

            if(audioItem != null)
            {
                trackIndex = newTrackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // A parsable date is shown relative to now at minute resolution, for example "5
                // min. ago"; an unparsable one is shown as stored.
                if(audioItem.date != null && audioItem.date.length() > 0)
                {
                    Date dd = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if(dd != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(dd.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                        date = audioItem.date;
                }
                String artist = audioItem.artist != null ? audioItem.artist : "";

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null)
                {
                    // The position is shown 1-based; index 0 of a 10-item playlist reads as 1 of
                    // 10.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if(trackTextView != null)
                    {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if(trackTextView != null)
                    trackTextView.setVisibility(View.GONE);

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if(date != null && date.length() > 0)
                {
                    if(dateTextView != null)
                    {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if(dateTextView != null)
                    dateTextView.setVisibility(View.GONE);

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if(descriptionTextView != null)
                    descriptionTextView.setText((description != null) ? description : getString(R.string.no_description));

                TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);

                // The artist heading, divider and text are shown or hidden together.
                if(artist.length() > 0)
                {
                    if(artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistTextView != null)
                    {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                updateCacheStatus(audioItem.uri);

                // The download bar stays only if this file is currently downloading.
                if(getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // The item duration is multiplied by 1000 to match the seek bar units; for
                // example, 300 gives a maximum of 300000. A duration of 0 leaves the maximum as it
                // was.
                if(audioItem.duration > 0)
                {
                    String duration = FormatUtils.formatDuration(audioItem.duration);
                    setTotalTime(duration);

                    if(getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }
                // Saved progress is restored first; updatePlaybackState may then replace it with
                // the live position via refreshSeekBar.
                restoreProgress(audioItem.uri);
                updateGotoTrackItem();

                refreshMenuItems();

                updatePlaybackState();
                
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Applies the service's current state directly instead of waiting for a broadcast, with the
     * same per-state handling as the state receiver.
     */
    private void updatePlaybackState()
    {
        if(audioService != null)
        {
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseButtons(isPlaying);
            
            AudioService.PlaybackState playbackState = audioService.getState();
            CacheItem.CacheStatus status;
            if(playbackState == AudioService.PlaybackState.Playing)
            {
                refreshSeekBar();
                stopBlinking();
                status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            }
            else if(playbackState == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                status = CacheItem.CacheStatus.PAUSED;
            }
            else if(playbackState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlinking();
                status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            }
            else
            {
                if(playbackState == AudioService.PlaybackState.Preparing)
                {
                    stopBlinking();
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isDownloadable())
                        {
                            if(cacheService == null || !cacheService.isDownloaded(audioItem.uri))
                            {
                                String message = getString(R.string.buffering);
                                setStatusMessage(message);
                            }
                        }
                    }
                }
                // Preparing and any other states return before setStatusText, so a buffering
                // message stays visible.
                return;
            }

            setStatusText(status);
        }
    }

    private void stopBlinking()
    {
        if(blinker != null)
        {
            // The blinker is stopped only once the time view exists. The view is then forced
            // visible so it is not left hidden between blink ticks.
            if(currentTimeText != null)
            {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }
}
