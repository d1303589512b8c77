/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services. onStart fetches the playlist, loads the chosen track into
 * the views, binds the audio and cache services and registers three local broadcast receivers;
 * onStop saves the cache, then unbinds and unregisters them in the same order. Buttons, the
 * context menu and the options menu become calls on the bound services or, when a service is not
 * bound, intents started on that service. Broadcasts from the services then update the seek bar,
 * status text, download progress and menu visibility, but only when their uri or index matches the
 * track on screen.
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
 * Three indices must be kept apart when changing this class: trackIndex is the episode on screen,
 * playlist.getCurrentIndex() is the playlist's own current entry, and audioService.currentIndex is
 * what the service plays. Most checks compare trackIndex with one of the other two, and only act
 * when the service also holds the same playlist.
 */
public class Podcast14432_Episode extends AndromoActivity {
    /**
     * -1 means not yet looked up; onCreate fills it from ActivityHelper using the class name
     * string, and loadTrack reads it to build a category string.
     */
    int activityId = -1;
    /**
     * Index into the playlist of the episode shown, or -1 until loadTrack accepts an index that
     * has an item. It is saved under "Track" in onSaveInstanceState and read back in onCreate, so
     * onStart can reload the same episode.
     */
    private int trackIndex = -1;

    /**
     * Set in onStart and onNewIntent from Podcast14432_PlaylistManager, and swapped for the
     * service's own instance when the audio connection finds the same playlist there, so indices
     * and the current item follow what the service plays.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * audioConnected is true only after onServiceConnected got a non-null service; it goes false
     * on disconnect and in onStop.
     */
    private boolean audioConnected;
    /**
     * Set as soon as bindService is called, so a second onStart before the callback does not bind
     * again; onStop unbinds when either this or audioConnected is set, because bindService was
     * called in both cases.
     */
    private boolean audioBindPending;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick, so the
     * current time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same pattern as the audio flags, except that cacheBound is set in onServiceConnected even
     * when the binder's reference yields no service.
     */
    private boolean cacheBound;
    /**
     * Guards against a second bind while the first cache binding is still pending; cleared only in
     * onStop.
     */
    private boolean cacheBindPending;

    private LocalBroadcastManager broadcastManager;
    private MenuItem gotoCurrentItem;
    private boolean showShareAction = false;
    private MenuItem menuDownload;
    private MenuItem menuCancelDownload;
    private MenuItem menuDelete;

