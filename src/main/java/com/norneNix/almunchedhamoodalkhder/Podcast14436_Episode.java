/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel, delete or share it. onStart binds the playback service and the cache
 * service and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so each service reference can be null at any time and every method checks it before use. The
 * episode on screen is chosen by currentTrackIndex, which only loadTrack sets. Most decisions
 * compare that index and the playlist against what the playback service is running, to choose
 * between live playback position and the position and status the cache service has stored. After
 * start, broadcasts from the services drive most updates to the seek bar, buttons, status text and
 * menus.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast14436_Episode extends AndromoActivity {
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it whether
	 * the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
	/**
	 * Static, so its value is shared by every instance. While it is false, onPrepareOptionsMenu
	 * hides the download, cancel and delete options, and the context menu leaves out its two
	 * download entries.
	 */
	private static boolean downloadEnabled;

	/**
	 * -1 means the id has not been looked up yet; onCreate fills it from ActivityHelper only in
	 * that case.
	 */
	int podcastId = -1;
	/**
	 * Index into the playlist of the episode on screen, or -1 before loadTrack has accepted an
	 * index. onSaveInstanceState stores it under "Track", and onStart reloads it.
	 */
	private int currentTrackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Starts as STREAM and is replaced on every onStart by the stored preference; the play button
	 * and context item 15 pass it to playTrack.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Tint used for the play and pause icons and for the time, status, track and date texts;
	 * applyColors replaces it.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Runs the delayed status refresh that follows a cache-delete broadcast.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 */
	private AudioService audioService;
	private boolean audioServiceConnected;
	/**
	 * True from the moment bindService is called until onStop, so onStart and startAudioService do
	 * not bind a second time while a bind is still pending.
	 */
	private boolean serviceBindRequested;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Toggled by each blinker tick; it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean blinkVisible;

	private boolean cacheServiceConnected;
	/**
	 * Same pending-bind guard as serviceBindRequested, for the cache service.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;

	// UI
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private View buttonsView;

	// Menu items
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Each tick flips the elapsed-time text between visible and invisible, so the time flashes.
	 * Ticks do nothing until the text view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs once a second through the seek bar's message queue, and reschedules itself only while
	 * the service reports playing, so it stops after a pause or stop. It moves the bar only when
	 * the service is on this playlist and this track, so browsing another episode never drags the
	 * bar. A position of 0 or below shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
				return;

			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == currentTrackIndex;

			if (isCurrentTrack) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * Null and empty names never match, so "" returned by getCurrentFileUri when nothing is loaded
	 * is never taken as the current file.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the episode on screen.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist accepts, whichever track it is
	 * on.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlayingThisPlaylist: the service's index must also equal the index on
	 * screen.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentIndex == currentTrackIndex;
	}

	/**
	 * Looks up the seek bar if needed and returns its progress, or 0 when there is no bar;
	 * playTrack sends this value as the start position.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns "" when there is no playlist or the index gives no item; isCurrentFile then never
	 * matches.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem playableItem = playlist.getItem(currentTrackIndex);
			if (playableItem != null)
				return playableItem.uri;
		}
		return "";
	}

	/**
	 * Looks the bar up again whenever the field is null, which is the case after onStop clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Without a bound cache service every file reports NONE.
	 */
	private CacheItem.CacheStatus getCacheState(String fileName) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(fileName);
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * NONE counts as "unknown" and is replaced by the caller's default. For example, a downloaded
	 * file that starts playing shows DOWNLOADED, while a file the cache has never seen shows
	 * PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String fileName, CacheItem.CacheStatus defaultState) {
		CacheItem.CacheStatus status = getCacheState(fileName);
		return status != CacheItem.CacheStatus.NONE ? status : defaultState;
	}

	/**
	 * startService keeps the playback service running after the activity unbinds. If no connection
	 * exists yet, it binds instead, and onServiceConnected sets up the seek bar once the binder
	 * arrives. Otherwise it sets up the bar at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		setupSeekBar();
	}

	/**
	 * Adds an item only if its id is not already present, so calling it twice for the same id adds
	 * one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
	}

	/**
	 * Looks up the status view if needed. STOPPED and READY clear the text; every other status
	 * shows its label.
	 */
	private void setStatusState(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Shows free text such as buffering, progress or error messages, in place of a status label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Hides the bar once progress reaches the total. For example, 40 of 100 shows it and 100 of
	 * 100 sets it to GONE.
	 */
	private void showDownloadProgress(int progress, int total) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Turns a state from a STATE_CHANGED broadcast into UI. Playing rebuilds the seek bar, which
	 * restarts the one-second updater. Paused stops the blinking so the time stays still. Stopped
	 * zeroes the bar. Preparing blinks and may show buffering.
	 */
	private void updatePlaybackState(AudioService.PlaybackState state) {
		updateControlButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();

			// A cache status other than NONE, such as DOWNLOADED, wins over the PLAYING default.
			setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
			setStatusState(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startBlinking();

			setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();

			// "Buffering" is shown only for a downloadable item not yet in the cache; for a cached
			// file, preparation reads local data.
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null && currentItem.isDownloadable()) {
					boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri);
					if (!isDownloaded)
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * A progress of -1 means the audio service is not on this track, so only the status is stored.
	 * Otherwise the current play position is stored with it.
	 */
	private void saveCacheStatus(String fileName, CacheItem.CacheStatus status) {
		// Does nothing unless a file name, the cache service and a playlist are all present.
		if (fileName != null && audioCacheService != null && playlist != null) {
			int progress = -1;
			if (isPlayingCurrentTrack())
				progress = audioService.getPosition();

			if (progress != -1)
				audioCacheService.setProgressAndStatus(fileName, progress, status);
			else
				audioCacheService.setStatus(fileName, status);
		}
	}

	/**
	 * False without a cache service. A file that is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
	 * cannot be downloaded again; any other status, including NONE, allows it.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Unlike isQueuedOrDownloading, a QUEUED file does not count here.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null)
			return false;

		return audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Acts only when the service is on this playlist and track. It records PAUSED in the cache
	 * before sending the PAUSE action, so the stored status is set even before the service reports
	 * back.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == currentTrackIndex;
			if (isCurrentTrack) {
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

				// The action goes through startService rather than the binder, so it also reaches
				// the service when no connection is held.
				Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Zeroes the seek bar and the elapsed time; the stored cache progress stays as it is.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	private void setTotalTime(String text) {
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(text);
	}

	/**
	 * Starts only when the time view has already been looked up. The text is made visible first,
	 * so the next tick hides it.
	 */
	private void startBlinking() {
		if (blinker != null && timeCurrent != null) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Same state mapping as updatePlaybackState, but it reads the state straight from the service.
	 * loadTrack calls it last, so live state overrides the cached status and progress set just
	 * before.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updateControlButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();

				setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusState(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();

				setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null && currentItem.isDownloadable()) {
						boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri);
						if (!isDownloaded)
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Play and pause are shown one at a time. The surrounding buttons view gets the matching click
	 * listener, so tapping the area either pauses or plays.
	 */
	private void updateControlButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Changes an item's visibility only when it differs, and invalidates the menu once at the end
	 * if anything changed. Without the cache service or a playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean shouldInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileUri();
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(fileName);

			if (downloadItem != null) {
				boolean newVisibility = isDownloadable
						&& canDownload(fileName);
				if (downloadItem.isVisible() != newVisibility) {
					downloadItem.setVisible(newVisibility);
					shouldInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				// Here cancel needs DOWNLOADING, whereas onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean newVisibility = isDownloadable && isDownloading(fileName);
				if (cancelDownloadItem.isVisible() != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					shouldInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean newVisibility = currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri());
				if (deleteItem.isVisible() != newVisibility) {
					deleteItem.setVisible(newVisibility);
					shouldInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}
		}

		if (shouldInvalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Always looks the bar up again. When the service is prepared on this track, the bar's maximum
	 * and position come from the service and the updater is scheduled. Otherwise the position
	 * comes from the progress the cache stored for this episode, or 0 when nothing is stored.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == currentTrackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				// In this branch the maximum is the service's duration, in the same units as
				// getPosition and seekTo.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				String totalTime = duration > 0 ? FormatUtils.formatTime(duration) : "0:00";
				setTotalTime(totalTime);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);

			} else {
				AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;

				if (audioCacheService != null && currentItem != null) {
					int position = audioCacheService.getProgress(currentItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only while it is on this track. The label and the
			// cache progress are updated in either case, so a later play starts from the dragged
			// position through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == currentTrackIndex;
						if (isCurrentTrack)
							audioService.seekTo(progress);

						setCurrentTime(FormatUtils.formatTime(progress));

						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause shows only when the service plays this very track; another track playing
			// leaves the play button visible.
			updateControlButtons(audioService.isPlaying() && isCurrentTrack);
		}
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast14436_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The "material" argument is passed through to the shared parent checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A white pressed color leaves the control and header backgrounds unchanged. The normal color
	 * is handed to applyColors in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int pressedColor, int normalColor) {
		if (pressedColor != Color.WHITE) {
			toolbarColor = pressedColor;

			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null)
				playerLayout.setBackgroundColor(toolbarColor);

			LinearLayout infoLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (infoLayout != null)
				infoLayout.setBackgroundColor(toolbarColor);
		}

		applyColors(normalColor);
	}

	/**
	 * White means no swatch: the text color of the toolbar theme is used instead. If that theme
	 * attribute does not resolve (id 0), accentColor keeps its previous value. onCreate calls this
	 * with white before any swatch arrives.
	 */
	private void applyColors(int normalColor) {
		if (normalColor == Color.WHITE) {
			int themeAttributeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttributeId != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttributeId));
				accentColor = normalColor;
			}
		} else {
			accentColor = normalColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(accentColor);

		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(accentColor);

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(accentColor);

		TextView trackView = (TextView) findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(accentColor);

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(accentColor);
	}

	/**
	 * The binder carries a reference to the service; a null reference returns early and leaves the
	 * connection flag false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			if (audioService == null)
				return;

			audioServiceConnected = true;
			setupSeekBar();

			// Playlist reconciliation. An empty service gets this playlist with player type 2. The
			// same playlist makes this screen adopt the service's instance, so both share one
			// index and state. A different playlist is replaced only when it is not preparing,
			// playing or paused, so other running audio is not cut off.
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || (audioServicePlaylist != null && audioServicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
				} else {
					AudioService.PlaybackState state = audioServicePlaylist.playbackState;
					boolean isActive = state == AudioService.PlaybackState.Preparing
							|| state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Paused;

					if (!isActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// When the service is paused on this very item, the blinking stops so the paused
				// time stays steady.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem()))
						stopBlinking();
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// it is of player type 2 and was started by this activity class, matched by full
				// class name or by containing the stored activity name. It then shows the
				// playlist's current track.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast14436_Episode.this.getClass().getName();
						if (className.equals(audioServicePlaylist.activityClassName)
								|| className.contains(audioServicePlaylist.activityName)) {
							playlist = audioServicePlaylist;

							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The cache reference is read before the flag is set, so the flag is true even when
			// the reference is null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceConnected = true;

			if (audioCacheService != null) {
				// The general cache file is selected first and the episode cache file is then
				// loaded; onStart repeats the same pair when the service is already connected.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.ensureLoaded("Podcast14436_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null) {
						updateStatus(currentItem.uri);

						boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == currentTrackIndex;

						// Stored progress is restored only when the service is not on this track;
						// otherwise setupSeekBar already shows the live position.
						if (!isCurrentTrack)
							restoreProgress(currentItem.uri);
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Plays in the preferred mode from playbackMode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Handles broadcasts from the playback service. STATE_CHANGED applies only when player type is
	 * 2 and the sent item matches the playlist's current item while that index is on screen; any
	 * other state change resets this screen to idle. The state string must name a PlaybackState
	 * constant, because Enum.valueOf throws for anything else, including null.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == currentTrackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
					updatePlaybackState(AudioService.PlaybackState.valueOf(state));

					// The jump-to-playing item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				} else {
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				// Position updates for other files are ignored. A matching one moves the bar and
				// is also stored in the cache as that file's progress.
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(fileName, position);
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
				// A broadcast for the track already on screen is ignored; any other index,
				// including the default -1, goes to loadTrack.
				if (trackIndex != currentTrackIndex)
					loadTrack(trackIndex);
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the playback service is bound.
				if (audioService != null)
					setStatusState(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Handles broadcasts from the cache service. Every branch except LOADED acts only when the URI
	 * or file name matches the episode on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				// LOADED refreshes the menus only for the two cache files opened in the connection
				// callback.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName
						.equals("Podcast14436_cache.dat")))
					updateMenuItems();
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri()))
						updateMenuItems();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusState(CacheItem.CacheStatus.DOWNLOADED);
						// The DOWNLOADED status is also written to the cache, with the live
						// position when the service is on this track.
						saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrentFile(fileName)) {
						setStatusMessage(context.getString(R.string.status_deleted));

						// The deleted message stays for 4500 ms. After that, the status comes from
						// the service if it is playing or paused, and otherwise from the cache.
						// The menus refresh at that point, not at once.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatusState(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusState(CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
											setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
									} else if (audioCacheService != null)
										setStatusState(audioCacheService.getStatus(getCurrentFileUri()));

									updateMenuItems();
								}
							}, 4500);
						}

						String deletedText = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast14436_Episode.this, deletedText, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrentFile(fileName)) {
						setStatusState(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							setStatusState(CacheItem.CacheStatus.ERROR);

						updateMenuItems();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrentFile(fileName)) {
						String status = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
						if (status != null) {
							// Same rule as for STATE_CHANGED: a status string that names no
							// CacheStatus constant makes valueOf throw.
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
							setStatusState(cacheStatus);

							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles download progress, cancel and error broadcasts for the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						long bytesRead = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);

						// When the total is known, the text reads as "x of y" and the bar is sized
						// in progress units from FormatUtils; with a total of 0 only the bytes
						// read are shown and the bar is left as it is.
						if (totalBytes > 0) {
							String status = FormatUtils.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(status);

							showDownloadProgress(FormatUtils.toProgressUnits(bytesRead), FormatUtils.toProgressUnits(totalBytes));
						} else {
							String status = FormatUtils.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(status);
						}

						updateMenuItems();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrentFile(fileName)) {
						setStatusState(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (isCurrentFile(fileName)) {
						String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							setStatusState(CacheItem.CacheStatus.ERROR);

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The saved index is read back in onCreate and loaded again in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast14436_activity_title);

		// Inflate and find music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The control layout is inflated into the stub at run time; if nothing is inflated, the
		// stub is hidden.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);

			View inflatedView = musicControls.inflate();
			if (inflatedView == null)
				musicControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons makes a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (podcastId == -1)
			podcastId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14436");

		// Restores the saved index. The playlist is normally still null here, so onStart does the
		// actual load with this index.
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1)
				loadTrack(currentTrackIndex);
		}

		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast14436_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyColors(Color.WHITE);
	}

	/**
	 * Picks up the shared playlist, loads the saved track or the intent's TRACK_INDEX, binds both
	 * services and registers the receivers. The receiver fields are null after onStop, so each
	 * receiver is registered once per start.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast14436_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is bound but not started here; startAudioService starts it when the
		// user plays.
		if (!audioServiceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);

			bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.ensureLoaded("Podcast14436_cache.dat");
			}
		}

		if (audioServiceReceiver == null) {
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

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null) {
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
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Called again from onServiceConnected once the binder arrives; here it only acts if the
		// service is already known.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is requested before the cache reference is dropped below.
		AudioCacheService.requestSave(this, audioCacheService);

		// A pending bind must be unbound as well as an open one, hence the check of both flags.
		if (audioServiceConnected || serviceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so the next start looks these views up again.
		statusText = null;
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
	public void onDestroy() {
		// Stops the blink timer so it does not keep touching the views after the activity is gone.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replacing the intent lets a later onStart read the new TRACK_INDEX. The current playlist
		// is kept when the manager has none.
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast14436_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so that updateMenuItems and updateGotoItem can toggle visibility
		// without rebuilding the menu.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				// The local playlistTrackIndex here is the playlist's index, and
				// this.currentTrackIndex is the track on screen. The item shows only when the
				// service runs this playlist on a different track, so it offers a jump back to
				// what is playing.
				boolean visible = isCurrentPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != this.currentTrackIndex;
				gotoCurrentTrackItem.setVisible(visible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete show only when downloads are enabled, the cache service is
		// bound and a playlist exists.
		if (Podcast14436_Episode.downloadEnabled && audioCacheService != null && playlist != null) {
			final String fileName = getCurrentFileUri();
			final AudioItem currentItem = playlist.getItem(currentTrackIndex);
			final boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(fileName);

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(fileName));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
			if (deleteItem != null)
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUri()));
		} else {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Download and delete use the bound cache service when present, and otherwise send the
		// same request as an intent to start the service.
		switch (item.getItemId()) {
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFromCache(getCurrentFileUri());
				} else {
					Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());

					startService(serviceIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case R.id.goto_current_track:
				int errorStringId = R.string.no_current_track;
				// Jumps to the playlist's current index; with no current track or no playlist a
				// toast explains why.
				if (playlist != null) {
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex != -1) {
						loadTrack(playlistTrackIndex);
						return true;
					} else
						errorStringId = R.string.no_current_track;
				} else {
					errorStringId = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri" from whatever fields are present. For
				// example, title T with artist A and no album or date gives "T (A) " followed by
				// the URI. A date that fails to parse while no artist or album is present leaves
				// "T ()".
				String shareText = "";
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null) {
						String songTitle = currentItem.title;
						String artistName = currentItem.artist;
						String albumTitle = currentItem.album;
						String recordingDate = currentItem.date;

						boolean hasArtist = artistName != null && artistName.length() > 0;
						boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
						boolean hasDate = recordingDate != null && recordingDate.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							songTitle += " (";
							if (hasArtist) {
								songTitle += artistName;

								if (hasAlbum)
									songTitle += ", " + albumTitle;
								if (hasDate) {
									Date date = DateParser.parse(recordingDate);
									if (date != null)
										songTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasAlbum) {
								songTitle += albumTitle;

								if (hasDate) {
									Date date = DateParser.parse(recordingDate);
									if (date != null)
										songTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasDate) {
								Date date = DateParser.parse(recordingDate);
								if (date != null)
									songTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}

							songTitle += ")";
						}
						songTitle += " ";

						songTitle += currentItem.uri;
						shareText = songTitle;
					}

					// activityTitle becomes shareText even when no item was found, in which case
					// the shared text carries an empty title.
					activityTitle = shareText;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				startActivity(intent);
				return true;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				return true;
			// Rewind needs the service on this playlist. It seeks the service, zeroes the cache
			// progress of the playlist's current item, and moves the seek bar only if that item is
			// also the one on screen.
			case R.id.rewind:
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					// Stop, like rewind, acts only when the service runs this playlist.
					Intent stopIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the long-press menu for the buttons from cache and playback state, using ids 11 to 19
	 * that onContextItemSelected handles. Without the cache service or a playlist, only the header
	 * is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri());

			if (isDownloadable) {
				if (Podcast14436_Episode.downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(getCurrentFileUri()) : CacheItem.CacheStatus.NONE;
				boolean canStream = audioCacheService != null
						&& status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED;

				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				boolean isCurrentlyPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				if (isCurrentlyPlaying)
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else if (audioService == null) {
				boolean isCurrentlyPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				if (!isCurrentlyPlaying)
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				boolean isCurrentlyPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				if (!isCurrentlyPlaying)
					addMenuItem(menu, 15, R.string.audio_context_menu_play);

				isCurrentlyPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				if (isCurrentlyPlaying)
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind is offered once the seek bar shows any progress, whether that came from
			// playback or from stored cache progress.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			boolean isDownloaded = audioCacheService.isDownloaded(getCurrentFileUri());
			if (isDownloaded)
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null) {
						// A fresh request code keeps this play intent from replacing one created
						// earlier for another episode.
						int requestCode = RequestCodes.next();
						PendingIntent downloadedIntent = Podcast14436.createPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title, requestCode);

						if (audioCacheService != null) {
							// The two extra arguments ask for autoplay and pass the intent to fire
							// once the download completes, matching the AUTOPLAY extras of the
							// fallback intent.
							audioCacheService.download(getCurrentFileUri(), false, true, downloadedIntent);
						} else {
							intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", downloadedIntent);

							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			case 15:
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				return true;
			case 14:
				// Streams even when the preference says to download first.
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			case 17:
				if (isPlayingThisPlaylist()) {
					Intent stopIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18:
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteFromCache(getCurrentFileUri());
				} else {
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());

					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the episode at trackIndex. Nothing changes, not even currentTrackIndex, when the
	 * playlist is null or has no item at that index. After filling the texts, it restores status,
	 * total time and progress from the cache, and finally syncs with the service so live state
	 * wins.
	 */
	private void loadTrack(int trackIndex) {
		String title = "";
		String artist = "";
		String date = "";
		String about = "";
		String uri = "";
		int duration = -1;

		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				currentTrackIndex = trackIndex;
				title = currentItem.title;
				artist = currentItem.artist;
				about = currentItem.description;
				date = currentItem.date;
				uri = currentItem.uri;
				duration = currentItem.duration;

				if (date != null && date.length() > 0) {
					Date parsedDate = DateParser.parse(date);
					Date today = new Date();
					// A parsed date becomes a relative span measured against now, at minute
					// resolution; an unparsable one is shown as stored.
					if (parsedDate != null)
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						date = currentItem.date;
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null) {
					// Numbers are 1-based for display: index 0 in a 12-item playlist gives 1 and
					// 12 to the x_of_y string.
					String trackNumberText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackNumberText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}

				TextView descText = (TextView) findViewById(R.id.description_text);
				if (descText != null) {
					if (about == null)
						about = getString(R.string.no_description);
					descText.setText(about);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				updateStatus(uri);

				final CacheItem.CacheStatus status = getCacheState(uri);
				// The progress bar stays only while this episode is downloading.
				if (status != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				if (duration > 0) {
					String totalTime = FormatUtils.formatDuration(duration);
					setTotalTime(totalTime);
					// The item duration is in seconds and seek positions are in milliseconds, so a
					// 90-second item sets a maximum of 90000.
					if (getSeekBar() != null)
						seekBar.setMax(duration * 1000);
				}

				restoreProgress(uri);

				updateGotoItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * A stored value of 0 or less leaves the bar and time as they are.
	 */
	private void restoreProgress(String fileName) {
		if (audioCacheService != null) {
			int savedProgress = audioCacheService.getProgress(fileName);
			if (savedProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedProgress);
					setCurrentTime(FormatUtils.formatTime(savedProgress));
				}
			}
		}
	}

	/**
	 * Without the cache service the status text is left unchanged.
	 */
	private void updateStatus(String fileName) {
		if (audioCacheService != null)
			setStatusState(audioCacheService.getStatus(fileName));
	}

	/**
	 * Shows the jump item when the service plays this playlist and the playlist's current index
	 * differs from the index on screen; the menu is invalidated only on a change.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && currentTrackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();

			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Hands this playlist to the service first, then chooses how to play. Local files and assets
	 * play directly. A remote downloadable item plays from the cache when already downloaded,
	 * streams in STREAM mode, and otherwise starts a download that plays on completion. In each
	 * case the seek bar position is stored in the cache as the start point.
	 */
	private void playTrack(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem != null) {
				if (!currentItem.isLocal() && !currentItem.isAsset()) {
					if (!currentItem.isStreamingOnly() && currentItem.isDownloadable()) {
						if (audioCacheService != null) {
							if (audioCacheService.isDownloaded(currentItem.uri)) {
								Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(currentItem.uri, seekPosition);
								// STREAMING is shown only when the service is already streaming
								// this same file.
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
										? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudioService(intent);
								return;
							}

							if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(currentItem.uri, seekPosition);
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()
										? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(intent);
								return;
							}

							// Download mode: the start position is stored before the download
							// begins, and a download needs external storage.
							if (canDownload(currentItem.uri)) {
								String fileUri = currentItem.uri;
								if (fileUri != null && fileUri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(currentItem.uri, getSeekPosition());
										if (!audioCacheService.download(fileUri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local files and assets skip the cache checks; their progress is stored only
					// if the cache service is bound.
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(currentItem.uri, seekPosition);
					setStatusState(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}
}
