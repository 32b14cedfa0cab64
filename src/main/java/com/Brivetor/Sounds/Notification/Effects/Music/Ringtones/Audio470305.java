/*
 * Shows one playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * view its track info, or manage its cached download. onStart binds the audio and cache services
 * and registers three local broadcast receivers, and onStop saves the list, cancels the sync task,
 * unbinds and unregisters them. The list is built from resource arrays when it cannot expand;
 * otherwise Audio470305_PlaylistManager loads or expands it, and its broadcasts replace `playlist`
 * and hand it to the service. Shuffle and repeat modes live in shared preferences. Audio
 * broadcasts update the screen only while the service holds this activity's playlist.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons and both listeners of
 * TrackListAdapter, which is why refreshList builds the adapter with `this` three times.
 * Selections arrive in onTrackSelected, and context menus are built by onCreateTrackContextMenu
 * and handled by onContextItemSelected.
 */
public class Audio470305
        extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackContextListener {

    // playlist manager intent actions
    private static final String LOAD_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.action.LOAD";
    /**
     * With LOAD_ACTION and EXPAND_ACTION, these are the three commands sent to
     * Audio470305_PlaylistManager, by loadSavedPlaylist, savePlaylist and expandPlaylist. Each one
     * names the same PLAYLIST_FILENAME, so load, save and expand all work on one file.
     */
    private static final String SAVE_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.action.EXPAND";

    // audio service broadcast actions
    private static final String STATE_CHANGED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED";
    /**
     * These actions and STATE_CHANGED_ACTION make up the filter that onStart registers for
     * AudioServiceReceiver. That receiver drops every one of them unless serviceHoldsThisPlaylist
     * is true, so events from another playlist's playback never touch this screen.
     */
    private static final String TRACK_CHANGED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ERROR_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR";

    /**
     * The two outcomes of a SetRingtoneService request started by setSoundFile. onStart registers
     * them for SetRingtoneReceiver.
     */
    private static final String SET_RINGTONE_RESULT_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    /**
     * Replies from the playlist manager, handled by PlaylistManagerReceiver. A loaded or expanded
     * list replaces `playlist`. A not-loaded reply triggers expandPlaylist. An error whose status
     * is ERROR_EXPANDING stops the refresh spinner.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // service actions
    private static final String AUDIO_START_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.audio.action.START";
    /**
     * Only the update-and-play context action uses AUDIO_PLAY_ACTION directly, wrapping it in a
     * PendingIntent that fires once a download ends. The other play requests use
     * audioService.getPlayAction(). AUDIO_START_ACTION is used only as the bind intent in onStart.
     */
    private static final String AUDIO_PLAY_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    /**
     * The cache actions are fallbacks used when cacheService is not yet bound. The same work then
     * goes to AudioCacheService as a started-service intent instead of a direct method call.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";
    private static final String DOWNLOAD_CANCEL_ACTION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";

    // audio service extras
    private static final String EXTRA_TRACK_INDEX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";
    /**
     * Player type is always sent as 0 in the intents built here, whatever `playerType` holds.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    // audio cache extras
    private static final String EXTRA_FILENAME = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    /**
     * Sent to AudioCacheLoader in cacheConnection, together with the activity's own cache
     * filename, so that file is merged into the shared cache.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FROM_URI = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";

    // playlist manager extras
    private static final String PLAYLIST_EXTRA_FILENAME = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    /**
     * Filled from the maxAge argument of loadSavedPlaylist. onCreate and onRestart pass
     * MAX_SAVED_AGE_MILLISECS, or 0 while a track info dialog is shown or being fetched.
     */
    private static final String PLAYLIST_EXTRA_MAX_AGE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * expandPlaylist always sets this extra to true, so the manager also writes the expanded list
     * to PLAYLIST_FILENAME.
     */
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read in the PLAYLIST_ERROR_ACTION branch and turned into a PlaylistStatus with valueOf. Only
     * ERROR_EXPANDING has any effect there.
     */
    private static final String PLAYLIST_EXTRA_STATUS = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";

    // set ringtone service extras
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    /**
     * The audio item, the playlist's asset folder and one SOUND_TYPE_ value go to
     * SetRingtoneService together, as built in setSoundFile.
     */
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";

    /**
     * One JSON file for loading, saving and expanding this list, and also for the load intent
     * embedded in the update-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio470305_playlist.json";
    /**
     * Used as both the builder's id and its playlistId, in onCreate and in expandPlaylist.
     * Playlists built either way therefore carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio470305/playlist_0";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so one day. It is sent as the maximum age of the saved
     * playlist file when loading it.
     */
    private static final long MAX_SAVED_AGE_MILLISECS = 86400000L;
    /**
     * The shared cache file that cacheConnection switches the cache service to when it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * This activity's own cache file. When it is not already loaded and is not the service's
     * current file, it is merged into the shared cache and then deleted.
     */
    private static final String ACTIVITY_CACHE_FILENAME = "Audio470305_cache.dat";

    // dialog types
    private static final int DIALOG_GET_METADATA = 3;

    /**
     * Static, so one checker serves every instance of this activity. isParentReachable is its only
     * caller.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
    // dynamically determined index of this activity's class
    int activityIndex = -1;
    // manager / receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created in onStart only while its field is null, and reset to null in
     * onStop after unregistering. The field therefore also records whether the receiver is
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is created on every cache-service connection and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // settings / preferences
    private SharedPreferences getPrefs() {
        // A named preferences file that holds only the shuffle and repeat modes. The list scroll
        // position goes to getPreferences(MODE_PRIVATE) instead, which is a separate file.
        return getSharedPreferences("com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below are written by showTrackInfo and saved and
     * restored across recreation. onPrepareDialog can then rebuild an open track info dialog from
     * them without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it. showTrackInfo, cancelling
     * the progress dialog, a failed asset open and onDestroy clear it. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * The URL of the last item whose info dialog was shown. isNewBadHtml compares against it so a
     * live stream with that same URL is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * The text last given to setTrackTitle, kept even when the view is missing. It is saved as
     * "StatusText", and the Stopped and now-playing branches compare it with R.string.no_track.
     */
    private String statusText;

    private boolean playlistExpandable; // the playlist can be expanded dynamically by the playlist manager
    private boolean startPlayback; // play the first track once the playlist is ready
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView; // shows the active playlist
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is non-null only when needRefresh was true as the menu was built,
     * and startRefresh and stopRefresh expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when startRefresh ran before the menu existed. onCreateOptionsMenu then starts the
     * spinner once refreshItem is available. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true for an expandable playlist and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should show its data. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. Manager broadcasts replace it, and when the service already holds
     * a matching playlist onServiceConnected replaces it with that same instance.
     */
    private Playlist playlist;
    /**
     * The strip color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int controlsColor;

    /**
     * Builds the share text for one item. Example: title "Radio One", location "Paris", empty
     * country, language "French" gives "Radio One (Paris, French)". A shareable URL is then added
     * after a space. An item with no title uses its URL alone. The result always passes through
     * R.string.listening_to, even when the description is empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String location = item.location;
            String country = item.country;
            String language = item.language;
            boolean hasLocation = location != null && location.length() > 0;
            boolean hasCountry = country != null && country.length() > 0;
            boolean hasLanguage = language != null && language.length() > 0;
            // The parentheses are added only when at least one of location, country or language is
            // non-empty. Otherwise the bare title is used.
            if (hasLocation || hasCountry || hasLanguage) {
                description = item.title;
                description += " (";
                if (hasLocation) {
                    description += location;
                    if (hasCountry) {
                        description += ", " + country;
                    }
                    if (hasLanguage) {
                        description += ", " + language;
                    }
                } else if (hasCountry) {
                    description = description + country;
                    if (hasLanguage) {
                        description += ", " + language;
                    }
                } else if (hasLanguage) {
                    description += language;
                }
                description += ")";
            } else {
                description = item.title;
            }
            // Applies only in the titled branch. An untitled item already uses its URL as the
            // whole description.
            if (item.hasShareableUrl()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            description = item.url;
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request in pendingGroup and pendingPosition, then makes sure storage write
     * permission is held. The group number doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type. With permission already
     * held, it calls setSoundFile at once and clears the pending pair.
     */
    private void chooseSound(int group, int position) {
        pendingGroup = group;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user sees a confirm dialog first,
            // and permission is requested only if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // do now
                                // The request code is pendingGroup, the same value as `group`,
                                // which onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio470305.this
                                        , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                        , pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL: // later
                            // Cancel, and any other button, drops the pending request, so a later
                            // permission result finds -1 and does nothing useful.
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                            default:
                                pendingGroup = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale needed: asks straight away, again with the group as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        group);
            }
        } else {
            // Only the three sound groups map to a sound type. Any other group value reaches no
            // case and sets nothing.
            switch (group) {
                case GROUP_RINGTONE:
                    setSoundFile(position, SOUND_TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    setSoundFile(position, SOUND_TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM_SOUND:
                    setSoundFile(position, SOUND_TYPE_ALARM);
                    break;
            }
            // Cleared after dispatch so an unrelated later callback cannot replay the request.
            pendingGroup = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and a phone for the ringtone type. Each failure shows its own toast
     * and stops. On success the item, the playlist folder and the sound type go to
     * SetRingtoneService, which reports back through the SET_RINGTONE_ broadcasts.
     */
    private void setSoundFile(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Out-of-range positions, including the -1 of a cleared pendingPosition, give null
                // here and end in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasPhone() && soundType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the loader and pending item at once, then posts the dialog work to `handler`, which
     * was created on the main thread. `good` is false for null and for the very instance returned
     * by TrackInfo.empty(). Empty info still opens the dialog, with just the item's title and
     * description.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoLoader = null;
        pendingItem = null;
        // An identity check, so only the shared empty instance counts as empty. Another TrackInfo
        // with blank fields counts as good.
        final boolean good = trackInfo != null && trackInfo != TrackInfo.empty();
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_METADATA);
                    if (good) {
                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title. Otherwise it is just the item title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + eol + eol + trackInfo.getSongTitle() : item.title;
                        // Five lines joined with the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, max listeners, and
                        // bitrate.
                        trackInfoShoutcast = getString(trackInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // save the data in a member and use onPrepareDialog to populate the fields
                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the fields only while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    // Records this URL. For a live stream, asking for the same item again then
                    // skips StreamInfoTask in onPrepareDialog and shows empty info at once.
                    if (isNewBadHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
     * other mode reset the shuffle icon and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's queue, redraws the indicator,
     * saves the mode name in preferences, and shows the optional message. With SHUFFLE, the
     * activity's new order is reused for the service where the sizes allow, so both lists follow
     * one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean applied = false;
                // Example: the activity list has 12 tracks and is shuffled. A service queue that
                // is empty or also has 12 items gets a copy of that order. A queue of 20 items
                // does not match, so it shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null) {
                    // if the queue has not yet been loaded or the queue and the internal playlist have the
                    // same number of tracks, apply the shuffle order to the queue as well
                    if (audioPlaylist.items == null
                            || audioPlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == audioPlaylist.items.size()) {
                        // Copied into a new list so that later changes to either order do not show
                        // up in the other.
                        audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        applied = true;
                    }
                }
                if (!applied) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so getSavedShuffleMode sees the new value straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the accent tint. Any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(Audio470305.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's list, then redraws the indicator,
     * saves the mode name and shows the optional message. Without a bound service only the local
     * list and the preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the `which` argument. Back or an
     * outside touch goes to cancelListener instead, so callers clear their pending state in both
     * places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows Pause only when playing is true and the service holds this playlist. While another
     * playlist plays, this screen still shows Play. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && serviceHoldsThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise the file path
     * comes from the service and is checked on disk. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Carries a sound request across the permission dialog or the system write-settings screen. -1
     * in either field means nothing is pending.
     */
    private int pendingGroup = -1;
    private int pendingPosition = -1;

    /**
     * OK opens the system screen for this package. Its answer comes back through onActivityResult
     * under CHANGE_SOUND_SETTINGS, and pendingGroup and pendingPosition carry the request across.
     */
    private void requestWriteSettings(int group, int position) {
        pendingGroup = group;
        pendingPosition = position;
        // Unlike chooseSound, this always asks first. The neutral and negative cases clear the
        // pending request, the same as cancelling.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // set now
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Brivetor.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, CHANGE_SOUND_SETTINGS); // calls onActivityResult
                                break;
                            case DialogInterface.BUTTON_NEUTRAL: // later
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                            default:
                                pendingGroup = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * One Toast is created lazily and reused, so each showMessage replaces the text of the same
     * toast rather than queuing a new one.
     */
    private Toast toast = null;

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Initial value, used until applyColors sets the colors from the theme or the toolbar swatch.
     */
    private int accentColor = -536870913;      // highlight color
    private int secondaryColor = -536870913;   // inactive icon color

    /**
     * -1 means take the accent color from the toolbar theme. If no toolbar theme is set,
     * accentColor keeps its earlier value. The secondary color comes from the theme's inactive
     * color for that accent. onCreate calls this with -1 first, and onToolbarSwatchReady calls it
     * again with the swatch.
     */
    private void applyColors(int colorAccent) {
        if (colorAccent == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorAccent = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentColor = colorAccent;
            }
        } else {
            accentColor = colorAccent;
        }

        // When no toolbar theme is set, the inactive icons get the same color as the accent.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }

        // playback UI elements
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // change the text color of the track name
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // previous and next UI elements
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle and repeat indicators
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Request code for the write-settings screen, matched in onActivityResult. The permission
     * request codes are the group numbers, which arrive in a different callback.
     */
    private static final int CHANGE_SOUND_SETTINGS = 50;

    /**
     * serviceBinding goes true before bindService in onStart, so a second onStart does not bind
     * again while a connection is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * cacheBound keeps onStart from binding twice. cacheService is the instance taken from the
     * binder in cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheController cacheController;

    /**
     * All four features are on. The ringtone menu entry also needs hasPhone, and the share icon is
     * pinned to the toolbar when showShareAction is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each run of the blink runnable, so the current time alternates between visible
     * and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 for none. It is used once, by
     * onServiceConnected or refreshList, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Created as an instance field, so it is bound to the main thread's looper. Posting to it
     * moves work onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * On connect, takes the service from the binder, refreshes the player UI and starts the blink
     * if this playlist is paused. It then merges the playlists: a matching service queue replaces
     * the activity's list, and an empty queue receives the activity's list. Next comes any pending
     * autoplay, and finally the shuffle and repeat indicators are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null) {
                if (serviceHoldsThisPlaylist()) {
                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // check if the queue already exists
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty queue that is not the same playlist is left alone, so the service
                // goes on with the other playlist.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // does the service playlist match the current internal playlist?
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Both the activity and the adapter switch to the service's own instance,
                        // so the service's current index and state show up directly in the list.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.resetQueue(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // clear and rebuild the audio service queue
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.resetQueue(false);
                }
                // A track index from the launch intent wins over starting at track 0. As in
                // refreshList, either plays only if the service is stopped, or paused on another
                // playlist. Both flags are cleared so refreshList does not start playback a second
                // time.
                boolean idle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: the intent asked for track 4 and the service is stopped, so track 4
                // plays. If the service is playing anything, or paused on this same playlist,
                // nothing starts, yet both flags are still cleared.
                if (autoPlayTrack >= 0) { // autoplay a track, if asked
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) { // autoplay first track, if asked
                    if (idle) {
                        playTrack(0); // play the first track
                    }
                    startPlayback = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored modes even after the playlist was swapped.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here.
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the service to the shared cache file, merges this activity's old cache
     * file into it when needed, then starts a CacheSyncTask to reconcile cache states with the
     * files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // switch the service to the shared cache file
            if (AUDIO_CACHE_FILENAME.length() > 0) {
                // Three cases. A cache under another non-empty name is saved and released, then
                // the switch passes false. A cache with no name switches with true. No cache at
                // all switches with false.
                if (cacheService.currentCache != null) {
                    if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.releaseCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
                }
            }

            // merge this activity's own cache file into the shared one
            // Skips the merge when that file is already loaded or is the service's current cache,
            // so it is never merged twice or into itself.
            if (ACTIVITY_CACHE_FILENAME.length() > 0
                    && AudioCacheService.getCache(ACTIVITY_CACHE_FILENAME) == null
                    && !ACTIVITY_CACHE_FILENAME.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, ACTIVITY_CACHE_FILENAME);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                cacheService.startService(intent);
            }

            // The activity reference is set before execute because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio470305.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, using titleVisible as
     * the next state.
     */
    private DelayedRunner delayedRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // starts blinking the current time while playback is paused
    private void startBlinking() {
        // The running flag keeps a second call from posting the runnable again while one is
        // already pending.
        if (delayedRunner != null) {
            if (!delayedRunner.running) {
                delayedRunner.handler.postDelayed(delayedRunner.runnable, delayedRunner.delay);
                delayedRunner.running = true;
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The view is looked up on first use. A missing view leaves the text unset without failing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the seek bar and time from the service position. A position of -1 shows "0:00". It
     * reposts itself every 1000 ms while the service is playing, so it stops after a pause or
     * stop, or when seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looked up on first use, like the current-time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // configuration setting
    private TextView trackTitleView;

    /**
     * statusText is stored even when the view is missing, so the value can be saved and compared
     * later. onStop clears trackTitleView, so the next call finds the view again.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Maps a SOUND_TYPE_ value to its display name. Any other value throws
     * IllegalArgumentException. The callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped. The play/pause buttons, prev/next, seeking and all audio broadcast
     * handling depend on it.
     */
    private boolean serviceHoldsThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Negative positions are ignored. Any other position plays through playTrack, which also hands
     * this playlist to the service.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) { // invalid position
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio, so false means no calls can ring.
     */
    private boolean hasPhone() {
        boolean result = true; // true when no telephony service is available
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Group ids name the action and item ids carry the list position, which is how
     * onContextItemSelected gets both back. Track info is offered only for a non-null item. The
     * sound and share entries depend on their enable flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TYPE_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The item id is the list position. -1, and any group not handled below, go to the superclass.
     * Every handled case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Stores the item, then showDialog(DIALOG_GET_METADATA) runs onPrepareDialog,
                // which picks and starts the info loader.
                case TYPE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GET_METADATA);
                        }
                    }
                    break;
                // Two steps: without write-settings permission, requestWriteSettings runs first
                // and later brings the request back to chooseSound, which then checks the storage
                // permission.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            chooseSound(GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettings(GROUP_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            chooseSound(GROUP_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(GROUP_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            chooseSound(GROUP_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(GROUP_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Builds a plain-text ACTION_SEND. A missing playlist or item shows a toast and
                // starts nothing.
                case ITEM_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = describeItem(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, Constants.getLabelByTabIndex(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Re-downloads a cacheable, non-live track and plays it afterwards. A
                // PendingIntent that plays this index in AudioService, carrying the playlist id,
                // manager prefix, title and an embedded playlist-load PendingIntent, is given to
                // the cache download. The download side fires it when finished.
                case TYPE_UPDATE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                            // retrieve an updated url, then play
                            int requestId = IdGenerator.nextId();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent(AUDIO_PLAY_ACTION,
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio470305_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, title);
                            }
                            // Gives the audio service a way to reload this playlist from
                            // PLAYLIST_FILENAME if it needs to.
                            Intent loadIntent = Audio470305_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with the same URL and autoplay
                                // PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.url,
                                            false,
                                            true,
                                            autoPlayIntent); // sent from File Downloader when done
                                } else { // start the service to download the source data and save it
                                    Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download with no autoplay, only for cacheable tracks that are not live
                // streams.
                case TYPE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url);
                            } else { // start the service to download the source data
                                Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Sends a cancel to FileDownloader only for items that are QUEUED or DOWNLOADING
                // in the current cache, with a timestamp and the cache filename.
                case TYPE_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String url = selectedItem.url;
                            if (cacheService.currentCache != null && url != null && url.length() > 0) {
                                CacheItem.CacheState state = cacheService.currentCache.getState(url);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(DOWNLOAD_CANCEL_ACTION,
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(EXTRA_FROM_URI, url);
                                    cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                                    cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when the cache service is bound, or through a
                // started-service intent when it is not.
                case TYPE_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            } else { // start the service to delete the downloaded file
                                Intent deleteIntent = new Intent(CACHE_DELETE_ACTION,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case TYPE_PLAY:
                case TYPE_RESUME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service holds this playlist and this row is its current
                // track. The queue is reset first, then the service's own pause action is sent.
                case TYPE_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) { // not a change in the play list
                            audioService.startPosition = 0;
                            audioService.resetQueue(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case TYPE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) { // not a change in the play list
                            audioService.startPosition = 0;
                            audioService.resetQueue(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the stored playback position of the track to 0. For the current track of
                // this playlist the player also seeks to 0. When anything changed, the list is
                // redrawn to show the reset.
                case TYPE_CLEAR_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) { // not a change in the play list
                            audioService.startPosition = 0;
                            audioService.resetQueue(false);
                            audioService.seekTo(0); // reset to the beginning
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getTrackKey(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackKey(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Context-menu group ids. onContextItemSelected switches on these and on the GROUP_ values and
     * ITEM_SHARE below.
     */
    private static final int TYPE_TRACK_INFO = 6;

    private static final int TYPE_UPDATE_AND_PLAY = 11;
    private static final int TYPE_DOWNLOAD = 12;
    private static final int TYPE_CANCEL_DOWNLOAD = 13;
    private static final int TYPE_PLAY = 14;
    private static final int TYPE_RESUME = 15;
    private static final int TYPE_PAUSE = 16;
    private static final int TYPE_STOP = 17;
    private static final int TYPE_CLEAR_TRACK = 18;
    private static final int TYPE_DELETE_FILE = 19;

    // context menu groups, also used as permission request codes
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    /**
     * Also a context-menu group. It is never used as a permission request code, so a permission
     * result under 4 would reach the default case.
     */
    private static final int ITEM_SHARE = 4;

    // sound types passed to the set ringtone service
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * Passed to SetRingtoneService as RINGTONE_EXTRA_RINGTONE_TYPE. getSoundTypeName accepts only
     * these three values.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Dialog ids for the legacy showDialog mechanism. onCreateDialog builds them and
     * onPrepareDialog fills them on each show.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470305_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The same resource array is used in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A strip of -1 leaves the controls background as it is. The swatch always goes to
     * applyColors, where -1 means use the theme's accent.
     */
    @Override
    protected void onToolbarSwatchReady(int strip, int swatch) {
        if (strip != -1) {
            controlsColor = strip;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyColors(swatch);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before any refreshList. Saved state is restored before the
     * launch intent is read, so that startPlayback can depend on both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtain the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setToolbarTitle(R.string.Audio470305_activity_title);

        // set up the controls
        ViewStub musicControls = findViewById(R.id.music_controls);
        // NO_ID lets the inflated root keep the id from its own layout. If inflation returns null,
        // the stub is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton actionButton;
        actionButton = findViewById(R.id.prev);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }
        actionButton = findViewById(R.id.next);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }

        ImageButton indicator;
        indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // determine index of this activity's class
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0; i < activityClasses.length; i++) {
                if (className.equals(prefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoringMetadata = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringMetadata = pendingItem != null;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plays the first track only on a fresh launch that did not come from the notification.
        // Recreated activities and notification taps never start playback on their own.
        startPlayback = savedInstanceState == null && !fromNotification;

        // While the manager is busy loading or expanding, no new load starts. Only the flags are
        // set, and the spinner shows if an expand is running.
        if (!Audio470305_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // check if we have a saved list to load
                needRefresh = true;
                // Passes 0 instead of one day when a track info dialog is showing or being
                // fetched.
                loadSavedPlaylist(!showingTrackInfo && !restoringMetadata ? MAX_SAVED_AGE_MILLISECS : 0L);
            } else {
                // load the list statically
                Playlist.Builder builder = new Playlist.Builder(PLAYLIST_ID, null);
                builder.playlistId = PLAYLIST_ID;
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio470305_track_files),
                        resources.getStringArray(R.array.Audio470305_track_titles),
                        resources.getStringArray(R.array.Audio470305_track_descriptions),
                        resources.getStringArray(R.array.Audio470305_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.managerPrefix = getClass().getName();
                playlist = builder.build();
                // The service is usually not bound yet here, so autoplay waits for
                // onServiceConnected.
                refreshList();

            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio470305_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // track the initial rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme accent. onToolbarSwatchReady may replace it later.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Handled items return true. The two shuffle cases leave modeChanged false, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean modeChanged = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                modeChanged = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, so refreshList can scroll back to it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                modeChanged = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    modeChanged = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    modeChanged = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    modeChanged = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                modeChanged = true;
                break;

            // Prefers the service's now-playing text and the current item's shareable URL. Without
            // a prepared service it describes the activity's current item. An empty text falls
            // back to the listening_to label for this tab.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        if (!trackName.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackName);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, Constants.getLabelByTabIndex(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                modeChanged = true;
                break;
            }

        }
        return modeChanged || super.onOptionsItemSelected(item);
    }

    /**
     * The playlist goes to the manager through a static setter before the service is started, so
     * the save action finds it there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(SAVE_ACTION,
                null,
                this,
                Audio470305_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio470305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blinking and leaves the current time visible.
     */
    private void stopBlinking() {
        if (delayedRunner != null && currentTimeView != null) {
            delayedRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch(id) {

            case DIALOG_TRACK_INFO:
                // inflate the track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created, and trackInfoView always
                // points to the latest one.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Clearing the flag keeps a later recreation from reopening the
                            // dialog.
                            public void onClick(DialogInterface dialog, int id) {
                                 showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            // An indeterminate progress dialog. Cancelling it cancels the running loader and
            // removes the dialog, so showTrackInfo is not reached through that loader's result.
            case DIALOG_GET_METADATA:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_METADATA);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, artist, album, year, stream status and description, is shown with
                // its text only when that text is non-empty, and hidden with its heading and
                // divider otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View titleView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out,
                            // restoring the offset saved in onSaveInstanceState.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_METADATA:
                // set up the dynamic fields
                if (pendingItem != null) {
                    if (pendingItem.trackType.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.url)) {
                            final AudioItem item = pendingItem;
                            StreamInfoTask task = new StreamInfoTask(new OnContentLoadedListener() {
                                @Override
                                public void onContentLoaded(TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            trackInfoLoader = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        // determine which path to take to get the file
                        OnContentLoadedListener onContentLoadedListener = new OnContentLoadedListener() {
                            @Override
                            public void onContentLoaded(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onContentLoadedListener);
                            trackInfoLoader = task;
                            try {
                                String filename = item.url;
                                // Example: folder "sounds" and url "bell.mp3" open
                                // "sounds/bell.mp3". An empty or null folder opens the URL as
                                // given.
                                String targetDirectory = playlist.folder;
                                if (targetDirectory != null && !"".equals(targetDirectory)) {
                                    filename = targetDirectory + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                task.execute(assetFileDescriptor);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(onContentLoadedListener);
                            trackInfoLoader = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // No pending item, for example after the fetch was cleared, so the progress
                    // dialog is taken down.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_METADATA);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks canWriteSettings again rather than resultCode, because the settings screen reports
     * the grant only through the permission state. A grant resumes the pending request through
     * chooseSound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case CHANGE_SOUND_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingPosition != -1) {
                        chooseSound(pendingGroup, pendingPosition);
                    }
                } else {
                    pendingGroup = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the context-menu group stored by chooseSound. The pending pair is
     * cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFile(pendingPosition, SOUND_TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFile(pendingPosition, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFile(pendingPosition, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreListPosition can return to it.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service only when neither bound nor binding. The cache service is bound
     * unless already bound. Each receiver is registered once, then the player UI is refreshed from
     * whatever service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register the broadcast receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(STATE_CHANGED_ACTION);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            intentFilter.addAction(POSITION_CHANGED_ACTION);
            intentFilter.addAction(TRACK_CHANGED_ACTION);
            intentFilter.addAction(ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(SET_RINGTONE_RESULT_ACTION);
            setRingtoneFilter.addAction(SET_RINGTONE_ERROR_ACTION);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch so its result is not delivered after the activity is
        // gone.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable list, the ad is refreshed and the list is reloaded according to the
     * manager's stored status: EXPANDED expands again, SAVED reloads the file with the one-day
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus currentStatus = Audio470305_PlaylistManager.getStoredStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadSavedPlaylist(MAX_SAVED_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves everything that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu items that match the current modes. Any repeat value not listed keeps the
     * OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        MenuItem subItem;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // show the share action if active or don't show it at all
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefresh is set. A refresh requested before the
        // menu existed starts its spinner here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;

            // hide the refresh action
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio470305_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both audio flags are cleared together, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that the next lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands this playlist to the service and plays its current index. Pause and stop use the
     * service's own actions. Previous and next go through the service when it holds this playlist,
     * and otherwise move the local index and redraw. The indicators toggle shuffle and cycle
     * repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (serviceHoldsThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The saved preference comes first, and it falls back to OFF when nothing is stored. The
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Sets the index, reads the item from the adapter, and does nothing more without an item or a
     * service. Otherwise it hands this playlist to the service, resets the queue and sends the
     * play action for `position`. It then binds the service if needed, or refreshes the player UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.resetQueue(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Cleared so that setTrackTitle looks up the title view again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (-1) turned into 0. With a playlist
     * present it also saves the player state name and the current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) { // -1
                listIndex = 0;
            }

            // save the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gives the manager a bare playlist with this id and the current modes, plus the four resource
     * array ids and the filename. It then starts the expand and shows the refresh spinner. The
     * result comes back as PLAYLIST_EXPANDED_ACTION or an error.
     */
    void expandPlaylist() {
        Intent loadIntent = new Intent(EXPAND_ACTION,
                null,
                getApplicationContext(),
                Audio470305_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(PLAYLIST_ID, null);
        builder.playlistId = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.managerPrefix = getClass().getName();

        Audio470305_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio470305_track_files);
        loadIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio470305_track_titles);
        loadIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio470305_track_descriptions);
        loadIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio470305_track_types);
        loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(loadIntent);

        startRefresh();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
     * scroll position. Autoplay needs both a playlist and a service. The branch with no autoplay
     * request returns early, so startPlayback is cleared only after one of the autoplay branches
     * has run.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // autoplay a track, if asked
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayback) { // autoplay first track, if asked
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(0); // play the first track
                }
            } else {
                return;
            }
            startPlayback = false;
        }
    }

    // hands a newly loaded playlist to the audio service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                Playlist current = playlist;
                boolean unchanged = true;
                // `unchanged` stays true when the service already holds the activity's own
                // instance, or a copy equal to it in every compared field.
                if (current != servicePlaylist) {
                    if (current != null) {
                        unchanged = ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.managerPrefix, current.managerPrefix)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.version, current.version)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the playing
                    // item. Otherwise the item is searched with equals, then by URL ignoring case.
                    // An index still at -1 fails isValidIndex, so the current index is left
                    // unchanged.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, so the adapter can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is always handed over while a service is bound, even when the service
            // had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SET_RINGTONE_RESULT_ACTION.equals(action)) {
            } else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Every event is dropped unless the service holds this playlist. STATE_CHANGED updates the
     * buttons, seek bar, blink and title for each PlaybackState, then redraws the list. The other
     * actions update the position, the title text, or show an error in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!serviceHoldsThisPlaylist()) { // mine didn't cause the event
                return;
            }
            if (STATE_CHANGED_ACTION.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be a PlaybackState name, or valueOf throws.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows Pause straight away and resets progress and time to zero
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // show player state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String status = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no-track string. When the service is stopped and a real
                // title was shown, the title is blanked instead.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if (TRACK_CHANGED_ACTION.equals(action)) {
            } else if (ERROR_ACTION.equals(action)) {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Loaded and expanded lists replace `playlist` while keeping the current modes, go to the
     * service through syncServicePlaylist, and refresh the list and indicators. A not-loaded reply
     * starts an expand. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // This starts no playback. It only decides whether the loaded list is handed to the
                // service below. It must be computed before `playlist` is replaced, because it
                // compares the service's queue with the list shown before the load.
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio470305.this.playlist));

                // save the current modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio470305_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // update the modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved again, which the expanded branch does not do
                    // here since the manager saves after expanding.
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap, the seek bar and buttons may now belong to this playlist, so
                    // the UI is refreshed and the blink restarted if it is paused.
                    updatePlayerUi();

                    if (audioService != null && serviceHoldsThisPlaylist()) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No usable saved list, for example one older than the maximum age, so the list is
                // rebuilt by expanding.
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same decision as the loaded branch, and it must also be computed before
                // `playlist` is replaced.
                boolean handToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio470305.this.playlist));

                // save the current modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio470305_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // update the modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist was returned.
                stopRefresh();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {

            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String statusString = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusString != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusString);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }


    /**
     * With no refresh item yet, the spinner is deferred through progressWhenReady until
     * onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean deferred = true;
        if (refreshItem != null) {
            deferred = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = deferred;
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * With this playlist in the service, it enables the seek bar and, once prepared, fills its
     * max, position, times and title, schedules progress updates while playing, and attaches the
     * seek listener. Otherwise it resets the seek bar, times and title to the idle state, stops
     * the blink and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHoldsThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no real title is shown, so an error or
                    // status text already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call. Only user drags seek, and only while
                // the service holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHoldsThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED_ACTION, or with PLAYLIST_NOT_LOADED_ACTION, which
     * leads to expandPlaylist.
     */
    private void loadSavedPlaylist(long maxAge) {
        Intent loadIntent = new Intent(LOAD_ACTION,
                null,
                this,
                Audio470305_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE, maxAge);
        startService(loadIntent);
    }

    /**
     * Runs in the background and makes the cache state of every track agree with the files on disk
     * and with the service's playback. It starts queued downloads when online, and clears playing
     * or streaming states left from tracks no longer current. onPostExecute redraws the list if
     * anything changed.
     */
    private final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

        Audio470305 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean hasChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean storageMounted = false;
                String state = Environment.getExternalStorageState();
                // Read-only media counts as mounted too, since only the existence of each file is
                // checked.
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageMounted = true;
                }
                boolean connected = NetworkChecker.isConnected();

                // check each cached file to see if it is still available,
                // start queued downloads and update the playing state
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no track
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean currentTrack = false;
                            String url = item.url;
                            if (currentItem != null
                                    && item.url != null
                                    && currentItem.url != null) {
                                // URLs are compared after normalizing and ignoring case, so small
                                // differences in form still match the playing track.
                                currentTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A saved item loses its flag when its file is gone. A DOWNLOADED
                                // item gains the flag when its file exists, and drops to NONE
                                // otherwise. Both outcomes count as a change.
                                if (cacheItem.saved) {
                                    // check that the offline file still exists
                                    boolean fileIsAvailable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileIsAvailable) {
                                        // remove the flag
                                        activity.cacheService.setItemFlag(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check that the offline file still exists
                                    boolean fileIsAvailable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileIsAvailable) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                // is this item queued? download it?
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items download only while connected, and only when
                                // cacheable and not a live stream.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentTrack) { // has changed
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Otherwise it is left as set
                            // above.
                            if (samePlaylist && currentTrack) { // same
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service: only check the offline files
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // check that the offline file still exists
                                    boolean fileIsAvailable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileIsAvailable) {
                                        // remove the flag
                                        activity.cacheService.setItemFlag(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check that the offline file still exists
                                    boolean fileIsAvailable = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileIsAvailable) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }

            }
            return hasChanged;
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // A cancelled task changes nothing. Otherwise the adapter is redrawn only when some
            // state changed.
            if (!isCancelled()) {
                if (hasChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
