package com.norneNix.almunchedhamoodalkhder;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the player buttons, and the EpisodeAdapter calls back into it for
 * row taps and for building each row's context menu.
 */
public class Podcast28134 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuCreator
{
    /**
     * -1 means the theme color has not been looked up yet; onCreate fills it only while it is
     * still -1, and the share text passes it to ActivityHelper.getAppName.
     */
    int themeColor = -1;
	/**
	 * Preferences file used only by setRepeatMode for the REPEAT_MODE key; list position and
	 * player state go to getPreferences(MODE_PRIVATE) instead.
	 */
	private static final String PREFS_NAME = "com.norneNix.almunchedhamoodalkhder.SoundBoardActivity";
	/**
	 * These request codes also name the ringtone kind: setRingtoneWithPermission passes them to
	 * requestPermissions and onRequestPermissionsResult maps them back to RingtoneManager types
	 * through a switch, since the values 1 to 3 do not equal those types.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Group ids of context menu entries; onContextItemSelected switches on the group id, while
	 * each entry's item id carries the track index in the playlist.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOADED_AND_PLAYED = 11;
	private static final int CONTEXT_MENU_DOWNLOADED = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAMED = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the indeterminate wait dialog
	 * while metadata is fetched, 2 shows the collected track info.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_TRACK_INFO = 3;

	/**
	 * Last error text shown in the track_title view; it is saved in the instance state and
	 * reapplied in onCreate.
	 */
	private String statusText;
	/**
	 * The permission flow's pending request; -1 in either field means nothing is pending. Both are
	 * set before any dialog and cleared on decline, cancel or after the result, and
	 * onActivityResult acts only when both differ from -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
	private int lastProgressPosition = -536870913;
	/**
	 * serviceBound holds from onServiceConnected until disconnect or onStop; serviceBindRequested
	 * marks that bindService was already called, so onStart and playTrack do not bind twice.
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same pairing for the cache service: cacheServiceStarted is set when onStart issues
	 * startService and bindService, cacheServiceBound once the connection arrives.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	/**
	 * The set-ringtone, set-notification and set-alarm menu actions run only when their matching
	 * flag is true.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean shareEnabled = false;
	/**
	 * Static, so it is shared by every instance of this screen; it gates the download and
	 * download-and-play entries of the context menu.
	 */
	private static boolean downloadMenuEnabled;
	private boolean shareMenuVisible = false;
    /**
     * True when the playlist is built by the manager from the resource arrays
     * (Playlist.isExpandable); it enables the refresh action, the reload in onRestart and the save
     * in onStop, and survives recreation through the instance state.
     */
    private boolean playlistExpandable;
	private boolean startFromFirstTrack;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset by the next onPause.
     */
    private boolean configRetained;
	private boolean titleBlinkVisible = false;
	/**
	 * Created during construction on the main thread, so posted runnables run there; metadata
	 * results use it to reach dialog code from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh action is in the menu; when null, start and stop of the refresh
     * animation fall back to progressPending.
     */
    private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	private CacheStatusTask cacheStatusTask;
	/**
	 * A refresh spinner request that came before the menu existed; onCreateOptionsMenu replays it,
	 * and it is saved across recreation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * refreshAdapter and onServiceConnected first has both a playlist and the service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheItems;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private int toolbarColor;

	/**
	 * Inflated anew each time dialog 2 is created; onPrepareDialog, updateTrackInfoLabels and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	/**
	 * True from showing dialog 2 until OK or cancel. It is saved and restored, and in onCreate it
	 * makes the playlist load pass a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Text of dialog 2's sections, filled by applyStreamInfo or TrackInfoListener and carried
	 * through the instance state; an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog; reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to start
	 * the task, cleared when the result arrives or the wait is cancelled, and saved as a
	 * parcelable so a recreated screen knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so cancelling the wait dialog or destroying the screen can cancel
	 * it.
	 */
	PendingTask metadataTask;
	/**
	 * Volatile so a write from one thread is seen by readers on another; hasNewStatus compares
	 * against it, and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Each run shows or hides the current-time label per titleBlinkVisible and then flips the
	 * flag, so successive runs alternate the label.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				int vis = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(vis);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
    });

	/**
	 * Copies the player position into the seek bar and the current-time label; -1 means no
	 * position, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Returning without reposting ends the loop, for example after onStop clears seekBar.
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				if (timeCurrentView == null) {
					// Looked up lazily, so the label is found again after the view reference is
					// lost.
					timeCurrentView = (TextView)findViewById(R.id.time_current);
				}
				if (timeCurrentView != null) {
					timeCurrentView.setText(FormatUtils.formatTime(position));
				}
			} else {
				seekBar.setProgress(position);
				if (timeCurrentView == null) {
					timeCurrentView = (TextView)findViewById(R.id.time_current);
				}
				if (timeCurrentView != null) {
					timeCurrentView.setText("0:00");
				}
			}

			// Keep updating only while playing.
			if (audioService.isPlaying()) {
				// Reposted on the seek bar's own queue every 1000 ms; once playback stops the loop
				// ends and must be posted again to resume.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * On connect, takes the service from the binder and reconciles playlists: an empty player
	 * receives this screen's list, a player already holding the same playlist lends its instance
	 * to this screen, and a player on another playlist is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// The binder must be a ServiceBinder; the reference's get() result is checked for null
			// below before use.
			audioService = (AudioService)((ServiceBinder)iservice).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
			    Playlist servicePlaylist = audioService.getPlaylist();
			    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
			        if (playlist.isSamePlaylist(servicePlaylist)) {
			            // Adopting the player's instance makes the current index and playback
			            // state seen here the player's own.
			            playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Started now that the player is known, so rows can show playing, paused and
                // streaming status.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // An explicit track wins over the first track; both flags are cleared so
                // refreshAdapter does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

			// Rebuilds the options menu, since goto_current_track is shown only when the player
			// holds this playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at its files, re-activates the player if it already
	 * holds this playlist, hands the service to the adapter and refreshes statuses.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			cacheService = (AudioCacheService)((ServiceBinder)iservice).serviceReference.get();
			cacheServiceBound = true;

			// Two files: audio_cache.dat becomes current and Podcast28134_cache.dat is loaded if
			// needed; a LOADED broadcast for either name reruns the status task in
			// AudioCacheServiceReceiver.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.ensureLoaded("Podcast28134_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCacheApi(cacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Detaching the cache API stops rows from consulting a service that is gone.
			cacheServiceBound = false;
			cacheItems = null;

            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCacheApi(null);
            }
        }
	};

	/**
	 * Raw AsyncTask whose doInBackground returns a Boolean: true when any cache entry was changed.
	 * onPostExecute redraws the list only then, and only if not cancelled; onStop cancels it.
	 */
	final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask()
        {
        }

