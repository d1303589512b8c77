/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, seek,
 * rewind, stop, download, cancel or delete it. Playback goes through a bound AudioService and the
 * download state through a bound AudioCacheService. onStart picks the playlist and track, fills
 * the views through loadTrack, binds both services and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. The fields playlist, currentTrack,
 * audioService and audioCacheService are shared by every path. Most UI updates are gated by one
 * test: the service holds the same playlist and its current index equals currentTrack.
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
 * Episode detail screen built on the base activity's hooks (content view, toolbar, analytics
 * names, parent navigation), with all player and cache state held in the fields below.
 */
public class Podcast14439_Episode extends AndromoActivity {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast14439_activity_title);
    }
    @Override
    protected void setContentView() {
        // Every view looked up later by id (seekbar, play, pause, status_text, time_current and so
        // on) comes from this layout or from the controls inflated into its ViewStub in onCreate.
        setContentView(R.layout.audio_episode_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor(){
        // Returning false leaves window coloring to the base class; this screen colors its own
        // header and controls in onToolbarSwatchReady.
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this,"material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    /**
     * -1 means not yet looked up; onCreate fills it once through ActivityHelper.getActivityId and
     * later creates keep the value.
     */
    int podcastId = -1;
    /**
     * Starts as the list from Podcast14439_PlaylistManager; once the audio service connects it may
     * be replaced by the service's own instance of the same playlist, so getCurrentIndex then
     * follows the service.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, -1 when none; it is changed only by loadTrack
     * after a valid item is found, and it is saved under "Track" across recreation.
     */
    private int currentTrack = -1;

    /**
     * These four items stay null until onCreateOptionsMenu runs, so every method that touches them
     * checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    private boolean shareEnabled = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * serviceBound is set only once the connection arrives; audioBindRequested is set when
     * bindService is called, so onStart binds once per start and onStop unbinds even if the
     * connection never arrived.
     */
    private boolean serviceBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Same pairing as the audio flags, for the cache service, which is started as well as bound.
     */
    private boolean cacheStartRequested;
    private AudioCacheService audioCacheService;
    /**
     * STREAM until onStart reads the stored preference; it is used by the play button and the
     * context menu's default play entry.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick; it starts false, so the first tick hides the current time and
     * the second shows it again.
     */
    private boolean blinkVisible;
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Color applied to the play and pause icons and to the time, status, track and date texts;
     * applyToolbarColor replaces it from the theme or from the toolbar swatch.
     */
    private int statusColor = -536870913;
    private int toolbarColor;
    /**
     * Static and false by default; it gates the download, cancel and delete items in the options
     * menu and the download entries in the context menu, for all instances at once.
     */
    private static boolean downloadEnabled;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means no color was found, so the header and controls keep their layout colors
     * and only the text color is applied; a textColor of -1 makes applyToolbarColor fall back to
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantDark, int textColor) {
        if(vibrantDark != -1){
            toolbarColor = vibrantDark;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(headerLayout != null){
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }


    /**
     * Polls the service once a second while it plays and moves the seek bar; the field is copied
     * into a local because onStop sets seekBar to null, so a run after onStop finds null and stops
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            SeekBar bar = seekBar;
            if(bar != null) {
                if(audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        // The shown episode may differ from what the service is playing; only a
                        // match of both playlist and index may drive the bar, or the bar would
                        // show another track's time.
                        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
                        if (isCurrent) {
                            // Only update the seek bar if this is the current track playlist
                            final int currentPosition = audioService.getPosition();
                            // A position of zero or less is shown as 0:00 rather than formatted.
                            if(currentPosition > 0) {
                                bar.setProgress(currentPosition);
                                setCurrentTime(FormatUtils.formatTime(currentPosition));
                            } else {
                                bar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }

                        // Rescheduled only while playing, so pausing ends the loop; setupSeekBar
                        // posts it again when playback resumes.
                        if(audioService.isPlaying()) {
                            bar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Used for the play button and, through updateControls, for the buttons container while
     * nothing is playing; it starts playback in the stored preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Used for the pause button and for the buttons container while this track plays.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single instances are kept so updateControls can swap the container's click listener between
     * them without creating new objects.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();


    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if get() yields null the method
            // returns early and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // Called as soon as the service is known so the bar can take its max and position from
            // the service.
            setupSeekBar();

            // The activity has a playlist: hand it to an idle service, adopt the service's
            // instance when both hold the same playlist, or replace the service's playlist only
            // when it is not Preparing, Playing or Paused, so active playback of another list is
            // never cut off.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks this playback as coming from this kind of screen; the
                    // same value goes into every PLAY intent and is checked in
                    // AudioServiceReceiver.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                    } else {
                        if (! (activePlaylist.playbackState == AudioService.PlaybackState.Preparing || activePlaylist.playbackState == AudioService.PlaybackState.Playing || activePlaylist.playbackState == AudioService.PlaybackState.Paused) ) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto-current-track item depends on which playlist the service now holds, so
                // the menu is rebuilt.
                supportInvalidateOptionsMenu();

                AudioItem playlistItem;
                // If the service is paused on the very track shown here, the current time blinks
                // to mark the paused state.
                if(audioService != null && playlist.getCurrentIndex() == currentTrack && (audioService.state == AudioService.PlaybackState.Paused)) {
                    playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Opened without a playlist: adopt the service's playlist when it was started by
                // player type 2 from this activity class and show its current track.
                final Playlist activePlaylist = audioService.getPlaylist();
                if(activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String fullClassName = Podcast14439_Episode.this.getClass().getName();
                    // The exact class name is tried first; failing that, the stored activityName
                    // only needs to appear inside the full class name.
                    if (fullClassName.equals(activePlaylist.activityClassName)) {
                        playlist = activePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    } else if (fullClassName.contains(activePlaylist.activityName)) {
                        playlist = activePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio connection, cacheBound is set even when the reference yields null,
            // and only the null check below stops further use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if(audioCacheService != null) {
                // The shared file is selected first and then the per-podcast file is asked to
                // load; a LOADED broadcast for either name later refreshes the menu items in
                // AudioCacheServiceReceiver.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.ensureLoaded("Podcast14439_cache.dat");
                if(playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if(item != null) {
                        // The cache status for the shown item could not be read before this
                        // connection, so the status text is filled now.
                        updateStatus(item.uri);
                        // Restore the saved position unless the service already has this track loaded
                        boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
                        if(! isCurrent) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depends on cache state, which is
                    // first known here.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The timer calls this runnable to toggle the current time's visibility; stopBlink stops it
     * and forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Looks up the bar and, when the service is bound, sets range and position; with a prepared
     * service on this track they come from the service, otherwise from the progress saved in the
     * cache. It then installs the seek listener and sets play or pause visibility.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())&& audioService.currentIndex == currentTrack;
            // Both the max and the progress use the service's units, so a duration of 180000 with
            // a position of 65000 puts the thumb a little over a third of the way.
            if(audioService.isPrepared() && isCurrent) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                final int currentPosition = audioService.getPosition();
                if(currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(FormatUtils.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                // A duration of zero or less shows 0:00 as the total.
                setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
                if(audioService.isPlaying()) {
                    // The updater is posted only while playing; a paused track keeps a still bar.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Show last known progress for this item
                AudioItem currentItem = null;
                if(playlist != null) {
                    currentItem = playlist.getItem(currentTrack);
                }
                if(audioCacheService != null && currentItem != null) {
                    final int progress = audioCacheService.getProgress(currentItem.uri);
                    if(progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled, so the updater's own setProgress calls never
                    // seek the service back.
                    if (fromUser && audioService != null) {
                        // Only update the service seek position if this is the current track playlist
                        final boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
                        if(isCurrent) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatTime(progress));
                        // Progress is saved even for a track that is not playing, so dragging an
                        // idle episode sets the position startPlayback will send as SEEK_TO.
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing this same track; otherwise
            // play is shown.
            updateControls(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Fills every view for the item at track and makes it the shown episode; an index for which
     * getItem gives null changes nothing, including currentTrack.
     */
    private void loadTrack(final int track) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(track);
            if(item != null) {
                currentTrack = track;
                final String title = item.title;
                final String description = item.description;

                String dateText = "";
                final String dateString = item.date;
                // A parsable date becomes a relative phrase with minute resolution and abbreviated
                // units; an unparsable date is shown as the raw string, and a null or empty one
                // hides the date view.
                if(dateString != null && dateString.length() > 0) {
                    final Date date = com.norneNix.almunchedhamoodalkhder.DateParser.parse(dateString);
                    final Date now = new Date();
                    if(date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = dateString;
                    }
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(title);
                }
                textView = (TextView)findViewById(R.id.track_text);
                // The position is shown one-based: currentTrack 0 in a playlist of 12 gives
                // arguments 1 and 12 to x_of_y.
                if(currentTrack != -1 && playlist != null) {
                    final String trackText = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
                    if(textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);

                if(dateText != null && dateText.length() > 0) {
                    if(textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.description_text);
                if(textView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // is.
                    textView.setText(description == null ? getString(R.string.no_description) : description);
                }
                final TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                final View artistLineView = findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                final String artistText = item.artist;
                // The artist heading, line and text are shown or hidden together, depending on
                // whether the artist is non-empty.
                if(artistText != null && artistText.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);
                CacheItem.CacheStatus status = getCacheStatus(item.uri);
                // With no cache service the status is NONE, so the download bar is hidden; it
                // stays only while the cache reports DOWNLOADING.
                if(status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                final int duration = item.duration;
                // Item durations are in seconds while the bar counts milliseconds: 1800 becomes a
                // max of 1,800,000. A duration of zero keeps the previous total text and max.
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(duration));
                    if(getSeekBar() != null) {
                        seekBar.setMax(duration * 1000); // NOTE: The seek bar time updates are in milliseconds
                    }
                }
                // Moves the bar only when the cache holds a positive position for this uri.
                restoreProgress(item.uri);

                updateGotoItem();
                updateMenuItems();
                // Called last, after currentTrack and the bar are set, so controls, blink and
                // status reflect the service's current state.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, podcastId)).append(")");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item shows only when the service holds this playlist, has a current index, and
        // that index is not the shown track.
        if(gotoCurrentItem != null) {
            if(playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != currentTrack);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Download items need the static flag, a bound cache and a playlist; otherwise all three
        // are hidden.
        if(downloadEnabled && audioCacheService != null && playlist != null) {
            final String currentUrl = getCurrentFile();
            final AudioItem item = playlist.getItem(currentTrack);
            final boolean isRemote = item != null && item.isDownloadable();
            final boolean isDownloaded = isRemote && audioCacheService.isDownloaded(currentUrl);
            if(downloadItem != null) {
                downloadItem.setVisible(isRemote && ! isDownloaded && canDownload(currentUrl));
            }
            if(cancelDownloadItem != null) {
                // Here a QUEUED item also shows cancel, while updateMenuItems checks DOWNLOADING
                // only.
                cancelDownloadItem.setVisible(isRemote && ! isDownloaded && isQueuedOrDownloading(currentUrl));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(isRemote && isDownloaded);
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate runs first so the content view and toolbar exist before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14439_activity_title);
        final ViewStub targetView = (ViewStub)findViewById(R.id.music_controls);
        if(targetView != null) {
            // Controls come from episode_controls, inflated in place of the stub; if nothing is
            // inflated the stub is hidden.
            targetView.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id declared in its own layout.
            targetView.setInflatedId(View.NO_ID);
            View inflatedView = targetView.inflate();
            if (inflatedView == null) {
                targetView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long presses on the play and pause buttons and on the buttons container open
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Looked up only while still -1, so a later onCreate on the same instance keeps the value.
        if(podcastId == -1) {
            podcastId = ActivityHelper.getActivityId(this,"com.norneNix.almunchedhamoodalkhder.Podcast14439");
        }

        if(savedInstanceState != null) {
            // The saved index is kept in currentTrack; onStart then loads it through its
            // currentTrack != -1 path once a playlist is set.
            currentTrack = savedInstanceState.getInt("Track");
            if(playlist != null &&  currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }
        if(playlist != null &&  currentTrack == -1) {
            final Intent intent = getIntent();
            if(intent != null) {
                final int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14439_PlaylistManager.getLoadedPlaylist();
                loadTrack(track);
            }
        }


        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is loaded into contentAdLayout; onDelayedAdLoad repeats this for the same layout.
        AdLoader.loadAd(this, layout);

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "Track" in onCreate; -1 is saved when no episode was shown.
        outState.putInt("Track", currentTrack);
    }

    /**
     * A reused instance takes the new intent: the playlist is replaced only when the manager has
     * one, and a missing TRACK_INDEX (-1) keeps the shown episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        setIntent(intent);
        final Playlist newPlaylist = Podcast14439_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        final int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
        if(newTrack != -1) {
            loadTrack(newTrack);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Order matters: the playlist and track are loaded first, then the play mode is read, the
     * services are bound, the receivers registered, and the bar set up with what is known so far.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast14439_PlaylistManager.getLoadedPlaylist();
        }

        if(playlist != null) {
            if(currentTrack != -1) {
                // A track already chosen, from saved state or an earlier start, wins over the
                // intent's TRACK_INDEX.
                loadTrack(currentTrack);
            } else {
                final Intent intent = getIntent();
                if(intent != null) {
                    final int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if(track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a preference changed on the preferences screen applies when the
        // user returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);


        if(serviceBound == false && audioBindRequested == false) {
            audioBindRequested = true;
            // The START action and player type 2 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheBound == false && cacheStartRequested == false) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started before binding so the cache service keeps running after onStop unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound == true && audioCacheService != null){
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast14439_cache.dat");
        }


        // Receivers are registered with LocalBroadcastManager, so they hear only in-process
        // broadcasts; each is created once per start and cleared in onStop.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }


        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Before the audio connection arrives this only looks up the bar; the full setup runs
        // again from onServiceConnected.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save is requested before the cache reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds whenever a bind was requested, even if the connection never arrived, then resets
        // both flags so the next onStart binds again.
        if(serviceBound || audioBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if(cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are looked up again lazily after restart; a null seekBar also ends the progress
        // updater loop.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer outlives onStop, so it is stopped only here.
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);


        // Items are kept so the visibility logic can change them without searching the menu each
        // time.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);


        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if(shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater,menu,true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        // Only preferences and share break out to startActivity at the end; every other handled
        // case returns true directly.
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this,PodcastPreferences.class);
            } break;
            // Builds the share text as title, bracketed details, then uri. With artist A, album B
            // and a parsable date D the text is "T (A, B, D) uri"; album only gives "T (B, D)
            // uri"; with none of the three it is "T uri".
            case R.id.share: {
                String text = "";
                String title = getTitle().toString();
                if(playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(currentTrack);
                        if(playlistItem != null) {
                            String itemTitle = playlistItem.title;
                            final String artist = playlistItem.artist;
                            final String album = playlistItem.album;
                            final String date = playlistItem.date;
                            final boolean artistEnabled = artist != null && artist.length() > 0;
                            final boolean albumEnabled = album != null && album.length() > 0;
                            final boolean dateEnabled = date != null && date.length() > 0;
                            if(artistEnabled || albumEnabled || dateEnabled) {
                                String titleText = itemTitle + " (";
                                if(artistEnabled) {
                                    titleText = titleText + artist;
                                    if(albumEnabled) {
                                        titleText = titleText + ", " + album;
                                    }
                                    if(dateEnabled) {
                                        final Date eventDate = com.norneNix.almunchedhamoodalkhder.DateParser.parse(date);
                                        if(eventDate != null) {
                                            titleText = titleText + ", " + DateUtils.formatDateTime(this, eventDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if(albumEnabled) {
                                    titleText = titleText + album;
                                    if(dateEnabled) {
                                        final Date eventDate = com.norneNix.almunchedhamoodalkhder.DateParser.parse(date);
                                        if(eventDate != null) {
                                            titleText = titleText + ", " + DateUtils.formatDateTime(this, eventDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if(dateEnabled) {
                                    final Date eventDate = com.norneNix.almunchedhamoodalkhder.DateParser.parse(date);
                                    if(eventDate != null) {
                                        titleText = titleText + DateUtils.formatDateTime(this, eventDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                itemTitle = titleText + ")";
                            }
                            text = itemTitle + " " + playlistItem.uri;
                        }
                        // Once a playlist exists, the activity title is replaced by text, even
                        // when no item was found and text is still empty.
                        title = text;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // listening_to receives the built text as its format argument and the result goes
                // out as plain text to any app that handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            } break;
            case R.id.rewind: {
                // Rewind needs only the same playlist: the service seeks to 0 and the saved
                // progress of the playlist's current item is reset, while the bar moves only when
                // that item is the shown track.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        final AudioItem playlistItem = playlist.getCurrentItem();
                        if(playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    // Only update the seek bar if this is the current track playlist
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            } return true;
            case R.id.stop: {
                if(isPlaylistActive()) {
                    // Stop is sent as a STOP intent to the service rather than a direct call.
                    startService(new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
            } return true;
            case R.id.download: {
                // With the cache bound the download is a direct call; otherwise a DOWNLOAD intent
                // with AUTOPLAY false starts the cache service to do it.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            } return true;
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
            } return true;
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // Cancel needs a bound cache; without one the item does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            } return true;
            case R.id.goto_current_track: {
                int message = 0;
                // Jumps to the service's current track; no playlist or a current index of -1 shows
                // a long toast instead.
                if(playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    } else {
                        message = R.string.no_current_track;
                    }
                } else {
                    message = R.string.error_no_playlist;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        // Reached only from the preferences and share cases, which set intent.
        startActivity(intent);
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Starts the shown track: local or asset items play at once; downloadable items play from
     * cache, stream in STREAM mode, or are otherwise downloaded. A playlist index that is not
     * valid does nothing.
     */
    private void startPlayback(PlayMode mode) {
        if(playlist != null && playlist.isValidIndex(currentTrack)) {
            if(audioService != null) {
                // The service gets this playlist and player type before any PLAY intent, so its
                // TRACK_INDEX refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            final AudioItem trackItem = playlist.getItem(currentTrack);
            if(trackItem != null) {
                if(trackItem.isLocal() || trackItem.isAsset()) {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                    // SEEK_TO comes from the bar, which shows the saved or dragged position, so
                    // playback resumes there; the same value is stored as the item's progress.
                    int seekToPosition = getSeekPosition();
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekToPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(trackItem.uri, seekToPosition);
                    }
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioIntent(intent);
                } else if(!trackItem.isLocal() && trackItem.isDownloadable()){
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(trackItem.uri)) {
                            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                            int seekToPosition = getSeekPosition();
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekToPosition);
                            audioCacheService.setProgress(trackItem.uri, seekToPosition);
                            CacheItem.CacheStatus status;
                            // A cached item shows STREAMING only when the service is already
                            // streaming this very file; otherwise PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            updateStatusText(status);
                            startAudioIntent(intent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                            int seekToPosition = getSeekPosition();
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekToPosition);
                            audioCacheService.setProgress(trackItem.uri, seekToPosition);
                            CacheItem.CacheStatus status;
                            // In stream mode the label is PLAYING only if the service is already
                            // playing this file locally; otherwise STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            updateStatusText(status);
                            startAudioIntent(intent);
                        } else {
                            // Neither cached nor streaming: the item is downloaded if its status
                            // allows it and external storage is present, with the bar position
                            // saved first; download gets true here where the menu download passes
                            // false.
                            if (canDownload(trackItem.uri)) {
                                final String url = trackItem.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(trackItem.uri, getSeekPosition());
                                        boolean queued = audioCacheService.download(url, true);
                                        if (!queued) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Downloadable items need the cache service for every branch, so without
                        // it only a toast appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this playlist at the shown index; the cache status is set
     * to PAUSED before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())&& audioService.currentIndex == currentTrack;
            if(isCurrent) {
                if(audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True whenever the service holds this playlist at the shown index, whether playing, paused or
     * stopped; callers add isPlaying or isPaused where that matters.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentTrack;
    }

    /**
     * Looks the bar up again when onStop has cleared the field.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Compares against the playlist's own current index, which follows the service once the
     * service's instance was adopted.
     */
    private boolean isCurrentTrack() {
        boolean isCurrent = playlist != null && playlist.getCurrentIndex() == currentTrack;
        return isCurrent;
    }

    /**
     * Null and empty strings never match, so a missing item, for which getCurrentFile gives "",
     * never counts as current.
     */
    private boolean isCurrentFile(String compareTo) {
        return compareTo != null && compareTo.length() > 0 && compareTo.equals(getCurrentFile());
    }

    /**
     * The uri of the shown item, or "" when there is no playlist or no item at currentTrack.
     */
    private String getCurrentFile() {
        if(playlist != null) {
            final AudioItem trackItem = playlist.getItem(currentTrack);
            if(trackItem != null) {
                return trackItem.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing until the cache service is bound.
     */
    private void updateStatus(String statusUrl) {
        if(audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(statusUrl));
        }
    }

    /**
     * NONE stands for an unbound cache, the same value resolveCacheStatus treats as unknown.
     */
    private CacheItem.CacheStatus getCacheStatus(String statusUrl) {
        if(audioCacheService != null) {
            return audioCacheService.getStatus(statusUrl);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null) {
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Writes raw text, used for byte progress, error messages, buffering and deleted notices.
     */
    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if(statusView != null) {
            statusView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if(timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows exactly one of play or pause and points the buttons container's click at the matching
     * listener.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps the service's state onto the screen: Playing sets up the bar and stops blinking, Paused
     * blinks, Stopped resets the bar, Preparing shows buffering for uncached downloadable items.
     */
    private void syncWithService() {
        if(audioService != null) {
            final boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);
            final AudioService.PlaybackState state = audioService.getState();
            if(state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // The cache status wins when it is known, so a downloaded file that plays shows
                // its cache label; PLAYING is shown only when the cache reports NONE.
                updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            } else if(state == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if(state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            } else if(state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if(playlist != null) {
                    AudioItem playlistItem = playlist.getItem(currentTrack);
                    if(playlistItem != null && playlistItem.isDownloadable()) {
                        if(audioCacheService == null || audioCacheService.isDownloaded(playlistItem.uri) == false) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                   
                }
            }
        }
    }

    /**
     * Returns the cache's status for filename unless it is NONE or the cache is unbound, in which
     * case fallback is used; for example NONE with fallback STOPPED gives STOPPED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus result;
        if(audioCacheService != null) {
            result = audioCacheService.getStatus(filename);
        } else {
            result = CacheItem.CacheStatus.NONE;
        }
        if(result == CacheItem.CacheStatus.NONE) {
            return fallback;
        }
        return result;
    }


    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no bar can be found.
        setCurrentTime("0:00");
    }

    /**
     * Zero or negative saved progress leaves the bar as it is.
     */
    private void restoreProgress(String progressUrl) {
        if(audioCacheService != null) {
            final int progress = audioCacheService.getProgress(progressUrl);
            if(progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Stops blinking the current time and leaves it shown
    private void stopBlink() {
        // Needs timeCurrentView; before it is first looked up, the timer is not stopped here.
        if(blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Visibility is recomputed and the menu invalidated only when it changes; the item shows when
     * the service holds this playlist and its current index is not the shown track.
     */
    private void updateGotoItem() {
        if(gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = false;
            if(audioService != null && currentTrack != -1 && isPlaylistActive()) {
                shouldBeVisible = ! isCurrentTrack();
            }
            if(visible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu once, only if at
     * least one item changed.
     */
    private void updateMenuItems() {
        boolean stale = false;
        if(audioCacheService != null && playlist != null) {
            final String currentUrl = getCurrentFile();
            final AudioItem item = playlist.getItem(currentTrack);
            final boolean isRemote = item != null && item.isDownloadable();
            final boolean isDownloaded = isRemote && audioCacheService.isDownloaded(currentUrl);
            if(downloadItem != null) {
                final boolean visible = isRemote && ! isDownloaded && canDownload(currentUrl);
                if(downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    stale = true;
                }
            }
            if(cancelDownloadItem != null) {
                // Cancel shows here only while DOWNLOADING; onPrepareOptionsMenu also shows it for
                // QUEUED.
                final boolean visible = isRemote && ! isDownloaded && isDownloading(currentUrl);
                if(cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    stale = true;
                }
            }
            if(deleteItem != null) {
                final boolean visible = isRemote && isDownloaded;
                if(deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    stale = true;
                }
            }
        } else {
            if(downloadItem != null && downloadItem.isVisible() == true) {
                downloadItem.setVisible(false);
                stale = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible() == true) {
                stale = true;
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null && deleteItem.isVisible() == true) {
                stale = true;
                deleteItem.setVisible(false);
            }
        }
        if(stale == true) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * -1 resolves the color from the toolbar theme's text color; when the theme attribute resolves
     * to 0, statusColor keeps its previous value.
     */
    private void applyToolbarColor(int newColor) {
        if(newColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarThemeAttr != 0) {
                statusColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            statusColor = newColor;
        }

        // Icons are tinted with SRC_IN, so only their shape is kept and filled with statusColor.
        ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if(textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if(textView != null) {
            textView.setTextColor(statusColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if(textView != null) {
            textView.setTextColor(statusColor);
        }
    }


    /**
     * True only for DOWNLOADING; false when the cache is unbound.
     */
    private boolean isDownloading(String compareTo) {
        if(audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(compareTo);
        if(status == CacheItem.CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * QUEUED also counts, used where a cancel entry must show before the download begins.
     */
    private boolean isQueuedOrDownloading(String compareTo) {
        if(audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(compareTo);
        if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Blocks downloads that are queued, running, done or playing; PAUSED, STREAMING and NONE allow
     * it, and an unbound cache never does.
     */
    private boolean canDownload(String compareTo) {
        if(audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(compareTo);
        if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Adds the entry only when no item with that id exists yet, so the menu holds no duplicates.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int textId) {
        final MenuItem menuItem = menu.findItem(id);
        if(menuItem == null) {
            menu.add(0, id, 0, textId);
        }
    }

    /**
     * Builds entries with ids 11 to 19 that onContextItemSelected handles; nothing is added beyond
     * the header unless the cache is bound and a playlist is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(currentTrack);
            final boolean isRemote = item != null && item.isDownloadable();
            final boolean isDownloaded = isRemote && audioCacheService.isDownloaded(getCurrentFile());
            // Remote items not yet cached get download, cancel, stream, pause and stop entries;
            // cached or local items fall to the play, pause and stop branch.
            if (isRemote && ! isDownloaded) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canPlay = true;
                // Streaming is not offered while the item is streaming, downloading,
                // downloaded, playing or paused
                final String currentFile = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentFile);
                    if (cacheStatus == CacheItem.CacheStatus.STREAMING || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.PAUSED) {
                        canPlay = false;
                    }
                } else {
                    canPlay = false;
                }
                if (canPlay) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service isPlayingCurrent is false, so the play entry is always added and
                // isPlaying is never evaluated.
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        // Play using the default play mode
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        // Play using the default play mode
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered once the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache reports the current file as downloaded.
            if(audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Download and Play
            case 11: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(currentTrack);
                    if (playlistItem != null) {
                        // Each download-and-play takes a fresh id from RequestCodes.next() for its
                        // play PendingIntent; the intent goes with the download call, or as
                        // AUTOPLAY_INTENT in the fallback intent.
                        final int nextId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast14439.createPlayPendingIntent(this, playlist, currentTrack, playlistItem.title, nextId);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFile(), false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
            } return true;
            // Download
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }
            } return true;
            // Play using the default playbackMode
            case 15:
            // Stream
            case 14: {
                // Entry 15 falls through to here: 14 always streams, 15 uses the stored mode.
                startPlayback(item.getItemId() == 14 ? PlayMode.STREAM : playbackMode);
            } getActivityTitleForAnalytics(); return true;
            // Cancel Download
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            } return true;
            case 16: {
                // Pause is sent only while the service holds this track.
                if(isPlayingCurrent()) {
                    pausePlayback();
                }
            } return true;
            case 17: {
                if(isPlaylistActive()) {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            } return true;
            case 18: {
                // Same as the options-menu rewind: the service seeks to 0 for any track of this
                // playlist and the playlist's current item loses its saved progress.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        final AudioItem playlistItem = playlist.getCurrentItem();
                        if(playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    // Only update the seek bar if this is the current track playlist
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            } return true;
            case 19: {
                if(audioCacheService != null) {
                    audioCacheService.deleteFromCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
            } return true;
        }
        return super.onContextItemSelected(item);
    }

    private void startAudioIntent(Intent intent) {
        // Started as well as bound so playback continues after the activity unbinds
        startService(intent);
        // When already bound, the bar is set up at once; otherwise the new connection does it.
        if(serviceBound == false) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Turns service broadcasts into UI changes: state changes for this track, positions for this
     * file, track switches, and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                final int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
                // Acts only when the broadcast comes from player type 2 and its item is the
                // playlist's current item at the shown index; valueOf needs the STATE extra to be
                // an exact state name.
                if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrack && currentItem.isSameItem(playlist.getCurrentItem())) {
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updateControls(playbackState == AudioService.PlaybackState.Playing);
                    if(playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if(playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if(playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if(playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if(playlist != null) {
                            AudioItem playlistItem = playlist.getItem(currentTrack);
                            if(playlistItem != null && playlistItem.isDownloadable()) {
                                if(audioCacheService == null || audioCacheService.isDownloaded(playlistItem.uri) == false) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }

                        }
                    }

                    // The goto item is refreshed only on Playing.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state from another player or track leaves this screen looking stopped: bar
                    // at 0, play shown, no blink.
                    resetSeekBar();
                    updateControls(false);
                    stopBlink();
                }
            } else if("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for the shown file move the bar and are saved, so the episode reopens
                // at the same place.
                final String filename= intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if(isCurrentFile(filename)) {
                    int position= intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    }
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = -1;
                newTrack = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
                // A different index from the service is loaded so the screen follows the player to
                // the next track.
                if(newTrack != currentTrack) {
                    loadTrack(newTrack);
                }
            } else if("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if(audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors from the file downloader for the shown file
     * only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        final long progressBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);
                        if(totalBytes > 0) {
                            // With a known total the text shows bytes of total and the bar is
                            // scaled through toProgressUnits; the bar hides once progress reaches
                            // max, so 10 of 10 units hides it while 5 of 10 shows it.
                            setStatusText(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = FormatUtils.toProgressUnits(progressBytes);
                            int max = FormatUtils.toProgressUnits(totalBytes);
                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if(downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
                            }
                        } else {
                            // A total of zero or less means an unknown size, so only the bytes so
                            // far are shown and the bar is left as it is.
                            setStatusText(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty error message is shown in the error_message format;
                            // otherwise the generic ERROR label is used.
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows cache service events: file loads, downloads, deletions, cancellations, errors and
     * status changes, the last five only for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename= intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                // Either cache file named in onStart counts, since menu visibility depends on
                // both.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast14439_cache.dat"))) {
                    updateMenuItems();
                }
            } else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden and
                        // the status set to DOWNLOADED.
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        // Store the downloaded status, with the service's position when it is known
                        if (audioCacheService != null && playlist != null) {
                            // A position of -1 stands for no audio service on this track. In that
                            // case only the DOWNLOADED status is stored, and any saved progress is
                            // left as it is.
                            int progress = isPlayingCurrent() ? audioService.getPosition() : -1;
                            if(progress != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }

                        }
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        // The deleted notice shows for 4.5 seconds; the posted runnable then shows
                        // the service's playing or paused state, or the cache's status, and
                        // refreshes the menu.
                        setStatusText(context.getString(R.string.status_deleted));
                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if(audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if(audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else if(audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast14439_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if(file != null && file.length() > 0) {
                    if(file.equals(getCurrentFile())) {
                        final String statusText = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
                        if(statusText != null) {
                            // The STATUS extra must be the exact name of a cache status for
                            // valueOf to map it.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }


}
