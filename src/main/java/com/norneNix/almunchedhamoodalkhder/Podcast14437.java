/*
 * Runs the podcast episode list screen. It gets a playlist either by building it straight from
 * resource arrays or through Podcast14437_PlaylistManager, shows it in a RecyclerView through
 * EpisodeAdapter, and drives playback, downloads and ringtone setting through AudioService,
 * AudioCacheService and SetRingtoneService. onStart binds the audio and cache services and
 * registers four local broadcast receivers; onStop saves an expandable playlist, cancels the cache
 * sync, unbinds both services and unregisters the receivers. When the audio service connects after
 * the playlist is known, it adopts or receives that playlist and a CacheSyncTask reconciles cache
 * statuses in the background; a playlist that arrives later by broadcast is handed over through
 * syncPlaylistWithService. Track info is fetched while the progress dialog is prepared and then
 * shown in the info dialog, and its fields survive recreation through the saved instance state.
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
 * View.OnClickListener handles the transport buttons and the shuffle and repeat indicators.
 * ItemClickListener opens an episode screen. ContextMenuCreator builds each row's long-press menu,
 * whose group ids are dispatched in onContextItemSelected.
 */
public class Podcast14437 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuCreator {

    /**
     * Overwritten from PodcastPreferences.getDefaultPlayMode at every onStart, so STREAM only
     * holds before the first onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * The list shown and controlled here. It stays null until onCreate builds it or a
     * PlaylistManager broadcast delivers it, and it is replaced by the service's own instance when
     * the service already holds the same playlist. Most methods check it for null first.
     */
    private Playlist playlist;

    /**
     * Set in onCreate. Many methods, including playTrack, refreshAdapter and the receivers, call
     * recyclerView.getAdapter() without a null check, so it must exist before those run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row on pause and refresh, and to scroll back to it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Receivers go through LocalBroadcastManager, so they only get broadcasts sent inside this
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of these four receivers is non-null only between its registration in onStart and its
     * unregistration in onStop. The null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder's serviceReference on connection. onDestroy sets it to null;
     * onServiceDisconnected only clears audioBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and set to null in onStop after unbinding. The
     * CacheSyncTask keeps its own copy, taken when the task is created.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheApi audioCacheApi;

    /**
     * audioBinding is set as soon as bindService is called and audioBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is also released.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Same pairing as audioBound and audioBinding, but for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * progressUpdater and the POSITION_CHANGED handler only touch it when it is non-null; onStop
     * sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Both views are looked up lazily by setCurrentTimeText and setTrackTitle. playTrack and
     * onStop set trackTitleView to null so the next setTrackTitle looks it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Holds only the task started last; onStop cancels that one and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The refresh action found in onCreateOptionsMenu when needRefreshAction is true, otherwise
     * null. startRefreshing and stopRefreshing only animate it when it is non-null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Keeps the toolbar swatch title color, unless the callback reports -1.
     */
    private int swatchColor;

    /**
     * -1 means not yet read. onCreate fills it from ActivityHelper.getThemeColor, and it is passed
     * to ActivityHelper.getAppName for the share text fallback.
     */
    int themeColor = -1;

    /**
     * A ringtone request waiting for a permission answer: type 1 is ringtone, 2 notification and 3
     * alarm, together with the track index. -1 in either field means nothing is pending; every
     * answer, denial or cancel resets both.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Ids of the two managed dialogs: the track info dialog and the indeterminate progress dialog
     * shown while track info is fetched.
     */
    private static final int INFO_DIALOG_TYPE = 2;
    private static final int PROGRESS_DIALOG_TYPE = 3;

    /**
     * Must be true for the download entries (groups 11 and 12) to appear in the context menu. As a
     * static boolean it starts out false.
     */
    private static boolean cacheEnabled;

    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing so
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;

    /**
     * Created when the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread. showTrackInfo relies on this, because its callers may run elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped by blinkTimer on each run and decides whether the next run shows or hides the
     * current time.
     */
    private boolean timeVisible = false;

