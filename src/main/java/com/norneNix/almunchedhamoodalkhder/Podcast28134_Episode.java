/*
 * Shows one podcast episode and lets the user play, pause, stream, download, cancel, rewind or
 * delete it. In onStart the activity binds to an audio playback service and an audio cache
 * service, and it unbinds from both in onStop. In between, local broadcasts from those services
 * and from a file downloader keep the seek bar, time labels, status text and menu items in step.
 * The playlist comes from the playlist manager or is adopted from the audio service, and
 * trackIndex picks the item that loadTrack renders. Playback requests go to the audio service as
 * intents that carry the track index, player type 2 and a seek position. Resume position and cache
 * status are read and written through the cache service, keyed by the item's uri.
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

import com.norneNix.almunchedhamoodalkhder.AudioService.PlaybackState;
import com.norneNix.almunchedhamoodalkhder.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Episode detail screen built on AndromoActivity. The base class calls the hooks below for parent
 * navigation, toolbar colouring, analytics labels and delayed ad loading.
 */
public class Podcast28134_Episode extends AndromoActivity
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // data members
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private LocalBroadcastManager broadcastManager;
    /**
     * A null receiver field means that receiver is not registered. onStart creates and registers
     * each receiver only when its field is null, and onStop unregisters it and nulls the field, so
     * a start/stop cycle never registers the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The playlist whose item at trackIndex is displayed. It can come from the playlist manager in
     * onStart, onCreate or onNewIntent. When the audio service connects, it can be swapped for the
     * service's own instance, so current index and playback state are read from the object the
     * service updates.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it from the activity id. loadTrack then passes it to
     * ActivityHelper.
     */
    int themeId = -1;
    /**
     * -1 means no episode is shown. loadTrack sets it only after playlist.getItem returns an item,
     * and onCreate restores it from the saved "Track" value. Menu visibility, file uri lookups and
     * every "is this our track" test compare against it.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and by context item 15. onStart replaces it with the user's
     * preference each time, so the STREAM default only matters before the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Runs the delayed status restore that follows a cache deletion broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Static flag that gates the download, cancel and delete options items and the context-menu
     * download entries. While it is false, onPrepareOptionsMenu hides all three options items.
     */
    private static boolean downloadEnabled;

    /**
     * Normal swatch colour, used as background for the music controls and the episode header.
     */
    private int toolbarColor;
    /**
     * ARGB white at alpha 0xdf, about 87% opaque. It tints the play and pause icons and the time,
     * status, track and date texts. applyToolbarColor replaces it with the bright swatch colour or
     * with the toolbar theme's text colour.
     */
    private int toolbarTint = 0xdfffffff;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // helper
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Parent activity class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is delegated to the shared static ParentChecker with the "material" flavor.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Determine if the parent is reachable
        String flavor = "material";
        return parentHelper.isReachable(this, flavor);
    }

    /**
     * Reports this activity as a detail screen to the base class.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Title used for analytics is the podcast's activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28134_activity_title);
    }

    /**
     * Fixed activity type label for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // view
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Tells the base class not to apply its own window colour handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Inflates audio_episode_main. onCreate later fills its music_controls stub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Looks the seek bar up only when the cached field is null, so it recovers after onStop nulls
     * the field. Callers test the return value for null and then use the seekBar field directly,
     * which holds the same reference after this call.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * -1 for normalColor means the palette gave no usable colour, so the controls and header
     * backgrounds keep their previous colour. brightColor is passed on even when it is -1, because
     * applyToolbarColor handles that case itself.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int brightColor)
    {
        if (normalColor != -1) {
            toolbarColor = normalColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(brightColor);
    }

    /**
     * With -1, the colour comes from the text colour of the theme referenced by
     * R.attr.toolbar_theme. If that attribute resolves to 0, toolbarTint keeps its previous value,
     * which starts as 0xdfffffff. The resulting tint is then applied to two icons and five text
     * views, each skipped when its view is absent.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1) {
            // Fall back to a color derived from the toolbar theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTint = color;
            }
        }
        else {
            toolbarTint = color;
        }

        // Icons
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with the tint.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        // Text
        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // options menu
    ///////////////////////////////////////////////////////////////////////////////////////////////

    MenuItem goToCurrentItem;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists. That is why updateGotoItem,
     * updateMenuItems and onPrepareOptionsMenu null-check them before toggling visibility.
     */
    MenuItem downloadItem, cancelDownloadItem, deleteItem;

    /**
     * After the base delayed-ad step, loads a second ad into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the episode menu, keeps references to the items whose visibility changes at
     * runtime, and adjusts the share item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so visibility can be toggled from broadcasts and service callbacks,
        // not only during onPrepareOptionsMenu.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is on, the share item is always shown as an action with the share icon.
        // Otherwise it is removed, so onOptionsItemSelected cannot receive R.id.share.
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
        {
            menu.removeItem(R.id.share);
        }

        // Hands the inflater and menu to the base overload with true as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu is shown or invalidated. It recomputes visibility from the live
     * service and cache state instead of trusting earlier toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Enable/disable items as necessary
        if (goToCurrentItem != null)
        {
            // Go-to-current shows only when the service holds this playlist, that playlist has a
            // current index, and the index differs from the shown track. Example: if the service
            // is on index 3 and the screen shows 1, the item is visible; if the screen shows 3, it
            // is hidden.
            if (playlist != null && audioService != null)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible((playing && (playlistIndex != -1) && (playlistIndex != trackIndex)));
            }
            else
            {
                goToCurrentItem.setVisible(false);
            }
        }

        // All three cache items need the download flag, a bound cache service and a playlist.
        // Without them everything is hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String currentUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel require an item that is downloadable and not yet cached.
            // Cancel additionally needs QUEUED or DOWNLOADING status. Delete needs a cached file.
            boolean queueForDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentUri));

            // Example: status NONE on a downloadable, uncached item shows Download. Once the
            // status becomes QUEUED, Download hides and Cancel shows.
            if (downloadItem != null)
                downloadItem.setVisible((queueForDownload && isDownloadable(currentUri)));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible((queueForDownload && isQueuedOrDownloading(currentUri)));

            // Delete depends only on whether the file is cached, not on the item being
            // downloadable.
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items; each handled case returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            // When the cache service is bound, it is called directly. Otherwise a DOWNLOAD intent
            // with the uri and autoplay false starts the service, so the request works before the
            // bind completes.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            // Cancel acts only through a bound cache service; unlike download and delete, it has
            // no intent fallback.
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }

            // Same two paths as download: a direct call when bound, otherwise a DELETE intent that
            // carries the uri.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(getCurrentFileUri());
                }
                else {
                    Intent deleteIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    this.startService(deleteIntent);
                }

                return true;
            }

            // Acts only when the service holds this playlist. It seeks the service to 0 and zeroes
            // the saved progress of the playlist's current item, which may differ from the
            // displayed track. The seek bar and time label are reset only when the displayed track
            // is the one in the service.
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            // Stop goes to the audio service as a STOP intent, and only when the service holds
            // this playlist.
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            // Jumps the screen to the playlist's current index. A toast explains the case where
            // there is no current track or no playlist.
            case R.id.goto_current_track: {
                int textResId;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    textResId = R.string.no_current_track;
                }
                else
                {
                    textResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, textResId, Toast.LENGTH_LONG).show();
                return true;
            }

            // Builds "title (author, artist, date) uri". Example: title "Ep 5", author "A", no
            // artist and a parseable date give "Ep 5 (A, <short date>) <uri>". A date that fails
            // to parse is dropped, so an item whose only extra is such a date gives "Ep 5 ()
            // <uri>".
            case R.id.share: {
                String message = "";

                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String theTitle = item.title;
                        String theAuthor = item.author;
                        String theArtist = item.artist;
                        String theDate = item.date;

                        boolean haveAuthor = (theAuthor != null && theAuthor.length() > 0);
                        boolean haveArtist = (theArtist != null && theArtist.length() > 0);
                        boolean haveDate = (theDate != null && theDate.length() > 0);

                        if (haveAuthor || haveArtist || haveDate) {
                            theTitle += " (";

                            if (haveAuthor) {
                                theTitle += theAuthor;
                                if (haveArtist)
                                    theTitle += ", " + theArtist;
                                if (haveDate) {
                                    // DateParser may return null, in which case that part is
                                    // skipped rather than shown raw.
                                    Date date = DateParser.parse(theDate);
                                    if (date != null)
                                        theTitle = theTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (haveArtist) {
                                theTitle += theArtist;
                                if (haveDate) {
                                    Date date = DateParser.parse(theDate);
                                    if (date != null)
                                        theTitle = theTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            else if (haveDate) {
                                Date date = DateParser.parse(theDate);
                                if (date != null)
                                    theTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            theTitle += ")";
                        }

                        message = theTitle + " ";
                        message += item.uri;
                    }
                    // With a playlist present, the activity title is replaced by the built
                    // message, which stays "" when no item exists at trackIndex. Without a
                    // playlist, the activity title is shared.
                    title = message;
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The listening_to format string wraps the title text into the sent message.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sharingIntent);

                return true;
            }

            // Opens the podcast preferences. onStart rereads the default play mode from them when
            // this screen returns.
            case R.id.preferences: {
                Intent preferencesIntent;
                preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            }

            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // context menu
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Context menu item ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
    // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The header and all entries below are added only when a menu is supplied.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Nothing besides the header is added unless the cache service is bound and a playlist
        // exists.
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Same condition as in the options menu: an item that is downloadable and not yet
            // cached.
            boolean queueForDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFileUri()));

            if (queueForDownload)
            {
                // Download-and-play (11) and download (12) also need the global flag and a status
                // that isDownloadable accepts.
                if (downloadEnabled && isDownloadable(getCurrentFileUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel (13) appears while the file is QUEUED or DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFileUri()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String currentUri = getCurrentFileUri();
                CacheStatus cacheStatus;
                // Stream (14) is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED. A queued or never-touched file can therefore be streamed
                // while it waits.
                if (audioCacheService != null && (cacheStatus = audioCacheService.getStatus(currentUri)) != CacheStatus.STREAMING
                        && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED
                        && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause (16) and stop (17) depend on the service being on this exact track. Pause
                // needs it to be playing; stop also accepts paused.
                if (isPlayingCurrentTrack())
                {
                    if (audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }

                if (isPlayingCurrentTrack())
                {
                    if (audioService.isPlaying() || audioService.isPaused())
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else
            {
                if (audioService == null)
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    // For cached or non-downloadable items, play (15) appears whenever this track
                    // is not the one actively playing.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isPlayingCurrentTrack())
                    {
                        if (audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind (18) reads the seekBar field directly. After onStop it is null until
            // something looks it up again, and then no rewind entry is added.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete (19) is offered for any cached file, whichever branch ran above.
            if (audioCacheService.isDownloaded(getCurrentFileUri()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids already present, so one menu build never gets duplicate entries even if two
     * branches ask for the same id.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * Item ids match those added in onCreateContextMenu; see the id list above that method.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        switch (item.getItemId())
        {
            // A fresh request code from RequestCodes keeps this PendingIntent distinct from others
            // created for playback. The cache service receives it along with autoplay so it can
            // start playback once the download finishes.
            case 11: {
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null)
                    {
                        int requestCode = RequestCodes.next();

                        // Create a pending intent for playback to start on autoplay
                        PendingIntent pendingIntent = Podcast28134.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileUri(), false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
                            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }

            // Plain download, with the same bound and unbound paths as the options menu's
            // download.
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            // Cancel acts only when the cache service is bound.
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }

            // Play uses the preferred mode, which may be STREAM or a download mode.
            case 15: {
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            }

            // Stream forces STREAM whatever the preference is.
            case 14: {
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause is ignored unless the service is on this track; pausePlayback repeats that
            // check itself.
            case 16: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            }

            // Stop is sent as a STOP intent to the audio service, only when the service holds this
            // playlist.
            case 17: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            // Same rewind steps as the options-menu rewind.
            case 18: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            // Delete, with the same two paths as the options-menu delete.
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(getCurrentFileUri());
                } else {
                    intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
                    this.startService(intent);
                }

                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // audio cache management
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isDownloadable(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
        boolean downloadable = (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
        return downloadable;
    }

    /**
     * True when the service's playlist is this one, whether or not audio is actually playing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also needs the service's current index to equal the shown track. Like the check above, it
     * ignores whether the service is playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Compares against the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Rejects null and empty names. Because getCurrentFileUri returns "" when no item is loaded, a
     * broadcast never matches an empty screen.
     */
    private boolean isCurrentFile(String fileName)
    {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()));
    }

    /**
     * False when unbound. True only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
        if (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * Narrower than isQueuedOrDownloading. updateMenuItems uses it for the cancel item, while
     * onPrepareOptionsMenu and the context menu use the queued-or-downloading test.
     */
    private boolean isDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
        if (cacheStatus == CacheStatus.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * Prefers the cache service's status and uses the default only when the service is unbound or
     * reports NONE. Example: unbound with default PLAYING gives PLAYING; a service reporting
     * DOWNLOADED gives DOWNLOADED even while audio plays.
     */
    private CacheStatus resolveCacheState(String uri, CacheStatus defaultStatus)
    {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null)
            cacheStatus = audioCacheService.getStatus(uri);

        if (cacheStatus == CacheStatus.NONE)
            cacheStatus = defaultStatus;

        return cacheStatus;
    }

    /**
     * NONE stands for both "unbound" and "no cache entry".
     */
    private CacheStatus getCacheState(String uri)
    {
        if (audioCacheService == null)
            return CacheStatus.NONE;

        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus;
    }

    /**
     * STOPPED and READY blank the status line. Every other status shows its label, looked up
     * through this context.
     */
    private void showCacheStatus(CacheStatus cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView) this.findViewById(R.id.status_text);

        if (statusText != null)
        {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
            {
                // hide status text
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Returns the seek bar position, or 0 when the bar is absent. Every playback intent sends this
     * value as SEEK_TO, so dragging the bar before pressing play sets where playback starts.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;

        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Acts only when the service is on this exact track. It marks the cache entry PAUSED before
     * the PAUSE intent is sent, so the status reads PAUSED even before the service broadcasts its
     * state change.
     */
    private void pausePlayback()
    {
        if (audioService == null) return;
        if (playlist == null) return;
        if (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentIndex != trackIndex) return;

        if (audioCacheService != null)
            audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);

        Intent pauseIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        this.startService(pauseIntent);
    }

    /**
     * Chooses how to play the shown track. Local and asset items play directly. A cached file
     * plays from cache. STREAM mode streams. Any other mode queues a download through the cache
     * service.
     */
    private void startPlayback(PlayMode playMode)
    {
        // 1. Obtain the audio item

        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // Update the current playlist when a track is played
        if (audioService != null)
        {
            // The service is pointed at this playlist with player type 2 before any intent is
            // sent. Broadcasts from it are then accepted by AudioServiceReceiver, which filters on
            // type 2.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // 2. If it's a local file or it isn't available for download, tell the audio service to play it

        if (item.isLocal() || item.isAsset()) {
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekPosition);
            showCacheStatus(CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        // 3. If it's downloadable, and the cache service is available, play or download the audio depending on the play mode & cache status

        if (!item.isStreamingOnly() && item.isDownloadable())
        {
            if (audioCacheService != null)
            {
                // Play the file, if it's in cache, otherwise stream (or download)

                if (audioCacheService.isDownloaded(item.uri))
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    showCacheStatus((audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isStreaming()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                    startAudioService(intent);
                    return;
                }

                // In stream mode the status shows STREAMING, unless the service is already playing
                // this same file from local storage.
                if (playMode == PlayMode.STREAM)
                {
                    Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    showCacheStatus((audioService == null || !isCurrentFile(audioService.getCurrentItem().uri) || !audioService.isLocalPlayback()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAudioService(intent);
                    return;
                }

                // At this point, the request must be to download

                if (isDownloadable(item.uri))
                {
                    String fromUri = item.uri;

                    if (fromUri != null && fromUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The current seek position is saved before the download starts, so
                            // playback after the download can resume from it.
                            audioCacheService.setProgress(item.uri, getSeekPosition());
                            // Passes true as the second argument, where the menu's plain download
                            // passes false.
                            boolean started = audioCacheService.download(fromUri, true);
                            if (!started)
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else
            {
                // A downloadable item cannot be handled without the cache service, so the user is
                // told instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // audio ui management
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Access the UI elements used by the audio engine
    private ImageButton playButton;
    /**
     * These views are looked up lazily and cached. onStop nulls only seekBar and statusText, so
     * the other references persist across a stop and start.
     */
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;

    /**
     * true means the playing state: the pause button shows, play hides, and a tap on the
     * surrounding buttons view pauses. false reverses all three.
     */
    private void setPlayPauseVisible(boolean buttonState)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener((buttonState) ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility((buttonState) ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility((buttonState) ? View.VISIBLE : View.GONE);
    }

    /**
     * The current time view is looked up once and reused. The blinker toggles this same view.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Sets the total time label, looking the view up on first use.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Free-form status text such as buffering, download progress or error messages.
     * showCacheStatus writes to the same view.
     */
    private void setStatusText(String statusTextString)
    {
        if (statusText == null)
            statusText = (TextView) this.findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(statusTextString);
    }

    /**
     * Uri of the shown item, or "" when there is no playlist or no item at trackIndex. Broadcast
     * handlers compare incoming uris to it, and isCurrentFile rejects "".
     */
    private String getCurrentFileUri()
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Does nothing while the cache service is unbound. The cache connection calls it again once
     * bound.
     */
    private void refreshCacheStatus(String fromUri)
    {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
            showCacheStatus(cacheStatus);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a positive saved position is applied; 0 leaves the seek bar as it is. Positions share
     * the unit of the bar's max, which loadTrack sets to item.duration * 1000.
     */
    private void restoreSeekProgress(String fromUri)
    {
        if (audioCacheService != null)
        {
            int progressPos = audioCacheService.getProgress(fromUri);
            if (progressPos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progressPos);
                setCurrentTime(FormatUtils.formatTime(progressPos));
            }
        }
    }

    /**
     * Renders the item at playlistIndex. An index with no item returns before trackIndex changes,
     * so the previous episode stays on screen. After the header and details, it refreshes cache
     * status, duration, saved progress, menu items and playback state, all keyed on the new
     * trackIndex.
     */
    private void loadTrack(int playlistIndex)
    {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(playlistIndex);
        if (item == null) {
            return;
        }

        trackIndex = playlistIndex;

        String theTitle = item.title;
        String theDescription = item.description;

        String theDateStr = "";
        // A parseable date becomes a relative span at minute resolution with abbreviated units and
        // month. An unparseable date is shown as its raw string.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (date != null)
                theDateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                theDateStr = item.date;
        }

        // Set the header
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(theTitle);

        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex == -1 || playlist == null) {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
        else {
            // The position is shown 1-based. Example: index 0 in a 12-item playlist fills x_of_y
            // with 1 and 12.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (theDateStr == null || theDateStr.length() == 0) {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
        else {
            if (textView != null) {
                textView.setText(theDateStr);
                textView.setVisibility(View.VISIBLE);
            }
        }

        // Set the description
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string; an empty one is shown as empty.
            String text = (theDescription != null) ? theDescription : getString(R.string.no_description);
            textView.setText(text);
        }

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);

        // The artist heading, divider and text are shown together only for a non-empty artist and
        // hidden together otherwise.
        String theArtist = item.artist != null ? item.artist : "";
        if (theArtist.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(theArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        refreshCacheStatus(item.uri);

        // Hide the download progress unless the file is downloading
        CacheStatus cacheStatus = getCacheState(item.uri);
        // Hides the progress bar unless this item is downloading, so a bar left visible for
        // another track's download does not linger.
        if (cacheStatus != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set the duration
        if (item.duration > 0) {
            String durationString = FormatUtils.formatDuration(item.duration);
            setTotalTime(durationString);

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Set the seek position
        restoreSeekProgress(item.uri);

        // These run after trackIndex is updated, because each one compares service or cache state
        // against it.
        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();

        // Screen label for the current track
        String screenName = getActivityTitleForAnalytics();
        screenName = "Podcast (" + ActivityHelper.getActivityName(this, themeId) + ")";
    }

    /**
     * Brings the three cache items in line with the current state and invalidates the menu only
     * when at least one actually changed, which avoids rebuilding the menu on every progress
     * broadcast. Unlike onPrepareOptionsMenu it does not consult downloadEnabled. Invalidation
     * makes the system run onPrepareOptionsMenu, which applies that flag.
     */
    private void updateMenuItems()
    {
        boolean invalidateOptions = false;

        if (audioCacheService != null && playlist != null)
        {
            String url = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean queueForDownload = (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean visibleNewValue = (queueForDownload && isDownloadable(url));

                if (visible != visibleNewValue) {
                    downloadItem.setVisible(visibleNewValue);
                    invalidateOptions = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here follows DOWNLOADING only, so a QUEUED file hides it on this path.
                boolean visibleNewValue = (queueForDownload && isDownloading(url));

                if (visible != visibleNewValue) {
                    cancelDownloadItem.setVisible(visibleNewValue);
                    invalidateOptions = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visibleNewValue = audioCacheService.isDownloaded(getCurrentFileUri());

                if (visible != visibleNewValue) {
                    deleteItem.setVisible(visibleNewValue);
                    invalidateOptions = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptions = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptions = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptions = true;
            }
        }

        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this playlist, and
     * the playlist's current index is not the shown track. The menu is invalidated only on a
     * change.
     */
    private void updateGotoItem()
    {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean visibleNewValue = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

            if (visible != visibleNewValue) {
                goToCurrentItem.setVisible(visibleNewValue);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Blinker for current time display

    private boolean timeVisible;

    /**
     * Each tick alternates the current-time label between visible and invisible. Ticks do nothing
     * until the label has been looked up by setCurrentTime.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Called on pause, on destroy and when the paused service is on this track, so the label stops
     * flashing.
     */
    private void stopBlinking()
    {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts only once the time view has been looked up, and forces the label visible so blinking
     * starts from a shown state.
     */
    private void startBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, then zeroes it and the current time label. Used when the
     * service reports Stopped.
     */
    private void resetSeekBar()
    {
        // Reset the seek bar
        if (seekBar == null)
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Maps the service's state to the UI: Playing refreshes the position and status; Paused shows
     * PAUSED; Stopped resets the bar; Preparing shows buffering for uncached downloadable items.
     * Unlike the STATE_CHANGED handler, it does not check player type or whether the service is on
     * this track.
     */
    private void syncPlaybackState()
    {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();

            setPlayPauseVisible(isPlaying);

            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updatePlaybackUi();
                startBlinking();
                // A cache status such as DOWNLOADING takes precedence over the generic PLAYING
                // label.
                CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
                showCacheStatus(cacheStatus);
            }
            else if (state == PlaybackState.Paused) {
                stopBlinking();
                showCacheStatus(CacheStatus.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
                showCacheStatus(cacheStatus);
            }
            else if (state == PlaybackState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop nulls it. With a prepared service
     * on this track, it shows live duration and position and schedules the one-second updater
     * while playing. Otherwise it shows the saved cache progress. It installs the drag listener
     * and then sets the play/pause buttons.
     */
    private void updatePlaybackUi()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean currentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex);
        boolean isReady = audioService.isPrepared();
        if (isReady && currentTrack) {
            int duration = audioService.getDuration();
            // In this branch the max comes from the service's duration and replaces the max
            // loadTrack derived from item metadata.
            seekBar.setMax(duration);

            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                String timeString = FormatUtils.formatTime(currentPosition);
                setCurrentTime(timeString);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            duration = audioService.getDuration();
            if (duration > 0) {
                String durationString = FormatUtils.formatTime(duration);
                setTotalTime(durationString);
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying())
            {
                // Starts the one-second position polling; progressUpdater re-posts itself while
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            // Away from the live track, the bar shows the last saved position for this uri, or 0
            // when none is saved or the cache service is unbound.
            if (audioCacheService != null && item != null) {
                int progressPos = audioCacheService.getProgress(item.uri);
                if (progressPos > 0) {
                    seekBar.setProgress(progressPos);
                    String timeString = FormatUtils.formatTime(progressPos);
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Seek when the user drags the seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags act. The service is seeked only when it is on this track, but the
            // label and the saved progress always update. Dragging on an idle episode therefore
            // sets where startPlayback will begin.
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex) {
                        audioService.seekTo(progressValue);
                    }

                    String timeString = FormatUtils.formatTime(progressValue);
                    setCurrentTime(timeString);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progressValue);
                    }
                }
            }
        });

        // Shows pause only when the service is playing this very track.
        setPlayPauseVisible((audioService.isPlaying() && currentTrack));
    }

    /**
     * Polls the service position once a second. It updates the bar only for this track, and
     * re-posts only while playing, so a pause gets one last update and the loop then ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean currentTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex);
                if (currentTrack)
                {
                    int currentPosition = audioService.getPosition();
                    // Zero or negative positions are shown as 0:00 instead of being formatted.
                    if (currentPosition <= 0)
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        String timeString = FormatUtils.formatTime(currentPosition);
                        setCurrentTime(timeString);
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The play button starts playback with the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * setPlayPauseVisible swaps this listener and pauseClickListener onto the buttons container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * The pause button pauses only when the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // events
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //
        // Set up the user interface
        //

        setToolbarTitle(R.string.Podcast28134_activity_title);

        // Inflate the music controls layout inside the playlist layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The episode controls are inflated into the music_controls stub. If inflation yields
        // nothing, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id it has in the episode_controls layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons container each open the episode context menu on long press,
        // besides handling taps.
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

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved once from the podcast activity's class name unless already set.
        if (this.themeId == -1) {
            themeId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast28134");
        }

        // Restore the current track index
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }

        // Load the track requested by the launching intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field. loadTrack sets the field only when the playlist
                // has an item at the requested index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast28134_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Load ads
        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Set volume control (media stream) based on this view
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived tint straight away; onToolbarSwatchReady replaces it once a
        // palette colour is known.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * A relaunch adopts the manager's current playlist when there is one, and loads the requested
     * index. -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null) return;

        setIntent(intent);

        Playlist thePlaylist = Podcast28134_PlaylistManager.getCurrentPlaylist();
        if (thePlaylist != null) {
            this.playlist = thePlaylist;
        }

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            loadTrack(trackIndex);
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Only the track index is saved; the playlist is recovered from the manager or the service.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Stops the blinker so its ticks stop toggling the label once the activity is gone.
     */
    @Override
    public void onDestroy()
    {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Starts the service so playback can outlive this screen's binding. Then it either refreshes
     * the UI on an existing connection or binds. The flag set here lets onStop unbind even if the
     * connection never completed.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        // The bind requested here is released in onStop through the serviceConnected or
        // serviceBindRequested flag.
        if (serviceConnected) {
            updatePlaybackUi();
        } else {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Order matters. The playlist and track are settled first, then the preferred mode is read,
     * then both services are bound, then the receivers are registered, and finally the UI is
     * refreshed.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Set the appropriate playlist if one wasn't set already
        if (playlist == null) {
            playlist = Podcast28134_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex;
            // The shown track is reloaded on every start, so changes made while the screen was
            // stopped are picked up.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Reread each start so a change made in PodcastPreferences applies on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Subscribe to audio service notifications
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to audio cache service notifications
        if (!cacheServiceConnected && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // The cache service is started as well as bound. It therefore keeps running when
            // onStop unbinds, which lets downloads continue in the background.
            Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null)
        {
            // On an existing connection, the same two cache files are selected and loaded as in
            // cacheConnection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast28134_cache.dat");
        }

        // Register broadcast receiver for playback monitoring
        if (audioReceiver == null) {
            // These are the five audio service actions handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register broadcast receiver for file download updates
        if (fileDownloaderReceiver == null) {
            // These are the downloader actions. DOWNLOADED is registered here but has no branch in
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Register broadcast receiver for audio cache updates
        if (audioCacheReceiver == null) {
            // These are the cache service actions handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // While the audio service is still unbound this returns early; audioConnection calls it
        // again once the service connects.
        updatePlaybackUi();
    }

    // Connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference that can yield null. In that case the connection is not
            // marked as connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            serviceConnected = true;

            // Update UI
            updatePlaybackUi();

            // Three cases are reconciled. If the service has no playlist, it takes ours. If it
            // holds the same playlist, we adopt its instance. If it holds another playlist that is
            // not preparing, playing or paused, it takes ours. A different playlist still in use
            // is left alone.
            if (playlist != null)
            {
                // Reconcile the current playlist against the service's current playlist
                Playlist theServicePlaylist = audioService.getPlaylist();
                if (theServicePlaylist == null || theServicePlaylist.size() == 0)
                {
                    // The service's playlist is empty, so update it with the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(theServicePlaylist))
                {
                    playlist = theServicePlaylist;
                }
                else if (theServicePlaylist.playbackState != PlaybackState.Preparing && theServicePlaylist.playbackState != PlaybackState.Playing && theServicePlaylist.playbackState != PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu is rebuilt so go-to-current reflects the reconciled playlist.
                supportInvalidateOptionsMenu();

                // Sync the time display when the current track is paused
                if (audioService != null && (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // Without a playlist of its own, the screen adopts the service's playlist. That
                // happens only for player type 2 and when this class's name equals, or contains,
                // the activity names stored on that playlist.
                Playlist theServicePlaylist = audioService.getPlaylist();
                if (theServicePlaylist != null && theServicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String thisClassName = Podcast28134_Episode.this.getClass().getName();
                    if (thisClassName.equals(theServicePlaylist.activityClassName) || thisClassName.contains(theServicePlaylist.activityName))
                    {
                        // This activity doesn't have a playlist set on it, so use the playlist from the service if it's from this activity
                        playlist = theServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // serviceBindRequested is left set, so onStop still unbinds.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Tracks the cache service binding. On connect it selects the cache files, refreshes the shown
     * status and progress, and updates the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Marked connected before the null check, so onStop unbinds even when the reference
            // came back null.
            cacheServiceConnected = true;
            if (audioCacheService == null) {
                return;
            }

            // The LOADED broadcast for either of these file names triggers a menu update in
            // AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast28134_cache.dat");

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    refreshCacheStatus(item.uri);

                    // Restore the seek progress if not playing
                    boolean currentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
                    // Saved progress is restored only when the service is not on this track, so a
                    // live position is not overwritten.
                    if (!currentTrack) {
                        restoreSeekProgress(item.uri);
                    }
                }

                updateMenuItems();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Saves the cache, then unbinds both services and unregisters all three receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the cache state, then unbind from the services
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds when connected or when a bind was only requested, then clears the flags so
        // onStart binds again.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Release references
        statusText = null;
        seekBar = null;
    }

    /**
     * serviceConnected and cacheServiceConnected are set by the connection callbacks. The two
     * requested flags are set before binding. onStop clears all four.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    private AudioService audioService;
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // broadcast receivers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
                int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");

                // Applies a state change only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item matches the playlist's current item.
                // Example: service playing index 4 while index 2 is shown resets the bar and shows
                // play.
                if (playerType == 2 && playlist != null && item != null &&
                    (playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())))    // Make sure this playlist is the one playing!
                {
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other name.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    setPlayPauseVisible(state == PlaybackState.Playing);

                    if (state == PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlinking();
                        // As in syncPlaybackState, a non-NONE cache status replaces the generic
                        // PLAYING label.
                        CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING);
                        showCacheStatus(cacheStatus);
                    }
                    else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheStatus.PAUSED);
                    }
                    else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        CacheStatus cacheStatus = resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED);
                        showCacheStatus(cacheStatus);
                    }
                    else if (state == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once playback is running, the go-to-current item may need to appear or
                    // disappear.
                    if (state == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    startBlinking();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts name their file in the FILE extra, and only the shown file's
                // position is applied and saved.
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if (isCurrentFile(fromUri))
                {
                    int progress = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(progress);
                        String timeString = FormatUtils.formatTime(progress);
                        setCurrentTime(timeString);
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(fromUri, progress);
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change loads the new index into this screen, unless it is already shown.
                int trackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28134_Episode.this.trackIndex)
                {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    // Show the error in the status text
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reflects download progress, cancellation and errors for the shown file's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    long progress = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);

                    // With a known total, the status text and the progress bar both update. Bytes
                    // are converted by toProgressUnits so they fit the bar's int range. With an
                    // unknown total, only the byte count text updates.
                    if (length > 0) {
                        // Update the text
                        String label = FormatUtils.formatProgress(context, progress, length, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(label);

                        // Update the progress bar
                        int progressScaled = FormatUtils.toProgressUnits(progress);
                        int lengthScaled = FormatUtils.toProgressUnits(length);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(lengthScaled);
                            downloadProgress.setProgress(progressScaled);
                            // The bar hides once progress reaches the total. Example: 50 of 100
                            // units stays visible; 100 of 100 hides it.
                            downloadProgress.setVisibility((progressScaled < lengthScaled) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Update the text alone
                        String label = FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(label);
                    }

                    // Toggles the cache items, for instance showing cancel once the status reads
                    // DOWNLOADING.
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // On cancellation the status shows CANCELLED, the bar hides and the menu updates.
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // A non-empty error message is shown inside the error_message format;
                    // otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() == 0)
                    {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    else
                    {
                        String label = context.getString(R.string.error_message, errorMessage);
                        setStatusText(label);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reflects cache loads, download completion, deletion, cancellation, errors and status changes
     * for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
                // Only the two cache files selected in cacheConnection trigger a menu update.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28134_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // Downloading moves the status toward DOWNLOADING, so the menu items are
                // recomputed.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and an already-cached file are recorded as DOWNLOADED
                // and update the UI the same way.
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 means no position is known because the audio service is not on this
                        // track, so only the status is recorded.
                        int seekPosition = -1;
                        if (isPlayingCurrentTrack())
                        {
                            // The live position is captured only when the service is on this
                            // track, so it is saved along with the new status.
                            seekPosition = audioService.getPosition();
                        }

                        if (seekPosition != -1)
                        {
                            audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                // A deleted file shows a deleted message and a toast. After 4.5 seconds the status
                // returns to what the service or cache reports, and the menu is updated.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        // The service's play or pause state wins over the cache
                                        // status when restoring the label.
                                        if (audioService != null)
                                        {
                                            if (audioService.isPlaying())
                                            {
                                                showCacheStatus(CacheStatus.PLAYING);
                                            }
                                            else if (audioService.isPaused())
                                            {
                                                showCacheStatus(CacheStatus.PAUSED);
                                            }
                                            else if (audioCacheService != null)
                                            {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }

                                        updateMenuItems();
                                    }
                                },
                                4500
                        );
                    }
                    Toast.makeText(Podcast28134_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and updates the menu for the shown file.
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    // A non-empty message is formatted into the status line; otherwise the ERROR
                    // label is shown.
                    String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() == 0)
                    {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    else
                    {
                        String label = context.getString(R.string.error_message, errorMessage);
                        setStatusText(label);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes name their file in the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                {
                    String statusString = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
                    if (statusString != null)
                    {
                        // The STATUS extra must be the exact name of a CacheStatus constant, or
                        // valueOf throws.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
