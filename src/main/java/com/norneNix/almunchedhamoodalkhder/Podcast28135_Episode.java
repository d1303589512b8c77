/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and saved
 * progress through two bound services, an audio player and an audio cache. onStart loads the
 * playlist, shows the track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters, so the service and receiver fields are set only
 * between those two calls. Buttons, the seek bar and both menus become service calls or service
 * intents. The services answer with broadcasts that update the seek bar, status text, buttons and
 * menu items, and most checks first compare the service's playlist and index with this playlist
 * and trackIndex.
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
 * The activity owns no playback itself: every play, pause, seek, download or delete goes to one of
 * the two services, and this class only mirrors their state on screen.
 */
public class Podcast28135_Episode extends AndromoActivity
{
	/**
	 * Static, so shared by every instance; while false the context menu offers no download entries
	 * and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled;
	/**
	 * One checker shared by all instances; isParentReachable asks it whether a parent screen can
	 * be reached for the given style key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate resolves this activity's id once; showTrack passes it to
	 * ActivityHelper to look up the activity name.
	 */
	int contextKey = -1;
	/**
	 * Playlist index of the episode on screen, with -1 meaning none. showTrack changes it only
	 * when the playlist returns an item for the index, and onCreate restores it from saved state.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu instead of just hiding
	 * it.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by Play; onStart replaces this default with the user's preference on every start,
	 * while the Stream context entry always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Built together with the activity on the main thread, so runnables posted by the DELETED
	 * handler run on the UI thread and can touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Initial tint; applyTint keeps and applies it when the toolbar theme attribute cannot be
	 * resolved.
	 */
	private int tintColor = -536870913;
	/**
	 * Last swatch color passed to onToolbarSwatchReady, used as the background of the controls and
	 * the header.
	 */
	private int toolbarColor;

	/**
	 * Null whenever the audio service is not connected; set by onServiceConnected and cleared by
	 * onServiceDisconnected and onStop.
	 */
	private AudioService audioService;
	/**
	 * True from a bindService call until onStop, so onStart does not bind twice and onStop also
	 * unbinds a binding whose connection has not arrived yet.
	 */
	private boolean audioBindPending;
	/**
	 * True only between an onServiceConnected that got a non-null service and a disconnect or
	 * onStop; startAudioService binds only while it is false.
	 */
	private boolean serviceBound;
	/**
	 * Registered in onStart and set back to null in onStop, so the next onStart creates and
	 * registers a fresh receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Null until the cache connection delivers it and again after onStop; while null, menu actions
	 * send service intents instead and download entries are hidden.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set on connect even if the binder's reference yields no service, which still keeps onStart
	 * from binding a second time.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * All three receivers register here, so they hear only broadcasts sent through this in-process
	 * manager, not system-wide ones.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist this screen shows; onServiceConnected may swap in the service's own instance
	 * when both describe the same playlist, so index changes the service makes are visible here.
	 */
	private Playlist playlist;

	// menu items (for dynamic adjustment in onPrepareOptionsMenu())
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// cached references to main activity views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ProgressBar downloadProgressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Decides on connect which playlist the service and this screen share, then syncs the seek bar
	 * and, when the service is paused on this very episode, starts the blinking time.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder only holds a reference to the service; if that reference is empty the
			// connection is ignored and serviceBound stays false.
			Podcast28135_Episode.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (Podcast28135_Episode.this.audioService == null) return;
			Podcast28135_Episode.this.serviceBound = true;
			// Refreshed first so the seek bar, time texts and play/pause buttons reflect the
			// service as soon as it is reachable.
			Podcast28135_Episode.this.updateSeekBarFromService();

			if (Podcast28135_Episode.this.playlist != null)
			{
				// Three cases: the service has no playlist, so it takes ours; it holds the same
				// playlist, so this screen adopts its instance; or it holds another one, which is
				// replaced only while it is not preparing, playing or paused. Example: another
				// list left Stopped is replaced by ours, while one still Playing is kept and this
				// screen stays idle.
				Playlist serviceList = Podcast28135_Episode.this.audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					// service has no playlist -> give it our playlist
					Podcast28135_Episode.this.audioService.setPlaylist(Podcast28135_Episode.this.playlist);
					// Player type 2 marks the playlist as set by this kind of screen; the
					// no-playlist branch below and the STATE_CHANGED handler both test for it.
					Podcast28135_Episode.this.audioService.playerType = 2;
				}
				else
				{
					// service has a playlist
					if (Podcast28135_Episode.this.playlist.isSamePlaylist(serviceList))
					{
						// same playlist -> use the service's instance
						Podcast28135_Episode.this.playlist = serviceList;
					}
					else if (serviceList.playbackState != AudioService.PlaybackState.Preparing
							&& serviceList.playbackState != AudioService.PlaybackState.Playing
							&& serviceList.playbackState != AudioService.PlaybackState.Paused)
					{
						// the service's other playlist is idle -> give it ours
						Podcast28135_Episode.this.audioService.setPlaylist(Podcast28135_Episode.this.playlist);
						Podcast28135_Episode.this.audioService.playerType = 2;
					}
				}
				// The goto-current-track and download items depend on which playlist was just
				// chosen, so the options menu is prepared again.
				Podcast28135_Episode.this.supportInvalidateOptionsMenu();

