/*
 * Runs the detail screen for one podcast episode: it shows the episode's text, a seek bar, play
 * and pause buttons and a status line, and it drives playback and downloading through two bound
 * services. onStart takes the shared playlist, binds the audio service and the cache service and
 * registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters them,
 * so the service fields stay null until each connection callback fills them. Each incoming
 * broadcast is matched against getCurrentUri, the URI of the item at trackIndex, before it changes
 * any view. User actions become direct calls on a bound service or, when it is not bound, explicit
 * intents started on that service.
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

public class Podcast14438_Episode extends AndromoActivity
{
	// ---------------------------------------------------------------------------
	// Instance field definitions
	// ---------------------------------------------------------------------------
	int categoryId = -1;
	
	/**
	 * Shared by every instance of this screen. While false, onPrepareOptionsMenu hides the
	 * download, cancel and delete options, and onCreateContextMenu leaves out both download
	 * entries.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared checker that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Visibility the next blink tick applies to the current-time text; each tick flips it.
	 */
	private boolean blinkOn;
	private int toolbarColor; // Color for the toolbar/top stripe
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts.
	 * applyColorTheme replaces it with the theme's toolbar text color or with a palette swatch
	 * color.
	 */
	private int toolbarIconColor = -536870913;
	
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the options menu is
	 * first built, so every use checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * -1 means no track is shown. showTrack sets it only for an index whose item exists, and
	 * onSaveInstanceState stores it under the key Track.
	 */
	private int trackIndex = -1;
	/**
	 * Comes from Podcast14438_PlaylistManager. When the audio service connects, this may be
	 * replaced by the service's own Playlist object with the same contents, so getCurrentIndex
	 * then reflects track changes made by the service.
	 */
	private Playlist playlist;
	
	// Views
	private SeekBar seekBar;
	/**
	 * These views live in the controls inflated from the ViewStub in onCreate, so the helpers
	 * below look each one up lazily on first use.
	 */
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Starts as STREAM and is replaced in each onStart by the user's preferred mode. The play
	 * button and the context menu's play entry pass it to playTrack.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	/**
	 * Runs the delayed status reset that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection callback does not bind again. onStop clears both flags after unbinding.
	 */
	private boolean serviceConnected;
	private boolean bindRequested;
	/**
	 * Same pair of flags as above, kept for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	// ---------------------------------------------------------------------------
	// Nested definitions
	// ---------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// ---------------------------------------------------------------------------
		// Method: onReceive
		// ---------------------------------------------------------------------------
		/**
		 * Act on messages sent out via LocalBroadcastManager
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Dispatches on the action; only the actions added to the filter in onStart arrive
			// here.
			String action = intent.getAction();
			
			// The player type, the current item and the state must all describe this screen's
			// track before the buttons and the status line follow the service.
			if ("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATE");
				int playerType = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.norneNix.almunchedhamoodalkhder.extra.CURRENT_ITEM");
				
				// Type 2 is the value this screen puts in its bind intent and assigns to
				// audioService.playerType. A state change from any other player, or one without an
				// item, resets this screen to its idle look.
				if ((playerType == 2) && (playlist != null) && (currentItem != null))
				{
					// The playlist's current index must be the shown index, and the broadcast item
					// must match the playlist's current item, so that a state change for another
					// episode does not restyle this one.
					if ((playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameItem(playlist.getCurrentItem())))
					{
						// valueOf needs the exact name of a PlaybackState constant; a null or
						// unknown state string makes it throw.
						AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
						updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
						
						if (playbackState == AudioService.PlaybackState.Playing)
						{
							updateSeekBar();
							startBlinking();
							// resolveCacheStatus keeps a cache status such as STREAMING or
							// DOWNLOADED when the cache service has one, and shows PLAYING only
							// when that status is NONE or the service is unbound.
							setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
						}
						else if (playbackState == AudioService.PlaybackState.Paused)
						{
							stopBlinking();
							setCacheStatusText(CacheItem.CacheStatus.PAUSED);
						}
						else if (playbackState == AudioService.PlaybackState.Stopped)
						{
							// Stopped returns the seek bar and time to zero; the label again
							// prefers the cache status and falls back to STOPPED, which
							// setCacheStatusText shows as a blank line.
							resetSeekBar();
							startBlinking();
							setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
						}
						else if (playbackState == AudioService.PlaybackState.Preparing)
						{
							startBlinking();
							
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(trackIndex);
								
								// Buffering is shown only for a downloadable item that has no
								// downloaded copy, or when the cache service is unbound and so
								// cannot tell.
								if ((item != null) && (item.isDownloadable()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
							
							// Preparing leaves early, so the go-to-track item is not refreshed
							// until the service reports Playing.
							return;
						}
						
						// Only the Playing state reaches this refresh; Paused and Stopped fall
						// past it unchanged.
						if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						{
							updateGotoItemVisibility();
						}
					}
					else
					{
						// The service is busy with a different track from this playlist, so this
						// screen shows a reset seek bar and the play button.
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				
				if (isCurrentFile(uri))
				{
					// The position is written both to the seek bar and to the cache service, so a
					// later visit can show it again through restoreSeekProgress.
					int position = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatTime(position));
					}
					
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(uri, position);
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown on this screen
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local trackIndex shadows the field, which is why the comparison names the
				// outer instance. A changed index makes the screen follow the service to the new
				// track.
				int trackIndex = intent.getIntExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", -1);
				
				if (trackIndex != Podcast14438_Episode.this.trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					setCacheStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// ---------------------------------------------------------------------------
		// Method: onReceive
		// ---------------------------------------------------------------------------
		/**
		 * Act on messages sent out via LocalBroadcastManager
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED".equals(action))
			{
				// LOADED is acted on only for the two cache files this screen selects through
				// setCurrentFile and ensureLoaded, because only they hold its items' states.
				String filename = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILENAME");
				
				if ((filename != null) &&
					(filename.equals("audio_cache.dat") || filename.equals("Podcast14438_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				// An empty or missing URI is ignored; getCurrentUri returns an empty string when
				// no item is shown, and the length test stops that empty value from ever matching.
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu is refreshed and the label becomes DOWNLOADED.
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setCacheStatusText(CacheItem.CacheStatus.DOWNLOADED);
						
						if ((audioCacheService != null) && (playlist != null))
						{
							// -1 stands for "no audio service on this track". A position from the
							// service is stored together with the DOWNLOADED status in one update.
							int progress = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
							
							if (progress != -1)
							{
								// When the service is on this track, its live position is stored
								// together with the DOWNLOADED status, so the saved position is
								// not lost when the status changes.
								audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// A temporary deleted message is shown; 4500 ms later the runnable below
						// replaces it with the real status and refreshes the menu.
						setStatusMessage(context.getString(R.string.status_deleted));
						
						if (handler != null)
						{
							// ---------------------------------------------------------------------------
							// Inline definition: Runnable.run
							// ---------------------------------------------------------------------------
							/**
							 * Reset the status text
							 */
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// The restored label prefers the live player state (PLAYING,
									// then PAUSED) and falls back to the cache status when the
									// service is idle or unbound.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setCacheStatusText(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setCacheStatusText(CacheItem.CacheStatus.PAUSED);
										}
										else if (audioCacheService != null)
										{
											setCacheStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									else if (audioCacheService != null)
									{
										setCacheStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
									
									updateMenuItems();
								}
							}, 4500L);
						}
						
						// The toast is shown at once, even while the status line still shows the
						// temporary message.
						Toast.makeText(Podcast14438_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
						
						// A message from the cache service is shown inside the error_message
						// format string; without one, the generic ERROR label is used.
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setCacheStatusText(CacheItem.CacheStatus.ERROR);
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FILE");
				
				if ((uri != null) && (uri.length() > 0))
				{
					if (uri.equals(getCurrentUri()))
					{
						String sStatus = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.STATUS");
						
						if (sStatus != null)
						{
							// The STATUS extra must name a CacheStatus constant, because valueOf
							// throws for any other string; a missing extra is skipped by the null
							// test above.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(sStatus);
							
							setCacheStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		// ---------------------------------------------------------------------------
		// Method: onReceive
		// ---------------------------------------------------------------------------
		/**
		 * Handle intent for progress update when downloading audio file
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				// Progress is shown only for the URI of the shown track, so downloads of other
				// episodes running in the background leave this screen alone.
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
				{
					long downloaded = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES", 0L);
					
					// A total of 0 means the size is unknown: only the bytes-so-far message is
					// shown, and the progress bar keeps its previous values.
					if (totalBytes > 0L)
					{
						setStatusMessage(FormatUtils.formatProgress(context, downloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same toProgressUnits call because ProgressBar
						// takes int values while the byte counts are long.
						int progress = FormatUtils.toProgressUnits(downloaded);
						// The view is looked up lazily, because the bar sits in the inflated
						// controls.
						int max = FormatUtils.toProgressUnits(totalBytes);
						
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once the download completes: with 5 of 10 units
							// it is visible, and at 10 of 10 it is gone.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(FormatUtils.formatProgress(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateMenuItems();
				}
				
				// Each action returns after its own branch, so only one of the three branches
				// below runs. An action none of them names, such as the DOWNLOADED action in the
				// filter, reaches the end without effect.
				return;
			}
			
			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
				{
					setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				
				return;
			}
			
			if ("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri())))
				{
					String errorMessage = intent.getStringExtra("com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE");
					
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setCacheStatusText(CacheItem.CacheStatus.ERROR);
					}
					
					// Both error paths hide the bar and refresh the menu, so the download option
					// can reappear.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	final class PlayClickListener implements View.OnClickListener
	{
		// ---------------------------------------------------------------------------
		// Method: onClick
		// ---------------------------------------------------------------------------
		/**
		 * Start playback of the current track using the preferred play mode
		 */
		@Override
		public void onClick(View view)
		{
			// Plays the shown track with the mode taken from preferences in onStart.
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		// ---------------------------------------------------------------------------
		// Method: onClick
		// ---------------------------------------------------------------------------
		/**
		 * Pause playback of the current track
		 */
		@Override
		public void onClick(View view)
		{
			// pausePlayback acts only when the service is playing this exact track.
			pausePlayback();
		}
	}
	
	/**
	 * updatePlayPauseButtons hands one of these two listeners to the shared buttons view, so a tap
	 * there toggles playback.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Reconciles this screen's playlist with whatever the service already holds, then syncs the
	 * seek bar and the blinking.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// ---------------------------------------------------------------------------
		// Method: onServiceConnected
		// ---------------------------------------------------------------------------
		/**
		 * Obtain AudioService when service connects
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service through a weak reference, which may be cleared
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			
			// The binder's weak reference can already be cleared; in that case serviceConnected
			// stays false and nothing else runs.
			if (audioService == null)
			{
				return;
			}
			
			serviceConnected = true;
			
			// Runs before the playlist sync below, so the seek bar may reflect the older playlist
			// object until later updates.
			updateSeekBar();
			
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// The service already holds a non-empty playlist, so the code decides whether to
				// share it or to replace it.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;     // Playlist objects are not equal but their contents are so
					}
					else
					{
						/*
						** Found already playing another playlist so don't send
						** our current playlist to the service. That will start
						** playing the new playlist and interrupt current action.
						*/
						if ((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
							(servicePlaylist.playbackState == AudioService.PlaybackState.Playing) ||
							(servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
						{
							// Another playlist is preparing, playing or paused, so the service is
							// left as it is.
							;
						}
						else
						{
							// The service holds an idle playlist from elsewhere, so this screen's
							// playlist replaces it, together with player type 2.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// An empty service simply receives this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// The go-to-track option depends on the service's playlist, so the menu is
				// rebuilt.
				supportInvalidateOptionsMenu();
				
				// When this exact track is paused in the service, the current time stops blinking.
				if ((audioService != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(audioService.state == AudioService.PlaybackState.Paused))
				{
					AudioItem item = playlist.getCurrentItem();
					
					if ((item != null) && (item.isSameItem(audioService.getCurrentItem())))
					{
						stopBlinking();
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen takes over the service's playlist only
				// when the service's player type is 2 and the playlist names this activity. It
				// matches by full class name or by containing the stored activity name, then shows
				// the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
				{
					if (audioService.getPlayerType() == 2)
					{
						String myClassName = Podcast14438_Episode.this.getClass().getName();
						
						if ((myClassName.equals(servicePlaylist.activityClassName)) ||
							(myClassName.contains(servicePlaylist.activityName)))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		
		// ---------------------------------------------------------------------------
		// Method: onServiceDisconnected
		// ---------------------------------------------------------------------------
		/**
		 * Called if service gets destroyed while we are still bound
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Runs only when the service dies while still bound; the flags are cleared so the next
			// onStart binds again.
			serviceConnected = false;
			audioService = null;
		}
	};
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		// ---------------------------------------------------------------------------
		// Method: onServiceConnected
		// ---------------------------------------------------------------------------
		/**
		 * Obtain AudioCacheService when service connects
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service through a weak reference, which may be cleared
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// cacheBound is set even when the reference is already cleared, and only the block
			// below needs the service.
			cacheBound = true;
			
			if (audioCacheService != null)
			{
				// Selects the two cache files whose entries this screen reads, the same two names
				// the LOADED branch accepts.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.ensureLoaded("Podcast14438_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						refreshCacheStatus(item.uri);
						
						if (audioService != null)
						{
							// The stored progress is restored only when the service is not on this
							// exact track; otherwise updateSeekBar already shows the live
							// position.
							boolean isSame = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
											  (audioService.currentIndex == trackIndex));
							
							if (!isSame)
							{
								restoreSeekProgress(item.uri);
							}
						}
						else
						{
							restoreSeekProgress(item.uri);
						}
					}
					
					// Download, cancel and delete visibility depends on the cache service, which
					// has only now arrived.
					updateMenuItems();
				}
			}
		}
		
		// ---------------------------------------------------------------------------
		// Method: onServiceDisconnected
		// ---------------------------------------------------------------------------
		/**
		 * Called if service gets destroyed while we are still bound
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The flags are cleared so the next onStart binds and starts the cache service again.
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Toggles the visibility of the current time on each tick
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentText != null)
			{
				// One tick shows the text and the next hides it, because blinkOn flips after each
				// change.
				timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Runnable to update playback progress
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null)
				{
					// The updater runs only while the service is playing or paused; once it is
					// stopped, the loop ends without reposting.
					if ((audioService.isPlaying()) || (audioService.isPaused()))
					{
						// Positions are applied only when the service's playlist and index match
						// this screen, so another track's time never shows here.
						boolean isSame = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
										  (audioService.currentIndex == trackIndex));
						
						if (isSame)
						{
							int position = audioService.getPosition();
							
							// A position of 0 or below shows as 0:00 rather than a formatted
							// negative time.
							if (position > 0)
							{
								seekBar.setProgress(position);
								setCurrentTime(FormatUtils.formatTime(position));
							}
							else
							{
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
						
						if (audioService.isPlaying())
						{
							// The runnable reposts itself every 1000 ms while playing; a pause
							// stops the chain, and updateSeekBar starts a new one later.
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		}
	};
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	
	// ---------------------------------------------------------------------------
	// Method: onCreate
	// ---------------------------------------------------------------------------
	/**
	 * Initialization to run when activity is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Every receiver registered in onStart goes through this manager, so only broadcasts sent
		// inside this process reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast14438_activity_title);
		
		// The controls are inflated into the stub at runtime; the layout may not contain the stub,
		// so it is checked for null.
		ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
		
		if (stubControls != null)
		{
			stubControls.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated root keep its own id instead of taking the stub's.
			stubControls.setInflatedId(View.NO_ID);

			View actualView = stubControls.inflate();
	
			if (actualView == null)
			{
				stubControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, the pause button or the buttons view opens the
			// context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if (categoryId == -1)
		{
			// Resolves the -1 placeholder once per instance.
			categoryId = ActivityHelper.getActivityId(this, "com.norneNix.almunchedhamoodalkhder.Podcast14438");
		}
		
		if (savedInstanceState != null)
		{
			// The saved index replaces -1, so the intent branch below runs only when no index was
			// saved.
			trackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (trackIndex != -1))
			{
				showTrack(trackIndex);
			}
		}
		
		// The episode to show comes from the TRACK_INDEX extra of the launching intent; -1 leaves
		// the screen empty.
		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast14438_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		// Loads the banner ad into the content ad layout; onDelayedAdLoad repeats this later.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume keys on this screen adjust the music stream instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyColorTheme to take the icon color from the toolbar theme.
		applyColorTheme(-1);
	}
	
	// ---------------------------------------------------------------------------
	// Method: onSaveInstanceState
	// ---------------------------------------------------------------------------
	/**
	 * Save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads this value back as the index to show.
		outState.putInt("Track", trackIndex);
	}
	
	// ---------------------------------------------------------------------------
	// Method: onRestoreInstanceState
	// ---------------------------------------------------------------------------
	/**
	 * Restore instance state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// ---------------------------------------------------------------------------
	// Method: onDelayedAdLoad
	// ---------------------------------------------------------------------------
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	// ---------------------------------------------------------------------------
	// Method: onStart
	// ---------------------------------------------------------------------------
	/**
	 * Handle activity OnStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
			// The playlist comes from the manager only when none is held yet, so a service
			// playlist adopted earlier survives a restart.
			playlist = Podcast14438_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// A known index wins over the intent; a -1 extra leaves the screen without a track.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);

					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		// The mode is re-read each time the screen starts, so a change made in preferences applies
		// on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the service if not already bound
		if (!serviceConnected)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				
				// The START action with player type 2 binds and auto-creates the audio service;
				// the connection callback does the rest.
				Intent audioIntent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.START", null, getApplicationContext(), AudioService.class);
				audioIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
				
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Bind to the service if not already bound
		if (!cacheBound)
		{
			if (!cacheBindRequested)
			{
				cacheBindRequested = true;
				
				// startService runs before bindService, so the cache service stays alive after
				// this screen unbinds in onStop, for example while a download continues.
				Intent cacheIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				
				startService(cacheIntent);
				bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
			}
		}
		else if (audioCacheService != null)
		{
			// Already bound: the two cache files are selected again, because another screen may
			// have switched the service to other files.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.ensureLoaded("Podcast14438_cache.dat");
		}
		
		// The receivers are created once per start; onStop unregisters them and sets them to null,
		// so the next onStart registers fresh ones.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			// The filter includes DOWNLOADED, which FileDownloaderReceiver passes over; completed
			// downloads reach the screen through the cache broadcasts instead.
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
			}
		}
		
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DOWNLOADING");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.norneNix.almunchedhamoodalkhder.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheIntentFilter);
			}
		}
		
		// While the audio service is not yet connected this does nothing but look up the seek bar;
		// onServiceConnected calls it again.
		updateSeekBar();
	}
	
	// ---------------------------------------------------------------------------
	// Method: onResume
	// ---------------------------------------------------------------------------
	/**
	 * Initialize activity when it is resumed
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	// ---------------------------------------------------------------------------
	// Method: onPause
	// ---------------------------------------------------------------------------
	/**
	 * Perform activity cleanup when it is paused
	 */
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	// ---------------------------------------------------------------------------
	// Method: onStop
	// ---------------------------------------------------------------------------
	/**
	 * Unbind from the services and unregister the receivers
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Saving is requested before the cache service reference is set to null below, and the
		// possibly null reference is passed as is.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// A connection still pending counts as well, so a bind that never completed is also
		// released.
		if ((serviceConnected) || (bindRequested))
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
			audioService = null;
		}
		
		if ((cacheBound) || (cacheBindRequested))
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The cached views are dropped, and the next use looks them up again.
		statusText = null;
		seekBar = null;
	}
	
	// ---------------------------------------------------------------------------
	// Method: onDestroy
	// ---------------------------------------------------------------------------
	/**
	 * Perform cleanup when we are torn down
	 */
	@Override
	public void onDestroy()
	{
		// Stops the blink timer so it does not keep ticking after the screen is destroyed.
		stopBlinking();
		super.onDestroy();
	}
	
	// ---------------------------------------------------------------------------
	// Method: onBackPressed
	// ---------------------------------------------------------------------------
	/**
	 * Overridden method to perform an action when back button is pressed
	 */
	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}
	
	// ---------------------------------------------------------------------------
	// Method: onNewIntent
	// ---------------------------------------------------------------------------
	/**
	 * Handle new intents send to this activity
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// extras.
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast14438_PlaylistManager.getCurrentPlaylist();
			
			if (currentPlaylist != null)
			{
				// The current playlist is kept when the manager has none.
				playlist = currentPlaylist;
			}
			
			// Only a real index switches the shown track; -1 leaves the screen as it is.
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	// Method: onCreateOptionsMenu
	// ---------------------------------------------------------------------------
	/**
	 * This hook is called when the options menu is to be created
	 *
	 * @see Activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The captured items are null when the menu resource does not define them; every later use
		// checks for that.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// With sharing on, the share item always sits in the toolbar with the share icon;
		// otherwise it is removed from the menu.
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
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	// ---------------------------------------------------------------------------
	// Method: onOptionsItemSelected
	// ---------------------------------------------------------------------------
	/**
	 * This hook is called whenever an item in the options menu is selected
	 *
	 * @see Activity
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
				
			case R.id.goto_current_track:
				
				if (playlist != null)
				{
					// The playlist's current index is the track the service moved to; -1 means
					// nothing is current, and a toast says so.
					int index = playlist.getCurrentIndex();

					if (index != -1)
					{
						showTrack(index);
						return true;
					}
					
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
			
			case R.id.rewind:
				
				// Rewind acts only when the service plays this playlist. It seeks the service to
				// 0, clears the stored progress of the playlist's current item, and resets the
				// seek bar only when that item is the shown track.
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				
				return true;
			
			case R.id.stop:
				
				if (isPlayingPlaylist())
				{
					// Stop is sent as a STOP intent started on the audio service; the state
					// broadcast then updates the screen.
					intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			
			case R.id.cancel_download:
				
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				return true;
			
			case R.id.delete:
				
				// With the service bound, the delete call is direct; otherwise a DELETE intent
				// carries the URI. Either way the result comes back as a DELETED broadcast.
				if (audioCacheService != null)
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
			
			case R.id.download:
				
				if (audioCacheService != null)
				{
					// The false flag matches the AUTOPLAY false extra the intent path below sends,
					// so the file downloads without playing.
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
			
			case R.id.share:
				// Builds "title (artist, album, date) uri". For title T, artist A, album B and a
				// parseable date D, the text is "T (A, B, D) uri"; with only an album it is "T (B)
				// uri".
				String shareText = "";
				String title = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						String track = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasDate = ((date != null) && (date.length() > 0));
						
						if ((hasArtist) || (hasAlbum) || (hasDate))
						{
							track += " (";
							
							if (hasArtist)
							{
								track += artist;
								
								if (hasAlbum)
								{
									track += ", " + album;
								}
								
								if (hasDate)
								{
									// A date that DateParser cannot parse is left out instead of
									// being shown raw.
									Date dt = DateParser.parse(date);
									
									if (dt != null)
									{
										track += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								track += album;
								
								if (hasDate)
								{
									Date dt = DateParser.parse(date);
									
									if (dt != null)
									{
										track += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date dt = DateParser.parse(date);
								
								if (dt != null)
								{
									// With neither artist nor album, the date is the first entry
									// in the brackets, so no comma comes before it.
									track += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							
							track += ")";
						}
						
						track += " ";
						shareText = track + audioItem.uri;
					}
					
					// The share text replaces the activity title even when the item is missing; in
					// that case the text is empty.
					title = shareText;
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to format string before the chooser opens.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				
				startActivity(intent);
				return true;
			
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	// ---------------------------------------------------------------------------
	// Method: onPrepareOptionsMenu
	// ---------------------------------------------------------------------------
	/**
	 * This hook is called prior to display of the options menu making it an opportunity to add/remove menu items
	 *
	 * @see Activity
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		/* Change the visibility of "Goto Current Track" option */
		if (gotoCurrentTrackItem != null)
		{
			boolean gotoCurrentTrackVisible = false;
			
			if ((playlist != null) && (audioService != null))
			{
				/* Show the "Goto Current Track" option only if the current playing track is from this activity */
				boolean activityIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				// Shown only when the service plays this playlist and its current track differs
				// from the shown one: current 3 while showing 5 makes it visible, and current 5
				// while showing 5 hides it.
				gotoCurrentTrackVisible = ((activityIsPlaying) && (currentTrack != -1) && (currentTrack != trackIndex));
			}
			
			gotoCurrentTrackItem.setVisible(gotoCurrentTrackVisible);
		}
		
		if (downloadEnabled)
		{
			if ((audioCacheService != null) && (playlist != null))
			{
				String fromUri = getCurrentUri();
				AudioItem item = playlist.getItem(trackIndex);
				// downloadable means the item can be downloaded and has no downloaded copy yet;
				// the download and cancel items below require it.
				boolean downloadable = ((item != null) && (item.isDownloadable()) && (!audioCacheService.isDownloaded(fromUri)));
				
				if (downloadItem != null)
				{
					downloadItem.setVisible((downloadable) && (canDownload(fromUri)));
				}
				
				if (cancelDownloadItem != null)
				{
					cancelDownloadItem.setVisible((downloadable) && (isQueuedOrDownloading(fromUri)));
				}
				
				if (deleteItem != null)
				{
					// Delete is shown for a downloadable item that already has a downloaded copy,
					// which is exactly the case where download is hidden.
					deleteItem.setVisible((item != null) && (item.isDownloadable()) && (audioCacheService.isDownloaded(getCurrentUri())));
				}
			}
			else
			{
				// Without both the cache service and a playlist, all three download options are
				// hidden.
				if (downloadItem != null)
				{
					downloadItem.setVisible(false);
				}
				
				if (cancelDownloadItem != null)
				{
					cancelDownloadItem.setVisible(false);
				}
				
				if (deleteItem != null)
				{
					deleteItem.setVisible(false);
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	// ---------------------------------------------------------------------------
	// Method: onToolbarSwatchReady
	// ---------------------------------------------------------------------------
	/**
	 * Handle color palette swatch updated
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor)
	{
		// -1 means no palette swatch, so the control and header backgrounds keep their colors
		// while the icon color is still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
			
			if (audioControls != null)
			{
				audioControls.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// A swatch icon color of -1 makes applyColorTheme take the toolbar theme's text color
		// instead.
		applyColorTheme(swatchIconColor);
	}
	
	// ---------------------------------------------------------------------------
	// Method: setContentView
	// ---------------------------------------------------------------------------
	/**
	 * Wrapper for setContentView()
	 */
	@Override
	protected void setContentView()
	{
		// Called by the base activity to supply this screen's layout.
		setContentView(R.layout.audio_episode_main);
	}
	
	// ---------------------------------------------------------------------------
	// Method: isToolbarEnabled
	// ---------------------------------------------------------------------------
	/**
	 * Overridden method to indicate if this activity has a toolbar
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}
	
	// ---------------------------------------------------------------------------
	// Method: getHandleCustomWindowColor
	// ---------------------------------------------------------------------------
	/**
	 * Get a flag indicating if this activity uses a custom activity background color
	 */
	@Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
	}
	
	// ---------------------------------------------------------------------------
	// Method: isDetailActivity
	// ---------------------------------------------------------------------------
	/**
	 * Overridable function that defines if this is a detail or list activity
	 *
	 * @return true
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return (true);
	}
	
	// ---------------------------------------------------------------------------
	// Method: getParentClassNamesArray
	// ---------------------------------------------------------------------------
	/**
	 * Overridable function to return array of parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a resource array rather than being written here.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	
	// ---------------------------------------------------------------------------
	// Method: isParentReachable
	// ---------------------------------------------------------------------------
	/**
	 * Override indicating if we can reach parent
	 */
	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}
	
	// ---------------------------------------------------------------------------
	// Method: getActivityTypeForAnalytics
	// ---------------------------------------------------------------------------
	/**
	 * Get activity type for analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Podcast Episode");
	}
	
	// ---------------------------------------------------------------------------
	// Method: getActivityTitleForAnalytics
	// ---------------------------------------------------------------------------
	/**
	 * Get activity title for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Podcast14438_activity_title));
	}
	
	// ---------------------------------------------------------------------------
	// Method: onCreateContextMenu
	// ---------------------------------------------------------------------------
	/**
	 * Handle creation of context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The rest of the menu depends on the services, so the base class adds its entries first.
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without both the cache service and a playlist, the menu shows only its header.
		if ((audioCacheService != null) && (playlist != null))
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			// First branch: a downloadable item with no local copy, offering download, cancel,
			// stream, pause and stop. The else branch covers local or already downloaded items.
			if ((item != null) && (item.isDownloadable()) && (!audioCacheService.isDownloaded(getCurrentUri())))
			{
				if ((downloadEnabled) && (canDownload(getCurrentUri())))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				String fromUri = getCurrentUri();
				boolean allowStream = false;
				
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
					
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded, playing or paused.
					allowStream = !((status == CacheItem.CacheStatus.STREAMING) || (status == CacheItem.CacheStatus.DOWNLOADING) ||
									(status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING) ||
									(status == CacheItem.CacheStatus.PAUSED));
				}
				
				if (allowStream)
				{
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}
				
				// isPlayingCurrentTrack checks first, so audioService is not null when isPlaying
				// runs.
				if ((isPlayingCurrentTrack()) && (audioService.isPlaying()))
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused())))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service, isPlayingCurrentTrack is false, so the negated test is true,
				// isPlaying is never reached, and play is always added.
				if (audioService == null)
				{
					if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying()))
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying()))
					{
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					}
					
					if ((isPlayingCurrentTrack()) && (audioService.isPlaying()))
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused())))
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind is offered only once the seek bar has moved past 0.
			if ((seekBar != null) && (seekBar.getProgress() > 0))
			{
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete is offered whenever a downloaded copy exists, in either branch.
			if (audioCacheService.isDownloaded(getCurrentUri()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	// Method: onContextItemSelected
	// ---------------------------------------------------------------------------
	/**
	 * Handle selection from context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		switch (item.getItemId())
		{
			// Play and stream break out of the switch and reach the final return true; the other
			// cases return directly.
			case 15:
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				break;
			
			case 16:
				
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}
				
				return true;
			
			case 17:
				
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			
			case 18:
				
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					
					if ((audioCacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				
				return true;
			
			case 14:
				// Stream ignores the preferred mode and always plays over the network unless a
				// local copy exists.
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			
			case 11:
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						// A new request code for each request keeps this PendingIntent from being
						// merged with an earlier one whose intent is equal.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast14438.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						
						if (audioCacheService != null)
						{
							// The PendingIntent reopens this playlist at trackIndex; it goes to
							// the cache service with the download, which the extras in the intent
							// path name as autoplay.
							audioCacheService.download(getCurrentUri(), false, true, pendingIntent);
						}
						else
						{
							Intent serviceIntent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
							serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}
						
						getActivityTitleForAnalytics();
					}
				}
				
				return true;
			
			case 12:
				
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
			
			case 13:
				
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				return true;
			
			case 19:
				
				if (audioCacheService != null)
				{
					audioCacheService.deleteFromCache(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				
				return true;
			
			default:
				// Ids not handled here go to the base class, which returns its own result.
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Adds the entry only when no item with that id is in the menu yet, so each id appears at most
	 * once.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int resourceId)
	{
		MenuItem item = menu.findItem(menuId);
		
		if (item == null)
		{
			menu.add(0, menuId, 0, resourceId);
		}
	}
	
	private void applyColorTheme(int swatchIconColor)
	{
		if (swatchIconColor == -1)
		{
			// An attribute value of 0 means the theme has no toolbar theme, and toolbarIconColor
			// keeps its previous value.
			int toolbarAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			
			if (toolbarAttr != 0)
			{
				swatchIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
				toolbarIconColor = swatchIconColor;
			}
		}
		else
		{
			toolbarIconColor = swatchIconColor;
		}
		
		ImageView playImage = (ImageView)findViewById(R.id.play);
		
		if (playImage != null)
		{
			// SRC_IN replaces the icon's own colors with the tint while keeping its shape.
			playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(toolbarIconColor);
		}
		
		TextView statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			statusText.setTextColor(toolbarIconColor);
		}
		
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		
		if (timeTotal != null)
		{
			timeTotal.setTextColor(toolbarIconColor);
		}
		
		TextView tvTrack = (TextView)findViewById(R.id.track_text);
		
		if (tvTrack != null)
		{
			tvTrack.setTextColor(toolbarIconColor);
		}
		
		TextView tvDate = (TextView)findViewById(R.id.date_text);
		
		if (tvDate != null)
		{
			tvDate.setTextColor(toolbarIconColor);
		}
	}
	
	/**
	 * The started service is not tied to this screen's binding, so playback continues after onStop
	 * unbinds.
	 */
	private void startPlaybackService(Intent intent)
	{
		// Start the service explicitly, then bind if not yet connected
		startService(intent);
		
		if (!serviceConnected)
		{
			bindRequested = true;
			
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already connected: the seek bar is refreshed now; otherwise onServiceConnected
			// refreshes it when the binding completes.
			updateSeekBar();
		}
	}
	
	/**
	 * Returns the cache status unless it is NONE or the service is unbound, then the fallback. A
	 * DOWNLOADED item with fallback PLAYING gives DOWNLOADED; an unknown item gives PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus status = (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE);
		
		return (status != CacheItem.CacheStatus.NONE ? status : fallback);
	}
	
	/**
	 * STOPPED and READY show a blank line; every other status shows its label from getLabel.
	 */
	private void setCacheStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			if ((status != CacheItem.CacheStatus.STOPPED) && (status != CacheItem.CacheStatus.READY))
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}
	
	/**
	 * Shows free text, such as progress or error messages, in the same view the status labels use.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * Local and asset items play at once. Downloadable items play their downloaded copy, stream in
	 * STREAM mode, or otherwise start a download. In each case the seek bar position is the start
	 * point.
	 */
	private void playTrack(PlayMode playMode)
	{
		// An invalid index does nothing, so a screen with no track shown ignores play requests.
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			if (audioService != null)
			{
				// When bound, the service receives this playlist, player type 2 and the active
				// flag first, so the PLAY intent's index refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{
				// Local and asset items ignore playMode and never need the cache service.
				if ((item.isLocal()) || (item.isAsset()))
				{
					Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
					
					// The current seek bar position becomes SEEK_TO and is stored, so playback
					// starts where the user left the bar.
					int toPosition = getSeekPosition();
					
					intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", toPosition);
					
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, toPosition);
					}
					
					setCacheStatusText(CacheItem.CacheStatus.PLAYING);
					startPlaybackService(intent);
				}
				else if ((!item.isStreamingOnly()) && (item.isDownloadable()))
				{
					if (audioCacheService != null)
					{
						// A downloaded copy is always played, whatever the mode.
						if (audioCacheService.isDownloaded(item.uri))
						{
							Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
							
							int toPosition = getSeekPosition();
							
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", toPosition);
							audioCacheService.setProgress(item.uri, toPosition);
							
							// The label is STREAMING when the service is already streaming this
							// file, and PLAYING otherwise.
							CacheItem.CacheStatus status = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming()) ?
														   CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							setCacheStatusText(status);
							startPlaybackService(intent);
							return;
						}
						
						// STREAM mode plays from the network without caching first.
						if (playMode == PlayMode.STREAM)
						{
							Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.PLAYER_TYPE", 2);
							
							int toPosition = getSeekPosition();
							
							intent.putExtra("com.norneNix.almunchedhamoodalkhder.extra.SEEK_TO", toPosition);
							audioCacheService.setProgress(item.uri, toPosition);

							// Inverse of the check above: the label is PLAYING only when the
							// service already plays this file locally, and STREAMING otherwise.
							CacheItem.CacheStatus status = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isLocalPlayback()) ?
														   CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;

							setCacheStatusText(status);
							
							startPlaybackService(intent);
						}
						else
						{
							// Download mode: when canDownload is false because the item is queued,
							// downloading, downloaded or playing, nothing happens.
							if (canDownload(item.uri))
							{
								String fromUri = item.uri;
								
								if ((fromUri != null) && (fromUri.length() > 0))
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										// The seek position is stored before the download starts,
										// so the saved progress holds it.
										audioCacheService.setProgress(item.uri, getSeekPosition());
										
										// The true flag is the autoplay case; a false return means
										// the service refused to start, and the user is told.
										if (!audioCacheService.download(fromUri, true))
										{
											Toast.makeText(Podcast14438_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(Podcast14438_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// Downloadable remote items need the bound cache service; without it only
						// a toast appears.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Zero when the seek bar is not found, so playback then starts at the beginning.
	 */
	private int getSeekPosition()
	{
		return ((getSeekBar() != null) ? seekBar.getProgress() : 0);
	}
	
	/**
	 * With the cache service unbound, the status line is left as it was.
	 */
	private void refreshCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			
			setCacheStatusText(status);
		}
	}
	
	/**
	 * False when unbound, or when the URI is queued, downloading, downloaded or playing; any other
	 * status, including NONE, allows a download.
	 */
	private boolean canDownload(String fromUri)
	{
		if (audioCacheService == null)
		{
			return (false);
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		
		return ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
				(status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING));
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only a stored progress above 0 is applied, so a 0 or missing value leaves the seek bar as it
	 * is.
	 */
	private void restoreSeekProgress(String fromUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fromUri);
			
			if ((progress > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			}
		}
	}
	
	/**
	 * Fills every view for the item at index and then syncs status, menus and playback state. An
	 * index with no item changes nothing, not even trackIndex.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			
			if (item != null)
			{
				// trackIndex changes only after the item is known to exist, so getCurrentUri stays
				// valid.
				trackIndex = index;
				
				String track = item.title;
				String description = item.description;
				String dateText = "";
				
				if ((item.date != null) && (item.date.length() > 0))
				{
					Date dt = DateParser.parse(item.date);
					Date now = new Date();
					
					if (dt != null)
					{
						// A parseable date becomes a relative phrase measured against the current
						// time, with a resolution of one minute.
						dateText = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						// A date that does not parse is shown as stored.
						dateText = item.date;
					}
				}
				
				TextView tvTitle = (TextView)findViewById(R.id.title_text);
				
				if (tvTitle != null)
				{
					tvTitle.setText(track);
				}
				
				TextView tvTrack = (TextView)findViewById(R.id.track_text);
				
				if ((trackIndex != -1) && (playlist != null))
				{
					// Indexes are shown counting from one: index 0 of a five-item playlist passes
					// 1 and 5 to the x_of_y string.
					String trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					
					if (tvTrack != null)
					{
						tvTrack.setText(trackPosition);
						tvTrack.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tvTrack != null)
					{
						tvTrack.setVisibility(View.GONE);
					}
				}
				
				TextView tvDate = (TextView)findViewById(R.id.date_text);
				
				if ((dateText != null) && (dateText.length() > 0))
				{
					if (tvDate != null)
					{
						tvDate.setText(dateText);
						tvDate.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tvDate != null)
					{
						tvDate.setVisibility(View.GONE);
					}
				}
				
				TextView tvDescription = (TextView)findViewById(R.id.description_text);
				
				if (tvDescription != null)
				{
					// A null description shows the no_description text instead of leaving the
					// previous episode's text.
					tvDescription.setText(description != null ? description : getString(R.string.no_description));
				}
				
				TextView tvArtistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistHeadingLine = findViewById(R.id.artist_line);
				TextView tvArtist = (TextView)findViewById(R.id.artist_text);
				
				// The artist heading, line and text are shown or hidden together, depending on
				// whether the artist is non-empty.
				String artistText = ((item.artist != null) ? item.artist : "");
				
				if (artistText.length() > 0)
				{
					if (tvArtistHeading != null)
					{
						tvArtistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistHeadingLine != null)
					{
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					
					if (tvArtist != null)
					{
						tvArtist.setText(artistText);
						tvArtist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tvArtistHeading != null)
					{
						tvArtistHeading.setVisibility(View.GONE);
					}
					
					if (artistHeadingLine != null)
					{
						artistHeadingLine.setVisibility(View.GONE);
					}
					
					if (tvArtist != null)
					{
						tvArtist.setVisibility(View.GONE);
					}
				}
				
				refreshCacheStatus(item.uri);
				
				// The download bar stays visible only while this item is downloading; a newly
				// shown track never inherits another track's bar.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// A duration of 0 leaves the previous maximum and total time in place;
				// updateSeekBar later sets them from the service.
				if (item.duration > 0)
				{
					setTotalTime(FormatUtils.formatDuration(item.duration));
					
					if (getSeekBar() != null)
					{
						// The maximum is the duration times 1000: a duration of 90 gives a seek
						// range of 0 to 90000.
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				restoreSeekProgress(item.uri);
				
				updateGotoItemVisibility();
				updateMenuItems();
				// Runs last, so the live player state overrides the cache status text set above.
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				
				String title = "Podcast (" + ActivityHelper.getActivityName(this, categoryId) + ")";
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and the shared buttons view gets the listener
	 * matching that state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Turns on the go-to item when the service plays this playlist but the playlist's current
	 * index differs from the shown track, and rebuilds the menu only if visibility changed.
	 */
	private void updateGotoItemVisibility()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = false;
			
			if ((audioService != null) && (trackIndex != -1))
			{
				visible = ((isPlayingPlaylist()) && (!isOnCurrentTrack()));
			}
			
			if (oldVisible != visible)
			{
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility and calls supportInvalidateOptionsMenu
	 * only when one of them changed, because the progress broadcasts call this many times during a
	 * download.
	 */
	private void updateMenuItems()
	{
		boolean needRefresh = false;
		
		if ((audioCacheService != null) && (playlist != null))
		{
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means the item can be downloaded and has no local copy yet; download
			// and cancel both require it.
			boolean downloadable = ((item != null) && (item.isDownloadable()) && (!audioCacheService.isDownloaded(fromUri)));
			
			if (downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean visible = ((downloadable) && (canDownload(fromUri)));
				
				if (oldVisible != visible)
				{
					downloadItem.setVisible(visible);
					needRefresh = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Here cancel is shown only for DOWNLOADING, while onPrepareOptionsMenu and the
				// context menu also show it for QUEUED.
				boolean visible = ((downloadable) && (isDownloading(fromUri)));
				
				if (oldVisible != visible)
				{
					cancelDownloadItem.setVisible(visible);
					needRefresh = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean visible = ((item != null) && (item.isDownloadable()) && (audioCacheService.isDownloaded(getCurrentUri())));
				
				if (oldVisible != visible)
				{
					deleteItem.setVisible(visible);
					needRefresh = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					needRefresh = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					needRefresh = true;
				}
			}
			
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					needRefresh = true;
				}
			}
		}
		
		if (needRefresh)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Looks up the seek bar lazily, since onStop sets the field to null.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return (seekBar);
	}
	
	private void setCurrentTime(String time)
	{
		if (timeCurrentText == null)
		{
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrentText != null)
		{
			timeCurrentText.setText(time);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (timeTotalText == null)
		{
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalText != null)
		{
			timeTotalText.setText(time);
		}
	}
	
	/**
	 * Zeroes the bar and the time text together, so they never disagree.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Shows the service's live position when it has prepared this exact track; otherwise the
	 * stored progress for the item. It also reattaches the drag listener and sets the play or
	 * pause button.
	 */
	private void updateSeekBar()
	{
		// The lookup runs on every call, not only when the field is null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if ((seekBar != null) && (audioService != null))
		{
			/*
			** Make sure the track seek bar shows seek progress only if audio is prepared
			** and the playlist that's playing is same as this activity's playlist, and
			** that the track being played is same as the track/index this activity is
			** showing.
			*/
			boolean isSame = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
							   (audioService.currentIndex == trackIndex));
			
			if ((audioService.isPrepared()) && (isSame))
			{
				// The maximum comes from the service here, while showTrack derives it from the
				// item's duration.
				seekBar.setMax(audioService.getDuration());
				
				int position = audioService.getPosition();
				
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				
				if (duration > 0)
				{
					setTotalTime(FormatUtils.formatTime(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				
				// Starts the one-second progress loop only while playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				AudioItem item = null;
				
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				
				// Not prepared or another track: the stored progress for this item is shown.
				if ((audioCacheService != null) && (item != null))
				{
					int progress = audioCacheService.getProgress(item.uri);
					
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without the cache service, the bar returns to 0 but the time text is left
					// unchanged.
					seekBar.setProgress(0);
				}
			}
			
			// ---------------------------------------------------------------------------
			// Method: onProgressChanged
			// ---------------------------------------------------------------------------
			/**
			 * Respond to a user's SeekBar position change by telling AudioService to seek
			 * when it plays this track, and update the associated TextView to reflect the new position
			 */
			SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Programmatic setProgress calls report fromUser as false, so mirroring
					// positions from broadcasts never seeks the service back.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean isSame = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
											   (audioService.currentIndex == trackIndex));
							// A drag seeks the service only when it is on this exact track;
							// otherwise only the label and the stored progress change.
							if (isSame)
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTime(FormatUtils.formatTime(progress));
							
							if (audioCacheService != null)
							{
								// Storing the dragged position lets a later playTrack begin there
								// through getSeekPosition.
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				
				}
			};
			
			// Continue monitoring the SeekBar
			seekBar.setOnSeekBarChangeListener(seekbarListener);
			
			/*
			** Show the Pause button only if audio is currently playing and it's the
			** same track that's being controlled from this activity.
			*/
			boolean isPlaying = ((audioService.isPlaying()) && (isSame));
			
			// Uses the same match as above, so another track playing leaves the play button
			// showing.
			updatePlayPauseButtons(isPlaying);
		}
	}
	
	/**
	 * Applies the service's current state to the buttons, the seek bar, the blinking and the
	 * status line, using the same branches as the STATE_CHANGED handler.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			boolean isPlaying = audioService.isPlaying();
			
			updatePlayPauseButtons(isPlaying);
			
			AudioService.PlaybackState playbackState = audioService.getState();
			
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();
				setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
				setCacheStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlinking();
				setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startBlinking();
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if ((item != null) && (item.isDownloadable()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
				
				// Preparing ends early so the buffering message is not overwritten.
				return;
			}
		}
	}
	
	/**
	 * Compares with the playlist's own current index and does not ask the service.
	 */
	private boolean isOnCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}
	
	/**
	 * True only when the service holds this playlist and its current index is the shown track.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentIndex == trackIndex));
	}
	
	/**
	 * True when the service holds this playlist, whichever of its tracks is current.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			if (timeCurrentText != null)
			{
				// The timer starts only after the time text has been looked up, and the text is
				// made visible at that moment.
				blinker.start();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * True for QUEUED and DOWNLOADING; false when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (audioCacheService == null)
		{
			return (false);
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		
		return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
	}
	
	private boolean isDownloading(String fromUri)
	{
		if (audioCacheService == null)
		{
			return (false);
		}
		
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * NONE stands in for any status while the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fromUri)
	{
		if (audioCacheService != null)
		{
			return (audioCacheService.getStatus(fromUri));
		}
		
		return (CacheItem.CacheStatus.NONE);
	}
	
	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}
	
	/**
	 * Empty and null names never match, even when no track is shown and getCurrentUri returns an
	 * empty string.
	 */
	private boolean isCurrentFile(String filename)
	{
		return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri())));
	}
	
	/**
	 * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
	 * no item at that index.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
			{
				return (item.uri);
			}
		}
		
		return ("");
	}
	
	/**
	 * Pausing applies only to this exact track; the cache entry is marked PAUSED before the PAUSE
	 * intent reaches the service.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null))
		{
			boolean isSame = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
							  (audioService.currentIndex == trackIndex));
			
			if (isSame)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
				}
				
				Intent intent = new Intent("com.norneNix.almunchedhamoodalkhder.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
}
