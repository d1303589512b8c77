/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and track info from it. The activity binds to AudioService for playback and
 * AudioCacheService for downloaded files, and listens for local broadcasts from both and from
 * Podcast28135_PlaylistManager, which loads, expands and saves the playlist in the background.
 * Services are bound and receivers registered in onStart, and all of them are released in onStop.
 * Each service connection syncs the shared playlist field and restarts CacheSyncTask, which keeps
 * cache entries in step with the files on disk and with the player. Context and options menu
 * choices become calls on the bound services, or service intents when a service is not bound.
 * Track info runs in a fixed order: the menu stores pendingItem and shows the loading dialog,
 * onPrepareDialog starts a fetch task, and postTrackInfo swaps in the info dialog.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter reports row taps through onItemClick and row long-presses through
 * onCreateContextMenu(menu, adapterPosition); onClick serves the player buttons (play, pause,
 * stop, prev, next, shuffle and repeat indicators).
 */
public class Podcast28135 extends AndromoActivity
		implements View.OnClickListener,
		EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuCreator {

	/**
	 * -1 means no colour has been read yet; onCreate fills it from the theme, and it is passed to
	 * ActivityHelper.getAppName when share text needs a fallback.
	 */
	int appColor = -1;
	/**
	 * Only updated by onToolbarSwatchReady when the reported colour is not -1, so an earlier
	 * swatch survives a later -1 report.
	 */
	private int toolbarSwatch;

	/**
	 * Handed to the playlist manager in the load, save and expand intents, and to the load
	 * PendingIntent that buildPlayIntent attaches for the audio service.
	 */
	private static final String FILENAME_PLAYLIST = "Podcast28135_playlist.json";
	/**
	 * Passed to the cache service's ensureLoaded; a cache LOADED broadcast naming either this file
	 * or "audio_cache.dat" restarts the cache sync.
	 */
	private static final String FILENAME_CACHE = "Podcast28135_cache.dat";

	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_MANAGER_PREFIX";

	/**
	 * Holds only the repeat mode; the scroll position and playback state go to the activity's own
	 * getPreferences file, which is a separate store.
	 */
	private static final String SHARED_PREFS_NAME = "com.norneNix.almunchedhamoodalkhder.SoundBoardActivity";
	private static final String PREF_PLAYLIST_STATE = "playerState";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Context menu entries use one of these values as their group id and the adapter position as
	 * their item id; onContextItemSelected switches on the group and reads the row from the item
	 * id.
	 */
	private static final int MENU_TYPE_SET_RINGTONE = 1;
	/**
	 * The three SET_* values (1, 2, 3) also serve as permission request codes, because
	 * handleStoragePermission passes permissionType straight to requestPermissions.
	 */
	private static final int MENU_TYPE_SET_NOTIFICATION = 2;
	private static final int MENU_TYPE_SET_ALARM = 3;
	private static final int MENU_TYPE_SHARE = 4;
	private static final int MENU_TYPE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_TYPE_DOWNLOAD = 12;
	private static final int MENU_TYPE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_TYPE_STREAM = 14;
	private static final int MENU_TYPE_PLAY = 15;
	private static final int MENU_TYPE_PAUSE = 16;
	private static final int MENU_TYPE_STOP = 17;
	private static final int MENU_TYPE_REWIND = 18;
	private static final int MENU_TYPE_DELETE = 19;
	/**
	 * Handled in onContextItemSelected, where it opens the loading dialog that starts a track info
	 * fetch.
	 */
	private static final int MENU_TYPE_TRACK_INFO = 6;

	/**
	 * Marks that no ringtone, notification or alarm request is waiting on a permission step.
	 */
	private static final int PERMISSION_TYPE_NONE = -1;
	/**
	 * Equal to MENU_TYPE_SET_RINGTONE, SET_NOTIFICATION and SET_ALARM in turn, so the request code
	 * that comes back to onRequestPermissionsResult names the action the user picked. Renumbering
	 * either set without the other breaks that link.
	 */
	private static final int REQUEST_WRITE_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_SET_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_SET_ALARM = 3;

	/**
	 * Dialog ids for the deprecated showDialog/onCreateDialog/onPrepareDialog path;
	 * DIALOG_LOADING_INFO starts the fetch and DIALOG_TRACK_INFO shows its result.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_LOADING_INFO = 3;

	/**
	 * Static, so one value is shared by every instance; when false, onCreateContextMenu adds no
	 * "download" or "download and play" entries.
	 */
	private static boolean downloadOptionsEnabled;

	/**
	 * permissionType and permissionItemId carry a pending ringtone request across the permission
	 * dialog, the system settings screen and the permission result; every path that ends the
	 * request resets them to PERMISSION_TYPE_NONE and -1.
	 */
	private int permissionType = PERMISSION_TYPE_NONE;

	private int permissionItemId = -1;
	/**
	 * Display rotation read once in onCreate; -1 if no display was returned.
	 */
	private int rotation = -1;

	/**
	 * Request code for the write-settings screen; onActivityResult resumes the pending ringtone
	 * request when this code comes back.
	 */
	private static final int RESULT_PERMISSIONS_SET_RINGTONE = 50;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the html string the last metadata task reported. Before a live stream is fetched
	 * again, isNewHtml compares the stream's uri with this value, and a match skips the fetch. It
	 * is volatile because the task's listener writes it and UI-thread code reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track types resources call for the playlist manager to load or expand the
	 * list; saved in the instance state, and read by onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first playTrack opportunity (service connection or refreshAdapter) plays track
	 * 0; cleared after one use.
	 */
	private boolean needsAutoPlay;
	private boolean retainingConfiguration;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation once the item is inflated.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while DIALOG_TRACK_INFO is meant to be visible; cleared by its OK button or by
	 * cancelling it, and saved across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch;
	 * postTrackInfo, the loading dialog's cancel and onDestroy clear them.
	 */
	AudioItem pendingItem;
	PendingTask pendingTask;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private Playlist playlist;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reset to null when the cache service disconnects.
	 */
	private AudioCacheApi rowSource;
	private Toast toast = null;
	/**
	 * cacheStarted is set when onStart issues the start and bind, cacheBound once the connection
	 * arrives; onStop unbinds if either is set, so a bind still in flight is also released.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private int unsetSentinel = -536870913;
	private int unsetSentinelB = unsetSentinel;
	/**
	 * Same pairing as the cache flags: serviceBindRequested covers the gap between bindService and
	 * onServiceConnected, and stops onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share actions in
	 * onContextItemSelected; share also gates the context menu entry, and shareMenuVisible
	 * controls the toolbar share icon.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareAvailable = false;
	private boolean shareMenuVisible = false;
	/**
	 * The current CacheSyncTask; restartLoadTask replaces it and onStop cancels it.
	 */
	private CacheSyncTask loadTask;
	private TextView titleView;
	private View infoView;
	private String statusText;
	@SuppressWarnings("FieldCanBeLocal")
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Starts false, so the first blink run makes the label invisible and the next makes it
	 * visible.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here (dialog removal,
	 * showing track info) run on the UI thread even when a background task posts them.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Row index from the "AutoPlayTrack" intent extra, -1 if none. It is used once, by whichever
	 * of onServiceConnected or refreshAdapter gets to it first, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Wraps the play intent in a service PendingIntent with flags 0. The caller passes a fresh
	 * request code from RequestCodes.next() so that PendingIntents for different rows are not
	 * treated as one; Android matches PendingIntents by request code and intent filter fields, not
	 * by extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index and player type 2, plus the
	 * playlist id only when a playlist exists and the title only when it is non-empty. It also
	 * attaches a PendingIntent for the playlist manager's load intent on FILENAME_PLAYLIST,
	 * created with its own fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast28135_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28135_PlaylistManager.createLoadIntent(context, FILENAME_PLAYLIST);
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * On connect, the service is taken from the binder's reference and then one of three cases
	 * follows. If the service already holds a non-empty playlist that is the same as ours, the
	 * activity adopts the service's instance, with its current track and state, and gives it to
	 * the adapter. If it holds a different non-empty one, nothing changes. If it holds none or an
	 * empty one, it gets ours. After that the cache sync restarts and any pending autoplay runs:
	 * autoPlayTrack first, otherwise track 0 when needsAutoPlay is set.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				restartLoadTask();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
			// Redraws the options menu, since the "go to current track" item depends on
			// audioService being present.
			supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at "audio_cache.dat", asks it to load FILENAME_CACHE,
	 * marks the audio service active again if it is playing this playlist, gives the adapter the
	 * cache, and resyncs cache entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.ensureLoaded(FILENAME_CACHE);
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCacheApi(cacheService);
			}
			restartLoadTask();
		}

		// Removes the cache from the adapter so rows stop reading from a service that has gone.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			rowSource = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCacheApi(null);
			}
		}
	};

	/**
	 * Copies the player position onto the seek bar and the time label. A position of -1 means the
	 * player has none, and the label then reads "0:00". The runnable posts itself again after 1000
	 * ms only while isPlaying() is true, so the loop ends on its own when playback stops or
	 * pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						// The time label is looked up lazily because onStop and the layout
						// lifecycle can leave the field null.
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatTime(position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Cancels a cache sync still running and starts a new one. */
	private void restartLoadTask() {
		// cancel(true) makes the old loop leave at its next isCancelled() check. Because execute()
		// queues on AsyncTask's default serial executor, the new sync only starts after the old
		// one has returned.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new CacheSyncTask();
		loadTask.execute();
	}

	// Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected void onCancelled() {}

		@Override
		protected Object doInBackground(Object[] params) {
			// Reads the field once into a local, because onStop can set the field to null while
			// this runs in the background.
			AudioCacheService cacheService = Podcast28135.this.cacheService;
			boolean entriesChanged = false;
			if (playlist != null && cacheService != null) {
				// storageAvailable decides whether downloaded files are checked on disk at all;
				// autoDownload (storage writable) decides whether queued entries get their
				// download started.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isExternalStorageWritable();
				if (audioService != null) {
					boolean serviceForPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is playing some other playlist, the current item is
					// AudioItem.empty(), so no track in this list counts as current.
					AudioItem currentItem = serviceForPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// Stops early once cancelled; on cancellation AsyncTask calls onCancelled
					// instead of onPostExecute, so a partial result is never applied.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameItem(currentItem);
							if (cacheService.isInCache(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A file is kept only if storage is available, the entry has a
									// non-empty file name, and that name resolves through
									// getFilePath to an existing file. For example, an entry named
									// "ep3.mp3" whose file was removed while the SD card was out
									// fails here and gets unpinned.
									boolean canKeep = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!canKeep) {
										cacheService.setPinned(uri, false);
										entriesChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean canKeep = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (canKeep) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									entriesChanged = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries are handed back to the download queue when
								// storage is writable, but only for downloadable, non-live items.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!serviceForPlaylist || !isCurrentTrack)) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									entriesChanged = true;
								}
							}
							// The current track's status is taken from the live player: STREAMING
							// or PLAYING while it plays, PAUSED while paused; any other player
							// state leaves the entry as it is.
							if (serviceForPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									entriesChanged = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									entriesChanged = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the disk checks run; play statuses stay as
					// they are because nothing can confirm them.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.isInCache(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean canKeep = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!canKeep) {
										cacheService.setPinned(uri, false);
										entriesChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean canKeep = storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
									if (canKeep) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									entriesChanged = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService svc = cacheService;
			}
			// Boxed into a Boolean, which onPostExecute unboxes.
			return entriesChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean entriesChanged = (Boolean) result;
			if (!isCancelled() && entriesChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when the bound service's playlist is the same playlist as this screen's; prev/next use
	 * it to choose between service actions and local cursor moves, and AudioServiceReceiver uses
	 * it to ignore other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From Android M on, changing system sounds needs the special WRITE_SETTINGS access, which
	 * Settings.System.canWrite reports; earlier versions have no such check, so the method returns
	 * true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a device reporting
	 * PHONE_TYPE_NONE (no phone radio) is treated as unable to take a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Adds menu entries for the long-pressed row, or nothing at all for an invalid index. With no
	 * bound cache service only Share can be added. A downloadable, non-local, not-yet-cached item
	 * gets download, stream and transport entries; any other item gets play/pause/stop/rewind from
	 * the playlist's state, plus Delete when it is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
			return;
		}
		AudioItem item = playlist.getItem(adapterPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (cacheService != null) {
			if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isInCache(item.uri)) {
				if (downloadOptionsEnabled) {
					String uri = item.uri;
					CacheItem.CacheStatus status;
					// The status is read in the same expression; downloading is offered unless the
					// track is already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
					boolean canDownload = cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
					if (canDownload) {
						// "Download and play" is left out while the track streams, since it is
						// already playing; a plain download is still offered.
						if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(MENU_TYPE_DOWNLOAD_AND_PLAY, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_TYPE_DOWNLOAD, adapterPosition, 0, R.string.audio_context_menu_download);
					}
				}
				String uri = item.uri;
				boolean isDownloading = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading) {
					menu.add(MENU_TYPE_CANCEL_DOWNLOAD, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus;
				// QUEUED is not excluded here, so a track waiting to download can still be
				// streamed; a track already streaming, downloading, downloaded or playing cannot.
				boolean canStream = cacheService != null && (streamStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canStream) {
					menu.add(MENU_TYPE_STREAM, adapterPosition, 0, R.string.audio_context_menu_stream);
				}
				// The row counts as playing only if the service holds this playlist and the row is
				// its current index.
				boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(adapterPosition);
				if (playingThisTrack && audioService.isPlaying()) {
					menu.add(MENU_TYPE_PAUSE, adapterPosition, 0, R.string.audio_context_menu_pause);
				}
				// Stop needs the track playing or paused. Rewind appears when the player is past
				// position 0, or for another track when the cache holds saved progress above 0.
				if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_TYPE_STOP, adapterPosition, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_TYPE_REWIND, adapterPosition, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(MENU_TYPE_REWIND, adapterPosition, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(adapterPosition);
				// This branch reads the playlist's own playbackState rather than asking the
				// service: Play unless this track is Playing, Pause while Playing or Preparing,
				// and Stop for any state other than Stopped.
				AudioService.PlaybackState state = playlist.playbackState;
				if (!playingThisTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(MENU_TYPE_PLAY, adapterPosition, 0, R.string.audio_context_menu_play);
				}
				if (playingThisTrack) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_TYPE_PAUSE, adapterPosition, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_TYPE_STOP, adapterPosition, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_TYPE_REWIND, adapterPosition, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(MENU_TYPE_REWIND, adapterPosition, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is only offered for tracks the cache holds.
				if (item != null && cacheService.isInCache(item.uri)) {
					menu.add(MENU_TYPE_DELETE, adapterPosition, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareAvailable) {
			menu.add(MENU_TYPE_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28135_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from the R.array.activity_000_classes
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColorResId) {
		// A swatch of -1 is ignored, so an earlier colour is kept.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}

	/**
	 * Records the pending action and row, then asks for write-settings access. OK opens the system
	 * screen for this app's package and the result comes back to onActivityResult; Cancel, any
	 * other button and a dismiss all drop the pending request.
	 */
	private void handleWriteSettingsPermission(int action, int itemId) {
		permissionType = action;
		permissionItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI selects this app's own entry on the write-settings
						// screen.
						intent.setData(Uri.parse("package:com.norneNix.almunchedhamoodalkhder"));
						startActivityForResult(intent, RESULT_PERMISSIONS_SET_RINGTONE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionType = PERMISSION_TYPE_NONE;
						permissionItemId = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionType = PERMISSION_TYPE_NONE;
				permissionItemId = -1;
			}
		});
	}

	/**
	 * Records the pending action and row, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it
	 * is not, the method explains why first when the system says to, otherwise asks directly, with
	 * permissionType as the request code. If it already is, the ringtone is set at once and the
	 * pending state is cleared. Example: "set as alarm" (3) on row 5 without the permission
	 * requests code 3, which comes back as REQUEST_WRITE_STORAGE_SET_ALARM and calls
	 * setAsRingtone(5, TYPE_ALARM).
	 */
	private void handleStoragePermission(int action, int itemId) {
		permissionType = action;
		permissionItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads permissionType from the field at click time; it still
								// holds the action stored above unless another flow has reset it.
								ActivityCompat.requestPermissions(Podcast28135.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionType = PERMISSION_TYPE_NONE;
								permissionItemId = -1;
								break;
							default:
								permissionType = PERMISSION_TYPE_NONE;
								permissionItemId = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = PERMISSION_TYPE_NONE;
						permissionItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// Only the three SET_* values do anything; any other pending type just clears the
			// state.
			switch (permissionType) {
				case MENU_TYPE_SET_RINGTONE:
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_TYPE_SET_NOTIFICATION:
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_TYPE_SET_ALARM:
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionType = PERMISSION_TYPE_NONE;
			permissionItemId = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Each of the three ringtone codes sets the sound for the stored row only if the first
		// result is a grant; an empty grantResults array (an interrupted request) counts as a
		// denial.
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending state is cleared after every result, including codes handed to super.
		permissionType = PERMISSION_TYPE_NONE;
		permissionItemId = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the settings screen returns, access is checked again rather than trusting
		// resultCode. On success the storage permission step runs next, but only while both
		// pending fields are still set; otherwise the request is dropped.
		switch (requestCode) {
			case RESULT_PERMISSIONS_SET_RINGTONE:
				if (canWriteSettings()) {
					if (permissionType != PERMISSION_TYPE_NONE && permissionItemId != -1) {
						handleStoragePermission(permissionType, permissionItemId);
					}
				} else {
					permissionType = PERMISSION_TYPE_NONE;
					permissionItemId = -1;
				}
				break;
		}
		// super runs for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the "which" argument; back
	 * or an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Builds share text of the form "title (artist, album, date) uri", leaving out missing parts,
	 * or just the uri when there is no title, and wraps it in the listening_to string. Example:
	 * title "Ep 1", artist "Host", no album, year present gives "Ep 1 (Host, <abbreviated date>)
	 * <uri>". The year string goes through DateParser and is shown as an abbreviated date.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean contribPresent = artist != null && artist.length() > 0;
				boolean albumPresent = album != null && album.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				if (contribPresent || albumPresent || yearPresent) {
					// The opening parenthesis is only added when at least one of artist, album or
					// year exists, so a title alone is not followed by "()".
					title += " (";
					if (contribPresent) {
						title += artist;
						if (albumPresent) {
							title += ", " + album;
						}
						if (yearPresent) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (albumPresent) {
						title += album;
						if (yearPresent) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (yearPresent) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// title is non-empty here (checked above), so a space always separates it from the
				// uri.
				if (title.length() > 0) {
					title += " ";
				}
				desc = title + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			}
		}
		// With a null item, or one lacking both title and uri, desc is "" and the result is the
		// listening_to text with an empty argument.
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Reads the action from the group id and the row from the item id; an item id of -1 did not
	 * come from a row entry and goes to super. Every recognised group returns true even when its
	 * guard stops it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int adapterPosition = item.getItemId();
		if (adapterPosition == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		intent = null;
		switch (groupId) {
			case MENU_TYPE_SET_RINGTONE:
				// Ringtone, notification and alarm each go through write-settings access first and
				// then storage permission; nothing happens if the matching can* flag is off.
				if (canSetRingtone) {
					if (!canWriteSettings()) {
						handleWriteSettingsPermission(MENU_TYPE_SET_RINGTONE, adapterPosition);
					} else {
						handleStoragePermission(MENU_TYPE_SET_RINGTONE, adapterPosition);
					}
				}
				break;
			case MENU_TYPE_SET_NOTIFICATION:
				if (canSetNotification) {
					if (!canWriteSettings()) {
						handleWriteSettingsPermission(MENU_TYPE_SET_NOTIFICATION, adapterPosition);
					} else {
						handleStoragePermission(MENU_TYPE_SET_NOTIFICATION, adapterPosition);
					}
				}
				break;
			case MENU_TYPE_SET_ALARM:
				if (canSetAlarm) {
					if (!canWriteSettings()) {
						handleWriteSettingsPermission(MENU_TYPE_SET_ALARM, adapterPosition);
					} else {
						handleStoragePermission(MENU_TYPE_SET_ALARM, adapterPosition);
					}
				}
				break;
			case MENU_TYPE_SHARE:
				// Shares the row's description as plain text, with the app name as fallback text;
				// a missing playlist or row only shows a toast.
				if (shareAvailable) {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(adapterPosition);
						if (selected != null) {
							String description = describeItem(selected);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, ActivityHelper.getAppName(this, appColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download and play: a PendingIntent that plays this row is handed to the cache
			// service as the autoplay callback. With the service bound this is a direct call;
			// otherwise the cache service is started with a DOWNLOAD intent carrying the uri, the
			// autoplay flag and that PendingIntent. Live streams and non-downloadable items are
			// skipped.
			case MENU_TYPE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(adapterPosition);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, adapterPosition, selected.title, requestCode);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(selected.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", selected.uri);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Podcast28135.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same as above without autoplay: a direct download call when bound, otherwise a
			// DOWNLOAD intent with AUTOPLAY false.
			case MENU_TYPE_DOWNLOAD:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(adapterPosition);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selected.uri, false);
						} else {
							intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", selected.uri);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case MENU_TYPE_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(adapterPosition);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			// Stream and Play both go through playTrack, which resumes from the cache's saved
			// progress when there is any.
			case MENU_TYPE_STREAM:
			case MENU_TYPE_PLAY:
				playTrack(adapterPosition);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_TYPE_PAUSE:
				// Pause and Stop only act when the service holds this playlist and the row is its
				// current track, so they cannot reach a different track.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					boolean currentTrack = playlist.isCurrentIndex(adapterPosition);
					if (currentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_TYPE_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					boolean currentTrack = playlist.isCurrentIndex(adapterPosition);
					if (currentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewind on the current track seeks the player to 0 and clears its saved progress. On
			// any other track it only resets the saved progress, which needs the cache service.
			// The list is redrawn when either happened.
			case MENU_TYPE_REWIND:
				boolean shouldRefresh = false;
				if (audioService != null && playlist != null) {
					boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(adapterPosition) : false;
					if (currentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						shouldRefresh = true;
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(adapterPosition), 0);
						}
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(adapterPosition), 0);
						shouldRefresh = true;
					}
					if (shouldRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service, or starts the cache service with a DELETE
			// intent for the uri.
			case MENU_TYPE_DELETE:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(adapterPosition);
					if (selected != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(selected.uri);
						} else {
							intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
				break;
			// Stores the row as pendingItem and shows the loading dialog; onPrepareDialog for that
			// dialog starts the fetch, so pendingItem must be set before showDialog.
			case MENU_TYPE_TRACK_INFO:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(adapterPosition);
					if (selected != null) {
						this.pendingItem = selected;
						//noinspection deprecation
						showDialog(DIALOG_LOADING_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Removes share unless shareMenuVisible is set (then it is pinned to the toolbar), and keeps
	 * refresh only when needRefreshAction is set. The item is kept in refreshMenuItem so the
	 * animation methods can reach it, and an animation requested before the menu existed is
	 * started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Each handled case sets handled; any intent built along the way is started after the switch,
	 * and unhandled items fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
			// Opens the episode screen at the service's current track, and only when the service
			// plays this playlist and a current index exists; the playlist is stored with
			// setLastPlaylist just before the episode intent is started.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (playingThisPlaylist && index != -1) {
						intent = new Intent(Podcast28135.this, Podcast28135_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast28135_PlaylistManager.setLastPlaylist(playlist);
					} else {
						Toast.makeText(Podcast28135.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast28135.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// Saves scroll and playback state before asking the playlist manager to rebuild the
			// list.
			case R.id.refresh:
				saveScrollAndState();
				expandPlaylist();
				{
					buildEventName();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;

			// Share text comes from, in order: the service's now-playing text (unless it equals
			// the no_track string) followed by the current item's uri, then this playlist's
			// current track through describeItem, then the app name.
			case R.id.share:
				String desc = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					desc = describeItem(playlist.getCurrentItem());
				}
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to, ActivityHelper.getAppName(this, appColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(shareIntent);
				handled = true;
				break;

			// The menu repeat choices pass no toast text, unlike the repeat indicator button in
			// onClick.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast28135.this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the playlist, then persists it under PREF_REPEAT_MODE.
	 * commit() writes synchronously on the calling thread. One Toast is reused and only its text
	 * changes, so rapid taps replace the message instead of queuing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * The order comes from the playlist when there is one, then from the service, and is
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder playbackOrder = null;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Hands the whole playlist to the service and plays its current index; the index is 0
			// when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
					{
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, prev/next go to the service; otherwise
				// only the playlist's own cursor moves and the list is redrawn, with nothing
				// played.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE on the playlist only; the service's order
				// is not changed here.
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
					if (playlist != null) {
						playlist.playbackOrder = order;
					}
					Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
				} else {
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
					if (playlist != null) {
						playlist.playbackOrder = order;
					}
					Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new mode; a missing
				// playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Restores saved UI state, reads the autoplay row from the launching intent, then decides
	 * where the playlist comes from. If the playlist manager is idle, an expandable list is loaded
	 * from its saved file (and a refresh action offered), while a fixed list is built at once from
	 * the resource arrays. If the manager is busy, the activity waits for its broadcast and shows
	 * the refresh animation while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28135_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = ActivityHelper.getThemeColor(this);
		}
		boolean fetchingTrackInfo = false;
		// A pendingItem in the bundle means a track-info fetch was running. fetchingTrackInfo
		// records that for the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				fetchingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			// These track info fields are declared further down the class; onSaveInstanceState
			// writes them under the same keys.
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved text back at once shows the last error in the title view after
			// recreation.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsAutoPlay = false;
		if (!Podcast28135_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28135_track_types,
					R.array.Podcast28135_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load asks for a saved file no older than 24 hours (24 × 60 × 60 × 1000 =
				// 86,400,000 ms); when a track info dialog was open or loading, the limit passed
				// is 0 instead.
				long maxAge = !showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L;
				loadPlaylistIfStale(maxAge);
			} else {
				// A fixed playlist is built from four index-aligned resource arrays (files,
				// titles, descriptions, types), with the same id, source, repeat mode and item
				// class that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast28135/podcast_playlist_3";
				expander = expander.addTracks(this, R.array.Podcast28135_track_files, R.array.Podcast28135_track_titles,
						R.array.Podcast28135_track_descriptions, R.array.Podcast28135_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.playbackOrder = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast28135_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the values restored from the
			// bundle stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28135_track_types,
						R.array.Podcast28135_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast28135_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		{
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdLoader.loadAd(this, adLayout);
		}
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO inflates a new infoView each time the dialog is created, and
		// onPrepareDialog fills it. The loading dialog is indeterminate, and cancelling it stops
		// the fetch.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_LOADING_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Removing the dialog drops Android's cached instance, so the next
						// showDialog builds a new one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the item and service references before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts; it
	 * only compares the action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Stores the text for instance state and writes it into the title view; the view is looked up
	 * again whenever playTrack or onStop has cleared the cached reference.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display labels for error toasts; any other value
	 * throws IllegalArgumentException. The default label is written first, but Java switch
	 * matching does not depend on case order.
	 */
	private String describeRingtoneType(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, and
	 * the item is not a live stream. The ringtone type also needs telephony, while notification
	 * and alarm sounds do not. When every check passes it starts SetRingtoneService with the item,
	 * the playlist folder and the type; each failed check shows its own toast. Example: a device
	 * without a phone radio can set a notification sound, but asking for a ringtone shows
	 * unable_to_set_ringtone_on_wifi.
	 */
	private void setAsRingtone(int adapterPosition, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selected = playlist.isValidIndex(adapterPosition) ? playlist.getItem(adapterPosition) : null;
				if (selected != null) {
					if (!selected.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_ITEM", selected);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String typeString = describeRingtoneType(ringtoneType);
						String description = getString(R.string.unable_to_set_live_stream, typeString);
						Toast.makeText(this, description, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = describeRingtoneType(ringtoneType);
			String description = getString(R.string.unable_to_set_no_external_storage, typeString);
			Toast.makeText(this, description, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both replace the playlist with
	 * the manager's last playlist, reset repeat to OFF, keep the current playback order, sync with
	 * the service and redraw; LOADED also saves the result back. NOT_LOADED starts an expansion
	 * instead, and an ERROR carrying ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean autoResume = false;
			final String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoResume is worked out against the old playlist before it is replaced. It
				// holds when the service has no playlist or is on this one, and only then is the
				// new list handed to the service.
				autoResume = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the order carries over from the old playlist to the new
				// one.
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist lastPlaylist = Podcast28135_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncPlaylistWithAudioService();
					refreshAdapter();
					savePlaylist();
					if (autoResume && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				autoResume = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist lastPlaylist = Podcast28135_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncPlaylistWithAudioService();
					refreshAdapter();
					if (autoResume && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The animation stops even when the manager had no playlist to give back.
				stopRefreshAnimation();
			} else if ("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. A status change redraws the list, a deletion of a track
	 * in this playlist shows a toast, loading of either cache file resyncs the entries and
	 * redraws, and an error shows its message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					if (playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast28135.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat") || filename.equals(FILENAME_CACHE))) {
					restartLoadTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast28135.this, message, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this playlist. A state change redraws
	 * the rows, a position change moves the seek bar and time label, and an error message goes
	 * into the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatTime(position));
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
				String description = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
				if (description != null) {
					setStatusText(description);
				}
			}
		}
	}

	// Carries the current track and state over from the service's copy of this playlist, then hands the playlist to the service.
	private void syncPlaylistWithAudioService() {
		// Nothing to do until both the service and a playlist exist.
		if (audioService == null || playlist == null) {
			return;
		}
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.checkState();
			// When the service already holds this very instance, only the state copy below is
			// needed. When it holds a different playlist, the method returns at once and the
			// service keeps its own.
			if (!serviceList.isSameObject(playlist)) {
				if (!serviceList.isSamePlaylist(playlist)) {
					return;
				}
				// The service's index is trusted only if our copy has the same track there;
				// otherwise the track is found by item and then by uri, and the result is -1 if it
				// is absent. Example: the service has current index 4, but a new episode was added
				// at the top of our copy, so index 4 holds another track and indexOf finds the
				// played one at 5.
				int current = serviceList.getCurrentIndex();
				if (!playlist.isValidIndex(current) || !AudioItem.isSameTrack(playlist.getItem(current), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						current = playlist.indexOf(serviceItem);
						if (current == -1) {
							current = playlist.indexOfUri(serviceItem.uri);
						}
					} else {
						current = -1;
					}
				}
				// An index that does not fit this playlist leaves its current index unchanged.
				if (playlist.isValidIndex(current)) {
					playlist.setCurrentIndex(current);
				}
			}
			playlist.playbackState = audioService.getState();
		}
		// Also reached when the service had no playlist, so the service ends up holding this
		// instance in both cases.
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
	}

	/**
	 * Creates the adapter on the first call and otherwise gives it the new playlist and cache;
	 * then restores the scroll position. With a playlist and service present it uses up one
	 * autoplay request, and only starts it when the service is stopped or paused on another
	 * playlist, so playback already running on this list is left alone.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			EpisodeAdapter adapter = new EpisodeAdapter(this, this, this,
					playlist, cacheService, R.layout.podcast_list_row_podcast28135);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeAdapter adapter =
					(EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setAudioCacheApi(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
				playTrack(autoPlayTrack);
			}
			// Cleared even when nothing was started, so the request from the launching intent is
			// acted on at most once.
			autoPlayTrack = -1;
		} else if (needsAutoPlay) {
			boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
				playTrack(0);
			}
		}
		needsAutoPlay = false;
	}

	/**
	 * Negative indexes are ignored. FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen to
	 * the front instead of stacking another, and the episode screen starts only after
	 * AdLoader.showInterstitial runs the ActivityStarter.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent episodeIntent = new Intent(Podcast28135.this, Podcast28135_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", trackIndex);
		Podcast28135_PlaylistManager.setLastPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityStarter(this, episodeIntent));
	}

	private void restoreScrollPosition() {
		// Reads the activity's own preferences file, which saveScrollAndState writes; 0 when
		// nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollAndState() {
		if (layoutManager == null) {
			return;
		}
		// -1 means no row is fully visible (an empty list, for example) and is stored as 0. The
		// playback state is stored by enum name next to the current track index.
		int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPos == -1) {
			firstPos = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, firstPos);
				if (playlist != null) {
					editor.putString(PREF_PLAYLIST_STATE, playlist.playbackState.name());
					int index = playlist.getCurrentIndex();
					editor.putInt(PREF_CURRENT_TRACK, index);
				}
				editor.commit();
			}
		}
	}

	/**
	 * Moves the playlist cursor first, so the cursor changes even when no service is bound.
	 * Playback then needs both the adapter's item for that row and a service. The PLAY intent
	 * carries the row index, plus SEEK_TO when the cache has saved progress of 0 or more. If the
	 * service is not yet bound, the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem desiredItem = null;
		EpisodeAdapter adapter =
				(EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			desiredItem = adapter.getItem(trackIndex);
		}
		if (desiredItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				int position = cacheService.getProgress(desiredItem.uri);
				if (position >= 0) {
					serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", position);
				}
			}
			startService(serviceIntent);
			// Cleared so setStatusText looks the title view up again for the new track.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The playlist reaches the manager through setLastPlaylist, not as an extra, so that call must
	 * come before startService; the intent carries only the filename.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.action.SAVE", null,
				this, Podcast28135_PlaylistManager.class);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Podcast28135_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The load result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.action.LOAD", null, this,
				Podcast28135_PlaylistManager.class);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Puts an expander-built playlist, with this screen's id, source, order, repeat mode and item
	 * class, into the manager's last-playlist slot, then asks the manager to expand the four
	 * resource arrays and save to FILENAME_PLAYLIST afterwards. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast28135_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast28135/podcast_playlist_3";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast28135_Episode";
		Podcast28135_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28135_track_files);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28135_track_titles);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28135_track_descriptions);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28135_track_types);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it records the request
	 * for onCreateOptionsMenu to replay.
	 */
	void startRefreshAnimation() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		startProgressPending = pending;
	}

	/**
	 * Blanks the track info fields and their scroll offset, so nothing of an earlier track shows
	 * in dialog 2.
	 */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
		scrollY = 0;
	}

	/**
	 * Puts the track info fields into dialog 2's view once it is built. onPrepareDialog hides the
	 * empty sections when the dialog shows.
	 */
	void updateTrackInfoLabels() {
		if (infoView == null)
			return;
		// The two arrays are index-aligned: each view id gets the text at the same position.
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		for (int i = 0; i < ids.length; i++)
			((TextView) infoView.findViewById(ids[i])).setText(texts[i]);
	}

	/**
	 * Also clears a request recorded before the menu existed, so it is not replayed later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * A null value is never treated as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * With a non-empty result, the title gets the stream's song title after a blank line, and the
	 * stream text lists five lines: online or offline (any non-zero status counts as online),
	 * current and unique listeners, peak, maximum and bitrate. Artist, album and year are set to
	 * "", so onPrepareDialog hides those sections.
	 */
	private void populateTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastText;
		// Compares against DownloadResult.empty() by identity, not with equals.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fields at once, then posts the dialog change to the main-thread handler,
	 * because the metadata listener calling this may not be on the UI thread. The loading dialog
	 * is removed, the info filled, the scroll reset to the top, and the info dialog shown.
	 */
	void postTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_INFO);
					populateTrackInfo(item, result);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Vertical scroll offset of the info dialog's scroll view; saved in onSaveInstanceState and
	 * reapplied when the description is shown.
	 */
	int scrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && infoView != null) {
				TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					titleView.setText(text);
				}
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the newly visible description has
							// been laid out; before layout there is nothing to scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING_INFO) {
			final AudioItem pending = pendingItem;
			if (pending != null) {
				// A live stream is queried with StreamInfoTask unless its uri equals lastBadHtml;
				// a match shows the info dialog at once with the title only.
				if (pending.type.isLiveStream()) {
					if (isNewHtml(pending.uri)) {
						pendingItem = pending;
						MetadataListener listener = new MetadataListener() {
							@Override
							public void onTaskCompleted(String html, DownloadResult result) {
								lastBadHtml = html;
								postTrackInfo(pending, result);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						String urlString = pending.uri;
						task.execute(urlString);
					} else {
						postTrackInfo(pending, DownloadResult.empty());
					}
				} else {
					pendingItem = pending;
					MetadataListener listener = new MetadataListener() {
						@Override
						public void onTaskCompleted(String html, DownloadResult result) {
							lastBadHtml = html;
							postTrackInfo(pending, result);
						}
					};
					// Asset tracks are read from a file descriptor in the app's assets, other
					// tracks by uri through MetadataTask.
					if (pending.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String uri = pending.uri;
							String folder = playlist.folder;
							// A non-empty playlist folder is put in front of the uri; for example
							// folder "podcasts" and uri "ep1.mp3" give "podcasts/ep1.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor afd = assets.openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_LOADING_INFO);
										Toast.makeText(Podcast28135.this, R.string.error_cannot_download_file,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						MetadataTask task = new MetadataTask(listener);
						pendingTask = task;
						String uri = pending.uri;
						task.execute(uri);
					}
				}
			} else {
				// With no pendingItem (for example, after the loading dialog was restored without
				// one) the dialog is just removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_LOADING_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is shown only when the service plays this playlist and a current
		// index exists, the same test the item's handler uses.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playingThisPlaylist && index != -1) {
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. A manager status of EXPANDED leads to a new expansion,
		// and SAVED to a load with a 24-hour limit (86,400,000 ms); any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast28135_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is recreated for a configuration change; onPause resets it.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys must match those read in onCreate, including the spelling "LastBad7Html". The
		// scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored offset is written.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position and playback state even when the process is killed
		// after the pause.
		saveScrollAndState();
		retainingConfiguration = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action with player type 2 only binds here; onServiceConnected decides
			// which playlist the service keeps.
			Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (cacheBound) {
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.ensureLoaded(FILENAME_CACHE);
			}
		} else if (!cacheStarted) {
			cacheStarted = true;
			Intent iService = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(iService);
			// BIND_IMPORTANT raises the cache service's priority to that of this activity while
			// bound.
			bindService(iService, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter intfil = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			intfil.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intfil);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intfil = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			intfil.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intfil);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intfil = new IntentFilter("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR");
			intfil.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intfil);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intfil = new IntentFilter("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intfil.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28135.PlaylistManager.broadcast.ERROR");
			intfil.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intfil);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast28135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// The audio connection is released if the bind finished or was requested, and both flags
		// are reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setAudioCacheApi(null);
		}
		// The cache save is requested while cacheService still holds the service, before the
		// unbind below clears it.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so that later lookups find the views again and nothing is
		// kept after the stop.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {}
}
