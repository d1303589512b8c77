/*
 * Shows one playlist episode with play and pause buttons, a seek bar, time and status texts, and
 * option and context menus to stream, download, cancel, delete, rewind, stop or share it. Playback
 * runs through a bound AudioService and the download cache through a bound AudioCacheService.
 * onStart binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters, so the service references are only usable between those calls.
 * The shown episode is trackIndex within playlist, and showTrack fills every view from that item.
 * Most actions first compare this playlist and trackIndex with the service's playlist and
 * currentIndex, so seeks, pauses and seek-bar updates reach the service only when this exact track
 * is loaded there.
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

public class Podcast14437_Episode extends AndromoActivity
{
	/**
	 * -1 until onCreate looks the id up through ActivityHelper. showTrack passes it back to
	 * ActivityHelper.getActivityName.
	 */
	int activityId = -1;

	/**
	 * bindRequested is set as soon as bindService is called, and serviceConnected only once the
	 * callback yields a live service. onStop unbinds if either flag is set, so a bind still in
	 * flight is released too, and then it clears both.
	 */
	private boolean bindRequested;
	private boolean serviceConnected;
	private AudioService audioService;
	/**
	 * Same pair of flags for the cache service binding, with the same rules in onStart and onStop.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceConnected;
	private AudioCacheService audioCacheService;
	/**
	 * Index of the shown item in playlist; -1 means no item is shown. showTrack changes it only
	 * when playlist.getItem returns an item. It is saved under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Starts false and is not assigned anywhere else in this class, so onCreateOptionsMenu takes
	 * the branch that removes the share item.
	 */
	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button and context entry 15. onStart overwrites it from
	 * PodcastPreferences, so STREAM only applies before the first onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Runs the delayed status restore that AudioCacheServiceReceiver posts after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Playlist this screen shows. It may be swapped for the service's own instance when both
	 * describe the same playlist, so both sides then read the same current index and playback
	 * state.
	 */
	private Playlist playlist;

	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Runnable that refreshes the seek bar and current time, and posts itself again one second
	 * later for as long as the service is playing.
	 */
	private Runnable seekBarUpdater;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;
	private ProgressBar downloadProgress;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Toggles the visibility of timeCurrentText on each timer tick. statusBlinkVisible holds the
	 * visibility the next tick will apply.
	 */
	private BlinkTimer statusBlinkTimer;
	private boolean statusBlinkVisible;

	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, and not assigned in this class, so it keeps Java's default of false. The download
	 * entries in the context and options menus are only offered when it is true.
	 */
	private static boolean downloadsEnabled;

	/**
	 * Tint for the control icons and the time, status, track and date texts until
	 * applyToolbarColor replaces it.
	 */
	private int themeColor = 0xDFFFFFFF;
	private static AndromoActivity.ParentChecker parentChecker;

	/**
	 * Created once when the class loads and shared by every instance; isParentReachable queries
	 * it.
	 */
	static
	{
		parentChecker = new ParentChecker();
	}

	/**
	 * Builds the listeners, both ServiceConnections and the runnables once per instance.
	 * bindService and unbindService must receive the same ServiceConnection object, so these
	 * fields are never replaced.
	 */
	public Podcast14437_Episode()
	{
		super();
		this.playClickListener = new PlayClickListener();
		this.pauseClickListener = new PauseClickListener();

		this.audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// If the service reference is already empty, the callback returns with
				// serviceConnected still false. bindRequested stays true, so onStop still unbinds.
				ServiceBinder binder = (ServiceBinder)service;
				Podcast14437_Episode.this.audioService = (AudioService)binder.serviceReference.get();
				if(Podcast14437_Episode.this.audioService == null)
					return;
				serviceConnected = true;

				updateSeekBar();

				if(Podcast14437_Episode.this.playlist != null)
				{
					Playlist servicePlaylist = Podcast14437_Episode.this.audioService.getPlaylist();
					// If the service holds no playlist, or an empty one, this playlist is handed
					// over, and player type 2 is set to match the PLAYER_TYPE that onStart and
					// play send.
					if(servicePlaylist == null || servicePlaylist.size() == 0)
					{
						Podcast14437_Episode.this.audioService.setPlaylist(Podcast14437_Episode.this.playlist);
						Podcast14437_Episode.this.audioService.playerType = 2;
					}
					else
					{
						// For the same playlist, the service's instance is adopted so that current
						// index and playback state come from the service. A different playlist
						// replaces the service's only when that playlist is not Preparing, Playing
						// or Paused; otherwise it is left in place.
						if(Podcast14437_Episode.this.playlist.isSamePlaylist(servicePlaylist))
						{
							Podcast14437_Episode.this.playlist = servicePlaylist;
						}
						else if(servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
						{
							Podcast14437_Episode.this.audioService.setPlaylist(Podcast14437_Episode.this.playlist);
							Podcast14437_Episode.this.audioService.playerType = 2;
						}
					}

					// Runs onPrepareOptionsMenu again now that audioService is set, so the
					// goto-current-track and download items are recomputed.
					Podcast14437_Episode.this.supportInvalidateOptionsMenu();
					if(audioService != null)
					{
						// If the service is paused on this very item, the time text stops blinking
						// and stays steady.
						if(Podcast14437_Episode.this.playlist.getCurrentIndex() == Podcast14437_Episode.this.trackIndex && audioService.state == PlaybackState.Paused)
						{
							AudioItem playlistItem = Podcast14437_Episode.this.playlist.getCurrentItem();
							if(playlistItem != null)
							{
								if(playlistItem.isSameItem(audioService.getCurrentItem()))
								{
									Podcast14437_Episode.this.stopProgressBlink();
								}
							}
						}
					}
				}
				else
				{
					// With no playlist of its own yet, the screen adopts the service's playlist
					// only when it is non-empty, uses player type 2, and was created by this
					// activity class. The match is either the full class name or a class name
					// containing the playlist's activityName. The adopted playlist's current track
					// is then shown.
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist != null)
					{
						if(servicePlaylist.size() > 0)
						{
							if(audioService.getPlayerType() == 2)
							{
								String currentActivityClassName = getClass().getName();
								String playlistActivityClassName = servicePlaylist.activityClassName;
								String playlistActivityClassNameFragment = servicePlaylist.activityName;
								if(currentActivityClassName.equals(playlistActivityClassName) || currentActivityClassName.contains(playlistActivityClassNameFragment))
								{
									Podcast14437_Episode.this.playlist = servicePlaylist;
									Podcast14437_Episode.this.showTrack(Podcast14437_Episode.this.playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}

			// Only the connection state is cleared here. bindRequested stays set, so onStop still
			// calls unbindService.
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				Podcast14437_Episode.this.serviceConnected = false;
				Podcast14437_Episode.this.audioService = null;
			}
		};

		this.cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;
				Podcast14437_Episode.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
				// Marked connected even if the reference is empty, so later code still checks
				// audioCacheService for null.
				cacheServiceConnected = true;
				if(audioCacheService != null)
				{
					// Same file calls, in the same order, as in onStart when the cache service is
					// already connected.
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.ensureLoaded("Podcast14437_cache.dat");

					if(Podcast14437_Episode.this.playlist != null)
					{
						AudioItem currentItem = Podcast14437_Episode.this.playlist.getItem(trackIndex);
						if(currentItem != null)
						{
							String currentUri = currentItem.uri;
							updateCacheStatus(currentUri);

							// Saved progress is restored only when the audio service is not on
							// this playlist at this index. When it is, updateSeekBar shows the
							// live position instead.
							boolean samePlaylist = false;
							if(audioService != null)
							{
								samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								if(samePlaylist)
								{
									if(audioService.currentIndex != trackIndex)
									{
										samePlaylist = false;
									}
								}
							}

							if(!samePlaylist)
							{
								restoreProgress(currentUri);
							}
						}

						updateDownloadMenuItems();
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				Podcast14437_Episode.this.cacheServiceConnected = false;
				Podcast14437_Episode.this.audioCacheService = null;
			}
		};

		// Flips visibility on each tick. For example, with statusBlinkVisible true the text
		// becomes VISIBLE and the flag turns false, so the next tick hides it.
		this.statusBlinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if(Podcast14437_Episode.this.timeCurrentText != null)
				{
					if(statusBlinkVisible)
						Podcast14437_Episode.this.timeCurrentText.setVisibility(View.VISIBLE);
					else
						Podcast14437_Episode.this.timeCurrentText.setVisibility(View.INVISIBLE);
					statusBlinkVisible = !statusBlinkVisible;
				}
			}
		});

		this.seekBarUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				// Stops the loop once the seek bar is gone (onStop nulls it) or the service is
				// unbound.
				if(Podcast14437_Episode.this.seekBar == null)
					return;
				if(Podcast14437_Episode.this.audioService == null)
					return;
				// A paused service still gets one update, but only a playing one reposts the
				// runnable, so pausing ends the loop.
				if(Podcast14437_Episode.this.audioService.isPlaying() || Podcast14437_Episode.this.audioService.isPaused())
				{
					if(Podcast14437_Episode.this.playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(Podcast14437_Episode.this.audioService.getPlaylist());
						if(samePlaylist)
						{
							if(audioService.currentIndex != trackIndex)
								samePlaylist = false;
						}

						// Only the live position for this very track is written. A non-positive
						// position shows 0 and "0:00".
						if(samePlaylist)
						{
							int position = audioService.getPosition();
							if(position > 0)
							{
								Podcast14437_Episode.this.seekBar.setProgress(position);
								String currentTime = FormatUtils.formatTime(position);
								Podcast14437_Episode.this.setCurrentTime(currentTime);
							}
							else
							{
								Podcast14437_Episode.this.seekBar.setProgress(0);
								Podcast14437_Episode.this.setCurrentTime("0:00");
							}
						}
					}

					if(Podcast14437_Episode.this.audioService.isPlaying())
						Podcast14437_Episode.this.seekBar.postDelayed(Podcast14437_Episode.this.seekBarUpdater, 1000L);
				}
			}
		};
	}

	/**
	 * Looks the view up lazily. onStop nulls the field, so after a restart the view is found
	 * again.
	 */
	private android.widget.SeekBar getSeekBar()
	{
		if(this.seekBar == null)
		{
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	/**
	 * Falls back to defaultStatus when there is no cache service or the service reports NONE. For
	 * example, with no cache entry and a default of PLAYING, the result is PLAYING.
	 */
	private CacheStatus getCacheStatus(String filename, CacheStatus defaultStatus)
	{
		CacheStatus status = CacheStatus.NONE;
		if(audioCacheService != null)
		{
			status = audioCacheService.getStatus(filename);
		}

		if(status == CacheStatus.NONE)
			status = defaultStatus;

		return status;
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheStatus getCacheStatus(String filename)
	{
		if(audioCacheService != null)
		{
			return audioCacheService.getStatus(filename);
		}

		return CacheStatus.NONE;
	}

	/**
	 * A colour of -1 means "take the toolbar theme's text colour". If the theme attribute resolves
	 * to 0, themeColor keeps its previous value. The play and pause icons are tinted with SRC_IN,
	 * so only their shape takes the colour.
	 */
	private void applyToolbarColor(int backgroundColor)
	{
		if(backgroundColor == -1)
		{
			int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(attribute != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, attribute);
				backgroundColor = ThemeUtils.getTextColor(themedContext);
				themeColor = backgroundColor;
			}
		}
		else
		{
			themeColor = backgroundColor;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if(timeCurrentView != null)
		{
			timeCurrentView.setTextColor(themeColor);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if(statusTextView != null)
		{
			statusTextView.setTextColor(themeColor);
		}

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if(timeTotalText != null)
		{
			timeTotalText.setTextColor(themeColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null)
		{
			trackText.setTextColor(themeColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateText != null)
		{
			dateText.setTextColor(themeColor);
		}
	}

	/**
	 * Starts the service as well as binding it, so playback is not tied to this binding alone. If
	 * the service is already connected, no new bind is made and only the seek bar is refreshed.
	 */
	private void startAndBind(Intent intent)
	{
		startService(intent);

		if(!serviceConnected)
		{
			bindRequested = true;
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already in the menu, so calling it twice with the same id leaves one entry. Every
	 * item goes into group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		if(menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleId);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast14437_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the possible parent screens come from a resource array.
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds. Cases 14 and 15 break out of the switch
	 * and return true below; the rest return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		PendingIntent pendingIntent;
		int itemId = item.getItemId();
		Intent intent;
		switch(itemId)
		{
			// Download and play. A fresh request code from RequestCodes.next keeps this
			// PendingIntent separate from earlier ones. When the cache service is not bound, the
			// same URI, the autoplay flag and the PendingIntent travel as extras of a DOWNLOAD
			// intent instead.
			case 11:
			{
				if(this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if(audioItem != null)
					{
						int nextId = RequestCodes.next();
						pendingIntent = Podcast14437.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, nextId);
						if(audioCacheService != null)
						{
							audioCacheService.download(getCurrentUri(), false, true, pendingIntent);
						}
						else
						{
							intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			// Plain download without autoplay, either through the bound service or through a
			// DOWNLOAD intent with AUTOPLAY set to false.
			case 12:
			{
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// Cancelling only works through the bound cache service; there is no intent fallback
			// here.
			case 13:
			{
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// 14 always streams, while 15 plays in the preferred playMode read in onStart.
			case 14:
			{
				play(PlayMode.STREAM);
				break;
			}
			case 15:
			{
				play(this.playMode);
				break;
			}
			case 16:
			{
				// Pauses only when the service has this playlist loaded at this track index.
				if(isPlayingThisTrack())
					pausePlayback();
				return true;
			}
			case 17:
			{
				// STOP goes to the service as an intent whenever the service holds this playlist,
				// whichever track it is on.
				if(isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			// Rewind seeks the service to 0 and zeroes the stored progress of the playlist's
			// current item, which is not necessarily the shown track. The seek bar is reset only
			// when the shown track is the one loaded.
			case 18:
			{
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							String currentUri = currentItem.uri;
							audioCacheService.setProgress(currentUri, 0);
						}
					}
					if(getSeekBar() != null && isPlayingThisTrack())
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			// Delete works through the bound service, or through a DELETE intent carrying the URI
			// when the service is not bound.
			case 19:
			{
				if(audioCacheService != null)
				{
					audioCacheService.deleteFromCache(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast14437_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			// The controls layout is inflated in place of the stub. If inflation returns nothing,
			// the stub is hidden.
			musicControls.setLayoutResource(R.layout.episode_controls);
			// The inflated root keeps the id declared in episode_controls.
			musicControls.setInflatedId(View.NO_ID);
			if(musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		// The play and pause buttons and the button row open the context menu on long press.
		if(this.playButton != null)
		{
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}

		if(this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if(this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}

		if(this.buttonsView != null)
		{
			registerForContextMenu(this.buttonsView);
		}

		if(this.activityId == -1)
		{
			this.activityId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14437");
		}

		// Only trackIndex needs restoring here. onStart loads the playlist and calls showTrack for
		// any index other than -1.
		if(savedInstanceState != null)
		{
			int trackIndex = savedInstanceState.getInt("Track");
			this.trackIndex = trackIndex;
			if(this.playlist != null)
			{
				if(trackIndex != -1)
				{
					showTrack(this.trackIndex);
				}
			}
		}

		if(this.playlist != null && this.trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast14437_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// The hardware volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyToolbarColor take the colour from the toolbar theme until a palette swatch
		// arrives.
		applyToolbarColor(-1);
	}

	/**
	 * Rebuilt on each long press, so entries reflect the cache and playback state at that moment.
	 * Nothing beyond the title is added unless the cache service is bound and a playlist is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(this.trackIndex);
			// This branch covers a downloadable item that is not yet in the cache. Everything else
			// (local items, non-downloadable items, downloaded items) takes the branch after it.
			if(item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri()))
			{
				if(Podcast14437_Episode.downloadsEnabled && canDownload(getCurrentUri()))
				{
					Podcast14437_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					Podcast14437_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if(isQueuedOrDownloading(getCurrentUri()))
				{
					Podcast14437_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String currentUri = getCurrentUri();
				boolean isCacheStatusStreamable;

				if(audioCacheService == null)
				{
					isCacheStatusStreamable = false;
				}
				else
				{
					CacheStatus cacheStatus = audioCacheService.getStatus(currentUri);

					// Streaming is offered only when the status is none of the five listed. For
					// example, NONE or CANCELLED adds entry 14, while DOWNLOADING or DOWNLOADED
					// does not.
					if(cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED)
					{
						isCacheStatusStreamable = true;
					}
					else
					{
						isCacheStatusStreamable = false;
					}
				}

				if(isCacheStatusStreamable)
				{
					Podcast14437_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// isPlayingThisTrack is checked first, and it is false without a service, so
				// audioService.isPlaying is never reached on null.
				if(isPlayingThisTrack() && audioService.isPlaying())
				{
					Podcast14437_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					Podcast14437_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no audio service, isPlayingThisTrack is false, so the condition
				// short-circuits and Play is always added without touching the null service.
				if(audioService == null)
				{
					if(!isPlayingThisTrack() || !audioService.isPlaying())
					{
						Podcast14437_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if(!isPlayingThisTrack() || !audioService.isPlaying())
					{
						Podcast14437_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if(isPlayingThisTrack() && audioService.isPlaying())
					{
						Podcast14437_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						Podcast14437_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the bar is past 0. The bar is null after onStop until it
			// is looked up again.
			if(this.seekBar != null)
			{
				int progress = this.seekBar.getProgress();
				if(progress > 0)
					Podcast14437_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if(audioCacheService.isDownloaded(getCurrentUri()))
			{
				Podcast14437_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the items so that later updates can toggle their visibility without the
	 * Menu object.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if(this.shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// Stops the blink timer so its runnable no longer toggles the time text.
		stopProgressBlink();
		super.onDestroy();
	}

	/**
	 * The new intent is stored so that later getIntent calls read it. The manager's playlist
	 * replaces the current one only when it is not null, and a track is shown only if TRACK_INDEX
	 * is present.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			setIntent(intent);
			Playlist playlist = Podcast14437_PlaylistManager.getCurrentPlaylist();
			if(playlist != null)
			{
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		Intent intent;
		switch(itemId)
		{
			// Like context entry 13, cancelling only works through the bound cache service.
			case R.id.cancel_download:
			{
				if(audioCacheService != null)
				{
					String currentUri = getCurrentUri();
					audioCacheService.cancelDownload(currentUri);
				}
				break;
			}
			case R.id.delete:
			{
				if(audioCacheService != null)
				{
					audioCacheService.deleteFromCache(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				break;
			}
			case R.id.download:
			{
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// Jumps to the playlist's current index. It shows a toast instead when that index is
			// -1 or when there is no playlist.
			case R.id.goto_current_track:
			{
				int messageId;
				if(this.playlist != null)
				{
					int trackIndex = this.playlist.getCurrentIndex();
					if(trackIndex != -1)
					{
						showTrack(trackIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}

				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.preferences:
			{
				Intent prefs = new Intent(this, PodcastPreferences.class);
				startActivity(prefs);
				break;
			}
			// Same steps as context entry 18.
			case R.id.rewind:
			{
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							String currentUri = currentItem.uri;
							audioCacheService.setProgress(currentUri, 0);
						}
					}
					if(getSeekBar() != null && isPlayingThisTrack())
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			// Builds "title (artist, album, date) uri", leaving out empty parts. For example,
			// title "Ep 5" with artist "A", no album and a parseable date gives "Ep 5 (A,
			// <formatted date>) <uri>". An item with no artist, album or date gives "Ep 5 <uri>".
			// Without a playlist, the activity title is used.
			case R.id.share:
			{
				String shareText = "";
				String title = getTitle().toString();
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null)
					{
						String currentItemTitle = currentItem.title;
						String currentItemArtist = currentItem.artist;
						String currentItemAlbum = currentItem.album;
						String currentItemDate = currentItem.date;

						boolean itemHasArtist;
						if(currentItemArtist != null && currentItemArtist.length() > 0)
							itemHasArtist = true;
						else
							itemHasArtist = false;

						boolean itemHasAlbum;
						if(currentItemAlbum != null && currentItemAlbum.length() > 0)
							itemHasAlbum = true;
						else
							itemHasAlbum = false;

						boolean itemHasDate;
						if(currentItemDate != null && currentItemDate.length() > 0)
							itemHasDate = true;
						else
							itemHasDate = false;

						if(itemHasArtist || itemHasAlbum || itemHasDate)
						{
							String titleText = currentItemTitle + " (";

							if(itemHasArtist)
							{
								titleText += currentItemArtist;

								if(itemHasAlbum)
								{
									titleText += ", " + currentItemAlbum;
								}

								if(itemHasDate)
								{
									// A date that DateParser cannot parse is left out, while the
									// parts before it stay in the parentheses.
									Date date = DateParser.parse(currentItemDate);
									if(date != null)
									{
										long dateMillis = date.getTime();
										int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										String dateFormatted = DateUtils.formatDateTime(this, dateMillis, dateFlags);
										StringBuilder dateBuilder = new StringBuilder();
										dateBuilder.append(titleText);
										dateBuilder.append(", ");
										String dateText = dateBuilder.append(dateFormatted).toString();
										titleText = dateText;
									}
								}
							}
							else if(itemHasAlbum)
							{
								titleText += currentItemAlbum;

								if(itemHasDate)
								{
									Date date = DateParser.parse(currentItemDate);
									if(date != null)
									{
										long dateMillis = date.getTime();
										int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										String dateFormatted = DateUtils.formatDateTime(this, dateMillis, dateFlags);
										StringBuilder dateBuilder = new StringBuilder();
										dateBuilder.append(titleText);
										dateBuilder.append(", ");
										String dateText = dateBuilder.append(dateFormatted).toString();
										titleText = dateText;
									}
								}
							}
							else if(itemHasDate)
							{
								Date date = DateParser.parse(currentItemDate);
								if(date != null)
								{
									long dateMillis = date.getTime();
									int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
									String dateText = DateUtils.formatDateTime(this, dateMillis, dateFlags);
									titleText += dateText;
								}
							}

							currentItemTitle = titleText + ")";
						}

						shareText = currentItemTitle + " ";
						shareText += currentItem.uri;
					}

					title = shareText;
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The assembled text is inserted into the listening_to string resource and sent as
				// plain text through ACTION_SEND.
				String sendText = getString(R.string.listening_to, title);
				share.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(share);
				break;
			}
			case R.id.stop:
			{
				if(isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			}
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * The goto item shows only when the service has this playlist, the playlist has a current
	 * index, and that index differs from the shown track. The cancel item here also shows for
	 * QUEUED, whereas updateDownloadMenuItems uses DOWNLOADING alone.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(this.gotoCurrentTrackItem != null)
		{
			if(this.playlist != null && this.audioService != null)
			{
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
			}
			else
			{
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		if(Podcast14437_Episode.downloadsEnabled && this.audioCacheService != null && this.playlist != null)
		{
			String playlistUri = getCurrentUri();
			AudioItem playlistItem = this.playlist.getItem(this.trackIndex);
			boolean isRemote = playlistItem != null && playlistItem.isDownloadable() && !this.audioCacheService.isDownloaded(playlistUri);

			if(this.downloadItem != null)
			{
				this.downloadItem.setVisible(isRemote && canDownload(playlistUri));
			}

			if(this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(playlistUri));
			}

			if(this.deleteItem != null)
			{
				this.deleteItem.setVisible(this.audioCacheService.isDownloaded(getCurrentUri()));
			}
		}
		else
		{
			if(this.downloadItem != null)
			{
				this.downloadItem.setVisible(false);
			}

			if(this.cancelDownloadItem != null)
			{
				this.cancelDownloadItem.setVisible(false);
			}

			if(this.deleteItem != null)
			{
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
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
		// The playlist comes from Podcast14437_PlaylistManager when this screen has none yet. The
		// track is then either the saved index or TRACK_INDEX from the intent.
		if(this.playlist == null)
		{
			this.playlist = Podcast14437_PlaylistManager.getCurrentPlaylist();
		}

		if(this.playlist != null)
		{
			if(this.trackIndex != -1)
			{
				showTrack(this.trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// Reread on each start, so preference changes apply when the user returns.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		// bindRequested blocks a second bind while the first connection callback is still pending.
		// The audio service is only bound here; play starts it later through startAndBind.
		if(!this.serviceConnected && !this.bindRequested)
		{
			this.bindRequested = true;
			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound. When already connected, only its two cache files
		// are selected and loaded again.
		if(!this.cacheServiceConnected && !this.cacheBindRequested)
		{
			this.cacheBindRequested = true;
			Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(this.cacheServiceConnected && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Podcast14437_cache.dat");
		}

		// Receivers are registered only if missing, and onStop unregisters them and sets them to
		// null, so each start registers each receiver once.
		if(this.audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
		}

		if(this.fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if(this.fileDownloaderReceiver != null)
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
		}

		if(this.audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(this.audioCacheServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
		}

		// Runs last, so the seek bar sees whatever the restored track and services provide.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The save request is made before unbinding, while audioCacheService is still set.
		AudioCacheService.requestSave(this, this.audioCacheService);

		if(this.serviceConnected || this.bindRequested)
		{
			unbindService(this.audioServiceConnection);
			this.serviceConnected = false;
			this.bindRequested = false;
			this.audioService = null;
		}

		if(this.cacheServiceConnected || this.cacheBindRequested)
		{
			unbindService(this.cacheServiceConnection);
			this.cacheServiceConnected = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if(this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.fileDownloaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if(this.audioCacheServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Nulling these views makes the lazy getters look them up again after the next start.
		this.statusText = null;
		this.seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor)
	{
		// -1 means there is no swatch, so the backgrounds are left alone. Text colours are still
		// reapplied, and a body colour of -1 falls back to the theme.
		if(swatchRgb != -1)
		{
			this.toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if(episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(swatchBodyTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * False when the cache service is not bound, or when the status is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING. For example, PAUSED or NONE returns true.
	 */
	private boolean canDownload(String filename)
	{
		boolean isOk;
		if(this.audioCacheService == null)
		{
			isOk = false;
		}
		else
		{
			CacheStatus cacheStatus = this.audioCacheService.getStatus(filename);
			if(cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING)
			{
				isOk = true;
			}
			else
			{
				isOk = false;
			}
		}

		return isOk;
	}

	/**
	 * Compares against the playlist's own current index; it does not consult the service.
	 */
	private boolean isCurrentTrack()
	{
		boolean isOk = false;
		if(this.playlist != null)
		{
			int currentIndex = this.playlist.getCurrentIndex();
			isOk = currentIndex == this.trackIndex;
		}
		return isOk;
	}

	/**
	 * Null or empty URIs never match, so broadcasts without the extra are ignored.
	 */
	private boolean isCurrentUri(String uri)
	{
		boolean isOk = false;
		if(uri != null)
		{
			if(uri.length() > 0)
			{
				String currentUri = getCurrentUri();
				isOk = uri.equals(currentUri);
			}
		}
		return isOk;
	}

	private boolean isDownloading(String currentUri)
	{
		boolean isOk;
		if(this.audioCacheService == null)
		{
			isOk = false;
		}
		else
		{
			CacheStatus cacheStatus = this.audioCacheService.getStatus(currentUri);
			isOk = cacheStatus == CacheStatus.DOWNLOADING;
		}
		return isOk;
	}

	/**
	 * True when the service holds this playlist, whatever track or state it is in.
	 */
	private boolean isPlaylistActive()
	{
		boolean isOk = false;
		if(this.audioService != null)
		{
			if(this.playlist != null)
			{
				isOk = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			}
		}
		return isOk;
	}

	/**
	 * True when the service holds this playlist at this track index, even if paused or stopped.
	 * Callers check isPlaying or isPaused separately.
	 */
	private boolean isPlayingThisTrack()
	{
		boolean isOk = false;
		if(this.audioService != null)
		{
			if(this.playlist != null)
			{
				isOk = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(isOk)
				{
					isOk = this.audioService.currentIndex == this.trackIndex;
				}
			}
		}
		return isOk;
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		boolean rv;

		if(this.audioCacheService == null)
		{
			rv = false;
		}
		else
		{
			CacheStatus cacheStatus = this.audioCacheService.getStatus(filename);
			if(cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING)
				rv = true;
			else
				rv = false;
		}

		return rv;
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent is sent, and only when the service
	 * is on this exact track.
	 */
	private void pausePlayback()
	{
		if(this.audioService != null)
		{
			Playlist playlist = this.playlist;
			if(playlist != null)
			{
				boolean pause = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(pause)
				{
					if(this.audioService.currentIndex == this.trackIndex)
						pause = true;
					else
						pause = false;
				}

				if(pause)
				{
					if(this.audioCacheService != null)
					{
						String currentUri = getCurrentUri();
						this.audioCacheService.setStatus(currentUri, CacheStatus.PAUSED);
					}
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Does nothing unless trackIndex is valid in the playlist. Local and asset items always play
	 * directly. Downloadable, non-streaming-only items play when already downloaded or in STREAM
	 * mode; otherwise a download is started if canDownload allows it. No other item starts
	 * anything here.
	 */
	private void play(PlayMode playMode)
	{
		if(this.playlist != null && this.playlist.isValidIndex(this.trackIndex))
		{
			if(this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setActive(true);
			}

			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			if(audioItem != null)
			{
				if(audioItem.isLocal() || audioItem.isAsset())
				{
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
					// Playback starts from where the seek bar stands, and that position is also
					// saved as the item's cache progress.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
					if(this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(audioItem.uri, seekPosition);
					}

					setStatusText(CacheStatus.PLAYING);
					startAndBind(intent);
				}
				else if(!audioItem.isStreamingOnly() && audioItem.isDownloadable())
				{
					if(this.audioCacheService != null)
					{
						if(this.audioCacheService.isDownloaded(audioItem.uri))
						{
							Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
							this.audioCacheService.setProgress(audioItem.uri, seekPosition);

							CacheStatus cacheStatus;
							// A downloaded item still shows STREAMING while the service is
							// streaming this same URI.
							if(this.audioService != null && isCurrentUri(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming())
								cacheStatus = CacheStatus.STREAMING;
							else
								cacheStatus = CacheStatus.PLAYING;

							setStatusText(cacheStatus);
							startAndBind(intent);
						}
						else if(playMode == PlayMode.STREAM)
						{
							Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", seekPosition);
							this.audioCacheService.setProgress(audioItem.uri, seekPosition);

							CacheStatus cacheStatus;
							// In stream mode the status shows PLAYING if the service is already
							// playing this URI from local storage.
							if(this.audioService != null && isCurrentUri(this.audioService.getCurrentItem().uri) && this.audioService.isLocalPlayback())
								cacheStatus = CacheStatus.PLAYING;
							else
								cacheStatus = CacheStatus.STREAMING;

							setStatusText(cacheStatus);
							startAndBind(intent);
						}
						else if(canDownload(audioItem.uri))
						{
							String uri = audioItem.uri;
							if(uri != null && uri.length() > 0)
							{
								if(StorageUtils.isExternalStorageAvailable())
								{
									// The bar position is saved before the download starts. If
									// download returns false, a toast reports the failure.
									this.audioCacheService.setProgress(audioItem.uri, getSeekPosition());

									if(!this.audioCacheService.download(uri, true))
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
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentUri rejects "", so
	 * such a screen matches no broadcast.
	 */
	private String getCurrentUri()
	{
		String uri;

		if(this.playlist != null)
		{
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			if(audioItem != null)
				uri = audioItem.uri;
			else
				uri = "";
		}
		else
		{
			uri = "";
		}

		return uri;
	}

	private void hideDownloadProgress()
	{
		if(this.downloadProgress == null)
		{
			this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if(this.downloadProgress != null)
		{
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	private void resetProgress()
	{
		if(this.seekBar == null)
		{
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Only saved positions above 0 are applied; 0 or less leaves the bar as it is.
	 */
	private void restoreProgress(String filename)
	{
		if(this.audioCacheService != null)
		{
			int position = this.audioCacheService.getProgress(filename);
			if(position > 0)
			{
				SeekBar seekBar = getSeekBar();
				if(seekBar != null)
				{
					seekBar = this.seekBar;
					seekBar.setProgress(position);
					String formattedPosition = FormatUtils.formatTime(position);
					setCurrentTime(formattedPosition);
				}
			}
		}
	}

	/**
	 * Mirrors the state branch of AudioServiceReceiver, but reads the state straight from the
	 * bound service. Playing and Stopped use the cache status and fall back to PLAYING or STOPPED
	 * when the cache has none.
	 */
	private void syncPlaybackState()
	{
		if(this.audioService != null)
		{
			boolean isPlaying = this.audioService.isPlaying();
			setPlayPauseVisibility(isPlaying);

			PlaybackState state = this.audioService.getState();
			if(state == PlaybackState.Playing)
			{
				updateSeekBar();
				startProgressBlink();
				String currentUri = getCurrentUri();
				CacheStatus cacheStatus = getCacheStatus(currentUri, CacheStatus.PLAYING);
				setStatusText(cacheStatus);
			}
			else if(state == PlaybackState.Paused)
			{
				stopProgressBlink();
				setStatusText(CacheStatus.PAUSED);
			}
			else if(state == PlaybackState.Stopped)
			{
				resetProgress();
				startProgressBlink();
				String currentUri = getCurrentUri();
				CacheStatus cacheStatus = getCacheStatus(currentUri, CacheStatus.STOPPED);
				setStatusText(cacheStatus);
			}
			else if(state == PlaybackState.Preparing)
			{
				startProgressBlink();
				if(this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if(audioItem != null && audioItem.isDownloadable())
					{
						boolean isDownloaded = false;
						if(audioCacheService != null)
							isDownloaded = audioCacheService.isDownloaded(audioItem.uri);
						if(!isDownloaded)
						{
							String text = getString(R.string.buffering);
							setStatusText(text);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the bar's current progress, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition()
	{
		int value;
		SeekBar seekBar = getSeekBar();
		if(seekBar != null)
		{
			seekBar = this.seekBar;
			value = seekBar.getProgress();
		}
		else
		{
			value = 0;
		}
		return value;
	}

	private void setCurrentTime(String time)
	{
		if(this.timeCurrentText == null)
		{
			this.timeCurrentText = (TextView)findViewById(R.id.time_current);
		}

		if(this.timeCurrentText != null)
		{
			this.timeCurrentText.setText(time);
		}
	}

	/**
	 * Exactly one of play and pause is visible. The button row's own click goes to pause while
	 * playing and to play otherwise.
	 */
	private void setPlayPauseVisibility(boolean isPlaying)
	{
		if(this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if(this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(this.buttonsView == null)
		{
			this.buttonsView = findViewById(R.id.buttons);
		}

		View.OnClickListener playPauseClickListener;
		if(this.buttonsView != null)
		{
			if(isPlaying)
				playPauseClickListener = this.pauseClickListener;
			else
				playPauseClickListener = this.playClickListener;

			this.buttonsView.setOnClickListener(playPauseClickListener);
		}

		if(this.playButton != null)
		{
			int visibility = View.VISIBLE;
			if(isPlaying)
				visibility = View.GONE;
			this.playButton.setVisibility(visibility);
		}

		if(this.pauseButton != null)
		{
			int visibility = View.VISIBLE;
			if(!isPlaying)
				visibility = View.GONE;
			this.pauseButton.setVisibility(visibility);
		}
	}

	private void setStatusText(CacheStatus cacheStatus)
	{
		if(this.statusText == null)
		{
			this.statusText = (TextView)findViewById(R.id.status_text);
		}

		if(this.statusText != null)
		{
			String text;
			// STOPPED and READY show an empty status; every other status shows its label.
			if(cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
			{
				text = "";
			}
			else
			{
				text = cacheStatus.getLabel(this);
			}

			this.statusText.setText(text);
		}
	}

	private void setStatusText(String statusText)
	{
		if(this.statusText == null)
		{
			this.statusText = (TextView)findViewById(R.id.status_text);
		}

		if(this.statusText != null)
		{
			this.statusText.setText(statusText);
		}
	}

	private void setTotalTime(String time)
	{
		if(this.timeTotalText == null)
		{
			this.timeTotalText = (TextView)findViewById(R.id.time_total);
		}

		if(this.timeTotalText != null)
		{
			this.timeTotalText.setText(time);
		}
	}

	/**
	 * An index with no item is ignored, leaving trackIndex and the views unchanged. The date is
	 * shown relative to now, to the minute. A date that DateParser cannot read is shown as stored.
	 */
	private void showTrack(int trackIndex)
	{
		Playlist playlist = this.playlist;
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if(audioItem != null)
			{
				this.trackIndex = trackIndex;
				String title = audioItem.title;
				String description = audioItem.description;
				String dateString = audioItem.date;
				String dateText = "";
				if(dateString != null)
				{
					int dateStringLength = dateString.length();
					if(dateStringLength > 0)
					{
						Date parsedDate = DateParser.parse(dateString);
						Date now = new Date();
						if(parsedDate != null)
						{
							long parsedDateMillis = parsedDate.getTime();
							long nowMillis = now.getTime();
							long resolutionMillis = DateUtils.MINUTE_IN_MILLIS;
							int dateFlags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
							CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(parsedDateMillis, nowMillis, resolutionMillis, dateFlags);
							dateText = relativeTime.toString();
						}
						else
						{
							dateText = dateString;
						}
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null)
				{
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(this.trackIndex != -1 && playlist != null)
				{
					// The display is 1-based. For example, trackIndex 0 in a 12-item playlist
					// shows the x_of_y string with 1 and 12.
					String trackString = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));
					if(trackText != null)
					{
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if(dateText != null && dateText.length() > 0)
				{
					if(dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if(descriptionText != null)
				{
					if(description == null)
						description = getString(R.string.no_description);
					descriptionText.setText(description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// A null artist counts as empty, which hides the heading, the line and the text.
				String artistTextString = audioItem.artist != null ? audioItem.artist : "";
				if(artistTextString.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null)
					{
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				String currentTrackUri = audioItem.uri;
				updateCacheStatus(currentTrackUri);

				CacheStatus cacheStatus = getCacheStatus(currentTrackUri);
				// The download bar stays only while this track is DOWNLOADING.
				if(cacheStatus != CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// A duration of 0 or less leaves the total time and the bar maximum untouched.
				// Otherwise the maximum is duration × 1000, for example 90 gives 90000.
				if(audioItem.duration > 0)
				{
					String formattedDuration = FormatUtils.formatDuration(audioItem.duration);
					setTotalTime(formattedDuration);
					if(getSeekBar() != null)
					{
						this.seekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Saved progress is applied first. syncPlaybackState runs last and may overwrite
				// it through updateSeekBar with the live position.
				restoreProgress(currentTrackUri);

				updateGotoCurrentTrackItem();
				updateDownloadMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityHelper.getActivityName(this, this.activityId)).append(")");
			}
		}
	}

	/**
	 * Does nothing until timeCurrentText has been looked up by setCurrentTime. It starts with the
	 * text visible.
	 */
	private void startProgressBlink()
	{
		if(this.statusBlinkTimer != null)
		{
			if(this.timeCurrentText != null)
			{
				this.statusBlinkTimer.start();
				this.timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopProgressBlink()
	{
		if(this.statusBlinkTimer != null)
		{
			this.statusBlinkTimer.stop();
		}
	}

	/**
	 * Shown only when the service holds this playlist and the playlist's current index differs
	 * from the shown track. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentTrackItem()
	{
		if(this.gotoCurrentTrackItem != null)
		{
			boolean prevIsVisible = this.gotoCurrentTrackItem.isVisible();
			boolean nextIsVisible;
			if(this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack())
				nextIsVisible = true;
			else
				nextIsVisible = false;

			if(prevIsVisible != nextIsVisible)
			{
				this.gotoCurrentTrackItem.setVisible(nextIsVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares each item's old and new visibility and calls supportInvalidateOptionsMenu at most
	 * once, and only if something changed.
	 */
	private void updateDownloadMenuItems()
	{
		boolean didUpdateVisibility = false;

		if(this.audioCacheService != null && this.playlist != null)
		{
			String uri = getCurrentUri();
			boolean isRemote;
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			// Remote here means downloadable and not yet downloaded. Download and cancel can show
			// only for remote items; delete only for downloadable items that are already
			// downloaded.
			if(audioItem != null && audioItem.isDownloadable() && !this.audioCacheService.isDownloaded(uri))
				isRemote = true;
			else
				isRemote = false;

			if(this.downloadItem != null)
			{
				boolean prevIsVisible = this.downloadItem.isVisible();
				boolean nextIsVisible;
				if(isRemote)
					nextIsVisible = canDownload(uri);
				else
					nextIsVisible = false;

				if(prevIsVisible != nextIsVisible)
				{
					this.downloadItem.setVisible(nextIsVisible);
					didUpdateVisibility = true;
				}
			}

			if(this.cancelDownloadItem != null)
			{
				boolean prevIsVisible = this.cancelDownloadItem.isVisible();
				boolean nextIsVisible;
				if(isRemote)
					nextIsVisible = isDownloading(uri);
				else
					nextIsVisible = false;

				if(prevIsVisible != nextIsVisible)
				{
					this.cancelDownloadItem.setVisible(nextIsVisible);
					didUpdateVisibility = true;
				}
			}

			if(this.deleteItem != null)
			{
				boolean prevIsVisible = this.deleteItem.isVisible();
				boolean nextIsVisible;
				if(audioItem != null && audioItem.isDownloadable())
					nextIsVisible = this.audioCacheService.isDownloaded(getCurrentUri());
				else
					nextIsVisible = false;

				if(prevIsVisible != nextIsVisible)
				{
					this.deleteItem.setVisible(nextIsVisible);
					didUpdateVisibility = true;
				}
			}
		}
		else
		{
			if(this.downloadItem != null && this.downloadItem.isVisible())
			{
				this.downloadItem.setVisible(false);
				didUpdateVisibility = true;
			}

			if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible())
			{
				this.cancelDownloadItem.setVisible(false);
				didUpdateVisibility = true;
			}

			if(this.deleteItem != null && this.deleteItem.isVisible())
			{
				this.deleteItem.setVisible(false);
				didUpdateVisibility = true;
			}
		}

		if(didUpdateVisibility)
			this.supportInvalidateOptionsMenu();
	}

	private void updateCacheStatus(String filename)
	{
		if(this.audioCacheService != null)
		{
			CacheStatus cacheStatus = this.audioCacheService.getStatus(filename);
			this.setStatusText(cacheStatus);
		}
	}

	/**
	 * Always finds the bar again and reattaches the listener. If the service is prepared on this
	 * exact track, it shows the live duration and position and starts the one-second updater while
	 * playing; otherwise it shows the cache's saved progress.
	 */
	private void updateSeekBar()
	{
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
		this.seekBar = seekBar;
		if(this.seekBar != null && this.audioService != null)
		{
			boolean samePlaylist = false;

			if(this.playlist != null)
			{
				samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			}

			if(samePlaylist)
			{
				if(this.audioService.currentIndex != this.trackIndex)
					samePlaylist = false;
			}

			if(this.audioService.isPrepared() && samePlaylist)
			{
				seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if(position > 0)
				{
					seekBar.setProgress(position);
					String positionText = FormatUtils.formatTime(position);
					setCurrentTime(positionText);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// A duration of 0 or less shows "0:00" as the total.
				int duration = this.audioService.getDuration();
				String timeTotal;
				if(duration > 0)
				{
					timeTotal = FormatUtils.formatTime(duration);
				}
				else
				{
					timeTotal = "0:00";
				}

				setTotalTime(timeTotal);
				if(this.audioService.isPlaying())
				{
					seekBar.postDelayed(this.seekBarUpdater, 1000L);
				}
			}
			else
			{
				AudioItem audioItem = null;
				if(this.playlist != null)
				{
					audioItem = this.playlist.getItem(this.trackIndex);
				}

				if(this.audioCacheService != null && audioItem != null)
				{
					int position = this.audioCacheService.getProgress(audioItem.uri);
					if(position > 0)
					{
						seekBar.setProgress(position);
						String timeText = FormatUtils.formatTime(position);
						setCurrentTime(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Only user drags count. The service is seeked only when it is on this track, but the
			// time text and the cache progress are always updated, so a later play starts from the
			// dragged spot.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if(fromUser)
					{
						if(Podcast14437_Episode.this.audioService != null)
						{
							boolean isSamePlaylist = false;

							if(Podcast14437_Episode.this.playlist != null)
							{
								isSamePlaylist = Podcast14437_Episode.this.playlist.isSamePlaylist(Podcast14437_Episode.this.audioService.getPlaylist());
								if(isSamePlaylist)
								{
									if(Podcast14437_Episode.this.audioService.currentIndex != Podcast14437_Episode.this.trackIndex)
										isSamePlaylist = false;
									else
										isSamePlaylist = true;
								}
							}

							if(isSamePlaylist)
							{
								Podcast14437_Episode.this.audioService.seekTo(progress);
							}

							String progressText = FormatUtils.formatTime(progress);
							Podcast14437_Episode.this.setCurrentTime(progressText);
							if(Podcast14437_Episode.this.audioCacheService != null)
							{
								String currentUri = Podcast14437_Episode.this.getCurrentUri();
								Podcast14437_Episode.this.audioCacheService.setProgress(currentUri, progress);
							}
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause shows only when the service is playing and on this exact track.
			boolean showPause = this.audioService.isPlaying();
			if(showPause)
				showPause = samePlaylist;
			setPlayPauseVisibility(showPause);
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		private PauseClickListener()
		{
		}

		@Override
		public final void onClick(View v)
		{
			// Delegates to pausePlayback, which ignores clicks unless the service is on this
			// track.
			Podcast14437_Episode.this.pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		private PlayClickListener()
		{
		}

		@Override
		public final void onClick(View v)
		{
			// Uses the preferred playMode read in onStart.
			Podcast14437_Episode.this.play(Podcast14437_Episode.this.playMode);
			Podcast14437_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles cache broadcasts. Except LOADED, every branch acts only when the broadcast URI
	 * equals the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				if(filename != null)
				{
					// Either of the two cache files selected in onStart counts as a reload that
					// affects the menus.
					boolean isOk = filename.equals("audio_cache.dat");

					if(!isOk)
					{
						isOk = filename.equals("Podcast14437_cache.dat");
					}

					if(isOk)
					{
						Podcast14437_Episode.this.updateDownloadMenuItems();
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(uri != null && uri.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(uri.equals(currentUri))
					{
						Podcast14437_Episode.this.updateDownloadMenuItems();
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Finished and already-cached downloads are treated alike: the progress bar is
				// hidden, the menus are refreshed and the status is set to DOWNLOADED.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						Podcast14437_Episode.this.hideDownloadProgress();
						Podcast14437_Episode.this.updateDownloadMenuItems();
						Podcast14437_Episode.this.setStatusText(CacheStatus.DOWNLOADED);
						if(filename != null && audioCacheService != null && playlist != null)
						{
							// -1 marks "no audio service on this track". In that case only the status
							// is stored and the saved progress is left as it is.
							int position = -1;
							if(isPlayingThisTrack())
							{
								position = audioService.getPosition();
							}

							if(position != -1)
							{
								audioCacheService.setProgressAndStatus(filename, position, CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						String deletedString = context.getString(R.string.status_deleted);
						Podcast14437_Episode.this.setStatusText(deletedString);

						if(handler != null)
						{
							// Restore the regular status text after the "deleted" notice has been shown
							handler.postDelayed(new Runnable()
							{
								@Override
								public final void run()
								{
									CacheStatus cacheStatus;
									// Playing and paused come from the audio service; otherwise
									// the cache status is used. If neither service is bound, the
									// "deleted" text stays.
									if(audioService != null)
									{
										if(audioService.isPlaying())
										{
											cacheStatus = CacheStatus.PLAYING;
											Podcast14437_Episode.this.setStatusText(cacheStatus);
										}
										else if(audioService.isPaused())
										{
											cacheStatus = CacheStatus.PAUSED;
											Podcast14437_Episode.this.setStatusText(cacheStatus);
										}
										else if(audioCacheService != null)
										{
											String currentUri = Podcast14437_Episode.this.getCurrentUri();
											cacheStatus = audioCacheService.getStatus(currentUri);
											Podcast14437_Episode.this.setStatusText(cacheStatus);
										}
									}
									else if(audioCacheService != null)
									{
										String currentUri = Podcast14437_Episode.this.getCurrentUri();
										cacheStatus = audioCacheService.getStatus(currentUri);
										Podcast14437_Episode.this.setStatusText(cacheStatus);
									}

									Podcast14437_Episode.this.updateDownloadMenuItems();
								}
							}, 4500L);
						}

						String deletedFileString = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast14437_Episode.this, deletedFileString, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						Podcast14437_Episode.this.setStatusText(CacheStatus.CANCELLED);
						Podcast14437_Episode.this.updateDownloadMenuItems();
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0)
						{
							String text = context.getString(R.string.error_message, errorMessage);
							Podcast14437_Episode.this.setStatusText(text);
						}
						else
						{
							Podcast14437_Episode.this.setStatusText(CacheStatus.ERROR);
						}

						Podcast14437_Episode.this.updateDownloadMenuItems();
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						String extraStatus = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
						if(extraStatus != null)
						{
							// The STATUS extra must be the exact name of a CacheStatus constant
							// for valueOf to accept it.
							CacheStatus cacheStatus = CacheStatus.valueOf(extraStatus);
							Podcast14437_Episode.this.setStatusText(cacheStatus);
							Podcast14437_Episode.this.updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles audio service broadcasts: state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
				// A state change applies only to player type 2, with the playlist's current index
				// on this track and the broadcast item matching it. Any other state change resets
				// the bar, shows play and starts the blink.
				if(playerType == 2 && Podcast14437_Episode.this.playlist != null && audioItem != null && Podcast14437_Episode.this.playlist.getCurrentIndex() == Podcast14437_Episode.this.trackIndex && audioItem.isSameItem(Podcast14437_Episode.this.playlist.getCurrentItem()))
				{
					// The STATE extra must be the exact name of a PlaybackState constant.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					boolean isPlaying = playbackState == PlaybackState.Playing;
					Podcast14437_Episode.this.setPlayPauseVisibility(isPlaying);

					if(playbackState == PlaybackState.Playing)
					{
						Podcast14437_Episode.this.updateSeekBar();
						Podcast14437_Episode.this.startProgressBlink();
						String currentUri = Podcast14437_Episode.this.getCurrentUri();
						CacheStatus cacheStatus = Podcast14437_Episode.this.getCacheStatus(currentUri, CacheStatus.PLAYING);
						Podcast14437_Episode.this.setStatusText(cacheStatus);
					}
					else if(playbackState == PlaybackState.Paused)
					{
						Podcast14437_Episode.this.stopProgressBlink();
						Podcast14437_Episode.this.setStatusText(CacheStatus.PAUSED);
					}
					else if(playbackState == PlaybackState.Stopped)
					{
						Podcast14437_Episode.this.resetProgress();
						Podcast14437_Episode.this.startProgressBlink();
						String currentUri = Podcast14437_Episode.this.getCurrentUri();
						CacheStatus cacheStatus = Podcast14437_Episode.this.getCacheStatus(currentUri, CacheStatus.STOPPED);
						Podcast14437_Episode.this.setStatusText(cacheStatus);
					}
					else if(playbackState == PlaybackState.Preparing)
					{
						Podcast14437_Episode.this.startProgressBlink();
						if(Podcast14437_Episode.this.playlist != null)
						{
							AudioItem playlistAudioItem = Podcast14437_Episode.this.playlist.getItem(Podcast14437_Episode.this.trackIndex);
							if(playlistAudioItem != null)
							{
								if(playlistAudioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(playlistAudioItem.uri)))
								{
									String text = Podcast14437_Episode.this.getString(R.string.buffering);
									Podcast14437_Episode.this.setStatusText(text);
								}
							}
						}
					}

					// Only Playing can make this track differ from the playlist's current one, so
					// only then is the goto item rechecked.
					if(playbackState == PlaybackState.Playing)
						Podcast14437_Episode.this.updateGotoCurrentTrackItem();
				}
				else
				{
					Podcast14437_Episode.this.resetProgress();
					Podcast14437_Episode.this.setPlayPauseVisibility(false);
					Podcast14437_Episode.this.startProgressBlink();
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions for the shown URI move the bar and the time, and are saved as cache
				// progress so they survive a restart.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				boolean isCurrent = Podcast14437_Episode.this.isCurrentUri(filename);
				if(isCurrent)
				{
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
					SeekBar seekBar = Podcast14437_Episode.this.getSeekBar();
					if(seekBar != null)
					{
						seekBar = Podcast14437_Episode.this.seekBar;
						seekBar.setProgress(position);
						String positionText = FormatUtils.formatTime(position);
						Podcast14437_Episode.this.setCurrentTime(positionText);
					}

					if(audioCacheService != null)
					{
						Podcast14437_Episode.this.audioCacheService.setProgress(filename, position);
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown on this screen
			}
			else if("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
			{
				// Shows the track the service moved to, unless it is the one already shown.
				int intentTrackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
				if(intentTrackIndex != Podcast14437_Episode.this.trackIndex)
					Podcast14437_Episode.this.showTrack(intentTrackIndex);
			}
			else if("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
			{
				if(Podcast14437_Episode.this.audioService != null)
				{
					CacheStatus cacheStatus = CacheStatus.ERROR;
					Podcast14437_Episode.this.setStatusText(cacheStatus);
				}
			}
		}
	}

	/**
	 * Mirrors the download for the shown URI in the status text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						long bytesRead = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0L);
						long bytesTotal = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0L);

						// With a known total, both sizes appear and the bar uses toProgressUnits
						// for both values. With a total of 0, only the bytes read so far are
						// shown.
						if(bytesTotal > 0L)
						{
							String text = context.getString(R.string.downloading_x_of_y_bytesize);
							String statusText = FormatUtils.formatProgress(context, bytesRead, bytesTotal, text);
							Podcast14437_Episode.this.setStatusText(statusText);
							int progress = FormatUtils.toProgressUnits(bytesRead);
							int max = FormatUtils.toProgressUnits(bytesTotal);
							if(Podcast14437_Episode.this.downloadProgress == null)
							{
								Podcast14437_Episode.this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}

							if(Podcast14437_Episode.this.downloadProgress != null)
							{
								Podcast14437_Episode.this.downloadProgress.setMax(max);
								Podcast14437_Episode.this.downloadProgress.setProgress(progress);
								int progressVisibility;

								// The bar stays visible while progress is below max. For example,
								// 50 of 100 shows it, and 100 of 100 hides it.
								if(progress < max)
									progressVisibility = View.VISIBLE;
								else
									progressVisibility = View.GONE;

								Podcast14437_Episode.this.downloadProgress.setVisibility(progressVisibility);
							}
						}
						else
						{
							String text = context.getString(R.string.downloading_x_bytesize);
							String statusText = FormatUtils.formatProgress(context, bytesRead, text);
							Podcast14437_Episode.this.setStatusText(statusText);
						}

						Podcast14437_Episode.this.updateDownloadMenuItems();
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// A cancelled download resets the status, hides the bar and refreshes the menus.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						Podcast14437_Episode.this.setStatusText(CacheStatus.CANCELLED);
						Podcast14437_Episode.this.hideDownloadProgress();
						Podcast14437_Episode.this.updateDownloadMenuItems();
					}
				}
			}
			else if("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				if(filename != null && filename.length() > 0)
				{
					String currentUri = Podcast14437_Episode.this.getCurrentUri();
					if(filename.equals(currentUri))
					{
						// A non-empty ERROR_MESSAGE is shown through the error_message format;
						// otherwise the ERROR label is shown.
						String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0)
						{
							String text = context.getString(R.string.error_message, errorMessage);
							Podcast14437_Episode.this.setStatusText(text);
						}
						else
						{
							Podcast14437_Episode.this.setStatusText(CacheStatus.ERROR);
						}

						Podcast14437_Episode.this.hideDownloadProgress();
						Podcast14437_Episode.this.updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
