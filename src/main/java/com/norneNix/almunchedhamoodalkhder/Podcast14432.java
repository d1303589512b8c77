/*
 * Lists podcast episodes in a RecyclerView and drives their playback and downloads through two
 * bound services: an audio service that holds the active playlist, and a cache service that tracks
 * downloaded files and saved progress. The playlist is built straight from resource arrays in
 * onCreate, or, when those arrays need expanding, loaded or expanded by the playlist manager
 * service, whose broadcasts hand the result back through PlaylistManagerReceiver. onStart binds
 * both services and registers four local receivers, and onStop unbinds and unregisters them, so
 * any code that uses a service must accept a null field between those calls. CacheRefreshTask runs
 * in the background to bring each episode's cache status in line with the files on disk and the
 * player state, then redraws the list.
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

public class Podcast14432 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuCreator {

    /**
     * Theme colour, with -1 meaning not yet resolved; onCreate fills it once, and the share
     * actions pass it to ActivityHelper.getAppName for their fallback text.
     */
    int themeId = -1;
    /**
     * Last text put in the track title view by showStatusText; it is saved in onSaveInstanceState
     * and shown again in onCreate, so an error message survives recreation.
     */
    private String statusText;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step. Both are -1 when nothing is pending, and every path that ends a request resets them
     * together.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int stateFlagA = -536870913;
    private int stateFlagB = -536870913;
    /**
     * Static switch that gates the download entries in the long-press menu; it is shared by every
     * instance of this screen.
     */
    private static boolean downloadsEnabled;
    /**
     * audioBound is true from onServiceConnected until a disconnect or onStop. audioConnectPending
     * marks a bind that has been requested, so onStart does not bind twice and onStop still
     * unbinds a connection that has not arrived yet.
     */
    private boolean audioBound = false;
    private boolean audioConnectPending = false;
    /**
     * Feature switches that decide whether the long-press menu offers ringtone, notification and
     * alarm setting and per-episode sharing, and whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Phase of the blinking time label; blinkTimer flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on the
     * UI thread even when a metadata task callback calls showTrackInfo from elsewhere.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning no request. The
     * service connection or setupAdapter consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track arrays need expanding by the playlist manager instead of being built in
     * place. It is saved across recreation, and onRestart and onStop only touch the manager when
     * it is set.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0. It is cleared after use, so a later reconnect does not
     * start playback again.
     */
    private boolean autoPlayFirst;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view shows progress. It is null when the menu has not been
     * built or needRefreshAction removed the item, and in that case the animation is recorded in
     * progressPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; it is set when the playlist is expandable,
     * because only then can a refresh re-expand it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Texts and scroll offset for the track info dialog. showTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Playlist the adapter shows. When the audio service already holds the same playlist, the
     * connection callback replaces this with the service's own instance, so the current index and
     * playback state are shared.
     */
    private Playlist playlist;
    /**
     * Set on connection and cleared only in onDestroy; every use checks for null.
     */
    private AudioService audioService;
    /**
     * Receives the audio service and reconciles its playlist with this screen's, then runs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the result is null-checked below
            // together with the playlist.
            ServiceBinder mediaBinder = (ServiceBinder) binder;
            audioService = (AudioService) mediaBinder.serviceReference.get();
            audioBound = true;

            // Reconciles only when this screen already has a playlist. If loading is still under
            // way, PlaylistManagerReceiver hands the list over when it arrives.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service holds nothing, so it takes this playlist as the active one, with
                // player type 2.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }
                // A new refresh task on every connection lets the cache statuses pick up the
                // player's current state.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();
                // autoPlayTrack wins over autoPlayFirst. Both are cleared, so a later rebind
                // cannot start playback again; for example, AutoPlayTrack=3 plays index 3 and
                // leaves autoPlayTrack=-1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The goto_current_track entry depends on the service's playlist, so the menu is
            // prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its reference until onDestroy, and the null
            // checks elsewhere do not catch a disconnected service.
            audioBound = false;
        }
    };
    private AudioCacheService cacheService;
    private AudioCacheApi audioCacheApi;
    /**
     * Receives the cache service, points it at its data files and hands it to the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and loads this screen's own file each time the service
            // connects; onStart repeats the same two calls when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.ensureLoaded("Podcast14432_cache.dat");

            // If the audio service is on this same playlist, it is marked active again.
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        audioService.setActive(true);
                }
            }
            // The cache service is passed where an AudioCacheApi is expected, so rows can show
            // download state and saved progress.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setAudioCacheApi(cacheService);

            // CacheRefreshTask captures cacheService when it is constructed, so it has to be
            // created after the field is assigned above.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the adapter drops its cache reference, so rows stop querying a service
            // that has gone.
            cacheBound = false;
            audioCacheApi = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setAudioCacheApi(null);
        }
    };
    /**
     * Cache-binding counterparts of audioBound and audioConnectPending, with the same roles in
     * onStart and onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Most recently started refresh task; onStop cancels this one and clears the field.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cached lookup of the track title view. It is reset to null in onStop and after playTrack, so
     * the next showStatusText looks it up again.
     */
    private TextView trackTitleView;
    /**
     * Null checks guard every use; onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    /**
     * Each tick shows the time label when blinkVisible is true and hides it otherwise, then flips
     * the flag, so the label alternates between visible and hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and the time label. It posts itself again
     * after 1000 ms only while the service reports playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives it, and
                    // the label is reset to 0:00 rather than formatted.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        // The time label is looked up lazily and cached for later ticks.
                        if (currentTimeText == null)
                            currentTimeText = (TextView) Podcast14432.this.findViewById(R.id.time_current);
                        if (currentTimeText != null)
                            currentTimeText.setText(FormatUtils.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeText == null)
                            currentTimeText = (TextView) Podcast14432.this.findViewById(R.id.time_current);
                        if (currentTimeText != null)
                            currentTimeText.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                }
            }
        }
    };
    /**
     * Dark swatch colour kept from onToolbarSwatchReady.
     */
    private int toolbarColor;


    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Wraps the play intent in a service PendingIntent. Android treats PendingIntents that differ
     * only in extras as the same one, so callers pass a fresh requestCode to keep each track's
     * extras apart.
     */
    static PendingIntent createPlayPendingIntent(Context c, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(c, requestCode, createPlayIntent(c, playlist, trackIndex, title), 0);
    }

    /**
     * The PLAY intent carries the track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix and an optional non-empty title. It also nests a
     * PendingIntent that asks the manager to load Podcast14432_playlist.json.
     */
    private static Intent createPlayIntent(Context c, Playlist playlist, int trackIndex, String title) {
        Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, c, AudioService.class);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_ID", playlist.id);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_MANAGER_PREFIX", Podcast14432_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TITLE", title);

        Intent loadPlaylistIntent = Podcast14432_PlaylistManager.createLoadIntent(c, "Podcast14432_playlist.json");
        // RequestCodes.next() gives the nested load intent its own request code, so it does not
        // collide with the outer play PendingIntent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(c, RequestCodes.next(), loadPlaylistIntent, 0);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return i;
    }

    // Builds the "listening to" share text for an item: title (artist, album, date) uri
    private String describeItem(AudioItem item) {
        // Extra details follow the title in brackets. Examples: artist A and album B give "T (A,
        // B) uri"; album B only gives "T (B) uri"; a date only gives "T (Mar 3) uri"; no details
        // give "T uri". Without a title the bare uri is used, and a null item gives an empty text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasDate)
                            details += ", " + formatPubDate(pubDate);
                    }
                    else if (!hasAlbum) {
                        if (hasDate)
                            details += formatPubDate(pubDate);
                    }
                    else {
                        details += album;
                        if (hasDate)
                            details += ", " + formatPubDate(pubDate);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a single space always separates it
                // from the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format string, even when the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Parses the feed date with DateParser and formats it as a locale-aware date with an
     * abbreviated month and no time of day.
     */
    private String formatPubDate(String pubDate) {
        Date date = DateParser.parse(pubDate);
        return DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * True whenever the audio service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Applies the repeat mode to the service and to the playlist, stores its enum name under
     * REPEAT_MODE in a private preferences file, and shows the message if one is given. The
     * options menu passes null and so shows no message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.norneNix.almunchedhamoodalkhder.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored as the enum name, so it can be read back with valueOf.
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }

        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // One Toast is reused, so quick taps on the repeat indicator replace its text
                // instead of queuing several toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only rebinds the playlist and cache
     * service, then restores the scroll position and handles any pending autoplay. It does nothing
     * while the RecyclerView is missing.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.podcast_list_row_podcast14432;
            EpisodeAdapter adapter = new EpisodeAdapter(this, Podcast14432.this, this, playlist, cacheService, layoutId);
            recyclerView.setAdapter(adapter);
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setAudioCacheApi(cacheService);
            }
        }

        // Restored after the adapter has its playlist, so the saved row index refers to the rows
        // now shown.
        restoreScrollPosition();

        // Java gives && higher precedence than ||, so the test is stopped || (paused && other
        // playlist). For example, a service paused on this same playlist is left alone, while a
        // stopped service always starts the track.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
                    playTrack(autoPlayTrack);
                // Cleared whether or not playback started, so the launch request is used at most
                // once.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method returns early and leaves autoPlayFirst
                // untouched.
                if (!autoPlayFirst)
                    return;
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The order comes from the playlist first, then from the audio service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null)
                order = playlist.playbackOrder;
            else if (audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to row 0, and scrolls
     * there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). It also
     * stores the playlist's playback state name and current track index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
                currentIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes into the manager's static
     * slot before startService. The PLAYLIST_SAVED broadcast has no branch in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.action.SAVE", null, this, Podcast14432_PlaylistManager.class);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast14432_playlist.json");
        Podcast14432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand from
     * the resource arrays instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.action.LOAD", null, Podcast14432.this, Podcast14432_PlaylistManager.class);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast14432_playlist.json");
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // -1 means the swatch supplied no dark colour, and the previous value is kept.
        if (darkColor != -1) {
            toolbarColor = darkColor;
        }
    }

    /**
     * Sets up the list, restores the track-info and menu state, reads the autoplay request, and
     * then either builds the playlist at once or leaves it to the playlist manager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast14432_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (themeId == -1)
            themeId = ActivityHelper.getThemeColor(this);

        // True when a restore finds the track info dialog showing or a track info fetch
        // interrupted. In that case the playlist load below uses a maximum age of 0 instead of a
        // day.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a fetch was under way; restoring it lets onPrepareDialog
            // for dialog 3 start the fetch again.
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                showStatusText(statusText);
            // Both menu flags are restored, so a refresh animation that was running shows again
            // once the menu is rebuilt.
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start once the service and playlist are ready, or -1 for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // The manager is idle, so this screen decides. An expandable playlist is loaded from file,
        // and a fixed one is built from the arrays and shown at once.
        if (!Podcast14432_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14432_track_types, R.array.Podcast14432_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is reused.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Uses the same id, source, repeat mode and item class as expandPlaylist, so
                // playlists from either path have matching settings.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast14432/podcast_playlist_4";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Podcast14432_track_files,
                        R.array.Podcast14432_track_titles, R.array.Podcast14432_track_descriptions,
                        R.array.Podcast14432_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.playbackOrder = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast14432_Episode";
                playlist = expander.build();
                setupAdapter();
            }
        }
        else {
            // The manager is busy, and its result will arrive by broadcast. A fresh start works
            // out expandability here, while a restored start keeps the saved flags.
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14432_track_types, R.array.Podcast14432_track_files);
            // Shows the refresh animation for an expansion that is already running; without a menu
            // yet, this only sets progressPending.
            if (Podcast14432_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the contentAdLayout container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is kept in screenRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            screenRotation = defaultDisplay.getRotation();
    }

    /**
     * For an expandable playlist, resets the ad loader and checks the manager's saved status:
     * EXPANDED expands again, SAVED reloads the file with the one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast14432_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The playlist is handed to the service before the PLAY action, so the
                        // service plays this list from its current index, or from 0 without a
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                        i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, the step is left to the service;
                    // otherwise only the local cursor moves and the rows are redrawn, and a
                    // missing playlist shows an error toast.
                    if (isPlaylistPlaying()) {
                        Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as previous, using the manual advance mode for the local step.
                    if (isPlaylistPlaying()) {
                        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other
                    // order becomes SEQUENTIAL. The new order goes onto the playlist only; the
                    // service is not told and nothing is stored.
                    Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                    int toastId = 0;
                    if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                        playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                        toastId = R.string.audio_shuffle_is_on;
                    }
                    else {
                        playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                        toastId = R.string.audio_shuffle_is_off;
                    }
                    String toastMessage = getString(toastId);
                    if (playlist != null)
                        playlist.playbackOrder = playbackOrder;
                    Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
                    // mode counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }

    }

    /**
     * Inflates the podcast list menu, then keeps or removes the share and refresh entries
     * according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shown, share is forced onto the toolbar as an always-visible action with the share
        // icon.
        if (shareVisible) {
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

        // Captures the refresh item so start/stopRefreshAnimation can drive its action view, and
        // starts an animation requested before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            // With the item gone, refreshItem is nulled, so later animation requests only set
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and the playlist
        // has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (sameList) {
                    visible = currentIndex != -1;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; branches that do nothing here set it to false so the base class gets
        // the item.
        boolean handled = true;
        switch (item.getItemId()) {
            // The shuffle menu entries are passed on to the base class.
            case R.id.shuffle_mode_off:
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            // The repeat entries apply the mode without a toast; with no playlist they go to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;
            // With an active service, the text is listening_to(now-playing text), unless that
            // equals the no_track string, followed by the current item's uri. Otherwise the
            // playlist's current item is described, and if the text is still empty the app name is
            // used.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack)) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appName = ActivityHelper.getAppName(this, themeId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
            }
            break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so setupAdapter returns to the
                // same row when the expanded playlist arrives.
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Opens the episode screen for the track the service is on; CLEAR_TOP reuses an
            // episode screen already in the task. The playlist travels through the manager's
            // static slot, not the intent.
            case R.id.goto_current_track:
                boolean scrolledToCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (sameList && currentIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast14432_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast14432_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        scrolledToCurrentTrack = true;
                    }
                }
                // Reached when there is no service, a different playlist or no current index.
                if (!scrolledToCurrentTrack)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.preferences:
                // Opens the podcast preferences screen, which supplies the default play mode read
                // in onStart.
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the episode screen for the tapped row after the interstitial step; negative positions,
     * such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        Intent i = new Intent(this, Podcast14432_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", position);
        Podcast14432_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen starts through ActivityStarter, after AdLoader.showInterstitial.
        AdLoader.showInterstitial(this, new ActivityStarter(this, i));
    }

    /**
     * The group id encodes the action and the item id carries the row position: 11 download and
     * play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
     * share. onContextItemSelected dispatches on these, and without the cache service only share
     * can appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item;
        item = playlist.getItem(position);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null) {
            // This branch covers remote, downloadable items that are not downloaded yet; the else
            // branch covers downloaded, local or non-downloadable items.
            if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
                if (downloadsEnabled) {
                    CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; download-and-play is also withheld while it is streaming.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (isDownloading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // A row is current only if the service holds this playlist and the row is the
                // playlist's current index.
                boolean isAudioActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isAudioActive && playlist.isCurrentIndex(position);
                if (isCurrent && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                // Stop, and rewind once the position is past 0, apply to a current row that is
                // playing or paused. Other rows get rewind only when the cache service has saved
                // progress above 0 for them.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean isAudioActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrent = isAudioActive && playlist.isCurrentIndex(position);
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Here the state comes from playlist.playbackState. Play is offered unless this
                // row is current and Playing, pause while it is Playing or Preparing, and stop
                // unless it is Stopped.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (playbackState != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items the cache service reports as downloaded.
                if (item != null && cacheService.isDownloaded(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position, and -1 means the item did not come from this screen's menu,
     * so the base class gets it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();

        // Group 6 stores the item as pendingItem and shows the progress dialog (id 3), whose
        // onPrepareDialog starts the metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 first need the write-settings permission on Android 6 and later; with
            // it, setRingtoneWithPermission goes on to the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, menuItemIndex);
                    else
                        requestWriteSettingsPermission(1, menuItemIndex);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, menuItemIndex);
                    else
                        requestWriteSettingsPermission(2, menuItemIndex);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, menuItemIndex);
                    else
                        requestWriteSettingsPermission(3, menuItemIndex);
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares the item's description, or the app-name fallback when the description
                    // is empty; errors are toasted and no intent is sent.
                    Intent i = null;
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                String appName = ActivityHelper.getAppName(this, themeId);
                                text = getString(R.string.listening_to, appName);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);

                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (i != null)
                        startActivity(i);
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Download-and-play is for downloadable items that are not live streams. A
                    // fresh request code gives each download its own play PendingIntent, and
                    // without a bound cache service the same request goes out as a DOWNLOAD intent
                    // carrying the autoplay extras.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int intentRequestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, menuItemIndex, audioItem.title, intentRequestCode);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes out as an intent with
                        // AUTOPLAY false; with one, the service is called directly.
                        if (cacheService == null) {
                            Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);

                            startService(i);
                        }
                        else
                            cacheService.download(audioItem.uri, false);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; the action is dropped without it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream and play share one path: playTrack resumes from saved progress when there
                // is any.
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row the service is currently on; other rows are
                // ignored.
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = sameList && playlist.isCurrentIndex(menuItemIndex);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = sameList && playlist.isCurrentIndex(menuItemIndex);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 18:
                // The current row seeks the service to 0 and clears its saved progress. Another
                // row only has its saved progress cleared, which needs the cache service, and rows
                // are redrawn only when something changed.
                if ((audioService != null && playlist != null)) {
                    boolean rewound = false;
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = sameList && playlist.isCurrentIndex(menuItemIndex);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletion goes through a DELETE intent when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", audioItem.uri);

                            startService(i);
                        }
                        else
                            cacheService.deleteFromCache(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then checks storage permission. The requestCode passed to
     * requestPermissions is the ringtone type (1 to 3), so onRequestPermissionsResult can tell
     * which sound to set. With the permission granted, the type is mapped to its RingtoneManager
     * constant and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // When Android says a rationale is due, the explanation dialog comes first and its OK
            // button makes the actual request; cancel or dismiss clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast14432.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String text = getString(R.string.file_save_permission_request);
                showRationaleDialog(text, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why write-settings access is needed. OK opens the system page for this package with
     * request code 50, and onActivityResult uses the stored values to resume; cancel clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings page show this app's switch.
                        i.setData(Uri.parse("package:com.norneNix.almunchedhamoodalkhder"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String text = getString(R.string.write_settings_permission_request);
        showRationaleDialog(text, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value it
     * receives.
     */
    private void showRationaleDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Sets the playlist's current index first, so the service receives a list already pointing at
     * the track. Nothing happens when the adapter has no item at that index or the service is not
     * connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                // Saved progress of 0 or more is passed as SEEK_TO, so a partly heard episode
                // resumes where it stopped.
                if (cacheService != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress >= 0) {
                        i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", progress);
                    }
                }
                startService(i);

                // Forces showStatusText to look the view up again.
                trackTitleView = null;
                // If the bind flag is down, binding with the play intent reattaches
                // audioConnection.
                if (!audioBound) {
                    audioConnectPending = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Requires mounted external storage and a valid playlist item. Live streams cannot be set, and
     * a ringtone cannot be set on a device without a phone radio. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String localizedTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, localizedTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isMobileDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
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
            String localizedTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, localizedTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the callers shown pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = -1;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    /**
     * Dialog 2 is the track info view, built once and filled in onPrepareDialog. Dialog 3 is an
     * indeterminate progress dialog shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog, onSaveInstanceState and
                // updateTrackInfoLabels can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                int titleId = R.string.track_info_dialog_title;
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(titleId)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alertDialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes dialog 3, so the next showDialog(3)
                // builds a fresh one. With no task pending, the dialog is kept for reuse.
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown, so dialog 2 is refilled from the current fields and dialog
     * 3 starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (heading, divider line and text) is shown only when its text is
                // non-empty and hidden with GONE otherwise; the title alone falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = null;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        text.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if (artist != null && artist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(artist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if (album != null && album.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(album);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if (year != null && year.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(year);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcastInfo = trackInfoShoutcast;
                    if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(shoutcastInfo);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    String description = trackInfoDescription;
                    if (description != null && description.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(description);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted, so the saved offset is applied after the new
                            // text has been laid out; scrolling at once would be limited by the
                            // old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Live streams are queried with StreamInfoTask only when their uri differs from
                // lastBadHtml; otherwise the dialog opens at once with an empty result. Assets run
                // AssetInfoTask on an opened file descriptor, and anything else runs MetadataTask
                // on the uri.
                final AudioItem info = pendingItem;
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        if (isNewBadHtml(info.uri)) {
                            pendingItem = info;
                            MetadataListener listener = new MetadataListener() {
                                @Override
                                public void onTaskCompleted(String badUri, DownloadResult result) {
                                    showTrackInfo(info, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(info.uri);
                        }
                        else {
                            showTrackInfo(info, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = info;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onTaskCompleted(String badUri, DownloadResult result) {
                                showTrackInfo(info, result);
                            }
                        };
                        if (info.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                AssetManager assetManager = getAssets();
                                String path = info.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed to the asset path:
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = assetManager.openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(info, DownloadResult.empty());
                                        }
                                    });
                            }
                        }
                        else {
                            MetadataTask task = new MetadataTask(listener);
                            pendingTask = task;
                            task.execute(info.uri);
                        }
                    }
                }
                else {
                    // Without an item the dialog is removed and no_track is toasted, posted so
                    // this happens after onPrepareDialog returns.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast14432.this, R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        });
                }
                break;
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false. The
     * field itself is not changed here.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml))
                result = true;
        }
        return result;
    }

    /**
     * volatile, so a value written on one thread is seen by the main thread when onPrepareDialog
     * reads it; it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; it is saved under GettingTrackInfo, so a recreated screen
     * can restart the fetch.
     */
    private AudioItem pendingItem;
    /**
     * Running fetch task, cancelled when dialog 3 is cancelled and in onDestroy.
     */
    private PendingTask pendingTask;

    /**
     * Clears the pending fields at once, then posts the UI work to the main thread through the
     * handler, because task callbacks may arrive on another thread.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // A real result (not the DownloadResult.empty() instance) turns the title into
                    // the item title, a blank line and the stream's song title, and lists status,
                    // listeners, peak, maximum and bitrate one per line in the shoutcast section.
                    if (result != null && result != DownloadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        description = result.getSongTitle();
                        if (description.length() > 0)
                            description = audioItem.title + sep + sep + description;
                        else
                            description = audioItem.title;
                        trackInfoTitle = description;
                        description = "";


                        // A non-zero status selects the online text, and 0 the offline text.
                        String s = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = s + sep;
                        s = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        description += s + sep;
                        s = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        description += s + sep;
                        s = getString(R.string.metadata_max_listeners, result.maxListeners);
                        description += s + sep;
                        s = getString(R.string.metadata_bitrate, result.bitrate);
                        description += s;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item, and the scroll offset starts at the
                    // top.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Remembers the text for saving, and shows it in the track title view, looked up lazily.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * True only for a bound cache service, a non-empty file name, and an existing file at the path
     * the service gives for it.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the given playlist in line with the one the audio service currently holds.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The current track is carried over only in one case. The service's list must fail
                // isSameObject against the current playlist and pass isSamePlaylist against newPlaylist.
                // If the service's list fails isSameObject but also fails isSamePlaylist, the method
                // returns before handing anything to the service.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's old index is kept only if the new list holds the service's
                    // current track at that index. Otherwise the track is found by item, then by
                    // uri; for example, after one episode is inserted at the top, index 3 moves to
                    // 4.
                    int prevIndex = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(prevIndex) || !AudioItem.isSameTrack(newPlaylist.getItem(prevIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            prevIndex = newPlaylist.indexOf(audioItem);
                            if (prevIndex == -1) {
                                prevIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            prevIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(prevIndex))
                        newPlaylist.setCurrentIndex(prevIndex);
                }
                // In both cases the new list takes the service's playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Re-reads the default play mode, binds the audio service with its START action, starts and
     * binds the cache service, and registers the four local receivers, each only if it is not
     * already present.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioConnectPending) {
            audioConnectPending = true;
            Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so its lifetime is not tied to this
            // binding alone; BIND_IMPORTANT raises its priority while bound.
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.ensureLoaded("Podcast14432_cache.dat");
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach the receivers.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Reacts to the audio service only while it holds this playlist. State changes redraw the
     * rows, position changes move the seek bar and time label, and errors go to the track title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaylistPlaying = isPlaylistPlaying();

            if (!isPlaylistPlaying) {
                return;
            }

            if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);

                    if (currentTimeText == null)
                        currentTimeText = (TextView) Podcast14432.this.findViewById(R.id.time_current);
                    if (currentTimeText != null)
                        currentTimeText.setText(FormatUtils.formatTime(currentPosition));

                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * Cache status changes redraw the rows, a deletion of an item in this playlist shows a toast,
     * a load of either cache file starts a refresh task, and errors are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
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
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast14432.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this screen uses start a refresh; loads of other
                    // files are ignored.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast14432_cache.dat")) {
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null)
                            cacheRefreshTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast14432.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background reconciliation of cache entries against the files on disk and the player state.
     * It returns a Boolean telling whether any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Captured when the task is created, so the background loop keeps the same service even
         * after onStop clears the activity's field.
         */
        private final AudioCacheService cacheService = Podcast14432.this.cacheService;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and it reported a change; a
            // cancelled task leaves the list alone.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;

            // Runs off the main thread and reads the playlist and audio service fields directly,
            // and the cache service captured when the task was created. Without a playlist or
            // cache service it reports no change.
            if (playlist != null && cacheService != null) {
                // allowLocalFiles (external storage available) decides whether cached files count
                // as present; cacheOnLaunched (storage writable) decides whether queued downloads
                // are started again.
                boolean allowLocalFiles = StorageUtils.isExternalStorageAvailable();
                boolean cacheOnLaunched = StorageUtils.isExternalStorageWritable();
                if (audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item is used only when it holds this playlist;
                    // otherwise AudioItem.empty() stands in for it.
                    AudioItem currentItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentItem);

                        if (cacheService.isInCache(uri)) {
                            CacheItem c = cacheService.getCacheItem(uri);
                            // An entry flagged downloaded whose file is gone, or whose storage is
                            // unavailable, is unpinned. An entry with DOWNLOADED status but no
                            // downloaded flag is pinned if its file exists and reset to NONE
                            // otherwise, and both count as a change.
                            if (c.downloaded) {
                                if (!(allowLocalFiles && cachedFileExists(cacheService, c.fileName))) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (c.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (allowLocalFiles && cachedFileExists(cacheService, c.fileName))
                                    cacheService.setPinned(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                changed = true;
                            }
                            CacheItem.CacheStatus status = c.status;
                            // Queued downloadable, non-live items are started again only when
                            // storage is writable.
                            if (cacheOnLaunched && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isSame || !isCurrentTrack)) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track takes STREAMING or PLAYING from the service while
                        // playing, PAUSED while paused, and keeps its status when stopped.
                        if (isSame && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }

                    }
                }
                else {
                    // Without the audio service, only the file checks run; entries that already
                    // match their files are skipped with continue and do not count as changes.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (cacheService.isInCache(uri)) {
                            CacheItem c = cacheService.getCacheItem(uri);
                            if (c.downloaded) {
                                if (allowLocalFiles && cachedFileExists(cacheService, c.fileName))
                                    continue;
                                cacheService.setPinned(uri, false);
                            }
                            else {
                                if (c.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;
                                if (allowLocalFiles && cachedFileExists(cacheService, c.fileName))
                                    cacheService.setPinned(uri, true);
                                else
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.norneNix.almunchedhamoodalkhder.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist loaded or expanded by the manager, brings it in line with the audio
     * service, and rebinds the adapter. A failed load turns into an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Worked out before the playlist field is replaced, so it compares against the
                    // old list: it is true when the service holds nothing or already plays this
                    // list.
                    startPlay = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast14432_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded list always gets repeat OFF and keeps the current playback order.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistWithService(playlist);

                    setupAdapter();
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    if (startPlay) {
                        // This only hands the list to the service with player type 2; no play
                        // action is sent.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    startPlay = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast14432_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlaylistWithService(playlist);

                    // Unlike the loaded case there is no save here, because expandPlaylist already
                    // asks the manager to save after expanding.
                    setupAdapter();

                    if (startPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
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
     * Cancels a running metadata fetch and drops the service reference before the base teardown;
     * the binding itself was released in onStop.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position on every pause and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the instance is being kept across a configuration change; the next onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The track info scroll offset is taken from the live
     * scroll view only while that dialog is showing; otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission, and only the
     * first result is checked. The pending values are cleared on every path, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always true before Android 6; from Android 6 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        int versionCode = Build.VERSION.SDK_INT;
        if (versionCode >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Request 50 returns from the write-settings page. If access was granted and a request is
     * pending, it continues into the storage-permission step; otherwise the pending values are
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Counts a device as mobile when its phone type is not NONE; a missing TelephonyManager also
     * counts as mobile.
     */
    private boolean isMobileDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isMobileDevice = true;
        if (tm != null)
            isMobileDevice = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isMobileDevice;
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "podcast_event".
     */
    private static String getEventName() {
        String activityType = "Podcast";
        String eventName = activityType.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted, so read-only storage (MEDIA_MOUNTED_READ_ONLY) returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        boolean sdAvailable = false;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            sdAvailable = true;
        }
        return sdAvailable;
    }

    /**
     * Places an empty template playlist with this screen's id and settings in the manager's static
     * slot, sends EXPAND with the four resource array ids and the file name, and asks for a save
     * once expansion is done. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.norneNix.almunchedhamoodalkhder.Podcast14432.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14432_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast14432/podcast_playlist_4";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.norneNix.almunchedhamoodalkhder.Podcast14432_Episode";
        Podcast14432_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14432_track_files);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14432_track_titles);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14432_track_descriptions);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14432_track_types);
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.FILENAME", "Podcast14432_playlist.json");
        boolean saveAfterExpanding = true;
        i.putExtra("com.norneNix.almunchedhamoodalkhder.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        startService(i);

        // The animation starts at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise sets progressPending, so
     * onCreateOptionsMenu starts the animation later.
     */
    void startRefreshAnimation() {
        boolean doPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            doPending = false;
        }
        progressPending = doPending;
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
        // The two arrays are parallel: ids[i] receives texts[i], so the fifth view,
        // shoutcast_text, gets trackInfoShoutcast.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < ids.length; i++)
            ((TextView) trackInfoView.findViewById(ids[i])).setText(texts[i]);
    }

    /**
     * Collapses the action view and clears progressPending, so a later menu rebuild does not start
     * the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the refresh task, unbinds
     * both services, unregisters the receivers and drops cached views; onStart sets all of this up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast14432_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind that is still pending has its connection registered already, so it is unbound
        // too; both flags drop, so onStart binds afresh.
        if (audioBound || audioConnectPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnectPending = false;
        }
        // The adapter drops the cache service before the binding goes, so rows do not read from a
        // service that has been released.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setAudioCacheApi(null);
        // Requests a save of the cache state while the service reference is still held; the unbind
        // below then clears it.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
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

        // Cleared so later lookups do not use views from a stopped screen.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh animation, so none carries over while the screen is stopped.
        stopRefreshAnimation();
    }

    /**
     * Loads the ad into the same container again when a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