    private static boolean downloadsEnabled;

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // default play mode, read from the preferences in onStart
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with the thread of the activity's construction, which for an activity is the main
     * thread, so runnables posted here may touch views; used for the delayed status reset after a
     * deletion.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Replaced by applyAccentColor; if the toolbar theme attribute cannot be resolved, this
     * initial value stays in use.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Looks the seek bar up lazily because onStop clears the field; callers that then use the
     * field directly, as getSeekProgress does, rely on this method having just assigned it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Both listeners are created once and reused; updatePlayPauseButtons swaps which one the
     * buttons container uses, so a tap on the container plays or pauses depending on the current
     * state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * An accent of -1 means derive the colour from the toolbar theme: the attribute is resolved, a
     * themed context is built from it and its text colour is read. SRC_IN keeps the play and pause
     * icons' shapes but paints them in the accent. Every view lookup may return null when the
     * inflated layout lacks that view, so each is checked.
     */
    private void applyAccentColor(int accent) {
        if (accent == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                accentColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            accentColor = accent;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTime = (TextView) findViewById(R.id.time_current);
        if (textTime != null) {
            textTime.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView textTimeTotal = (TextView) findViewById(R.id.time_total);
        if (textTimeTotal != null) {
            textTimeTotal.setTextColor(accentColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * Builds the controls and wires listeners; the playlist is fetched and the track loaded in
     * onStart, which always runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14432_activity_title);

        // The controls layout is inflated into the stub here, so the play, pause and buttons
        // lookups below only succeed after this block runs.
        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID, the inflated root keeps the id it has in episode_controls.
            stubMusicControls.setInflatedId(View.NO_ID);
            View inflatedView = stubMusicControls.inflate();
            // hide the stub if nothing was inflated
            if (inflatedView == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // Registering the play, pause and buttons views for a context menu makes a long press on
        // any of them open the episode menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Only looked up once per instance; -1 is the unset marker given at the field.
        if (activityId == -1) {
            activityId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14432");
        }

        // The saved track index is kept in trackIndex, where onStart picks it up and calls
        // loadTrack once a playlist is available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14432_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // While this screen is in front, the hardware volume keys change the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Sets the theme-derived accent first; onToolbarSwatchReady may later call
        // applyAccentColor again with a concrete colour.
        applyAccentColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the long-press menu from the cache status of the shown track and the service's
     * playback state. Items appear only when both the cache service is bound and a playlist
     * exists; otherwise the menu has just its header. Item ids 11 to 19 are local to this class
     * and are matched in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            // This branch covers items that may be downloaded but are not yet in the cache:
            // download options, cancel, stream, pause and stop are considered here.
            if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentUri())) {
                // can be downloaded and not downloaded yet
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // can the current item be streamed?
                boolean streamable = true;
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    CacheItem.CacheStatus status = cacheService.getStatus(uri);
                    if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED) {
                        // no need to show stream if these statuses are active
                        streamable = false;
                    }
                }

                if (streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be on this exact track and playing; stop also accepts
                // a paused service.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only once the seek bar has moved past 0; the field is read directly,
            // so after onStop it stays null until getSeekBar or updateSeekBar assigns it again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids that the menu already holds, so calling it twice with one id, or with an id the
     * base class added, leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu. Most cases return true at once; 14 and 15
     * break to the shared tail, which also returns true, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Download and play: with the cache service bound, download is called with a
            // PendingIntent that later starts playback of this track; without it, the same uri,
            // autoplay flag and PendingIntent travel as extras on a DOWNLOAD intent to the cache
            // service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code from RequestCodes.next() is used for the
                        // PendingIntent that Podcast14432 builds for this track.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayAction = Podcast14432.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, autoPlayAction);
                        } else {
                            intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", autoPlayAction);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Download only: the same two routes as above, but with autoplay false and no
                // PendingIntent.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel has no intent fallback; with the cache service unbound nothing happens.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Stream forces PlayMode.STREAM whatever the preference says, while Play below
                // uses the mode read from preferences in onStart.
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop goes to the audio service as an intent whenever the service holds this
                // playlist, even if it plays a different track of it.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and zeroes the stored progress of the playlist's
                // current item, which is the one being played; the seek bar on screen is reset
                // only when that item is also the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                // Delete uses the bound service when possible, otherwise a DELETE intent carrying
                // the uri.
                if (cacheService != null) {
                    cacheService.deleteFromCache(getCurrentUri());
                } else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        menuDownload = menu.findItem(R.id.download);
        menuCancelDownload = menu.findItem(R.id.cancel_download);
        menuDelete = menu.findItem(R.id.delete);

        //show share icon if we should
        if (showShareAction) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is shown only when the service holds this playlist, the playlist has
        // a current index and it differs from the shown track; for example current index 3 with
        // trackIndex 1 shows it, while -1 or 1 hides it.
        if (gotoCurrentItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex) {
                gotoCurrentItem.setVisible(true);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // The download, cancel and delete items depend on downloadsEnabled, a bound cache service
        // and a playlist; without all three they are all hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isCacheableChapter = audioItem != null && audioItem.isDownloadable() && !cacheService.isDownloaded(uri);
            if (menuDownload != null) {
                menuDownload.setVisible(isCacheableChapter && canDownload(uri));
            }
            if (menuCancelDownload != null) {
                // Here cancel is offered for a download that is either queued or running.
                menuCancelDownload.setVisible(isCacheableChapter && isQueuedOrDownloading(uri));
            }
            if (menuDelete != null) {
                menuDelete.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (menuDownload != null) {
                menuDownload.setVisible(false);
            }
            if (menuCancelDownload != null) {
                menuCancelDownload.setVisible(false);
            }
            if (menuDelete != null) {
                menuDelete.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps the screen to the playlist's current entry, or explains with a toast why it
            // cannot.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.stop:
                // Stop, rewind, cancel, download and delete behave as the matching context menu
                // items 17, 18, 13, 12 and 19 do.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFromCache(getCurrentUri());
                } else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // Builds the shared text as title, then in parentheses whatever of author, album and
            // formatted date exist, joined by commas, then a space and the uri. For example title
            // "Ep 5" with author "Ann" and no album or date gives "Ep 5 (Ann) " followed by the
            // uri. With a playlist but no item at trackIndex the text is empty; with no playlist
            // it is the activity title.
            case R.id.share:
                // Create the text message with a string
                String text;

                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String audioItemTitle = audioItem.title;
                        String audioItemAuthor = audioItem.author;
                        String audioItemAlbum = audioItem.album;
                        String audioItemDate = audioItem.date;

                        boolean haveAuthor = audioItemAuthor != null && audioItemAuthor.length() > 0;
                        boolean haveAlbum = audioItemAlbum != null && audioItemAlbum.length() > 0;
                        boolean haveDate = audioItemDate != null && audioItemDate.length() > 0;
                        if (haveAuthor || haveAlbum || haveDate) {
                            audioItemTitle += " (";
                            if (haveAuthor) {
                                audioItemTitle += audioItemAuthor;
                                if (haveAlbum) {
                                    audioItemTitle += ", " + audioItemAlbum;
                                }
                                if (haveDate) {
                                    // The date shows only when DateParser can read it, formatted
                                    // as an abbreviated date; an unreadable date is left out here,
                                    // whereas loadTrack shows the raw string.
                                    Date date = DateParser.parse(audioItemDate);
                                    if (date != null) {
                                        audioItemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                audioItemTitle += audioItemAlbum;
                                if (haveDate) {
                                    Date date = DateParser.parse(audioItemDate);
                                    if (date != null) {
                                        audioItemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date date = DateParser.parse(audioItemDate);
                                if (date != null) {
                                    audioItemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            audioItemTitle += ")";
                        }
                        audioItemTitle += " ";
                        text = audioItemTitle + audioItem.uri;
                    } else {
                        text = "";
                    }
                } else {
                    text = title;
                }

                // Create the intent.
                intent = new Intent(Intent.ACTION_SEND);

                // Set the type
                intent.setType("text/plain");

                // Add the text to the intent
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));

                // The text is wrapped in the listening_to string and sent as plain text through
                // ACTION_SEND, so the user picks the receiving app.
                startActivity(intent);

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Looks the view up lazily and is the only place that assigns currentTimeText, so the blink
     * runnable and startBlink do nothing until this has run at least once.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(s);
        }
    }

    /**
     * Does nothing while the cache service is unbound; the status is shown again from
     * cacheConnection once it binds.
     */
    private void updateStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    private void showStatusText(String s) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its own label from
     * getLabel.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY ? status.getLabel(this) : "");
        }
    }

    /**
     * A download may start unless the item is already queued, downloading, downloaded or playing;
     * for example ERROR, CANCELLED or NONE return true, which allows a retry. Always false while
     * the cache service is unbound.
     */
    private boolean canDownload(String uri) {
        boolean result;
        if (cacheService == null) {
            result = false;
        } else {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            result = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        }
        return result;
    }

    /**
     * Only an active download counts; a queued one returns false, unlike isQueuedOrDownloading
     * below.
     */
    private boolean isDownloading(String uri) {
        boolean result;
        if (cacheService == null) {
            result = false;
        } else {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            result = status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return result;
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean result;
        if (cacheService == null) {
            result = false;
        } else {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            result = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return result;
    }

    /**
     * Falls back to NONE while the cache service is unbound, so callers can compare the result
     * without a null check.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the receivers
     * require a non-empty incoming uri before comparing, so an empty current uri matches none of
     * their broadcasts.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            return audioItem != null ? audioItem.uri : "";
        } else {
            return "";
        }
    }

    /**
     * Shows the item at the given index and makes it the current track; an index with no item
     * leaves trackIndex and every view as they were. After filling the views it restores cached
     * progress, refreshes the menus and finally lets syncWithService overlay the live playback
     * state, so a playing track shows the service's position rather than the stored one.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String dateStr = "";
                String date = audioItem.date;
                // A parsable date becomes a relative phrase measured against now at minute
                // resolution with abbreviated units; an unparsable one is shown exactly as stored,
                // and an empty date hides the date view.
                if (date != null && date.length() > 0) {
                    Date dt = DateParser.parse(date);
                    Date now = new Date();
                    if (dt != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = date;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                // The label is one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
                // x_of_y string.
                if (this.trackIndex != -1 && this.playlist != null) {
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateStr);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }

                // The artist heading, divider line and text are shown or hidden together, so an
                // empty or null artist leaves no empty heading behind.
                String artists = audioItem.artist != null ? audioItem.artist : "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artists.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artists);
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

                // is there a download or other status we should show?
                updateStatus(audioItem.uri);

                // if not downloading, hide the download progress bar
                if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The stored duration is in seconds and the seek bar range is that times 1000, so
                // 95 seconds gives a max of 95000. Only a positive duration changes the total time
                // and the range.
                int originalDuration = audioItem.duration; // in seconds
                if (originalDuration > 0) {
                    setTotalTimeText(FormatUtils.formatDuration(originalDuration));

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(originalDuration * 1000);
                    }
                }

                // do we have a position stored? if so then show it
                restoreProgress(audioItem.uri);

                updateMenuVisibility();
                updateMenuItems();
                syncWithService();

                String screenName = getActivityTitleForAnalytics();
                String category = "Podcast (" + ActivityHelper.getActivityName(this, activityId) + ")";
            }
        }
    }

    /**
     * Only a stored progress above 0 moves the seek bar; 0, or an unbound cache service, leaves
     * the bar where it is.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(FormatUtils.formatTime(progress));
                }
            }
        }
    }

    /**
     * The bar is shown only while progress is below total: 500 of 1000 shows it at half, 1000 of
     * 1000 hides it.
     */
    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);

            int visibility = progress < total ? View.VISIBLE : View.GONE;
            downloadProgress.setVisibility(visibility);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the service's current state and maps it onto the buttons, seek bar, blink and status
     * line. Playing and Stopped show the cache status when the cache knows one, Paused always
     * shows PAUSED, and Preparing shows buffering only for downloadable items not yet in the
     * cache. Does nothing before the audio service is bound.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            // music control UI
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers whatever status the cache holds and uses the default only when that is NONE:
     * DOWNLOADED with default PLAYING returns DOWNLOADED, while NONE returns PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : defaultStatus;
    }

    /**
     * Puts the bar back to 0 and the time label to 0:00 without touching the service.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // refreshes the seek bar once a second while the current track plays
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // is this the current one?
                boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isSame && audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reassigns the seek bar from the view tree on each call. When the service is prepared and on
     * the shown track, range and position come from the service and the refresh loop starts if it
     * plays; otherwise the cached position for this track is shown, or 0. It then installs a new
     * change listener and sets the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {

            boolean isSame = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            boolean isCurrentTrack = isSame && this.audioService.currentIndex == this.trackIndex;

            if (this.audioService.isPrepared() && isCurrentTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int currentDuration = this.audioService.getDuration();
                setTotalTimeText(currentDuration > 0 ? FormatUtils.formatTime(currentDuration) : "0:00");

                if (this.audioService.isPlaying()) {
                    // Each call that finds the service playing posts one more progressUpdater,
                    // which then keeps reposting itself.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                if (this.cacheService != null && audioItem != null) {
                    int position = this.cacheService.getProgress(audioItem.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // Only changes made by the user are handled. The service seeks only when it is on the
            // shown track, but the label and the stored cache progress update in every case, so
            // dragging on an idle track sets where the next playback starts.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSame && audioService.currentIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(FormatUtils.formatTime(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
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

            // The pause button shows only when the service plays and is on the shown track; any
            // other track or state shows play.
            updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons container at the matching
     * listener, so tapping the container pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A background of -1 keeps the layout's own colours; any other value paints the controls and
     * header. The accent is passed on unchanged, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accent) {
        boolean isDefault = backgroundColor == -1;
        if (!isDefault) {
            toolbarColor = backgroundColor;

            // change background color
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColor(accent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the blink timer so its runnable no longer runs once the activity is gone.
     */
    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Loads the track, reads the play mode, binds both services and registers the receivers, then
     * resyncs the seek bar. The playlist comes from the manager only when none is held yet, and a
     * track is loaded from trackIndex if set or from the intent's TRACK_INDEX extra otherwise.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast14432_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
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

        //Get which play-mode to use by default from our Preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound with a START action and the player type 2 extra;
        // audioBindPending prevents a repeat bind before the connection callback.
        if (!audioConnected) {
            if (!audioBindPending) {
                audioBindPending = true;
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START",
                        null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is started as well as bound; when it is already bound from an earlier
        // start, the two cache files are set and loaded again here instead.
        if (!cacheBound) {
            if (!cacheBindPending) {
                cacheBindPending = true;
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START",
                        null, getApplicationContext(), AudioCacheService.class);
                startService(intent);  // started as well as bound, so the service keeps running when unbound
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.ensureLoaded("Podcast14432_cache.dat");
            }
        }

        // Receivers are created only when the field is null; onStop unregisters and nulls them, so
        // each start registers fresh ones and none is registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers the audio service receiver and its intent filters
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // just in case we're reloading, make sure we resync our UI
        updateSeekBar();
    }

    /**
     * Saving comes first because cacheService is nulled further down. Both services are unbound
     * and all three receivers unregistered, which stops broadcasts from reaching views of a
     * stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing the cached views forces fresh lookups after restart, and a null seekBar ends
        // the progressUpdater loop on its next run.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores trackIndex, including -1, under "Track"; onCreate reads it back from the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save our own state now
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, refreshes the playlist
     * when the manager has one, and loads the TRACK_INDEX extra; a missing extra gives -1 and
     * keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast14432_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Starts the shown track in the given mode; an invalid index does nothing. Local and asset
     * items, and downloadable items already in the cache, are played directly. A downloadable item
     * not yet cached is streamed in STREAM mode; in any other mode it is downloaded instead when
     * canDownload allows it. Each route first stores the seek bar position as the track's
     * progress, so playback or a later play resumes there.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // The service gets this playlist and player type before the PLAY intent arrives, so
            // the TRACK_INDEX extra refers to this playlist's entries.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                    // The current seek bar position becomes the starting point; for example a bar
                    // at 30000 sends SEEK_TO 30000 and stores 30000 as the track's progress.
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);

                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    showCacheStatus(CacheItem.CacheStatus.PLAYING);

                    startAudioService(intent);
                } else if (!audioItem.isStreamingOnly() && audioItem.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(audioItem.uri)) {
                            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);

                            cacheService.setProgress(audioItem.uri, seekPosition);

                            // are we already streaming this current track?
                            CacheItem.CacheStatus status;
                            // A cached file shows STREAMING when the service is already streaming
                            // this very uri, and PLAYING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            showCacheStatus(status);

                            startAudioService(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);

                            cacheService.setProgress(audioItem.uri, seekPosition);

                            CacheItem.CacheStatus status;
                            // In stream mode the status is PLAYING only when the service already
                            // plays this uri from a local source; otherwise STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            showCacheStatus(status);

                            startAudioService(intent);
                        } else if (canDownload(audioItem.uri)) { // can't play, try download instead of stream
                            String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // remember the last episode location as well
                                    cacheService.setProgress(audioItem.uri, getSeekProgress());
                                    // and start the download
                                    if (!cacheService.download(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // With the cache service unbound, a downloadable remote item cannot be
                        // handled, so the user sees a toast and nothing starts.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; the cache status is set to
     * PAUSED before the PAUSE intent is sent, so broadcasts triggered by the pause already find
     * that status.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isSame && audioService.currentIndex == trackIndex;
            if (isCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * The service is started so it keeps running after unbinding, then bound if not yet connected,
     * in which case onServiceConnected resyncs the seek bar; when already connected the seek bar
     * is resynced here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Uses the field after getSeekBar has assigned it; 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Rejects null and empty uris before comparing, so an empty current uri never counts as a
     * match.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * True whenever the service holds this playlist, whether it plays, pauses or has stopped, and
     * whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Adds the check that the service is on the shown track; it does not test the playing state,
     * so callers pair it with isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == trackIndex;
    }

    /**
     * Compares with the playlist's own current index, not the service's, and is false when there
     * is no playlist.
     */
    private boolean isCurrentTrack() {
        if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
            return true;
        }
        return false;
    }

    /**
     * Changes the go-to-current item and invalidates the menu only when its visibility actually
     * changes, so repeated calls cost no menu rebuild.
     */
    private void updateMenuVisibility() {
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache status and invalidates the
     * options menu only if at least one of them changed. With no cache service or no playlist, any
     * visible one of the three is hidden. Cancel here follows isDownloading, so it appears once a
     * download is running rather than while it is queued.
     */
    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            boolean needInvalidate = false;

            AudioItem audioItem = this.playlist.getItem(trackIndex);
            boolean isCacheableChapter = audioItem != null && audioItem.isDownloadable() && !cacheService.isDownloaded(getCurrentUri());

            if (menuDownload != null) {
                boolean wasVisible = menuDownload.isVisible();
                boolean isVisible = isCacheableChapter && canDownload(uri);
                if (wasVisible != isVisible) {
                    menuDownload.setVisible(isVisible);
                    needInvalidate = true;
                }
            }

            if (menuCancelDownload != null) {
                boolean wasVisible = menuCancelDownload.isVisible();
                boolean isVisible = isCacheableChapter && isDownloading(uri);
                if (wasVisible != isVisible) {
                    menuCancelDownload.setVisible(isVisible);
                    needInvalidate = true;
                }
            }

            if (menuDelete != null) {
                boolean wasVisible = menuDelete.isVisible();
                boolean isVisible = audioItem != null && audioItem.isDownloadable() && cacheService.isDownloaded(getCurrentUri());
                if (wasVisible != isVisible) {
                    menuDelete.setVisible(isVisible);
                    needInvalidate = true;
                }
            }

            if (needInvalidate) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean needInvalidate = false;
            if (menuDownload != null && menuDownload.isVisible()) {
                menuDownload.setVisible(false);
                needInvalidate = true;
            }
            if (menuCancelDownload != null && menuCancelDownload.isVisible()) {
                menuCancelDownload.setVisible(false);
                needInvalidate = true;
            }
            if (menuDelete != null && menuDelete.isVisible()) {
                menuDelete.setVisible(false);
                needInvalidate = true;
            }

            if (needInvalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Plays in the mode read from preferences, the same route as context menu item 15.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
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
     * On connect, marks the service connected, resyncs the seek bar and reconciles playlists. An
     * empty or missing service playlist is replaced by ours; the same playlist makes us adopt the
     * service's instance; a different one that is preparing, playing or paused is left alone; any
     * other is replaced. With no playlist of our own, the service's playlist is taken over only
     * when it uses player type 2 and names this activity.
     */
    final private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference whose get() may give null; then the method returns with
            // audioConnected still false while audioBindPending stays set, so onStart does not
            // bind again and onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioConnected = true;

            updateSeekBar();

            // do we have a playlist of our own?
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // load our playlist into the service unless it already holds an active one
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                        // the service's playlist is in use, leave it
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The go-to-current item depends on the service and playlist just settled, so the
                // menu is rebuilt.
                supportInvalidateOptionsMenu();

                // set current playing state
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // see if audio service has a playlist
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast14432_Episode.this.getClass().getName();

                    // take it over if it belongs to this activity
                    if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.activityName)) {
                        // Taking over the playlist also loads its current entry, which moves the
                        // screen to whatever the service plays.
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioBindPending is not cleared here; the binding itself remains, and onStop still
            // unbinds it.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, points the cache at its two files, shows the shown track's status and refreshes
     * the menus. Stored progress is restored only when the service is not on this track, because
     * then the live position from updateSeekBar takes priority.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.ensureLoaded("Podcast14432_cache.dat");

                // is there a status we should show?
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        // restore the stored progress unless this track is the one loaded in the player
                        boolean isSame = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        if (!isSame) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Reacts to the audio service's broadcasts for state, position, track and error. State changes
     * drive the whole control area, position updates move the bar and store progress, and a track
     * change reloads the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                // The state extra is turned into an enum with valueOf, which throws on a null or
                // unknown name, so senders must put a PlaybackState constant name there.
                AudioItem audioItem = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");

                // only handle events of our player for our current track
                boolean handled = false;
                // Only player type 2 events for the playlist's current item, while that item is
                // also the shown track, are applied in full; a Playing state also refreshes the
                // go-to-current item.
                if (playerType == 2) {
                    if (playlist != null && audioItem != null) {
                        if (playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem())) {
                            handled = true;

                            updateForPlaybackState(AudioService.PlaybackState.valueOf(state));
                            if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                                updateMenuVisibility();
                            }
                        }
                    }
                }

