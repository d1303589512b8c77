/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel a download, delete the downloaded copy or share the episode. onStart
 * fetches the playlist and shows the track from saved state or the TRACK_INDEX extra. It then
 * binds to the playback service and the cache service and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of this. The bound services are read directly
 * for their state, while most commands go out as intents through startService. Results come back
 * as broadcasts, which the receivers filter against the URL of the shown track. Every handler
 * shares trackIndex, playlist and the two service references, and most of them check these for
 * null because either service can connect after the screen has drawn.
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

import com.norneNix.almunchedhamoodalkhder.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast21658_Episode extends AndromoActivity {

    /**
     * Must be true for onPrepareOptionsMenu to offer the download, cancel and delete items and for
     * the context menu to offer its two download items; when it is false, those three options
     * items are always hidden.
     */
    private static boolean downloadsEnabled;

    /**
     * Used only to post the delayed status restore after the cache service reports a deleted file.
     */
    private final Handler handler = new Handler();

    /**
     * A value of -1 means the id has not been looked up yet, so onCreate resolves it once and
     * keeps it.
     */
    int analyticsId = -1;

    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack changes it only
     * when the index yields an item, and onCreate restores it from the saved "Track" value.
     * Comparing it with the service's currentIndex tells whether the service is on this episode.
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Static, so every instance of this screen asks the same checker whether its parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list shown here. onServiceConnected may swap in the service's own instance when both
     * describe the same playlist, after which the two share one object and its current index.
     */
    private Playlist playlist;
    /**
     * The starting value is only a default, because onStart overwrites it from the podcast
     * preferences on each start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Set only after onServiceConnected gets a non-null service back. The bind-requested flag is
     * set before bindService, so onStart never binds twice and onStop still unbinds a bind that
     * has not connected yet.
     */
    private boolean audioServiceConnected;
    private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same pairing as for the playback service: connected is set in the callback and requested is
     * set before binding. Together they keep onStart from binding twice and make onStop unbind
     * whenever a bind was made.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Captured in onCreateOptionsMenu so that later code can toggle visibility without a Menu
     * reference; all four stay null until the menu has been created.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so each visible period holds
     * exactly one registration.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * View references are looked up lazily by their helpers. onStop clears statusText and seekBar
     * so that the next lookup finds the current views.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled by the blinker on every tick to alternate the visibility of the current-time text.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Default tint for the control icons and texts until applyToolbarColor replaces it in onCreate
     * or when the toolbar swatch is ready.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Held as fields so updatePlayPauseButtons can point the whole buttons area at whichever
     * action the visible button performs.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Local broadcasts only reach receivers in this process; the same instance must register and
     * unregister each receiver.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reconciles this screen's playlist with the one the playback service holds as soon as the
     * bind completes, then refreshes the seek bar and menus.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder yields no service, the connection stays unmarked. onStop still unbinds
            // it because the bind was requested.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            updateSeekBar();
            // With a local playlist: give it to the service when the service has none. When both
            // are the same list, adopt the service's instance. Otherwise replace the service's
            // list only when it is not preparing, playing or paused, so an active session from
            // another list keeps going.
            if (playlist != null) {
                Playlist theirPlaylist = audioService.getPlaylist();
                if (theirPlaylist == null || theirPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(theirPlaylist)) {
                        // Adopting the service's instance makes playlist.getCurrentIndex follow
                        // the service's position from here on.
                        playlist = theirPlaylist;
                    }
                    else if (theirPlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && theirPlaylist.playbackState != AudioService.PlaybackState.Playing
                            && theirPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto-current-track item depends on the service's playlist, so the menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the time text stops blinking and
                // stays visible as the resume point.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // get current track info from service
                Playlist theirPlaylist = audioService.getPlaylist();
                // Without a local playlist, take the service's list only when it was started with
                // player type 2 and records this activity, either by full class name or by a
                // stored name contained in it. The shown track then follows the service's current
                // index.
                if (theirPlaylist != null
                        && theirPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(theirPlaylist.activityClassName)
                            || activityClassName.contains(theirPlaylist.activityName)) {
                        playlist = theirPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested is left set so onStop still unbinds this connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, it selects "audio_cache.dat" and makes sure
     * "Podcast21658_cache.dat" is loaded. It then shows the cache status of the shown track,
     * restores its stored position and updates the download menu items.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked connected even when the weak reference yields null, so onStart will not bind
            // again during this visible period.
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.ensureLoaded("Podcast21658_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // When the playback service is on this very track, its live position is
                        // already in the seek bar and is not overwritten with the stored one.
                        boolean isCurrentTrack = playlist != null
                                && audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex;
                        if (!isCurrentTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it, so the current-time text alternates
     * between shown and hidden. Because blinkVisible starts false, the first tick hides the text
     * that startBlinking has just shown.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service while it is on the shown track. It
     * reposts itself every 1000 ms only while playing, so a pause ends the loop and updateSeekBar
     * starts it again. A position of 0 or less shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                isPlaying = isPlaying && (audioService.currentIndex == trackIndex);
                if (isPlaying) {
                    int seekPosition = audioService.getPosition();
                    // For example, a position of 61000 sets the bar to 61000 and shows the text
                    // that formatTime builds for it; 0 shows "0:00".
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Both analytics values are fixed for this screen: the title string resource and the "Podcast
     * Episode" type.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21658_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker, passing "material" as the argument it checks
     * against.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // finish runs before the default back handling, so the activity closes even when the base
        // class would handle back in another way.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the inflated controls, click listeners and context menus, the analytics id, ads, the
     * volume stream and the tint; loading the playlist and showing a track are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21658_activity_title);

        // The inflated root keeps the id declared in episode_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is found only before its first inflation, so a missing stub means the controls
        // are already in place.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached. Registering for a context menu
        // gives a long press on the play, pause or buttons view the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The id is resolved only once per instance, keyed by the podcast activity's class name.
        if (analyticsId == -1) {
            analyticsId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast21658");
        }

        if (savedInstanceState != null) {
            // Restoring trackIndex here lets onStart show the same episode after recreation
            // instead of reading TRACK_INDEX from the intent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Fetch the current playlist
                playlist = Podcast21658_PlaylistManager.getCurrentPlaylist();
                showTrack(currentIndex);
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int themeColor) {
        // A background of -1 means no swatch color, so the control and header backgrounds keep
        // their layout colors; the theme color is still applied, with -1 again falling back to the
        // toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(themeColor);
    }

    /**
     * Inflates the episode menu and caches the four items whose visibility changes at run time.
     * The share item is either pinned to the toolbar with its icon or removed, depending on
     * shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes item visibility each time the menu is prepared. Goto-current-track shows only
     * when the service holds this playlist and its current index is set and differs from the shown
     * track. For example, the service on index 2 with index 5 shown makes it visible; the service
     * on index 5 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download shows for a downloadable, not yet downloaded item whose status is not queued,
        // downloading, downloaded or playing. Cancel shows for a not yet downloaded item that is
        // queued or downloading. Delete shows only when the file is downloaded.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            boolean availableForDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentUrl)) {
                availableForDownload = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(availableForDownload && canDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(availableForDownload && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUrl()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Check which button was pushed and start intents for the
        // appropriate activity
        switch (item.getItemId()) {
            // Builds the share text from the shown item. With artist, album and a parseable date
            // it reads "Title (Artist, Album, date) uri"; with only an artist it reads "Title
            // (Artist) uri". A date that does not parse is left out, so an item whose only extra
            // field is such a date gives "Title () uri".
            case R.id.share:
                String shareItemTitle = "";
                String shareItemData = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String shareTitle = shareItem.title;
                        String shareArtist = shareItem.artist;
                        String shareAlbum = shareItem.album;
                        String shareDate = shareItem.date;

                        boolean hasArtist = shareArtist != null && shareArtist.length() > 0;
                        boolean hasAlbum = shareAlbum != null && shareAlbum.length() > 0;
                        boolean hasDate = shareDate != null && shareDate.length() > 0;
                        // The date is formatted as an abbreviated date with no time, in the device
                        // locale.
                        if (hasArtist || hasAlbum || hasDate) {
                            shareTitle += " (";
                            if (hasArtist) {
                                shareTitle += shareArtist;
                                if (hasAlbum) {
                                    shareTitle += ", " + shareAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(shareDate);
                                    if (date != null) {
                                        shareTitle += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum){
                                shareTitle += shareAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(shareDate);
                                    if (date != null) {
                                        shareTitle += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(shareDate);
                                if (date != null) {
                                    shareTitle += android.text.format.DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareTitle += ")";
                        }
                        shareItemTitle = shareTitle + " " + shareItem.uri;
                    }
                    // With no playlist the activity title is shared. With a playlist but no item
                    // at trackIndex the shared text becomes the empty string.
                    shareItemData = shareItemTitle;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The chosen text is placed into the listening_to string resource before any app
                // that accepts plain text is offered it.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareItemData));
                startActivity(intent);
                return true;
            // Jumps the screen to the track the playlist marks as current, or shows a toast when
            // there is none or there is no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // Calls the bound service directly. When the bind has not completed, the same
                // request goes out as a DOWNLOAD intent with autoplay off, which starts the
                // service if needed.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service; there is no intent fallback, so the item
                // does nothing before the bind completes.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Seeks the service to 0 and stores 0 as the progress of the playlist's current
                // item, which may be a different episode from the shown one. The seek bar is reset
                // only when the service is on the shown track.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Sends STOP only when the service is on this playlist, so a session from another
                // list is left running.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // A play mode changed in the preferences screen takes effect when onStart reads it
            // again on return.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the playlist, shows a track, reads the play mode, binds both services and registers
     * the receivers. The seek bar is refreshed last so it reflects whatever is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null) {
            // Fetch the current playlist
            playlist = Podcast21658_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int currentIndex;
            // A known trackIndex wins over the intent extra. If the intent opened index 3 and a
            // TRACK_CHANGED broadcast later moved the screen to 4, a stop and start shows 4 again.
            if (trackIndex != -1) {
                currentIndex = trackIndex;
                showTrack(currentIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    }
                }
            }
        }

        // Read on every start so a change made in the preferences screen applies to the next play.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService
        if (!audioServiceConnected && !serviceBindRequested) {
            // The flag is set before binding so a second onStart before the callback does not bind
            // again.
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the AudioCacheService
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent audioCacheServiceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding keeps it running after onStop unbinds, so
            // downloads can continue while this screen is hidden.
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null) {
            // Already bound from an earlier start, so only the cache file selection and loading
            // are repeated.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast21658_cache.dat");
        }

        // Each receiver is created and registered only when null. onStop nulls all three, so every
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
            cacheServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheServiceFilter);
            }
        }

        // If the playback service is already bound, the seek bar shows its live state now;
        // otherwise onServiceConnected calls this once the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate so a recreated screen reopens the same episode.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Requested before the references are cleared below, while the bound cache service can
        // still be passed in.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from the AudioService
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

        // Unregister the receivers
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

        // Cleared so the next visible period looks up the views again instead of holding the old
        // ones.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stopped before teardown so the timer no longer changes the time text once the activity
        // is gone.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Handles a new request for this already-running screen. It keeps the current playlist if the
     * manager has none, and it shows the requested track at once because onStart would prefer the
     * existing trackIndex.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the new intent means later reads of getIntent see the latest TRACK_INDEX.
            setIntent(intent);
            // Fetch the current playlist
            Playlist playlist = Podcast21658_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // The first branch covers a downloadable item that is not yet downloaded: download
            // choices, cancel, stream, pause and stop as the current state allows.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUrl())) {
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only when the status is none of streaming, downloading,
                // downloaded, playing or paused. A QUEUED or NONE status therefore still offers
                // Stream.
                boolean canStream = false;
                String currentUrl = getCurrentUrl();
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(currentUrl);
                    canStream = status != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING
                            && status != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no bound service, isPlayingCurrentTrack is false, so the first test
                // short-circuits and Play is always added without touching the service.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the seek bar is past 0, whether from live playback or
            // from a stored position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }

    }

    /**
     * Adds an item only when the id is not already present, so the same item never appears twice;
     * every item goes in group 0 at order 0.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Carries out the context items built in onCreateContextMenu. Download choices mirror the
     * options menu, 14 forces streaming and 15 uses the preferred play mode.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int requestCode;
        PendingIntent pendingIntent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code gives each download-and-play request its own
                        // PendingIntent, so the system does not merge it with an earlier one. The
                        // cache service receives it to start playback of this track once the
                        // download finishes.
                        requestCode = RequestCodes.next();
                        pendingIntent = Podcast21658.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUrl(), false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Streams regardless of the preferred play mode, unlike item 15, which uses playMode.
            case 14:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pauses only when the service is on the shown track of this playlist.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Same steps as the rewind options item: seek to 0, store 0 for the playlist's
                // current item, and reset the seek bar only when on the shown track.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Counts only DOWNLOADING. updateDownloadMenuItems uses it for the cancel item, whereas
     * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading, which also counts
     * QUEUED.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(url);
        return status == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(url);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Any status other than queued, downloading, downloaded or playing allows a download,
     * including NONE, PAUSED and STREAMING. Without the cache service it is always false.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu to the cached items but rebuilds
     * the menu only when a visibility actually changed. This keeps frequent progress broadcasts
     * from rebuilding it every time.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentUrl();
            boolean availableForDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentFile)) {
                availableForDownload = true;
            }

            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean shouldBeVisible = availableForDownload && canDownload(currentFile);
                if (itemVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = availableForDownload && isDownloading(currentFile);
                if (itemVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentUrl());
                if (itemVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }
        // The rebuild runs onPrepareOptionsMenu, which recomputes the same items from current
        // state.
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isCurrentFile(String fileName) {
        // Null and empty names never match, which also keeps "" from getCurrentUrl from matching a
        // broadcast that carries no file.
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUrl());
    }

    /**
     * Resets the bar to 0 and the time to "0:00" without changing the bar's maximum.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again and fills it from the live service when the service is prepared
     * on this track, otherwise from the cache service's stored progress. It also installs the drag
     * listener and sets the play or pause button; it does nothing until the playback service is
     * bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaying;

            isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            isPlaying = isPlaying && (audioService.currentIndex == trackIndex);

            // Only in the live branch does the maximum come from the service's duration, and only
            // there is the one-second progress loop started when playing.
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    showCurrentTime(FormatUtils.formatTime(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                showTotalTime(total > 0 ? FormatUtils.formatTime(total) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Not on this track: a stored progress of 30000 shows 30000 and its formatted
                // time, while 0 or no stored value shows "0:00". Without the cache service only
                // the bar is zeroed and the time text is left as it was.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        showCurrentTime(FormatUtils.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on this track, but
                    // the position is always stored in the cache, so a later play starts there
                    // through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlaying = isPlaying && (audioService.currentIndex == trackIndex);
                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }
                        showCurrentTime(FormatUtils.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and is on this track.
            boolean buttonState = audioService.isPlaying() && isPlaying;
            updatePlayPauseButtons(buttonState);
        }
    }

    /**
     * A themeColor of -1 takes the text color of the toolbar theme; if the theme attribute
     * resolves to 0, the previous tintColor is kept. The tint then colors both icons and the five
     * text views.
     */
    private void applyToolbarColor(final int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            tintColor = themeColor;
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colors with the tint and keeps its shape.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Fills the detail views for the item at index and makes it the shown track. It then refreshes
     * cache status, progress, menus and playback state; an index with no item leaves everything,
     * trackIndex included, unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = item.date;
                String relativeDateText = "";
                // A parseable date becomes an abbreviated relative span measured in minutes or
                // more, such as a few days ago. An unparseable date is shown as its raw string,
                // and an empty one hides the date view.
                if (date != null && date.length() > 0) {
                    Date dateValue = DateParser.parse(date);
                    Date now = new Date();
                    if (dateValue != null) {
                        relativeDateText = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        relativeDateText = date;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                String trackText = "";
                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The shown number is one-based, so index 0 in a playlist of 12 fills the
                    // x_of_y string with 1 and 12.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView)findViewById(R.id.date_text);
                if (relativeDateText != null && relativeDateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(relativeDateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string instead of an empty view.
                    textView.setText(description != null ? description : getString(R.string.no_description));
                }

                // A null artist counts as empty, which hides the heading, the divider line and the
                // text together.
                String artist = item.artist != null ? item.artist : "";
                textView = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);
                // The progress bar stays visible only while this item is downloading, so switching
                // away from a downloading track hides it.
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The duration is multiplied by 1000 for the seek bar maximum, so a duration of 90
                // gives a maximum of 90000. A duration of 0 or less leaves the previous total and
                // maximum in place.
                if (item.duration > 0) {
                    showTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Stored progress is shown first, and refreshPlaybackState may then replace it
                // with live state when the service is playing.
                restoreCachedProgress(item.uri);
                updateGotoCurrentTrackItem();
                updateDownloadMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                String analyticsScreenName = "Podcast (" + ActivityHelper.getActivityName(this, analyticsId) + ")";
            }
        }
    }

    /**
     * Shows the item when the service is on this playlist and the playlist's current index differs
     * from the shown track. It rebuilds the menu only when the visibility changes.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean itemVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (itemVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Checks only that the service holds the same playlist, whatever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Also requires the service's current index to equal the shown track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    /**
     * Uses the playlist's own current index, so it needs no bound service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, so broadcasts with a
     * non-empty URL never match it.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(url);
            updateStatusText(status);
        }
    }

    /**
     * Only a stored value above 0 is applied, so a missing or zero progress leaves the seek bar as
     * it is, unlike updateSeekBar, which resets it.
     */
    private void restoreCachedProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                showCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reports NONE when the cache service is not bound, as if nothing were cached.
     */
    private CacheStatus getCacheStatus(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheStatus.NONE;
    }

    private void startBlinking() {
        // Blinking starts only after the time text has been looked up; the text is shown at once
        // so the blink begins from a visible state.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts playback of the shown track, or a download when the item is remote and the play mode
     * is not streaming. Handing the playlist to the service first makes TRACK_INDEX in the PLAY
     * intent refer to this list.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Local and asset items play directly. Remote items need the cache service bound
                    // and must not be stream-blocked. A stream-blocked remote item does nothing.
                    if (item.isLocal() || item.isAsset()) {
                        Intent audioServiceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                        // The start position is the seek bar's value, which may be a stored or
                        // dragged position, and it is stored back so the cache and the service
                        // agree.
                        int seekTo = getSeekPosition();
                        audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(item.uri, seekTo);
                        }
                        updateStatusText(CacheStatus.PLAYING);
                        startPlaybackService(audioServiceIntent);
                    }
                    else if (!item.isStreamingOnly() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(item.uri)) {
                                Intent audioServiceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                                audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                CacheStatus currentStatus = CacheStatus.PLAYING;
                                // A downloaded file normally shows as playing; if the service is
                                // already on this file and streaming it, the status shows
                                // streaming instead.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isStreaming()) {
                                        currentStatus = CacheStatus.STREAMING;
                                    }
                                }
                                updateStatusText(currentStatus);
                                startPlaybackService(audioServiceIntent);
                            }
                            else if (playMode == PlayMode.STREAM) {
                                Intent audioServiceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                                audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                audioServiceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                CacheStatus status = CacheStatus.STREAMING;
                                // Streaming normally shows as streaming; if the service is already
                                // on this file and playing it locally, the status shows playing.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isLocalPlayback()) {
                                        status = CacheStatus.PLAYING;
                                    }
                                }
                                updateStatusText(status);
                                startPlaybackService(audioServiceIntent);
                            }
                            else if (canDownload(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The service is started so it outlives this screen, and it is bound if not already connected.
     * When it is connected, the seek bar is refreshed now, since no connection callback will
     * follow.
     */
    private void startPlaybackService(Intent audioServiceIntent) {
        startService(audioServiceIntent);
        if (!audioServiceConnected) {
            serviceBindRequested = true;
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void updateStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void showStatus(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Marks the item PAUSED in the cache before asking the service to pause, and only when the
     * service is on the shown track.
     */
    private void pausePlayback() {
        if (audioService != null) {
            boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            isPlaying = isPlaying && (audioService.currentIndex == trackIndex);
            if (isPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Shows exactly one of the two buttons and points a tap on the whole buttons area at the same
     * action as the visible button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void showTotalTime(String duration) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(duration);
        }
    }

    /**
     * Reads the playMode field at click time, so the latest preference read in onStart applies.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Mirrors the service's playback state into the buttons, blinking, seek bar and status text,
     * in the same way as the STATE_CHANGED branch of AudioServiceReceiver.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                updateStatusText(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
                updateStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                // While preparing, buffering is shown only for a downloadable item with no local
                // copy.
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's own status whenever it is not NONE. For example, a PLAYING fallback with
     * a cache status of DOWNLOADED yields DOWNLOADED, while an uncached file keeps PLAYING.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus status) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(url);
            if (cacheStatus != CacheStatus.NONE) {
                status = cacheStatus;
            }
        }
        return status;
    }

    /**
     * Applies playback broadcasts from the service to this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                AudioItem changedItem = (AudioItem)intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
                // State changes apply only for player type 2 when the playlist's current index is
                // the shown track and the broadcast item matches that track; any other state
                // change resets the seek bar, shows the play button and blinks. valueOf needs
                // stateName to be the exact name of a constant.
                if (playerType == 2 && playlist != null && changedItem != null && playlist.getCurrentIndex() == trackIndex && changedItem.isSameItem(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    CacheStatus status = null;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        status = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        status = CacheStatus.PAUSED;
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        status = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (status != null) {
                        updateStatusText(status);
                    }
                    // After the status is updated, a change to playing also refreshes the
                    // goto-current-track item.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrackItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                // Positions for other files are ignored. For the shown file the position is also
                // stored in the cache, so playback can later resume from there.
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(FormatUtils.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored on this screen.
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. An index equal to the shown one needs no
                // redraw.
                int currentTrackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
                if (currentTrackIndex != trackIndex) {
                    showTrack(currentTrackIndex);
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
                // Error text is shown only while the playback service is bound.
                if (audioService != null) {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts that concern the shown track or the two cache files this
     * screen loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                if (fileName != null) {
                    // Only the two files this screen selects and loads count, because the menu's
                    // downloaded state is read from them.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21658_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    updateStatusText(CacheStatus.DOWNLOADED);

                    // A position of -1 means the service is not on this track, so only the status is
                    // stored.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // The live position is stored with the DOWNLOADED status only when the
                        // service is on the shown track.
                        int position = -1;
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    String statusName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs statusName to be the exact name of a CacheStatus constant.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        updateStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showStatus(context.getString(R.string.status_deleted));
                    // Shows the deleted message for 4500 ms, then replaces it with playing or
                    // paused from the service. If neither applies, or no service is bound, it
                    // shows the cache's own status, and the menu items are refreshed either way.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatusText(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast21658_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusText(CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown inside the error_message string; otherwise
                // the generic ERROR label is used.
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String error = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        showStatus(context.getString(R.string.error_message, error));
                    }
                    else {
                        updateStatusText(CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Applies download progress, cancel and error broadcasts for the shown track to the status
     * text, the download progress bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long nBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);
                    // With a known total the text shows bytes of total and the bar shows the
                    // ratio. For example, 5000 of 10000 bytes is half full, and the bar hides once
                    // progress reaches the total. With an unknown total of 0 only the byte count
                    // is shown.
                    if (totalBytes > 0) {
                        String text = FormatUtils.formatProgress(context, nBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatus(text);

                        // Both byte counts go through toProgressUnits because ProgressBar takes
                        // int values for progress and maximum.
                        int progress = FormatUtils.toProgressUnits(nBytes);
                        int total = FormatUtils.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        showStatus(FormatUtils.formatProgress(context, nBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // Handled like the cache service error, and the progress bar is also hidden
                // because the download has ended.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String error = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        showStatus(context.getString(R.string.error_message, error));
                    }
                    else {
                        updateStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