				if (Podcast28135_Episode.this.audioService != null)
				{
					// blink the current time if we're paused on this track
					if (Podcast28135_Episode.this.playlist.getCurrentIndex() == Podcast28135_Episode.this.trackIndex)
					{
						// Blinking starts only when the service is paused on exactly this episode,
						// meaning the same index and the same item.
						if (Podcast28135_Episode.this.audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem playlistItem = Podcast28135_Episode.this.playlist.getCurrentItem();
							if (playlistItem != null)
							{
								AudioItem serviceItem = Podcast28135_Episode.this.audioService.getCurrentItem();
								if (playlistItem.isSameItem(serviceItem))
								{
									Podcast28135_Episode.this.startBlinking();
								}
							}
						}
					}
				}
			}
			else
			{
				// no playlist of our own: adopt the service's playlist if it belongs to this activity
				Playlist serviceList = Podcast28135_Episode.this.audioService.getPlaylist();
				// Without a playlist of its own, this screen adopts only a non-empty playlist set
				// by player type 2, and only if its recorded activity class equals this class or
				// its activity name is contained in this class name.
				if (serviceList != null && serviceList.size() > 0 && Podcast28135_Episode.this.audioService.getPlayerType() == 2)
				{
					String ourClassName = Podcast28135_Episode.this.getClass().getName();
					// Example: an activityName that is a substring of this class's full name, such
					// as its simple name, passes the contains test even when activityClassName
					// differs.
					if (ourClassName.equals(serviceList.activityClassName) || ourClassName.contains(serviceList.activityName))
					{
						Podcast28135_Episode.this.playlist = serviceList;
						// The screen then shows whatever track the service is currently on.
						Podcast28135_Episode.this.showTrack(Podcast28135_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the fields are cleared here; the binding itself stays in place until onStop
			// unbinds it.
			Podcast28135_Episode.this.serviceBound = false;
			Podcast28135_Episode.this.audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// As with the audio connection, the service comes from the binder's reference and may
			// be null.
			Podcast28135_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Podcast28135_Episode.this.cacheBound = true;
			if (Podcast28135_Episode.this.cacheService != null)
			{
				// Selects the shared cache file and makes sure the per-feed file is loaded;
				// onStart repeats these two calls when already bound, and the LOADED handler
				// recognizes exactly these two names.
				Podcast28135_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
				Podcast28135_Episode.this.cacheService.ensureLoaded("Podcast28135_cache.dat");

				if (Podcast28135_Episode.this.playlist != null)
				{
					AudioItem item = Podcast28135_Episode.this.playlist.getItem(Podcast28135_Episode.this.trackIndex);
					if (item != null)
					{
						// The status text reflects the cache entry as soon as the service is
						// available.
						Podcast28135_Episode.this.refreshCacheStatus(item.uri);

						boolean isServiceOnCurrentTrack = false;
						if (Podcast28135_Episode.this.audioService != null)
						{
							if (Podcast28135_Episode.this.playlist.isSamePlaylist(Podcast28135_Episode.this.audioService.getPlaylist()))
							{
								if (Podcast28135_Episode.this.audioService.currentIndex == Podcast28135_Episode.this.trackIndex)
								{
									isServiceOnCurrentTrack = true;
								}
							}
						}
						// the service's position takes priority when it is on this track
						if (!isServiceOnCurrentTrack)
						{
							Podcast28135_Episode.this.restoreSeekProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility need the cache service, so they are
					// recomputed now that it exists.
					Podcast28135_Episode.this.updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Podcast28135_Episode.this.cacheBound = false;
			Podcast28135_Episode.this.cacheService = null;
		}
	};

	/**
	 * Each tick alternately shows and hides the current-time view; stopBlinking sets it visible
	 * again so it is not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Podcast28135_Episode.this.currentTimeView != null)
			{
				Podcast28135_Episode.this.currentTimeView.setVisibility(Podcast28135_Episode.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				Podcast28135_Episode.this.titleBlinkVisible = !Podcast28135_Episode.this.titleBlinkVisible;
			}
		}
	});
	/**
	 * Phase of the blink: true means the next tick shows the time, false that it hides it.
	 */
	private boolean titleBlinkVisible;

	/**
	 * Polls the service position once a second while it plays; while paused it updates once and
	 * does not reschedule, and nothing happens without a seek bar or a service.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Podcast28135_Episode.this.seekBar != null && Podcast28135_Episode.this.audioService != null)
			{
				if (Podcast28135_Episode.this.audioService.isPlaying() || Podcast28135_Episode.this.audioService.isPaused())
				{
					// playing or paused, keep seekbar & time display updated
					boolean isServiceOnCurrentTrack = false;
					if (Podcast28135_Episode.this.playlist != null)
					{
						if (Podcast28135_Episode.this.playlist.isSamePlaylist(Podcast28135_Episode.this.audioService.getPlaylist()))
						{
							if (Podcast28135_Episode.this.audioService.currentIndex == Podcast28135_Episode.this.trackIndex)
							{
								isServiceOnCurrentTrack = true;
							}
						}
					}
					if (isServiceOnCurrentTrack)
					{
						int seekPos = Podcast28135_Episode.this.audioService.getPosition();
						// Zero or negative positions show 0:00 rather than a formatted time.
						if (seekPos > 0)
						{
							Podcast28135_Episode.this.seekBar.setProgress(seekPos);
							Podcast28135_Episode.this.setCurrentTimeText(FormatUtils.formatTime(seekPos));
						}
						else
						{
							Podcast28135_Episode.this.seekBar.setProgress(0);
							Podcast28135_Episode.this.setCurrentTimeText("0:00");
						}
					}

					// The repost runs through the seek bar; once onStop clears seekBar, the next
					// run finds it null and the chain stops.
					if (Podcast28135_Episode.this.audioService.isPlaying())
					{
						// set up a callback in 1 second to update again
						Podcast28135_Episode.this.seekBar.postDelayed(Podcast28135_Episode.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Type label reported by the base class for analytics; the title comes from the activity
		// title string.
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28135_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activities come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// After the base class's delayed load, an ad is loaded into the content ad container.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained before onStart, which registers all receivers through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28135_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub is replaced by the episode controls layout; NO_ID leaves the inflated root
			// with the id from its own layout instead of one assigned here.
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				// If nothing was inflated the stub itself is hidden.
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, gets its click listener, and is
		// registered for the context menu so a long press opens the play, download and cache
		// actions.
		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this.playListener);
			registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this.pauseListener);
			registerForContextMenu(this.pauseButton);
		}
		if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);
		if (this.buttonsView != null)
		{
			registerForContextMenu(this.buttonsView);
		}

		// Resolved once per instance, since the field starts at -1 for every new activity.
		if (this.contextKey == -1) this.contextKey = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast28135");

		if (savedInstanceState != null)
		{
			// The restored index is kept; onStart, which runs after onCreate, loads the playlist
			// and shows this track because trackIndex is no longer -1.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) showTrack(this.trackIndex);
		}

		// Only with a playlist and no restored track is the index taken from the launch intent's
		// TRACK_INDEX, defaulting to -1.
		if (this.playlist != null && this.trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast28135_PlaylistManager.getLastPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyTint to take the color from the toolbar theme.
		applyTint(-1);
	}

	/**
	 * Adds an entry only if that id is not in the menu yet, so branches below may request the same
	 * Pause or Stop id without producing duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		if (menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, title);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist only the header is shown; past this point
		// cacheService is non-null, which the delete check at the end relies on.
		if (this.cacheService == null || this.playlist == null) return;

		AudioItem item = this.playlist.getItem(this.trackIndex);

		// Playback entries appear when the item is not downloadable or is already downloaded;
		// otherwise download, cancel and stream entries are offered, plus Pause and Stop when
		// applicable.
		if (item == null || !item.isDownloadable() || this.cacheService.isDownloaded(getCurrentFileUri()))
		{
			// play, pause, stop
			if (this.audioService == null)
			{
				// With no service, isServicePlayingCurrentTrack returns false, so the test
				// short-circuits before touching audioService and Play is always added.
				if (!isServicePlayingCurrentTrack() || !this.audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Play appears unless this track is the one playing, Pause only while it plays,
				// Stop while it plays or is paused. Example: service paused on this track gives
				// Play and Stop.
				if (!isServicePlayingCurrentTrack() || !this.audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isServicePlayingCurrentTrack() && this.audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		else
		{
			if (downloadsEnabled)
			{
				// canDownload excludes files that are queued, downloading, downloaded or playing.
				if (canDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
			}

			// Cancel is offered for queued as well as running downloads.
			if (isQueuedOrDownloading(getCurrentFileUri()))
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String fromURI = getCurrentFileUri();
			if (this.cacheService != null)
			{
				CacheItem.CacheStatus status = this.cacheService.getStatus(fromURI);
				// Stream is offered for any status other than the five listed, for example NONE,
				// QUEUED, CANCELLED or ERROR.
				boolean offerStream = true;
				if (status == CacheItem.CacheStatus.STREAMING) offerStream = false;
				else if (status == CacheItem.CacheStatus.DOWNLOADING) offerStream = false;
				else if (status == CacheItem.CacheStatus.DOWNLOADED) offerStream = false;
				else if (status == CacheItem.CacheStatus.PLAYING) offerStream = false;
				else if (status == CacheItem.CacheStatus.PAUSED) offerStream = false;
				if (offerStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isServicePlayingCurrentTrack() && this.audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isServicePlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only when the seek bar shows a position past zero.
		if (this.seekBar != null && this.seekBar.getProgress() > 0)
		{
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete appears for any downloaded file, independent of which branch ran above.
		if (this.cacheService.isDownloaded(getCurrentFileUri()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// Ids 11 to 19 are the ones added by onCreateContextMenu; any other id goes to the base
		// class.
		int id = item.getItemId();
		switch (id)
		{
			case 11: // download and play
			{
				if (this.playlist != null)
				{
					AudioItem currentItem = this.playlist.getItem(this.trackIndex);
					if (currentItem != null)
					{
						// Each request gets a fresh request code so its PendingIntent is not
						// matched with an earlier one that carries different extras.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast28135.buildPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, requestCode);
						if (this.cacheService != null)
						{
							// With the cache bound the download is requested directly; otherwise a
							// DOWNLOAD intent carrying AUTOPLAY and the same PendingIntent starts
							// the service with the request.
							this.cacheService.download(getCurrentFileUri(), false, true, pendingIntent);
						}
						else
						{
							intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						// Leaves the switch to the common return true at the end, as the path
						// without an item does directly.
						break;
					}
				}
				return true;
			}
			case 12: // download
			{
				if (this.cacheService != null)
				{
					this.cacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					// the intent starts the cache service if it isn't running
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: // cancel download
			{
				if (this.cacheService != null)
				{
					this.cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case 14: // stream
				// Cases 14 and 15 leave the switch to the common return; Stream forces STREAM
				// while Play uses the mode read from preferences.
				startPlayback(PlayMode.STREAM);
				break;
			case 15: // play
				startPlayback(this.playMode);
				break;
			case 16: // pause
			{
				// Pause acts only when the service is on this episode.
				if (isServicePlayingCurrentTrack()) pausePlayback();
				return true;
			}
			case 17: // stop
			{
				// Stop is sent only when the service holds this playlist, so playback started by
				// another screen is left alone.
				if (isServiceOnCurrentPlaylist())
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: // rewind to beginning
			{
				if (isServiceOnCurrentPlaylist())
				{
					// Seeks the service to the start and zeroes the stored progress of the
					// playlist's current item, which may differ from the shown one; the seek bar
					// is reset only when the service is on the shown track.
					this.audioService.seekTo(0);
					if (this.cacheService != null)
					{
						if (this.playlist != null)
						{
							AudioItem currentItem = this.playlist.getCurrentItem();
							if (currentItem != null) this.cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isServicePlayingCurrentTrack())
						{
							this.seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			case 19: // delete downloaded file
			{
				if (this.cacheService != null)
				{
					this.cacheService.deleteFromCache(getCurrentFileUri());
				}
				else
				{
					// the intent starts the cache service if it isn't running
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		getActivityTitleForAnalytics();
		return true;
	}

	private boolean isCurrentFile(String fromURI)
	{
		// Null and empty URIs never match, so the empty result of getCurrentFileUri cannot match a
		// broadcast either.
		if (fromURI == null || fromURI.length() == 0) return false;
		if (fromURI.equals(getCurrentFileUri())) return true;
		return false;
	}

	/**
	 * Records PAUSED for this file in the cache before sending the PAUSE intent, and does nothing
	 * unless the service is on this playlist and this track.
	 */
	private void pausePlayback()
	{
		if (this.audioService != null)
		{
			if (this.playlist != null)
			{
				boolean isServiceOnCurrentTrack = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
				{
					if (this.audioService.currentIndex == this.trackIndex)
					{
						isServiceOnCurrentTrack = true;
					}
				}
				if (isServiceOnCurrentTrack)
				{
					if (this.cacheService != null) this.cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
					Intent pauseIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
					startService(pauseIntent);
				}
			}
		}
	}

	/**
	 * Position in the seek bar's units, or 0 when the layout has no seek bar; startPlayback sends
	 * it as SEEK_TO and stores it as progress.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? this.seekBar.getProgress() : 0;
	}

	/**
	 * Hidden with no service or no track, when the service holds another playlist, or when the
	 * playlist's current index is the one shown. Example: service on index 3 while index 5 is
	 * shown makes it visible. Only a change of visibility invalidates the menu.
	 */
	private void updateGotoTrackItem()
	{
		if (this.gotoTrackItem != null)
		{
			boolean original = this.gotoTrackItem.isVisible();
			boolean newVisibility = true;
			if (this.audioService == null || this.trackIndex == -1) newVisibility = false;
			else if (!isServiceOnCurrentPlaylist()) newVisibility = false;
			else if (isCurrentTrack()) newVisibility = false;
			if (original != newVisibility)
			{
				this.gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares playlist and index only; callers check separately through isPlaying or isPaused
	 * whether audio is actually running.
	 */
	private boolean isServicePlayingCurrentTrack()
	{
		if (this.audioService != null)
		{
			if (this.playlist != null)
			{
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex)
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean isServiceOnCurrentPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Uses the playlist's current index, which equals the service's when both share the same
	 * instance.
	 */
	private boolean isCurrentTrack()
	{
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * Returns NONE while the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fromURI)
	{
		if (this.cacheService != null)
		{
			return this.cacheService.getStatus(fromURI);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Also false with no cache service; PAUSED, STREAMING, NONE and every other status allow a
	 * download.
	 */
	private boolean canDownload(String fromURI)
	{
		if (this.cacheService == null) return false;
		CacheItem.CacheStatus status = this.cacheService.getStatus(fromURI);
		if (status == CacheItem.CacheStatus.QUEUED) return false;
		if (status == CacheItem.CacheStatus.DOWNLOADING) return false;
		if (status == CacheItem.CacheStatus.DOWNLOADED) return false;
		if (status == CacheItem.CacheStatus.PLAYING) return false;
		return true;
	}

	/**
	 * Decides whether cancel is offered in the context menu and in onPrepareOptionsMenu.
	 */
	private boolean isQueuedOrDownloading(String fromURI)
	{
		if (this.cacheService == null) return false;
		CacheItem.CacheStatus status = this.cacheService.getStatus(fromURI);
		if (status == CacheItem.CacheStatus.QUEUED) return true;
		if (status == CacheItem.CacheStatus.DOWNLOADING) return true;
		return false;
	}

	private boolean isDownloading(String fromURI)
	{
		if (this.cacheService == null) return false;
		return (this.cacheService.getStatus(fromURI) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu but flips only items that differ
	 * and invalidates the menu once if any changed; here cancel follows isDownloading alone, while
	 * onPrepareOptionsMenu also counts QUEUED.
	 */
	private void updateDownloadMenuItems()
	{
		boolean changed = false;
		if (this.cacheService != null && this.playlist != null)
		{
			String fromURI = getCurrentFileUri();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			// An item counts as downloadable only if it is marked so and no cached copy exists
			// yet; the delete item uses the first part alone.
			boolean downloadable = item != null ? (item.isDownloadable() && !this.cacheService.isDownloaded(fromURI)) : false;
			if (this.downloadItem != null)
			{
				boolean visible = this.downloadItem.isVisible();
				boolean shouldBeVisible = downloadable ? canDownload(fromURI) : false;
				if (visible != shouldBeVisible)
				{
					this.downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (this.cancelDownloadItem != null)
			{
				boolean visible = this.cancelDownloadItem.isVisible();
				boolean shouldBeVisible = downloadable ? isDownloading(fromURI) : false;
				if (visible != shouldBeVisible)
				{
					this.cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (this.deleteItem != null)
			{
				boolean visible = this.deleteItem.isVisible();
				boolean shouldBeVisible = (item != null && item.isDownloadable()) ? this.cacheService.isDownloaded(getCurrentFileUri()) : false;
				if (visible != shouldBeVisible)
				{
					this.deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}
		else
		{
			// Without a cache service or playlist every download-related item is hidden.
			if (this.downloadItem != null && this.downloadItem.isVisible())
			{
				this.downloadItem.setVisible(false);
				changed = true;
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible())
			{
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (this.deleteItem != null && this.deleteItem.isVisible())
			{
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) supportInvalidateOptionsMenu();
	}

	/**
	 * pause=true shows the pause button, hides play and makes a tap on the buttons area pause;
	 * false does the reverse. Views are looked up on first use and missing ones are skipped.
	 */
	private void updatePlayButtons(boolean pause)
	{
		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.buttonsView == null) this.buttonsView = findViewById(R.id.buttons);

		if (this.buttonsView != null)
		{
			this.buttonsView.setOnClickListener(pause ? this.pauseListener : this.playListener);
		}

		if (this.playButton != null)
		{
			this.playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing without a playlist or with an index the playlist rejects; otherwise hands the
	 * playlist to the service and picks play, stream or download by item kind, cache state and the
	 * given mode.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(this.trackIndex))
			{
				// Giving the service this playlist first makes the TRACK_INDEX in the PLAY intent
				// refer to it, and player type 2 lets later broadcasts be matched to this screen.
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					this.audioService.setActive(true);
				}

				AudioItem item = this.playlist.getItem(this.trackIndex);
				if (item != null)
				{
					// Local files and assets play directly; the seek bar position becomes SEEK_TO
					// and is also stored as the file's progress.
					if (item.isLocal() || item.isAsset())
					{
						Intent playIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", this.trackIndex);
						playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
						int seekPos = getSeekPosition();
						playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPos);
						if (this.cacheService != null) this.cacheService.setProgress(item.uri, seekPos);
						showCacheStatus(CacheItem.CacheStatus.PLAYING);
						startAudioService(playIntent);
					}
					else if (!item.isStreamingOnly() && item.isDownloadable())
					{
						// Downloadable items need the cache service, and a toast reports its
						// absence. A cached copy is played, STREAM mode streams, and any other
						// mode starts a download if allowed.
						if (this.cacheService != null)
						{
							if (this.cacheService.isDownloaded(item.uri))
							{
								Intent playIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", this.trackIndex);
								playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPos);
								this.cacheService.setProgress(item.uri, seekPos);
								// The status shown is PLAYING unless the service is already
								// streaming this same file.
								CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
								if (this.audioService != null)
								{
									if (isCurrentFile(this.audioService.getCurrentItem().uri))
									{
										if (this.audioService.isStreaming()) status = CacheItem.CacheStatus.STREAMING;
									}
								}
								showCacheStatus(status);
								startAudioService(playIntent);
							}
							else if (playMode == PlayMode.STREAM)
							{
								// stream only
								Intent playIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", this.trackIndex);
								playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								playIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPos);
								this.cacheService.setProgress(item.uri, seekPos);
								// Shown as STREAMING unless the service is already playing this
								// file from local storage.
								CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
								if (this.audioService != null)
								{
									if (isCurrentFile(this.audioService.getCurrentItem().uri))
									{
										if (this.audioService.isLocalPlayback()) status = CacheItem.CacheStatus.PLAYING;
									}
								}
								showCacheStatus(status);
								startAudioService(playIntent);
							}
							else
							{
								// The seek position is stored before the download starts; download
								// is called with true here, where the plain Download actions pass
								// false.
								if (canDownload(item.uri))
								{
									String fromURI = item.uri;
									if (fromURI != null && fromURI.length() > 0)
									{
										// Downloads require external storage; when it is
										// unavailable a toast says so and nothing starts.
										if (StorageUtils.isExternalStorageAvailable())
										{
											this.cacheService.setProgress(item.uri, getSeekPosition());
											boolean success = this.cacheService.download(fromURI, true);
											if (!success)
											{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Starting the service keeps it running independently of the binding; a bind is added only if
	 * not already bound, otherwise the connected service refreshes the seek bar at once.
	 */
	private void startAudioService(Intent serviceIntent)
	{
		startService(serviceIntent);
		if (!this.serviceBound)
		{
			this.audioBindPending = true;
			bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBarFromService();
		}
	}

	/**
	 * Recomputed each time the menu is prepared. Goto-current-track shows when the service holds
	 * this playlist and the playlist's current index is set and differs from the shown one, e.g.
	 * current 2 while 4 is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (this.gotoTrackItem != null)
		{
			if (this.playlist != null && this.audioService != null)
			{
				boolean serviceOnThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int playlistCurrentIndex = this.playlist.getCurrentIndex();
				this.gotoTrackItem.setVisible(serviceOnThisPlaylist && playlistCurrentIndex != -1 && playlistCurrentIndex != this.trackIndex);
			}
			else
			{
				this.gotoTrackItem.setVisible(false);
			}
		}

		// Download entries need downloadsEnabled, a bound cache and a playlist; without all three
		// every one of them is hidden.
		if (downloadsEnabled && this.cacheService != null && this.playlist != null)
		{
			String fromURI = getCurrentFileUri();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean downloadable = item != null ? (item.isDownloadable() && !this.cacheService.isDownloaded(fromURI)) : false;
			if (this.downloadItem != null) this.downloadItem.setVisible(downloadable ? canDownload(fromURI) : false);
			if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible(downloadable ? isQueuedOrDownloading(fromURI) : false);
			if (this.deleteItem != null) this.deleteItem.setVisible((item != null && item.isDownloadable()) ? this.cacheService.isDownloaded(getCurrentFileUri()) : false);
		}
		else
		{
			if (this.downloadItem != null) this.downloadItem.setVisible(false);
			if (this.cancelDownloadItem != null) this.cancelDownloadItem.setVisible(false);
			if (this.deleteItem != null) this.deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept so updateDownloadMenuItems and updateGotoTrackItem can change
		// visibility later without the menu.
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// With sharing disabled the item is removed from the menu rather than hidden.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		Playlist currentPlaylist;
		AudioItem playlistItem;
		int id = item.getItemId();
		// Cases that break fall through to startActivity with the intent they built; all others
		// return directly.
		switch (id)
		{
			case R.id.goto_current_track:
			{
				// goto the track currently playing in this playlist
				currentPlaylist = this.playlist;
				if (currentPlaylist != null)
				{
					// -1 means the playlist has no current track, which a toast reports.
					int track = currentPlaylist.getCurrentIndex();
					if (track != -1)
					{
						showTrack(track);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.download:
			{
				if (this.cacheService != null)
				{
					this.cacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					// the intent starts the cache service if it isn't running
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if (this.cacheService != null)
				{
					this.cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			}
			case R.id.delete:
			{
				if (this.cacheService != null)
				{
					this.cacheService.deleteFromCache(getCurrentFileUri());
				}
				else
				{
					// the intent starts the cache service if it isn't running
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			case R.id.rewind:
			{
				// rewind to the beginning
				if (isServiceOnCurrentPlaylist())
				{
					// Same steps as the rewind entry of the context menu.
					this.audioService.seekTo(0);
					if (this.cacheService != null)
					{
						if (this.playlist != null)
						{
							AudioItem currentItem = this.playlist.getCurrentItem();
							if (currentItem != null) this.cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null)
					{
						if (isServicePlayingCurrentTrack())
						{
							this.seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			case R.id.stop:
			{
				// stop the media if it's playing or paused
				if (isServiceOnCurrentPlaylist())
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.share:
			{
				String shareText = "";
				String title = this.getTitle().toString();

				currentPlaylist = this.playlist;
				if (currentPlaylist != null)
				{
					playlistItem = currentPlaylist.getItem(this.trackIndex);
					if (playlistItem != null)
					{
						String itemTitle = playlistItem.title;

						String album = playlistItem.album;
						String artist = playlistItem.artist;
						String dateRawISO = playlistItem.date;
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasDate = (dateRawISO != null && dateRawISO.length() > 0);

						// Example: title T, album A, artist B and a parsable date give "T (A, B,
						// date) " followed by the URI; with only an artist the text is "T (B) ".
						boolean hasAdditionalInfo = hasAlbum || hasArtist || hasDate;
						if (hasAdditionalInfo)
						{
							itemTitle += " (";
							if (hasAlbum)
							{
								itemTitle += album;
								if (hasArtist)
								{
									itemTitle += ", " + artist;
								}
								if (hasDate)
								{
									Date date = DateParser.parse(dateRawISO);
									if (date != null)
									{
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasArtist)
							{
								itemTitle += artist;
								if (hasDate)
								{
									Date date = DateParser.parse(dateRawISO);
									if (date != null)
									{
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(dateRawISO);
								if (date != null)
								{
									// Without album or artist the formatted date follows the
									// parenthesis directly, with no comma.
									itemTitle += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle += ")";
						}
						// The space separates the title text from the URI appended next.
						itemTitle += " ";

						shareText = itemTitle + playlistItem.uri;
					}
					// With a playlist the activity title is replaced even when no item was found,
					// leaving an empty string.
					title = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The shared text is the listening_to resource formatted with the title built
				// above.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		// Reached only by share and preferences, the two cases that break out of the switch.
		startActivity(intent);
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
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
	 * Handles a new launch intent for this instance: the manager's last playlist replaces ours if
	 * there is one, and a track is shown only when TRACK_INDEX is present.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast28135_PlaylistManager.getLastPlaylist();
			if (newPlaylist != null) this.playlist = newPlaylist;
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) showTrack(intentTrackIndex);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The manager's last playlist is used only when this screen has none yet.
		if (this.playlist == null)
		{
			this.playlist = Podcast28135_PlaylistManager.getLastPlaylist();
		}
		if (this.playlist != null)
		{
			// A track already shown or restored takes priority over the launch intent's index.
			if (this.trackIndex != -1)
			{
				showTrack(this.trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) showTrack(intentTrackIndex);
				}
			}
		}

		// Read on every start so a preference changed on the preferences screen applies after
		// returning.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; startAudioService starts it when
		// playback begins. The flag is set before binding so a second onStart does not bind again.
		if (!this.serviceBound && !this.audioBindPending)
		{
			this.audioBindPending = true;
			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound && !this.cacheBindPending)
		{
			// The cache service is started as well as bound, with BIND_IMPORTANT, and the pending
			// flag blocks a second bind before its connection arrives.
			this.cacheBindPending = true;
			Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Already bound across a restart: the cache files are reselected as the connection
			// callback does.
			if (this.cacheBound)
			{
				if (this.cacheService != null)
				{
					this.cacheService.setCurrentFile("audio_cache.dat");
					this.cacheService.ensureLoaded("Podcast28135_cache.dat");
				}
			}
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and clears the field, so registrations never stack.
		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		if (this.cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
			}
		}

		// Last, with receivers in place, the seek bar is synced; before the service connects this
		// does nothing and onServiceConnected repeats it.
		updateSeekBarFromService();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save request is made before cacheService is cleared below, so it still receives the
		// service.
		AudioCacheService.requestSave(this, this.cacheService);

		// Unbinding also covers a bind whose connection has not arrived yet, as the pending flag
		// shows.
		if (this.serviceBound || this.audioBindPending)
		{
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.audioBindPending = false;
			this.audioService = null;
		}

		if (this.cacheBound || this.cacheBindPending)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindPending = false;
			this.cacheService = null;
		}

		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.downloaderReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.cacheReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// No blink ticks run while the screen is stopped.
		if (this.blinker != null) this.blinker.stop();

		// Cleared so the next access looks the views up again; progressUpdater stops when it sees
		// seekBar null.
		this.statusView = null;
		this.seekBar = null;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Plays in the mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(Podcast28135_Episode.this.playMode);
			getActivityTitleForAnalytics();
		}
	}

	private SeekBar getSeekBar()
	{
		if (this.seekBar == null) this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		return this.seekBar;
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (this.currentTimeView == null) this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeView != null) this.currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		if (this.totalTimeView == null) this.totalTimeView = (TextView)findViewById(R.id.time_total);
		if (this.totalTimeView != null) this.totalTimeView.setText(totalTime);
	}

	private void updateSeekBarFromService()
	{
		// Always looked up again, since onStop clears the cached seek bar.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null)
		{
			boolean isServiceOnCurrentTrack = false;
			if (this.playlist != null)
			{
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
				{
					if (this.audioService.currentIndex == this.trackIndex)
					{
						isServiceOnCurrentTrack = true;
					}
				}
			}

			// on return to an episode that is already playing, synchronize the seekbar with the audio service
			// on return to an episode with data in the cache but not playing, use the disk cache
			if (this.audioService.isPrepared() && isServiceOnCurrentTrack)
			{
				// Service values are used only when it is prepared and on this track; the maximum
				// is set before the progress so the position is not clamped to an earlier maximum.
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if (position > 0)
				{
					this.seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				}
				else
				{
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = this.audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(FormatUtils.formatTime(duration));
				else
					setTotalTimeText("0:00");

				// The once-a-second polling starts only while the service plays.
				if (this.audioService.isPlaying())
				{
					// set up a callback in 1 second to update the seekbar
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (this.playlist != null) item = this.playlist.getItem(this.trackIndex);
				if (this.cacheService != null && item != null)
				{
					// Otherwise the position stored in the cache for this file is shown, e.g. a
					// stored 0 shows 0:00 and a stored positive value is formatted.
					int progress = this.cacheService.getProgress(item.uri);
					if (progress > 0)
					{
						this.seekBar.setProgress(progress);
						setCurrentTimeText(FormatUtils.formatTime(progress));
					}
					else
					{
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					// Without a cache or an item only the bar is reset; the time text keeps its
					// value.
					this.seekBar.setProgress(0);
				}
			}
			// The listener is replaced on every call. A user drag seeks the service only when it
			// is on this track, but the time text and stored progress always follow, so a later
			// Play resumes from the chosen point.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && Podcast28135_Episode.this.audioService != null)
					{
						boolean isServiceOnCurrentTrack = false;
						if (Podcast28135_Episode.this.playlist != null)
						{
							if (Podcast28135_Episode.this.playlist.isSamePlaylist(Podcast28135_Episode.this.audioService.getPlaylist()))
							{
								if (Podcast28135_Episode.this.audioService.currentIndex == Podcast28135_Episode.this.trackIndex)
								{
									isServiceOnCurrentTrack = true;
								}
							}
						}
						if (isServiceOnCurrentTrack)
						{
							Podcast28135_Episode.this.audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatTime(progress));
						if (Podcast28135_Episode.this.cacheService != null)
						{
							Podcast28135_Episode.this.cacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
			});

			// The pause button shows only when the service is playing this very track.
			boolean pause = this.audioService.isPlaying() && isServiceOnCurrentTrack;

			updatePlayButtons(pause);
		}
	}

	private void stopBlinking()
	{
		// Nothing is stopped while the current-time view has not been looked up yet.
		if (this.blinker != null && this.currentTimeView != null)
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (this.blinker != null)
		{
			this.blinker.start();
		}
	}

	/**
	 * -1 as argb means there is no swatch. The tint is still applied, and a textColor of -1 again
	 * means the theme tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int argb, int textColor)
	{
		// An argb of -1 leaves toolbarColor and both backgrounds unchanged; the tint is applied in
		// every case.
		if (argb != -1) this.toolbarColor = argb;
		if (argb != -1)
		{
			LinearLayout musicControlsContainerView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsContainerView != null)
			{
				musicControlsContainerView.setBackgroundColor(this.toolbarColor);
			}

			LinearLayout episodeHeaderContainerView = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderContainerView != null)
			{
				episodeHeaderContainerView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTint(textColor);
	}

	/**
	 * Created with the instance; onCreate attaches them to the buttons and updatePlayButtons
	 * switches the buttons area between them.
	 */
	private ImageButton.OnClickListener pauseListener = new PauseClickListener();
	private ImageButton.OnClickListener playListener = new PlayClickListener();

	final class PauseClickListener implements ImageButton.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Stores the resolved tint and applies it to the play and pause icons and to the time, status,
	 * track and date texts; views that are absent are skipped.
	 */
	private void applyTint(int tintColor)
	{
		// -1 means: take the tint from the toolbar theme
		if (tintColor == -1)
		{
			int tintStyleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// 0 means the theme attribute is missing; the stored tintColor is then kept and
			// applied.
			if (tintStyleId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, tintStyleId);
				tintColor = ThemeUtils.getTextColor(themedContext);
				this.tintColor = tintColor;
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		// SRC_IN recolors the icon's shape with the tint while keeping its transparent parts.
		if (playView != null) playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(this.tintColor);
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) statusTextView.setTextColor(this.tintColor);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(this.tintColor);
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) trackTextView.setTextColor(this.tintColor);
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) dateTextView.setTextColor(this.tintColor);
	}

	private void hideDownloadProgress()
	{
		if (this.downloadProgressBar == null)
			this.downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		if (this.downloadProgressBar != null)
		{
			this.downloadProgressBar.setVisibility(View.GONE);
		}
	}

	private void showCacheStatus(CacheItem.CacheStatus status)
	{
		if (this.statusView == null) this.statusView = (TextView)findViewById(R.id.status_text);
		if (this.statusView != null)
		{
			// STOPPED and READY clear the text; every other status shows its label.
			if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
			{
				this.statusView.setText(status.getLabel(this));
			}
			else
			{
				this.statusView.setText("");
			}
		}
	}

	private void showStatusText(String status)
	{
		if (this.statusView == null) this.statusView = (TextView)findViewById(R.id.status_text);
		if (this.statusView != null)
		{
			this.statusView.setText(status);
		}
	}

	/**
	 * Fills title, track count, date, description and artist for the item at index, then refreshes
	 * cache status, seek bar, menus and play controls.
	 */
	private void showTrack(int index)
	{
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				// trackIndex changes only when getItem returns an item; otherwise the screen stays
				// as it was.
				this.trackIndex = index;
				String title = item.title;
				String description = item.description;

				String dateText = "";
				if (item.date != null && item.date.length() > 0)
				{
					String dateRaw = item.date;
					Date date = DateParser.parse(dateRaw);
					Date currentDate = new Date();
					if (date != null)
					{
						// Relative time is measured against now at minute resolution, with
						// abbreviated units and month names.
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						// unparsable date: show it as given
						dateText = dateRaw;
					}
				}

				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if (titleTextView != null) titleTextView.setText(title);

				String trackText = null;
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && this.playlist != null)
				{
					// Shown one-based through the x_of_y string: index 0 in a 12-item playlist
					// reads as 1 and 12.
					trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
				}
				if (trackText != null && trackTextView != null)
				{
					trackTextView.setText(trackText);
					trackTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					if (trackTextView != null) trackTextView.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null) dateTextView.setVisibility(View.GONE);
				}

				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
				// A null description falls back to the no_description string.
				if (descriptionTextView != null) descriptionTextView.setText(description != null ? description : getString(R.string.no_description));

				String artist = item.artist != null ? item.artist : "";
				TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				// Artist heading, divider line and text are shown or hidden together, and an empty
				// artist counts as none.
				if (artist.length() > 0)
				{
					if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);

					if (artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				refreshCacheStatus(item.uri);
				// The download bar stays visible only while this file is downloading.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();

				if (item.duration > 0)
				{
					setTotalTimeText(FormatUtils.formatDuration(item.duration));
					// item.duration is multiplied by 1000 for the seek bar maximum, so 90 becomes
					// 90000; the service path instead uses getDuration directly.
					if (getSeekBar() != null) this.seekBar.setMax(item.duration * 1000);
				}

				// Restores the saved position after the maximum is set just above.
				restoreSeekProgress(item.uri);

				// Menus and playback controls follow the newly shown track.
				updateGotoTrackItem();
				updateDownloadMenuItems();
				syncWithService();
				getActivityTitleForAnalytics();
				String detailActivityTitle = "Podcast (" + ActivityHelper.getActivityName(this, this.contextKey) + ")";
			}
		}
	}

	private void refreshCacheStatus(String fromURI)
	{
		if (this.cacheService != null)
		{
			CacheItem.CacheStatus status = this.cacheService.getStatus(fromURI);
			showCacheStatus(status);
		}
	}

	/**
	 * Applies the same state handling as the STATE_CHANGED broadcast but reads the state from the
	 * bound service; does nothing before it connects.
	 */
	private void syncWithService()
	{
		if (this.audioService == null) return;
		updatePlayButtons(this.audioService.isPlaying());
		AudioService.PlaybackState state = this.audioService.getState();
		if (state == AudioService.PlaybackState.Playing)
		{
			updateSeekBarFromService(); // set up a callback to update the seekbar in 1 second
			stopBlinking();

			CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
			// A status stored in the cache wins over PLAYING, e.g. STREAMING for a file being
			// streamed.
			status = resolveCacheStatus(getCurrentFileUri(), status);
			showCacheStatus(status);
		}
		else if (state == AudioService.PlaybackState.Paused)
		{
			startBlinking();
			CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
			showCacheStatus(status);
		}
		else if (state == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlinking();
			CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
			status = resolveCacheStatus(getCurrentFileUri(), status);
			showCacheStatus(status);
		}
		else if (state == AudioService.PlaybackState.Preparing)
		{
			stopBlinking();

			if (this.playlist != null)
			{
				AudioItem item = this.playlist.getItem(this.trackIndex);
				if (item != null)
				{
					if (item.isDownloadable())
					{
						if (this.cacheService == null || !this.cacheService.isDownloaded(item.uri))
						{
							// The buffering text appears only for downloadable items with no
							// cached copy.
							showStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; handlers that
	 * require a non-empty matching URI then ignore every broadcast.
	 */
	private String getCurrentFileUri()
	{
		String fromURI = "";
		if (this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null)
			{
				fromURI = item.uri;
			}
		}
		return fromURI;
	}

	private CacheItem.CacheStatus resolveCacheStatus(String fromURI, CacheItem.CacheStatus if_no_data)
	{
		// the cached status is preferred; the given status is used only when there is none
		CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
		if (this.cacheService != null)
		{
			result = this.cacheService.getStatus(fromURI);
		}
		if (result == CacheItem.CacheStatus.NONE) result = if_no_data;
		return result;
	}

	private void restoreSeekProgress(String fromURI)
	{
		// Only positive stored positions move the seek bar; 0 or no cache service leaves it
		// unchanged.
		if (this.cacheService != null)
		{
			int progress = this.cacheService.getProgress(fromURI);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					this.seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Zeroes the bar, if the layout has one, and always resets the time text.
	 */
	private void resetSeekBar()
	{
		if (this.seekBar == null)
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Handles broadcasts from the media service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only actions listed in the filter built in onStart arrive here.
			String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
				// A broadcast from another player type, or one not about the item this screen
				// shows as the playlist's current track, resets the controls instead.
				if (playerType != 2 || Podcast28135_Episode.this.playlist == null || item == null
						|| Podcast28135_Episode.this.playlist.getCurrentIndex() != Podcast28135_Episode.this.trackIndex
						|| !item.isSameItem(Podcast28135_Episode.this.playlist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
				}
				else
				{
					// STATE must be the exact name of a PlaybackState constant, since valueOf
					// throws for any other string.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
					updatePlayButtons(audioState == AudioService.PlaybackState.Playing);

					if (audioState == AudioService.PlaybackState.Playing)
					{
						updateSeekBarFromService(); // set up a callback to update the seekbar in 1 second
						stopBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
					}
					else if (audioState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						showCacheStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if (audioState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
					}
					else if (audioState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();

						if (Podcast28135_Episode.this.playlist != null)
						{
							AudioItem itemPrep = Podcast28135_Episode.this.playlist.getItem(Podcast28135_Episode.this.trackIndex);
							if (itemPrep != null)
							{
								if (itemPrep.isDownloadable())
								{
									if (Podcast28135_Episode.this.cacheService == null || !Podcast28135_Episode.this.cacheService.isDownloaded(itemPrep.uri))
									{
										showStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// The goto item is reconsidered once playback is running.
					if (audioState == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only positions for the shown file move the bar, and each one is also stored as
				// progress for resuming.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						Podcast28135_Episode.this.seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					}
					if (Podcast28135_Episode.this.cacheService != null)
					{
						Podcast28135_Episode.this.cacheService.setProgress(filename, position);
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when it differs from the one shown.
				if (Podcast28135_Episode.this.trackIndex != trackIndex) showTrack(trackIndex);
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the service is bound.
				if (Podcast28135_Episode.this.audioService != null)
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					long progress = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);
					// With a known total, both byte counts go through toProgressUnits before use
					// as int progress, and the bar hides once progress reaches the total; with a
					// total of 0 only the byte count text is shown.
					if (total > 0)
					{
						showStatusText(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressInt = FormatUtils.toProgressUnits(progress);
						int totalInt = FormatUtils.toProgressUnits(total);
						if (Podcast28135_Episode.this.downloadProgressBar == null)
							Podcast28135_Episode.this.downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						if (Podcast28135_Episode.this.downloadProgressBar != null)
						{
							Podcast28135_Episode.this.downloadProgressBar.setMax(totalInt);
							Podcast28135_Episode.this.downloadProgressBar.setProgress(progressInt);
							Podcast28135_Episode.this.downloadProgressBar.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						showStatusText(FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Queued-to-downloading changes can alter which download entries apply.
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				if (filename != null)
				{
					// LOADED matters only for the two cache files selected when the cache service
					// connects.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast28135_cache.dat"))
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();

					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
					if (Podcast28135_Episode.this.cacheService != null)
					{
						if (Podcast28135_Episode.this.playlist != null)
						{
							// -1 means no bound service on this track to read a position from;
							// then only the status is stored.
							int progress = -1;
							// A position is read only when the service is on this track; otherwise
							// -1 leaves the stored progress untouched and only the status is
							// updated.
							if (Podcast28135_Episode.this.isServicePlayingCurrentTrack())
							{
								progress = Podcast28135_Episode.this.audioService.getPosition();
							}
							if (progress != -1)
							{
								Podcast28135_Episode.this.cacheService.setProgressAndStatus(fromURI, progress, CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								Podcast28135_Episode.this.cacheService.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// Runs 4500 ms later on the UI thread; by then onStop may have cleared the
						// service fields, which the null checks cover.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// after a while, replace the "deleted" text with the current status
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									else if (cacheService != null)
										showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
								}
								else if (cacheService != null)
									showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast28135_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					updateDownloadMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the URI under FILE, not FROM_URI.
				String fromURI = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(getCurrentFileUri()))
				{
					String status = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
					if (status != null)
					{
						// STATUS must be the exact name of a CacheStatus constant, since valueOf
						// throws for any other string.
						CacheItem.CacheStatus statusCache = CacheItem.CacheStatus.valueOf(status);
						showCacheStatus(statusCache);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
