/*
 * Shows one audio playlist as a scrolling list with a playback bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio361856_PlaylistManager, which hands the result over through a static current-playlist slot
 * and reports back by local broadcast. The playlist field, the service references and the shuffle
 * and repeat modes kept in shared preferences are shared by the menus, the receivers, the cache
 * sync task and the playback controls. onStart binds both services and registers four receivers,
 * and onStop undoes each of these, so every callback that touches a service must allow for it
 * being null. Per-track context menus lead to sharing, track info lookups, cache actions and
 * setting a track as ringtone, notification or alarm sound behind a two-step permission flow.
 */
package com.ralreria.Michael;

import android.Manifest;
import android.app.AlertDialog;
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
import android.text.format.DateUtils;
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
 * Implements the click listener for the control bar buttons plus the adapter's row-tap and row
 * context-menu callbacks, so the PlaylistAdapter created in refreshPlaylistView reports back to
 * this activity.
 */
public class Audio361856 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.PlaylistItemListener,
		PlaylistAdapter.PlaylistContextMenuListener
{
	// Constants
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each key pairs one put
	 * with one get, so renaming only one side silently loses that value across recreation.
	 */
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String LastBadHtml = "LastBad7Html";
	private static final String StatusText = "StatusText";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	/**
	 * Group ids for the row context menu: each item carries one of these as its group and the
	 * track index as its item id, and onContextItemSelected dispatches on the group. The ringtone,
	 * notification and alarm ids also serve as permission request codes in
	 * setAsAudioWithPermission and onRequestPermissionsResult.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int NOTIFICATION_MENU_GROUP_ID = 2;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACKINFO_MENU_GROUP_ID = 6;
	private static final int AUDIOCACHE_DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
	private static final int AUDIOCACHE_DOWNLOAD_MENU_GROUP_ID = 12;
	private static final int AUDIOCACHE_CANCEL_MENU_GROUP_ID = 13;
	private static final int AUDIOSERVICE_PLAY_MENU_GROUP_ID = 14;
	private static final int AUDIOSERVICE_PLAY_TRACK_MENU_GROUP_ID = 15;
	private static final int AUDIOSERVICE_PAUSE_MENU_GROUP_ID = 16;
	private static final int AUDIOSERVICE_STOP_MENU_GROUP_ID = 17;
	private static final int AUDIOSERVICE_RESTART_MENU_GROUP_ID = 18;
	private static final int AUDIOCACHE_DELETE_MENU_GROUP_ID = 19;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the group ids 1 to 3 that are used as runtime permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Sub-objects
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	// Properties
	int appNameResId = -1;
	/**
	 * Background colour of the control bar, taken from the toolbar swatch once one is reported.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * True from the cache service's onServiceConnected until its disconnect or onStop; onStart
	 * only binds the cache service again while this is false.
	 */
	private boolean cacheBound;
	/**
	 * The one running cache reconciliation; syncCache cancels it before starting another and
	 * onStop cancels it outright.
	 */
	private CacheSyncTask cacheTask;
	private CacheRequest bindingTask;

	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog, filled in
	 * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView; saved while the dialog shows,
	 * restored by a post once the description is set, and reset to 0 for every new result.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up; it is saved as a parcelable, so after recreation
	 * onCreate treats track info as being restored and the progress dialog (id 3) starts the
	 * lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata lookup came back null or empty; the same uri is
	 * not queried again and its info is shown without stream data.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle, saved across recreation and compared with the no_track
	 * string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Whether the track arrays describe a playlist that the manager must expand asynchronously;
	 * decides between loading through the manager and building in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready;
	 * onServiceConnected or refreshPlaylistView, whichever sees both first, consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a non-configuration instance is retained, that is while the activity is torn down
	 * for a configuration change, and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, null until the options menu is built or when refresh is not
	 * offered; startRefreshAction defers through startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh started before the menu existed, so onCreateOptionsMenu can expand the
	 * action view when it finally runs.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists only.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; both ways of closing the dialog
	 * clear it so it is not reopened after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Menu group and track index remembered across the permission dialogs and the settings screen;
	 * -1 means nothing is pending, and every path that ends the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The playlist shown; it can be swapped for the service's own instance in onServiceConnected,
	 * so both then edit one object, or for the manager's instance when a load or expansion
	 * finishes.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set in onServiceConnected; serviceBinding covers the time between a
	 * bindService call and that callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean progressVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; lookup callbacks
	 * use it to touch dialogs from the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate, -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once, by whichever of onServiceConnected and refreshPlaylistView first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;

	// Service Connections
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// On connect the controls are refreshed first, then the two playlists are reconciled, then
		// any pending auto-play runs against the reconciled list.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; get() may yield null, which is why
			// every following use is guarded.
			audioService = (AudioService)((AudioBinder)service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackControls();

			// A service already paused on this playlist makes the elapsed time blink, matching
			// what the Paused broadcast would have done.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks adopts this screen's list. A service on the same
				// playlist wins instead: this screen takes the service's instance and the adapter
				// is pointed at it, so the current track shown matches the service. A service on a
				// different non-empty playlist is left as it is.
				if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setContinuePlayback(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setContinuePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track wins over a pending play of track 0. Both flags are cleared so
				// they fire only once. Neither interrupts running playback.
				boolean idle = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));

				// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
				// starts; if the service is paused on another playlist it also starts; if it is
				// playing, nothing starts, but the index is still cleared.
				if (autoPlayTrack >= 0)
				{
					if (idle)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (idle)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The icons are drawn from the stored modes, since getShuffleMode and getRepeatMode
			// read preferences before the playlist or service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same binder pattern as the audio service: the service is taken from the binder's
			// reference.
			audioCacheService = (AudioCacheService)((AudioBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMerge("Audio361856_cache.dat");
			// Once the cache service is known, syncCache hands it to the rows and reconciles the
			// cached state of every track.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			bindingTask = null;
		}
	};

	/**
	 * Each run flips the elapsed time label between visible and invisible, with progressVisible
	 * holding the state to show next; the blinker is started on pause and halted by stopBlinking,
	 * which also forces the label visible.
	 */
	private ToggleBlinker blinker = new ToggleBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				int visibility = progressVisible ? View.VISIBLE : View.INVISIBLE;

				currentTimeView.setVisibility(visibility);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Reads the position, moves the bar and label, and reposts itself every 1000 ms while the
	 * service plays; the loop ends once playback stops, the service is gone, or onStop clears
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int progress = audioService.getCurrentPosition();

				// A position of -1 means none is known; the label then shows 0:00 instead of a
				// formatted time.
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Event Handlers
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio361856_activity_title);

		// find the music control bar
		ViewStub controlBar = findViewById(R.id.music_controls);

		if (controlBar != null)
		{
			// The stub is replaced by the music_controls layout; an inflated id of NO_ID keeps the
			// root's own id from that layout, which onToolbarSwatchReady later looks up as a
			// LinearLayout.
			controlBar.setLayoutResource(R.layout.music_controls);
			controlBar.setInflatedId(View.NO_ID);

			View control = controlBar.inflate();

			if (control == null)
			{
				controlBar.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The recycler is used without null checks in several methods, so the layout set by
		// setContentView must define R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name resource is resolved once and reused for the fallback share text.
		if (this.appNameResId == -1)
		{
			this.appNameResId = ResourceHelper.getAppNameId(this);
		}

		// true when track info was being shown or fetched before the restart
		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LastBadHtml);
			// A saved pendingItem means a lookup was still running, so onCreate treats track info
			// as being restored even if the dialog itself was not showing.
			pendingItem = savedInstanceState.getParcelable(GettingTrackInfo);

			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

			statusText = savedInstanceState.getString(StatusText);

			// The saved title is shown at once, before the service connects and refreshes it.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		// A recreated screen has played its launch track already.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayPending always starts a new creation as false.
		autoPlayPending = false;

		// A manager that is neither loading nor expanding has no playlist on the way.
		// Expandable playlists are loaded asynchronously and arrive through
		// PlaylistManagerReceiver.
		if (!Audio361856_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track types and track files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361856_track_types, R.array.Audio361856_track_files);

			if (playlistExpandable)
			{
				// Only an expandable playlist offers the refresh action in the options menu.
				needRefreshAction = true;
				// While track info is being restored, 0 is passed instead of one day.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A plain playlist is built synchronously from the files, titles, descriptions and
				// types arrays, with the stored shuffle and repeat modes and this class as owner,
				// then shown through refreshPlaylistView, which also runs any auto-play if the
				// service is already bound.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio361856/playlist_828751_633959_361856";

				Playlist.PlaylistExpander expansion = expander.addTracks(this,
					R.array.Audio361856_track_files,
					R.array.Audio361856_track_titles,
					R.array.Audio361856_track_descriptions,
					R.array.Audio361856_track_types);
				expansion.source = Playlist.PlaylistSource.AUTOMATIC;
				expansion.shuffleMode = getShuffleMode();
				expansion.repeatMode = getRepeatMode();
				expansion.ownerClassName = getClass().getName();
				playlist = expansion.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start with the manager busy, expandability is computed here; after
			// recreation it was restored from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio361856_track_types, R.array.Audio361856_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio361856_PlaylistManager.isLoadingOrExpanding(this))
			{
				// Starts the refresh spinner now, or marks it to start once the options menu is
				// built.
				startRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));

		final WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = window.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 means no swatch accent, so the toolbar theme's text colour is used for the controls.
		applyToolbarColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change before delegating; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is only stored while a lookup runs; on restore its absence means no
		// lookup restarts.
		if (pendingItem != null)
		{
			outState.putParcelable(GettingTrackInfo, pendingItem);
		}

		outState.putString(LastBadHtml, lastBadHtml);
		outState.putBoolean(ShowingTrackInfo, showingTrackInfo);

		// The scroll offset is only written while the info dialog shows and its view exists;
		// otherwise onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}

		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);
		outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
		outState.putBoolean(NeedRefreshAction, needRefreshAction);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(StatusText, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the action bar with its icon, or removed when sharing is disabled.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; a refresh requested before the menu existed
		// expands its action view now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio item matching the stored shuffle mode: SEQUENTIAL checks
		// shuffle_mode_off, any other mode shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				// Example: a stored mode of ALL_TRACKS checks repeat_mode_all; OFF and any other
				// value keep repeat_mode_off.
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateItemContextMenu; -1 marks an item not
		// built there and goes to the parent.
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		// A case that breaks still ends in return true at the bottom, so a disabled group or an
		// unusable track consumes the selection; only the default case reaches the parent.
		switch (groupId)
		{
			case SHARE_MENU_GROUP_ID:
			{
				if (!this.shareMenuEnabled)
				{
					break;
				}

				String message = null;
				Intent shareIntent = null;

				// Shares the chosen row's text, not the playing track's, built by
				// buildNowPlayingText.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(index);
					if (audioItem != null)
					{
						message = buildNowPlayingText(audioItem);

						if (message.length() == 0)
						{
							message = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);

					return true;
				}

				break;
			}

			case RINGTONE_MENU_GROUP_ID:
			{
				if (!this.ringtoneMenuEnabled)
				{
					break;
				}

				// On API 23 and later the system write-settings grant must come first; the group
				// id is passed along as the request code so the later result knows which sound
				// type to set.
				if (canWriteSettings())
				{
					setAsAudioWithPermission(RINGTONE_MENU_GROUP_ID, index);
				}
				else
				{
					requestWriteSettings(RINGTONE_MENU_GROUP_ID, index);
				}

				return true;
			}

			case NOTIFICATION_MENU_GROUP_ID:
			{
				if (!notificationMenuEnabled)
				{
					break;
				}

				if (canWriteSettings())
				{
					setAsAudioWithPermission(NOTIFICATION_MENU_GROUP_ID, index);
				}
				else
				{
					requestWriteSettings(NOTIFICATION_MENU_GROUP_ID, index);
				}

				return true;
			}

			case ALARM_MENU_GROUP_ID:
			{
				if (!alarmMenuEnabled)
				{
					break;
				}

				if (canWriteSettings())
				{
					setAsAudioWithPermission(ALARM_MENU_GROUP_ID, index);
				}
				else
				{
					requestWriteSettings(ALARM_MENU_GROUP_ID, index);
				}

				return true;
			}

			// Both play entries start the row's track through playTrack, which also hands this
			// playlist to the service.
			case AUDIOSERVICE_PLAY_MENU_GROUP_ID:
			case AUDIOSERVICE_PLAY_TRACK_MENU_GROUP_ID:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}

			// Queues a download whose completion can start playback: a PLAY intent for
			// AudioService, carrying the track, playlist id, manager prefix and a pending intent
			// that reloads the saved playlist, is wrapped as a PendingIntent and given to the
			// cache service.
			case AUDIOCACHE_DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getTrack(index);

					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					{
						break;
					}

					// PendingIntents that differ only in extras match each other, and with flags 0
					// an existing match is returned with its old extras; fresh request codes from
					// IdGenerator keep each one distinct.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;
					final Intent playIntent = new Intent("com.ralreria.Michael.audio.action.PLAY", null,
						this, AudioService.class);
					playIntent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_MANAGER_PREFIX",
						Audio361856_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.ralreria.Michael.extra.TITLE", title);
					}

					// The load intent reads the saved playlist, so this list is saved first.
					savePlaylist();
					Intent loadIntent = Audio361856_PlaylistManager.buildLoadIntent(this, "Audio361856_playlist.json");
					playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent queueIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (queueIntent != null)
					{
						// A bound cache service takes the request directly; otherwise the cache
						// service is started with a DOWNLOAD intent carrying the uri, the autoplay
						// flag and the wrapped play intent.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, true, queueIntent);
						}
						else
						{
							Intent startIntent = new Intent("com.ralreria.Michael.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY", true);
							startIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY_INTENT", queueIntent);
							startService(startIntent);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					getEventName();
					getActivityTitleForAnalytics();

					return true;
				}

				break;
			}

			case AUDIOSERVICE_PAUSE_MENU_GROUP_ID:
			{
				// Pause only acts when the row is the current track of the playlist the service
				// holds; for any other row nothing is sent.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);

					if (isCurrentTrack)
					{
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);

						return true;
					}
				}

				break;
			}

			case AUDIOSERVICE_STOP_MENU_GROUP_ID:
			{
				// Stop follows the same current-track rule as pause.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);

					if (isCurrentTrack)
					{
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);

						return true;
					}
				}

				break;
			}

			case AUDIOSERVICE_RESTART_MENU_GROUP_ID:
			{
				// Restart on the current track seeks to 0 and zeroes its saved cache progress; on
				// another row only the cache progress is zeroed, and only with a bound cache
				// service. The rows are redrawn when either happened.
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
					boolean dirty = false;

					if (isCurrentTrack)
					{
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						}

						dirty = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						dirty = true;
					}

					if (dirty)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			case AUDIOCACHE_DOWNLOAD_MENU_GROUP_ID:
			{
				// Live streams and tracks that are not downloadable get no download; a bound cache
				// service takes it directly, otherwise the service is started with autoplay false.
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getTrack(index);

					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					{
						break;
					}

					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri);
					}
					else
					{
						Intent startIntent = new Intent("com.ralreria.Michael.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", audioItem.uri);
						startIntent.putExtra("com.ralreria.Michael.extra.AUTOPLAY", false);
						startService(startIntent);
					}

					return true;
				}

				break;
			}

			case AUDIOCACHE_CANCEL_MENU_GROUP_ID:
			{
				// Cancelling needs a bound cache service; unlike download and delete there is no
				// started-service path.
				if (playlist == null || audioCacheService == null)
				{
					break;
				}

				final AudioItem audioItem = playlist.getTrack(index);

				if (audioItem == null)
				{
					break;
				}

				audioCacheService.cancelDownload(audioItem.uri);

				return true;
			}

			case AUDIOCACHE_DELETE_MENU_GROUP_ID:
			{
				// Delete goes to the bound cache service or, without one, starts it with a DELETE
				// intent for the uri.
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getTrack(index);

					if (audioItem == null)
					{
						break;
					}

					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(audioItem.uri);
					}
					else
					{
						Intent deleteIntent = new Intent("com.ralreria.Michael.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ralreria.Michael.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}

					return true;
				}

				break;
			}

			case TRACKINFO_MENU_GROUP_ID:
			{
				// Setting pendingItem before showDialog(3) is what makes onPrepareDialog(3) start
				// the lookup for this track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						pendingItem = audioItem;

						showDialog(3);
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// handled decides whether the parent also sees the item; the shuffle cases leave it false,
		// and the repeat cases leave it false when there is no playlist.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// The list scrolls to the track the service is on; without one the toast says so.
				if (isPlayingThisPlaylist() && (playlist.getCurrentIndex() != -1))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is stored before re-expanding, so refreshPlaylistView can
				// return to it when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as an intent to the service class rather than called on the
					// bound object.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				String message = "";

				// A prepared service's now-playing text wins, unless it equals the no_track
				// placeholder, and its current item's uri is appended when shareable. Example:
				// text Song A with a shareable item gives the listening_to sentence for Song A, a
				// space and the uri.
				if (audioService != null && audioService.isPrepared())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem streamItem = audioService.getCurrentItem();

					if (streamItem != null && streamItem.hasShareableUrl())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += streamItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a prepared service, the current row of this list is described; with
					// neither, the app name fills the listening_to sentence.
					message = buildNowPlayingText(playlist.getCurrentTrack());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll row and the playlist's player state and current index to this
		// activity's preferences.
		savePlaylistPosition();

		configChanging = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding covers the gap between bindService and onServiceConnected, so a quick
		// stop/start does not bind twice. onStop unbinds and clears both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent("com.ralreria.Michael.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started too, so downloads outlive the binding.
		if (!cacheBound)
		{
			// A cache service already bound is neither started nor bound again.
			Intent cacheIntent = new Intent("com.ralreria.Michael.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager, so only broadcasts sent
		// inside this process arrive; each is created only while null, and onStop unregisters and
		// clears it.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Michael.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralreria.Michael.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralreria.Michael.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralreria.Michael.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralreria.Michael.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralreria.Michael.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Michael.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ralreria.Michael.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ralreria.Michael.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// If the service stayed bound across the stop, the controls show its state at once rather
		// than waiting for a broadcast.
		refreshPlaybackControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written out before the screen goes to the background, unless
		// its manager is saving or expanding it.
		if (playlistExpandable && !Audio361856_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling the sync stops its per-track loop at the next isCancelled check.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBinding is included so a bind still in progress is also undone.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing seekBar stops progressUpdater from reposting, and clearing titleView makes
		// setTrackTitle look the view up again.
		titleView = null;
		seekBar = null;
		stopRefreshAction();

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Play hands this playlist to the service and starts the playlist's current index, or
			// 0 without a playlist.
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
						playIntent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent pausePlayIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pausePlayIntent);
					}

					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}

					break;
				}

				case R.id.prev:
					// When the service is on this playlist, previous and next go to the service;
					// otherwise only this list's cursor moves and the rows are redrawn to show it.
					if (isPlayingThisPlaylist())
					{
						Intent previousIntent = new Intent(audioService.getRewindAction(),
							null, this, audioService.getClass());
						startService(previousIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getSkipAction(),
							null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// The shuffle button toggles between the two modes and toasts the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
					// toasting each new mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();

					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

							break;

						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isEnabled(this, "material");
	}

	@Override
	protected void setContentView()
	{
		// The layout must provide the recycler, the music_controls stub and the ad container that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return an expandable playlist is refreshed by its stored status: EXPANDED is expanded
		// again, SAVED is reloaded with a 24 hour age limit. Other statuses do
		// nothing.
		if (playlistExpandable)
		{
			// Ad state is reset only when returning to an expandable playlist.
			AdHelper.resetAdState();

			PlaylistStatus status = Audio361856_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// The view is kept in trackInfoView because the dialog is built once and
				// onPrepareDialog refills it each time it is shown.
				trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface d)
					{
						// Cancelling the progress dialog drops the task and the pending item, so
						// nothing is saved for restore, and removes the dialog so the next lookup
						// gets a fresh one; with no task set it does nothing.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Fills the info dialog from the trackInfo fields; an empty title shows the
				// track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title;

						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						else
						{
							title = trackInfoTitle;
						}

						textView.setText(title);
					}

					View attributeHeading = trackInfoView.findViewById(R.id.artist_heading);
					View attributeSeparator = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);

					// Artist, album, year, stream info and description each get a heading, a
					// separator and a text view; an empty or null value hides all three so no
					// blank row shows.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.VISIBLE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.GONE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					attributeHeading = trackInfoView.findViewById(R.id.album_heading);
					attributeSeparator = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.VISIBLE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.GONE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					attributeHeading = trackInfoView.findViewById(R.id.year_heading);
					attributeSeparator = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.VISIBLE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.GONE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					attributeHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					attributeSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.VISIBLE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.GONE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					attributeHeading = trackInfoView.findViewById(R.id.description_heading);
					attributeSeparator = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.VISIBLE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved scroll offset is applied after the new text
								// has been laid out; scrolling earlier would be limited by the old
								// content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (attributeHeading != null)
						{
							attributeHeading.setVisibility(View.GONE);
						}

						if (attributeSeparator != null)
						{
							attributeSeparator.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// A null pendingItem here means the lookup was cancelled before the dialog was
				// prepared, which the else branch reports.
				if (pendingItem != null)
				{
					final AudioItem pendingItem = this.pendingItem;

					if (pendingItem.type.isLiveStream())
					{
						// A live stream is only queried when its uri differs from the last one
						// that returned nothing; otherwise the info shows at once with empty
						// stream data.
						if (isDifferentFromLastBad(pendingItem.uri))
						{
							this.pendingItem = pendingItem;
							final TaskCallback completionListener = new TaskCallback()
							{
								@Override
								public void onTaskComplete(ShoutcastMetadata response)
								{
									// A null or empty response records the uri as bad, so later
									// requests for it skip the network, and the item's own title
									// and description are still shown.
									if (response != null && response != ShoutcastMetadata.empty())
									{
										showTrackInfo(pendingItem, response);
									}
									else
									{
										lastBadHtml = pendingItem.uri;
										showTrackInfo(pendingItem, null);
									}
								}
							};
							LiveStreamMetadataTask task = new LiveStreamMetadataTask(completionListener);
							pendingTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
						else
						{
							showTrackInfo(pendingItem, ShoutcastMetadata.empty());
						}
					}
					else
					{
						this.pendingItem = pendingItem;
						// Tag lookups hand the file's tags to the metadata callback, a file
						// without tags to the fallback and a failed lookup to the error runnable.
						final Audio361856MetadataCallback completion = new Audio361856MetadataCallback(this, pendingItem);
						final Audio361856FallbackRunnable fallback = new Audio361856FallbackRunnable(this, pendingItem);
						final Audio361856ErrorRunnable error = new Audio361856ErrorRunnable(this);

						// Bundled tracks are read from assets, prefixed with the playlist folder
						// when one is set: folder audio and uri a.mp3 open audio/a.mp3.
						if (pendingItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(completion, fallback, error);
							pendingTask = task;

							try
							{
								String path = pendingItem.uri;
								String folder = playlist.folder;

								if (folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}

								// openFd throws IOException for an asset that does not exist or is
								// stored compressed, which leads to the error dialog below.
								AssetFileDescriptor descriptor = getAssets().openFd(path);

								task.read(descriptor);
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// Clearing the pending state first means a recreation during the
								// error dialog does not restart the lookup.
								pendingTask = null;
								Audio361856.this.pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											// The error names the track by its title, or by its
											// uri when the title is empty.
											String title = (pendingItem.title != null && pendingItem.title.length() > 0) ? pendingItem.title : pendingItem.uri;
											String message = getString(R.string.unable_to_get_info_on_file, title);
											AlertDialog dialog = new AlertDialog.Builder(Audio361856.this)
												.setMessage(message)
												.setPositiveButton(R.string.ok, null)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setTitle(R.string.information)
												.create();
											if (dialog != null)
											{
												dialog.show();
											}
										}
									});
								}
							}
						}
						else
						{
							// Streams and other non-asset tracks are looked up by uri on the
							// task's own execution.
							StreamMetadataTask task = new StreamMetadataTask(completion, fallback, error);
							pendingTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								AlertDialog dialog = new AlertDialog.Builder(Audio361856.this)
									.setMessage(R.string.info_lookup_canceled_track)
									.setPositiveButton(R.string.ok, null)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setTitle(R.string.information)
									.create();
								if (dialog != null)
								{
									dialog.show();
								}
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio361856_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int lightAccent)
	{
		// -1 means no swatch was found, and the control bar keeps its background.
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;

			final LinearLayout controlBar = findViewById(R.id.music_controls);

			if (controlBar != null)
			{
				controlBar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(lightAccent);
	}

	// Interface methods
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Builds the row menu only for a valid index; a track info entry is added only when the
		// row has an item.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getTrack(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACKINFO_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is shown only on devices that hasTelephony accepts.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(RINGTONE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(ALARM_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(SHARE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_share);
			}

			// Downloads are offered by the track's cache status, playback by whether the row is
			// the track the service is on.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				// Without a bound cache service, a default cache record is used. Pinned tracks
				// offer delete, queued or downloading tracks offer cancel, and all others offer
				// both download choices.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.getDefault();

				if (cacheItem.pinned)
				{
					menu.add(AUDIOCACHE_DELETE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(AUDIOCACHE_CANCEL_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(AUDIOCACHE_DOWNLOAD_AND_PLAY_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(AUDIOCACHE_DOWNLOAD_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_download);
				}
			}

			// For the track the service is on, in this playlist and not stopped, the menu offers
			// play or pause, plus stop and restart; every other row gets play now.
			if (audioService != null && !audioService.isStopped() &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				if (audioService.isPaused())
				{
					menu.add(AUDIOSERVICE_PLAY_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_play);
				}
				else
				{
					menu.add(AUDIOSERVICE_PAUSE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_pause);
				}

				menu.add(AUDIOSERVICE_STOP_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_stop);
				menu.add(AUDIOSERVICE_RESTART_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_restart);
			}
			else
			{
				menu.add(AUDIOSERVICE_PLAY_TRACK_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_play_now);
			}
		}
	}

	/**
	 * Hands the rows the cache service and brings the cache records of the tracks up to date.
	 */
	private void syncCache()
	{
		// The adapter receives the cache service so rows can read each track's cache record.
		if (recyclerView != null && recyclerView.getAdapter() != null)
		{
			((PlaylistAdapter)recyclerView.getAdapter()).cacheRequest = audioCacheService;
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}

		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	@Override
	public void onTrackSelected(int index)
	{
		// A negative index from the adapter is ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Private methods
	private SharedPreferences getPrefs()
	{
		// A named preferences file for shuffle and repeat modes, unlike getPreferences, which is
		// keyed by the activity class and holds the scroll row and player state.
		return getSharedPreferences("com.ralreria.Michael.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, when no row is fully visible, is stored
			// as 0.
			int last = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (last == -1)
			{
				last = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", last);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no runtime grant exists for writing settings, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as telephony, so only a device reporting
		// PHONE_TYPE_NONE is treated as without a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettings(final int requestCode, final int index)
	{
		// The request is remembered before the dialog so onActivityResult can resume it; the
		// positive button opens this package's write-settings screen, and declining or cancelling
		// clears it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ralreria.Michael"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void setAsAudioWithPermission(final int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Setting a sound still needs storage write permission; when it is granted the work runs
		// at once and the pending request is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// With a rationale due, the dialog explains first and requests only on OK, using
			// pendingRequestCode, set on entry, as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									String[] permissions = new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									};
									ActivityCompat.requestPermissions(Audio361856.this,
										permissions, pendingRequestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case RINGTONE_MENU_GROUP_ID:
				{
					setAsAudio(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION_MENU_GROUP_ID:
				{
					setAsAudio(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM_MENU_GROUP_ID:
				{
					setAsAudio(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_MENU_GROUP_ID:
				// grantResults is empty when the request was interrupted, hence the length check
				// before reading the first result.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_MENU_GROUP_ID:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_MENU_GROUP_ID:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every request code, including those passed to the
		// parent.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Back from the settings screen, a granted permission resumes the flow at the storage
			// permission step, since that still has to pass.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setAsAudioWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isDifferentFromLastBad(String uri)
	{
		// A null uri counts as not different, so it gets no lookup and shows empty stream info.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * The lookup has answered: nothing is left to cancel or to save as pending.
	 */
	void clearTrackInfoState()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * A new result is shown from its top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The next showDialog builds the info dialog anew around the new fields.
	 */
	void refreshTrackInfoDialog()
	{
		removeDialog(2);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata response)
	{
		// The pending state is cleared at once, so a recreation before the posted work runs does
		// not repeat the lookup.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The progress dialog is closed and all fields are rebuilt on the main
						// thread.
						removeDialog(3);
						StringBuilder info = new StringBuilder();
						String newline = System.getProperty("line.separator");

						if (response == null || response == ShoutcastMetadata.empty())
						{
							trackInfoTitle = item.title;
						}
						else
						{
							if (response.getSongTitle().length() > 0)
							{
								// Example: item title Radio X with song title Track Y gives Radio
								// X, two blank lines, then Track Y; without a song title only the
								// item title is used.
								trackInfoTitle = item.title + newline + newline + response.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}

							// A non-zero status reads as online; the listener counts and bitrate
							// follow, one per line.
							info.append(getString((response.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline));
							info.append(newline).append(getString(R.string.metadata_current_listeners, response.currentListeners, response.uniqueListeners));
							info.append(newline).append(getString(R.string.metadata_peak_listeners, response.peakListeners));
							info.append(newline).append(getString(R.string.metadata_max_listeners, response.maxListeners));
							info.append(newline).append(getString(R.string.metadata_bitrate, response.bitrate));
						}

						trackInfoShoutcast = info.toString();
						// Artist, album and year are blanked so their rows hide; only title,
						// stream data and description show for a lookup finished here.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isDifferentFromLastBad(item.uri);
					}
				}
			);
		}
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.ralreria.Michael.Audio361856.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio361856_PlaylistManager.class);
		// The manager gets a template playlist with path, modes and owner through its static
		// current-playlist slot, while the intent carries the array resource ids, the file name
		// and a request to save after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio361856/playlist_828751_633959_361856";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio361856_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio361856_track_files);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio361856_track_titles);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio361856_track_descriptions);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio361856_track_types);

		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME",
			"Audio361856_playlist.json");

		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAction();
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.ralreria.Michael.Audio361856.PlaylistManager.action.SAVE",
			null, this, Audio361856_PlaylistManager.class);

		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME",
			"Audio361856_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so it must be
		// set before the service starts.
		Audio361856_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent("com.ralreria.Michael.Audio361856.PlaylistManager.action.LOAD",
			null, this, Audio361856_PlaylistManager.class);

		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME",
			"Audio361856_playlist.json");

		// maxAge is in milliseconds; onCreate and onRestart pass one day or 0.
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter; later calls repoint it, so the rows and the field
		// always share one playlist object.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio361856));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The cache state is reconciled for the new list before the saved scroll row is restored.
		syncCache();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int last = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(last);
			}
		}

		// Auto-play needs both a playlist and a bound service; otherwise the flags wait for
		// onServiceConnected.
		if (playlist == null || audioService == null)
		{
			return;
		}

		final Playlist servicePlaylist = audioService.getPlaylist();

		if (autoPlayTrack >= 0)
		{
			boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

			// Same rule as onServiceConnected: play starts only when the service is stopped, or
			// paused on another playlist.
			if (audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist))
			{
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayPending)
			{
				return;
			}

			boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

			if (audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}
		}

		// Reached in every branch that returns nothing earlier, so a pending play of track 0 runs
		// at most once.
		autoPlayPending = false;
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareMerge();

				// When the service holds the same playlist as the new one but not the one this
				// screen had, the new list is pointed at the service's track: by its current index
				// if that still names the playing item, else by the item, else by its uri.
				// Example: the playing item sits at 6 in the new list, so index 6 is set.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getTrack(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);

							if (index == -1)
							{
								index = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's player state before the service adopts it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void startRefreshAction()
	{
		// Expands the refresh item's action view as a progress indicator; with no menu yet the
		// request is held until onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clearing the flag keeps a later menu build from showing a spinner for a refresh already
		// over.
		startProgressWhenReady = false;
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The playlist's index moves even when nothing can be played, so the rows still mark
			// the chosen track.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		// The adapter supplies the item; without an adapter or a bound service nothing is sent.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setContinuePlayback(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
				null, Audio361856.this, audioService.getClass());

			intent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping titleView makes the next setTrackTitle find the title view again.
			titleView = null;

			// An unbound service is bound with the same play intent; once connected, the controls
			// refresh from onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackControls();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// Preferences win, with OFF as default; valueOf throws IllegalArgumentException for a
			// stored name not in the enum. The playlist, the service and finally OFF are used only
			// when preferences come back null.
			String text = prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		// The mode goes to the service, the playlist, the icon and preferences, in that order,
		// then the optional toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// Same lookup order as getRepeatMode, keyed PLAYLIST_MODE with SEQUENTIAL as default.
			String text = prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(text);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Turning shuffle on reshuffles this list at once.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled only when turning shuffle on and it does not report
			// the same order as this list, or when this screen has no list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			int color;

			// Shuffle on takes the active colour; sequential resets the icon and takes the
			// inactive colour.
			switch (shuffleMode)
			{
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			int color;

			// Both repeat modes take the active colour, with the single-track icon for ONE_TRACK;
			// OFF takes the base icon and the inactive colour.
			switch (repeatMode)
			{
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeHelper.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsAudio(final int index, final int ringtoneType)
	{
		// Needs mounted external storage; live streams and, without telephony, ringtones are
		// refused with a toast. Otherwise SetRingtoneService gets the item, the playlist folder
		// and the type, and reports back to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getTrack(index) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String ringtoneName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.ralreria.Michael.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ralreria.Michael.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ralreria.Michael.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int suffixStringId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				suffixStringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				suffixStringId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				suffixStringId = R.string.notification_sound;
				break;

			default:
				// Only the three RingtoneManager types used by the menus are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(suffixStringId);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing this playlist; exactly one of the two buttons is visible
		// at a time.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is kept even when the view cannot be found, so it is still saved and restored.
		statusText = title;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void refreshPlaybackControls()
	{
		// The seek bar is looked up on every call, since onStop clears the field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		// With no service or another playlist playing, the bar resets to an idle state with the
		// no_track title and the rows are redrawn.
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());

			// The service's now-playing text replaces the title only when nothing meaningful is
			// shown yet.
			if (titleView == null || statusText == null ||
				statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();

			if (duration != -1)
			{
				setTotalTimeText(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				// While playing, the one-second progress loop is restarted.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only user drags seek, and only when the service is on this playlist; the label
				// follows the drag either way.
				if (fromUser && audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}
		});

		// The buttons reflect actual playback; updatePlayPauseButtons again requires this
		// playlist.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds the same playlist, playing, paused or stopped; playback
		// state is checked separately by callers.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (playlist.isSamePlaylist(servicePlaylist))
			{
				return true;
			}
		}

		return false;
	}

	private void stopBlinking()
	{
		// Stops only when the label exists, and leaves it visible so a blink does not freeze it
		// hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
		{
			return;
		}

		// One Toast is reused so fast taps replace its text instead of queueing several.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void applyToolbarColors(int lightAccent)
	{
		// -1 takes the toolbar theme's text colour when the theme attribute is set, otherwise
		// keeps the current active colour; any other value is used as is.
		if (lightAccent == -1)
		{
			int themeResourceId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (themeResourceId != 0)
			{
				this.activeColor = ThemeHelper.getTextColor(ThemeHelper.getThemeAttributes(this, themeResourceId));
			}
		}
		else
		{
			this.activeColor = lightAccent;
		}

		// The inactive colour is the theme's secondary text colour, given the active colour, or
		// the active colour when no toolbar theme is set.
		inactiveColor = activeColor;

		int themeResourceId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (themeResourceId != 0)
		{
			inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getThemeAttributes(this, themeResourceId), activeColor);
		}

		ImageView button = findViewById(R.id.play);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = findViewById(R.id.track_title);

		if (label != null)
		{
			label.setTextColor(activeColor);
		}

		label = findViewById(R.id.time_current);

		if (label != null)
		{
			label.setTextColor(activeColor);
		}

		button = findViewById(R.id.prev);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive colour until updateShuffleIcon and
		// updateRepeatIcon apply their modes.
		button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		label = findViewById(R.id.time_total);

		if (label != null)
		{
			label.setTextColor(activeColor);
		}
	}

	private static String getEventName()
	{
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			String title = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			// Example: title T, album A, year Y gives T (A, Y); artist R alone gives T (R); no
			// extras gives T. A shareable uri is appended after a space.
			if (hasAlbum || hasArtist || hasYear)
			{
				nowPlaying = title + " (";

				if (hasAlbum)
				{
					nowPlaying += album;

					if (hasArtist)
					{
						nowPlaying += ", " + artist;
					}

					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else
				{
					if (hasArtist)
					{
						nowPlaying += artist;

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
				}

				nowPlaying += ")";
			}
			else
			{
				nowPlaying = title;
			}

			if (audioItem.hasShareableUrl())
			{
				if (nowPlaying.length() > 0)
				{
					nowPlaying += " ";
				}

				nowPlaying += audioItem.uri;
			}
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
		{
			nowPlaying = audioItem.uri;
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Reconciles the cache service's per-track records with the files on disk and the player
	 * state; doInBackground runs off the main thread reading activity fields, and onPostExecute
	 * redraws the rows on the main thread only if a record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio361856 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both cache preferences are read once per run.
				boolean enableCache = CachePreferences.isCacheEnabled();
				boolean enableQueue = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Play state is only applied to the service's current item when the service is
					// on this playlist; otherwise an empty item matches no track.
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.getTrackCount();

					// Cancellation is checked before each track, so syncCache or onStop stops the
					// loop between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getTrack(i);

						if (audioItem != null)
						{
							String key = audioItem.uri;
							boolean current = audioItem.matches(currentItem);

							if (activity.audioCacheService.hasFile(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

								if (cacheItem.pinned)
								{
									// A pinned record is unpinned when caching is off, it has no
									// file name, or its file does not exist on disk.
									if (!enableCache || activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!new File(activity.audioCacheService.getFilePath(key)).
											exists())
									{
										activity.audioCacheService.setPinned(key, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A finished download is pinned when caching is on and its
									// file exists, otherwise reset to NONE.
									if (enableCache && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(key)).
											exists())
									{
										activity.audioCacheService.setPinned(key, true);
									}
									else
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued tracks are sent to download when auto-download is on,
								// except live streams and tracks that are not downloadable.
								if (enableQueue && status == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING)
								{
									// A record still marked playing or streaming that is not the
									// service's current track is set to STOPPED.
									if (!isPlayingThisPlaylist || !current)
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							if (isPlayingThisPlaylist && current)
							{
								// The current track is marked STREAMING or PLAYING while playing,
								// PAUSED while paused; a stopped service changes nothing.
								CacheItem.CacheStatus status =
									activity.audioService.isPlaying() ? CacheItem.CacheStatus.PLAYING :
										activity.audioService.isPaused() ? CacheItem.CacheStatus.PAUSED : null;

								if (status != null)
								{
									if (status == CacheItem.CacheStatus.PLAYING)
									{
										status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
											CacheItem.CacheStatus.PLAYING;
									}

									activity.audioCacheService.setStatus(key, status);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the pin state is reconciled; play states
					// are left alone.
					int trackCount = activity.playlist.getTrackCount();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getTrack(i);

						if (audioItem != null)
						{
							String key = audioItem.uri;

							if (activity.audioCacheService.hasFile(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

								if (cacheItem.pinned)
								{
									if (enableCache && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(key)).
											exists())
									{
										// A valid pinned file needs no change, so the rest of this
										// track is skipped.
										continue;
									}

									activity.audioCacheService.setPinned(key, false);
									changed = true;
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (enableCache && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(key)).
											exists())
									{
										activity.audioCacheService.setPinned(key, true);
									}
									else
									{
										activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// A cancelled run does not redraw; a run that changed nothing does not either.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored while the service holds another playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.ralreria.Michael.broadcast.STATE_CHANGED".equals(action))
			{
				// Each state change also brings the cache records' play state up to date.
				syncCache();
				String stateName = intent.getStringExtra("com.ralreria.Michael.extra.STATE");
				intent.getIntExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
				// valueOf requires the STATE extra to name a PlayerState; a null or unknown name
				// throws.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already shows pause and restarts the elapsed time at 0:00.
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
					{
						// Playing re-reads duration and position and restarts the progress loop.
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// Stopping blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The rows are redrawn after every state change so the current row's marking
				// follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ralreria.Michael.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra(
						"com.ralreria.Michael.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ralreria.Michael.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ralreria.Michael.extra.NOW_PLAYING_TEXT");

				// An empty now-playing text shows no_track; a stopped service showing a real title
				// gets a blank title instead.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlayerState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.ralreria.Michael.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ralreria.Michael.extra.ERROR_MESSAGE");

				// A service error replaces the title with its message; a null message changes
				// nothing.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean resume = false;

			if ("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// resume is worked out before the playlist is replaced: true when the service is
				// bound and either has no playlist or holds the same one as the old list.
				resume = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio361856.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes from the manager's static slot; a null there leaves
				// the screen as it was.
				Playlist playlist = Audio361856_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					// The stored modes overwrite the loaded list's, so preferences stay
					// authoritative.
					Audio361856.this.playlist = playlist;
					Audio361856.this.playlist.repeatMode = repeatMode;
					Audio361856.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio361856.this.playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager.
					savePlaylist();

					if (resume)
					{
						audioService.setPlaylist(Audio361856.this.playlist);
						audioService.errorCount = 0;
					}

					refreshPlaybackControls();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}

				return;
			}
			else if ("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, expansion is started instead.
				expandPlaylist();
				return;
			}
			else if ("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, without the save: the expansion request already asks the
				// manager to save afterwards.
				resume = !(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio361856.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio361856_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio361856.this.playlist = playlist;
					Audio361856.this.playlist.repeatMode = repeatMode;
					Audio361856.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio361856.this.playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (resume)
					{
						audioService.setPlaylist(Audio361856.this.playlist);
						audioService.errorCount = 0;
					}
				}

				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAction();
				return;
			}
			else if ("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.ralreria.Michael.Audio361856.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf requires the STATUS extra to name a PlaylistStatus; only
					// ERROR_EXPANDING changes the screen, by ending the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.ralreria.Michael.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Registered in onStart for cache status changes, cache loads and deletions.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// Constructor
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A loaded cache file is checked against the files. Each cache broadcast it is
			// registered for changes what the rows show.
			if ("com.ralreria.Michael.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				syncCache();
			}

			if (recyclerView != null && recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}
}
