/*
 * Shows one podcast episode from a playlist and drives its playback through a bound AudioService,
 * while a bound AudioCacheService supplies download state and saved positions. onStart fetches the
 * playlist, displays the episode with loadTrack, binds both services and registers three local
 * broadcast receivers, and onStop reverses all of this. The service connection callbacks reconcile
 * this screen's playlist with the one the service holds. The receivers then keep the status text,
 * seek bar, play/pause buttons and menu items in step with what the services report. The play
 * button runs startPlayback, which either sends a PLAY intent or starts a download, depending on
 * where the item lives and on the chosen PlayMode.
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
 * The displayed episode is always playlist.getItem(trackIndex), so every helper that needs the
 * current URI or item goes through that pair. trackIndex is changed by loadTrack and by state
 * restore in onCreate.
 */
public class Podcast28871_Episode extends AndromoActivity
{
	/**
	 * Static, so one checker is shared by every instance of this activity; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not looked up yet; onCreate fills it from ActivityHelper, and loadTrack passes it
	 * to ActivityHelper.getActivityName.
	 */
	int analyticsId = -1;
	
	/**
	 * -1 means no episode has been loaded. The value is written to the saved state under "Track"
	 * and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	
	// Options menu items
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	
	// Playlist info
	private Playlist playlist;
	/**
	 * Starts as STREAM and is replaced in onStart by the stored preference. When an item is
	 * neither cached nor STREAM mode, startPlayback downloads it instead of streaming it.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// UI items
	private SeekBar seekBar;
	/**
	 * statusView is cleared in onStop, and each setter looks its view up again when the field is
	 * null.
	 */
	private TextView timeCurrentView, timeTotalView, statusView;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	
	/**
	 * Flipped by every blinker tick so that the current-time view alternates between shown and
	 * hidden.
	 */
	private boolean statusVisible;

	// Handler for UI events (called back from other threads)
	private final Handler handler = new Handler();

	// Audio service
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart registers
	 * it when null and onStop unregisters it and nulls it.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * serviceBound becomes true only once onServiceConnected has resolved a service. bindRequested
	 * marks a bindService call that may still be pending, so onStart does not bind twice and
	 * onStop still unbinds.
	 */
	private boolean serviceBound;
	private boolean bindRequested;

	// Audio cache
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as for the audio service: cacheBound is set in the connection callback, and
	 * cacheBindRequested is set before bindService.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Gates the download, cancel and delete options items and the download context entries; while
	 * false, onPrepareOptionsMenu hides all three options items.
	 */
	private static boolean downloadFeatureEnabled;
	
	// Toolbar theme color
	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and the time, status, track and date text; applyThemeColor
	 * replaces it with a font color or a theme text color.
	 */
	private int themeColor = -536870913;

