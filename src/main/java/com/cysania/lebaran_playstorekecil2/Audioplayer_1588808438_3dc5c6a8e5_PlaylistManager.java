/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus twice: in the
 * volatile status field and in a private SharedPreferences file. The static isExpanding-style
 * helpers read that file, so they can query progress from any Context without a service instance.
 * A loaded or expanded playlist is kept in the static loadedPlaylist, which later EXPAND and SAVE
 * requests read. Unless setLoadedPlaylist was called, a load must succeed before either of those
 * can do work. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running loader or expander instead of waiting in the work queue.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.cysania.lebaran_playstorekecil2.PlaylistStatus.*;

public class Audioplayer_1588808438_3dc5c6a8e5_PlaylistManager extends IntentService {
    
    /**
     * Intent actions routed by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys read from request intents; FILENAME, STATUS and PLAYLIST_ID are also written into
     * the result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Actions of the result broadcasts sent through broadcastManager, each with CATEGORY_DEFAULT
     * added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * The ERROR broadcast always carries EXTRA_STATUS, and carries the filename and playlist id
     * only when they are non-null.
     */
    private static final String BROADCAST_ERROR = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Loader and expander are replaced per request on the worker thread and read on the main
     * thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives one service instance and is shared through getLoadedPlaylist; holds
     * the last loaded or expanded playlist, or null.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a CANCEL intent and never reset, so LOAD and EXPAND requests handled later by this
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The status is stored under key STATUS in the preferences file named by this prefix minus its
     * trailing dot.
     */
    private static final String KEY_PREFIX = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_3dc5c6a8e5.PlaylistManager.";
    
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist;
     * without the extra, onHandleIntent would use one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588808438_3dc5c6a8e5_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Opens the file first and compares its saved timestamp with the time the load started, and
     * only then reads the body. Returns null on stale, missing, failed or cancelled loads and
     * leaves the reason in status. A load that is cancelled without an error leaves status at
     * LOADING, and onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStarted = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long lastSaved = loader.timestamp;
                    // Example: with maxAge 86400000 and a file saved two days before loadStarted,
                    // age is 172800000, which is larger than maxAge. The load is then marked STALE
                    // and returns null.
                    long age = loadStarted - lastSaved;
                    // A positive maxAge rejects playlists that are too old or dated in the future
                    if ((maxAge > 0 && (age < 0 || age > maxAge))) {
                        updateStatus(STALE);
                    } else {
                        playlist = loader.read(this);
                        updateStatus(FRESH);
                        // AudioService is notified as soon as the body is read; the loaded
                        // broadcast follows later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    updateStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the latest updateStatus of any instance and stays
     * after the service stops; it returns UNKNOWN if nothing is stored. saveStatusPref writes a
     * constant's name(), which valueOf turns back into that constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences mPrefs = context.getSharedPreferences(
                KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (mPrefs != null) {
            if (mPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(mPrefs.getString("STATUS", UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * Returned with its trailing dot; the preferences file name drops that dot.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
     * storage is touched. The writer is stored in the loader field, and the SAVING status keeps
     * onDestroy from cancelling it mid-write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            updateStatus(SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Both copies change together: the field feeds broadcast extras and the preference feeds the
     * static helpers. commit() writes synchronously, so readers see the new value once this
     * returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentBroadcast);
    }
    
    private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences mPrefs = getSharedPreferences(
                KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS comes from the current status field, so callers set the failure status first,
     * as each caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * These helpers read only the persisted status, so they need a ContextWrapper for its
     * preferences but no running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING) || (status == EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }
    
    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audioplayer_1588808438_3dc5c6a8e5_PlaylistManager() {
        super("Audioplayer_1588808438_3dc5c6a8e5_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load is switched to cancel
        // mode, and an active expansion is cancelled.
        if ((status != SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a load, expand and save
     * sent in that order see each other's results through loadedPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the intent has no max-age extra; buildLoadIntent sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                updateStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result is used, so a CANCEL that arrives during
            // the load wins over a playlist that was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The playlist is stored in loadedPlaylist before the broadcast is sent, so a receiver
            // that calls getLoadedPlaylist gets it.
            if (playlist != null) {
                if (playlist != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(playlist);
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
                return;
            }
            // Reaching here without a playlist means STALE, NOT_FOUND or ERROR_LOADING, and that
            // status travels in EXTRA_STATUS.
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intentBroadcast);
        } else if (ACTION_EXPAND.equals(action)) {
            // Expands the playlist in loadedPlaylist using four string-array resources whose ids
            // come in the intent; it fails with ERROR_EXPANDING when nothing is loaded.
            updateStatus(EXPANDING);
            Playlist playlist = getLoadedPlaylist();
            String playlistId = null;
            if (playlist == null) {
                updateStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename is null, not the empty string, so with the save flag set it still
            // reaches savePlaylist, which reports ERROR_SAVING.
            boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                updateStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is built from the loaded playlist's id and title and copies its
                    // description and author, then takes the four arrays as its tracks.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descriptionsResourceId);
                        String[] trackTypes = res.getStringArray(trackTypesResourceId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                    }
                }
            }
            // This check runs after expand() returns, so a cancel from onStartCommand during
            // expansion discards the result.
            if (expander != null && expander.isCancelled()) {
                updateStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            // On success AudioService is told, loadedPlaylist is replaced and EXPANDED is
            // broadcast. If a save was asked for, the expanded playlist is then saved, and its own
            // status overwrites EXPANDED.
            if (expandedPlaylist != null) {
                updateStatus(EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(expandedPlaylist);
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
                if (shouldSave) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                updateStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Writes whatever loadedPlaylist holds; null gives ERROR_SAVING.
            updateStatus(SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches the
     * current loader and expander while onHandleIntent is busy. The CANCEL intent still passes to
     * super and is queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
