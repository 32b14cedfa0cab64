/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, storing each
 * step's status in memory and in private shared preferences and reporting outcomes through local
 * broadcasts. The static currentPlaylist carries the playlist between intents: a successful load
 * sets it, expand reads it and replaces it with the built result, and save writes it to a file. A
 * cancel intent is acted on in onStartCommand, which sets flags that the worker checks after
 * loading or building. Callers can read the stored status through the static query methods without
 * talking to the service.
 */
package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470305_PlaylistManager extends IntentService {
   
    /**
     * Each action string selects one branch in onHandleIntent; ACTION_CANCEL is also checked in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager.action.CANCEL";
    
    /**
     * Shared preferences file holding a single entry under STATUS_BASE, the name of the latest
     * PlaylistStatus.
     */
    private static final String PREFS_NAME = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305.PlaylistManager";
    private static final String STATUS_BASE = "STATUS";
    
    private static final String EXTRA_FILENAME             = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID        = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID         = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS              = "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Builder expander;
    /**
     * Only set to true, in onStartCommand; nothing here clears it, so every later intent this
     * instance handles sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance and can be read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast send this value's name, so it must be set before
     * they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // keeps the status in memory and in the shared preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_BASE, status);
    }
    
    /**
     * commit() writes synchronously, so a status query made right after this returns sees the new
     * value; the enum name is stored so getStoredStatus can rebuild it with valueOf.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor e = prefs.edit();
        if (e == null) { return; }
        e.putString(key, status.name());
        e.commit();
    }
    
    public static String getPackagePrefix() {
        return "com.Brivetor.Sounds.Notification.Effects.Music.Ringtones.Audio470305." + "PlaylistManager.";
    }

    //
    // Static methods for querying status
    //
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * valueOf throws if the stored string is not a constant name; only persistStatus writes this
     * key, and it always writes a name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return ((prefs != null) && prefs.contains(STATUS_BASE))
            ? PlaylistStatus.valueOf(prefs.getString(STATUS_BASE, PlaylistStatus.UNKNOWN.name()))
                    : PlaylistStatus.UNKNOWN;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStoredStatus(contextWrapper);       
        return s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted status, so the answer holds across service instances but only reflects
     * the most recent setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStoredStatus(contextWrapper);       
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStoredStatus(contextWrapper);       
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    //
    // Static method for building the load intent
    //

    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, unlike a load intent
        // without the extra, which defaults to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio470305_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    //
    // Background work
    //
    
    
    /**
     * Loads the playlist from the named file; returns null if it is missing, stale or unusable.
     * @param filename 
     * @param maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new Storage for each load lets onStartCommand and onDestroy cancel the load that is
        // running now.
        loader = new Playlist.Storage();
        if (loader == null) { return null; }
        Playlist newPlaylist = null;
        try {
            // The time is taken before load, so time spent reading the file does not count toward
            // the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel or an incomplete read this returns null without changing status, so the
            // status stays LOADING unless onHandleIntent changes it.
            if (!loader.isCancelled() && loader.state != Playlist.Storage.State.INCOMPLETE) {
                boolean fresh = true;
                long ageMillis = now - loader.timestampMillis;
                // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds the
                // limit and the playlist is STALE; a timestamp in the future gives a negative age
                // and is also STALE.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    fresh = false;
                }
                if (fresh) {
                    newPlaylist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent broadcasts the load.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
           return;
        }
        setStatus(PlaylistStatus.SAVING);
        // While status is SAVING, onDestroy leaves this storage running so the write can finish; a
        // cancel intent still marks it cancelled.
        loader = new Playlist.Storage(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Success returns here; an IOException falls through to the error status and broadcast
            // below.
            broadcastSaved(filename);
           return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }
    
    /*----*
     * Broadcasters
     */

    // called as part of expand and/or save
    private void broadcastSaved(String path) {
        Intent i = new Intent();
        i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * The status name tells receivers which kind of failure happened; path and playlist id are
     * added only when known.
     */
    private void broadcastError(String path, String playlistId) {
        Intent i = new Intent();
        i.setAction(getPackagePrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            i.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {            
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
    
    //
    // Methods defining service implementation
    //

    public Audio470305_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs, one intent at a time.
        super("Audio470305_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcaster can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {  
        // Only pending or running work is cancelled, and a storage in use for saving is left
        // alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
            } 
        }
        if (expander != null) {
            if (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can receive a null intent, which carries no action, so it is ignored.
        if (intent == null) { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day when the extra is absent; newLoadIntent passes 0 to disable the check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // An expander left over from an earlier, cancelled expand also turns this load into
            // CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) {
                Intent i = new Intent();
                i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = newPlaylist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(i);
                return;
            }
            // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the stored
            // data was incomplete.
            Intent i = new Intent();
                    i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveAfterExpandingTo = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null and passes the empty check, so with the flag set
            // savePlaylist later rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !("".equals(saveAfterExpandingTo))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // newPlaylist stays null here, so unless an earlier expander is cancelled, a second
            // error broadcast with ERROR_EXPANDING follows.
            if (cancelled) {
                // no new playlist; the checks below still run
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                Resources r = getResources();
                if (r != null) {
                    expander = new Playlist.Builder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] types = r.getStringArray(trackTypesResId);
                        // Metadata is copied from the current playlist; only the tracks come from
                        // the four resource arrays.
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.category = playlist.category;
                        expander.version = playlist.version;
                        newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // Catches a cancel that arrived through onStartCommand while build was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService sees the expanded playlist before receivers are told and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(newPlaylist);
                Intent i = new Intent();
                i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(i);
                // The save runs after the EXPANDED broadcast, so receivers get it first and then
                // SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, saveAfterExpandingTo);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no filename.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // The CANCEL intent still reaches the queue after onStartCommand; by then its work is
            // already done.
            return; // see onStartCommand for execution
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    }