	/**
	 * All three receivers register here, so they receive only in-process broadcasts sent through
	 * the same LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept as fields so that updatePlayButtons can swap the same listener instances onto
	 * buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Started by the Playing, Stopped and Preparing states and stopped by the Paused state, in
	 * both the state broadcast and refreshPlaybackState.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// timeCurrentView is only set once setCurrentTime has looked it up, so early ticks do
			// nothing.
			if (timeCurrentView != null)
			{
				// Visibility is applied from the flag before the flag flips, so consecutive ticks
				// alternate visible, invisible, visible.
				timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Inflates the playback controls, wires the buttons and their context menu, and restores
	 * trackIndex. It then loads the ad and applies the theme tint. Episode display is also done by
	 * onStart once the playlist has been fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast28871_activity_title);
		
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (controlsStub != null)
		{
			// The layout must be set before inflate(), because a ViewStub can be inflated only
			// once.
			controlsStub.setLayoutResource(R.layout.episode_controls);
		
			// The inflated controls keep the ID from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			
			// Inflate the playback controls; hide the stub if nothing was inflated
			View inflatedView = controlsStub.inflate();
			
			if (inflatedView == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		// The buttons exist only after the stub is inflated, so they are looked up here rather
		// than when fields are initialised.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons area opens onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Looked up once per instance; the class-name string is the key into ActivityHelper.
		if (analyticsId == -1)
			analyticsId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast28871");

		Intent intent = null;
		
		if (savedInstanceState != null)
		{
			// Reads the index written by onSaveInstanceState, so a recreated activity returns to
			// the same episode.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			intent = getIntent();
			
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast28871_PlaylistManager.getCurrentPlaylist();
				
				loadTrack(index);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	
		// While this screen is in front, the hardware volume keys adjust the music stream instead
		// of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 means that no toolbar swatch font color is known yet, so applyThemeColor resolves the
		// color from the theme attribute.
		applyThemeColor(-1);
	}

	/**
	 * Runs on every return to the foreground. It fetches the playlist, reloads the episode, reads
	 * the play mode, binds both services and registers the receivers, then syncs the seek bar.
	 * onStop undoes the binds and the registrations.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// An existing playlist is kept across stop/start and is only fetched from the manager when
		// none is held.
		if (playlist == null)
			playlist = Podcast28871_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
		{
			// A trackIndex that survived stop/start takes priority over the launching intent's
			// TRACK_INDEX extra.
			if (trackIndex != -1)
				loadTrack(trackIndex);

			else
			{
				Intent intent = getIntent();
			
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
				
					// A missing extra yields -1, in which case nothing is loaded and the views
					// keep their layout defaults.
					if (index != -1)
						loadTrack(index);
				}
			}
		}
		
		// Re-read on every start so that a change made on the preferences screen applies when the
		// user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service

		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;
			
			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
			
			// Player type 2 is the same value this activity writes to audioService.playerType and
			// expects in STATE_CHANGED broadcasts.
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
						
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (! cacheBound && ! cacheBindRequested)
		{
			cacheBindRequested = true;
			
			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			startService(intent);
			
			// BIND_IMPORTANT asks the system to treat the cache service with the priority of a
			// foreground client.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// The cache is already bound and the connection callback will not run again, so the
			// cache files are selected here in the same order as in cacheConnection.
			if (cacheBound)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setCurrentFile("audio_cache.dat");
					
					audioCacheService.ensureLoaded("Podcast28871_cache.dat");
				}
			}
		}
		
		// Creating and registering each receiver only when its field is null keeps each receiver
		// registered at most once between onStart and onStop.
		if (audioReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
        
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
        		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
			audioReceiver = new AudioServiceReceiver();
			
			// The receiver has just been created with new, so this check always passes and
			// registration proceeds.
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, iFilter);
		}
		
		if (downloaderReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
        
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
        		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, iFilter);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
        
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
        		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	
			cacheReceiver = new AudioCacheServiceReceiver();
			
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, iFilter);
		}
		
		// On the first start audioService is still null, so only the seek bar view is looked up;
		// audioConnection calls syncSeekBar again once the service is bound.
		syncSeekBar();
	}
	
	/**
	 * Handles a relaunch of this instance. setIntent makes later getIntent calls see the new
	 * extras, the playlist is swapped only when the manager has one, and a valid TRACK_INDEX is
	 * displayed.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist newPlaylist = Podcast28871_PlaylistManager.getCurrentPlaylist();
		
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
				loadTrack(index);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	
		// Paired with the "Track" read in onCreate; -1 is saved when no episode was shown.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Releases everything onStart set up. Saving through the cache service comes first because
	 * audioCacheService is nulled further down.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinding is needed for a pending bind as well as a completed one, so bindRequested
		// alone is enough to unbind.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		// Receivers are unregistered and nulled so that the next onStart registers them again.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so that the setters and getSeekBar look the views up again; progressUpdater also
		// stops when it sees a null seekBar.
		statusView = null;
		seekBar = null;
	}

	// Audio service connection
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The binder carries a reference to the service; if that reference yields null the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();

			if (audioService == null)
				return;
			
			serviceBound = true;
			
			// Now that the service can report its position and duration, the seek bar can show
			// real playback progress.
			syncSeekBar();
			
			if (playlist != null)
			{
				// Get the current playlist in the service and see if it's the same
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this activity's playlist and player type 2, so later PLAY
				// intents index into this list.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// No playlist in service: this activity takes over and syncs the playlist and the player type
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// For the same playlist, the service's instance is adopted so that its current
					// index and playback state are the ones this screen reads.
					if (playlist.isSamePlaylist(servicePlaylist))
						playlist = servicePlaylist;
					
					// Playlist is not the same
					else
					{
						// Give priority to a playlist that is playing
						if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
							servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
						{
							// Leave service playlist and keep local one
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
			
				// Rebuilds the options menu so that the go-to-current-track item reflects the
				// now-bound service.
				supportInvalidateOptionsMenu();
				
				// If it's paused, see if the current track is the same as what's playing
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem playingItem = playlist.getCurrentItem();

						if (playingItem != null && playingItem.isSameItem(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
			}
			else
			{
				// Without a local playlist, the service's playlist is adopted only if its player
				// type is 2 and it was started from this activity class, matched by full class
				// name or by the stored activity name.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					int playerType = audioService.getPlayerType();
					
					if (playerType == 2)
					{
						String activityName = getClass().getName();
						
						// Is this the activity that started the current playlist?
						if (activityName.equals(servicePlaylist.activityClassName) ||
							activityName.contains(servicePlaylist.activityName))
						{
							playlist = servicePlaylist;

							// The service's current item becomes the displayed episode.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// The references are dropped so nothing calls into a dead service; bindRequested stays
		// set, so onStop still unbinds.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
			audioService = null;
		}
	};
	
	// Audio cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Selects the cache files and shows the displayed item's cache status. When the service is
		// not already on this track, it restores the position saved in the cache, then refreshes
		// the menu.
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();

			cacheBound = true;
			
			if (audioCacheService != null)
			{
				// The same two calls, in the same order, run in onStart when the cache is already
				// bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
			
				audioCacheService.ensureLoaded("Podcast28871_cache.dat");
			
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					
					if (playlistItem != null)
					{
						// Update cache status for currently displayed item
						updateCacheStatus(playlistItem.uri);
						
						// If corresponding item in player is not playing, see if cache has a saved position
						boolean sameFile = false;
						
						if (audioService != null)
						{
							// Get the current playlist in the service and see if it's the same
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
								sameFile = true;
						}
						
						if (! sameFile)
							restoreProgress(playlistItem.uri);
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	// Event handler to handle message from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
			{
				// STATE carries a PlaybackState constant name, PLAYER_TYPE defaults to 0 when
				// absent, and CURRENT_ITEM is the item the service is on.
				String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
				
				// Update the play button only if this activity is managing the media player and shows the current track
				if (playerType == 2 && playlist != null && currentItem != null
					&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))
				{
					// STATE must be the exact name of a PlaybackState constant; valueOf throws for
					// null or for any other string.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);										
								
					updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);
			
					CacheItem.CacheStatus status;
					
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						syncSeekBar();	
						startBlinking();
						// A stored cache status wins over PLAYING, so a cached episode keeps
						// reading DOWNLOADED while it plays; with no cache entry (NONE) it reads
						// PLAYING.
						status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						status = CacheItem.CacheStatus.PAUSED;
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlinking();
						status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						// Preparing shows "buffering" only for a downloadable item that is not yet
						// cached, then returns without calling setStatusText, so a cached item
						// keeps its previous status text.
						startBlinking();
						
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							
							if (item != null && item.isDownloadable() && (audioCacheService == null || ! audioCacheService.isDownloaded(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
						
						return;
					}
					else
						return;
					
					setStatusText(status);
							
					// The go-to-current-track item is only re-evaluated on Playing, because that
					// is when the service's current index can move away from the displayed one.
					if (playbackState == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					// A broadcast about another player or another item shows this screen as idle:
					// zero position, play button, blinking time.
					resetProgress();
					updatePlayButtons(false);
					startBlinking();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
			{
				// FILE holds the item URI and is compared with the displayed item's URI, so
				// positions of other episodes are ignored.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				
				if (isCurrentFile(filename))
				{
					int seekPosition = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null)
					{
						// Positions use the same units as the seek bar maximum; loadTrack sets
						// that maximum to duration * 1000, so a duration of 90 gives a maximum of
						// 90000.
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					
					// Storing the position in the cache lets restoreProgress and syncSeekBar
					// resume from it later.
					if (audioCacheService != null)
						audioCacheService.setProgress(filename, seekPosition);
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
			{
				// The index is followed only when it differs, so a repeated broadcast does not
				// reload the views; loadTrack ignores an index that resolves to no item.
				int newTrackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
				
				if (newTrackIndex != trackIndex)
					loadTrack(newTrackIndex);
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}
	
	// Event handler to handle message from FileDownloader
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				// Empty or null URIs are rejected first, so the empty string getCurrentUri returns
				// when no item is shown can never match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					long progressBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0);
				
					// A known total size gives an "x of y" message and a determinate bar; an
					// unknown size (0) shows only the byte count.
					if (totalBytes > 0)
					{
						setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// ProgressBar takes int values, so both byte counts pass through
						// FormatUtils.toProgressUnits before being applied.
						int total = FormatUtils.toProgressUnits(totalBytes);
						int progress = FormatUtils.toProgressUnits(progressBytes);
						
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusMessage(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					
					// Keeps the download and cancel menu items in line with the running download.
					updateMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
					
					// A non-empty error text from the downloader is shown verbatim inside the
					// error_message template; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	// Event handler to handle message from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// A cache file was loaded: update menu
			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				
				if (filename != null)
				{
					// Only the two cache files this activity selects in onStart and
					// cacheConnection affect its menu.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast28871_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					updateMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
				
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);
				
					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// Record the service's position with the DOWNLOADED status when the
						// service is on this track. -1 here only means it is not.
						int playbackPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						
						// When the service is on this track, the position is stored along with
						// DOWNLOADED so that resuming from the cached file starts at the current
						// point.
						if (playbackPosition != -1)
							audioCacheService.setProgressAndStatus(fromUri, playbackPosition, CacheItem.CacheStatus.DOWNLOADED);

						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// The "deleted" message stays for 4500 ms, after which the runnable below
					// replaces it with the real status.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Runs on the main thread 4.5 s later; the services may have been
								// unbound by then, hence the null checks. Playing and paused
								// states take priority over the cache's status.
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheStatus.PLAYING);
						
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheStatus.PAUSED);
								
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
								}
								else
								{
									if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
								}
							
								updateMenuItems();
							}
						}, 
						4500);
					}

					// The toast is shown at once, alongside the temporary status message.
					Toast.makeText(Podcast28871_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
					
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					
					updateMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the URI in the FILE extra, not in FROM_URI.
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
					
					if (status != null)
					{
						// STATUS must be the exact name of a CacheStatus constant; valueOf throws
						// for any other string.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
	
						setStatusText(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Local and asset items are played directly. A downloadable item that is cached is played from
	 * the cache. An uncached item is streamed in STREAM mode and downloaded otherwise. Each PLAY
	 * intent carries the track index, player type 2 and the seek bar position, and the same
	 * position is written to the cache.
	 */
	private void startPlayback(PlayMode streamOrDownload)
	{
		// An invalid index or missing playlist makes the call a no-op, so a press before any
		// episode is shown does nothing.
		if (playlist == null || ! playlist.isValidIndex(trackIndex))
			return;
		
		if (audioService != null)
		{
			// The service gets this activity's playlist first, so the TRACK_INDEX in the intent
			// points into the same list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item != null)
		{
			if (item.isLocal() || item.isAsset())
			{
				// Play it directly without the cache
				
				Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					
				intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

				// The seek bar already holds the saved or scrubbed position, so playback resumes
				// from where it shows.
				int seekPosition = getSeekPosition();
										
				intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
			
				if (audioCacheService != null)
					audioCacheService.setProgress(item.uri, seekPosition);
			
				setStatusText(CacheItem.CacheStatus.PLAYING);
		
				startAndBindService(intent);
			}
			else if (item.isLocal())
			{
				// Nothing to do for local files
			}
			else if (item.isDownloadable())
			{
				// Downloadable items need the cache service to decide between cached and remote
				// playback, so an unbound cache stops here with a toast.
				if (audioCacheService == null)
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

				else
				{
					// Cached file exists; just play it
					
					if (audioCacheService.isDownloaded(item.uri))
					{
						Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);

						int seekPosition = getSeekPosition();
										
						intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
		
						audioCacheService.setProgress(item.uri, seekPosition);
			
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						
						// A cached file the service is already streaming keeps the STREAMING
						// label.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							status = CacheItem.CacheStatus.STREAMING;
						
						setStatusText(status);
		
						startAndBindService(intent);
					}
					
					// Cached file doesn't exist; see if we should play streaming or download
					
					else
					{
						// See if we're playing streaming or downloading			
						if (streamOrDownload == PlayMode.STREAM)
						{
							Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
						
							int seekPosition = getSeekPosition();
										
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
		
							audioCacheService.setProgress(item.uri, seekPosition);
			
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							
							// An uncached item reads PLAYING only if the service reports local
							// playback of this file; otherwise it reads STREAMING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback())
								status = CacheItem.CacheStatus.PLAYING;
							else
								status = CacheItem.CacheStatus.STREAMING;
							
							setStatusText(status);
		
							startAndBindService(intent);
						}
						else
						{
							// canDownload refuses items that are already queued, downloading,
							// downloaded or playing, so repeated taps do not queue the item twice.
							if (canDownload(item.uri))
							{
								downloadOrAutostart(item);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Saves the seek position, then asks the cache service to download the item. It is reached
	 * only from startPlayback's branch where audioCacheService is non-null; an item without a URI
	 * is skipped, and unavailable external storage or a refused download ends with a toast.
	 */
	private void downloadOrAutostart(AudioItem item)
	{
		if (item == null)
			return;

		String fromUri = item.uri;
		
		if (fromUri == null || fromUri.length() == 0)
			return;
		
		if (! StorageUtils.isExternalStorageAvailable())
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		else
		{
			// The position is stored before the download starts, so later playback of the
			// downloaded file can resume there.
			audioCacheService.setProgress(item.uri, getSeekPosition());
			
			if (! audioCacheService.download(fromUri, true))
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * startService keeps the audio service running after this activity unbinds. A bind is
	 * requested only when not yet bound; when already bound no callback will follow, so the seek
	 * bar is synced directly.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		
		if (! serviceBound)
		{
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncSeekBar();
	}
	
	// Listen for the play button
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			// Uses the preference-driven playMode, unlike the context menu's stream entry, which
			// forces STREAM.
			startPlayback(playMode);
			
			getActivityTitleForAnalytics();
		}
	}
	
	// Listen for the pause button
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Pauses only when the service is on this playlist at the displayed index, so pausing from
	 * another episode's screen is a no-op. The cache is marked PAUSED before the PAUSE intent is
	 * sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			// Get the current playlist in the service and see if it's the same
			boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
		
			if (samePlaylist)
			{
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			
				Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		
				startService(intent);
			}
		}
	}

	/**
	 * Null and empty URIs never count as current, which keeps empty extras from matching the empty
	 * string returned when no episode is shown.
	 */
	private boolean isCurrentFile(String uri)
	{
		if (uri != null && uri.length() > 0)
		{
			String currentUri = getCurrentUri();
			
			return uri.equals(currentUri);
		}
		
		return false;
	}

	/**
	 * Looks the seek bar up lazily, because onStop clears the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		
		return 0;
	}

	private void updateCacheStatus(String uri)
	{
		// Update cache status of currently displayed URI
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(uri));
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Only positive saved positions are applied; 0 or nothing saved leaves the seek bar where it
	 * is.
	 */
	private void restoreProgress(String uri)
	{
		int seekPosition = 0;
		
		if (audioCacheService != null)
		{
			seekPosition = audioCacheService.getProgress(uri);
			
			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(FormatUtils.formatTime(seekPosition));
			}
		}
	}

	/**
	 * Main display routine. It sets trackIndex, fills the text views, sets the status and progress
	 * bar, sizes the seek bar, restores the saved position and refreshes the menus and buttons. An
	 * index with no item returns before anything changes.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(index);
		
		if (item == null)
			return;
		
		trackIndex = index;

		// Set display data
		
		String title = item.title;
		String description = item.description;
		String publishDate = "";
		
		if (item.date != null && item.date.length() > 0)
		{
			// A date DateParser cannot read is shown as the raw string instead of a relative time.
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			
			// The span is measured from now in minute steps with abbreviated units and month
			// names.
			if (date != null)
				publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				publishDate = item.date;
		}
		
		TextView titleView = (TextView)findViewById(R.id.title_text);
		
		if (titleView != null)
			titleView.setText(title);
		
		TextView trackView = (TextView)findViewById(R.id.track_text);
		
		// Only show "Track X of Y" if track info was supplied
		
		if (trackIndex != -1 && playlist != null)
		{
			// The position is shown one-based: index 0 in a 12-item playlist gives the arguments 1
			// and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		
			if (trackView != null)
			{
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackView != null)
				trackView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
	
		if (publishDate != null && publishDate.length() > 0)
		{
			if (dateView != null)
			{
				dateView.setText(publishDate);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateView != null)
				dateView.setVisibility(View.GONE);
		}
			
		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		
		if (descriptionView != null)
			descriptionView.setText(description != null ? description : getString(R.string.no_description));
		
		// A null artist counts as empty, so the heading, divider line and text are hidden
		// together.
		String artistText = item.artist != null ? item.artist : "";
		
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView)findViewById(R.id.artist_text);
		
		if (artistText.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
		
			if (artistView != null)
			{
				artistView.setText(artistText);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
		
			if (artistView != null)
				artistView.setVisibility(View.GONE);
		}
			
		// Update cache status of currently displayed item
		updateCacheStatus(item.uri);
	
		// The download bar stays visible only while this item is DOWNLOADING; without the cache
		// service the status is NONE and the bar is hidden.
		if (getCacheStatusOf(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		if (item.duration > 0)
		{
			String timeString = FormatUtils.formatDuration(item.duration);
	
			setTotalTime(timeString);
			
			// Scaled by 1000 into the units used for positions, which syncSeekBar later overwrites
			// with the service's duration.
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// See if cache has a saved position
		restoreProgress(item.uri);

		updateGotoTrackItem();
		
		updateMenuItems();
		
		// Makes the play/pause buttons and status match the service's present state for the new
		// episode.
		refreshPlaybackState();
		
		getActivityTitleForAnalytics();
		
		String windowTitle = "Podcast (" + ActivityHelper.getActivityName(this, analyticsId) + ")";
	}

	/**
	 * The go-to item is shown when the service is bound, an episode is loaded, the service holds
	 * this playlist, and the playlist's current index differs from the displayed one. The menu is
	 * rebuilt only when the visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && ! isCurrentTrack());

			if (currentVisibility != newVisibility)
			{
				gotoTrackItem.setVisible(newVisibility);

				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the receivers and
	 * isCurrentFile rely on rejecting empty URIs against it.
	 */
	private String getCurrentUri()
	{
		String currentUri = "";
		
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
		
			if (item != null)
				currentUri = item.uri;
		}
	
		return currentUri;
	}
	
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	/**
	 * Used by the cancel entries; QUEUED counts here, unlike isDownloading.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * updateMenuItems uses this stricter test for the cancel item, so a queued download shows
	 * cancel in onPrepareOptionsMenu but not after updateMenuItems.
	 */
	private boolean isDownloading(String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	}
	
	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download,
	 * including NONE, CANCELLED and ERROR; without the cache service nothing can be downloaded.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCacheService == null)
			return false;
	
		CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
		
		return (status != CacheItem.CacheStatus.QUEUED && 
				status != CacheItem.CacheStatus.DOWNLOADING && 
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}
	
	private CacheItem.CacheStatus getCacheStatusOf(String uri)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		
		if (audioCacheService != null)
			status = audioCacheService.getStatus(uri);
		
		return status;
	}
	
	private void setTotalTime(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}
	
	private void setCurrentTime(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	/**
	 * STOPPED and READY clear the text instead of showing a label; every other status shows its
	 * getLabel text.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		
		if (statusView != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusView.setText("");
			else
				statusView.setText(status.getLabel(this));
		}
	}
	
	private void setStatusMessage(String text)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		
		if (statusView != null)
			statusView.setText(text);
	}
	
	/**
	 * Shows exactly one of play and pause, and points a tap on the buttons area at whichever
	 * action the visible button stands for.
	 */
	private void updatePlayButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns the cache's status unless it is NONE or the cache is unbound. For example, a cached
	 * item while playing gives DOWNLOADED, and an unknown item gives the default PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		
		if (audioCacheService != null)
			status = audioCacheService.getStatus(fromUri);
		
		return status != CacheItem.CacheStatus.NONE ? status : defaultStatus;
	}
	
	/**
	 * Reads the service's state directly and applies the same per-state handling as the
	 * STATE_CHANGED broadcast, but without that broadcast's player type and item checks. It does
	 * nothing until the service is bound.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayButtons(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getState();
		
			CacheItem.CacheStatus status;
		
			if (state == AudioService.PlaybackState.Playing)
			{
				syncSeekBar();
				startBlinking();
				status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				status = CacheItem.CacheStatus.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();
				status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null && item.isDownloadable() && (audioCacheService == null || ! audioCacheService.isDownloaded(item.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
				
				return;
			}
			else
				return;
		
			setStatusText(status);
		}
	}
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		// Blanks the seek bar and time text when playback stops.
		setCurrentTime("0:00");
	}
	
	// Update the seek bar
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean sameTrack = false;
				
					if (samePlaylist)
						sameTrack = (audioService.currentIndex == trackIndex);
				
					if (sameTrack)
					{
						int currentPosition = audioService.getPosition();

						if (currentPosition > 0)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTime(FormatUtils.formatTime(currentPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Always looks the seek bar up again. When the service is prepared on the displayed track, the
	 * bar takes the service's duration and live position and polling starts; otherwise it shows
	 * the position saved in the cache, or 0. The scrub listener and the play/pause buttons are set
	 * up afterwards.
	 */
	private void syncSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null)
		{
			// See if audio service is playing the same file and completely loaded
			boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameTrack = false;
			
			if (samePlaylist)
				sameTrack = (audioService.currentIndex == trackIndex);
			
			if (audioService.isPrepared() && sameTrack)
			{
				// The service's duration replaces the item-derived maximum loadTrack set, because
				// it comes from the prepared media.
				seekBar.setMax(audioService.getDuration());

				int currentPosition = audioService.getPosition();
				
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(FormatUtils.formatTime(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int durationMs = audioService.getDuration();
			
				// Total time reads "0:00" when the service reports no positive duration.
				setTotalTime(durationMs > 0 ? FormatUtils.formatTime(durationMs) : "0:00");

				// Starts progressUpdater; it keeps re-posting itself only while the service
				// reports playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				
				if (audioCacheService != null && item != null)
				{
					// Restore the position saved in the cache

					int seekPosition = audioCacheService.getProgress(item.uri);

					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// A new listener is installed on every sync; it reads fields when it fires, so it
			// always uses the current services and trackIndex.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar bar, int newValue, boolean fromScrubbing)
				{
					// Only user drags act. The service seeks only when it is on this track;
					// otherwise the position is just saved to the cache, where the next PLAY's
					// SEEK_TO picks it up from the bar.
					if (fromScrubbing && audioService != null)
					{
						boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean sameTrack = false;
						
						if (samePlaylist)
							sameTrack = (audioService.currentIndex == trackIndex);
						
						if (sameTrack)
							audioService.seekTo(newValue);
						
						setCurrentTime(FormatUtils.formatTime(newValue));
					
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentUri(), newValue);
					}
				}
			});
			
			// Pause is shown only while the service plays this same track.
			boolean showPause = (audioService != null && audioService.isPlaying() && sameTrack);
			
			updatePlayButtons(showPause);
		}
	}
	
	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}
	
	private void startBlinking()
	{
		// Does nothing until timeCurrentView has been looked up by setCurrentTime; the view is
		// made visible so that each blink cycle starts from shown.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Keeps references to the go-to, download, cancel and delete items so that updateMenuItems can
	 * toggle them without rebuilding the menu. The share item is removed unless shareEnabled is
	 * set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater(); 
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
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
			menu.removeItem(R.id.share);
	
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Recomputes item visibility on every menu rebuild. The download item requires an uncached
	 * downloadable item that canDownload allows, cancel requires a queued or downloading item, and
	 * delete requires a cached one; all three stay hidden without the cache, playlist or download
	 * feature.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				// Shown when the service holds this playlist, the playlist has a current index,
				// and that index is not the displayed one.
				gotoTrackItem.setVisible(isSame && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		if (downloadFeatureEnabled)
		{
			if (audioCacheService != null && playlist != null)
			{
				String uri = getCurrentUri();
		
				AudioItem item = playlist.getItem(trackIndex);
				boolean isDownloadable = (item != null && item.isDownloadable() && ! audioCacheService.isDownloaded(uri));

				if (downloadItem != null)
					downloadItem.setVisible(isDownloadable && canDownload(uri));
		
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
		
				if (deleteItem != null)
					deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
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
	 * Same download, cancel and delete rules as onPrepareOptionsMenu, applied directly to the
	 * stored items. It invalidates the menu only when a visibility really changed, so the frequent
	 * progress broadcasts do not rebuild the menu each time.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isDownloadable() && ! audioCacheService.isDownloaded(uri));
			
			if (downloadItem != null)
			{
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = (isDownloadable && canDownload(uri));

				if (currentVisibility != newVisibility)
				{
					downloadItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
		
			if (cancelDownloadItem != null)
			{
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = (isDownloadable && isDownloading(uri));

				if (currentVisibility != newVisibility)
				{
					cancelDownloadItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
		
			if (deleteItem != null)
			{
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = (item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));

				if (currentVisibility != newVisibility)
				{
					deleteItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
		
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
		
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate)
			supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.share:

				// Builds "title (artist, album, date) uri", dropping missing parts. For example,
				// title T and artist A with no album or date give "T (A) uri". A date that does
				// not parse contributes nothing, leaving its comma out.
				String message = "";
				String activityTitle = getTitle().toString();

				// If a track is selected, show current track info when sharing
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null)
					{
						message = playlistItem.title;
						String artist = playlistItem.artist;
						String collection = playlistItem.album;
						String date = playlistItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasCollection = (collection != null && collection.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						// If there's metadata, append it
						if (hasArtist || hasCollection || hasDate)
						{
							message = message + " (";

							Date newDate;

							if (hasArtist)
							{
								message = message + artist;

								if (hasCollection)
									message = message + ", " + collection;

								if (hasDate)
								{
									newDate = DateParser.parse(date);

									if (newDate != null)
										message = message + ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							else if (hasCollection)
							{
								message = message + collection;

								if (hasDate)
								{
									newDate = DateParser.parse(date);

									if (newDate != null)
										message = message + ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							else if (hasDate)
							{
								newDate = DateParser.parse(date);

								if (newDate != null)
									message = message + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}

							message = message + ")";
						}

						message = message + " ";
						message = message + playlistItem.uri;
					}
				}

				else
					message = activityTitle;

				intent = new Intent(android.content.Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				// The assembled text is wrapped in the listening_to template before being sent as
				// plain text.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));

				startActivity(intent);

				return true;

			case R.id.preferences:

				intent = new Intent(this, PodcastPreferences.class);

				startActivity(intent);

				return true;
				
			case R.id.download:
				// Uses the bound cache service when available and otherwise sends a DOWNLOAD
				// intent with AUTOPLAY false.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false);
				else
				{
					Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					
					startService(downloadIntent);
				}
				
				return true;

			case R.id.cancel_download:
				// Cancelling needs the bound cache service; when it is unbound the selection is
				// ignored.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				
				return true;
				
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteFromCache(getCurrentUri());
				else
				{
					Intent deleteIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					deleteIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					
					startService(deleteIntent);
				}
				
				return true;
				
			case R.id.stop:
				// STOP is sent only when the service holds this playlist, so another list's
				// playback is left running.
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    				
					startService(intent);
				}

				return true;

			case R.id.goto_current_track:
				int errorMessage = 0;
				
				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					
					// Loads the playlist's current index; with no current track or no playlist, a
					// toast names which one is missing.
					if (currentTrackIndex != -1)
					{
						loadTrack(currentTrackIndex);
						return true;
					}
					else
						errorMessage = R.string.no_current_track;
				}
				else
					errorMessage = R.string.error_no_playlist;
					
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				
				return true;
				
			case R.id.rewind:
				// Rewinding seeks the service to 0 and clears the saved position of the playlist's
				// current item. The seek bar is reset only when that item is the one on screen.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
				
					if (audioCacheService != null && playlist != null)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						
						if (playlistItem != null)
							audioCacheService.setProgress(playlistItem.uri, 0);
					}
				
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				
				return true;
			}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adds an entry only if its id is not present yet, so a context menu never shows an id twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleRes);
	}
	
	/**
	 * Builds the long-press menu for the play, pause and buttons views. An uncached downloadable
	 * item gets download, cancel, stream, pause and stop entries as its status allows, and any
	 * other item gets play, pause and stop. Rewind and delete are added last.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null && item.isDownloadable() && ! audioCacheService.isDownloaded(getCurrentUri()));
			
			if (isDownloadable)
			{				
				if (downloadFeatureEnabled)
				{
					if (canDownload(getCurrentUri()))
					{
						addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						
						addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus status;
				boolean canStream = true;
				String uri = getCurrentUri();
				
				if (audioCacheService != null)
				{
					status = audioCacheService.getStatus(uri);
					// Streaming is not offered while the item is already streaming, downloading,
					// downloaded, playing or paused.
					canStream = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED);
				}

				if (canStream)
					addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);							

				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
		
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}

			else
			{
				if (audioService == null)
				{
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
					
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}
				
			// Rewind appears only when the bar shows a position past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);

			if (audioCacheService.isDownloaded(getCurrentUri()))
				addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Play, stream and download-and-play break out of the switch to the shared tail below; every
	 * other entry returns directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case CONTEXT_PLAY:
				startPlayback(this.playMode);
				break;
				
			case CONTEXT_STREAM:
				// Forces streaming whatever the preferred play mode is.
				startPlayback(PlayMode.STREAM);
				break;
				
			case CONTEXT_PAUSE:
				if (isCurrentTrackPlaying())
					pausePlayback();

				return true;

			case CONTEXT_STOP:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    				
					startService(intent);
				}

				return true;

			case CONTEXT_REWIND:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
				
					if (audioCacheService != null && playlist != null)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						
						if (playlistItem != null)
							audioCacheService.setProgress(playlistItem.uri, 0);
					}
				
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				
				return true;
				
			case CONTEXT_DOWNLOAD:
				
				if (audioCacheService != null)
					audioCacheService.download(getCurrentUri(), false);
				else
				{
					Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					
					startService(downloadIntent);
				}
				
				return true;

			case CONTEXT_CANCEL_DOWNLOAD:
				
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				
				return true;

			case CONTEXT_DELETE:
				if (audioCacheService != null)
					audioCacheService.deleteFromCache(getCurrentUri());
				else
				{
					Intent deleteIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					deleteIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					
					startService(deleteIntent);
				}
				
				return true;
				
			case CONTEXT_DOWNLOAD_AND_PLAY:

				if (playlist != null)
				{
					final AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null)
					{
						// A fresh request code keeps this PendingIntent distinct from ones created
						// for earlier downloads.
						final int requestCode = RequestCodes.next();
				
						// The cache service is handed this intent along with the download request,
						// so it can start playback of this episode once the file is in place.
						PendingIntent autoplayIntent = Podcast28871.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
						
						if (audioCacheService != null)
							audioCacheService.download(getCurrentUri(), false, true, autoplayIntent);
						else
						{
							Intent downloadIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", autoplayIntent);
							
							startService(downloadIntent);
						}
						
						break;
					}
				}
				
				// Without a playlist or an item at trackIndex, nothing is downloaded and the
				// shared tail is skipped.
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();

		return true;
    }
	
	@Override
	public void onBackPressed()
	{
		finish();
		
		super.onBackPressed();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * -1 means no swatch color: the controls and header keep their background, and a -1 font color
	 * makes applyThemeColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int fontColor)
	{
		// Only apply a valid swatch color
		
		if (color != -1)
		{
			toolbarColor = color;
			
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
			
			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColor(fontColor);
	}
	
	/**
	 * A font color of -1 is replaced by the text color of the toolbar_theme attribute when that
	 * attribute resolves; if it does not, themeColor keeps its previous value. The play and pause
	 * icons are tinted with SRC_IN, so only their opaque shape takes the color, and five text
	 * views take it as their text color.
	 */
	private void applyThemeColor(int fontColor)
	{
		if (fontColor == -1)
		{
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		
			if (resId != 0)
			{
				fontColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				
				themeColor = fontColor;
			}
		}
		else
			themeColor = fontColor;
		
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.pause);
		
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null)
			textView.setTextColor(themeColor);
		
		textView = (TextView)findViewById(R.id.status_text);
		
		if (textView != null)
			textView.setTextColor(themeColor);
		
		textView = (TextView)findViewById(R.id.time_total);
		
		if (textView != null)
			textView.setTextColor(themeColor);
		
		textView = (TextView)findViewById(R.id.track_text);
		
		if (textView != null)
			textView.setTextColor(themeColor);
		
		textView = (TextView)findViewById(R.id.date_text);
		
		if (textView != null)
			textView.setTextColor(themeColor);
	}
    
    @Override
    protected void setContentView()
	{
		// Selects the layout that holds the music_controls stub and the other views this activity
		// looks up.
		setContentView(R.layout.audio_episode_main);
	}
    
   	// Items in context menu
   	protected final static int CONTEXT_PLAY = 15;
   	/**
   	 * Ids passed to ContextMenu.add and matched in onContextItemSelected; each must differ from
   	 * the others.
   	 */
   	protected final static int CONTEXT_STREAM = 14;
   	protected final static int CONTEXT_PAUSE = 16;
   	protected final static int CONTEXT_STOP = 17;
   	protected final static int CONTEXT_REWIND = 18;
   	protected final static int CONTEXT_DOWNLOAD_AND_PLAY = 11;
   	protected final static int CONTEXT_DOWNLOAD = 12;
   	protected final static int CONTEXT_CANCEL_DOWNLOAD = 13;
   	protected final static int CONTEXT_DELETE = 19;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activities come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28871_activity_title);
	}
	
	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

		// Loads the ad into the same contentAdLayout that onCreate used.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	@Override
    public void onDestroy()
    {
        // Stops the blinker so that its runnable no longer toggles views once the activity is
        // destroyed.
        stopBlinking();
        super.onDestroy();

    }
}
