/*
 * Runs a screen that lists the tracks of one playlist, drives playback through a bound audio
 * service and shows title, elapsed time, total time and seek position in a control bar. The
 * playlist comes either straight from resource arrays or from a separate playlist-manager service.
 * That service answers load, expand and save requests with local broadcasts, which
 * PlaylistManagerReceiver turns into adapter updates and hands to the audio service through
 * mergePlaylists. Player state arrives the same way through AudioServiceReceiver, while a cache
 * service bound alongside handles downloads and per-track cache status, reconciled in the
 * background by CacheUpdateTask. Services are bound and receivers registered in onStart and
 * released in onStop, so audioService and cacheService are null until their first connection and
 * every use checks for that.
 */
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
import android.support.v7.app.AlertDialog;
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
 * Activity that shows and plays an audio playlist.
 */
public class Audio361855 extends AndromoActivity implements
		PlaylistAdapter.PlaylistItemListener,
		PlaylistAdapter.PlaylistContextMenuListener,
		View.OnClickListener
{
	/**
	 * Group ids for the per-track context menu. onCreateItemContextMenu puts the action in the
	 * group id and the track index in the item id, and onContextItemSelected dispatches on the
	 * group. That is why all fourteen values here differ from one another.
	 */
	private static final int DOWNLOAD_MENU_BASE = 11;
	private static final int QUEUE_DOWNLOAD_MENU_BASE = 12;
	private static final int PURGE_MENU_BASE = 13;
	private static final int PLAY_MENU_BASE = 14;
	private static final int PLAY_NOW_MENU_BASE = 15;
	private static final int PAUSE_MENU_BASE = 16;
	private static final int STOP_MENU_BASE = 17;
	private static final int RESET_PROGRESS_MENU_BASE = 18;
	private static final int DELETE_MENU_BASE = 19;
	private static final int RINGTONE_MENU_BASE = 1;
	private static final int NOTIFICATION_MENU_BASE = 2;
	private static final int ALARM_MENU_BASE = 3;
	private static final int SHARE_MENU_BASE = 4;
	private static final int TRACK_INFO_MENU_BASE = 6;

	/**
	 * Request codes for the runtime storage permission, also kept in the requestCode field while a
	 * request is pending. The three sound codes choose the RingtoneManager type in
	 * applySoundWithPermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Separate code for the system write-settings screen, matched in onActivityResult; it must
	 * differ from the three sound codes above.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
	 * progress dialog also starts the metadata lookup there.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Cache file that the cache service is asked to merge through requestMerge once it connects.
	 */
	private static final String FILENAME = "Audio361855_cache.dat";
	/**
	 * File name the playlist manager loads from and saves to, passed in every load, save and
	 * expand intent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio361855_playlist.json";
	private static boolean enabledByDefault = true;

	/**
	 * One helper for all instances; only isParentReachable asks it, for the "material" feature.
	 */
	private static ActivityHelper featureHelper = new ActivityHelper();

	/**
	 * Gets a string that identifies the content.
	 * @return An event string that identifies the segment.
	 */
	private static String getAnalyticsEventName()
	{
		// Lower-casing "Audio" gives the event name "audio_event".
		String tag = "Audio";
		return tag.toLowerCase() + "_event";
	}

	/**
	 * -1 means not yet looked up; onCreate resolves it once, and both share paths use the app name
	 * as their fallback text.
	 */
	int appNameResId = -1;
	private String statusText;
	/**
	 * Together these hold a sound request across permission dialogs and the settings screen. -1 in
	 * both means nothing is pending, and every cancel, denial or completion resets the two at
	 * once.
	 */
	private int requestCode = -1;
	private int trackIndex = -1;
	/**
	 * The list this screen shows. The service's own instance may replace it on connect, and a
	 * freshly loaded one from the playlist manager replaces it on each load or expand broadcast.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Views looked up lazily. onStop clears seekBar and titleView so that they are fetched again
	 * after a restart.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * A single toast, created on first use by showToast, which afterwards only changes its text.
	 */
	private Toast toast = null;
	/**
	 * Semi-transparent white defaults; applyToolbarColors replaces both from the toolbar theme or
	 * the swatch colors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	// Service binding
	private AudioService audioService;

	/**
	 * bindRequested keeps onStart and playTrack from binding a second time while a bind is still
	 * pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each receiver is non-null exactly while it is registered. onStart creates and registers only
	 * the null ones, and onStop unregisters them and sets them back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The newest background reconciliation. syncCache cancels it before starting a new one, and
	 * onStop cancels it and drops it.
	 */
	private CacheUpdateTask cacheTask;

	// Context menu and share action flags
	private boolean ringtoneMenuEnabled = true;
	/**
	 * All flags start true and nothing in this class changes them; they decide which menu entries
	 * are built and whether their handlers act.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the paused-time blink: each blinker tick applies it to the time label and then
	 * flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted here may touch views;
	 * lookup callbacks use it to leave their worker thread.
	 */
	private final Handler handler = new Handler();

	// Track info dialog
	View trackInfoView;
	/**
	 * Content of the track-info dialog. It is kept in fields so that onPrepareDialog can refill a
	 * recreated dialog and onSaveInstanceState can carry it over a restart. trackInfoItem is the
	 * item whose lookup is in flight.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Live-stream URI whose last metadata lookup came back empty. It is written from the lookup
	 * callback, and hasNewHtml compares against it so that the same stream is not queried again
	 * right away.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list the playlist manager must expand. Loading,
	 * refresh, restart and saving then all go through that service.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;
	private boolean retainingInstance;

	// List
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent, to start once both the playlist and the service are
	 * ready. -1 means none, and it is cleared after its one attempt in updateAdapter or
	 * onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. The scroll row and track state
	 * go to getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.ralreria.Michael.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, and OFF is the default when none is stored. valueOf throws rather than
	 * returning null for an unknown name, so the playlist and service fallbacks below are reached
	 * only if no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		final SharedPreferences appSettings = getAppPreferences();

		if (appSettings != null)
		{
			final String val = appSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(val);
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getRepeatMode, keyed by PLAYLIST_MODE, with SEQUENTIAL as the default and
	 * final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		final SharedPreferences appSettings = getAppPreferences();

		if (appSettings != null)
		{
			final String val = appSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(val);
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Records the first fully visible row and, when a playlist exists, its player state and
	 * current index, in the activity's own preferences; updateAdapter scrolls back to that row.
	 * Nothing is written until the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row, for example while the list is empty, is stored as row 0.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

			if (settings != null)
			{
				final SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause or the
					// refresh action continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * False until both the service and this screen's playlist exist; otherwise isSamePlaylist
	 * decides against the list the service holds.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		final boolean result;

		if ((audioService == null) || (playlist == null))
		{
			result = false;
		}
		else
		{
			Playlist p = audioService.getPlaylist();
			result = playlist.isSamePlaylist(p);
		}

		return result;
	}

	/**
	 * Before API 23 there is no write-settings grant to ask for, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		final boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no telephony. If no telephony manager is returned,
	 * the device is treated as having it.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * Expands the refresh item's action view as a spinner. If onCreateOptionsMenu has not yet set
	 * refreshItem, the request is remembered and replayed there.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner when the item exists, and drops any remembered request either way.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * -1 means take the text color of the toolbar theme; any other value becomes the active color
	 * as given. inactiveColor starts equal to it and is replaced by the theme's secondary text
	 * color when a toolbar theme is set. The shuffle and repeat indicators take the inactive
	 * color, and every other control takes the active one.
	 */
	private void applyToolbarColors(int preferredColor)
	{
		// With -1 and no toolbar theme, the previous activeColor is kept.
		if (preferredColor == -1)
		{
			final int toolbarTheme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeHelper.getTextColor(ThemeHelper.getThemeAttributes(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = preferredColor;
		}

		inactiveColor = activeColor;

		final int toolbarTheme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeHelper.getSecondaryTextColor(
				ThemeHelper.getThemeAttributes(this, toolbarTheme), activeColor);
		}

        TextView view;
        ImageView icon;

        icon = findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start inactive here; updateShuffleIcon and updateRepeatIcon later
        // set the tint that matches each mode.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }
    }

	/**
	 * Bundle key under which statusText survives recreation, read back in onCreate.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Stores the text in statusText even when no title view exists yet. Several checks compare
	 * statusText with the no_track string to tell whether a real title is showing.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	/**
	 * Looks the view up on first use and does nothing if the layout has no such view.
	 */
	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other type throws, so
	 * callers pass only the ringtone, notification and alarm types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		final int resourceId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	/**
	 * True for a non-null URI that differs from the last one whose lookup found no metadata; null
	 * never counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null) && ! html.equals(lastBadHtml);
	}

	/**
	 * The lookup has answered: nothing is left to cancel or to save as pending.
	 */
	void clearTrackInfoState()
	{
		trackInfoTask = null;
		trackInfoItem = null;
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
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Called from lookup callbacks, possibly off the main thread. It clears the pending lookup at
	 * once, then on the main thread swaps the progress dialog for the info dialog built from the
	 * item and any stream metadata. Artist, album and year are blanked, so this path shows only
	 * title, stream statistics and description.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO_DIALOG);

						final String nl = System.getProperty("line.separator");
						final String shoutcast;

						// The metadata is compared by reference with ShoutcastMetadata.empty();
						// only a different object counts as real stream data.
						if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
						{
							// With a song title, the dialog title is the item title, two line
							// separators, then the song; an item "Radio" playing "Tune" shows
							// "Radio", a blank line and "Tune".
							if (metadata.getSongTitle().length() > 0)
							{
								trackTitle = item.title + nl + nl + metadata.getSongTitle();
							}
							else
							{
								trackTitle = item.title;
							}

							int resId;
							String str, heading;

							// Any non-zero status is reported as online.
							if (metadata.status != 0)
							{
								resId = R.string.metadata_status_online;
							}
							else
							{
								resId = R.string.metadata_status_offline;
							}

							str = getString(resId);
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append(str).append(nl);

							// Each statistic is one formatted line, in this order: listeners
							// (current and unique), peak, maximum, bitrate; the last has no
							// trailing separator.
							heading = getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
							stringBuilder.append(heading).append(nl);

							heading = getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
							stringBuilder.append(heading).append(nl);

							heading = getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
							stringBuilder.append(heading).append(nl);

							heading = getString(R.string.metadata_bitrate,
								metadata.bitrate);
							stringBuilder.append(heading);
							shoutcast = stringBuilder.toString();
						}
						else
						{
							trackTitle = item.title;
							shoutcast = "";
						}

						trackShoutcast = shoutcast;
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						// showingTrackInfo must be true before showDialog, because onPrepareDialog
						// leaves the view unfilled otherwise.
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						hasNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the drawable already set and
	 * tints it active. Any other value falls back to the inactive look and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton indicator = findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			final int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, reshuffling when shuffle
	 * is turned on. It then updates the icon, stores the mode and shows the message if one is
	 * given. Turning shuffle off changes only the mode field; neither list is reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist p;

		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		else
		{
			p = null;
		}

		// The service's list is updated separately, since it may be another Playlist object than
		// this screen's.
		if (p != null)
		{
			p.shuffleMode = shuffleMode;

			// The service's copy is only reshuffled when its order differs from ours
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || ! p.hasSameOrder(playlist)))
			{
				p.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences appSettings = getAppPreferences();

		if (appSettings != null)
		{
			SharedPreferences.Editor editor = appSettings.edit();

			if (editor != null)
			{
				// Stored so that getShuffleMode, which reads the preference first, returns the new
				// mode from now on.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
	 * plain icon active. The final setColorFilter below sets the tint in each of these three
	 * cases; other values take the inactive look and return early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		final ImageView indicator = findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			final int color;

			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeHelper.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same sequence as setShuffleMode: the service first, then this list, the icon, the stored
	 * preference and the optional toast. A null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences appSettings = getAppPreferences();

		if (appSettings != null)
		{
			SharedPreferences.Editor editor = appSettings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty text shows nothing. Otherwise the one toast is created on first use, gets the
	 * new text and is shown.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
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
	}

	/**
	 * Without a title the URI alone is used. With a title, the non-empty artist, album and year
	 * follow in brackets, separated by commas, and a shareable URI is appended after a space.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result
	 * is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String trackTitle = item.title;

			if ((trackTitle == null) || (trackTitle.length() <= 0))
			{
				String text = item.uri;

				if ((text != null) && (text.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				final boolean haveArtist = ((artist != null) && (artist.length() > 0));
				final boolean haveAlbum = ((album != null) && (album.length() > 0));
				final boolean haveYear = ((year != null) && (year.length() > 0));

				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying = trackTitle + " (";

					if (haveArtist)
					{
						nowPlaying += artist;

						if (haveAlbum)
						{
							nowPlaying += ", " + album;
						}

						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						nowPlaying += album;

						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else
				{
					nowPlaying = trackTitle;
				}

				// Only titled items get the URI appended, because an untitled item already uses
				// its URI as the text.
				if (item.hasShareableUrl())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by its which argument. Back
	 * or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Saves the pending request, then asks the user to open the system write-settings screen for
	 * this package. onActivityResult resumes the request on return; the negative button or a
	 * cancel clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;

		this.requestCode = requestCode;
		this.trackIndex = trackIndex;
		listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio361855.this.requestCode = -1;
						Audio361855.this.trackIndex = -1;
						break;
				}
			}
		};

		cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio361855.this.requestCode = -1;
				Audio361855.this.trackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			listener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and telephony is present for ringtones. Each failure shows its
	 * own toast. Only when all pass is SetRingtoneService started with the item, the playlist
	 * folder and the type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType)
	{
		final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem selectedItem;

				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getTrack(trackIndex);
				}
				else
				{
					selectedItem = null;
				}

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						final String typeName = getSoundTypeName(ringtoneType);
						final String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					final boolean hasTelephony = hasTelephony();

					// Notification and alarm sounds are still allowed on devices without
					// telephony.
					if (!hasTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ralreria.Michael.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
			final String typeName = getSoundTypeName(ringtoneType);
			final String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With storage write permission it applies the sound at once and clears the pending request.
	 * Without it, it requests the permission using the sound's code as the request code, first
	 * showing a rationale dialog when the platform says one is due. onRequestPermissionsResult
	 * then finishes the job from the stored trackIndex.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex)
	{
		int permission;

		this.requestCode = requestCode;
		this.trackIndex = trackIndex;

		permission = ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case REQUEST_CODE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			this.requestCode = -1;
			this.trackIndex = -1;
		}
		else
		{
			final String rationale = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, rationale);

			if (showRationale)
			{
				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field, which still holds the code saved at the top of
								// this method unless another request replaced it meanwhile.
								ActivityCompat.requestPermissions(Audio361855.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio361855.this.requestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio361855.this.requestCode = -1;
								Audio361855.this.trackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio361855.this.requestCode = -1;
						Audio361855.this.trackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
	}

	/**
	 * When both views exist, exactly one of play and pause is visible. Pause shows only while the
	 * service plays this screen's own playlist, so another list playing leaves the play button up.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playActive = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

        if (playButton != null)
        {
            if (playActive)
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
            if (playActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Rebuilds the control bar from the service. When this screen's list is not the one playing,
	 * everything resets to zero with the no_track title, and the method returns early. Otherwise a
	 * prepared player supplies range, position, times and, where needed, the title, and a
	 * once-a-second progress update starts while it plays.
	 */
	private void updatePlayerControls()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) || ! isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// All rows are redrawn so they reflect the reset state.
				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

				if (itemAdapter != null)
				{
					itemAdapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached or the text is missing
				// or still reads no_track. Text set by a broadcast, such as an error message,
				// therefore stays while the view is cached.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				String currentTime;
				final int pos = audioService.getCurrentPosition();

				// The service reports -1 for no position; the bar and the label then both show
				// zero.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					currentTime = TimeFormatter.format(pos);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTime(currentTime);
				String totalTime;
				final int duration = audioService.getDuration();

				if (duration != -1)
				{
					totalTime = TimeFormatter.format(duration);
				}
				else
				{
					totalTime = "0:00";
				}

				setTotalTime(totalTime);

				if (audioService.isPlaying())
				{
					// progressUpdater reposts itself while the player plays, so this call starts
					// the chain.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// A new listener is installed on every call. Only drags by the user seek, and only
			// when this list is the one playing, but the time label follows the drag either way.
			SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}

						final String currentTime = TimeFormatter.format(progress);
						setCurrentTime(currentTime);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			};

			seekBar.setOnSeekBarChangeListener(seekListener);

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Also makes the time label visible, since the blinker may have stopped in its invisible
	 * phase. Without a cached time view nothing is stopped.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs once a second on the seek bar's queue and reposts itself only while the service reports
	 * playing. It does nothing once seekBar has been cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int pos = audioService.getCurrentPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String text = TimeFormatter.format(pos);
						setCurrentTime(text);
					}
					else
					{
						// pos is -1 here; ProgressBar clamps it to the bar's minimum, 0.
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives state broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts while this screen's list is not the one playing are ignored, so the bar only
		 * follows its own playlist. STATE_CHANGED first resyncs cache state, then updates the
		 * controls for the new player state and redraws every row. POSITION_CHANGED moves the bar
		 * and time, while NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (! isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.ralreria.Michael.broadcast.STATE_CHANGED".equals(action))
			{
				syncCache();
				final String stateName = intent.getStringExtra("com.ralreria.Michael.extra.STATE");
				intent.getIntExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlayerState name; valueOf throws for a missing or
				// unknown one.
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					// Preparing already shows the pause button and zero time, so the bar reads as
					// starting before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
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
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Empties the title unless it already reads no_track, leaving a blank line
						// for a stopped player.
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// A paused player blinks the time label until stopBlinking is called by the
					// next Preparing, Stopped or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

				if (itemAdapter != null)
				{
					itemAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.ralreria.Michael.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int pos = intent.getIntExtra("com.ralreria.Michael.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					String text = TimeFormatter.format(pos);
					setCurrentTime(text);
				}
			}
			else if ("com.ralreria.Michael.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ralreria.Michael.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to no_track. While the player is stopped, any other text
				// becomes an empty title unless no_track is showing, which matches the Stopped
				// case above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
				{
					if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.ralreria.Michael.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ralreria.Michael.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.ralreria.Michael.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
        }
    }

	/**
	 * cacheService is set on connect and left as is on disconnect; cacheBound tracks the binding
	 * for onStart and onStop.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRequest pendingCacheRequest;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A loaded cache file is checked against the files. Each cache broadcast it is
			// registered for changes what the rows show.
			if ("com.ralreria.Michael.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				syncCache();
			}

			if ((recyclerView != null) && (recyclerView.getAdapter() != null))
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives results from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			final String action = intent.getAction();

			if ("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralreria.Michael.SetRingtoneService.ERROR".equals(action))
			{
			}
        }
    }

	/**
	 * Receives results from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
		 * merge it into the service and refresh the list. LOADED also saves it, refreshes the
		 * controls and restarts the blink for a paused player, while EXPANDED stops the spinner.
		 * NOT_LOADED starts an expansion, and an expansion error also stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist currentPlaylist;
				boolean sameAudio;

				// sameAudio is decided before this.playlist is replaced, so it compares the
				// service's list with the previous one. A service holding no list counts as the
				// same.
				sameAudio = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				currentPlaylist = Audio361855_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					Audio361855.this.playlist = currentPlaylist;
					// The stored modes override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylists(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// savePlaylist makes this list the manager's current one and asks for it to be
					// saved.
					savePlaylist();

					if (sameAudio)
					{
						// When sameAudio held, the list is handed to the service here too, even
						// where mergePlaylists returned early.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlayerControls();

					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getState() == AudioService.PlayerState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the resource list is expanded afresh.
				expandPlaylist();
			}
			else if ("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist currentPlaylist;
				boolean sameAudio;

				sameAudio = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				currentPlaylist = Audio361855_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					Audio361855.this.playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylists(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// The spinner stops whether or not the manager had a current list.
				stopRefreshProgress();
			}
			else if ("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String stateName = intent.getStringExtra("com.ralreria.Michael.PlaylistManager.extra.STATUS");

				if (stateName != null)
				{
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
					// screen.
					final PlaylistStatus status = PlaylistStatus.valueOf(stateName);

					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						stopRefreshProgress();
					}
				}
			}
		}
	}

    /**
     * True while the info dialog should be up. It is saved across restarts and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

	/** Flag for menu item */
	private boolean needRefreshAction;
	/** Menu item */
	private MenuItem refreshItem;
	/** Flag if we can start progress animation */
	private boolean startProgressWhenReady;

	/**
	 * Hands the new playlist to the service, keeping the current track and player state
	 * when the service is already playing an equivalent playlist.
	 */
	private void mergePlaylists(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.prepareMerge();

				// When the service's list does not match this screen's list but is the same
				// playlist, the track the service is on is carried over to the new list.
				// Otherwise, if it is not the same playlist either, nothing is handed over.
				if (! oldPlaylist.matches(playlist))
				{
					if (! oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = oldPlaylist.getCurrentIndex();

					// The old index is trusted only while it points at the item the service is
					// actually on. Otherwise the item is looked up in the new list, first as an
					// item and then by its URI.
					if ((index == -1) ||
						! AudioItem.areEqual(oldPlaylist.getTrack(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An item that is not found leaves -1, and the new list's current index stays
					// as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's player state whenever the service already
				// had a list.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist, so the first list loaded here is
			// always handed over. errorCount is reset to 0 wherever this class gives the service
			// a playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Asks the playlist manager to load the saved list from PLAYLIST_FILENAME, passing
	 * maxAgeMilliSecs along. PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		final Intent intent = new Intent(
			"com.ralreria.Michael.Audio361855.PlaylistManager.action.LOAD",
			null,
			this,
			Audio361855_PlaylistManager.class);

		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * The list goes to the manager through its static current-playlist slot before the service
	 * starts, so the save acts on this screen's list.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(
			"com.ralreria.Michael.Audio361855.PlaylistManager.action.SAVE",
			null,
			this,
			Audio361855_PlaylistManager.class);

		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio361855_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a default list with the stored modes and this class as owner, and makes it the
	 * manager's current list. It then asks the manager to fill it from the four resource arrays
	 * and save it. The spinner runs until an EXPANDED broadcast or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
			"com.ralreria.Michael.Audio361855.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio361855_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio361855/playlist_828751_633959_361855";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = getClass().getName();

		final Playlist defaultPlaylist = expander.build();
		Audio361855_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio361855_track_files);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio361855_track_titles);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio361855_track_descriptions);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio361855_track_types);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ralreria.Michael.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist; it then
	 * resyncs cache state and scrolls to the saved row. With both playlist and service present, it
	 * runs any pending autoplay. Playback starts only when the service is stopped, or paused on a
	 * different list.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter appAdapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio361855);
			recyclerView.setAdapter(appAdapter);
		}
		else
		{
			PlaylistAdapter appAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (appAdapter != null)
            {
                appAdapter.setPlaylist(playlist);
            }
        }

		syncCache();

		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Without the service, the pending autoplay stays set for onServiceConnected to run.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (! playFirstPending)
				{
					return;
				}

				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist))
				{
					playTrack(0);
				}
			}

			// Reached only after a pending autoplay was handled.
			playFirstPending = false;
		}
	}

	/**
	 * Marks the track current in this list, then hands the list to the service and starts its play
	 * action for that index. Without the adapter item or the service, only the index changes. If
	 * the service is not yet bound, the same intent also binds, and onServiceConnected refreshes
	 * the controls.
	 */
	private void playTrack(int requestedTrackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(requestedTrackIndex);
		}

		PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (itemAdapter != null) ? (AudioItem) itemAdapter.getItem(requestedTrackIndex) : null;

		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setContinuePlayback(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX", requestedTrackIndex);
			startService(intent);
			// Clearing it makes updatePlayerControls replace the title with the service's
			// now-playing text.
			titleView = null;

			if (! serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Stores the service, refreshes the controls and restarts the blink for a paused player on
		// this list. An empty service then receives this screen's list. A service already holding
		// the same playlist gives its own instance to this screen and the adapter.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((AudioBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();

			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				(audioService.getState() == AudioService.PlayerState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist p = audioService.getPlaylist();

				if ((p == null) || (p.getTrackCount() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setContinuePlayback(false);
				}
				else
				{
					if (playlist.isSamePlaylist(p))
					{
						// From here both sides hold one Playlist object, so changes to index or
						// order show on both.
						playlist = p;
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (itemAdapter != null)
						{
							itemAdapter.setPlaylist(p);
						}
					}
				}

				// A pending autoplay starts here when the service was not yet bound during
				// updateAdapter, on the same terms: it does not interrupt running playback.
				final boolean idle = audioService.isStopped()
					|| (audioService.isPaused() && ! playlist.isSamePlaylist(p));

				if (autoPlayTrack >= 0)
				{
					if (idle)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					if (idle)
					{
						playTrack(0);
					}
					playFirstPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// audioService keeps its last value; only serviceBound is cleared.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the main interface of the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connect, sets the service's current file, asks it to merge this screen's cache file,
		// and resyncs so the rows show cache state.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((AudioBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMerge(FILENAME);
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Any pending cache request is dropped together with the binding.
			pendingCacheRequest = null;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible. It is started for a paused
	 * player and stopped by stopBlinking.
	 */
	private ToggleBlinker blinker = new ToggleBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	private boolean cachedFileExists(String url)
	{
		// False when the cache service is not bound, or the URL is null or empty.
		return (cacheService != null) && (url != null) && (url.length() > 0)
			&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu for one track; onContextItemSelected decodes each entry's group and item
	 * ids. With no playlist or an invalid index the menu stays empty. A track item gets a
	 * track-info entry under its title; a null item falls back to a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int requestedTrackIndex)
	{
		if ((playlist != null) && playlist.isValidIndex(requestedTrackIndex))
		{
			AudioItem audioItem = playlist.getTrack(requestedTrackIndex);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; notification, alarm and share depend only
			// on their flags.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(RINGTONE_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(ALARM_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(SHARE_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_share);
			}

			// Downloads are offered by the track's cache status, playback by whether the row is
			// the track the service is on.
			if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
			{
				final CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(audioItem.uri) : CacheItem.getDefault();

				// A pinned track offers delete, a queued or running download offers cancel, and
				// anything else offers download-and-play plus plain download.
				if (cacheItem.pinned)
				{
					menu.add(DELETE_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_delete_download);
				}
				else if ((cacheItem.status == CacheItem.CacheStatus.QUEUED) || (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING))
				{
					menu.add(PURGE_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(DOWNLOAD_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(QUEUE_DOWNLOAD_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_download);
				}
			}

			// Pause or play, stop and restart appear only for the row the service is on in this
			// list, and only while the player is not stopped. Other rows get play-now.
			if ((audioService != null) && ! audioService.isStopped() && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(requestedTrackIndex))
			{
				if (audioService.isPaused())
				{
					menu.add(PLAY_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_play);
				}
				else
				{
					menu.add(PAUSE_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_pause);
				}

				menu.add(STOP_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_stop);
				menu.add(RESET_PROGRESS_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_restart);
			}
			else
			{
				menu.add(PLAY_NOW_MENU_BASE, requestedTrackIndex, 0, R.string.audio_context_menu_play_now);
			}
		}
	}

	/**
	 * Hands the rows the cache service and brings the cache state of the tracks up to date.
	 */
	private void syncCache()
	{
		if ((recyclerView != null) && (recyclerView.getAdapter() != null))
		{
			((PlaylistAdapter) recyclerView.getAdapter()).cacheRequest = cacheService;
		}

		// Only the newest pass is meant to finish; a cancelled one stops its loop early and skips
		// its redraw in onPostExecute.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}

		cacheTask = new CacheUpdateTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Play hands this list over and starts it at its current index. Prev and next go through the
	 * service when it plays this list; otherwise they only move this list's index and redraw.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is requested.
                    intent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

                    if (itemAdapter != null)
                    {
                        itemAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

                    if (itemAdapter != null)
                    {
                        itemAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    final String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    final String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode nextMode, currentMode = getRepeatMode();

                switch (currentMode)
                {
                    case OFF:
                    {
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        final String message = getString(R.string.repeating_current_song);
                        setRepeatMode(nextMode, message);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        final String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextMode, message);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        nextMode = Playlist.RepeatMode.OFF;
                        final String message = getString(R.string.repeat_is_off);
                        setRepeatMode(nextMode, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Inflates the control bar and wires its buttons. It then restores dialog and title state and
	 * obtains the playlist: directly from the resource arrays when nothing needs expanding, else
	 * from the playlist manager. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean startedLoadingTrackInfo = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio361855_activity_title);

		final ViewStub viewStub = findViewById(R.id.music_controls);
		View view;

		if (viewStub != null)
		{
			// setInflatedId(NO_ID) keeps the id that the inflated layout's root already has.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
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

		final ImageButton prev = findViewById(R.id.prev);

		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		final ImageButton next = findViewById(R.id.next);

		if (next != null)
		{
			next.setOnClickListener(this);
		}

		final ImageButton shuffle = findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		final ImageButton repeat = findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; recyclerView is dereferenced here and in many
		// later methods without a check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = ResourceHelper.getAppNameId(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in flight at save time is recorded here and changes the maximum
			// playlist age below.
			startedLoadingTrackInfo = (trackInfoItem != null);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		// A recreated screen has played its launch track already.
		if ((intent != null) && (savedInstanceState == null))
		{
			// Read only on a fresh start, since a recreated screen has already played its launch
			// track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// When the manager is already loading or expanding, the screen waits for its broadcast
		// instead of starting a second request.
		final boolean loading = Audio361855_PlaylistManager.isLoadingOrExpanding(this);

		if (! loading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio361855_track_types, R.array.Audio361855_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				final long maxAgeMilliSecs;

				// Normally a saved list up to one day old, 86,400,000 ms, is requested. While
				// track info is shown or pending, 0 is passed instead.
				if (! (showingTrackInfo || startedLoadingTrackInfo))
				{
					maxAgeMilliSecs = 24 * 60 * 60 * 1000; // one day
				}
				else
				{
					maxAgeMilliSecs = 0;
				}

				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Audio361855/playlist_828751_633959_361855";
				// Tracks come straight from the four resource arrays, with no playlist manager
				// involved.
				final Playlist.PlaylistExpander loaded = expander.addTracks(
					this,
					R.array.Audio361855_track_files,
					R.array.Audio361855_track_titles,
					R.array.Audio361855_track_descriptions,
					R.array.Audio361855_track_types);

				loaded.source = Playlist.PlaylistSource.AUTOMATIC;

				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();

				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();
				updateAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation the restored values
			// stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio361855_track_types, R.array.Audio361855_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion gets its spinner back.
			if (Audio361855_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
	 * index. Id -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int menuItemId = item.getItemId();

		if (menuItemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		switch (groupId)
		{
			case TRACK_INFO_MENU_BASE:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getTrack(menuItemId);

					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						trackInfoItem = selectedItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			case RINGTONE_MENU_BASE:
				if (ringtoneMenuEnabled)
				{
					// On API 23 and later the write-settings grant comes first and storage
					// permission second; onActivityResult resumes the request after the settings
					// screen.
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_CODE_RINGTONE, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, menuItemId);
					}
				}
				break;

			case NOTIFICATION_MENU_BASE:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_CODE_NOTIFICATION, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, menuItemId);
					}
				}
				break;

			case ALARM_MENU_BASE:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(REQUEST_CODE_ALARM, menuItemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, menuItemId);
					}
				}
				break;

			case SHARE_MENU_BASE:
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getTrack(menuItemId);

						if (selectedItem != null)
						{
							String nowPlaying = buildNowPlayingText(selectedItem);

							// Falls back to the app name when the built text comes back empty.
							if (nowPlaying.length() == 0)
							{
								final String extra = ResourceHelper.getAppName(this, appNameResId);
								nowPlaying = getString(R.string.listening_to, extra);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Download-and-play builds a pending play intent for the track with this playlist's
			// id, the manager's action prefix and a pending load intent. It passes that intent
			// along with the download request, with autoplay set.
			case DOWNLOAD_MENU_BASE:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getTrack(menuItemId);

					if ((selectedItem != null) && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise resolve to the
						// same one.
						final int serviceRequestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = selectedItem.title;

						final Intent playIntent = new Intent("com.ralreria.Michael.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.ralreria.Michael.extra.TRACK_INDEX", menuItemId);
						playIntent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_MANAGER_PREFIX",
							Audio361855_PlaylistManager.getActionPrefix());

						if ((title != null) && ! title.isEmpty())
						{
							playIntent.putExtra("com.ralreria.Michael.extra.TITLE", title);
						}

						// The load intent reads the saved playlist, so this list is saved first.
						savePlaylist();
						final Intent loadIntent = Audio361855_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.ralreria.Michael.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent autoplayPIntent = PendingIntent.getService(this, serviceRequestCode, playIntent, 0);

						// A null pending intent ends the action with an error toast.
						if (autoplayPIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}

						// When bound, the service is called directly; otherwise it is started with
						// an equivalent DOWNLOAD intent.
						if (cacheService != null)
						{
							cacheService.downloadFile(selectedItem.uri, false, true, autoplayPIntent);
						}
						else
						{
							final Intent intent = new Intent("com.ralreria.Michael.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralreria.Michael.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.ralreria.Michael.extra.AUTOPLAY", true);
							intent.putExtra("com.ralreria.Michael.extra.AUTOPLAY_INTENT", autoplayPIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case QUEUE_DOWNLOAD_MENU_BASE:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getTrack(menuItemId);

					if ((selectedItem != null) && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(selectedItem.uri);
						}
						else
						{
							final Intent intent = new Intent("com.ralreria.Michael.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralreria.Michael.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.ralreria.Michael.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case PURGE_MENU_BASE:
				// Cancelling needs the bound cache service; there is no intent path for it.
				if ((playlist != null) && (cacheService != null))
				{
					final AudioItem selectedItem = playlist.getTrack(menuItemId);

					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case PLAY_MENU_BASE:
			case PLAY_NOW_MENU_BASE:
				playTrack(menuItemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case PAUSE_MENU_BASE:
				if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
				{
					audioService.errorCount = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case STOP_MENU_BASE:
				if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
				{
					audioService.errorCount = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// For the track the service is on, it seeks to 0 and clears the stored progress. For
			// other tracks it only clears stored progress, which needs the cache service. Rows are
			// redrawn only if something changed.
			case RESET_PROGRESS_MENU_BASE:
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
					{
						audioService.errorCount = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getTrackUri(menuItemId), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackUri(menuItemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the downloaded file directly when the cache service is bound, else through a
			// DELETE intent.
			case DELETE_MENU_BASE:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getTrack(menuItemId);

					if (selectedItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFile(selectedItem.uri);
						}
						else
						{
							final Intent intent = new Intent("com.ralreria.Michael.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralreria.Michael.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

        return true;
    }

	/**
	 * Removes the share item or the refresh item when disabled. refreshItem is kept so the spinner
	 * can run, replaying a start requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	/**
	 * Builds each managed dialog once per id; onPrepareDialog fills in its content. Both ways of
	 * closing the info dialog clear showingTrackInfo, so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and clears trackInfoItem. A
				// live-stream callback then finds its item no longer current and shows nothing.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return (dialog);
	}

	/**
	 * Cancels any lookup and drops the service reference; onStop has already unbound the services.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items marked handled return true; all others go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		boolean result;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// The list scrolls to the track the service is on; without one the toast says so.
				if (isPlayingCurrentPlaylist() && (playlist.getCurrentIndex() != -1))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The share text prefers the service's now-playing text plus a shareable URI when the
			// player is prepared. It falls back to this list's current track, and finally to the
			// app name.
			case R.id.share:
			{
				String s = "";

				if ((audioService != null) && audioService.isPrepared())
				{
					String currentTrackTitle = audioService.getNowPlayingText();

					if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) &&
						! currentTrackTitle.equals(getString(R.string.no_track)))
					{
						s = getString(R.string.listening_to, currentTrackTitle);
					}

					AudioItem currentTrack = audioService.getCurrentItem();

					if ((currentTrack != null) && currentTrack.hasShareableUrl())
					{
						if (s.length() > 0)
						{
							s += " ";
						}

						s += currentTrack.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = playlist.getCurrentTrack();
					s = buildNowPlayingText(currentItem);
				}

				if (s.length() == 0)
				{
					final String extra = ResourceHelper.getAppName(this, appNameResId);
					s = getString(R.string.listening_to, extra);
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.refresh:
				// The scroll row is saved before the list is rebuilt, so updateAdapter can scroll
				// back to it.
				savePlaylistState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}

		if (! handled)
		{
			result = super.onOptionsItemSelected(item);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Saves the scroll row and track state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the title and hides the heading, rule and text of each empty
	 * field. For the progress dialog, it starts the right lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (! showingTrackInfo || (trackInfoView == null))
				{
                    return;
                }
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String s;
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        s = trackTitle;
                    }
                    else
                    {
                        s = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(s);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                View descrLine = trackInfoView.findViewById(R.id.description_line);
                TextView descrTextView = trackInfoView.findViewById(R.id.description_text);
                final ScrollView scrollView;

                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descrHeading != null)
                    {
                        descrHeading.setVisibility(View.VISIBLE);
                    }
                    if (descrLine != null)
                    {
                        descrLine.setVisibility(View.VISIBLE);
                    }
                    if (descrTextView != null)
                    {
                        descrTextView.setText(trackDescription);
                        descrTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after layout, once the description's height is known.
                        scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post
                            (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (descrHeading != null)
                    {
                        descrHeading.setVisibility(View.GONE);
                    }
                    if (descrLine != null)
                    {
                        descrLine.setVisibility(View.GONE);
                    }
                    if (descrTextView != null)
                    {
                        descrTextView.setVisibility(View.GONE);
                    }
                }
				break;

			// A live stream queries stream metadata unless the same URI has just given none; in
			// that case the dialog opens at once without statistics. Files and assets read their
			// tags through a callback, a fallback and an error handler. With no item, a toast
			// replaces the dialog.
			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem currentTrackInfoItem = trackInfoItem;
				if (currentTrackInfoItem != null)
				{
					if (currentTrackInfoItem.type.isLiveStream())
					{
						final String html = currentTrackInfoItem.uri;
						if (hasNewHtml(html))
						{
							trackInfoItem = currentTrackInfoItem;
							final TaskCallback liveCallback = new TaskCallback()
							{
								@Override
								public void onTaskComplete(ShoutcastMetadata metadata)
								{
									// Results for an item other than the current request are
									// dropped.
									if (trackInfoItem == currentTrackInfoItem)
									{
										if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
										{
											lastBadHtml = null;
										}
										else
										{
											lastBadHtml = html;
											metadata = ShoutcastMetadata.empty();
										}

										showTrackInfo(currentTrackInfoItem, metadata);
									}
								}
							};
							final LiveStreamMetadataTask liveTask = new LiveStreamMetadataTask(liveCallback);
							trackInfoTask = liveTask;
							liveTask.execute(new String[]{html});
							return;
						}

						showTrackInfo(currentTrackInfoItem, ShoutcastMetadata.empty());
						return;
					}

					trackInfoItem = currentTrackInfoItem;
					// Tag lookups hand the file's tags to the metadata callback, a file without
					// tags to the fallback and a failed lookup to the error runnable.
					final Audio361855MetadataCallback cb = new Audio361855MetadataCallback(this, currentTrackInfoItem);
					final Audio361855FallbackRunnable fallback = new Audio361855FallbackRunnable(this, currentTrackInfoItem);
					final Audio361855ErrorRunnable error = new Audio361855ErrorRunnable(this);

					// An asset path gets the playlist folder as a prefix when one is set: folder
					// "a" and URI "b.mp3" give "a/b.mp3".
					if (currentTrackInfoItem.isAsset())
					{
						final AssetMetadataTask assetTask = new AssetMetadataTask(cb, fallback, error);
						trackInfoTask = assetTask;

						try
						{
							final String url = currentTrackInfoItem.uri;
							final String folder = playlist.folder;
							final String path;

							if ((folder != null) && ! "".equals(folder))
							{
								path = folder + "/" + url;
							}
							else
							{
								path = url;
							}

							assetTask.read(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											Toast.makeText(Audio361855.this,
												getString(R.string.track_file_not_found, currentTrackInfoItem.uri),
												Toast.LENGTH_LONG).show();
										}
									}
								);
							}
						}
						return;
					}

					final StreamMetadataTask streamTask = new StreamMetadataTask(cb, fallback, error);
					trackInfoTask = streamTask;
					streamTask.execute(new String[]{currentTrackInfoItem.uri});
					return;
				}

				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								Toast.makeText(Audio361855.this, R.string.cannot_get_track_info_for_this_stream,
									Toast.LENGTH_LONG).show();
							}
						}
					);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			final SubMenu shuffleModeMenu = shuffleItem.getSubMenu();

			if (shuffleModeMenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem item = shuffleModeMenu.findItem(itemId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			final SubMenu repeatModeMenu = repeatItem.getSubMenu();

			if (repeatModeMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				final MenuItem item = repeatModeMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The sound is applied only if the first result is granted. The pending request is cleared in
	 * every case, including unknown codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.requestCode = -1;
		this.trackIndex = -1;
	}

	/**
	 * For expandable lists, returning from the background acts on the manager's status. EXPANDED
	 * starts a new expansion, and SAVED reloads the saved list with a one-day limit; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resetAdState();

			final PlaylistStatus playlistStatus = Audio361855_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Restore any saved instance state for this activity.
	 * @param savedInstanceState Bundle of the saved instance state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Resume the activity.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save any instance state of the activity.
	 * @param savedInstanceState Bundle of the saved instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

        final AudioItem gettingTrackInfoItem = trackInfoItem;
        if (gettingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Binds the audio service once, starts and binds the cache service, registers the four local
	 * receivers and refreshes the controls. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;
			// The START action with player type 0 binds, and creates the service if needed,
			// without asking it to play.
			final Intent intent = new Intent("com.ralreria.Michael.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralreria.Michael.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started too, so downloads outlive the binding.
		if (! cacheBound)
		{
			final Intent intent = new Intent("com.ralreria.Michael.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.broadcast.STATE_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralreria.Michael.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralreria.Michael.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralreria.Michael.Audio361855.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			// Status changes, loads and deletions all lead AudioCacheServiceReceiver to redraw the
			// rows; a load also resyncs cache state.
			IntentFilter filter = new IntentFilter("com.ralreria.Michael.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ralreria.Michael.AudioCache.broadcast.LOADED");
			filter.addAction("com.ralreria.Michael.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updatePlayerControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, and cancels
	 * cache reconciliation. It then unbinds both services and unregisters the receivers; cached
	 * title and seek bar views are dropped, and the spinner is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        if (playlistExpandable && ! Audio361855_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

        // With seekBar null, the progressUpdater chain ends at its next tick.
        titleView = null;
        seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * A -1 background leaves the control bar's color as it is. The foreground, -1 included, goes
	 * to applyToolbarColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarBackground, int actionBarForeground)
	{
		if (actionBarBackground != -1)
		{
			toolbarColor = actionBarBackground;

			LinearLayout parent = findViewById(R.id.music_controls);

			if (parent != null)
			{
				parent.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(actionBarForeground);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio361855_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return featureHelper.isEnabled(this, "material");
	}

	/**
	 * Returning from the write-settings screen resumes the pending sound request once the grant is
	 * given, and drops it otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((this.requestCode != -1) && (trackIndex != -1))
				{
					applySoundWithPermission(this.requestCode, trackIndex);
				}
			}
			else
			{
				this.requestCode = -1;
				trackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the files and the player.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; doInBackground reads the activity's fields from a
		 * worker thread.
		 */
		Audio361855 activity;

		/**
		 * Runs only with both a playlist and the cache service, walking the tracks until done or
		 * cancelled. A pinned file is unpinned when caching is off or the file is gone. A
		 * downloaded file is pinned when caching is on and the file exists, else reset to NONE.
		 * With the audio service present, it also handles queued downloads and player statuses.
		 * The result tells onPostExecute whether rows need redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				final boolean tracksCached = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.getTrackCount();

					for (int index = 0; (index < trackCount) && !isCancelled(); ++index)
					{
						final AudioItem item = activity.playlist.getTrack(index);

						if (item != null)
						{
							final String url = item.uri;
							final boolean isCurrentTrack = item.matches(currentTrack);

							if (activity.cacheService.hasFile(url))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.pinned)
								{
									if (! (tracksCached && activity.cachedFileExists(url)))
									{
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (tracksCached && activity.cachedFileExists(url))
									{
										activity.cacheService.setPinned(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								// cacheStatus comes from the item read before the changes above,
								// not from the state just written.
								final CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// With auto-download on, a queued downloadable file is started. A
								// playing or streaming status on a track the service is not on
								// becomes STOPPED.
								if (autoDownload && (cacheStatus == CacheItem.CacheStatus.QUEUED))
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
									(cacheStatus == CacheItem.CacheStatus.STREAMING)) && (! isCurrent || ! isCurrentTrack))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The track the service is on gets STREAMING or PLAYING while playing,
							// and PAUSED while paused.
							if (isCurrent && isCurrentTrack)
							{
								final CacheItem.CacheStatus newStatus;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else
								{
									// A player that is neither playing nor paused leaves the
									// current track's status unchanged.
									if (! activity.audioService.isPaused())
									{
										continue;
									}

									newStatus = CacheItem.CacheStatus.PAUSED;
								}

								activity.cacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only pinning is reconciled and player statuses
					// are left alone.
					final int trackCount = activity.playlist.getTrackCount();

					for (int index = 0; (index < trackCount) && !isCancelled(); ++index)
					{
						final AudioItem item = activity.playlist.getTrack(index);

						if (item != null)
						{
							final String url = item.uri;

							if (activity.cacheService.hasFile(url))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.pinned)
								{
									if (tracksCached && activity.cachedFileExists(url))
									{
										continue;
									}

									activity.cacheService.setPinned(url, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (tracksCached && activity.cachedFileExists(url))
									{
										activity.cacheService.setPinned(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws only when an uncancelled pass changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean changed = (Boolean) result;

			if (! isCancelled() && changed && (activity.recyclerView != null))
			{
				final RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();

				if (itemAdapter != null)
				{
					itemAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
