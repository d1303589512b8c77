/*
 * Shows one episode from a podcast playlist with play, pause and seek controls, and links it to a
 * bound audio playback service and a bound audio cache service that streams, downloads and stores
 * progress. onStart binds both services and registers three local broadcast receivers. onStop
 * saves cache progress, unbinds, unregisters and drops cached views, so the service fields are
 * null whenever the activity is stopped. showTrack fills the text views and then asks the services
 * for cache status, saved progress and playback state; connection callbacks and broadcasts repeat
 * parts of this as state arrives. The shown trackIndex and playlist are compared with the
 * service's playlist and current index to decide whether a state change, position or error
 * concerns the episode on screen.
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

public class Podcast14433_Episode extends AndromoActivity
{
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();
	/**
	 * Static gate for downloading. When false, onPrepareOptionsMenu hides all three download items
	 * and onCreateContextMenu offers no download entries, whatever the cache reports.
	 */
	private static boolean downloadEnabled;

	// UI elements
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist being shown. It can be swapped for the audio service's own instance when both
	 * describe the same list, or adopted from the service when this screen had none.
	 */
	private Playlist playlist;
	/**
	 * Views in this group are looked up lazily by the helper that first needs them. onStop clears
	 * statusText and seekBar, so those two are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	/**
	 * The four menu items stay null until onCreateOptionsMenu runs, which is why every visibility
	 * update checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;

	// State
	private boolean audioServiceBound;
	/**
	 * Each service has a bound flag and a pending flag. Pending is set when bindService is called
	 * and bound is set in onServiceConnected. onStart binds only when both are false, and onStop
	 * unbinds when either is set, so a binding that has not connected yet is still released.
	 */
	private boolean cacheServiceBound;
	/**
	 * Visibility to apply on the blinker's next tick; it flips after each tick.
	 */
	private boolean blinkVisible;
	private boolean audioBindPending;
	private boolean cacheBindPending;
	/**
	 * Non-null only between onServiceConnected and onStop or a disconnect; every use checks for
	 * null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * -1 means not resolved yet; onCreate looks it up by the Podcast14433 activity name, and
	 * showTrack uses it to build the analytics category.
	 */
	int themeId = -1;
	private int toolbarColor;

	/**
	 * Index of the shown item in playlist, or -1 when nothing is shown. Only showTrack sets it,
	 * and only when the playlist has an item at that index. It is saved under "Track" and read
	 * back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and the Play context item; onStart replaces it with the stored
	 * preference every time.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	// Color of the controls and texts, updated from the toolbar theme
	private int accentColor = -536870913;

	/**
	 * Handler used to replace the "deleted" status message after a delay, once a cached file is
	 * removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Single listener instances, so updatePlayPauseButtons can switch the container's click target
	 * between play and pause without allocating new listeners.
	 */
	private Podcast14433_Episode.PlayClickListener playClickListener =
		new Podcast14433_Episode.PlayClickListener();
	private Podcast14433_Episode.PauseClickListener pauseClickListener =
		new Podcast14433_Episode.PauseClickListener();

	/**
	 * On each tick the current-time text takes the visibility in blinkVisible, and then the flag
	 * flips, so the text alternates between shown and hidden. The null check covers ticks that
	 * arrive before the view is looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Seek bar refresher that reposts itself every 1000 ms while the service is playing. Once
	 * playback is paused or stopped it does not repost, so the chain ends. When the service plays
	 * another track or another playlist it still reposts but leaves the bar alone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Update the seek bar
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused()))
			{
				// The shown track is the service's track only if the playlists match and the
				// service's index equals trackIndex.
				boolean samePlaylist = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean showingCurrentTrack = samePlaylist && (audioService.currentIndex == trackIndex);

				if (showingCurrentTrack)
				{
					int currentPosition = audioService.getPosition();

					// A position of zero or less is shown as an empty bar and "0:00" rather than
					// being passed to the formatter.
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(FormatUtils.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// ------------
	// Private methods
	// ------------
	private SeekBar getSeekBar()
	{
		// Lazy lookup; returns null when the layout has no seek bar, and callers check for that.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private CacheItem.CacheStatus resolveCacheStatus(String filename,
													 CacheItem.CacheStatus defaultStatus)
	{
		// A status from the cache wins. If the cache is unbound, or reports NONE, the caller's
		// default is used; for example, with the cache unbound and a default of PLAYING, the
		// result is PLAYING.
		CacheItem.CacheStatus status = cacheService != null
									   ? cacheService.getStatus(filename)
									   : CacheItem.CacheStatus.NONE;
		return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
	}

	private void applyAccentColor(int color)
	{
		// -1 asks for the text color of the toolbar theme. If that theme attribute resolves to 0,
		// accentColor keeps its previous value and that value is applied below.
		if (color == -1)
		{
			// Take the color from the toolbar theme
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				this.accentColor = color;
			}
		}
		else
			this.accentColor = color;

		// SRC_IN replaces the icon's color with the accent while keeping its alpha, so the glyph
		// shape stays and only its color changes.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		// Current time, status, total time, track number and date all take the accent color; each
		// view is optional in the layout.
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.accentColor);
	}

	private void startAudioService(Intent intent)
	{
		// The service is started before binding, so it keeps running after this activity unbinds
		// in onStop.
		startService(intent);
		if (!audioServiceBound)
		{
			// When already bound, the seek bar is refreshed at once; otherwise updateSeekBar runs
			// from onServiceConnected once the bind completes.
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	private static void addMenuItem(ContextMenu menu, int itemId, int textId)
	{
		// Skips ids already in the menu, so a branch that adds the same entry twice leaves one
		// copy. Ids 11 to 19 are the ones onContextItemSelected handles.
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, textId);
	}

	private void showCacheStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY clear the status line; every other status shows its own label.
			if (status == CacheItem.CacheStatus.STOPPED ||
				status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	private void startPlaybackMode(PlayMode playMode)
	{
		// Does nothing unless a valid track is shown. The order of checks sets the outcome: local
		// or asset items play at once; items that are streaming-only or not downloadable return
		// without any request; otherwise the cache decides between playing the cached copy,
		// streaming, or starting a download.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The playlist is handed to the service before the intent is sent, so the track
				// index in the intent refers to this list. Player type 2 is the value the
				// connection callback and the state receiver later compare against.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem current = playlist.getItem(trackIndex);

			if (current != null)
			{
				Intent intent;
				boolean localOrAsset = current.isLocal() || current.isAsset();

				if (localOrAsset)
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
					// TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO are sent by every play request in
					// this method. SEEK_TO is the seek bar's position, so playback resumes where
					// the bar shows.
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", progress);
					// The same position is stored as cached progress, so the resume point survives
					// even if playback never starts.
					if (cacheService != null)
						cacheService.setProgress(current.uri, progress);

					showCacheStatus(CacheItem.CacheStatus.PLAYING);

					startAudioService(intent);
					return;
				}

				// Only downloadable items that are not streaming-only go through the cache
				if (current.isStreamingOnly() || !current.isDownloadable())
					return;

				// Check the cache
				if (cacheService != null)
				{
					// A downloaded file plays from the cache. The status shows STREAMING only when
					// the service is already streaming this same file; otherwise it shows PLAYING.
					if (cacheService.isDownloaded(current.uri))
					{
						// The file is already cached
						intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
						int position = getSeekPosition();
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", position);
						cacheService.setProgress(current.uri, position);

						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						// getCurrentItem's uri is compared with the shown file, so a service busy
						// with another track does not change the label.
						if (audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming())
							status = CacheItem.CacheStatus.STREAMING;
						showCacheStatus(status);

						startAudioService(intent);
						return;
					}
					else if (playMode == PlayMode.STREAM)
					{
						// Stream the file
						intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
						int position = getSeekPosition();
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", position);
						cacheService.setProgress(current.uri, position);

						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						// In stream mode the label is PLAYING only when the service already plays
						// this same file locally; in every other case it is STREAMING.
						if (audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isLocalPlayback())
							status = CacheItem.CacheStatus.PLAYING;
						else
							status = CacheItem.CacheStatus.STREAMING;
						showCacheStatus(status);

						startAudioService(intent);
						return;
					}
					else if (canDownload(current.uri))
					{
						// Not cached yet, so download it
						String filename = current.uri;
						// An empty or null uri skips the download. External storage must be
						// available, otherwise only a toast is shown.
						if (filename != null && filename.length() > 0)
						{
							if (StorageUtils.isExternalStorageAvailable())
							{
								cacheService.setProgress(current.uri, getSeekPosition());
								// download returns false when the download cannot be started, and
								// the user is told by a toast. Progress is saved first, so the
								// position is not lost.
								if (!cacheService.download(filename, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
						return;
					}
				}
				else
				{
					// Reached when the cache service is unbound and the item is not local; nothing
					// plays in that case.
					Toast.makeText(this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible at a time. The surrounding container's click goes
	 * to pause while playing and to play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Capture resource IDs
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		// Update visibility
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * A download is allowed only while the cache is bound and the file is not queued, downloading,
	 * downloaded or playing. Any other status, including NONE, allows it.
	 */
	private boolean canDownload(String filename)
	{
		if (cacheService == null) return false;

		CacheItem.CacheStatus status = cacheService.getStatus(filename);

		return (status != CacheItem.CacheStatus.QUEUED &&
			status != CacheItem.CacheStatus.DOWNLOADING &&
			status != CacheItem.CacheStatus.DOWNLOADED &&
			status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Returns without any change when the playlist is missing or has no item at the index, so
	 * trackIndex keeps its old value.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null)
			{
				this.trackIndex = trackIndex;

				// Set values
				String
					title = current.title,
					description = current.description,
					artist = current.artist != null ? current.artist : "",
					date = "";

				// A date that parses is shown relative to now, at minute granularity with
				// abbreviated words and months; a date that does not parse is shown as it stands.
				if (current.date != null && current.date.length() > 0)
				{
					java.util.Date dateParsed = DateParser.parse(current.date);
					java.util.Date now = new java.util.Date();
					if (dateParsed != null)
					{
						date = DateUtils.getRelativeTimeSpanString(dateParsed.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					}
					else
						date = current.date;
				}

				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) textView.setText(title);

				textView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The track number is 1-based: index 2 in a list of 10 shows as 3 of 10.
					String trackText = getString(R.string.x_of_y,
							this.trackIndex + 1,
							playlist.size());
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null) textView.setVisibility(View.GONE);

				textView = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView != null) textView.setVisibility(View.GONE);

				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(description != null ? description : getString(R.string.no_description));

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistView = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);

				// The artist rows are shown only when the item has an artist.
				if (artist.length() > 0)
				{
					// artist was set to "" when the item has none, so length() here never sees
					// null.
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistView != null) artistView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// This will set the status
				updateCacheStatus(current.uri);

				// Preserve a download that is already in progress
				CacheItem.CacheStatus status = getCacheStatus(current.uri);
				// updateCacheStatus only sets the label and does nothing while the cache is
				// unbound. The download bar stays visible only for a file that is downloading
				// right now.
				if (status != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// Set durations
				if (current.duration > 0)
				{
					// The seek bar is scaled by 1000 per duration unit, so a duration of 90 gives
					// a maximum of 90000, in the same units as the positions from the service.
					setTotalTime(FormatUtils.formatDuration(current.duration));
					if (getSeekBar() != null)
						seekBar.setMax(current.duration * 1000);
				}

				// Initialize the progress slider to the cached progress
				restoreCachedProgress(current.uri);

				// Update controls
				updateGotoTrackItem();
				// The menu items, goto item and play state are refreshed after the fields change,
				// because each of them reads trackIndex.
				updateDownloadMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				String category = "Podcast (" +
					ActivityHelper.getActivityName(this, themeId) + ")";

			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist, whatever its index or play
	 * state.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String filename)
	{
		if (cacheService == null) return false;
		return cacheService.getStatus(filename) ==
			CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Uses the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		if (cacheService == null) return false;

		CacheItem.CacheStatus status = cacheService.getStatus(filename);

		return status == CacheItem.CacheStatus.QUEUED ||
			status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Does not require the service to be playing; callers that need that also check isPlaying or
	 * isPaused.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex;
	}

	/**
	 * A null or empty name never matches, so broadcasts without a file are ignored even when no
	 * track is shown and getCurrentFileUri returns "".
	 */
	private boolean isCurrentFile(String filename)
	{
		return filename != null && filename.length() > 0 &&
			filename.equals(getCurrentFileUri());
	}

	private void pausePlayback()
	{
		// Pause playback. We ensure that the specific file is
		// paused, not just any file
		boolean playingCurrentTrack = audioService != null &&
			playlist != null &&
			(playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex);

		// The cache entry is marked PAUSED before the PAUSE intent is sent. When another track or
		// playlist is active in the service, nothing is paused.
		if (playingCurrentTrack)
		{
			// Mark the cache status as paused
			if (cacheService != null)
				cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE",
				null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private CacheItem.CacheStatus getCacheStatus(String filename)
	{
		if (cacheService != null)
			return cacheService.getStatus(filename);
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Returns 0 when the layout has no seek bar, so play requests then start at the beginning.
	 */
	private int getSeekPosition()
	{
		int position = 0;

		// Preserve the playback location if possible
		if (getSeekBar() != null)
			position = seekBar.getProgress();

		return position;
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex, so callers compare and pass a
	 * string instead of null.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null)
				return current.uri;
		}
		return "";
	}

	/**
	 * Does nothing while the cache is unbound.
	 */
	private void updateCacheStatus(String filename)
	{
		// Show the cache status of the file
		if (cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(filename);
			showCacheStatus(status);
		}
	}

	/**
	 * Looks the bar up lazily and only hides it; the progress value is left as it is.
	 */
	private void hideDownloadProgress()
	{
		// Hide the download progress bar
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Only positive saved progress moves the bar; zero or no saved value leaves it where it is.
	 */
	private void restoreCachedProgress(String filename)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(filename);
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			}
		}
	}

	/**
	 * The item is shown when the service is bound, a track is shown, the service holds this
	 * playlist, and the playlist's current index differs from the shown one. The menu is
	 * invalidated only when the visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentShowing = gotoTrackItem.isVisible();
			boolean newShowing = audioService != null &&
				trackIndex != -1 &&
				isPlayingPlaylist() &&
				!isCurrentTrack();

			if (currentShowing != newShowing)
			{
				gotoTrackItem.setVisible(newShowing);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null) totalTimeText.setText(timeText);
	}

	/**
	 * Download is shown for a downloadable file that is not cached and that canDownload allows.
	 * Cancel is shown while such a file is downloading. Delete is shown for a downloadable file
	 * that is already cached. Without the cache service or a playlist all three are hidden.
	 * Invalidating the menu makes onPrepareOptionsMenu recompute them under the downloadEnabled
	 * gate.
	 */
	private void updateDownloadMenuItems()
	{
		boolean changed = false;

		if (cacheService != null && playlist != null)
		{
			String filename = getCurrentFileUri();

			AudioItem current = playlist.getItem(trackIndex);
			boolean downloadable = current != null &&
				current.isDownloadable() &&
				!cacheService.isDownloaded(filename);

			if (downloadItem != null)
			{
				boolean currentAvailable = downloadItem.isVisible();
				boolean newAvailable = downloadable && canDownload(filename);

				if (currentAvailable != newAvailable)
				{
					downloadItem.setVisible(newAvailable);
					changed = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentAvailable = cancelDownloadItem.isVisible();
				boolean newAvailable = downloadable && isDownloading(filename);

				if (currentAvailable != newAvailable)
				{
					cancelDownloadItem.setVisible(newAvailable);
					changed = true;
				}
			}

			if (deleteItem != null)
			{
				boolean currentAvailable = deleteItem.isVisible();
				boolean newAvailable = current != null && current.isDownloadable() &&
					cacheService.isDownloaded(getCurrentFileUri());

				if (currentAvailable != newAvailable)
				{
					deleteItem.setVisible(newAvailable);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(timeText);
	}

	/**
	 * Copies the service's current state to the controls. Paused always shows PAUSED, while
	 * Playing and Stopped prefer the cache's status. Preparing sets its own buffering text and
	 * returns before the status line is overwritten; any other state changes only the buttons.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state =
				audioService.getState();

			CacheItem.CacheStatus status;
			// Blinking starts in the Playing, Stopped and Preparing states and stops only in
			// Paused.
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();

				status = resolveCacheStatus(getCurrentFileUri(),
					CacheItem.CacheStatus.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				status = CacheItem.CacheStatus.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();

				status = resolveCacheStatus(getCurrentFileUri(),
					CacheItem.CacheStatus.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				// "Buffering" is shown only for downloadable items that are not already in the
				// cache; local or cached items keep their current status text.
				startBlinking();
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null && current.isDownloadable() &&
						(cacheService == null ||
						!cacheService.isDownloaded(current.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
				return;
			}
			else
				return;

			showCacheStatus(status);
		}
	}

	/**
	 * Used when the service stops, or plays something other than the shown track, so a stale
	 * position does not remain on screen.
	 */
	private void resetProgress()
	{
		// Reset seek and time displays
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again each time, since onStop cleared it. It then fills the bar from
	 * the service when the shown track is prepared there, or from cached progress otherwise, and
	 * attaches the drag listener and the play or pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// Update the seek bar based on our current
			// state in the current playlist
			boolean samePlaylistShowing = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
			boolean showingCurrentTrack = samePlaylistShowing &&
				(audioService.currentIndex == trackIndex);

			// Only a prepared service has a valid duration and position; until then the cached
			// progress stands in.
			if (audioService.isPrepared() && showingCurrentTrack)
			{
				String currentTime;

				seekBar.setMax(audioService.getDuration());

				int currentPosition = audioService.getPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					currentTime = FormatUtils.formatTime(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTime(currentTime);

				int duration = audioService.getDuration();
				setTotalTime(duration > 0
						? FormatUtils.formatTime(duration)
						: "0:00");

				// Get the seek bar going
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Not the service's track: the bar shows the saved progress for this file. If the
				// cache is unbound, the bar is cleared and the time text is left as it was.
				AudioItem current = playlist != null
									? playlist.getItem(trackIndex)
									: null;
				if (cacheService != null && current != null)
				{
					int progress = cacheService.getProgress(current.uri);
					String time;

					if (progress > 0)
					{
						seekBar.setProgress(progress);
						time = FormatUtils.formatTime(progress);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTime(time);
				}
				else
					seekBar.setProgress(0);
			}

			// A new listener replaces the old one on each call, so only one is active.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act. The service seeks only when the shown track is its
					// current track; either way the time text and the saved progress follow the
					// drag. For example, dragging to 30000 while another track plays stores 30000
					// for this file without seeking.
					if (fromUser && audioService != null)
					{
						boolean showingCurrentIndex =
							audioService != null &&
								(playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentIndex == trackIndex);

						if (showingCurrentIndex)
							audioService.seekTo(progress);

						setCurrentTime(FormatUtils.formatTime(progress));

						if (cacheService != null)
							cacheService.setProgress(getCurrentFileUri(), progress);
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

			// Update the play/pause buttons
			boolean playingCurrentIndex = audioService.isPlaying()
				&& (playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentIndex == trackIndex);

			// The pause button shows only when the service is playing this exact track.
			updatePlayPauseButtons(playingCurrentIndex);
		}
	}

	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTime; after starting, the
	 * text is forced visible so blinking begins from a shown state.
	 */
	private void startBlinking()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// ------------
	// Methods that we override
	// ------------
	@Override
	public String[] getParentClassNamesArray()
	{
		// The list of possible parent activity classes comes from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast14433_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared static checker for this activity type.
		return parentChecker.isReachable(this, "material");
	}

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

	@Override
	public void onBackPressed()
	{
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids match those added in onCreateContextMenu. The cases that break (14, 15, and 11 with
		// an item) reach the shared return after the switch; the others return directly.
		switch (item.getItemId())
		{
			case 14: // Stream
				startPlaybackMode(PlayMode.STREAM);
				break;
			case 15: // Play
				// Use the configured play mode
				startPlaybackMode(playbackMode);
				break;
			case 17: // Stop
				// Stop playback. We only ensure that the current playlist
				// is still playing. Therefore, we don't check the current index
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 16: // Pause
				// Pause playback. We ensure the currently-displayed
				// track is the one playing
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			case 18: // Rewind
				// Rewind the currently playing audio
				if (isPlayingPlaylist())
				{
					// Rewinds whatever the service plays in this playlist, even if another track
					// is shown, and stores 0 for the playlist's current item rather than the shown
					// one.
					audioService.seekTo(0);

					// Save the progress
					if (cacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						if (current != null)
							cacheService.setProgress(current.uri, 0);
					}

					// The visible bar is reset only when it belongs to the track that was rewound.
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// With the cache bound the call is direct; otherwise an intent starts the cache
			// service with FROM_URI and AUTOPLAY false.
			case 12: // Download
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null)
					{
						String title = current.title;
						// A fresh request code keeps this autoplay PendingIntent apart from
						// earlier ones, since PendingIntents that differ only in extras would
						// otherwise be matched as the same one.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast14433.createPlayPendingIntent(this,
								playlist,
								trackIndex,
								title,
								requestCode);

						// The PendingIntent is handed over so that, when the download completes,
						// the episode can be played through Podcast14433.
						if (cacheService != null)
							cacheService.download(getCurrentFileUri(), false, true, autoplayIntent);
						else
						{
							Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
							downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						// Leaves the switch and returns true from the shared tail; with no
						// playlist or no item the case returns true without doing anything.
						break;
					}
				}
				return true;
			}
			case 13: // Cancel download
			{
				// Cancel works only through a bound cache; there is no intent fallback here.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
			}
			return true;
			case 19: // Delete
				if (cacheService != null)
					cacheService.deleteFromCache(getCurrentFileUri());
				else
				{
					Intent deleteIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// The returned title is not used here.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call the superclass functionality first
		super.onCreate(savedInstanceState);

		// Set up broadcast listeners
		broadcastManager = LocalBroadcastManager.getInstance(this);


		// The toolbar title is set before the controls stub is inflated.
		setToolbarTitle(R.string.Podcast14433_activity_title);

		// Handle the audio controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub is filled with the episode controls layout; if inflation returns null the
			// stub is hidden, so the space stays empty.
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID, the inflated controls keep the id from their own layout rather
			// than taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			// Inflation replaces the stub in the view tree, so the findViewById calls below find
			// the play, pause and container views inside the inflated controls.
			View controlsView = viewStub.inflate();
			if (controlsView == null) viewStub.setVisibility(View.GONE);
		}

		// Get the resource IDs we need
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Context menu
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			// Context menu
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved once per instance; showTrack uses it to name the analytics category.
		if (themeId == -1)
			themeId = ActivityHelper.getActivityId(this,
					"com.norneNix.almunchedhamoodalkhder.Podcast14433");
		// Restores the shown index saved under "Track". showTrack runs only if a playlist is
		// already present; otherwise onStart shows the restored index.
		if (savedInstanceState != null)
		{
			// Restore values
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Parse the intent
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// A missing TRACK_INDEX extra gives -1, which showTrack leaves unshown because the
				// playlist has no item there.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Get the playlist
				playlist = Podcast14433_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}


		// Try to load our ad section
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Direct the volume keys to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a text
		// color.
		applyAccentColor(-1);
	}

	/**
	 * Rebuilt on each long press from the current state. Without a bound cache or a playlist the
	 * menu has only its title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Call the superclass functionality first
		super.onCreateContextMenu(menu, v, menuInfo);

		// The superclass runs first, so any entries it adds stay at the top.
		if (menu == null) return;

		// Set the menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Set the menu items
		if (cacheService != null && playlist != null)
		{
			// Check whether we can download it
			AudioItem current = playlist.getItem(trackIndex);
			// Downloadable here means the item allows downloads and is not yet in the cache; that
			// case offers download, cancel, stream, pause and stop. The else branch covers cached
			// and non-downloadable items and offers play, pause and stop.
			boolean downloadable = current != null && current.isDownloadable() &&
				!cacheService.isDownloaded(getCurrentFileUri());

			if (downloadable)
			{
				// Allow a download
				if (downloadEnabled && canDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, 11,
						R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
						R.string.audio_context_menu_download);
				}

				// Check whether it is queued or downloading
				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
				}

				// Offer streaming unless the file is already in use
				String filename = getCurrentFileUri();
				CacheItem.CacheStatus status = cacheService != null
											   ? cacheService.getStatus(filename)
											   : CacheItem.CacheStatus.NONE;
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean addStream =
					status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED;
				if (addStream)
				{
					addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
				}

				// Pause
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
				}

				// Stop
				if (isPlayingCurrentTrack() &&
					(audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Base whether to show the play option on whether the
				// current playlist is no longer playing
				if (audioService == null)
				{
					// Our service isn't bound. Regardless of what is playing,
					// allow the user to play
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() &&
						audioService.isPlaying())
						addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the bar shows progress beyond the start.
			if (seekBar != null)
			{
				// Rewind
				if (seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
				}
			}

			// Deleting does not depend on being playable
			if (cacheService.isDownloaded(getCurrentFileUri()))
			{
				// Delete from cache
				addMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the goto and download items so later state changes can toggle them
	 * without searching the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Set up the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share is promoted to an always-visible action with an icon when enabled, and removed
		// from the menu otherwise.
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

		// Inflater and menu go to the superclass overload, which returns the final result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Try to load the ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, read the new
			// intent.
			setIntent(intent);

			Playlist currentPlaylist = Podcast14433_PlaylistManager.getCurrentPlaylist();

			// Use the current playlist if there is one
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			// Reload the track index for the new intent
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX keeps the shown track, even though the playlist may
			// have been replaced.
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	/**
	 * Preferences and Share build an intent and break to the shared startActivity; every other
	 * case returns on its own.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.preferences:
				// Show the preferences page for this activity
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.goto_current_track:
			{
				// Go to the current track of the playlist
				int currentTrackIndex = -1;

				// Jumps to the playlist's current index. The toast tells apart having no playlist
				// from having a playlist with no current track.
				if (playlist != null)
					currentTrackIndex = playlist.getCurrentIndex();

				if (currentTrackIndex != -1)
					showTrack(currentTrackIndex);
				else
				{
					Toast.makeText(this, playlist != null
						? R.string.no_current_track
						: R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;
			case R.id.stop:
				// Stop playback. We only ensure that the current playlist
				// is still playing. Therefore, we don't check the current index
				if (isPlayingPlaylist())
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Same rewind as the context menu: it acts on the playlist's current item and
				// resets the visible bar only for that track.
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);

					// Save the progress
					if (cacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						if (current != null)
							cacheService.setProgress(current.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.download:
				if (cacheService != null)
					cacheService.download(getCurrentFileUri(), false);
				else
				{
					Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());
				return true;
			case R.id.delete:
				if (cacheService != null)
					cacheService.deleteFromCache(getCurrentFileUri());
				else
				{
					Intent deleteIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;
			// The text is "title (artist, album, date) uri", where each part in the brackets is
			// used only if present. Example: title "Ep 5", artist "A" and no album or date gives
			// "Ep 5 (A) uri". Without a playlist the activity title is shared instead.
			case R.id.share:
			{
				// Send an intent with an action of ACTION_SEND
				String text = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null)
					{
						boolean hasArtist = false;
						boolean hasAlbum = false;
						boolean hasDateStamp = false;
						String
							title = current.title,
							artist = current.artist,
							album = current.album,
							dateStamp = current.date;

						if (artist != null && artist.length() > 0)
							hasArtist = true;
						if (album != null && album.length() > 0)
							hasAlbum = true;
						if (dateStamp != null && dateStamp.length() > 0)
							hasDateStamp = true;

						// The brackets are added only when at least one of artist, album and date
						// is present; with none, the result is "title uri".
						if (hasArtist || hasAlbum || hasDateStamp)
						{
							title += " (";

							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
									title += (", " + album);
								if (hasDateStamp)
								{
									// The date is written as an abbreviated calendar date; a date
									// that does not parse adds nothing.
									java.util.Date dateParsed = DateParser.parse(dateStamp);
									if (dateParsed != null)
										title += (", " +
											DateUtils.formatDateTime(this,
												dateParsed.getTime(),
												DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE));
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDateStamp)
								{
									java.util.Date dateParsed = DateParser.parse(dateStamp);
									if (dateParsed != null)
										title += (", " +
											DateUtils.formatDateTime(this,
												dateParsed.getTime(),
												DateUtils.FORMAT_ABBREV_ALL |
													DateUtils.FORMAT_SHOW_DATE));
								}
							}
							else if (hasDateStamp)
							{
								java.util.Date dateParsed = DateParser.parse(dateStamp);
								if (dateParsed != null)
									title += (DateUtils.formatDateTime(this,
										dateParsed.getTime(),
										DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE));
							}

							title += ")";
						}
						// The uri always follows the title, after one space.
						title += " ";
						title += current.uri;
						text = title;
					}
				}
				else
					text = activityTitle;

				// Create the share intent
				intent = new Intent(Intent.ACTION_SEND);
				// Plain text sent with ACTION_SEND goes through the listening_to template.
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, text));
			}
			break;
			default:
				// Other item selected
				return super.onOptionsItemSelected(item);
		}

		// Only the Preferences and Share cases reach here, each with a built intent.
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		// Call the superclass functionality first
		super.onPause();
	}

	/**
	 * Runs after each invalidate. goto needs a bound service and the same playlist, with its
	 * current index set and different from the shown one. Download items follow the same rules as
	 * updateDownloadMenuItems, except that Cancel also shows for queued files, and all of them sit
	 * behind downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// The playlist's own current index is used here, not the service's.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(sameList && (index != -1) && (index != trackIndex));
			}
			else
				gotoTrackItem.setVisible(false);
		}

		if (downloadEnabled)
		{
			if (cacheService != null && playlist != null)
			{
				String filename = getCurrentFileUri();

				// Check whether we can download: this is its own flag
				AudioItem current = playlist.getItem(trackIndex);
				boolean downloadable = current != null &&
					current.isDownloadable() &&
					!cacheService.isDownloaded(filename);

				if (downloadItem != null)
					downloadItem.setVisible(downloadable && canDownload(filename));

				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));

				if (deleteItem != null)
					deleteItem.setVisible(current != null && current.isDownloadable() && cacheService.isDownloaded(getCurrentFileUri()));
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
		}
		else
		{
			// Be sure to hide all the download items
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		// Call the superclass functionality first
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * trackIndex is saved under "Track"; onCreate reads it back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Call the superclass functionality first
		super.onSaveInstanceState(outState);

		// Save values
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Each start picks the playlist, shows the track, reloads the play mode, binds both services
	 * and registers the receivers. bindService is asynchronous, so the services are used only
	 * after their connection callbacks run.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Set the playlist
		if (playlist == null)
			playlist = Podcast14433_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			// A track already shown is shown again to refresh it; otherwise the intent's
			// TRACK_INDEX is used.
			int trackIndex = -1;
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		// Get the current playback mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!audioServiceBound && !audioBindPending)
		{
			// The audio service is only bound here, with the START action and player type 2. It is
			// started through startService later, by the first play request in startAudioService.
			audioBindPending = true;

			Intent startIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START",
				null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service
		if (!cacheServiceBound && !cacheBindPending)
		{
			cacheBindPending = true;

			Intent startCacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started before it is bound, and BIND_IMPORTANT raises its
			// priority while this screen is bound to it.
			startService(startCacheIntent);
			bindService(startCacheIntent, cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound)
		{
			// A cache that stayed bound reloads the shared cache file and this podcast's cache
			// file, as the connection callback does on first bind.
			if (cacheService != null)
			{
				// Load the cache for this playlist
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.ensureLoaded("Podcast14433_cache.dat");
			}
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered once per start; onStop unregisters it and sets it to
			// null so the next start registers it again.
			IntentFilter audioReceiverFilter =
				new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			audioReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			audioReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			audioReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Only these actions reach AudioServiceReceiver; NOW_PLAYING_TEXT_CHANGED is received
			// but ignored.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver,
					audioReceiverFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloaderReceiverFilter =
				new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
			downloaderReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
			downloaderReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
			downloaderReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
			downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver,
					downloaderReceiverFilter);
		}

		if (cacheServiceReceiver == null)
		{
			IntentFilter cacheReceiverFilter =
				new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			cacheReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			cacheReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
			cacheReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			cacheReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			cacheReceiverFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver,
					cacheReceiverFilter);
		}

		// Initialize the seek bar
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the progress to disk
		AudioCacheService.requestSave(this, cacheService);

		// Disconnect from the audio and cache services
		if (audioServiceBound || audioBindPending)
		{
			// Runs after requestSave, so the cache service reference is still set when the
			// progress is saved.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// Unregister broadcast listeners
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

		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Clean up resources
		statusText = null;
		// Forces fresh lookups after a restart, in case the views were replaced.
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color; the backgrounds are then left as they are, while the text
		// color is still applied.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// Set the text color
		applyAccentColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	// ------------
	// Service connections
	// ------------

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// The binder exposes the service through a reference that can be empty; when it is, the
		// connection is not marked bound.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast to ServiceBinder assumes the audio service returns one from onBind.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null) return;

			audioServiceBound = true;
			updateSeekBar();

			// Check the current playlist
			if (playlist != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// With the same playlist, the service's own instance is adopted, so current
					// index and state are shared.
					if (playlist.isSamePlaylist(audioServicePlaylist))
						playlist = audioServicePlaylist;
					else
					{
						// A different playlist replaces the service's only when the service is not
						// preparing, playing or paused, so other audio is not interrupted. An
						// empty service playlist is always replaced.
						if (!(
							audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
								audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
								audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto item depends on which playlist the service holds, so the menu is
				// recomputed.
				supportInvalidateOptionsMenu();

				// The shown track is the paused current item
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null &&
						currentTrack.isSameItem(audioService.getCurrentItem()))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// was made by this activity: player type 2 and a matching class or activity name.
				// It then shows that playlist's current track.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2)
				{
					String thisClassName = Podcast14433_Episode.this.
						getClass().
						getName();

					if (thisClassName.equals(audioServicePlaylist.activityClassName) ||
						thisClassName.contains(audioServicePlaylist.activityName))
					{
						playlist = audioServicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the service dies unexpectedly; the pending flag is left set, so onStop
			// still unbinds.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the cache files are loaded, the shown track's cache status is displayed, saved
	 * progress is restored when that track is not playing, and the download items are refreshed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The bound flag is set even if the reference is empty, so onStop still unbinds.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			if (cacheService != null)
			{
				// Load the cache for this playlist
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.ensureLoaded("Podcast14433_cache.dat");

				// Initialize our main cache state (progress and status)
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null)
					{
						// Show the cache status of the current track
						updateCacheStatus(current.uri);

						// A track that is playing keeps the service's position, so cached progress
						// is restored only for one that is not.
						boolean currentPlaying = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentIndex == trackIndex;

						// If it isn't playing, restore the cached progress
						if (!currentPlaying)
							restoreCachedProgress(current.uri);
					}

					// Enable/disable download items
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	// ------------
	// Button click listeners
	// ------------
	final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Plays the shown track in the preferred mode from the current seek position.
		 */
		@Override
		public void onClick(View v)
		{
			startPlaybackMode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the shown track is the one the service is playing.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	// ------------
	// Broadcast receiver classes
	// ------------
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles playback broadcasts from the audio service; state changes are applied only when
		 * they concern the shown track.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
			{
				// This screen owns the change only for player type 2, when the playlist's current
				// index is the shown index and the broadcast item is the same as that current
				// item. Any other change returns the shown controls to idle.
				boolean responsibleForOutput = false;

				String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null)
					if (playlist.getCurrentIndex() == trackIndex &&
						currentItem != null &&
						currentItem.isSameItem(playlist.getCurrentItem()))
						responsibleForOutput = true;

				if (!responsibleForOutput)
				{
					// The state change is not for the shown track
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
					return;
				}

				// The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
				// throws for any other string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

				CacheItem.CacheStatus status;
				if (playbackState == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					startBlinking();

					status = resolveCacheStatus(getCurrentFileUri(),
						CacheItem.CacheStatus.PLAYING);
				}
				else if (playbackState == AudioService.PlaybackState.Paused)
				{
					stopBlinking();
					status = CacheItem.CacheStatus.PAUSED;
				}
				else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					startBlinking();

					status = resolveCacheStatus(getCurrentFileUri(),
						CacheItem.CacheStatus.STOPPED);
				}
				else if (playbackState == AudioService.PlaybackState.Preparing)
				{
					startBlinking();
					if (playlist != null)
					{
						AudioItem current = playlist.getItem(trackIndex);
						if (current != null && current.isDownloadable() &&
							(cacheService == null ||
								!cacheService.isDownloaded(current.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
					return;
				}
				else
					return;

				showCacheStatus(status);

				// Only a change to Playing can make the service's track differ from the shown one,
				// so only then is the goto item rechecked.
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
				{
					// Show the "Return to current track" menu item
					// if we're not showing the current track
					updateGotoTrackItem();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
			{
				// Get the seek bar position and save it for this filename
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				// Positions for other files are dropped; for the shown file the bar and the time
				// move, and the position is saved as progress.
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}

					if (cacheService != null)
						cacheService.setProgress(filename, position);
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track; an index without an item leaves the
				// display unchanged.
				int newTrackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
					showTrack(newTrackIndex);
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the service is bound.
				if (audioService != null)
				{
					// Show the error status
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts; most actions apply only to the shown file's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				// Either of the two cache files opened by this screen can change which download
				// items apply.
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast14433_cache.dat")))
				{
					// Now update the download menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Update the download status
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				// A download starting for the shown file switches Download to Cancel.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()))
				{
					// Change visible menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
				// hidden, Delete replaces Download, and the entry is stored as DOWNLOADED.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					// Hide the progress, if we're showing it
					hideDownloadProgress();

					// Change Download and Cancel visible menu items
					updateDownloadMenuItems();

					// Change the status icon
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					// Save the progress and status in the cache
					if (cacheService != null && playlist != null)
					{
						// -1 marks that the audio service is not on the shown track. In that case
						// only the status is stored and the saved progress is left unchanged.
						int currentPosition = -1;
						// The live position is used only when the service is on the shown track.
						if (isPlayingCurrentTrack())
							currentPosition = audioService.getPosition();

						// Set the position and status for this file
						if (currentPosition != -1)
						{
							cacheService.setProgressAndStatus(
								filename,
								currentPosition,
								CacheItem.CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(
								filename,
								CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
			{
				// A deletion shows its message right away and then, after the delay, restores the
				// real status: the player's state when the service is bound, or the cache's status
				// for the file otherwise.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						// Runs on the handler's thread after 4500 ms, when the service and cache
						// fields may have changed or been cleared; both are checked again.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Replace the deletion message with the current status.
								// The progress is kept as it was when the file was deleted
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									else if (cacheService != null)
									{
										CacheItem.CacheStatus status =
											cacheService.
												getStatus(getCurrentFileUri());
										showCacheStatus(status);
									}
								}
								else if (cacheService != null)
								{
									CacheItem.CacheStatus status =
										cacheService.
											getStatus(getCurrentFileUri());
									showCacheStatus(status);
								}

								// Show the correct menu items
								updateDownloadMenuItems();
							}
						}, 4500); // 4.5 seconds
					}

					// Show a Toast as well
					Toast.makeText(Podcast14433_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// A cancelled download shows CANCELLED and brings Download back.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					// Change the status icon
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);

					// Show the correct menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
			{
				// An error message from the cache is shown through the error_message template;
				// without one, the generic ERROR label is shown.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					// Show the status
					String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheStatus.ERROR);

					// Show the correct menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// The status name arrives as a string and is turned into a CacheStatus constant; a
				// missing status is ignored.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					String statusCode = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
					if (statusCode != null)
					{
						// valueOf throws for a string that names no CacheStatus constant.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusCode);

						// Show the status
						showCacheStatus(status);

						// Show the correct menu items
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles broadcasts from the file downloader, which report byte progress, cancellation and
	 * errors for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Update the download progress bar
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				// Progress for other files is ignored. Without a known total, only the bytes
				// received are shown, and the bar is left untouched.
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					long bytesDownloaded = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);

					if (bytesTotal > 0)
					{
						setStatusMessage(FormatUtils.formatProgress(context,
								bytesDownloaded,
								bytesTotal,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// Set the downloading progress
						int progress = FormatUtils.toProgressUnits(bytesDownloaded);
						// Both byte counts are scaled into progress units, so large files fit the
						// bar's int range.
						int length = FormatUtils.toProgressUnits(bytesTotal);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(length);
							downloadProgress.setProgress(progress);
							// The bar is visible while downloading and hidden once progress
							// reaches the total. For example, 5 MB of 10 MB shows it half full,
							// and 10 of 10 hides it.
							downloadProgress.setVisibility(progress < length
									? View.VISIBLE
									: View.GONE);
						}
					}
					else
						setStatusMessage(FormatUtils.formatProgress(context,
								bytesDownloaded,
								context.getString(R.string.downloading_x_bytesize)));

					// Change Download and Cancel visible menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Cancellation clears the bar and brings back the Download item.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					// Change the status icon
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);

					// Hide the progress, if we're showing it
					hideDownloadProgress();

					// Show the correct menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Error handling matches the cache error case and also hides the download bar.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
					filename.equals(getCurrentFileUri()))
				{
					// Show the status
					String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheStatus.ERROR);

					// Hide the progress, if we're showing it
					hideDownloadProgress();

					// Show the correct menu items
					updateDownloadMenuItems();
				}
			}
		}
	}
}