    /**
     * State of the track info feature. showingTrackInfo is true while the info dialog is up. The
     * trackInfo fields hold its texts. pendingItem is the item whose info is being fetched, and
     * pendingTask is the running fetch. All of these except pendingTask are saved and restored
     * across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    PendingTask pendingTask;
    /**
     * Compared against item uris by differsFromLastBad; volatile so a write from another thread is
     * seen by the UI thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog for the info dialog and reused by onPrepareDialog,
     * updateTrackInfoLabels and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is read from the view in
     * onSaveInstanceState and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True when the track resources call for expansion through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it is saved in the
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Each flag gates one context menu action: ringtone (group 1), notification (2), alarm (3) and
     * share (4). shareAction decides whether the share entry stays in the options menu. All start
     * false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareAction = false;

    /**
     * Wraps createPlayIntent in a service PendingIntent with id as its request code. With flags 0,
     * an equal intent under the same request code would give back the existing PendingIntent with
     * its old extras, so callers pass a fresh id from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
        return PendingIntent.getService(context, id, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2 and the
     * manager's prefix. The playlist id is added only when a playlist is given, and the title only
     * when it is non-empty. It also carries a PendingIntent that the service can fire to have the
     * manager load "Podcast14437_playlist.json".
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_MANAGER_PREFIX", Podcast14437_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TITLE", title);
        }
        // Lets the audio service ask the playlist manager to load the playlist.
        Intent loadPlaylistIntent = Podcast14437_PlaylistManager.createLoadIntent(context, "Podcast14437_playlist.json");
        // A fresh request code keeps this load PendingIntent from merging with one made earlier
        // for an equal intent.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Connection to AudioService. When it connects after the playlist is already known, it
     * reconciles the two, starts a cache sync and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference whose get() result is checked
            // below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // If the service connection finished after we retrieved the playlist, then
            // we need to initialize the service now.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already has a non-empty list. If it is the same playlist, the
                // activity adopts the service's instance so the index and state match what is
                // playing. If it is a different playlist, nothing changes and that playback is
                // left alone. Only an empty or missing service list is replaced with this screen's
                // playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The playlist is known at this point, so cache statuses can be reconciled against
                // it.
                startCacheSync();

                // An explicit track from the launching intent wins over autoPlayPending, and each
                // is consumed once. Unlike refreshAdapter, this path plays without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate goto_current_track
            // now that the service is known.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the cache files, hands the service to the
     * adapter and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own file is loaded. The
            // LOADED broadcast accepts either name and starts a fresh cache sync. onStart repeats
            // this pair when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast14437_cache.dat");

            // If the play service is already playing the current playlist, let it know
            // that the cache service is now available.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Rows read cache status from this service, so the adapter needs it as soon as it is
            // bound.
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCacheApi(audioCacheService);
            }

            // CacheSyncTask copies audioCacheService when it is constructed, so it has to start
            // after the field is set above. Without a playlist it finishes without changes.
            startCacheSync();
        }

        // Detaches the cache service from the adapter so rows stop reading cache status from it.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheApi = null;
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCacheApi(null);
            }
        }
    };

    /**
     * Each run shows or hides the current time view by timeVisible and then flips the flag, so
     * repeated runs make the time blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position, so the label falls back to "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while playing. Once playback stops or pauses the chain
                    // ends, and something has to post it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast14437.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A single Toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the
     * text instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Lower-cases the fixed type name and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        String name = "Podcast";
        name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays. It first
     * stores an empty playlist shell with this screen's id, MANUAL source, the current playback
     * order, repeat OFF and the episode item class as the manager's current playlist. The EXPAND
     * intent carries the resource ids and file name, with save-after-expanding on. The result
     * returns as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14437_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast14437/podcast_playlist_8";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // Read before any new playlist arrives, so a user's shuffle choice carries over into the
        // expanded list.
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast14437_Episode";

        Playlist curr_playlist = expander.build();
        // Set before startService so the shell is in place when the manager handles the intent.
        Podcast14437_PlaylistManager.setCurrentPlaylist(curr_playlist);

        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14437_track_files);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14437_track_titles);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14437_track_descriptions);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14437_track_types);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast14437_playlist.json");
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Builds the share text for an item. Album, artist and date go in parentheses after the title,
     * in that order, joined by ", ", and the uri follows after a space. For example, title "Ep 1",
     * artist "Ann" and no album give "Ep 1 (Ann, <date>) <uri>", and a title alone gives "Ep 1
     * <uri>". Without a title, only the uri is used; a null item or empty uri leaves the
     * description empty. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String label = title;
                if (hasAlbum || hasArtist || hasYear) {
                    label = title + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed with DateParser and formatted as an
                            // abbreviated date in the device locale; the parsed Date is used
                            // without a null check.
                            Date date = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                       DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                       DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        label += DateUtils.formatDateTime(this, date.getTime(),
                                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    label += ")";
                }
                description = (label.length() > 0 ? label + " " : label) + item.uri;
            }
            else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the type and index first so the dialog callbacks and onRequestPermissionsResult can
     * continue the request later. Without storage permission it shows a rationale when Android
     * asks for one, otherwise it requests the permission at once, using the type as the request
     * code. With permission already granted it maps type 1, 2 or 3 to the RingtoneManager
     * constant, sets the ringtone and clears the pending state.
     */
    private void requestRingtoneSet(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // Uses the stored type as the request code, so
                                                        // onRequestPermissionsResult's cases 1 to 3 match
                                                        // the three ringtone kinds.
                                                        ActivityCompat.requestPermissions(Podcast14437.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                    default:
                                                        permissionRequestType = -1;
                                                        permissionTrackIndex = -1;
                                                        break;
                                                }
                                            }
                                        },
                                        new DialogInterface.OnCancelListener() {

                                            public void onCancel(DialogInterface dialog) {
                                                permissionRequestType = -1;
                                                permissionTrackIndex = -1;
                                            }
                                        });
            }
            else {
                // The request code is the type here too, so the result is routed the same way as
                // after the rationale.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMilliseconds as its maximum
     * age. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads
     * to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.action.LOAD", null, this, Podcast14437_PlaylistManager.class);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast14437_playlist.json");
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows fetched track info. Callers may run off the UI thread, so the UI work is posted to
     * handler. pendingTask and pendingItem are cleared first so a later cancel of the progress
     * dialog has nothing left to cancel.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog of it
                    // re-creates it and runs onPrepareDialog again.
                    removeDialog(PROGRESS_DIALOG_TYPE);
                    String nl = System.getProperty("line.separator");
                    // result is compared by reference with DownloadResult.empty(). With a song
                    // title "X", the title becomes the item title, two line separators and then
                    // "X". The status line reads online when result.status is non-zero, followed
                    // by lines for current and unique listeners, peak listeners, max listeners and
                    // bitrate.
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        int resid = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(resid) + nl +
                                          getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                          getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                          getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                          getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; only title, trackInfoShoutcast and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_TYPE);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * autoPlayPending asks for track 0 to play once the playlist and the service are both ready.
     * autoPlayTrack holds the launching intent's "AutoPlayTrack", with -1 for none.
     * retainingInstance is true from onRetainCustomNonConfigurationInstance until the next
     * onPause. parentChecker is shared by all instances.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private static ParentChecker parentChecker = new ParentChecker();
    private int autoPlayTrack = -1;

    /**
     * Applies the mode to the service and the playlist, whichever exist, and stores its enum name
     * under "REPEAT_MODE" in a private preferences file. commit writes synchronously on the UI
     * thread. A toast shows only for non-empty text, so the options menu paths, which pass null,
     * show none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.norneNix.almunchedhamoodalkhder.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            if (toastString != null) {
                if (toastString.length() > 0) {
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(toastString);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by which. Back or a touch
     * outside the dialog goes to cancelListener, so each caller has to reset its pending state in
     * both places.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    // True if the url differs from the last one that returned bad HTML.
    private boolean differsFromLastBad(String url) {
        // A null url never differs. While lastBadHtml is null, any non-null url differs from it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the given cache service is null (not bound) or the name is null or empty. The
     * sync task passes the service it was created with.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending request, explains why, and on OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult then checks canWriteSettings again
     * and continues with requestRingtoneSet using the stored type and index.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                            {
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                intent.setData(Uri.parse("package:com.norneNix.almunchedhamoodalkhder"));
                                                startActivityForResult(intent, 50);
                                                break;
                                            }
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                permissionRequestType = -1;
                                                permissionTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {

                                    public void onCancel(DialogInterface dialog) {
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                    }
                                });
    }

    /**
     * Hands list to the service while keeping what it is playing. If the service holds a different
     * playlist, the method returns without touching the service. If it holds the same playlist in
     * another object, the service's current index is carried over. When that index is invalid in
     * list, or points at a different track, the current item is searched by item and then by uri,
     * and only a valid result is set. The service's playback state is copied before list becomes
     * the service's playlist.
     */
    private void syncPlaylistWithService(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compared with the playlist field. The receivers assign the new list to that
                // field just before calling here.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    // Example: the service is on index 3 but list now holds a different track
                    // there. The current item is then found by indexOf, or failing that by
                    // indexOfUri, and becomes the new current index.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (!list.isValidIndex(currentTrack) || !AudioItem.isSameTrack(list.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = list.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = list.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (list.isValidIndex(currentTrack)) {
                        list.setCurrentIndex(currentTrack);
                    }
                }
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text first so it survives even when the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays a track in this screen's playlist. The playlist index is set even when nothing plays.
     * Playback needs both an adapter item at trackIndex and a bound service. The service gets the
     * playlist and a play intent with the index, plus a SEEK_TO extra when the cache service has
     * stored a progress of 0 or more for that uri, so the track resumes where it stopped. If the
     * service is not bound yet, the same intent is used to bind to it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position >= 0) {
                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", position);
                    }
                }
                startService(intent);

                // Set to null so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Starts SetRingtoneService for a track after several checks, each with its own toast on
     * failure: external storage mounted, playlist present, valid index, item present, not a live
     * stream. The phone-support check applies only to TYPE_RINGTONE, so notification and alarm
     * sounds can be set on devices without telephony. The service's answer arrives as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneSupport() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
     * other value. The callers here only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneLabel(int type) {
        int resid = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resid);
    }

    /**
     * Creates the adapter on first use, passing this activity as context, click listener and
     * context menu creator. Later calls give the existing adapter the new playlist and, when
     * bound, the cache service. The saved list position is restored afterwards. Autoplay then runs
     * only when both the playlist and the service exist; otherwise the autoplay state is kept for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14437));
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCacheApi(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isPlayingThisPlaylist). A service paused
                // on this same playlist is left paused, and autoPlayTrack is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist's order, else the audio service's, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * "listIndex" comes from the activity's private preferences and defaults to 0, the top of the
     * list.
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

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1). The playlist's
     * playback state name and current index are also saved. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == -1) {
                visible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visible);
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
     * Gates the audio receiver and the prev and next buttons: true only when the service holds the
     * same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    // Settings.System.canWrite() only exists from API level 23 on.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // A device without phone support can't have a ringtone set.
    private boolean hasPhoneSupport() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. Read-only media gives false here, so no ringtone can be set
        // from it.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * refreshAnimating means the refresh animation is wanted but the menu item did not exist yet;
     * onCreateOptionsMenu applies it later. needRefreshAction decides whether the refresh entry
     * stays in the options menu. Both are saved in the instance state.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * Starts a fresh CacheSyncTask. The new task copies the current audioCacheService in its field
     * initializer, so a later change to the field does not reach a task that is already running.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, it only sets
     * refreshAnimating, which onCreateOptionsMenu picks up to start the animation then.
     */
    void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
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
        // ids and texts are paired by position, so both arrays must keep the same order and
        // length. Each view is cast and used without a null check, so all six ids must exist in
        // the info layout.
        for (int i = 0; i < ids.length; i++)
            ((TextView) trackInfoView.findViewById(ids[i])).setText(texts[i]);
    }

    /**
     * Clears refreshAnimating even when the item is missing, so a later onCreateOptionsMenu does
     * not restart the animation.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Hands the current playlist to the manager through its static current playlist before sending
     * SAVE with the file name. The PLAYLIST_SAVED reply is accepted without any further step.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.action.SAVE", null, this, Podcast14437_PlaylistManager.class);
        intent.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast14437_playlist.json");

        Podcast14437_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14437_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether the parent screen is reachable, passing the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now granted and a request is pending, it continues to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    requestRingtoneSet(permissionRequestType, permissionTrackIndex);
                }
            }
            else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls by view id. Play, pause and stop need a bound service.
     * Prev and next go to the service when it is playing this playlist; otherwise they only move
     * the playlist's index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The current playlist is handed over before the play intent, whose index is
                    // the playlist's current index or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other order
                // becomes SEQUENTIAL. The new order is stored on the playlist only, where
                // getPlaybackOrder reads it back.
                Playlist.PlaybackOrder order = getPlaybackOrder();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    order = Playlist.PlaybackOrder.SHUFFLE;
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                }
                else {
                    order = Playlist.PlaybackOrder.SEQUENTIAL;
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                }
                if (playlist != null) {
                    playlist.playbackOrder = order;
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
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

    /**
     * Negative indices are ignored. The playlist reaches the episode screen through the manager's
     * static current playlist, and CLEAR_TOP reuses an episode screen already on the stack. The
     * screen opens once AdLoader.showInterstitial has run its ad step.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast14437_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast14437_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses its group id as the action, handled in onContextItemSelected, and the
        // track index as its item id. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Every play, download and cache entry needs the bound cache service; without it only
            // share can appear.
            if (audioCacheService != null) {
                // First branch: a downloadable remote track not yet downloaded gets download,
                // cancel, stream, pause, stop and rewind entries by cache status. The else branch
                // covers local, non-downloadable or already downloaded tracks with play, pause,
                // stop, rewind and delete.
                if (track != null && track.isDownloadable() && !track.isLocal() &&
                    !audioCacheService.isDownloaded(track.uri)) {
                    if (cacheEnabled) {
                        CacheItem.CacheStatus status;
                        // Downloading is offered only when the status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. While STREAMING, only the plain
                        // download entry is added; "download and play" is left out.
                        boolean canDownload = audioCacheService != null &&
                                              (status = audioCacheService.getStatus(track.uri)) != CacheItem.CacheStatus.QUEUED &&
                                              status != CacheItem.CacheStatus.DOWNLOADING &&
                                              status != CacheItem.CacheStatus.DOWNLOADED &&
                                              status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING. A QUEUED track can therefore both stream and
                    // download.
                    boolean canStream = audioCacheService != null &&
                                        (streamStatus = audioCacheService.getStatus(track.uri)) != CacheItem.CacheStatus.STREAMING &&
                                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                        streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // True only when the service holds this playlist and this row is its current
                    // index.
                    boolean playingThis = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (playingThis && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playingThis &&
                        (audioService.isPlaying() ||
                         audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        // Rewind appears for the playing track only when its position is past 0.
                        // For any other track it appears when the cache service holds a progress
                        // above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean playingThis = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    // This branch reads the playlist's stored playbackState instead of asking the
                    // service. Play is offered unless this row is the one playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!playingThis || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThis) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for a track whose file the cache service reports as
                    // downloaded.
                    if (track != null && audioCacheService.isDownloaded(track.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as their item id, so -1 marks an item not built by this
        // screen and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            // Group 6 opens the progress dialog for the track, whose preparation starts the info
            // fetch. Every other group is an action from the switch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Groups 1 to 3 share one path: the write-settings permission comes first
                        // through requestWriteSettings, then the storage permission through
                        // requestRingtoneSet. Nothing happens unless the matching allowed flag is
                        // set.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(1, trackIndex);
                            }
                            else {
                                requestWriteSettings(1, trackIndex);
                            }
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(2, trackIndex);
                            }
                            else {
                                requestWriteSettings(2, trackIndex);
                            }
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(3, trackIndex);
                            }
                            else {
                                requestWriteSettings(3, trackIndex);
                            }
                        }
                        break;

                    case 4:
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {
                                    // Falls back to the app name when the text is empty. A share
                                    // chooser is started only when an item was found.
                                    String text = describeItem(track);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    case 11:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // A fresh request code per tap keeps this PendingIntent from
                                // reusing an earlier one for another track under the same code.
                                int id = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, track.title, id);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                                        intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false);
                                }
                                else {
                                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // Stream (14) and play (15) both go through playTrack, which resumes from
                        // any cached progress.
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only when this row is the current track of the
                            // playlist the service holds.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 18:
                    {
                        // For the playing track the service seeks to 0 and the stored progress is
                        // reset. For any other track only the stored progress is reset, which
                        // needs the cache service. The list is redrawn only when something
                        // changed.
                        boolean changed = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19:
                        // Deletes the cached file directly when the cache service is bound, else
                        // through a DELETE intent. The DELETED broadcast later shows a toast when
                        // the uri belongs to this playlist.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(track.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", track.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    pendingItem = track;
                    showDialog(PROGRESS_DIALOG_TYPE);
                }
            }
            // Returns true for every handled group, even when a precondition failed and nothing
            // happened.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state, reads autoplay from the intent and then obtains the
     * playlist: by asking the manager to load or expand it, or by building it straight from the
     * track resources. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14437_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the info dialog was showing or a fetch was
            // pending, so the playlist load below uses a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is -1 unless the launching intent names a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit "AutoPlayTrack" autoplays from here; nothing asks for track 0.
        autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing is started. Otherwise an expandable playlist is loaded with a one-day maximum
        // age, 86400000 ms, or 0 when track info is showing or being restored. A plain one is
        // built at once.
        if (!Podcast14437_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14437_track_types, R.array.Podcast14437_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast14437/podcast_playlist_8";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast14437_track_files, R.array.Podcast14437_track_titles, R.array.Podcast14437_track_descriptions, R.array.Podcast14437_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.playbackOrder = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;

                tracks.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast14437_Episode";

                // The built playlist goes straight to the adapter; onServiceConnected later hands
                // it to the service.
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else {
            // With a saved state these flags were restored above, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14437_track_types, R.array.Podcast14437_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Starts the refresh animation only while the manager is expanding; plain loading
            // shows none.
            if (Podcast14437_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Make the volume control change the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Only the rotation is kept from the default display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog; this is why the info fetch starts there and not here. The info dialog
     * keeps its inflated view in trackInfoView. Both OK and cancel clear showingTrackInfo so it is
     * not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case INFO_DIALOG_TYPE:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;

            case PROGRESS_DIALOG_TYPE:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling stops the fetch and removes the dialog, so the next request
                    // builds a fresh one. With no pending task it is cancelled without further
                    // steps.
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_TYPE);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share entry becomes an always-visible action with its icon when shareAction is set,
        // and is removed otherwise.
        if (shareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when the playlist is expandable. A refresh requested before
        // the menu existed starts animating now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into the same layout as onCreate once a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any running track info fetch and drops the item and the audio service reference
     * before the base class tears down.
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
     * handled starts true, and any case that sets it false, or any unknown id, falls to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
            {
                boolean foundit = false;
                // Uses the same condition as onPrepareOptionsMenu: the service holds this playlist
                // and a current index exists. Otherwise a toast reports that there is no current
                // track.
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingThisPlayList && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast14437_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast14437_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        foundit = true;
                    }
                }
                if (!foundit) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh:
                // Saves the scroll position before expanding so the list can return to the same
                // row when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Both shuffle ids set handled to false and go to the base class.
            case R.id.shuffle_mode_off:
            {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }
            // The repeat entries apply the mode without a toast, and fall through to the base
            // class when there is no playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                String text = "";
                // An active service supplies its now-playing text, skipped when it equals the
                // no_track string, followed by the current item's uri. Otherwise the playlist's
                // current item is described. An empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (handled) {
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the row and playback state so restoreListPosition can return to the same place.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title, using track_has_no_title
     * when empty, and shows each of the other sections only when its text is non-empty. For the
     * progress dialog it starts the fetch for pendingItem, and each fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG_TYPE:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    public void run() {
                                        // Scrolling is posted so it runs after the new text is
                                        // laid out; an earlier scrollTo would be clamped to the
                                        // old content height.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG_TYPE:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // an empty result at once. Other live streams go through StreamInfoTask.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            MetadataListener resultHandler =
                            new MetadataListener() {

                                public void onTaskCompleted(String badUri, DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(resultHandler);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener resultHandler =
                        new MetadataListener() {

                            public void onTaskCompleted(String badUri, DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultHandler);
                            pendingTask = task;
                            try {
                                String mediaPath = item.uri;
                                // The playlist folder is prefixed when non-empty: folder "audio"
                                // and uri "ep1.mp3" open "audio/ep1.mp3" from the assets.
                                String prefix = playlist.folder;
                                if (prefix != null && !"".equals(prefix)) {
                                    mediaPath = prefix + "/" + mediaPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(mediaPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and an empty result is shown, so the progress dialog still goes
                                // away.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(resultHandler);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch. Removal is posted so it happens
                    // after the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            public void run() {
                                removeDialog(PROGRESS_DIALOG_TYPE);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track only when the service holds this playlist and it has a current
        // index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showCurrent = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlayingThisPlayList && currentTrack != -1) {
                    showCurrent = true;
                }
            }
            item.setVisible(showCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtoneSet. A grant sets the stored track as the
        // matching sound. A denial, or an empty result from an interrupted request, does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to the base
        // class.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. An EXPANDED status expands again, a
        // SAVED status loads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast14437_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so a fetch cut off by recreation restarts: onCreate sets
        // restoringTrackInfo and the item is fetched again when the progress dialog is prepared.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 2, and starts the cache service
     * before binding it, so it keeps running after onStop unbinds. When the cache service is
     * already bound, the cache files are selected again. Each receiver is registered only when its
     * field is null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to match this screen while it is
            // bound.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast14437_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
    }

    /**
     * Tears down in a set order. An expandable playlist is saved unless the manager is busy saving
     * or expanding. The cache sync is cancelled and the audio service unbound. The adapter drops
     * the cache service. The save request goes out while the cache reference is still set, and
     * only then is that service unbound and the field set to null. Finally all four receivers are
     * unregistered, the view references are set to null and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast14437_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCacheApi(null);
        }

        // give the cache service a chance to save itself
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding after requestSave keeps the bound reference valid for that call.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        // -1 means no title color, and the previous swatchColor is kept.
        if (swatchTitleColor != -1) {
            swatchColor = swatchTitleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Process status broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any broadcast is ignored unless the service is playing this screen's playlist, so
            // another list's playback cannot move this seek bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
                // A state change redraws the list so each row shows the new playback state.
                String stateName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatTime(seekPosition));
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title and is kept in statusText.
                String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into list redraws, cache syncs and toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }

            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only for a uri that belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast14437.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                // A load of either the shared cache file or this screen's file starts a new sync,
                // because statuses may have changed.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                                         filename.equals("Podcast14437_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // Cancelled downloads are not reported to the user.
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
            }

            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                // Error messages are shown only when non-empty.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast14437.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the current one with
     * repeat reset to OFF and the previous playback order kept. It is synced with the service,
     * shown in the list, and handed to the service again when the service held no list or the old
     * one. A failed load leads to expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced, against the old playlist.
                boolean wasPlayingCurrentList = (audioService != null &&
                                                 (audioService.getPlaylist() == null ||
                                                  audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before replacing the playlist, so the old list's order carries over.
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist list = Podcast14437_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    // Only a loaded playlist is saved here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (wasPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is rebuilt by expanding the resources.
                expandPlaylist();
            }
            else if ("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlayingCurrentList = (audioService != null &&
                                                 (audioService.getPlaylist() == null ||
                                                  audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist list = Podcast14437_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (wasPlayingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshing();
            }
            else if ("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.norneNix.almunchedhamoodalkhder.Podcast14437.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // status must be the name of a PlaylistStatus constant; Enum.valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING is acted
                    // on.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results: RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache status of the playlist's items in line with the cache service
     * in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * A copy of the activity's field taken when the task is created, so onStop setting that
         * field to null does not affect a running sync. isCachedFileAvailable is handed this copy.
         */
        private final AudioCacheService audioCacheService = Podcast14437.this.audioCacheService;

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns true when any cache entry changed. Pinned entries are unpinned when
         * StorageUtils.isExternalStorageAvailable() is false or their file is gone. Downloaded, unpinned
         * entries are pinned when both hold and are otherwise reset to NONE. With the audio
         * service connected, three more steps run. Queued remote, non-live entries are downloaded
         * again when auto download is on. PLAYING or STREAMING marks move to STOPPED on all but
         * the service's current item. That item is marked STREAMING, PLAYING or PAUSED.
         * Cancellation is checked before each item.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            // Runs on a background thread and reads the activity's playlist and audioService
            // fields directly. Only the cache service is held as a copy.
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {

                // Read once per sync, so a storage change during the loop is seen only by the next
                // sync.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isExternalStorageWritable();

                if (audioService != null) {
                    boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When another playlist plays, AudioItem.empty() stands in. The
                    // isThisPlaylistPlaying checks below keep any match against it from changing a
                    // status.
                    AudioItem currentItem = (isThisPlaylistPlaying ?
                                               audioService.getCurrentItem() :
                                               AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Example: a downloaded entry whose file was deleted fails
                                // isCachedFileAvailable, so it is unpinned and changed becomes
                                // true, which makes onPostExecute redraw the list.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the cacheItem fetched above, before the pin or
                                // status change in this pass.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadsAllowed &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                           (!isThisPlaylistPlaying ||
                                            !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (isThisPlaylistPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pinning steps run; playback marks are
                    // left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the UI thread and redraws the list only when the sync changed an entry and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() &&
                changed &&
                recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
