/*
 * Loads a playlist file, expands the loaded playlist from string-array resources, and writes a
 * playlist back to a file, one intent action per job, run in turn on the IntentService worker
 * thread. Each step records a status in a volatile field and in shared preferences, so the static
 * status helpers can read it through any context. Results go out as local broadcasts named
 * getActionPrefix() plus a broadcast suffix. The loaded or expanded playlist lives in a static
 * field that later expand and save requests use. A cancel intent is acted on in onStartCommand,
 * which sets flags the worker checks.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 */
public class Audioplayer_1588808438_b0fce890b7_PlaylistManager extends IntentService {

    /**
     * Each action string is the getActionPrefix() value followed by "action.LOAD", "action.EXPAND"
     * and so on, and onHandleIntent matches on these exact strings.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_b0fce890b7" +
        ".PlaylistManager" + ".action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_b0fce890b7" +
        ".PlaylistManager" + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_b0fce890b7" +
        ".PlaylistManager" + ".action.SAVE";
    public static final String ACTION_CANCEL_MANAGER = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_b0fce890b7" +
        ".PlaylistManager" + ".action.CANCEL";
    /**
     * Name of the shared-preferences file holding the last status under STATUS_PREF_KEY, stored as
     * the enum constant's name.
     */
    protected static final String SETTINGS_FILE = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_b0fce890b7" +
        ".PlaylistManager";
    protected static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Intent extra keys; they use a shorter prefix than the action strings, so the two sets don't
     * share a namespace.
     */
    private static final String EXTRA_FILENAME = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Suffixes appended to getActionPrefix(), giving for example the prefix followed by
     * "broadcast.ERROR"; receivers must register for the full string.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";


    /**
     * Shared between the worker thread in onHandleIntent and the main thread in onStartCommand and
     * onDestroy, hence volatile; loader is replaced by each load or save, expander by each expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives between intents and service instances; LOAD and EXPAND
     * replace it, SAVE writes it, and other code reads it through the accessors below.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    public Audioplayer_1588808438_b0fce890b7_PlaylistManager() {
        super("Audioplayer_1588808438_b0fce890b7_PlaylistManager");
    }

    /**
     * Same as the action constants minus their "action.*" tail, with a trailing dot so suffixes
     * can be appended directly.
     */
    public static String getActionPrefix() {
        return "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_b0fce890b7.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the instance field, so callers without a service
     * reference see the last value any instance committed; UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True while the last persisted status is LOADING or EXPANDING; the value stays until the next
     * setStatus call overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maxAge of 0 disables the age check in loadPlaylist, so a playlist built by this intent is
     * read no matter how old its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1588808438_b0fce890b7_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Returns the read playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING;
     * a loader that is cancelled without an error also returns null and leaves the status at
     * LOADING for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file doesn't count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.open(Audioplayer_1588808438_b0fce890b7_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                    // 90,000,000 > maxAge, so STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(Audioplayer_1588808438_b0fce890b7_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about every playlist that is read here, before
                        // any broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status moves SAVING, then SAVED or ERROR_SAVING, each followed by its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a cancel that arrives during the write reaches this writing
            // loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(Audioplayer_1588808438_b0fce890b7_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String savedFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, savedFilename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * commit() writes synchronously, so readStatus called right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preference in step; broadcastError and the not-loaded broadcast
     * report the field's current value, so set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    /**
     * Carries the current status name so receivers can tell which step failed and why; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load gets its cancel mode
        // set, and a running or pending expander is cancelled, before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action, one intent at a time on the worker thread, so a load, an expand
     * and a save never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of one day applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even a playlist read in full is dropped and
                    // reported as CANCELLED_LOADING when the service flag, the loader or the
                    // expander is cancelled.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigns the static field, so the playlist outlives this service
                            // instance and is what EXPAND and SAVE will use.
                            this.loadedPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND, ERROR_LOADING or still LOADING after a
                        // quiet cancel, letting receivers choose between a retry and a fresh
                        // download.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static playlist left by an earlier load or
                // expand; without one it fails with ERROR_EXPANDING and no id.
                Playlist originalPlaylist = this.loadedPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalPlaylistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Four parallel string-array resource ids describing the tracks; each defaults
                    // to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts skips the resource work entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Description, author and artwork are carried over from the
                                // original so the expanded playlist keeps them.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.artwork = originalPlaylist.artwork;
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards any
                    // partial result.
                    if (this.expander != null && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first, then the static playlist is replaced
                        // and the EXPANDED broadcast carries its id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Writes whatever playlist is held statically, which is the last loaded or
                // expanded one.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL_MANAGER.equals(action)) {
                // Do nothing, the onStartCommand is where the cancel signal is handled.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_MANAGER.equals(action)) {
                // Once set, this flag stays true for the rest of this instance, so later load and
                // expand intents it handles are reported as cancelled.
                this.cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    this.expander.cancel();
                }
                // Stops the service, which triggers onDestroy's own cancellation of any loader or
                // expander still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

}