                // Any other state change, such as one from another player type or another track,
                // resets this screen to a stopped look: bar at 0, play button shown, blinking on.
                if (!handled) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other uris are ignored; for the shown one the bar, label and
                // stored progress all move to the reported value.
                String file = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPos = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);

                    // update music control UI
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(FormatUtils.formatTime(seekPos));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPos);
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // no now-playing text is shown on this screen
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which loadTrack passes to getItem; the same index as
                // shown is skipped to avoid reloading every view.
                int recvTrackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
                if (recvTrackIndex != trackIndex) {
                    loadTrack(recvTrackIndex);
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Follows file downloads of the shown uri: progress fills the status line and bar, while
     * cancel and error clear the bar and refresh the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);
                        // With a known total the status shows bytes of total and the bar moves,
                        // after both longs go through FormatUtils.toProgressUnits into the bar's
                        // int range; with a total of 0 or less only the bytes so far are shown and
                        // the bar keeps its last state.
                        if (total > 0) {
                            String status = context.getString(R.string.downloading_x_of_y_bytesize);
                            showStatusText(FormatUtils.formatProgress(context, progress, total, status));
                            updateDownloadProgress(FormatUtils.toProgressUnits(progress), FormatUtils.toProgressUnits(total));
                        } else {
                            String status = context.getString(R.string.downloading_x_bytesize);
                            showStatusText(FormatUtils.formatProgress(context, progress, status));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // if file name is same as current file then update menus
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action)) {
                // if file name is same as current file then update menus
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty error message is shown inside the error_message string;
                            // without one the generic ERROR label is shown.
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows cache events for the shown uri, plus load events for the two cache files this screen
     * uses. Each handler refreshes the menus so download, cancel and delete match the new cache
     * state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                // Only loads of the two files set in cacheConnection and onStart matter here;
                // other cache files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast14432_cache.dat"))) {
                    // cache data is loaded, menus can now reflect it
                    updateMenuItems();
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // if current file then update menus
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // if current file then update menus
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A finished download and an item already in the cache are treated alike: the
                    // bar hides, the menus refresh, DOWNLOADED is shown, and the cache records
                    // DOWNLOADED along with the live position when the service is on this track.
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();

                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // and update the cached position and status
                        updateCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
                // if current file then update menus
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The deleted notice stays for 4500 ms; the delayed runnable then reads the
                    // state afresh, preferring the service's playing or paused state over the
                    // cache status, and refreshes the menus.
                    if (fromUri.equals(getCurrentUri())) {
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // clear the status text
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // get state afresh as it may have changed
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast14432_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
                // if current file then update menus
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
                // if current file then update menus
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // if current file then update menus
                String fromFile = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentUri())) {
                        String statusAsString = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
                        if (statusAsString != null) {
                            // valueOf throws on a name that is not a CacheStatus constant, so
                            // senders must put the enum name in the STATUS extra.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusAsString);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast. Unlike syncWithService it does not query the
     * service for the state. Preparing may show the buffering text but never calls
     * showCacheStatus, and any state other than the four listed changes only the buttons.
     */
    private void updateForPlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        CacheItem.CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }

        showCacheStatus(status);
    }

    /**
     * Writes the player's position along with the status when the audio service is on this track.
     * -1 marks any other case, in which only the status is written.
     */
    private void updateCacheStatus(String uri, CacheItem.CacheStatus status) {
        // update cache status for the downloaded file
        if (uri != null && cacheService != null && playlist != null) {
            // The position comes from the service only when it is on the shown track; for example
            // playing at 42000 records 42000 with the status, otherwise just the status is
            // written.
            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1) {
                cacheService.setProgressAndStatus(uri, position, status);
            } else {
                cacheService.setStatus(uri, status);
            }
        }
    }

    // blinks the current time text while playback is not paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // stop blinking the current time
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeText to exist, so blinking cannot start before setCurrentTimeText has run
     * once; it also forces the text visible so a blink cycle does not begin from a hidden label.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
}
