package com.ralreria.Michael;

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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar buttons and as row and context-menu listener of the
 * PlaylistAdapter it creates in refreshPlaylistView, so row events come back through
 * onTrackSelected and onCreateItemContextMenu.
 */
public class Audio361857 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
	private static boolean needExpand = true;

	/**
	 * Static, so every instance shares it; here it is consulted only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Obtained in onCreate; every receiver below is registered and unregistered through it, so
	 * they only see broadcasts sent through this process's local manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when it is null, and onStop unregisters and nulls it, so repeated onStart calls never
	 * register one twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Views are looked up lazily by the setters and by updatePlayPauseButtons; onStop nulls
	 * trackTitleView and seekBar so they are found again after the screen returns.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate resolves the app name resource through ResourceHelper; both share
	 * actions use it for their fallback text.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	/**
	 * Row taps land here. Negative positions are ignored, and anything else goes through
	 * playTrack, which also moves the playlist's current index.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Set on each connection and cleared only in onDestroy; many paths test it for null rather
	 * than testing serviceBound.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding turns true when a bind is requested and returns to false only in onStop once
	 * bound; serviceBound is true from onServiceConnected until onStop or a disconnect.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * On each connection the handler refreshes the bar and restarts blinking if the service is
	 * paused on this playlist. It then reconciles the two playlists, serves any pending auto-play
	 * and repaints the mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// refreshPlaybackUi runs before the reconciliation below, so it compares the screen's
			// playlist with whatever the service held at bind time.
			refreshPlaybackUi();
			if ((audioService != null) && (isPlayingCurrentPlaylist())
					&& (audioService.getState() == AudioService.PlayerState.Paused) && (timeBlinker != null)) {
				timeBlinker.start();
			}
			// When the service holds the same non-empty playlist, the screen adopts the service's
			// object, so both share one current index and order. When the service holds none or an
			// empty one, the screen's playlist is handed over. A different non-empty playlist in
			// the service is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.getTrackCount() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// The error counter reset and setContinuePlayback(false) accompany each
						// hand-over in this class: here, in playTrack and in the context menu
						// actions.
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						// The adapter is pointed at the adopted object so the highlighted row
						// follows the service.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setContinuePlayback(false);
				}
				// A pending auto-play request runs once. An explicit track index takes precedence
				// over playing the first track, and both are cleared afterwards. Neither interrupts
				// running playback.
				boolean idle = (audioService.isStopped())
						|| ((audioService.isPaused()) && (!playlist.isSamePlaylist(servicePlaylist)));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (idle) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			// getShuffleMode and getRepeatMode can fall back to the service's values, which are
			// only reachable from this point on.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag drops; audioService keeps its old reference, and playTrack rebinds
			// when it finds serviceBound false.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound = false;

	/**
	 * On connection the cache service is told its working file and asked to merge this screen's
	 * own cache file. syncCache then hands the service to the adapter and starts reconciliation.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AudioBinder binder = (AudioBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMerge("Audio361857_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	private Playlist playlist;
	private CacheRequest cacheRequest;

	/**
	 * -1 means nothing is pending. These two carry the chosen action (1 ringtone, 2 notification,
	 * 3 alarm) and the row across the settings screen, the rationale dialog and the permission
	 * prompt, and every outcome resets them.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Stores the request first because the asynchronous outcomes (the dialog buttons,
	 * onRequestPermissionsResult and onActivityResult) read the pending fields rather than the
	 * arguments. With the permission already held it acts at once: for example requestCode 2 and
	 * row 5 call setRingtone(5, TYPE_NOTIFICATION) and then clear both fields.
	 */
	private void checkStoragePermission(int requestCode, int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		// This branch runs only while the write permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Any other button, and cancelling the dialog, drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								// The permission request reuses the action code, so
								// onRequestPermissionsResult can pick the sound type from
								// requestCode alone.
								ActivityCompat.requestPermissions(Audio361857.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
						}
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				// Returning keeps the pending values alive until the dialog reports its outcome.
				return;
			}
			// Without a rationale to show, the system prompt is raised directly and
			// onRequestPermissionsResult finishes the job.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Codes other than 1, 2 and 3 do nothing except clear the pending fields.
		switch (requestCode) {
			case 1:
				setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The group id of each entry encodes the action, and the item id carries the row position,
	 * which onContextItemSelected reads back as selectedIndex. Rows outside the playlist get no
	 * entries at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, final int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getTrack(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Group 6 opens the track info dialog; a null item gets only the generic header
				// and no info entry.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The show flags are checked again when an entry is chosen. The ringtone entry also
			// needs isNonTelephony(), the same condition setRingtone applies to TYPE_RINGTONE.
			if ((showRingtoneOption) && (isNonTelephony())) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Downloads are offered by the track's cache status, playback by whether the row is
			// the track the service is on.
			if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
				// Without a bound cache service the default CacheItem decides the entries, so a
				// download can still be requested through a service intent.
				CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.getDefault();
				// Exactly one choice applies. A pinned download offers delete (19), and a queued
				// or running one offers cancel (13). Anything else offers download-and-play (11)
				// and download (12).
				if (cacheItem.pinned) {
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if ((cacheItem.status == CacheItem.CacheStatus.QUEUED) || (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
			// A paused service offers play (14) and a running one offers pause (16); stop (17) and
			// restart (18) are added in both cases.
			if ((audioService != null) && (!audioService.isStopped()) && (playlist.isSamePlaylist(audioService.getPlaylist()))
					&& (playlist.isCurrentIndex(position))) {
				if (audioService.isPaused()) {
					contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
				} else {
					contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
				contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
			} else {
				contextMenu.add(15, position, 0, R.string.audio_context_menu_play_now);
			}
		}
	}

	/**
	 * Hands the rows the cache service and brings the cache records of the tracks up to date.
	 */
	private void syncCache() {
		// The adapter gets the cache service through its cacheRequest field, so rows can show
		// download states.
		if ((recycler != null) && (recycler.getAdapter() != null)) {
			((PlaylistAdapter) recycler.getAdapter()).cacheRequest = cacheService;
		}
		// Only one reconciliation runs at a time. The previous task is cancelled: its loop stops
		// at the next isCancelled check, and AsyncTask calls onCancelled instead of onPostExecute
		// for it.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The activity must be set before execute because doInBackground reads every field through
		// it.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Reacts to playback broadcasts only while the service holds the same playlist as this screen;
	 * broadcasts about another playlist are dropped right away.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// A state change also changes which row is PLAYING, STREAMING or PAUSED in the cache
			// records, so reconciliation reruns first.
			if ("com.ralreria.Michael.broadcast.STATE_CHANGED".equals(action)) {
				syncCache();
				String stateName = intent.getStringExtra("com.ralreria.Michael.extra.STATE");
				intent.getIntExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlayerState constant; a missing or
				// unknown name throws.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Playing refreshes the bar, which restarts the once-a-second polling, and
					// stops the blinking with the label left visible.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					}
					// Paused shows the play button and makes the current time label blink.
					case Paused: {
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					}
					// onStop may have nulled seekBar, so it is looked up again. The title is
					// blanked only when it shows something other than the no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
					}
					break;
					// Preparing shows the pause button early and resets the position and time for
					// the new track.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
				}
				// The list is redrawn after every state change so the row markers follow.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position arrives in the same units as the seek bar's max, which
			// refreshPlaybackUi takes from the service's duration.
			if ("com.ralreria.Michael.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ralreria.Michael.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ralreria.Michael.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ralreria.Michael.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlayerState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.ralreria.Michael.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ralreria.Michael.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast's message replaces the title when one is given.
				String errorMessage = intent.getStringExtra("com.ralreria.Michael.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the STATUS_CHANGE, LOADED and DELETED cache broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			// A loaded cache file is checked against the files. Each cache broadcast it is
			// registered for changes what the rows show.
			if ("com.ralreria.Michael.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				syncCache();
			}
			if ((recycler != null) && (recycler.getAdapter() != null)) {
				recycler.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every track of the screen's playlist off the main
	 * thread. It returns a Boolean that tells whether any record changed, and onPostExecute
	 * redraws the list only then. With an audio service it also marks the service's current track
	 * and clears stale play markers; without one it only checks pinned and downloaded files.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio361857 activity;

		CacheSyncTask() {
		}

		/**
		 * Nothing happens without both a playlist and a bound cache service, and the result is
		 * then false.
		 */
		protected final Object doInBackground(Object[] params) {
			boolean hasChanges = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both preferences are read once per run, so a change applies from the next run.
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and isCurrent stays false, so no play marker is set on this list.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getTrackCount();
					// cancel(true) from syncCache or onStop ends the loop at the next track.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getTrack(i);
						if (item != null) {
							String location = item.uri;
							boolean isItemCurrent = item.matches(currentItem);
							// Only tracks the cache knows (hasFile) go through the pinned and
							// downloaded rules.
							if (activity.cacheService.hasFile(location)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(location);
								// A pinned record is unpinned when its file is gone or caching is
								// disabled. A DOWNLOADED record is pinned when its file exists and
								// caching is enabled, and is reset to NONE otherwise. Example: a
								// DOWNLOADED track whose file is present gets pinned and
								// hasChanges turns true; on the next run it is pinned with the
								// file present, so nothing changes.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(location))) {
										activity.cacheService.setPinned(location, false);
										hasChanges = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(location)) {
										activity.cacheService.setPinned(location, true);
									} else {
										activity.cacheService.setStatus(location, CacheItem.CacheStatus.NONE);
									}
									hasChanges = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With auto-download on, queued tracks that are downloadable and
								// not live start downloading; this alone does not set hasChanges.
								if ((autoDownload) && (status == CacheItem.CacheStatus.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										activity.cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING)
										|| (status == CacheItem.CacheStatus.STREAMING)) {
									// A PLAYING or STREAMING marker on a track the service is not
									// on is reset to STOPPED.
									if ((!isCurrent) || (!isItemCurrent)) {
										activity.cacheService.setStatus(location, CacheItem.CacheStatus.STOPPED);
										hasChanges = true;
									}
								}
							}
							// Runs for the service's current track whether or not the cache knows
							// it. A playing service sets STREAMING or PLAYING according to
							// isStreaming, a paused one sets PAUSED, and a stopped service sets
							// nothing.
							if ((isCurrent) && (isItemCurrent)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(location, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.cacheService.setStatus(location, CacheItem.CacheStatus.PLAYING);
									}
									hasChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(location, CacheItem.CacheStatus.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the pinned and downloaded rules run, and play
					// markers stay as they are.
					int playlistCount = activity.playlist.getTrackCount();
					int playlistIndex = 0;
					while ((playlistIndex < playlistCount) && (!isCancelled())) {
						AudioItem item = activity.playlist.getTrack(playlistIndex);
						if (item != null) {
							String existingLocation = item.uri;
							if (activity.cacheService.hasFile(existingLocation)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(existingLocation);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(existingLocation))) {
										activity.cacheService.setPinned(existingLocation, false);
										hasChanges = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(existingLocation)) {
										activity.cacheService.setPinned(existingLocation, true);
									} else {
										activity.cacheService.setStatus(existingLocation, CacheItem.CacheStatus.NONE);
									}
									hasChanges = true;
								}
							}
						}
						playlistIndex++;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return hasChanges;
		}

		/**
		 * Changes written to the cache service before cancellation stay; only the redraw is
		 * skipped.
		 */
		protected final void onCancelled() {
		}

		/**
		 * result is the Boolean returned by doInBackground.
		 */
		protected final void onPostExecute(Object result) {
			boolean hasChanges = ((Boolean) result).booleanValue();
			if ((isCancelled()) || (!hasChanges)) {
				return;
			}
			if (activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * At most one task is referenced: syncCache replaces it, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Both buttons go to the same listener, which must tell them apart by its which argument. Back
	 * or outside-touch cancellation goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Holds the last text given to setTrackTitle, even while the title view is missing. It is
	 * saved across recreation and compared against the no-track string to decide whether to
	 * replace or blank the title.
	 */
	private String statusText;

	/**
	 * These are the info dialog's fields. showTrackInfo writes them, and onPrepareDialog shows
	 * each non-empty one. onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private View trackInfoView;

	/**
	 * The track whose info is being fetched; it is non-null while a lookup is pending. It is saved
	 * as a Parcelable, and a restored value makes onCreate request its playlist load with a max
	 * age of 0.
	 */
	AudioItem pendingItem;

	/**
	 * The scroll offset of the info text. onSaveInstanceState reads it from the live dialog, and
	 * onPrepareDialog applies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy; showTrackInfo and
	 * clearTrackInfoState drop it once an answer arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * Holds the URL of the last live stream whose lookup returned nothing. hasNewMetadata is false
	 * for it, so the next info request for that stream shows empty metadata without a lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is open; both of its close paths clear it, and a restored true
	 * value makes onCreate load with a max age of 0.
	 */
	boolean showingTrackInfo;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The playlist object travels through Audio361857_PlaylistManager's static setter, so it must
	 * be set before startService; the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ralreria.Michael.Audio361857.PlaylistManager.action.SAVE",
				null, this, Audio361857_PlaylistManager.class);

		saveIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", "Audio361857_playlist.json");

		Audio361857_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then reruns
	 * reconciliation, restores the scroll position written by savePlaylistState and serves a
	 * pending auto-play. Without a recycler nothing happens.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio361857));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs a service. When none is bound yet, the request survives and
		// onServiceConnected serves it. Example: a launch with AutoPlayTrack 3 and a stopped
		// service plays track 3 here and sets autoPlayTrack back to -1.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same))) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Records whether the tracks need the playlist manager to expand them, as
	 * Playlist.isExpandable decides from the resource arrays. It selects the loading path in
	 * onCreate and governs saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Writes the first fully visible row, the playlist's player state and its current index into
	 * this activity's own preferences. It is called from onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
			// that is saved as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so listIndex is stored before a following
					// refreshPlaylistView reads it.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the lower-cased activity type followed by "_event", which gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ids for the managed dialogs. onCreateDialog builds each once, onPrepareDialog fills it on
	 * every showDialog, and removeDialog discards it so the next show builds a new one.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The visibility the next blink applies; it flips on each tick, so the label alternates.
	 */
	private boolean timeBlinkVisible = false;

	// Toggles the current time label on and off while playback is paused
	private ToggleBlinker timeBlinker = new ToggleBlinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = (!timeBlinkVisible);
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reposts itself through the seek bar only
	 * if isPlaying, so the loop ends on its own after a pause or stop. refreshPlaybackUi starts
	 * it, and a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio361857_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from a resource array.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent is reachable only when the shared helper enables "material" for this activity.
	 */
	protected boolean isParentReachable() {
		return activityHelper.isEnabled(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
	 * the access now holds and a request is pending, the flow continues to the storage check;
	 * otherwise the pending request is dropped. The superclass receives every result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the screen's playlist to the service and asks it to start at the playlist's
	 * current index, or 0 without a playlist. Pause and stop are forwarded as service intents when
	 * a service is known.
	 */
	public void onClick(View viewClicked) {
		if (viewClicked == null) {
			return;
		}
		int id = viewClicked.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				// The intent uses the action string the service reports and the service's own
				// class, so startService delivers the command to the bound instance.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu, and the group id is the
	 * action. Most groups return true at once. Group 11, after starting a download, and groups 14
	 * and 15 break out of the switch to the lines after it and return true. Unknown groups go to
	 * the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final int selectedIndex = item.getItemId();
		if (selectedIndex != -1) {
			int contextGroup = item.getGroupId();
			// Info remembers the item and shows the progress dialog; onPrepareDialog starts the
			// lookup.
			if (contextGroup == 6) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getTrack(selectedIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			switch (contextGroup) {
				// Ringtone, notification and alarm share one path. Without write-settings access
				// the settings screen comes first, then the storage permission check, and then
				// setRingtone with the matching type.
				case 1: {
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							checkStoragePermission(1, selectedIndex);
						} else {
							requestWriteSettingsPermission(1, selectedIndex);
						}
					}
					return true;
				}
				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							checkStoragePermission(2, selectedIndex);
						} else {
							requestWriteSettingsPermission(2, selectedIndex);
						}
					}
					return true;
				}
				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							checkStoragePermission(3, selectedIndex);
						} else {
							requestWriteSettingsPermission(3, selectedIndex);
						}
					}
					return true;
				}
				// Share sends the row's text, built by buildNowPlayingText, to any app that
				// accepts text/plain.
				case 4: {
					if (showShareOption) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getTrack(selectedIndex);
							if (selectedItem != null) {
								String description = buildNowPlayingText(selectedItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											ResourceHelper.getAppName(this, appNameResId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					return true;
				}
				// Download and play builds a PLAY intent for AudioService with the row, the
				// playlist id, the manager's action prefix, the title and a PendingIntent that
				// reloads the saved playlist. That intent is wrapped in a PendingIntent handed to
				// the cache service with the download. Each PendingIntent gets a fresh request
				// code from IdGenerator, so it does not match an earlier one whose intent compares
				// equal.
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getTrack(selectedIndex);
						if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.ralreria.Michael.audio.action.PLAY",
									null, this, AudioService.class);

							playIntent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX", selectedIndex);
							playIntent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_MANAGER_PREFIX",
									Audio361857_PlaylistManager.getActionPrefix());

							if ((title != null) && (!title.isEmpty())) {
								playIntent.putExtra("com.ralreria.Michael.extra.TITLE", title);
							}
							Intent loadIntent = Audio361857_PlaylistManager.buildLoadIntent(this, "Audio361857_playlist.json");
							playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service takes the request directly; otherwise the
								// same request travels as a DOWNLOAD intent with AUTOPLAY set.
								if (cacheService != null) {
									cacheService.downloadFile(selectedItem.uri, false, true, playPendingIntent);
									break;
								}
								Intent cacheIntent = new Intent("com.ralreria.Michael.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
								break;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				}
				// Download only uses the same two routes without the play request.
				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getTrack(selectedIndex);
						if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.ralreria.Michael.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY", false);

							startService(cacheIntent);
							return true;
						}
					}
					return true;
				}
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem selectedItem = playlist.getTrack(selectedIndex);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
					return true;
				}
				// Play and play now both start playback at the chosen row through playTrack.
				case 14:
				case 15: {
					playTrack(selectedIndex);
					break;
				}
				// Pause and stop act only when the row is the service's current track of this
				// playlist.
				case 16: {
					if ((audioService != null) && (playlist != null)) {
						boolean valid = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedIndex));
						if (valid) {
							audioService.errorCount = 0;
							audioService.setContinuePlayback(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					return true;
				}
				case 17: {
					if ((audioService != null) && (playlist != null)) {
						boolean valid = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedIndex));
						if (valid) {
							audioService.errorCount = 0;
							audioService.setContinuePlayback(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					return true;
				}
				// Restart seeks to 0 when the row is the service's current track. For any row it
				// resets the cached progress to 0 when a cache service is bound. The list redraws
				// only if something was reset.
				case 18: {
					if ((audioService == null) || (playlist == null)) {
						return true;
					}
					boolean playingSelected = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedIndex));
					boolean positionReset = false;
					if (playingSelected) {
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(selectedIndex), 0);
						}
						positionReset = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(selectedIndex), 0);
							positionReset = true;
						}
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
					return true;
				}
				// Delete download calls the cache service directly, or sends a DELETE intent when
				// it is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getTrack(selectedIndex);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(selectedItem.uri);
								return true;
							}
							Intent cacheIntent = new Intent("com.ralreria.Michael.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", selectedItem.uri);

							startService(cacheIntent);
							return true;
						}
					}
					return true;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the control bar is inflated from its stub before the buttons are looked up.
	 * The playlist then comes from one of three routes. The screen waits for a manager that is
	 * already loading or expanding, asks the manager to load a saved expanded playlist, or builds
	 * the playlist at once from the resource arrays.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio361857_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			// When inflation yields no view, the stub is hidden.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain the recycler, which is used here and in playTrack and
		// refreshPlaybackUi without a null check.
		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = ResourceHelper.getAppNameId(this);
		}
		boolean fetchTrackInfo;
		// When restoring, a saved pendingItem or an open info dialog sets fetchTrackInfo, which
		// later selects a load max age of 0.
		if (savedInstanceState != null) {
			fetchTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = fetchTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				fetchTrackInfo = true;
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
			showRefreshAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			fetchTrackInfo = false;
		}
		Intent launchIntent = getIntent();
		// A recreated screen has played its launch track already.
		if ((launchIntent != null) && (savedInstanceState == null)) {
			// -1 means no auto-play. onServiceConnected or refreshPlaylistView serves the request
			// once both the playlist and the service exist.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = (false);
		// A manager that is already loading or expanding will answer by broadcast, so no new
		// request is sent.
		boolean managerActive = Audio361857_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerActive) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361857_track_types, R.array.Audio361857_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if ((!showingTrackInfo) && (!fetchTrackInfo)) {
					// 86400000 milliseconds is one day, passed as the load's maximum age; with the
					// info dialog open or pending, 0 is passed instead.
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built synchronously from the track arrays
				// with the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio361857/playlist_828751_633959_361857";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio361857_track_files,
						R.array.Audio361857_track_titles, R.array.Audio361857_track_descriptions,
						R.array.Audio361857_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start, whether the refresh item is needed is recomputed; a restored
			// screen keeps the saved value. If the manager is expanding, the spinner is requested
			// now and appears once the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio361857_track_types, R.array.Audio361857_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio361857_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * -1 takes the active color from the toolbar theme's text color. The inactive color is the
	 * theme's secondary text color relative to the active one, or the active color when there is
	 * no toolbar theme. Buttons and time labels get the active tint, and shuffle and repeat the
	 * inactive one until their update methods re-tint them. With -1 and no toolbar theme,
	 * activeColor keeps its previous value.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int themeId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				defaultColor = ThemeHelper.getTextColor(ThemeHelper.getThemeAttributes(this, themeId));
				activeColor = defaultColor;
			}
		} else {
			activeColor = defaultColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getThemeAttributes(this, themeId), activeColor);
		}
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * The info view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState read
	 * it. Closing the dialog by OK or by cancelling clears showingTrackInfo, so it is not
	 * restored.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, forgets the item and
				// removes the dialog, so its next show is built fresh. With no task running, the
				// cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dlg = progressDialog;
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	/**
	 * The share action is shown as an icon when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed
	 * (showRefreshAction) is expanded now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareOption.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshAction) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The banner is loaded again once the delayed ad load arrives.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops a pending lookup and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// The list scrolls to the track the service is on; without one the toast says so.
				if (isPlayingCurrentPlaylist() && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Refresh saves the scroll position first, so the rebuilt list returns to it, and then
			// asks the manager to expand the playlist again.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The repeat entries need a playlist; without one the item goes to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Share prefers the service's now-playing text plus the current track's URL when the
			// service is prepared. Otherwise it uses the screen's current track through
			// buildNowPlayingText. An empty result falls back to the app name.
			case R.id.share: {
				String message = "";
				if ((audioService != null) && (audioService.isPrepared())) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, text);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUrl())) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentTrack();
					message = buildNowPlayingText(currentItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Stop is forwarded only when a service is known, but the item counts as handled
			// either way.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
			}
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * The list position is saved every time the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * In the info dialog each section (artist, album, year, stream status, description) is shown
	 * only when its text is non-empty. Otherwise the section is hidden together with its heading
	 * and divider. The title falls back to a no-title string.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// an earlier scroll would find no height to move through.
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Starts the lookup. Live streams already known to return nothing skip it, and other
			// live streams use LiveStreamMetadataTask. Asset tracks are read through an asset file
			// descriptor, and other tracks by URL. A missing pendingItem closes the dialog with a
			// toast.
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						String streamUrl = pendingItem.uri;
						if (!hasNewMetadata(streamUrl)) {
							showTrackInfo(pendingItem, ShoutcastMetadata.empty());
						} else {
							this.pendingItem = pendingItem;
							final AudioItem item = pendingItem;
							// A cancelled lookup delivers nothing; the progress dialog's cancel
							// listener has removed the dialog already.
							TaskCallback callback = new TaskCallback() {
								public void onTaskComplete(ShoutcastMetadata metadata) {
									if (isFinishing()) {
										return;
									}
									if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
										lastBadHtml = item.uri;
									} else {
										lastBadHtml = null;
									}
									showTrackInfo(item, metadata);
								}
							};
							LiveStreamMetadataTask liveTask = new LiveStreamMetadataTask(callback);
							infoTask = liveTask;
							liveTask.execute(new String[]{streamUrl});
						}
					} else {
						this.pendingItem = pendingItem;
						// Tag lookups hand the file's tags to the metadata callback, a file without tags
						// to the fallback and a failed lookup to the error runnable.
						Audio361857MetadataCallback callback = new Audio361857MetadataCallback(this, pendingItem);
						Audio361857FallbackRunnable fallback = new Audio361857FallbackRunnable(this, pendingItem);
						Audio361857ErrorRunnable error = new Audio361857ErrorRunnable(this);
						if (!pendingItem.isAsset()) {
							StreamMetadataTask streamTask = new StreamMetadataTask(callback, fallback, error);
							infoTask = streamTask;
							String mediaLocation = pendingItem.uri;

							streamTask.execute(new String[]{mediaLocation});
						} else {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback, fallback, error);
							infoTask = assetTask;
							try {
								String assetFile = pendingItem.uri;
								// A restored lookup may start before the loaded list arrives.
								String playlistFolder = (playlist != null) ? playlist.folder : "Audio361857/playlist_828751_633959_361857";
								String assetPath;
								// The asset path is the folder, a slash and the track's uri, or
								// the uri alone when the folder is null or empty. For example,
								// folder "f" and uri "a.mp3" open "f/a.mp3".
								if ((playlistFolder == null) || ("".equals(playlistFolder))) {
									assetPath = assetFile;
								} else {
									assetPath = playlistFolder + "/" + assetFile;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

								assetTask.read(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								this.pendingItem = null;
								// The dialog removal is posted so it runs after the current
								// showDialog has finished.
								if (handler != null) {
									Runnable runnable = new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Audio361857.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
										}
									};
									handler.post(runnable);
								}
							}
						}
					}
				} else {
					if (handler != null) {
						Runnable runnable = new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio361857.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
							}
						};
						handler.post(runnable);
					}
				}
				break;
		}
	}

	/**
	 * Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
	 * modes are checked.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleOption != null) {
			SubMenu shuffleMenu = shuffleOption.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
		if (repeatOption != null) {
			SubMenu repeatMenu = repeatOption.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatMenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from checkStoragePermission. Only one permission was requested, so
	 * only the first result counts, and an empty result array does nothing. The row comes from
	 * pendingTrackIndex, and the pending fields are cleared for every code.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean retainingInstance;

	/**
	 * Only an expandable playlist reloads on return. An EXPANDED status triggers a fresh expansion
	 * and a SAVED status a load with a one-day max age; other statuses change nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resetAdState();
			PlaylistStatus status = Audio361857_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match the reads in onCreate. The scroll offset is taken from the live dialog only
	 * while it is open.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", showRefreshAction);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The START action is used for binding, and the connection callback does the rest once the
	 * service answers.
	 */
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while the first connection is still pending.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.ralreria.Michael.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started too, so downloads outlive the binding.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.ralreria.Michael.AudioCache.action.START",
					null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Playback broadcasts for AudioServiceReceiver; the DEFAULT category matches what the
		// filter expects of incoming intents.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.broadcast.STATE_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralreria.Michael.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Cache broadcasts for AudioCacheServiceReceiver, which redraws the list on each of them.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ralreria.Michael.AudioCache.broadcast.LOADED");
			filter.addAction("com.ralreria.Michael.AudioCache.broadcast.DELETED");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// The bar is refreshed with whatever service reference is held, and onServiceConnected
		// refreshes it again once bound.
		refreshPlaybackUi();
	}

	/**
	 * The steps run in order: the playlist is saved unless the manager is busy, and reconciliation
	 * is cancelled. Both services are unbound and every receiver unregistered. Finally the cached
	 * views are dropped and the spinner collapsed.
	 */
	protected void onStop() {
		super.onStop();
		if ((playlistExpandable)
				&& (!Audio361857_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 means no swatch. The accent color goes to applyThemeColors, where -1
	 * selects the theme's colors.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the list, and
	 * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxLoadAgeMilliSecs) {
		Intent loadIntent = new Intent("com.ralreria.Michael.Audio361857.PlaylistManager.action.LOAD", null, this, Audio361857_PlaylistManager.class);

		loadIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", "Audio361857_playlist.json");
		loadIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAgeMilliSecs);

		startService(loadIntent);
	}

	/**
	 * The manager receives, through its static setter, a playlist built without addTracks that
	 * carries the folder, the modes and the owner class. The intent adds the four track array ids
	 * and asks for a save after expanding. The spinner shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ralreria.Michael.Audio361857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio361857_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio361857/playlist_828751_633959_361857";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio361857_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361857_track_files);

		expandIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361857_track_titles);

		expandIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361857_track_descriptions);

		expandIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361857_track_types);

		expandIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", "Audio361857_playlist.json");

		expandIntent.putExtra("com.ralreria.Michael.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Formats a track for sharing. The title is followed by the non-empty artist, album and year
	 * in parentheses, joined by ", ", then by the URL when hasShareableUrl holds, and all of it
	 * goes inside the listening_to string. Example: title "Song" with artist "A" and album "B"
	 * gives "Song (A, B)", and with only album "B" it gives "Song (B)". A track without a title
	 * uses its uri with no extras.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowTitleText = "";
		String artist = null;
		String album = null;
		String year = null;
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				int artistGood;
				if ((artist != null) && (artist.length() > 0)) {
					artistGood = 1;
				} else {
					artistGood = 0;
				}
				int albumGood;
				if ((album != null) && (album.length() > 0)) {
					albumGood = 1;
				} else {
					albumGood = 0;
				}
				int yearGood;
				if ((year != null) && (year.length() > 0)) {
					yearGood = 1;
				} else {
					yearGood = 0;
				}
				if ((artistGood != 0) || (albumGood != 0) || (yearGood != 0)) {
					itemTitle = itemTitle + " (";
					if (artistGood != 0) {
						itemTitle = itemTitle + artist;
						if (albumGood != 0) {
							itemTitle = itemTitle + ", " + album;
						}
						if (yearGood != 0) {
							itemTitle = itemTitle + ", " + year;
						}
					} else if (albumGood != 0) {
						itemTitle = itemTitle + album;
						if (yearGood != 0) {
							itemTitle = itemTitle + ", " + year;
						}
					} else if (yearGood != 0) {
						itemTitle = itemTitle + year;
					}
					itemTitle = itemTitle + ")";
				}
				if (item.hasShareableUrl()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + item.uri;
				}
				nowTitleText = itemTitle;
			} else {
				String itemPath = item.uri;
				if ((itemPath != null) && (itemPath.length() > 0)) {
					nowTitleText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowTitleText);
	}

	/**
	 * statusText records the text even when the view is missing, so it can be saved and compared
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * Moves the screen's current index first, so the list highlights the row even without a
	 * service. Playback needs both an adapter item at that row and a service reference.
	 */
	private void playTrack(int selectedIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(selectedIndex);
		} else {
			item = null;
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setContinuePlayback(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX", selectedIndex);
			startService(playIntent);
			// Clearing trackTitleView makes refreshPlaybackUi take the service's now-playing text
			// as the title.
			trackTitleView = null;
			// When the connection has dropped, the play intent doubles as the bind intent, and
			// onServiceConnected refreshes the bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Without a service that holds this playlist, the bar is reset to the no-track state and the
	 * list redrawn. Otherwise the seek bar is enabled, and once the service is prepared it gets
	 * the duration as max and the current position; -1 for either shows 0:00. The title is
	 * replaced only when none is shown yet or it shows the no-track text.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();

			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			String curTimeStr;
			if (position != -1) {
				seekBar.setProgress(position);
				curTimeStr = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
				curTimeStr = "0:00";
			}
			setCurrentTime(curTimeStr);
			int duration = audioService.getDuration();
			String totalTimeStr;
			if (duration != -1) {
				totalTimeStr = TimeFormatter.format(duration);
			} else {
				totalTimeStr = "0:00";
			}
			setTotalTime(totalTimeStr);
			// Starts the once-a-second polling while the service plays.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Only user drags seek, and only while the service holds this playlist; the time label
		// follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				if ((!fromUser) || (audioService == null)) {
					return;
				}
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(position);
				}
				setCurrentTime(TimeFormatter.format(position));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The screen's playlist is shuffled first. The service's playlist is reshuffled only when
	 * hasSameOrder finds that its order differs from the screen's, or when the screen has no
	 * playlist. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it, and a null
	 * or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle;
				if (playlist != null) {
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					reshuffle = true;
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon with the inactive tint, and SHUFFLE keeps the icon with
	 * the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, the screen's playlist and the REPEAT_MODE preference, so the
	 * icons, the menus and later playlist loads agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * OFF shows the plain icon in the inactive tint. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIcon.setColorFilter(ThemeHelper.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private int activeColor = -536870913;

	private int inactiveColor = -536870913;

	/**
	 * Exactly one of play and pause is visible; pause needs both playState and a service that
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playState) {
		boolean playing = (playState) && (isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The lookup callbacks call this. It clears the pending state at once and posts the dialog
	 * work to the handler, which belongs to the thread that created the activity. Live-stream
	 * metadata puts the song title under the track title after two line breaks and lists online
	 * state, listeners, peak, maximum and bitrate; without metadata only the track title shows.
	 * Artist, album and year are cleared, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
						String lineEnding = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = (item.title + lineEnding + lineEnding + metadata.getSongTitle());
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 shows offline, and any other value shows online.
						trackInfoShoutcast = (getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineEnding + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
								+ lineEnding + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
								+ lineEnding + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
								+ lineEnding + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewMetadata(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * Example: after a stream at URL u returned nothing, lastBadHtml is u, so this returns false
	 * for u and the next request shows empty metadata directly. A null location also returns
	 * false.
	 */
	private boolean hasNewMetadata(String location) {
		return (location != null) && (!location.equals(lastBadHtml));
	}

	/**
	 * The lookup has answered: nothing is left to cancel or to save as pending.
	 */
	void clearTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * A new result is shown from its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The next showDialog builds the info dialog anew around the new fields.
	 */
	void refreshTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * True only with a bound cache service and a non-empty URL whose downloaded file exists under
	 * the cache path.
	 */
	private boolean isCachedFileAvailable(String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(cacheService.getFilePath(url)).exists();
	}

	private Handler handler = new Handler();

	// Hands the new playlist to the service, keeping the service's current track when both describe the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens, and a service without a playlist
		// simply receives the new one. When the service's playlist does not match the screen's old
		// one, a different playlist leaves the service untouched. For the same playlist the
		// service's current track is carried over. Its index is kept while it still points at the
		// service's current item; otherwise the item's position in the new list is used, then its
		// uri's. Example: a service at index -1 that plays X, with X at row 6 of the new list,
		// gives current index 6.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areEqual(servicePlaylist.getTrack(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied in either case, so savePlaylistState stores
				// it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * True when the options menu should keep the refresh item.
	 */
	private boolean needRefreshAction;

	/**
	 * Non-null only while the menu holds a refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A spinner request that waits for the menu; it is saved across recreation.
	 */
	private boolean showRefreshAction;

	/**
	 * These flags gate the context menu entries, and onContextItemSelected checks them again.
	 */
	private boolean showRingtoneOption = true;

	private boolean showNotificationOption = true;

	private boolean showAlarmOption = true;

	private boolean showShareOption = true;

	private boolean showShareAction = true;

	private int displayRotation = -1;

	/**
	 * -1 means there is no track to auto-play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A request to auto-play row 0; it is cleared once served.
	 */
	private boolean autoPlayFirst;

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshAction = false;
		} else {
			showRefreshAction = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshAction = false;
	}

	/**
	 * Stops the blinking and leaves the label visible, because the blinker may stop in its hidden
	 * phase. It needs the time view to have been found already.
	 */
	private void resetTimeBlink() {
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A named file shared by the mode getters and setters, separate from the getPreferences file
	 * that holds the list position.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.ralreria.Michael.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name must be a RepeatMode constant, since valueOf throws otherwise, and the
	 * default is OFF. The fallbacks apply only when preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getModePreferences();

		Playlist.ShuffleMode playlistMode = null;
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Stores the request, then offers to open the system screen for this package's write-settings
	 * access with request code 50, and onActivityResult continues from there. The negative button
	 * or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.ralreria.Michael"));
						startActivityForResult(settingsIntent, 50);
						return;
				}
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M this access needs no runtime grant, so the result is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNonTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True when a service reference and a playlist exist and isSamePlaylist matches them; it does
	 * not check whether audio is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Handles answers from the playlist manager. LOADED and EXPANDED install the manager's
	 * playlist with the stored modes, sync it to the service and redraw. NOT_LOADED starts an
	 * expansion, SAVED is ignored, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, since it compares the service with the old
				// list. It is true when the service holds no playlist or the same one.
				boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio361857_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again right away; for the expanded case,
					// expandPlaylist already requested SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else {
				if ("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist loadedPlaylist = Audio361857_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());
						if (isSamePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.errorCount = 0;
						}
					}
					hideRefreshAction();
				} else {
					if ("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						return;
					}
					if ("com.ralreria.Michael.Audio361857.PlaylistManager.broadcast.ERROR".equals(action)) {
						String typeName = intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.STATUS");
						if (typeName != null) {
							// valueOf needs the STATUS extra to name a PlaylistStatus constant.
							PlaylistStatus status = PlaylistStatus.valueOf(typeName);
							switch (status) {
								case ERROR_SAVING:
								case ERROR_LOADING:
									break;
								case ERROR_EXPANDING: {
									hideRefreshAction();
									return;
								}
								default:
									return;
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ralreria.Michael.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralreria.Michael.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Needs external storage in the MEDIA_MOUNTED state, a valid row and a track that is not live;
	 * TYPE_RINGTONE also needs isNonTelephony(). The item, the folder and the type go to
	 * SetRingtoneService, and each failure ends in a toast that names the sound type or the
	 * problem.
	 */
	private void setRingtone(int selectedIndex, int useType) {
		boolean mountedRW = false;
		String state = Environment.getExternalStorageState();
		// Any other storage state ends in the no-storage message.
		mountedRW = Environment.MEDIA_MOUNTED.equals(state);
		if (mountedRW) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(selectedIndex)) {
					selectedItem = playlist.getTrack(selectedIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String typeName = getSoundTypeName(useType);
						Toast.makeText(Audio361857.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					}
					if ((isNonTelephony()) || (useType != RingtoneManager.TYPE_RINGTONE)) {
						Intent ringtoneIntent = new Intent(Audio361857.this, SetRingtoneService.class);

						ringtoneIntent.putExtra("com.ralreria.Michael.SetRingtoneService.AUDIO_ITEM", selectedItem);
						ringtoneIntent.putExtra("com.ralreria.Michael.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.ralreria.Michael.SetRingtoneService.RINGTONE_TYPE", useType);

						startService(ringtoneIntent);
						return;
					}
					Toast.makeText(Audio361857.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(Audio361857.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(Audio361857.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		String description = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(useType));
		Toast.makeText(Audio361857.this, description, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws, and the
	 * callers here pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int nameResId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameResId);
	}
}
