/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart binds both services and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them all, so every
 * service field and receiver field is only non-null between those two calls. User actions from
 * buttons, the context menu and the options menu go to the services as direct calls when bound or
 * as started-service intents. Broadcasts about player state, play position, downloads and cache
 * status come back through the receivers. They update the seek bar, the time labels, the status
 * line and the menu visibility, but only when their URI or track matches the episode at
 * trackIndex.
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

import com.norneNix.almunchedhamoodalkhder.AudioService.PlaybackState;
import com.norneNix.almunchedhamoodalkhder.CacheItem.CacheStatus;

import java.util.Date;


// ------------------------------------------
// Podcast track activity
// ------------------------------------------
public class Podcast14430_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    // Podcast ID
    int podcastId = -1;

    // Host playlist
    private Playlist playlist;

    // Index of host playlist item that is being shown
    private int trackIndex = -1;

    // Audio service connection
    private AudioService audioService;
    /**
     * The connected flags become true only in the connection callbacks, while the pending flags
     * are set just before bindService. onStart checks both so it does not bind a second time while
     * a connection is still in progress. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean audioServiceConnected;
    private boolean audioBindPending;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // File cache service connection
    private AudioCacheService audioCacheService;
    private boolean cacheServiceConnected;
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Share button visibility
    private boolean shareEnabled = false;
    /**
     * Static and false at declaration; onPrepareOptionsMenu and onCreateContextMenu require it
     * before they offer the download menu items.
     */
    private static boolean downloadEnabled = false;

    // Play mode for play clicks
    private PlayMode playMode = PlayMode.STREAM;

    // Menu items
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Toolbar color
    private int toolbarColor;

    // Handler (for status change display updates)
    private final Handler handler = new Handler();

    // Widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;

    // Tint colors
    private int tintColor = 0xdfffffff;

    // Listener for play clicks
    private PlayClickListener playClickListener = new PlayClickListener();

    // Listener for pause clicks
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Blink timer for paused state indication
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Runs on each blink tick. It shows the current-time label when blinkVisible is true and
        // hides it otherwise, then flips the flag, so consecutive ticks alternate the label
        // between visible and invisible while the track is paused.
        @Override public void run()
        {
            // Toggle current time visibility
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Holds the visibility that the next blink tick will apply. stopBlinking does not reset it; it
     * forces the label visible directly instead.
     */
    private boolean blinkVisible;

    // ------------------------------------------
    // Inner class PlayClickListener
    // ------------------------------------------
    final class PlayClickListener implements View.OnClickListener
    {
        @Override public void onClick(View view)
        {
            // Plays with the default mode read from preferences in onStart, so a plain tap streams
            // or downloads depending on that setting.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    } // End of inner class

    // ------------------------------------------
    // Inner class PauseClickListener
    // ------------------------------------------
    final class PauseClickListener implements View.OnClickListener
    {
        @Override public void onClick(View view)
        {
            // pausePlayback returns without doing anything unless this activity's track is the one
            // the service is playing.
            pausePlayback();
        }
    } // End of inner class

    // ------------------------------------------
    // Get seek bar
    // ------------------------------------------
    private SeekBar getSeekBar()
    {
        // Looks the view up lazily and caches it. onStop clears the cached field, so after a
        // restart the lookup runs again against the current layout.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    // ------------------------------------------
    // Resolve cache state
    // ------------------------------------------
    private CacheStatus resolveCacheState(String uri, CacheStatus ifNone)
    {
        // Resolve
        CacheStatus state = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        // Prefers the cache's own status over the caller's fallback. For example, a downloaded
        // track that starts playing keeps showing DOWNLOADED rather than PLAYING. Only NONE, which
        // is also what an unbound cache service yields, falls back to ifNone.
        if (state != CacheStatus.NONE) return state;
        return ifNone;
    }

    // ------------------------------------------
    // Apply toolbar color
    // ------------------------------------------
    private void applyToolbarColor(int color)
    {
        // Check for no color
        if (color == -1)
        {
            // Use theme color for toolbar text
            int themeResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A color of -1 means the swatch supplied none. The text color then comes from the
            // toolbar theme attribute, and if that attribute does not resolve, tintColor keeps its
            // previous value, which starts as the field's initial value.
            if (themeResource != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        }
        else tintColor = color;

        // Apply to controls below toolbar
        ImageView image = (ImageView) findViewById(R.id.play);
        // Each lookup is null-checked because the controls come from the inflated music-controls
        // stub and may be absent from the layout.
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) text.setTextColor(tintColor);
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) text.setTextColor(tintColor);
    }

    // ------------------------------------------
    // Toolbar color change
    // ------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // A background of -1 leaves both the controls strip and the header untouched, but the text
        // color below is still applied, so tintColor is refreshed either way.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            // Change music controls background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);

            // Change episode header background (header at top, behind toolbar)
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        // Apply text color
        applyToolbarColor(textColor);
    }

    // ------------------------------------------
    // Start audio service
    // ------------------------------------------
    private void startAudioService(Intent intent)
    {
        // Starting the service as well as binding it keeps playback running after this activity
        // unbinds in onStop. If the service is not yet bound, the seek-bar refresh happens later
        // in onServiceConnected; if it is already bound, the bar is refreshed here.
        startService(intent);
        if (audioServiceConnected == false)
        {
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    // ------------------------------------------
    // Add context menu item
    // ------------------------------------------
    private static void addMenuItem(ContextMenu menu, int id, int resourceId)
    {
        // Skips ids that are already present, so calling this twice with the same id on one menu
        // adds only a single entry.
        if (menu.findItem(id) == null) menu.add(Menu.NONE, id, 0, resourceId);
    }

    // ------------------------------------------
    // Set status text
    // ------------------------------------------
    private void setStatusText(CacheStatus status)
    {
        // Update status
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the status line instead of showing a label. Every other
            // status shows the label returned by getLabel.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    // ------------------------------------------
    // Is current file
    // ------------------------------------------
    private boolean isCurrentFile(String uri)
    {
        // Null and empty URIs never match. This matters because getCurrentUri returns an empty
        // string when no item is selected, so without this check an empty URI would count as the
        // current file.
        if (uri == null || uri.length() == 0) return false;
        return uri.equals(getCurrentUri());
    }

    // ------------------------------------------
    // Can download
    // ------------------------------------------
    private boolean canDownload(String uri)
    {
        // Without a bound cache service nothing can be downloaded. Otherwise a download is allowed
        // for any status except queued, downloading, already downloaded or playing.
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(uri);
        return
            status != CacheStatus.QUEUED &&
            status != CacheStatus.DOWNLOADING &&
            status != CacheStatus.DOWNLOADED &&
            status != CacheStatus.PLAYING;
    }

    // ------------------------------------------
    // Is queued or downloading
    // ------------------------------------------
    private boolean isQueuedOrDownloading(String uri)
    {
        // Unlike isDownloading, this also counts a file that is waiting in the queue. The context
        // menu and onPrepareOptionsMenu use it to decide whether to offer Cancel download.
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    // ------------------------------------------
    // Is current track
    // ------------------------------------------
    private boolean isCurrentTrack()
    {
        // Compares the playlist's own current index with the index this screen shows. The playlist
        // may be the same object the service uses, since onServiceConnected can adopt the
        // service's instance.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // ------------------------------------------
    // Is playlist playing
    // ------------------------------------------
    private boolean isPlaylistPlaying()
    {
        // True when the service holds this playlist, whichever track of it is selected.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // ------------------------------------------
    // Is track playing
    // ------------------------------------------
    private boolean isTrackPlaying()
    {
        // Narrows isPlaylistPlaying to the displayed track by also comparing the service's current
        // index with trackIndex.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    // ------------------------------------------
    // Is downloading
    // ------------------------------------------
    private boolean isDownloading(String uri)
    {
        // Only the DOWNLOADING status counts here; a file that is queued returns false.
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
    }

    // ------------------------------------------
    // Play possibly updated track
    // ------------------------------------------
    private void playTrack(PlayMode playMode)
    {
        // Verify playlist
        if (playlist == null || playlist.isValidIndex(trackIndex) == false) return;

        // Set player
        if (audioService != null)
        {
            // Hands this playlist to the bound service and marks it active before any PLAY intent
            // is sent. Player type 2 is the same value that the STATE_CHANGED receiver requires
            // before it treats a broadcast as its own.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Get current item
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        // Items that are neither local nor assets are remote. They play from the cache if already
        // downloaded, are streamed in STREAM mode, and are otherwise queued for download. Local
        // and asset items skip the cache checks and go straight to the local-play branch below.
        if (item.isLocal() == false && item.isAsset() == false)
        {
            // Check if item can be played and cached
            if (item.isStreamingOnly() || item.isDownloadable() == false) return;
            // Every remote path below calls methods on the cache service, so an unbound cache
            // stops here with a toast. Streaming-only or non-downloadable items return earlier
            // without any message.
            if (audioCacheService == null)
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // Each PLAY intent carries the seek bar's position as SEEK_TO, and the same value is
            // stored as the cached progress. A track dragged to 30000 therefore starts at 30000
            // and keeps that position if playback fails.
            if (audioCacheService.isDownloaded(item.uri))
            {
                // ------ Play from cache ----------
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress(item.uri, seekPos);
                // Shows STREAMING only when the service's current item is this file and it is
                // still streaming. Otherwise the file is already cached and the status shows
                // PLAYING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    setStatusText(CacheStatus.STREAMING);
                else
                    setStatusText(CacheStatus.PLAYING);
                startAudioService(intent);
            }
            else if (playMode == PlayMode.STREAM)
            {
                // ------ Stream only ----------
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                // This is the same intent as the cached branch, and the service decides whether it
                // streams. The status guess below mirrors the cached case: PLAYING when the
                // service already plays this file locally, STREAMING otherwise.
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPos);
                audioCacheService.setProgress(item.uri, seekPos);
                // getCurrentItem is dereferenced without a null check, so this relies on the bound
                // service always having a current item.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
                    setStatusText(CacheStatus.PLAYING);
                else
                    setStatusText(CacheStatus.STREAMING);
                startAudioService(intent);
            }
            else
            {
                // ------ Download and play ------------------
                if (canDownload(item.uri))
                {
                    // Verify URI is supplied
                    String uri = item.uri;
                    // The download branch needs a real URI and external storage before it queues
                    // the file. Each failure returns early, with a toast only when storage is
                    // unavailable.
                    if (uri == null || uri.length() == 0) return;

                    // Verify external storage is available
                    if (StorageUtils.isExternalStorageAvailable() == false)
                    {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Enqueue file to cache queue
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    // The stored progress is saved before the download is queued. This way, when
                    // the cache later starts playback of the finished file, the position the user
                    // chose is already recorded.
                    if (audioCacheService.download(uri, true) == false)
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // ------ Play local item ------------------
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // Local and asset items skip the cache checks. Their progress is still recorded when
            // the cache service is bound, so the position survives between visits.
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPos);
            if (audioCacheService != null) audioCacheService.setProgress(item.uri, seekPos);
            setStatusText(CacheStatus.PLAYING);
            startAudioService(intent);
        }
    }

    // ------------------------------------------
    // Pause audio service
    // ------------------------------------------
    private void pausePlayback()
    {
        // Check current state
        if (audioService == null || playlist == null || isPlaylistPlaying() == false || isTrackPlaying() == false) return;

        // Set cache state
        if (audioCacheService != null) audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);

        // Send "pause" command to audio service
        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        // Sends PAUSE as a started-service intent rather than calling the service directly. The
        // cache status is set to PAUSED first, so cache broadcasts and the context menu see the
        // paused state before the player reports it.
        startService(intent);
    }

    // ------------------------------------------
    // Get seek position
    // ------------------------------------------
    private int getSeekPosition()
    {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        if (getSeekBar() != null) return seekBar.getProgress();
        return 0;
    }

	// ------------------------------------------
	// Display current play position
	// ------------------------------------------
	private void setCurrentTime(String text)
	{
        // Lazily looks up and caches the label. The blink timer and stopBlinking use the same
        // field, so blinking only works once this or onCreate's layout has populated it.
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(text);
	}

	// ------------------------------------------
	// Display total track time
	// ------------------------------------------
	private void setTotalTime(String text)
	{
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(text);
	}

    // ------------------------------------------
    // Show status message text
    // ------------------------------------------
    private void showStatusMessage(String text)
    {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(text);
    }

    // ------------------------------------------
    // Get current URI
    // ------------------------------------------
    private String getCurrentUri()
    {
        // Returns an empty string, never null, when there is no playlist or no item at trackIndex.
        // The URI checks elsewhere treat an empty string as matching nothing.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    // ------------------------------------------
    // Hide download progress
    // ------------------------------------------
    private void hideDownloadProgress()
    {
        // The progress bar is found lazily and shared with the download progress receiver, which
        // makes it visible again while bytes arrive.
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    // ------------------------------------------
    // Update cache status
    // ------------------------------------------
    private void updateCacheStatus(String uri)
    {
        // Does nothing while the cache service is unbound, so the status line keeps its previous
        // text.
        if (audioCacheService != null) setStatusText(audioCacheService.getStatus(uri));
    }

    // ------------------------------------------
    // Get cache state
    // ------------------------------------------
    private CacheStatus getCacheState(String uri)
    {
        // Returns NONE while unbound. showTrack therefore hides the download progress whenever no
        // cache service is connected.
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
    }

    // ------------------------------------------
    // Restore cached position
    // ------------------------------------------
    private void restoreCachedPosition(String uri)
    {
        if (audioCacheService != null)
        {
            // Only positive positions are restored; a stored 0 or less leaves the seek bar and
            // label as they are.
            int cachedPos = audioCacheService.getProgress(uri);
            if (cachedPos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(cachedPos);
                setCurrentTime(FormatUtils.formatTime(cachedPos));
            }
        }
    }

    // ------------------------------------------
    // Update "go to current track" menu item visibility
    // ------------------------------------------
    private void updateGotoItemVisibility()
    {
        if (gotoCurrentTrackItem != null)
        {
            // Shown only when the service plays this playlist at a track other than the displayed
            // one. The menu is invalidated only when visibility actually changes, which avoids
            // rebuilding it on every state broadcast.
            boolean prev = gotoCurrentTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && isCurrentTrack() == false;
            if (prev != visible)
            {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // ------------------------------------------
    // Update download menu items
    // ------------------------------------------
    private void updateDownloadMenuItems()
	{
		// Check if file can be downloaded
        boolean invalidate = false;
		// Called from many broadcast handlers. It sets visibility on the menu items cached by
		// onCreateOptionsMenu and requests one menu invalidation only if at least one item
		// changed.
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
			// Base condition shared by Download and Cancel: the item must be downloadable and not
			// already downloaded.
			boolean canDownload = item != null && item.isDownloadable() && audioCacheService.isDownloaded(uri) == false;

			// Show/hide download menu item
			if (downloadItem != null)
			{
                boolean prev = downloadItem.isVisible();
                // For example, a downloadable item whose cache status is QUEUED hides Download,
                // because canDownload rejects queued files.
                boolean visible = canDownload && canDownload(uri);
                if (prev != visible)
				{
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
			}

			// Show/hide cancel download menu item
			if (cancelDownloadItem != null)
			{
				boolean prev = cancelDownloadItem.isVisible();
				// Cancel appears here only while the file is actively downloading;
				// onPrepareOptionsMenu uses isQueuedOrDownloading instead, which also covers a
				// queued file.
				boolean visible = canDownload && isDownloading(uri);
                if (prev != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
			}

			// Show / hide delete menu item
			if (deleteItem != null)
			{
				boolean prev = deleteItem.isVisible();
				// Delete is the inverse of the base condition. It requires a downloadable item
				// that is already in the cache.
				boolean visible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(uri);
				if (prev != visible)
				{
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
			}
		}
		else
		{
            // Hide download menu item
            if (downloadItem != null && downloadItem.isVisible())
            {
                // When the cache service or the playlist is missing, every download-related item
                // is hidden, flagging an invalidation only for items that were visible.
                downloadItem.setVisible(false);
                invalidate = true;
            }

            // Hide cancel download menu item
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            // Hide delete menu item
			if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
		}

		// Check if need to invalidate options menu
        if (invalidate) supportInvalidateOptionsMenu();
	}

	// ------------------------------------------
	// Update play/pause button and status text
	// ------------------------------------------
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Look up views once
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		// The shared buttons container swaps its click listener together with the icons, so a tap
		// anywhere on it pauses while playing and plays otherwise.
		if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

    // ---------------------------------------
    // Audio service broadcast receiver
    // ---------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override public void onReceive(Context context, Intent intent)
		{
			// Check action
			String action = intent.getAction();
			// Each broadcast action is handled independently. Only STATE_CHANGED and
			// POSITION_CHANGED move the seek bar, and TRACK_CHANGED can switch the displayed
			// episode.
			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
			{
				// Check player
				String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
				// Any state broadcast that is not about this activity's player type and displayed
				// track resets the controls to idle. This covers another player type, a missing
				// item, a different current index, or a current item that is not the same item.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || item.isSameItem(playlist.getCurrentItem()) == false)
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}

				// Update display based on player state
				PlaybackState playbackState = PlaybackState.valueOf(state);
				// Playing refreshes the seek bar, which also restarts the once-a-second progress
				// updater, and stops blinking. The status line then prefers the cache status over
				// PLAYING.
				updatePlayPauseButtons(playbackState == PlaybackState.Playing);
				if (playbackState == PlaybackState.Playing)
				{
					updateSeekBar();
					stopBlinking();
					setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
				}
				else if (playbackState == PlaybackState.Paused)
				{
					// Paused starts the blink timer so the current-time label flashes, and forces
					// the PAUSED status regardless of the cache.
					startBlinking();
					setStatusText(CacheStatus.PAUSED);
				}
				else if (playbackState == PlaybackState.Stopped)
				{
					resetSeekBar();
					stopBlinking();
					setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
				}
				else if (playbackState == PlaybackState.Preparing)
				{
					// Preparing shows the buffering message only for a downloadable item that is
					// not yet in the cache, or when the cache is unbound. It then returns, so it
					// skips the menu update below, as does any unlisted state.
					stopBlinking();
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable())
							if (audioCacheService == null || audioCacheService.isDownloaded(item.uri) == false)
								showStatusMessage(getString(R.string.buffering));
					}
					return;
				}
				else return;

				// Check if playback started
				if (PlaybackState.valueOf(state) == PlaybackState.Playing)
				{
					// Only the Playing state reaches this point, because every other branch has
					// returned or falls through without matching here.
					updateGotoItemVisibility();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				// Position updates apply only to the file shown here. Each one also becomes the
				// stored cache progress, so leaving and returning restores the latest position.
				if (isCurrentFile(uri))
				{
					int seekPos = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatTime(seekPos));
					}
					if (audioCacheService != null) audioCacheService.setProgress(uri, seekPos);
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
			{
				// Check if changing
				int newTrackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
				// Follows the service when it advances to another track, by redisplaying the new
				// index from the same playlist.
				if (newTrackIndex != trackIndex)
				{
					// Update display
					showTrack(newTrackIndex);
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null) setStatusText(CacheStatus.ERROR);
			}
		}
    } // End of inner class

    // ---------------------------------------
    // File downloader broadcast receiver
    // ---------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Progress for other files is ignored. With a known total, the message shows bytes
			// read of total and the progress bar tracks both values in the units returned by
			// toProgressUnits.
			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					long bytesRead = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0L);
					long bytesTotal = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the size is unknown. Only the bytes read are shown and
					// the progress bar is left as it was.
					if (bytesTotal > 0L)
					{
						showStatusMessage(FormatUtils.formatProgress(context, bytesRead, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
						int downloaded = FormatUtils.toProgressUnits(bytesRead);
						int total = FormatUtils.toProgressUnits(bytesTotal);
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(downloaded);
                            // The bar stays visible until the downloaded units reach the total,
                            // then hides itself, so a finished download leaves no bar behind.
                            downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
                        }
					}
					else
					{
						showStatusMessage(FormatUtils.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Check URI
                String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // Ignored unless it names the displayed file. Otherwise it shows CANCELLED, hides
                // the progress bar and refreshes the menu so Download can reappear.
                if (uri == null || uri.length() == 0 || uri.equals(getCurrentUri()) == false) return;

                // Hide download progress and set status
                setStatusText(CacheStatus.CANCELLED);
                hideDownloadProgress();
                updateDownloadMenuItems();
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Check uri
                String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				// A non-empty error message from the downloader is shown inside the error_message
				// string. Without one, the generic ERROR status label is used.
				if (uri == null || uri.length() == 0 || uri.equals(getCurrentUri()) == false) return;

                // Show error message
                String msg = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                // The progress bar is hidden and the menu refreshed in both cases, so Download can
                // be offered again after a failure.
                if (msg != null && msg.length() > 0)
                    showStatusMessage(context.getString(R.string.error_message, msg));
                else
                    setStatusText(CacheStatus.ERROR);

				// Hide download progress and update download menu buttons
                hideDownloadProgress();
                updateDownloadMenuItems();
			}
		}
    } // End of inner class

    // ---------------------------------------
    // Audio cache service broadcast receiver
    // ---------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override public void onReceive(Context context, Intent intent)
		{
			// Check action
			String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                // Refreshes the menu only when one of the two cache files this screen selects has
                // finished loading, since until then download states may be missing.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast14430_cache.dat"))) updateDownloadMenuItems();
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				// A download that has started for this file changes which of Download and Cancel
				// apply, so the menu is refreshed.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) updateDownloadMenuItems();
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
			    // Check uri
                String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // A new download and a file that was already cached are handled the same way. The
                // progress bar hides, the menu switches to Delete, and the status shows
                // DOWNLOADED.
                if (uri == null || uri.length() == 0 || uri.equals(getCurrentUri()) == false) return;

                // Update display
				hideDownloadProgress();
                updateDownloadMenuItems();
				setStatusText(CacheStatus.DOWNLOADED);

                // Save current position
                if (uri != null && audioCacheService != null && playlist != null)
                {
                    // Without the audio service on this track, -1 marks "no position", and only the
                    // status is set, which keeps the stored progress.
                    int progress = isTrackPlaying() ? audioService.getPosition() : -1;
                    // For example, if this track is playing at 42000 when its download completes,
                    // that position is stored together with the DOWNLOADED status.
                    if (progress != -1)
                        audioCacheService.setProgressAndStatus(uri, progress, CacheStatus.DOWNLOADED);
                    else
                        audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                }
            }
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
			{
			    // Check file cache uri
                String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				// The deleted notice stays on the status line for 4500 ms before the runnable
				// below replaces it.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
				    // Show status message for a bit, then update to player state
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // Posting to the activity's handler runs the restore on the main thread after
                    // the delay. The runnable checks the service fields again because they may
                    // have been cleared by onStop in the meantime.
                    if (handler != null)
                        handler.postDelayed(new Runnable()
                        {
                            @Override public void run()
                            {
                                // Prefers the live player state, PLAYING or PAUSED, over the cache
                                // status. It falls back to the cache status when the player is
                                // idle or unbound, and then refreshes the menu so Delete
                                // disappears.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                else if (audioCacheService != null)
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                updateDownloadMenuItems();
                            }
                        }, 4500 /*milliseconds*/);

                    // Show toast message
                    Toast.makeText(Podcast14430_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
			{
			    // Return if URI is different
                String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				// Applies only to the displayed file. It shows CANCELLED and refreshes the menu;
				// the progress bar is hidden by the downloader's own CANCELLED broadcast.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
				    // Set cancelled status and update display
                    setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
                }
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
			{
			    // Check file cache URI
                String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
				    // Display error message
                    String msg = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    // Mirrors the downloader error handling, but the progress bar is not hidden
                    // for this cache-side error.
                    if (msg != null && msg.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, msg));
                    else
                        setStatusText(CacheStatus.ERROR);

                    // Update display
					updateDownloadMenuItems();
                }
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
			    // Check URI
                String file = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                // Only a status for the displayed file is applied, and a missing STATUS extra is
                // ignored. The string must name a CacheStatus constant for valueOf to succeed.
                if (file != null && file.length() > 0 && file.equals(getCurrentUri()))
                {
                    // Check if null status
                    String statusString = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
                    if (statusString != null)
                    {
                        // Set status
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        // Every status change also refreshes the menu, since the status decides
                        // which download items apply.
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
		}
    } // End inner class

    // ---------------------------------------
    // Audio service connection
    // ---------------------------------------
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The binder exposes the service through a reference that can be empty, in which case
        // nothing is marked connected. After connecting, the seek bar is synced with the service.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Check service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            audioServiceConnected = true;
            updateSeekBar();

            // Check playlist
            if (playlist != null)
            {
                // Reconciles the two playlists. An equal service playlist replaces the local one,
                // so both share one instance and one current index. An idle or empty service takes
                // this activity's playlist instead, and a busy service with another playlist is
                // left alone.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0)
                {
                    // For example, if the service is Paused on another podcast's playlist, this
                    // screen keeps its own playlist and does not interrupt that playback.
                    if (playlist.isSamePlaylist(current))
                        playlist = current;
                    else if (current.playbackState != PlaybackState.Preparing && current.playbackState != PlaybackState.Playing && current.playbackState != PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Recreate options menu
                supportInvalidateOptionsMenu();

                // Start blinking if this track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) startBlinking();
                }
            }
            else
            {
                // Use the service playlist if it belongs to this activity
                Playlist current = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's playlist only
                // when it is non-empty, uses player type 2, and was created for this activity. It
                // then shows the service's current track.
                if (current != null && current.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // Check context
                    String myName = Podcast14430_Episode.this.getClass().getName();
                    // Ownership passes if the playlist's class name equals this class's name, or
                    // if its activity name appears within this class's name.
                    if (myName.equals(current.activityClassName) || myName.contains(current.activityName))
                    {
                        playlist = current;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears the service fields so that checks elsewhere see the audio service as unbound.
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    // ---------------------------------------
    // Audio cache service connection
    // ---------------------------------------
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        // Marks the cache as connected even when the reference is empty, so onStart does not bind
        // again. It then selects the shared cache file, loads this podcast's file, and refreshes
        // the displayed item's status, position and menu.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Check audio cache service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;
            if (audioCacheService != null)
            {
                // Select cache files
                audioCacheService.setCurrentFile("audio_cache.dat");
                // The same file selection runs in onStart when the service is already bound, so
                // both cache files are loaded whichever path connects first.
                audioCacheService.ensureLoaded("Podcast14430_cache.dat");

                // Update status and position of current item
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);
                        // The cached position is restored only when the audio service is not on
                        // this exact track; otherwise the live position from updateSeekBar takes
                        // precedence.
                        if (audioService == null || (playlist.isSamePlaylist(audioService.getPlaylist()) == false || audioService.currentIndex != trackIndex))
                            restoreCachedPosition(item.uri);
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        // Clears the cache fields; methods that take a URI then return NONE or false until the
        // service binds again.
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    // ---------------------------------------
    // Updater for current play position
    // ---------------------------------------
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second while it plays the displayed track. It reschedules
        // itself only while playing, so a pause or stop ends the loop until updateSeekBar posts it
        // again.
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                if (active)
                {
                    int pos = audioService.getPosition();
                    // A position of 0 or less resets the bar to 0 and shows the fixed label 0:00.
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // The loop continues while the service plays even if another track is active.
                // Those ticks skip the update above but keep polling.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // ------------------------------------------
    // Update seek bar
    // ------------------------------------------
    private void updateSeekBar()
    {
        // Initialize seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call. With the service bound, the live duration
        // and position are used for the displayed track; otherwise the cached progress is shown.
        if (seekBar != null && audioService != null)
        {
            // Check if this file is playing
            boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;

            // Update seekbar based on playback state
            if (audioService.isPrepared() && playing)
            {
                // The maximum comes from the service's duration, so live positions and user drags
                // share its units.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatTime(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                setTotalTime(total > 0 ? FormatUtils.formatTime(total) : "0:00");
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
            else // Not playing, reset
            {
                // When not playing, the position comes from the cache progress. If the cache is
                // unbound or there is no item, the bar resets to 0 but the time label is left
                // unchanged.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null)
                {
                    int pos = audioCacheService.getProgress(item.uri);
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else seekBar.setProgress(0);
            }

            // Handle seekbar change
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // A new listener is attached on every call. Only user drags act: they seek the
                // service when this track is active, and always update the label and the stored
                // progress, so a later Play starts from the dragged point.
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        // Dragging while another track plays does not move that playback; it only
                        // changes where this track will start.
                        if (playing) audioService.seekTo(progress);
                        setCurrentTime(FormatUtils.formatTime(progress));
                        if (audioCacheService != null) audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Update play/pause button
            boolean isPlaying = audioService.isPlaying() && playing;
            // The pause button is shown only when the service is playing and its current item is
            // this track.
            updatePlayPauseButtons(isPlaying);
        }
    }

    // ------------------------------------------
    // Reset seek bar
    // ------------------------------------------
    private void resetSeekBar()
    {
        // Used when the player stops or switches away. The stored cache progress is not touched,
        // so only the display goes back to 0:00.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // ---------------------------------------
    // Set player state display
    // ---------------------------------------
    private void syncPlaybackState()
    {
        // Mirrors the STATE_CHANGED handling but reads the state directly from the bound service.
        // It lets showTrack bring a newly displayed track into line without waiting for a
        // broadcast.
        if (audioService == null) return;

        // Set play button to "pause" if playing
        updatePlayPauseButtons(audioService.isPlaying());

        // Set display based on player state
        PlaybackState state = audioService.getState();
        // The play button reflects the service's isPlaying even when another track is playing; the
        // per-track checks inside updateSeekBar then correct it for the Playing state.
        if (state == PlaybackState.Playing)
        {
            // Update seekbar for progress update
            updateSeekBar();

            // Stop blinking
            stopBlinking();

            // Update play status
            setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
        }
        else if (state == PlaybackState.Paused)
        {
            // Start blinking
            startBlinking();

            // Update play status
            setStatusText(CacheStatus.PAUSED);
        }
        else if (state == PlaybackState.Stopped)
        {
            // Reset seekbar
            resetSeekBar();
            stopBlinking();

            // Update play status
            setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
        }
        else if (state == PlaybackState.Preparing)
        {
            // Stop blinking
            stopBlinking();

            // Update play status
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable())
                    if (audioCacheService == null || audioCacheService.isDownloaded(item.uri) == false)
                        showStatusMessage(getString(R.string.buffering));
            }
        }
    }

    // ------------------------------------------
    // Stop blinking and show current time
    // ------------------------------------------
    private void stopBlinking()
    {
        // Does nothing until the current-time label has been looked up, because the label must be
        // made visible again after a blink may have hidden it.
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------
    // Start blinking (paused) status
    // ------------------------------------------
    private void startBlinking()
    {
        // Restarting the blink timer is left to BlinkTimer; this method only guards against a
        // missing timer.
        if (blinker != null) blinker.start();
    }

    // ---------------------------------------
    // Display current track
    // ---------------------------------------
    private void showTrack(int index)
    {
        // Verify playlist and item
		if (playlist == null) return;
		// An index with no item leaves everything unchanged, including trackIndex. A valid index
		// is stored first, so getCurrentUri and the other helpers called below already work on the
		// new track.
		AudioItem item = playlist.getItem(index);
        if (item == null) return;

		// Store current track index
        trackIndex = index;

        // Get data from item
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // Dates that DateParser can read are shown as an abbreviated span relative to now, at
        // minute resolution. Unreadable dates are shown as the raw string.
        if (item.date != null && item.date.length() > 0)
		{
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
                dateText = item.date;
		}

        // Title and description
        TextView text = (TextView) findViewById(R.id.title_text);
	    if (text != null) text.setText(title);

        // Display artist
        TextView header = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        text = (TextView) findViewById(R.id.artist_text);
        String artistText = item.artist != null ? item.artist : "";
        // The artist heading, divider and text are shown or hidden together; an empty or null
        // artist hides all three.
        if (artistText.length() > 0)
        {
            if (header != null) header.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (text != null)
            {
                text.setText(artistText);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (header != null) header.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
        }

        // Track and date text
		text = (TextView) findViewById(R.id.track_text);
		// Shows the 1-based position. For example, trackIndex 0 in a 12-item playlist passes 1 and
		// 12 to the x_of_y string.
		if (trackIndex != -1 && playlist != null)
        {
            // Build track text
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            // Display track text
			if (text != null)
            {
                text.setText(trackText);
                text.setVisibility(View.VISIBLE);
            }
        }
		else
        {
			if (text != null) text.setVisibility(View.GONE);
		}
		text = (TextView) findViewById(R.id.date_text);
		// The date line is hidden when the item has no date.
		if (dateText != null && dateText.length() > 0)
		{
			if (text != null)
            {
                text.setText(dateText);
                text.setVisibility(View.VISIBLE);
            }
		}
		else
		{
            if (text != null) text.setVisibility(View.GONE);
        }
		text = (TextView) findViewById(R.id.description_text);
		// Falls back to the no_description string when the item's description is null.
		if (text != null) text.setText(description != null ? description : getString(R.string.no_description));

        // Update play state
        updateCacheStatus(item.uri);

        // Hide download progress if not currently downloading
        if (getCacheState(item.uri) != CacheStatus.DOWNLOADING) hideDownloadProgress();

		// Update duration
		if (item.duration > 0)
		{
			setTotalTime(FormatUtils.formatDuration(item.duration));
			// The seek bar maximum is item.duration times 1000; a duration of 90 gives a maximum
			// of 90000. updateSeekBar later replaces it with the service's duration when this
			// track is prepared.
			if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
		}

		// Restore position for this item
		restoreCachedPosition(item.uri);

        // Update "go to current track" item visibility
        updateGotoItemVisibility();

		// Update download menu items
		updateDownloadMenuItems();

        // Update play status
        syncPlaybackState();

        // Update analytics
        getActivityTitleForAnalytics();
        new StringBuilder().append("Podcast (").append(ActivityHelper.getActivityName(this, podcastId)).append(")");
	}

    // ------------------------------------------
    // onStart
    // ------------------------------------------
    @Override public void onStart()
    {
        // Restores or reads the track, binds both services, and registers the receivers. It ends
        // with a seek-bar refresh, so a restart shows the current position even before any
        // broadcast arrives.
        super.onStart();

        // Get playlist from playlist manager
        if (playlist == null) playlist = Podcast14430_PlaylistManager.getCurrentPlaylist();

        // Display content
        if (playlist != null)
        {
            // A trackIndex kept from before onStop is redisplayed. Otherwise the TRACK_INDEX extra
            // of the launching intent chooses the track, and -1 leaves nothing displayed.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    // The playlist itself comes from the playlist manager; the intent carries only
                    // the index.
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }

        // Get default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to audio service if not already connected
        if (audioServiceConnected == false && audioBindPending == false)
        {
            // Binding here carries the START action and player type 2. The flag stops a second
            // bind before the connection callback sets audioServiceConnected.
            audioBindPending = true;
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to cache service if not already connected
        if (cacheServiceConnected == false && cacheBindPending == false)
        {
            // The cache service is started before it is bound so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises the priority of the bound service.
            cacheBindPending = true;
            Intent startIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null)
        {
            // Select cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast14430_cache.dat");
        }

		// Register local broadcast receiver for audio service
		if (audioServiceReceiver == null)
		{
			// Each receiver is created only when its field is null. Since onStop nulls the fields
			// after unregistering, every onStart registers exactly one instance of each.
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register local broadcast receiver for file downloader service
		if (fileDownloaderReceiver == null)
		{
			// This filter also lists the downloader's DOWNLOADED action, which
			// FileDownloaderReceiver ignores; cache-side completion is handled by
			// AudioCacheServiceReceiver instead.
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		// Register local broadcast receiver for audio cache service
		if (audioCacheServiceReceiver == null)
		{
			// Covers every action the cache receiver handles; its first DOWNLOADED entry differs
			// from the downloader action of the same name.
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

        // Restore seek bar and play position
        updateSeekBar();
    }

    // ------------------------------------------
    // onStop
    // ------------------------------------------
    @Override public void onStop()
    {
        // Asks the cache service to save before unbinding, so progress values stored during this
        // visit are persisted. Playback itself continues because the service was also started.
        super.onStop();

        // Save cache data
        AudioCacheService.requestSave(this, audioCacheService);

		// Disconnect audio service
		if (audioServiceConnected || audioBindPending)
        {
            // Unbinding also covers a bind still in progress, so a pending connection does not
            // outlive the activity's visible period.
            unbindService(audioConnection);
            audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
        }

        // Disconnect cache service
        if (cacheServiceConnected || cacheBindPending)
        {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

		// Unregister audio service broadcast receiver
		if (audioServiceReceiver != null)
		{
			// Unregistering and nulling each receiver lets the next onStart register fresh ones
			// without duplicates.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister file downloader service broadcast receiver
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

        // Unregister audio cache service broadcast receiver
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear controls
        statusText = null;
        // The cached status and seek bar views are dropped so the next lookup finds them again.
        // The other cached widgets are kept.
        seekBar = null;
    }

	// ---------------------------------------
	// onContextItemSelected
    // ---------------------------------------
    @Override public boolean onContextItemSelected(MenuItem menuItem)
	{
		// These numeric ids are the ones onCreateContextMenu adds through addMenuItem, from 11 for
		// Download and play to 19 for Delete.
		switch (menuItem.getItemId())
		{
			case 15: // Play
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;

			case 14: // Stream
                playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;

            case 16: // Pause
                if (isTrackPlaying()) pausePlayback();
                return true;

            // Download and play gets a fresh request code from RequestCodes.next for its play
            // callback, so each pending intent is distinct. The callback reaches the cache service
            // directly when bound, or through a DOWNLOAD intent with AUTOPLAY true when not.
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    // Get current item
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Callback intent
                        int id = RequestCodes.next();
                        // The pending intent holds the playlist, track index and title, so
                        // playback can start after the download even if this screen has gone.
                        PendingIntent callbackIntent = Podcast14430.createPlayPendingIntent(this, playlist, trackIndex, item.title, id);

                        // Start cache service
                        if (audioCacheService != null)
                            audioCacheService.download(getCurrentUri(), false, true, callbackIntent);
                        else
                        {
                            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", callbackIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
            }
            return true;

            // A plain download without autoplay. When the cache service is not bound, the request
            // goes out as a started-service intent.
            case 12: // Download
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false);
                else
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Deletion also works unbound through a DELETE intent; the resulting DELETED broadcast
            // drives the status and menu updates.
            case 19: // Delete
                if (audioCacheService != null)
                    audioCacheService.deleteFromCache(getCurrentUri());
                else
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound cache service; without it the selection is consumed and
            // does nothing.
            case 13: // Cancel download
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentUri());
                return true;

            // Rewind seeks the service's current track to 0 and stores 0 as its progress. The
            // visible seek bar resets only when that track is also the displayed one.
            case 18: // Rewind
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) audioCacheService.setProgress(item.uri, 0);
                    }
                    if (getSeekBar() != null && isTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Stop goes to the service as a started-service intent and only when it holds this
            // playlist. The resulting Stopped state resets the display through the state receiver.
            case 17: // Stop
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
		}
		return super.onContextItemSelected(menuItem);
	}

    // ------------------------------------------
    // onSaveInstanceState
    // ------------------------------------------
    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only the track index is saved; onCreate reads it back under the same "Track" key.
        super.onSaveInstanceState(savedInstanceState);

        // Save current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    // ------------------------------------------
    // onRestoreInstanceState
    // ------------------------------------------
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing is read here; the saved track index is handled in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public String[] getParentClassNamesArray()
    {
        // The parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu
        MenuInflater inflater = getMenuInflater();
        // The menu items are cached in fields so updateGotoItemVisibility and
        // updateDownloadMenuItems can change them outside the menu callbacks.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Check if share is enabled
        if (shareEnabled)
        {
            // When sharing is enabled the share item is always shown as an action with the share
            // icon; otherwise it is removed from the menu.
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
        else menu.removeItem(R.id.share);

        // Show menu and return
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // ------------------------------------------
    // onPrepareOptionsMenu
    // ------------------------------------------
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check "go to XXX" menu item
        if (gotoCurrentTrackItem != null)
        {
            // Recomputes the go-to item on every menu preparation. It is shown only when the
            // service holds this playlist and that playlist's current index is valid and different
            // from the displayed track.
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                visible = playlistIsPlaying && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(visible);
            }
            else gotoCurrentTrackItem.setVisible(false);
        }

        // Update download menu items
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // The download and cancel items require a downloadable item that is not yet
            // downloaded. The delete item requires a downloadable item that is downloaded.
            boolean canDownload = item != null && item.isDownloadable() && audioCacheService.isDownloaded(uri) == false;
            if (downloadItem != null) downloadItem.setVisible(canDownload && canDownload(uri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            if (deleteItem != null) deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(uri));
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ------------------------------------------
    // onOptionsItemSelected
    // ------------------------------------------
    @Override public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Options menu ids come from the menu resource, unlike the numeric context menu ids.
        // Rewind, Stop, Download, Delete and Cancel repeat the matching context menu actions.
        switch (menuItem.getItemId())
        {
            // Handle item selection
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Jumps to whichever track the playlist marks as current. A toast explains when there
            // is no playlist or no current track.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1)
                        showTrack(playlistTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
            {
                String sharedText;
                // The shared text is the item's title with an optional parenthesised author, album
                // and date, followed by the item's URI. Without a playlist it falls back to the
                // screen title, and without an item it is empty.
                String plainText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Append author and date
                        String text = item.title;
                        String by = item.author;
                        String on = item.album;
                        String pubDate = item.date;
                        boolean hasBy = by != null && by.length() > 0;
                        boolean hasOn = on != null && on.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // For example, author A, album B and a readable date give "Title (A, B,
                        // date) uri". With only a date, the date alone goes inside the
                        // parentheses.
                        if (hasBy || hasOn || hasPubDate)
                        {
                            text += " (";
                            if (hasBy)
                            {
                                text += by;
                                if (hasOn) text += ", " + on;
                                if (hasPubDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else
                            {
                                if (hasOn)
                                {
                                    text += on;
                                    if (hasPubDate)
                                    {
                                        Date date = DateParser.parse(pubDate);
                                        if (date != null) text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            // Handles the case of a date with neither author nor album, which the
                            // branches above skip.
                            if (hasPubDate && !hasBy && !hasOn)
                            {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            text += ")";
                        }
                        text += " ";

                        // Append track URI
                        text += item.uri;
                        sharedText = text;
                    }
                    else sharedText = "";
                }
                else sharedText = plainText;

                // Create the text message with a string
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is wrapped in the listening_to string before it is handed to the system
                // share chooser.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));

                // Start the share activity
                startActivity(sendIntent);
            }
            return true;
            // Same rewind as the context menu: the seek and stored progress apply to the service's
            // current item, and the visible bar resets only for the displayed track.
            case R.id.rewind:
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) audioCacheService.setProgress(item.uri, 0);
                    }
                    if (getSeekBar() != null && isTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Download from the options menu never autoplays, in either the bound or the intent
            // path.
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false);
                else
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteFromCache(getCurrentUri());
                else
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentUri());
                return true;

            // Return unclaimed item selection to superclass
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    // ------------------------------------------
    // Set content view
    // ------------------------------------------
    @Override protected void setContentView()
    {
        // Supplies the layout for the superclass's content setup, which runs before onCreate looks
        // up the views below.
        setContentView(R.layout.audio_episode_main);
    }

    // ---------------------------------------
    // onCreate
    // ---------------------------------------
    @Override public void onCreate(Bundle savedInstanceState)
	{
        // Obtains the broadcast manager before anything else, because onStart registers all three
        // receivers with it.
        super.onCreate(savedInstanceState);

        // Local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast14430_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are a stub inflated with the episode_controls layout. If inflation
        // returns nothing, the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated layout's own id in place instead of giving it the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Set up play button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// The play and pause buttons get click listeners and context menus. A long press opens the
		// menu built in onCreateContextMenu.
		if (playButton != null)
		{
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
		}

		// Set up pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
		{
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
		}

        // Register buttons
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // The container gets a context menu here, while its click listener is set later by
        // updatePlayPauseButtons depending on the playback state.
        if (buttonsView != null) registerForContextMenu(buttonsView);

		// Get current podcast ID
        if (podcastId == -1) podcastId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14430");

        // Restore playlist and index
        if (savedInstanceState != null)
        {
            // Reads the index saved by onSaveInstanceState. The display itself is refreshed in
            // onStart, which calls showTrack for any index other than -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }

        // Get playlist from playlist manager
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // Re-reads the playlist from the manager before showing the intent's index.
                playlist = Podcast14430_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Load ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Capture volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set toolbar color
        applyToolbarColor(-1);
    }

    // ------------------------------------------
    // onDestroy
    // ------------------------------------------
    @Override public void onDestroy()
    {
        // Stopping the blinker keeps its timer from toggling the label after the activity is gone.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    // ------------------------------------------
    // onPause
    // ------------------------------------------
    @Override public void onPause()
    {
        super.onPause();
    }

    // ------------------------------------------
    // onResume
    // ------------------------------------------
    @Override public void onResume()
    {
        super.onResume();
    }

    // ------------------------------------------
    // onCreateContextMenu
    // ------------------------------------------
    @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Return if menu not supplied
        super.onCreateContextMenu(menu, view, menuInfo);
		// The header title is set even when no items follow, because the service and playlist
		// checks below can return early.
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Check if audio cache service is running
		if (audioCacheService == null || playlist == null) return;

		// Get current item
		AudioItem item = playlist.getItem(trackIndex);

		// Add menu items
		if (item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()) == false)
		{
		    // For downloadable items that are not yet cached, the download pair requires
		    // downloadEnabled and a status that canDownload accepts. Cancel appears while the file
		    // is queued or downloading.
		    if (downloadEnabled && canDownload(getCurrentUri()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            // Stream is offered only while the cache status is none of streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = false;
            if (audioCacheService != null)
            {
                CacheStatus status = audioCacheService.getStatus(getCurrentUri());
                canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
            }
            if (canStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            if (isTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		else if (audioService != null)
        {
            // Cached or non-downloadable items with the service bound get Play unless this track
            // is already playing, and Pause and Stop only when it is active.
            if (isTrackPlaying() == false || audioService.isPlaying() == false) addMenuItem(menu, 15, R.string.audio_context_menu_play);
            if (isTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        else
        {
            // In this branch audioService is null, so isTrackPlaying is false. The condition
            // short-circuits before isPlaying is called, and Play is always added.
            if (isTrackPlaying() == false || audioService.isPlaying() == false) addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }

        // Add rewind item if necessary
        if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		// Add delete item if necessary
        if (audioCacheService.isDownloaded(getCurrentUri())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    // ------------------------------------------
    // onNewIntent
    // ------------------------------------------
    @Override public void onNewIntent(Intent intent)
    {
        // Reuses this instance for a new launch. The stored intent is replaced, so later reads of
        // getIntent see the new extras.
        if (intent != null)
        {
            // Remember this intent
            setIntent(intent);

            // Check playlist
            Playlist current = Podcast14430_PlaylistManager.getCurrentPlaylist();
            // Switches to the manager's current playlist if there is one; otherwise the previous
            // playlist stays.
            if (current != null) playlist = current;

            // Display index
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An index of -1 leaves the previously displayed track on screen.
            if (index != -1) showTrack(index);
        }
    }

    // ------------------------------------------
    // onDelayedAdLoad
    // ------------------------------------------
    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ------------------------------------------
    // Is parent reachable
    // ------------------------------------------
	@Override protected boolean isParentReachable()
	{
		// Uses the shared static checker with the "material" argument.
		return navHelper.isReachable(this, "material");
	}

    // ------------------------------------------
    // Is detail activity
    // ------------------------------------------
    @Override protected boolean isDetailActivity()
    {
        // Reports this screen as a detail activity to the base class.
        return true;
    }

    // ------------------------------------------
    // Is toolbar enabled
    // ------------------------------------------
    @Override protected boolean isToolbarEnabled()
    {
        // The toolbar is enabled, which lets the base class deliver toolbar colors through
        // onToolbarSwatchReady.
        return true;
    }

    // ------------------------------------------
    // Get handle custom window color (for menu bar)
    // ------------------------------------------
    @Override protected boolean getHandleCustomWindowColor()
    {
        // Returns false, so the base class does not handle a custom window color for this screen.
        return false;
    }

    // ------------------------------------------
    // onBackPressed
    // ------------------------------------------
    @Override public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    // ------------------------------------------
    // Get activity type for analytics
    // ------------------------------------------
    @Override protected String getActivityTypeForAnalytics()
    {
        // A fixed type label reported to the analytics base class.
        return "Podcast Episode";
    }

    // ------------------------------------------
    // Get activity title for analytics
    // ------------------------------------------
    @Override protected String getActivityTitleForAnalytics()
    {
        // The title reported for analytics is the podcast's activity title string, the same one
        // set as the toolbar title in onCreate.
        return getString(R.string.Podcast14430_activity_title);
    }
} // End of Podcast track activity