        @Override
        protected final Object doInBackground(Object... params)
        {
            // The local copy keeps the same service for the whole loop even if onStop nulls the
            // field during the run.
            final AudioCacheService cacheService = Podcast28134.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Storage state is read once per run, not per item; when storage is unavailable
                // every file counts as missing.
                boolean externalStorageIsAvailable = StorageUtils.isExternalStorageAvailable();
                boolean externalStorageIsWritable = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    boolean playingThisPlaylist = false;
                    // Defaults to AudioItem.empty(), so isSameItem never sees null when the player
                    // is on another playlist.
                    AudioItem currentItem = AudioItem.empty();
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }

                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        boolean thisIsCurrent = item.isSameItem(currentItem);
                        CacheItem.CacheStatus currentStatus;

                        // Reconciliation: an entry flagged downloaded whose file is missing is
                        // unpinned; an entry with status DOWNLOADED but no downloaded flag is
                        // pinned if its file exists and reset to NONE if not. For example, with
                        // storage unmounted a DOWNLOADED-status entry becomes NONE.
                        if (cacheService.isInCache(key)) {
                            CacheItem cacheItem = cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (externalStorageIsAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                }

                                if (!fileExists) {
                                    cacheService.setPinned(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = false;
                                if (externalStorageIsAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                }

                                if (fileExists) {
                                    cacheService.setPinned(key, true);
                                } else {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }

                            currentStatus = cacheItem.status;
                            // A QUEUED item resumes downloading when storage is writable, unless
                            // it is not downloadable or is a live stream; a PLAYING or STREAMING
                            // mark on anything but the player's current item of this playlist
                            // becomes STOPPED.
                            if (externalStorageIsWritable && currentStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (currentStatus == CacheItem.CacheStatus.PLAYING || currentStatus == CacheItem.CacheStatus.STREAMING) {
                                if (!playingThisPlaylist || !thisIsCurrent) {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The player's current item takes its status from the player: STREAMING or
                        // PLAYING while playing, PAUSED when paused; any other state leaves it
                        // unchanged.
                        if (playingThisPlaylist && thisIsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file reconciliation runs, and no play states are
                    // written.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;

                        if (cacheService.isInCache(key)) {
                            CacheItem cacheItem = cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (externalStorageIsAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                }

                                if (!fileExists) {
                                    cacheService.setPinned(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = false;
                                if (externalStorageIsAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                }

                                if (fileExists) {
                                    cacheService.setPinned(key, true);
                                } else {
                                    cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Carries the Boolean from doInBackground; false leaves the list untouched.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

	/**
	 * Reacts to local cache broadcasts; registered in onStart and unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names no item, so the whole list is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String item_path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (item_path != null && item_path.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(item_path);
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast shows only when the deleted URI belongs to this playlist.
				String item_path = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (item_path != null && item_path.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(item_path) != -1) {
							Toast.makeText(Podcast28134.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this screen uses count; other LOADED broadcasts are
				// ignored.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast28134_cache.dat")) {
						cacheStatusTask = new CacheStatusTask();
						if (cacheStatusTask != null) {
							cacheStatusTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
				// An empty or missing message shows nothing.
				String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28134.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Everything is ignored unless the player holds this playlist, so another screen's playback
	 * never moves this seek bar or list.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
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
					// Defaults to position 0 and formats the label the same way progressUpdater
					// does.
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}

					if (timeCurrentView != null) {
						String time = FormatUtils.formatTime(position);
						timeCurrentView.setText(time);
					}
				}
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
				// The message becomes the status text, so it also survives recreation.
				String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Wraps the play intent for the cache service to fire. Callers pass a fresh request code from
	 * RequestCodes. With flags 0, an existing PendingIntent for an equal intent and the same
	 * code is handed back unchanged, and extras such as the track index do not count toward that
	 * equality.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the player's PLAY intent with track index, player type 2, the playlist id when known,
	 * the manager's action prefix, an optional title, and a PendingIntent that loads
	 * Podcast28134_playlist.json. That load PendingIntent takes a new code from
	 * RequestCodes.next() on each call, so it is not matched to an earlier one.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_MANAGER_PREFIX", Podcast28134_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28134_PlaylistManager.createLoadIntent(context, "Podcast28134_playlist.json");
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds the share label: title, then album, artist and formatted year in parentheses where
	 * present, then the URI. With title "Ep 1", album "A", artist "B" and no year it reads "Ep 1
	 * (A, B) " plus the URI; with no title it is the URI alone, and a null item gives an empty
	 * argument.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String listening_to = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				Date date;
				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							// DateParser reads the year field and DateUtils prints it as a date
							// with abbreviated month.
							date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasYear) {
						date = DateParser.parse(year);
						text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title = text + ")";
				}
				listening_to = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					listening_to = item.uri;
				}
			}
		}

		// The label is wrapped in the listening_to resource string.
		return getString(R.string.listening_to, listening_to);
	}

    /**
     * True only when the player is bound and holds a playlist that isSamePlaylist matches with
     * this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playingThisPlaylist;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return isSDPresent;
    }

    private static String getAnalyticsEventName()
    {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

	/**
	 * Stores the text before touching the view, so it is kept for recreation even when the view is
	 * not found; the view is looked up again because onStop and playTrack null the reference.
	 */
	private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Records the pending pair, then checks WRITE_EXTERNAL_STORAGE. If denied and a rationale
	 * should be shown, a dialog asks first; otherwise permission is requested directly, and the
	 * answer arrives in onRequestPermissionsResult. When already granted it sets the sound now,
	 * for example type 2 giving RingtoneManager.TYPE_NOTIFICATION, and clears the pair.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// One listener serves both buttons, so which tells them apart; anything
						// but OK abandons the pending request.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type doubles as the request code
							ActivityCompat.requestPermissions(Podcast28134.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}

			// The ringtone kind is the request code, which lets onRequestPermissionsResult map the
			// answer back.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			return;
		}

		switch (ringtoneType) {
		case PERMISSION_REQUEST_RINGTONE:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the user to allow modifying system settings in the system screen; request code 50 ties
	 * the return to onActivityResult, which re-enters setRingtoneWithPermission with the pending
	 * pair.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI opens this app's own entry in that settings screen.
					intent.setData(Uri.parse("package:com.norneNix.almunchedhamoodalkhder"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

    /**
     * The same listener is attached to both buttons; callers branch on which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback)
    {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }

    /**
     * Maps RingtoneManager types to labels; any other value throws IllegalArgumentException, so
     * callers must pass RingtoneManager constants, not the request codes.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone capability for the ringtone type only. Then SetRingtoneService gets the item, the
     * playlist folder and the type; each failed check shows its own toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast28134.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast28134.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Podcast28134.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast28134.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast28134.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
		// setting a ringtone.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Hands newPlaylist to the player while keeping the player's current track. At both call sites
     * the field already holds newPlaylist, so the same-object test asks whether the player already
     * has this very instance; if not and the player holds an unrelated playlist, nothing changes.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.isSameObject(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The old index is trusted only while it still names the player's current item in
                // the new list. Otherwise that item is looked up in the new list, first as an item
                // and then by URI. With no current item the index becomes -1.
                int currentTrack = servicePlaylist.getCurrentIndex();
                // The index is kept when newPlaylist has the same track at that position as the
                // player's current item.
                if (!newPlaylist.isValidIndex(currentTrack) || !AudioItem.isSameTrack(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }

                // An index of -1 or out of range leaves newPlaylist's own current index as it was.
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }

            // Copying the player's state lets rows and the context menu show it before the next
            // broadcast arrives.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Takes playlist results from the manager service: loaded or expanded lists replace this
     * screen's playlist, a failed load triggers an expansion, and expansion errors stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlayingThisPlaylist is decided against the playlist this screen held before
                // the reload. When it is true, the player is pointed at the new playlist even if
                // attachPlaylistToService left it alone.
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A player with no playlist counts as playing this one, so it receives the new
					// list.
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlayingThisPlaylist = true;
					}
				}
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced below, so the new list inherits the old list's
                // shuffle order; repeat is reset to OFF.
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist playlist = Podcast28134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast28134.this.playlist = playlist;
                    Podcast28134.this.playlist.repeatMode = repeatMode;
                    Podcast28134.this.playlist.playbackOrder = shuffleMode;

                    attachPlaylistToService(Podcast28134.this.playlist);
                    refreshAdapter();
					// The loaded list is saved back through the manager right away.
					savePlaylist();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(Podcast28134.this.playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlayingThisPlaylist = true;
					}
				}
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist playlist = Podcast28134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast28134.this.playlist = playlist;
                    Podcast28134.this.playlist.repeatMode = repeatMode;
                    Podcast28134.this.playlist.playbackOrder = shuffleMode;

                    attachPlaylistToService(Podcast28134.this.playlist);
                    refreshAdapter();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(Podcast28134.this.playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus_t = PlaylistStatus.valueOf(status);
                    switch (playlistStatus_t) {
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
     * Order of preference: this playlist's order, then the player's, then SEQUENTIAL. A playlist
     * whose playbackOrder is null yields null.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use with the current playlist and cache service, which may
     * still be null, and later only swaps them in. It then restores the scroll position and
     * handles autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this,
                    this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28134);
            recyclerView.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setAudioCacheApi(cacheService);
                }
            }
        }

        // Restore the last list position.
        restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay happens only when the player is stopped, or paused on another playlist,
				// so playback of this list is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was played, so the request is used at most once.
				autoPlayTrack = -1;
			} else if (startFromFirstTrack) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither request is pending, so startFromFirstTrack need not be cleared.
				return;
			}
			startFromFirstTrack = false;
		}
    }

    private void restoreListPosition()
    {
        // getPreferences keys the file to this activity class; listIndex defaults to 0, the top of
        // the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks the track as current first, so the list remembers the choice even if the adapter has
     * no item or the player is not bound. It then gives the player this playlist, asks it to play
     * the index, resuming from any progress the cache saved, and binds if not yet bound.
     */
    private void playTrack(int index_in_list)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index_in_list);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index_in_list);
        }
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

		Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playTrackIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", index_in_list);
		if (cacheService != null) {
			int cachedPosition = cacheService.getProgress(item.uri);
			// A negative stored progress means none, so playback starts from the beginning.
			if (cachedPosition >= 0) {
				playTrackIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", cachedPosition);
			}
		}
		startService(playTrackIntent);
		// Dropped so the next setStatusText looks the view up again.
		trackTitleView = null;

		if (!serviceBound) {
			serviceBindRequested = true;
			// Binding with the same intent that was just started; serviceBindRequested keeps
			// onStart from binding again.
			bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
	 * name and current track; commit writes synchronously. Runs on every pause and before a
	 * refresh.
	 */
	private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);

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
	 * May be called from a task callback: the task references are cleared at once and the dialog
	 * work is posted to the main thread, where the wait dialog is removed and dialog 2 is filled
	 * and shown.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final DownloadResult result)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
            @Override
            public void run()
            {
                removeDialog(DIALOG_WAIT_TRACK_INFO);
                applyStreamInfo(trackInfoItem, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				hasNewStatus(trackInfoItem.uri);
			}
        });
	}

	/**
	 * Fills the dialog fields for a stream. A null result, or one identical to
	 * DownloadResult.empty(), yields the item title alone with no status lines. Artist, album and
	 * year are always blanked, so those sections hide.
	 */
	private void applyStreamInfo(AudioItem trackInfoItem, DownloadResult result)
	{
		String shoutcast;

		if (result != null && result != DownloadResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			String title = result.getSongTitle();
			if (title.length() > 0) {
				// A song title goes after a blank line: item "Live" and song "Tune" become "Live",
				// two line separators, then "Tune".
				trackInfoTitle = trackInfoItem.title + lineSep + lineSep + title;
			} else {
				trackInfoTitle = trackInfoItem.title;
			}

			// A non-zero status picks the online label, zero the offline label; listener counts
			// and bitrate follow on separate lines.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
			shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
			shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
			shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
			shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = trackInfoItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfoItem.description;
	}

	private boolean hasNewStatus(String url)
	{
		// True for any non-null URL that differs from lastBadHtml; null always gives false.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Receives the result of a MetadataTask or AssetInfoTask for a file track. The activity is
	 * cast to Podcast28134, so it must be constructed with this screen.
	 */
	private class TrackInfoListener implements MetadataListener
	{
		private AudioItem item;
		private Activity activity;

		public TrackInfoListener(Activity activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public final void onTaskCompleted(String badUri, final DownloadResult result) {
			((Podcast28134)activity).metadataTask = null;
			((Podcast28134)activity).pendingTrackInfoItem = null;
			if (handler == null) {
				return;
			}

			handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    // Fields come from the result rather than the item, and the stream status text
                    // is blanked so its section hides.
                    trackInfoTitle = result.title;
                    trackInfoAlbum = result.album;
                    trackInfoArtist = result.artist;
                    trackInfoYear = result.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = result.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

	/**
	 * For live streams: hands the result to showTrackInfo, which applies the stream status lines.
	 */
	private class StreamInfoListener implements MetadataListener
	{
		private AudioItem item;
		private Activity activity;

		public StreamInfoListener(Activity activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public final void onTaskCompleted(String badUri, final DownloadResult result) {
			((Podcast28134)activity).showTrackInfo(item, result);
        }
    }

    /**
     * Opens the episode screen for the tapped row; negative positions such as
     * RecyclerView.NO_POSITION are ignored. The playlist is published through the manager's static
     * holder before the start, and the start itself is handed to AdLoader.showInterstitial.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        Intent viewIntent = new Intent(this, Podcast28134_Episode.class);
        // CLEAR_TOP brings an existing episode screen forward instead of stacking a second one.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.putExtra("TRACK_INDEX", position);
        Podcast28134_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStarter(this, viewIntent));
    }

    /**
     * Builds a row's context menu with the action in the group id and the track index in the item
     * id. Downloadable remote items not yet cached get download, stream and transport entries; all
     * others get play, transport and delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
	{
		final int id = position;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                CacheItem.CacheStatus cacheStatus;

                if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
					if (downloadMenuEnabled) {
						// Download entries are offered only when the item is not QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden
						// while STREAMING.
						if (cacheService != null
								&& (cacheStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOADED_AND_PLAYED, id, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOADED, id, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only during DOWNLOADING.
					if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, id, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is hidden while STREAMING, DOWNLOADING, DOWNLOADED or PLAYING.
					if (cacheService != null
							&& (cacheStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
							&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
							&& cacheStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(CONTEXT_MENU_STREAMED, id, 0, R.string.audio_context_menu_stream);
					}

                    // Pause needs this row to be the player's current track and playing; stop
                    // needs playing or paused; rewind needs a position above 0, or for other rows
                    // a saved cache progress above 0.
                    boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(id);
                    if (playingThisTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, id, 0, R.string.audio_context_menu_pause);
                    }
                    if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, id, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(id);
                    // This branch reads the state stored on the playlist rather than asking the
                    // player; play is offered unless this row is current and Playing.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!playingThisTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, id, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThisTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, id, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, id, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, id, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, id, 0, R.string.audio_context_menu_delete);
                    }
				}
			}

			// Share sits outside the cache-service check, so it can appear even when the cache is
			// not bound.
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, id, 0, R.string.audio_context_menu_share);
			}
        }
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
    public boolean onContextItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();
		// -1 means the entry carries no track index, so the base class handles it.
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();
		// Track info: the item is stored and the wait dialog shown; onPrepareDialog then starts
		// the fetch for it.
		if (group == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					pendingTrackInfoItem = item;
					showDialog(DIALOG_WAIT_TRACK_INFO);
				}
			}
			return true;
		}

        Intent cacheIntent = null;
        Intent serviceIntent = null;
        boolean changedDownloadCache = false;
        AudioItem item;

        switch (group) {
		// Each ringtone kind needs write-settings first; without it requestWriteSettings takes
		// over and onActivityResult resumes the flow.
		case CONTEXT_MENU_SET_RINGTONE:
			if (ringtonePermitted) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, id);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_RINGTONE, id);
				}
			}
			break;
		case CONTEXT_MENU_SET_NOTIFICATION:
			if (notificationPermitted) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, id);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, id);
				}
			}
			break;
		case CONTEXT_MENU_SET_ALARM:
			if (alarmPermitted) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, id);
				} else {
					requestWriteSettings(PERMISSION_REQUEST_ALARM, id);
				}
			}
			break;
		case CONTEXT_MENU_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						String text = buildTrackLabel(item);
						if (text.length() == 0) {
							// Fallback text naming the app when the label comes out empty.
							text = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case CONTEXT_MENU_DOWNLOADED_AND_PLAYED:
			if (playlist == null) {
				break;
			}

			item = playlist.getItem(id);
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// A fresh request code keeps each play PendingIntent distinct, since with flags 0
				// an equal intent under the same code would be reused.
				int requestCode = RequestCodes.next();
				PendingIntent pendingCacheIntent = createPlayPendingIntent(this, playlist, id, item.title, requestCode);
				if (pendingCacheIntent != null) {
					if (cacheService != null) {
						// The cache service fires the PendingIntent when the download completes,
						// which starts playback of that track.
						cacheService.download(item.uri, false, true, pendingCacheIntent);
					} else {
						// Without a bound cache service the same request goes as a DOWNLOAD intent
						// with the AUTOPLAY extras.
						cacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingCacheIntent);
						startService(cacheIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case CONTEXT_MENU_DOWNLOADED:
			if (playlist == null) {
				break;
			}

			item = playlist.getItem(id);
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				if (cacheService != null) {
					cacheService.download(item.uri, false);
				} else {
					cacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", item.uri);
					cacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
			}
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				item = playlist.getItem(id);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Stream and play share playTrack; whether the track streams or plays from the cache is
		// left to the player.
		case CONTEXT_MENU_STREAMED:
		case CONTEXT_MENU_PLAY:
			playTrack(id);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_PAUSE:
			// Acts only when this row is the player's current track of this playlist; otherwise
			// nothing happens but the item still counts as handled.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case CONTEXT_MENU_STOP:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		// For the player's current track the player seeks to 0 and the saved progress is reset;
		// for any other track only the saved progress is reset, and only when the cache is bound.
		// The list is redrawn when either ran.
		case CONTEXT_MENU_REWIND:
			if (audioService == null || playlist == null) {
				break;
			}

			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				audioService.seekTo(0);
				if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(id), 0);
				}
				changedDownloadCache = true;
			} else if (cacheService != null) {
				cacheService.setProgress(playlist.getUri(id), 0);
				changedDownloadCache = true;
			}
			if (changedDownloadCache) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		case CONTEXT_MENU_DELETE_FROM_CACHE:
			if (playlist == null) {
				break;
			}

			item = playlist.getItem(id);
			if (item != null) {
				if (cacheService != null) {
					// The cache service is used directly when bound; otherwise a DELETE intent
					// with the URI carries the request.
					cacheService.deleteFromCache(item.uri);
				} else {
					cacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", item.uri);
					startService(cacheIntent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because the AlertDialog attaches it through setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which)
                            {
                                // OK and cancel both clear the flag, so a recreated screen does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Backing out of the wait cancels the running fetch and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView titleText;
		TextView artistText;
		TextView albumText;
		TextView yearText;
		TextView shoutcastText;
		TextView descriptionText;
		View heading;
		AudioItem pendingItem;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs on every showDialog(2); when the flag is false the view keeps whatever it
			// showed before.
			if (showingTrackInfo && trackInfoView != null) {
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title placeholder.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown together when its text
				// is non-empty and all set GONE otherwise; the same pattern repeats for album,
				// year, stream status and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its content;
							// applied earlier it would be limited by content not yet measured.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_WAIT_TRACK_INFO:
			// Preparing the wait dialog is what starts the fetch for the pending item.
			pendingItem = pendingTrackInfoItem;
			if (pendingItem == null) {
				if (handler != null) {
					// No item to fetch, for example after a restore when the result already
					// arrived; removal is posted so it runs after showDialog finishes.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_WAIT_TRACK_INFO);
						}
					});
				}
			} else if (pendingItem.type.isLiveStream()) {
				// Live streams use StreamInfoTask when hasNewStatus allows it; otherwise dialog 2
				// shows at once with the title and description only.
				if (hasNewStatus(pendingItem.uri)) {
					pendingTrackInfoItem = pendingItem;
					StreamInfoListener listener = new StreamInfoListener(this, pendingItem);
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					metadataTask = streamTask;
					streamTask.execute(pendingItem.uri);
				} else {
					showTrackInfo(pendingItem, DownloadResult.empty());
				}
			} else {
				pendingTrackInfoItem = pendingItem;
				TrackInfoListener trackInfoListener = new TrackInfoListener(this, pendingItem);
				// Asset tracks are opened from the app's assets under folder/filename, or filename
				// alone when the folder is empty.
				if (pendingItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					metadataTask = assetTask;
					try {
						String filename = pendingItem.uri;
						String folder = playlist.folder;
						String assetPath = filename;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						assetTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();

						metadataTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							final AudioItem failedItem = pendingItem;
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(DIALOG_WAIT_TRACK_INFO);
									applyStreamInfo(failedItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				} else {
					// Other file tracks fetch their metadata from the URI.
					MetadataTask metadataFetch = new MetadataTask(trackInfoListener);
					metadataTask = metadataFetch;
					metadataFetch.execute(pendingItem.uri);
				}
			}
			break;
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Code 50 is the write-settings screen started by requestWriteSettings; with permission
        // now granted the pending ringtone request continues, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 modifying system settings needs no runtime grant, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

    void startRefreshAnimation()
    {
        // Expands the refresh action view when the menu item exists; otherwise progressPending
        // stays true so onCreateOptionsMenu starts it later.
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Blanks the track info fields and their scroll offset, so nothing of an earlier track shows
     * in dialog 2.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track info fields into dialog 2's view once it is built. onPrepareDialog hides the
     * empty sections when the dialog shows.
     */
    void updateTrackInfoLabels()
    {
        if (trackInfoView == null)
            return;
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        // Pairs view ids and texts by index, so both arrays must keep the same length and order.
        for (int i = 0; i < ids.length; i++)
            ((TextView) trackInfoView.findViewById(ids[i])).setText(texts[i]);
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the pending flag stops a later menu inflation from restarting the spinner.
        progressPending = false;
    }

    /**
     * Applies the repeat mode to the player and the playlist, stores its name under REPEAT_MODE,
     * and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is reused, so quick repeated taps replace its text instead of queueing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28134_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list itself, so the view can skip layout passes for its
        // own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityHelper.getThemeColor(this);
		}

        boolean fetchingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running when the screen was destroyed.
            fetchingTrackInfo = (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        // Cleared here, so on creation only autoPlayTrack can start playback.
        startFromFirstTrack = false;

        // When the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built in place from the resource arrays and shown immediately.
        if (!Podcast28134_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28134_track_types, R.array.Podcast28134_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long expireDelay = 24 * 60 * 60 * 1000;
				if (fetchingTrackInfo || showingTrackInfo) {
					// While track info is showing or being fetched, a max age of 0 is passed
					// instead.
					expireDelay = 0;
				}
				loadPlaylist(expireDelay);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id and settings as expandPlaylist uses, so both paths describe the same
				// playlist.
				expander.id = "Podcast28134/podcast_playlist_10";
				expander = expander.addTracks(this, R.array.Podcast28134_track_files, R.array.Podcast28134_track_titles, R.array.Podcast28134_track_descriptions, R.array.Podcast28134_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast28134_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
        } else {
			// While the manager loads or expands, expandability is recomputed only on a fresh
			// start; after recreation the saved flag is kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28134_track_types, R.array.Podcast28134_track_files);
			}
            // An expansion still running keeps the refresh spinner going. If the menu is
            // not inflated yet, the request waits in progressPending.
            if (Podcast28134_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, kept in displayRotation.
            displayRotation = display.getRotation();
        }
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status triggers a new
		// expansion, SAVED a load with a one-day max age, any other status nothing.
		if (playlistExpandable) {
			AdLoader.reset();
            PlaylistStatus status = Podcast28134_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long expireDelay = 24 * 60 * 60 * 1000;
				loadPlaylist(expireDelay);
			}
		}
	}

	/**
	 * Asks the manager to load Podcast28134_playlist.json if younger than expireDelay; the answer
	 * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long expireDelay)
	{
		Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.action.LOAD", null, Podcast28134.this, Podcast28134_PlaylistManager.class);
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast28134_playlist.json");
		intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS", expireDelay);
		startService(intent);
	}

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28134_PlaylistManager.class);
        // The expander gets no tracks here; the manager receives the resource array ids below and
        // fills the list itself.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28134/podcast_playlist_10";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast28134_Episode";
        Podcast28134_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28134_track_files);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28134_track_titles);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28134_track_descriptions);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28134_track_types);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast28134_playlist.json");
        // The manager saves the expanded list to the file and reports back with PLAYLIST_EXPANDED.
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is pinned to the toolbar when shareMenuVisible is set and removed
        // otherwise.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Reset on each inflation so a stale item from an earlier menu is never animated.
        this.refreshMenuItem = null;
		if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
		} else {
            menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument variant with the inflater and the built menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running fetch so its callback does not touch a destroyed screen's dialogs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown only when the player holds this playlist and the playlist has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && playlistIndex != -1) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        // True by default; the shuffle entries set it false so the base class also sees them.
        boolean handled = true;
        Intent intent;
        String text;

        switch (item.getItemId())
		{
            case R.id.preferences:
                intent = new Intent(Podcast28134.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && playlistIndex != -1) {
                        Intent viewIntent = new Intent(Podcast28134.this, Podcast28134_Episode.class);
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        viewIntent.putExtra("TRACK_INDEX", playlistIndex);
                        Podcast28134_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(viewIntent);
                        // Breaking inside the check skips the no_current_track toast below.
                        break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
			{
				text = "";

				// While the player is active, shares its now-playing text, unless it is the
				// no_track placeholder, followed by the current item's URI; otherwise it uses the
				// label of this playlist's current item.
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
			case R.id.refresh:
                // The list position is saved before the list is rebuilt, so it can be restored
                // afterwards.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        // The base class sees only items this switch left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
	public void onStart()
	{
		super.onStart();

		// Reads the default play mode on every start.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds to the player with a START action; BIND_AUTO_CREATE creates it if needed, and the
        // requested flag blocks a second bind until onStop clears it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

			Intent startIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
        // When the cache service is already bound, it is only pointed at this screen's files
        // again; otherwise it is started and then bound, so it keeps running beyond the binding.
        if (cacheServiceStarted || cacheServiceBound) {
            if (cacheServiceBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.ensureLoaded("Podcast28134_cache.dat");
            }
        } else {
            cacheServiceStarted = true;
			Intent cacheStartIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheStartIntent);
			// After the cache service is started, bind to it.
			bindService(cacheStartIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		// Each receiver is created and registered only while its field is null, so repeated starts
		// do not register twice; onStop unregisters them and nulls the fields.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		// Actions that the player reports for playback state, position, now-playing text, track
		// change and errors.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Manager answers for load, save, expand and error.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

        // An expandable playlist is saved before leaving unless the manager is saving or expanding.
        if (playlistExpandable) {
            if (!Podcast28134_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		// Cancelled before unbinding so the task does not keep reporting against services being
		// released.
		if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds when a bind was only requested too, since bindService was already called in that
        // case.
        if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCacheApi(null);
        }

        // Runs before the field is nulled below, so the save request still gets the bound service.
        AudioCacheService.requestSave(this, cacheService);

		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped views are looked up again lazily; with seekBar null, progressUpdater stops at
		// its next run.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Publishes the playlist through the manager's static holder, then asks the manager to write
	 * it to Podcast28134_playlist.json.
	 */
	private void savePlaylist()
    {
        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast28134.PlaylistManager.action.SAVE", null, this, Podcast28134_PlaylistManager.class);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast28134_playlist.json");
        Podcast28134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume()
	{
		super.onResume();
	}

    @Override
    public void onPause()
	{
		super.onPause();

		// Saves the list position and player state every time the screen leaves the foreground.
		savePlaybackState();

        this.configRetained = false;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
	{
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is under way, so onCreate can tell whether
        // one was.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is showing and its view exists; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Handles the player buttons: play, pause and stop go to the player service when bound;
	 * previous and next go to the player when it holds this playlist and otherwise move this
	 * list's own current index.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			Intent intent = null;

			int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The player receives this screen's list before play, then starts at its
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
                    if (playlist != null) {
                        // Moves only this list's current index and redraws; nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE from getShuffleMode's value; only the
				// playlist's order changes, and a toast confirms.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
					if (playlist != null) {
						playlist.playbackOrder = shuffleMode;
					}
					Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
				} else {
					Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
					if (playlist != null) {
						playlist.playbackOrder = shuffleMode;
					}
					Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or null
				// mode counts as OFF.
				Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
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

}
