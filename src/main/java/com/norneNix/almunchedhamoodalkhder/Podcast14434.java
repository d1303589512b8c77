/*
 * Shows one podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. The playlist comes either straight from
 * string-array resources or from a playlist manager service, which loads, expands and saves it and
 * answers with local broadcasts. A per-episode context menu is built from cache status and
 * playback state, and onContextItemSelected acts on its group ids. onStart binds both services and
 * registers four receivers; onStop saves the playlist, cancels the cache refresh, unbinds and
 * unregisters them, and the service connections, receivers and CacheRefreshTask all share the
 * playlist, audioService and audioCacheService fields. Subclasses change the podcast by overriding
 * the protected getters (name, title, track arrays, episode and manager classes).
 */
package com.norneNix.almunchedhamoodalkhder;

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
 * The list screen also serves as the click listener for the transport buttons and as
 * EpisodeAdapter's item-click listener and context-menu builder, so the adapter is constructed
 * with this passed three times.
 */
public class Podcast14434 extends AndromoActivity implements View.OnClickListener,
											   EpisodeAdapter.ItemClickListener,
											   EpisodeAdapter.ContextMenuCreator {

	/**
	 * While false, onCreateContextMenu leaves out both the Download-and-play (group 11) and
	 * Download (group 12) entries for downloadable tracks.
	 */
	private static boolean showDownloadOptions;

	// parent activity
	private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

	/**
	 * Created in onCreate; saveListPosition and restoreListPosition use it to store and restore
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Assigned in onCreate and then dereferenced without a null check by the service connections,
	 * playTrack, the receivers and onStop, so it must exist before any of them run.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The four receivers are created and registered in onStart only while null and are
	 * unregistered and nulled in onStop, which keeps each registered at most once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the most recently started refresh; onStop cancels that one and clears the field.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog, updateTrackInfoLabels and
	 * onSaveInstanceState read the section views and the scroll view from it.
	 */
	private View trackInfoView;
	/**
	 * Looked up lazily by setTrackTitle; playTrack and onStop null it so the next call finds the
	 * view again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeCurrentText; blinkTimer toggles its visibility.
	 */
	private TextView timeCurrentView;

	/**
	 * Ringtone request kept across permission dialogs and the settings screen: 1 ringtone, 2
	 * notification, 3 alarm; -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index belonging to pendingRequestCode; reset to -1 together with it on cancel, denial
	 * or completion.
	 */
	private int pendingItemIndex = -1;
	/**
	 * The playlist on screen; replaced by the resource-built list in onCreate or by the manager's
	 * LOADED and EXPANDED broadcasts, and may be swapped for the service's own instance on
	 * connect.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * True when the track resources say the list must go through the playlist manager; it decides
	 * whether onStop saves and onRestart reloads, and is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshEpisodeList starts track 0 once both service and
	 * playlist exist, then clear it; onCreate sets it false.
	 */
	private boolean playOnStart;

	/** Track index passed in the launching intent to be played once the audio service is bound */
	private int autoPlayTrack = -1;
	/**
	 * When false, onCreateOptionsMenu removes the Share item from the menu.
	 */
	private boolean shareVisible = false;
	private int toolbarColor;

	/**
	 * Context-menu groups 1, 2 and 3 act only while their matching flag is true; all three start
	 * false.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;

	// preferences
	private boolean shareEnabled = false;

	// actionbar buttons
	private MenuItem refreshItem;

	/**
	 * Remembers that the refresh action view should be expanded as soon as refreshItem exists;
	 * onCreateOptionsMenu applies it and it is kept in saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the Refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;

	/**
	 * URL that isNewHtml compares against; a live stream whose uri equals it opens the info dialog
	 * without fetching. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 should be on screen; cleared by its OK button or cancel, saved across
	 * recreation and used to choose a 0 max age when reloading.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched for dialog 3; parcelled on save so onCreate knows a
	 * fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	PendingTask pendingTask;

	/**
	 * Vertical scroll of dialog 2's scroll view, captured on save and re-applied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
				trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it survives
	 * recreation.
	 */
	private String statusText;
	/**
	 * One Toast reused by setRepeatMode, so quick presses replace the shown text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	private int pendingFlagsX = -536870913;
	private int pendingFlagsY = -536870913;

	/**
	 * Set only once the connection reports in, whereas audioServiceRequested is set when
	 * bindService is called; checking both stops onStart and playTrack from binding twice and lets
	 * onStop unbind either way.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceRequested = false;

	private AudioService audioService;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheSnapshot;

	/**
	 * -1 means not resolved yet; onCreate fills it from ActivityHelper, and it is passed when
	 * getting the app name for share text.
	 */
	int themeColor = -1;

	private boolean blinkOn = false;
	/**
	 * Bound to the thread that constructs the activity; used to run dialog work posted from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * On connect, a service that already holds the same playlist keeps it and this screen adopts
	 * that instance, so the list and the player share one current index and playback state; an
	 * empty service is given this screen's playlist instead. Nothing happens to the playlist if
	 * ours is still null.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object itself, so this cast only works
			// for a service in the same process.
			ServiceBinder binder = (ServiceBinder) service;
			audioService =
					(AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			hasPlayerControls();
			// initialize the player
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean somethingInService =
						(servicePlaylist != null && servicePlaylist.size() != 0);
				if (somethingInService) {
					// If the service holds a different playlist it is left alone, and playback of
					// that other list continues.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Player type 2 is the same value this screen puts in every PLAY and START
						// intent.
						audioService.playerType = 2;
						audioService.setActive(isCacheEnabled());
						isCacheEnabled();
						// force update in episode adapter
						EpisodeAdapter adapter =
								(EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no items, so it receives this screen's list without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheEnabled());
				}
				isCacheEnabled();
				startCacheRefresh();
				// An AutoPlayTrack from the launching intent wins over playOnStart; both are
				// cleared so a later reconnect does not start the track again. Example:
				// AutoPlayTrack 3 plays index 3 once and autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnStart = false;
				} else if (playOnStart) {
					playTrack(0);
					playOnStart = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show Go to current track now that the
			// service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at its shared file and this podcast's own file, the
	 * player is marked active if it plays this list, and the adapter is given the cache so rows
	 * can show download state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService =
					(AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Same pair of calls as in onStart when already bound; for this class the second name
			// is "Podcast14434_cache.dat".
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.ensureLoaded(getPodcastName() + "_cache.dat");
			isCacheEnabled();
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// force update in episode adapter
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCacheApi(audioCacheService);
			}
			// CacheRefreshTask needs both the playlist and the cache service, so a refresh is
			// started now that the cache is available.
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the cache from the adapter so rows stop reading an unbound service.
			cacheBound = false;
			cacheSnapshot = null;
			isCacheEnabled();
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCacheApi(null);
			}
		}
	};

	/**
	 * Each tick shows the time label if blinkOn is true and hides it otherwise, then flips the
	 * flag; starting from false, ticks go hidden, shown, hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and time label, and posts itself again every
	 * 1000 ms while the player is playing, so it stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when there is no position, and the label then reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};

	/**
	 * What differs from podcast to podcast: the list screens that extend this one (Podcast14430,
	 * 14431, 14433, 14435, 14436, 14438, 14439, 21658 and 28871) override these.
	 */
	protected String getPodcastName() {
		// names the playlist file, the cache file and the playlist id
		return "Podcast14434";
	}

	/**
	 * Used both for the toolbar title and as the analytics activity title.
	 */
	protected int getTitleId() {
		return R.string.Podcast14434_activity_title;
	}

	/** Track files, titles, descriptions and types, in that order. */
	protected int[] getTrackArrayIds() {
		// Callers index this array by position: [0] files, [1] titles, [2] descriptions, [3]
		// types, so the order must not change.
		return new int[] {R.array.Podcast14434_track_files,
						  R.array.Podcast14434_track_titles,
						  R.array.Podcast14434_track_descriptions,
						  R.array.Podcast14434_track_types};
	}

	protected Class<?> getEpisodeClass() {
		return Podcast14434_Episode.class;
	}

	protected Class<?> getPlaylistManagerClass() {
		return Podcast14434_PlaylistManager.class;
	}

	/** The manager's action and broadcast names start with this. */
	protected String getPlaylistManagerPrefix() {
		// Suffixes such as "action.LOAD" and "broadcast.PLAYLIST_LOADED" are appended to this
		// prefix to form intent actions.
		return Podcast14434_PlaylistManager.getPackagePrefix();
	}

	/**
	 * Status of the manager's last operation; onCreate, onStop and onRestart read it to avoid
	 * starting a load or save on top of one in progress.
	 */
	protected PlaylistStatus readPlaylistStatus() {
		return Podcast14434_PlaylistManager.readStatus(this);
	}

	/**
	 * Read after a LOADED or EXPANDED broadcast to pick up the manager's result.
	 */
	protected Playlist getCurrentPlaylist() {
		return Podcast14434_PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * Hands a playlist to the manager and the episode screen through shared static state; call it
	 * before sending SAVE or EXPAND or before opening an episode.
	 */
	protected void setCurrentPlaylist(Playlist playlist) {
		Podcast14434_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * True when the manager's status matches either argument.
	 */
	private boolean isPlaylistStatus(PlaylistStatus status, PlaylistStatus orStatus) {
		PlaylistStatus current = readPlaylistStatus();
		return current == status || current == orStatus;
	}

	/**
	 * Fills in this podcast's manager prefix and a load intent for "Podcast14434_playlist.json".
	 */
	static PendingIntent createPlayPendingIntent(Context context,
												 Playlist playlist,
												 int trackIndex,
												 String itemTitle,
												 int requestCode) {
		return createPlayPendingIntent(context, playlist, trackIndex, itemTitle, requestCode,
										Podcast14434_PlaylistManager.getPackagePrefix(),
										Podcast14434_PlaylistManager.createLoadIntent(context, "Podcast14434_playlist.json"));
	}

	/**
	 * The play PendingIntent of a list screen, given its manager's prefix and load intent: each
	 * list screen's factory passes its own.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
												 Playlist playlist,
												 int trackIndex,
												 String itemTitle,
												 int requestCode,
												 String managerPrefix,
												 Intent loadIntent) {
		// With flag 0 an existing PendingIntent with the same request code and an equal intent is
		// reused, extras included, so callers pass a fresh RequestCodes.next() value for each
		// distinct play request.
		return PendingIntent.getService(context,
										requestCode,
										createPlayIntent(context, playlist, trackIndex, itemTitle, managerPrefix, loadIntent),
										0);
	}

	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id for a
	 * lookup in the saved file, the manager prefix, an optional title, and a nested PendingIntent
	 * that asks the manager to load the list.
	 */
	static Intent createPlayIntent(Context context,
								   Playlist playlist,
								   int trackIndex,
								   String itemTitle,
								   String managerPrefix,
								   Intent loadIntent) {
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
								   null,
								   context,
								   AudioService.class);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX",
						trackIndex);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE",
						2);
		// give it the id to look up in the saved file instead of the playlist
		if (playlist != null) {
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_ID",
							playlist.id);
		}
		// pass it the package prefix for getting back to the playlist manager
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_MANAGER_PREFIX",
						managerPrefix);
		if (itemTitle != null && !itemTitle.isEmpty()) {
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TITLE",
							itemTitle);
		}
		// A fresh request code keeps this nested PendingIntent from being merged with an earlier
		// one that has different extras.
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context,
												 RequestCodes.next(),
												 loadIntent,
												 0));
		return intent;
	}

	/**
	 * Share text: title, then artist, album and a formatted date in parentheses, then the uri,
	 * wrapped in the listening_to string. Example: title "Ep 1", artist "A", no album or year
	 * gives listening_to("Ep 1 (A) uri"); with no title only the uri is used, and a null item
	 * gives listening_to("").
	 */
	private String buildTrackLabel(AudioItem item) {
		String subjectLine = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					// The parenthesis is added only when at least one of artist, album or year is
					// non-empty, and the parts are joined with ", " in that order.
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
										   releaseDate.getTime(),
										   DateUtils.FORMAT_SHOW_DATE
										|  DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
											releaseDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE
										 |  DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date releaseDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(this,
									   releaseDate.getTime(),
									   DateUtils.FORMAT_SHOW_DATE
									|  DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// The title is non-empty here, so this always gives title, a space, then the uri.
				subjectLine = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uriString = item.uri;
				if (uriString != null && uriString.length() > 0) {
					subjectLine = item.uri;
				}
			}
		}
		// Even an empty subject still yields the listening_to template text.
		return getString(R.string.listening_to, subjectLine);
	}

	/**
	 * Stores the request, then sets the ringtone directly if external-storage write permission is
	 * held. Otherwise it shows a rationale dialog or asks for the permission at once, and
	 * onRequestPermissionsResult finishes the job using the same request code.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = trackIndex;
		int writePermissionCheck =
				android.support.v4.content.ContextCompat.checkSelfPermission(this,
						   "android.permission.WRITE_EXTERNAL_STORAGE");
		if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShow =
					ActivityCompat
					   .shouldShowRequestPermissionRationale(this,
							   				                 "android.permission.WRITE_EXTERNAL_STORAGE");
			if (shouldShow) {
				// showChoiceDialog gives one listener to both buttons, so the switch below tells
				// them apart by the button constant.
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface
							.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int choice) {
						switch(choice) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code 1, 2 or 3 doubles as the permission request code,
							// which is how onRequestPermissionsResult picks the ringtone type.
							ActivityCompat
								.requestPermissions(Podcast14434.this,
										new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
				});
				return;
			}
			// No rationale needed, so the system permission prompt is shown directly.
			ActivityCompat
				.requestPermissions(this,
					new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// Maps the request code to a RingtoneManager type; other codes do nothing but still clear
		// the pending values.
		switch (requestCode) {
		case 1:
			setRingtone(trackIndex,
					    RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackIndex,
					RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the manager to load this podcast's saved playlist file, passing maxAgeMillis to it;
	 * onCreate uses 86400000 ms (24 hours) or 0, and the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent =
				new Intent(getPlaylistManagerPrefix() + "action.LOAD",
						   null,
						   this,
						   getPlaylistManagerClass());
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME",
							    getPodcastName() + "_playlist.json");
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Clears the pending fetch at once so onSaveInstanceState stops saving it, then does the
	 * dialog work on the handler's thread: remove progress dialog 3, fill the fields, reset scroll
	 * and show dialog 2.
	 */
	void openTrackInfo(final AudioItem startItem, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast14434.this.removeDialog(3);
					fillTrackInfo(startItem, result);
					trackInfoScrollY = 0;
					Podcast14434.this.showingTrackInfo = true;
					Podcast14434.this.showDialog(2);
					isNewHtml(startItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * private preferences, and shows message only if it is non-empty; the options-menu choices
	 * pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The preferences file name must match wherever REPEAT_MODE is read back.
		SharedPreferences prefs =
				this.getSharedPreferences("com.norneNix.almunchedhamoodalkhder.SoundBoardActivity",
										  Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A null result or DownloadResult.empty() gives just the title and description. Artist, album
	 * and year are always cleared, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		// DownloadResult.empty() is compared by reference, so only that shared instance counts as
		// no result.
		if (result != null && result != DownloadResult.empty()) {
			String eol = System.getProperty("line.separator");
			// A song title from the stream follows the episode title after a blank line; example:
			// "Ep 4", two line separators, then "Live set".
			trackInfoTitle = (result.getSongTitle().length() > 0)
								? item.title + eol + eol + result.getSongTitle()
								: item.title;
			// A non-zero status chooses the online string; four more lines follow with listener
			// counts and bitrate, joined by the platform line separator.
			shoutcast = getString(result.status != 0
								  ? R.string.metadata_status_online
								  : R.string.metadata_status_offline)
						+ eol
						+ getString(R.string.metadata_current_listeners,
									result.currentListeners,
									result.uniqueListeners)
						+ eol
						+ getString(R.string.metadata_peak_listeners,
									result.peakListeners)
						+ eol
						+ getString(R.string.metadata_max_listeners,
									result.maxListeners)
						+ eol
						+ getString(R.string.metadata_bitrate,
									result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share okOnClickListener, which must switch on the button value;
	 * onCancelListener covers back and taps outside the dialog.
	 */
	private void showChoiceDialog(String question,
								  DialogInterface.OnClickListener okOnClickListener,
								  DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		Dialog dialog =
				builder.setMessage(question)
					   .setPositiveButton(android.R.string.ok, okOnClickListener)
					   .setNegativeButton(android.R.string.cancel, okOnClickListener)
					   .setOnCancelListener(onCancelListener)
					   .create();
		dialog.show();
	}

	private static boolean hasPlayerControls() {
		return false;
	}

	/**
	 * False when the given cache service is null (unbound) or the name is null or empty. Otherwise
	 * the file path from that service is checked on disk; the refresh task passes the one it took.
	 */
	private boolean isCachedFileAvailable(AudioCacheService cacheService, String filename) {
		// Checked in this order: a null service or an empty name gives false before any file
		// access, then the file path from the service is tested with File.exists().
		return cacheService != null
			   && filename != null
			   && filename.length() > 0
			   && new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * True for any non-null URL other than lastBadHtml; a null URL gives false.
	 */
	private boolean isNewHtml(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(this.lastBadHtml);
	}

	/**
	 * Stores the request, then asks whether to open the system write-settings screen. The screen
	 * is started for result code 50, and onActivityResult resumes the ringtone request if the
	 * permission was granted there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = trackIndex;
		DialogInterface.OnClickListener onClickListener =
		new DialogInterface
		   .OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
								int choice) {
				switch(choice) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent =
							new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI makes the settings screen open on this app's own toggle.
						intent.setData(Uri.parse("package:com.norneNix.almunchedhamoodalkhder"));
						// 50 identifies this request in onActivityResult()
						startActivityForResult(intent,
											   50);
					}
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		// Back or an outside tap drops the pending request just like Cancel does.
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request),
						 onClickListener,
						 onCancelListener);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while trying to keep the same
	 * track current. If the service has no playlist, the new one is set directly; if it holds a
	 * different playlist, nothing changes.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		AudioService localService = audioService;
		if (localService != null && newPlaylist != null) {
			Playlist servicePlaylist = localService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Remapping is needed only when the service holds a separate object for the same
				// playlist; when it holds this screen's own instance the index is already shared.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// replacing the same playlist with
					// a version with slightly different items
					// -- try to keep the same track playing
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					// When the item lookup fails the uri is tried; if both fail or there is no
					// current item, the index stays -1 and the new list's current index is left
					// unchanged.
					if (!newPlaylist.isValidIndex(newTrackIndex)
						|| !AudioItem.isSameTrack(newPlaylist.getItem(newTrackIndex),
												localService.getCurrentItem())) {
						AudioItem audioItem = localService.getCurrentItem();
						if (audioItem != null) {
							newTrackIndex = newPlaylist.indexOf(audioItem);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// Copying the service state lets the list rows show Playing, Paused and similar on
				// the new instance.
				newPlaylist.playbackState = localService.getState();
			}
			localService.setPlaylist(newPlaylist);
			localService.playerType = 2;
		}
	}

	/**
	 * The text is stored first, so it survives recreation even when the view is not found.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	/**
	 * Nothing plays unless the adapter has an item at that index and the service is bound.
	 * Otherwise the playlist is handed over, a PLAY intent is sent with the index, and a saved
	 * cache position of 0 or more is added as SEEK_TO.
	 */
	private void playTrack(int playlistIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}
		// The track is looked up through the adapter rather than the playlist.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(playlistIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(),
										   null,
										   this,
										   audioService.getClass());
			playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX",
								playlistIndex);
			// getProgress below 0 means no saved position, and the track then starts from its
			// beginning.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO",
										progress);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// Binding with the same intent makes sure the connection callback arrives if the
			// service was not bound yet.
			if (!audioServiceBound) {
				audioServiceRequested = true;
				bindService(playIntent,
							audioConnection,
							Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for the ringtone type a phone radio. Each failure shows its own toast, and on
	 * success SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Devices reporting no phone type can still set notification and alarm
						// sounds, but not a ringtone.
						if (hasPhoneService()
							|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent =
									new Intent(this,
											   SetRingtoneService.class);
							serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_ITEM",
												   item);
							serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_FOLDER",
												   playlist.folder);
							serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_TYPE",
												   ringtoneType);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
											     getRingtoneLabel(ringtoneType)),
									   Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
						   getRingtoneLabel(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCacheEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int descriptionId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			descriptionId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			descriptionId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			descriptionId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(descriptionId);
	}

	private static boolean autoPlaysOnLoad() {
		return false;
	}

	private static String getEventName() {
		// Evaluates to "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Stores a template playlist (id "<podcast name>/podcast_playlist_5", manual source, current
	 * shuffle order, repeat off, episode class) in the manager, then sends EXPAND with the four
	 * track resource ids and the file name. The manager answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent playlistIntent =
			new Intent(getPlaylistManagerPrefix() + "action.EXPAND",
					   null,
					   getApplicationContext(),
					   getPlaylistManagerClass());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = getPodcastName() + "/podcast_playlist_5";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = getEpisodeClass().getName();
		// The template is stored before the EXPAND intent is sent.
		setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID",
								getTrackArrayIds()[0]);
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID",
								getTrackArrayIds()[1]);
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								getTrackArrayIds()[2]);
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								getTrackArrayIds()[3]);
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME",
								getPodcastName() + "_playlist.json");
		// save playlist after expanding
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								true);
		// SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why the EXPANDED
		// handler does not call savePlaylist.
		startService(playlistIntent);
		// The refresh action view stays expanded until EXPANDED or an ERROR_EXPANDING status hides
		// it.
		showRefreshAction();
	}

	/**
	 * The adapter is created on first use and updated afterwards, then the saved scroll position
	 * is restored. A pending auto-play runs only with a bound service, and only if the player is
	 * stopped or paused on another playlist, so a track that is playing or paused on this list is
	 * never cut off.
	 */
	private void refreshEpisodeList() {
		if (recyclerView == null) {
			return;
		}
		// The new adapter may get a null cache here; the cache connection supplies it later.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeAdapter(this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast14434));
		} else {
			EpisodeAdapter adapter = ((EpisodeAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setAudioCacheApi(audioCacheService);
				}
			}
		}
		// Runs on every refresh, so each reload scrolls back to the saved row.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service is paused on this same list, so nothing starts, but
				// autoPlayTrack is still reset to -1.
				if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no AutoPlayTrack and playOnStart false, this returns before playOnStart is
				// touched.
				if (!playOnStart) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused()
					&& !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			playOnStart = false;
		}
	}

	/**
	 * Sources are tried in order: the playlist's order, then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads listIndex from this activity's private preferences, 0 when absent, and scrolls the
	 * list there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current track
	 * when there is one.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and 0 is stored
			// instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
			   && playlist != null
			   && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * On API 23 and later the system write-settings grant is checked; earlier versions count as
	 * writable.
	 */
	private boolean canWriteSettings() {
		boolean settingsIsWriteable;
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.M) {
			settingsIsWriteable = Settings.System.canWrite(this);
		} else {
			settingsIsWriteable = true;
		}
		return settingsIsWriteable;
	}

	/**
	 * A new task is created for each call; AsyncTask.execute runs tasks one after another on a
	 * single background thread on current platform versions.
	 */
	private void startCacheRefresh() {
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
	 * one.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
		    if (telephonyManager.getPhoneType()
		        == TelephonyManager.PHONE_TYPE_NONE) {
		        hasPhone = false;
		    } else {
		    	hasPhone = true;
		    }
		} else {
			hasPhone = true;
		}
		return hasPhone;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * so onCreateOptionsMenu can apply it.
	 */
	void showRefreshAction() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// show it once the menu item exists
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Blanks the track info fields and their scroll offset, so nothing of an earlier track shows
	 * in dialog 2.
	 */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Puts the track info fields into dialog 2's view once it is built. onPrepareDialog hides the
	 * empty sections when the dialog shows.
	 */
	void updateTrackInfoLabels() {
		if (trackInfoView == null)
			return;
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		// ids and texts are paired by position, so the two arrays must stay in the same order.
		for (int i = 0; i < ids.length; i++)
			((TextView) trackInfoView.findViewById(ids[i])).setText(texts[i]);
	}

	/**
	 * Also clears progressWhenReady, so a later menu rebuild does not expand the view again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The manager reads the playlist through setCurrentPlaylist and writes "<podcast
	 * name>_playlist.json"; it answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent playlistIntent =
				new Intent(getPlaylistManagerPrefix() + "action.SAVE",
						   null,
						   this,
						   getPlaylistManagerClass());
		playlistIntent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME",
								getPodcastName() + "_playlist.json");
		setCurrentPlaylist(this.playlist);
		startService(playlistIntent);
	}

	/**
	 * Negative indexes are ignored. The episode screen gets TRACK_INDEX, and the playlist is
	 * handed over through the manager's shared static state.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, getEpisodeClass());
		// CLEAR_TOP reuses an episode screen already in the task instead of stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		setCurrentPlaylist(playlist);
		// The episode screen opens through AdLoader.showInterstitial, which receives an
		// ActivityStarter for the intent.
		AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
	}

	/**
	 * Group ids identify the action and the item id carries the track index: 4 share, 11 download
	 * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
	 * 19 delete. Every entry except Share needs the cache service to be bound.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem clickedItem = playlist.getItem(trackIndex);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// check if this item can be downloaded
				boolean downloadable = false;
				// Downloadable means a remote, downloadable item that the cache does not hold yet.
				if (clickedItem != null
					&& clickedItem.isDownloadable()
					&& !clickedItem.isLocal()
					&& !audioCacheService.isDownloaded(clickedItem.uri)) {
					downloadable = true;
				}
				// Downloadable tracks are judged from live service state; the other branch uses
				// the playlist's stored playbackState.
				if (downloadable) {
					// hide or show download options
					if (showDownloadOptions) {
						String trackUriString = clickedItem.uri;
						boolean show_download = false;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status =
								audioCacheService.getStatus(trackUriString);
							// Download is offered unless the track is already queued, downloading,
							// downloaded or playing; Download and play is also left out while it
							// streams.
							if (status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING) {
								show_download = true;
							}
						}
						if (show_download) {
							if (audioCacheService.getStatus(clickedItem.uri)
								  != CacheItem.CacheStatus.STREAMING) {
								menu.add(11,
										 trackIndex,
										 0,
										 R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									 trackIndex,
									 0,
									 R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only while the cache reports DOWNLOADING for this uri.
					String trackUriString = clickedItem.uri;
					boolean show_cancel_download = false;
					if (audioCacheService != null
						&& audioCacheService.getStatus(trackUriString) == CacheItem.CacheStatus.DOWNLOADING) {
						show_cancel_download = true;
					}
					if (show_cancel_download) {
						menu.add(13,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing.
					boolean show_stream = false;
					String streamingItemUriString = clickedItem.uri;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status =
								audioCacheService.getStatus(streamingItemUriString);
						if (status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING) {
							show_stream = true;
						}
					}
					if (show_stream) {
						menu.add(14,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_stream);
					}
					// tracks can be paused, stopped, and rewound if
					// 1. there is an audio player
					// 2. the player's playlist matches this playlist
					// 3. this track is the current track
					boolean playingThisEpisode =
							(audioService != null
							 && playlist.isSamePlaylist(audioService.getPlaylist())
							 && playlist.isCurrentIndex(trackIndex));
					// Pause appears only while the service is actually playing this track.
					if (playingThisEpisode && audioService.isPlaying()) {
						// show Pause in context menu
						menu.add(16,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_pause);
					}
					// Stop covers both playing and paused, and Rewind inside it needs a position
					// above 0; for any other track Rewind appears only if the cache holds progress
					// above 0.
					if (playingThisEpisode
						&& (audioService.isPlaying() || audioService.isPaused())) {
						// show Stop in context menu
						menu.add(17,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_stop);
						if (audioService != null
							&& audioService.getPosition() > 0) {
							// show Rewind in context menu
							menu.add(18,
									 trackIndex,
									 0,
									 R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(clickedItem.uri) > 0) {
						// show Rewind in context menu
						menu.add(18,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_rewind);
					}
				} else {
					// tracks can be paused, stopped, and rewound if
					// 1. there is an audio player
					// 2. the player's playlist matches this playlist
					// 3. this track is the current track
					boolean playingThisEpisode =
							(audioService != null
							 && playlist.isSamePlaylist(audioService.getPlaylist())
							 && playlist.isCurrentIndex(trackIndex));
					// The playlist's own playbackState is used here, not the service, so Play is
					// offered unless this track is the current one and marked Playing.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!playingThisEpisode || state != AudioService.PlaybackState.Playing) {
						// show Play in context menu
						menu.add(15,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_play);
					}

					// Pause shows for Playing or Preparing, Stop for any state except Stopped, and
					// Rewind when the service position is above 0.
					if (playingThisEpisode) {
						if (state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Preparing) {
							// show Pause in context menu
							menu.add(16,
									 trackIndex,
									 0,
									 R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							// show Stop in context menu
							menu.add(17,
									 trackIndex,
									 0,
									 R.string.audio_context_menu_stop);
						}
						if (audioService != null
							&& audioService.getPosition() > 0) {
							// show Rewind in context menu
							menu.add(18,
									 trackIndex,
									 0,
									 R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(clickedItem.uri) > 0) {
						// show Rewind in context menu
						menu.add(18,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_rewind);
					}
					// Delete is reached only in this branch, because downloadable excludes items
					// that are already downloaded.
					if (clickedItem != null
						&& audioCacheService.isDownloaded(clickedItem.uri)) {
						// show Delete in context menu
						menu.add(19,
								 trackIndex,
								 0,
								 R.string.audio_context_menu_delete);
					}
				}
			}
			// Share does not depend on the cache service or on playback state.
			if (shareEnabled) {
				menu.add(4,
						 trackIndex,
						 0,
						 R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(getTitleId());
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
		// Parent navigation class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked through the shared static ParentChecker with the "material" key.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission; every result is still passed on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write-settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The request resumes only when both a code and an index were stored; if the
				// permission is still missing, both are cleared.
				if (pendingRequestCode != -1
					&& pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode,
											  pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons: Play hands the playlist to the service and plays the current index, 0
	 * without a playlist. Previous and next go to the service only when it holds this playlist;
	 * otherwise they move this list's cursor and redraw. Shuffle and repeat change the playlist,
	 * and repeat also changes the service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(),
											   null,
											   this,
											   audioService.getClass());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// The service is sent PREVIOUS only when it holds this playlist, so another
				// podcast's playback is never moved.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
											null,
											this,
											audioService.getClass()));
				} else if (playlist != null) {
					// Only the local cursor moves and the list is redrawn; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
											null,
											this,
											audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE on the playlist only, and each
				// way shows a short toast.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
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
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									  getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									  getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
									  getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index set in onCreateContextMenu, and -1 goes to super.
	 * Handled groups return true and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts
				// the metadata fetch.
				case 6:
					if (playlist != null) {
						AudioItem thisItem = playlist.getItem(trackIndex);
						if (thisItem != null) {
							pendingItem = thisItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Ringtone groups use the direct path when settings are writable, and
					// otherwise ask for the write-settings grant first.
					if (ringtonePermissionPending) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationPermissionPending) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmPermissionPending) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// The share text comes from buildTrackLabel, with the app-name
								// text if it is empty.
								String subjectLine = buildTrackLabel(audioItem);
								if (subjectLine.length() == 0) {
									subjectLine = getString(R.string.listening_to,
															ActivityHelper.getAppName(this, themeColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT,
													subjectLine);
							} else {
								Toast.makeText(this,
											   R.string.error_could_not_get_selected_item,
											   Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
										   R.string.error_no_playlist,
										   Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
							// A fresh request code gives the autoplay PendingIntent its own extras
							// instead of reusing an earlier one's.
							int downloadRequestCode = RequestCodes.next();
							PendingIntent nowPlayingIntent =
									createPlayPendingIntent(this,
															playlist,
															trackIndex,
															audioItem.title,
															downloadRequestCode);
							if (nowPlayingIntent != null) {
								// With a bound cache the download starts directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
								// starts the cache service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri,
															   false,
															   true,
															   nowPlayingIntent);
								} else {
									Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
															   null,
															   getApplicationContext(),
															   AudioCacheService.class);
									intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI",
													audioItem.uri);
									intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
									intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT",
													nowPlayingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
											   R.string.error_unable_to_start_audio_service,
											   Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
							// Plain download: if the cache is not bound, a DOWNLOAD intent with
							// AUTOPLAY false is sent.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
														   null,
														   getApplicationContext(),
														   AudioCacheService.class);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI",
												audioItem.uri);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(audioItem.uri,
														   false);
							}
						}
					}
					break;
				case 13:
					// Cancel works only with a bound cache service; otherwise nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Stream and Play both go through playTrack, which streams or plays from the cache
				// as the service chooses.
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and Stop act only when the service holds this playlist and the track
					// is its current one.
					if (audioService != null && playlist != null) {
						boolean playingThisItem =
								(playlist.isSamePlaylist(audioService.getPlaylist())
								 && playlist.isCurrentIndex(trackIndex));
						if (playingThisItem) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(),
													   null,
													   this,
													   audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean playingThisEpisode =
								(playlist.isSamePlaylist(audioService.getPlaylist())
								 && playlist.isCurrentIndex(trackIndex));
						if (playingThisEpisode) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(),
													   null,
													   this,
													   audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Rewind on the current track seeks the player to 0 and clears the cache
					// position. On another track only the cache position is cleared, and a bound
					// cache is needed for that.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							// update audio cache playback position
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex),
															   0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							// update audio cache playback position
							audioCacheService.setProgress(playlist.getUri(trackIndex),
														   0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Delete goes to the bound cache directly, or as a DELETE intent that
							// starts the cache service.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE",
														   null,
														   getApplicationContext(),
														   AudioCacheService.class);
								intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI",
												audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFromCache(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores dialog and menu state, reads AutoPlayTrack, and then gets a
	 * playlist. It asks the manager to load the file, builds the list from resources, or, while
	 * the manager is still busy, waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager is stored here because onStart registers the receivers on
		// it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleId());

		// The list layout has fixed-size items and a vertical LinearLayoutManager that
		// list-position saving relies on.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.themeColor == -1) {
			this.themeColor = ActivityHelper.getThemeColor(this);
		}

		boolean restoringTrackInfo;
		// Restores every key written by onSaveInstanceState; the names must match on both sides.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a metadata fetch was cut off by recreation, which
			// counts as restoring track info.
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored status line is put back in the track title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; otherwise the track plays once the service and playlist are
			// both ready.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.playOnStart = false;
		// Skipped while the manager is already loading or expanding, since its broadcast will
		// bring the result.
		if (!isPlaylistStatus(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING)) {
			this.playlistExpandable = Playlist.isExpandable(this,
															getTrackArrayIds()[3],
															getTrackArrayIds()[0]);
			if (this.playlistExpandable) {
				// loads playlist from file
				needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed when the track-info dialog is showing or
				// being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				// create playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id as the template in expandPlaylist, so both ways of building describe one
				// playlist.
				expander.id = getPodcastName() + "/podcast_playlist_5";
				Playlist.PlaylistExpander resourceExpander =
					expander.addTracks(this,
									   getTrackArrayIds()[0],
									   getTrackArrayIds()[1],
									   getTrackArrayIds()[2],
									   getTrackArrayIds()[3]);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.playbackOrder = this.getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = getEpisodeClass().getName();
				// Built at once from the four resource arrays, so no manager round trip is needed.
				this.playlist = resourceExpander.build();
				refreshEpisodeList();
			}
		} else {
			// On a fresh start during a busy load, expandability is worked out again; after
			// recreation the saved value is kept.
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable =
						Playlist.isExpandable(this,
											  getTrackArrayIds()[3],
											  getTrackArrayIds()[0]);
			}
			// Keeps the refresh spinner visible if the manager is still expanding.
			if (readPlaylistStatus() == PlaylistStatus.EXPANDING) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys control music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display =
			((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView; dialog 3 is an indeterminate
	 * progress dialog shown while metadata is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// OK and cancel both clear showingTrackInfo, so a later save no longer restores the
		// dialog.
		case 2:
			this.trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			   .setTitle(R.string.track_info_dialog_title)
			   .setView(this.trackInfoView)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int button) {
					   showingTrackInfo = false;
				   }
			   })
			   .setOnCancelListener(new DialogInterface.OnCancelListener() {
				   @Override
				   public void onCancel(DialogInterface dialog) {
					   showingTrackInfo = false;
				   }
			   })
			   .create();
			break;
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so it is built again from
				// scratch next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the toolbar with an icon when shareVisible and removed otherwise. Refresh
	 * is kept only when needRefresh, and a deferred spinner request is applied once refreshItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Returns whatever the three-argument super variant decides.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the item and service references before the super call.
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
	 * Handled items set success; unhandled ones, and the two shuffle items that set false, fall
	 * through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				{
					boolean found = false;
					if (playlist != null && audioService != null) {
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						int trackIndex = playlist.getCurrentIndex();
						// The current track opens only when the service holds this playlist and an
						// index is set; otherwise a no_current_track toast is shown.
						if (playingThisPlaylist && trackIndex != -1) {
							intent = new Intent(this, getEpisodeClass());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", trackIndex);
							setCurrentPlaylist(playlist);
							startActivity(intent);
							found = true;
						}
					}
					if (!found) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so the reload scrolls back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// The three repeat choices need a playlist and pass no message, so no toast is shown.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					success = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					success = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					success = false;
				}
				break;
			// Share text comes from the active service when there is one, else from the playlist's
			// current item, else it names the app.
			case R.id.share:
				{
					String subjectLine = "";
					if (audioService != null && audioService.isActive()) {
						// ask audio service what's playing
						String serviceSubjectLine = audioService.getNowPlayingText();
						// Example: now-playing "Ep 3" and uri U give listening_to("Ep 3") + " " +
						// U; a now-playing text equal to no_track is skipped, leaving just the
						// uri.
						if (serviceSubjectLine != null
							&& serviceSubjectLine.length() > 0
							&& !serviceSubjectLine.equals(getString(R.string.no_track))) {
							subjectLine = getString(R.string.listening_to,
													serviceSubjectLine);
						}
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							if (subjectLine.length() > 0) {
								subjectLine += " ";
							}
							subjectLine += nowPlayingItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Used only when the service is missing or inactive and the playlist has a
						// current index.
						subjectLine = buildTrackLabel(playlist.getCurrentItem());
					}
					if (subjectLine.length() == 0) {
						subjectLine = getString(R.string.listening_to,
												ActivityHelper.getAppName(this, themeColor));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, subjectLine);
					startActivity(sendIntent);
				}
				break;
			// These two leave success false, so super.onOptionsItemSelected gets the item.
			case R.id.shuffle_mode_off:
				{
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				}
				success = false;
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				}
				success = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
				}
				break;
			default:
				success = false;
				break;
		}
		// super is consulted only when this method did not handle the item.
		return success || super.onOptionsItemSelected(item);
	}

	/**
	 * The position is saved on every pause so the next restoreListPosition returns to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Runs each time showDialog is called, so the content is refreshed on every show. Dialog 2
	 * fills its sections and hides empty ones; dialog 3 picks and starts the metadata fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				View layout = this.trackInfoView;
				String track_name = this.trackInfoTitle;
				TextView textView = (TextView) layout.findViewById(R.id.title_text);
				// An empty or null title shows the track_has_no_title string.
				if (textView != null) {
					textView.setText((track_name != null
									  && track_name.length() > 0)
									  	? track_name
									  	: getString(R.string.track_has_no_title));
				}

				// artist
				View artistHeading = layout.findViewById(R.id.artist_heading);
				View artistLine = layout.findViewById(R.id.artist_line);
				TextView artistTextView =
						(TextView) layout.findViewById(R.id.artist_text);
				String artist = this.trackInfoArtist;
				// Each section's heading, divider and text are shown together or hidden with GONE
				// together; fillTrackInfo always clears artist, album and year.
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// album
				View albumHeading = layout.findViewById(R.id.album_heading);
				View albumLine = layout.findViewById(R.id.album_line);
				TextView albumTextView =
						(TextView) layout.findViewById(R.id.album_text);
				String album = this.trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(album);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// year
				View yearHeading = layout.findViewById(R.id.year_heading);
				View yearLine = layout.findViewById(R.id.year_line);
				TextView yearTextView =
						(TextView) layout.findViewById(R.id.year_text);
				String year = this.trackInfoYear;
				if (year != null && year.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(year);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// ShoutCast info
				View shoutcastHeading = layout.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = layout.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
						(TextView) layout.findViewById(R.id.shoutcast_text);
				String shoutcast = this.trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(shoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// description
				View descriptionHeading = layout.findViewById(R.id.description_heading);
				View descriptionLine = layout.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) layout.findViewById(R.id.description_text);
				String description = this.trackInfoDescription;
				if (description != null && description.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(description);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out.
						final ScrollView scrollView =
								(ScrollView) layout.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			/* get track info */
			final AudioItem getting = this.pendingItem;
			// Live streams with a new URL use StreamInfoTask. A URL equal to lastBadHtml opens the
			// info at once with an empty result. Assets use AssetInfoTask, and everything else
			// MetadataTask.
			if (getting != null) {
				if (getting.type.isLiveStream()) {
					if (isNewHtml(getting.uri)) {
						this.pendingItem = getting;
						MetadataListener streamListener =
							new MetadataListener() {
							@Override
							public void onTaskCompleted(String uriString,
														 DownloadResult result) {
								openTrackInfo(getting, result);
							}
						};
						// The task is stored so cancelling dialog 3 or destroying the activity can
						// stop it.
						StreamInfoTask streamTask =
								new StreamInfoTask(streamListener);
						this.pendingTask = streamTask;
						streamTask.execute(new String[] {getting.uri});
						return;
					}
					// skip showing the progress dialog altogether
					openTrackInfo(getting, DownloadResult.empty());
					return;
				}
				// The listener for the non-stream tasks opens dialog 2 through openTrackInfo when
				// they finish.
				this.pendingItem = getting;
				MetadataListener listener =
						new MetadataListener() {
					@Override
					public void onTaskCompleted(String uriString,
												 DownloadResult result) {
						openTrackInfo(getting, result);
					}
				};
				if (getting.isAsset()) {
					// get metadata from asset file
					AssetInfoTask infoTask = new AssetInfoTask(listener);
					this.pendingTask = infoTask;
					try {
						String resourcePath = getting.uri;
						// Example: folder "audio" and uri "ep1.mp3" give the asset path
						// "audio/ep1.mp3"; a null or empty folder leaves "ep1.mp3".
						String audioFolder = this.playlist.folder;
						// media files in a subfolder get the folder name prepended
						String assetPath = (audioFolder != null && !"".equals(audioFolder))
											? audioFolder + "/" + resourcePath
											: resourcePath;
						infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									openTrackInfo(getting, null);
								}
							});
						}
						return;
					}
				}
				MetadataTask metadataTask = new MetadataTask(listener);
				this.pendingTask = metadataTask;
				metadataTask.execute(new String[] {getting.uri});
				return;
			}
			// With no pending item there is nothing to fetch, and the progress dialog's removal is
			// posted to run after this call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Go to current track is visible only when the service holds this playlist and it has a
	 * current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			boolean visible = false;
			if (this.playlist != null && audioService != null) {
				boolean playingThisPlaylist =
						this.playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = this.playlist.getCurrentIndex();
				if (playingThisPlaylist && trackIndex != -1) {
					visible = true;
				}
			}
			currentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                        			   String[] permissions,
	                        			   int[] grantResults) {
	    // Codes 1 to 3 come from setRingtoneWithPermission and set the matching ringtone type on a
	    // grant; an empty grantResults means the request was cancelled. Other codes go to super,
	    // and the pending values are cleared in every case.
	    switch (requestCode) {
	    case 1:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case 2:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case 3:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
			super.onRequestPermissionsResult(requestCode,
					                         permissions,
					                         grantResults);
	        break;
	    }
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Only for manager-backed playlists. An EXPANDED status means the result was never saved, so
	 * it is expanded again; SAVED reloads the file with a 24-hour max age; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// The ad loader is reset on each restart of a manager-backed list.
			AdLoader.reset();
			PlaylistStatus playlistStatus =
				readPlaylistStatus();
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called across a configuration change, so the flag shows a rotation is in progress; onPause
	 * sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match the ones read in onCreate. The scroll offset is measured only while
	 * dialog 2 is showing with its view; otherwise the stored field is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The default play mode is read fresh on each start, so a change made in
		// PodcastPreferences applies on return.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound, not started, with a START action and player type 2; the
		// connection callback then sets up the playlist.
		if (!audioServiceBound && !audioServiceRequested) {
			audioServiceRequested = true;
			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE",
							2);
			bindService(intent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START",
										  null,
										  getApplicationContext(),
										  AudioCacheService.class);
			startService(intent);
			bindService(intent,
						cacheConnection,
						(Context.BIND_AUTO_CREATE
				        | Context.BIND_IMPORTANT));
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.ensureLoaded(getPodcastName() + "_cache.dat");
		}

		// register receivers
		if (audioCacheReceiver == null) {
			// The cache receiver listens for download, status, delete, load, cancel and error
			// broadcasts in the default category.
			IntentFilter audioCacheIntentFilter =
					new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter =
					new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter serviceIntentFilter =
					new IntentFilter("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET");
			serviceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(ringtoneReceiver, serviceIntentFilter);
			}
		}

		// Manager broadcast actions are built from the same prefix as the action names, so a
		// subclass's manager is matched automatically.
		if (playlistManagerReceiver == null) {
			IntentFilter managerIntentFilter =
					new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * refresh, unbinds both services, asks the cache to save, unregisters all receivers and drops
	 * view references, in that order.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable
			&& !isPlaylistStatus(PlaylistStatus.SAVING, PlaylistStatus.EXPANDING)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (audioServiceBound || audioServiceRequested) {
			unbindService(audioConnection);
			this.audioServiceBound = false;
			this.audioServiceRequested = false;
		}
		// The adapter loses the cache before the service reference is dropped, so rows do not read
		// a service that is being unbound.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setAudioCacheApi(null);
		}
		// Runs while audioCacheService is still set, just before it is nulled below.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		// Collapses the refresh view and clears the pending flag, so a stopped screen does not
		// come back with a stale spinner.
		hideRefreshAction();
	}

	/**
	 * -1 means the palette had no muted color, and the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor,
										int vibrantColor) {
		if (mutedColor != -1) {
			this.toolbarColor = mutedColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The screen's layout is audio_main.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist while keeping this screen's repeat and
	 * shuffle settings. NOT_LOADED falls back to expanding from resources, and an ERROR status of
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// is bound and holds no playlist or this same one. Example: service on another
				// podcast gives false, so its playback is not taken over.
				boolean playOnUpdate = !(audioService == null
										 || (audioService.getPlaylist() != null
											 && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// preserve repeat and shuffle mode
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : getRepeatMode();
				// Shuffle order and repeat mode are read before the switch; repeat falls back to
				// getRepeatMode, which is OFF.
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist newPlaylist = getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					// Syncs the service first, so it keeps the same track, then redraws the list
					// from the new instance.
					syncServicePlaylist(playlist);
					refreshEpisodeList();
					// Only the LOADED path saves here; the EXPANDED path relies on the manager's
					// save-after-expanding.
					savePlaylist();
					if (playOnUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					autoPlaysOnLoad();
					hasPlayerControls();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				return;
			}
			// No saved file could be loaded, so the list is built by expansion instead.
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
				return;
			}
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean playOnUpdate = !(audioService == null
										 || (audioService.getPlaylist() != null
											 && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// preserve repeat and shuffle mode
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist newPlaylist = getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);
					refreshEpisodeList();
					if (playOnUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				// Hidden even when the manager returned no playlist.
				hideRefreshAction();
				return;
			}
			// True only for the ERROR action; PLAYLIST_SAVED is ignored.
			if (!(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
				&& (getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
				String statusString =
						intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be the name of a PlaylistStatus constant, since
					// valueOf throws IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list. DELETED shows a toast only for a uri in this playlist,
	 * LOADED starts a refresh only for the shared or this podcast's cache file, and ERROR shows
	 * any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();
			// A status change for any uri redraws the whole list.
			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String trackUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (trackUri != null && trackUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(trackUri);
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
				// Other podcasts' deletions are ignored because their uris are not found in this
				// playlist.
				String trackUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (trackUri != null && trackUri.length() > 0
					&& playlist != null
					&& playlist.indexOfUri(trackUri) != -1) {
					Toast.makeText(Podcast14434.this,
								   R.string.downloaded_file_deleted,
								   Toast.LENGTH_LONG).show();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
				// use the default cache files -- ignore others
				String loadedFrom = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				// Loads of other cache files are ignored; only "audio_cache.dat" and "<podcast
				// name>_cache.dat" start a refresh.
				if (loadedFrom != null
					&& (loadedFrom.equals("audio_cache.dat")
						|| loadedFrom.equals(getPodcastName() + "_cache.dat"))) {
					startCacheRefresh();
					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
				// ignored
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast14434.this,
							errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every action is ignored unless the service holds this playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar, and ERROR puts the message in the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore messages from other playlists
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE",
								   0);
				EpisodeAdapter adapter =
						(EpisodeAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					// show playback state in list
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION defaults to 0 when the extra is missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION",
													  0);
					seekBar.setProgress(position);
					setTimeCurrentText(FormatUtils.formatTime(position));
				} else {
					hasPlayerControls();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache records in line with files on disk and with current playback in the
	 * background, and returns whether anything changed; onPostExecute then redraws the list on the
	 * UI thread.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		public CacheRefreshTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// The activity's fields are copied into locals once, so the loop works on one snapshot
			// of the playlist and services.
			AudioCacheService audioCacheService = Podcast14434.this.audioCacheService;
			Playlist playlist = Podcast14434.this.playlist;
			if (playlist != null && audioCacheService != null) {
				// Storage is checked once per run rather than once per item.
				boolean externalStorageIsAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadsAllowed = StorageUtils.isExternalStorageWritable();
				AudioService mediaPlayer = Podcast14434.this.audioService;
				// With a bound player, the statuses of current and stale playing items are updated
				// too; without one, only the pin and DOWNLOADED states are fixed.
				if (mediaPlayer != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(mediaPlayer.getPlaylist());
					// When the player holds another playlist, items are compared with
					// AudioItem.empty().
					AudioItem currentItem =
							(isCurrentPlaylist ? mediaPlayer.getCurrentItem() : AudioItem.empty());
					// isCancelled is checked before every item, so onStop's cancel(true) ends the
					// loop between items.
					int count = playlist.size();
					// stop early if the task is cancelled
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);
							// A downloaded record whose file is missing, or whose storage is
							// unavailable, is unpinned. A record marked DOWNLOADED but not flagged
							// downloaded is pinned if its file exists, and reset to NONE if not.
							if (audioCacheService.isInCache(uriString)) {
								CacheItem trackItem = audioCacheService.getCacheItem(uriString);
								if (trackItem.downloaded) {
									if (!externalStorageIsAvailable
										|| !isCachedFileAvailable(audioCacheService, trackItem.fileName)) {
										audioCacheService.setPinned(uriString, false);
										result = true;
									}
								} else if (trackItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (externalStorageIsAvailable
										&& isCachedFileAvailable(audioCacheService, trackItem.fileName)) {
										audioCacheService.setPinned(uriString, true);
									} else {
										audioCacheService.setStatus(uriString,
																	CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
								CacheItem.CacheStatus status = trackItem.status;
								// Queued downloads resume only when storage is writable and the
								// item is downloadable and not a live stream.
								if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri,
																   false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING
											|| status == CacheItem.CacheStatus.STREAMING)
										   && (!isCurrentPlaylist || !isCurrentItem)) {
									// An entry still marked PLAYING or STREAMING that is not the
									// player's current item is set to STOPPED.
									audioCacheService.setStatus(uriString,
																CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
							// The current item gets STREAMING, PLAYING or PAUSED from the player.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheStatus status;
								if (mediaPlayer.isPlaying()) {
									if (mediaPlayer.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else if (mediaPlayer.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								} else {
									// A stopped player leaves the current item's status unchanged.
									continue;
								}
								audioCacheService.setStatus(uriString, status);
								result = true;
							}
						}
					}
				} else {
					// Without a player only the pin reconciliation runs; records whose state
					// already matches are skipped with continue, and result stays false for them.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							if (audioCacheService.isInCache(uriString)) {
								CacheItem trackItem = audioCacheService.getCacheItem(uriString);
								if (trackItem.downloaded) {
									if (externalStorageIsAvailable
										&& isCachedFileAvailable(audioCacheService, trackItem.fileName)) {
										continue;
									}
									audioCacheService.setPinned(uriString, false);
								} else {
									// Records neither downloaded nor marked DOWNLOADED are left
									// untouched.
									if (trackItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (externalStorageIsAvailable
										&& isCachedFileAvailable(audioCacheService, trackItem.fileName)) {
										audioCacheService.setPinned(uriString, true);
									} else {
										audioCacheService.setStatus(uriString,
																	CacheItem.CacheStatus.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (Podcast14434.this.playlist != null) {
				AudioCacheService cacheService = Podcast14434.this.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list is redrawn only if something changed and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
