/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each action writes its progress to a private
 * SharedPreferences status key, and the static readStatus helpers let other components query it. A
 * load stores its result in the static currentPlaylist, and expand and save then work on that
 * playlist, so an expand needs an earlier successful load or a setCurrentPlaylist call. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the service and the active
 * loader or expander so running work can stop early.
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

public class Audioplayer_1588808438_825824739c_PlaylistManager extends IntentService {
    private static final String NAME_PREFIX = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.";
    /**
     * Name of the preferences file holding the status; putStatus and readStatus must use the same
     * name or readers will only ever see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager";
    private static final String EXTRA_PLAYLIST_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_825824739c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; it applies only to a load intent that carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class clears it, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Latest loader, used both to read and to write; kept in a field so onStartCommand and
     * onDestroy can set its cancel mode from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Latest expander, kept so a cancel or onDestroy can stop it while it is expanding.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to putStatus; onDestroy checks it, and the error
     * and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Package-visible so other classes can read the same preferences entry.
     */
    static final String KEY_STATUS = "STATUS";
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast below has a
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file loaded through this
     * intent is read however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588808438_825824739c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService takes the name of its worker thread through its constructor.
     */
    public Audioplayer_1588808438_825824739c_PlaylistManager() {
        super("Audioplayer_1588808438_825824739c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on shutdown, but not while the status is SAVING,
        // because savePlaylist keeps its writer in the same loader field; this leaves a save in
        // progress alone.
        if (!this.status.equals(PlaylistStatus.SAVING) && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Load: mark LOADING, reject a missing or empty file name with ERROR_LOADING, then read
        // and report.
        if (ACTION_LOAD.equals(action)) {
            this.status = PlaylistStatus.LOADING;
            putStatus(KEY_STATUS, this.status);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                this.status = PlaylistStatus.ERROR_LOADING;
                putStatus(KEY_STATUS, this.status);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            // Any cancel flag (the service's, the loader's, or a cancelled expander still held
            // from an earlier expand) gives CANCELLED_LOADING even if a playlist was read, so no
            // loaded broadcast goes out and currentPlaylist stays unchanged.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                this.status = PlaylistStatus.CANCELLED_LOADING;
                putStatus(KEY_STATUS, this.status);
                broadcastError(fileName, null);
                return;
            } else if (playlist == null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_STATUS, this.status.name());
                intent2.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(intent2);
                return;
            } else if (playlist != null) {
                Intent intent3 = new Intent();
                intent3.setAction(BROADCAST_PLAYLIST_LOADED);
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver can fetch the playlist with
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                intent3.putExtra(EXTRA_FILENAME, fileName);
                intent3.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(intent3);
                return;
            } else {
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.status = PlaylistStatus.EXPANDING;
            putStatus(KEY_STATUS, this.status);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                this.status = PlaylistStatus.ERROR_EXPANDING;
                putStatus(KEY_STATUS, this.status);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Missing resource ids come back as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag extra to be true and a file name that isn't
            // the empty string; a missing name still passes here and ends as ERROR_SAVING inside
            // savePlaylist.
            boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded;
            // A cancel that arrived before this point ends the request before any resources are
            // read.
            if (this.cancelled) {
                this.status = PlaylistStatus.CANCELLED_EXPANDING;
                putStatus(KEY_STATUS, this.status);
                broadcastError(null, playlist.id);
                return;
            } else {
                expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }
            // Checked after expandPlaylist returns, so a cancel during expansion reports
            // CANCELLED_EXPANDING and the result is dropped.
            if (this.expander != null && this.expander.isCancelled()) {
                this.status = PlaylistStatus.CANCELLED_EXPANDING;
                putStatus(KEY_STATUS, this.status);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                this.status = PlaylistStatus.EXPANDED;
                putStatus(KEY_STATUS, this.status);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent intent4 = new Intent();
                    intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent4.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    intent4.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.broadcastManager.sendBroadcast(intent4);
                }
                // savePlaylist then writes SAVING and then SAVED or ERROR_SAVING, which replaces
                // EXPANDED in the stored status.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, saveFileName);
                    return;
                }
            } else {
                this.status = PlaylistStatus.ERROR_EXPANDING;
                putStatus(KEY_STATUS, this.status);
                broadcastError(null, playlistId);
                return;
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // Save writes whatever currentPlaylist holds; a null playlist or an empty file name
            // ends as ERROR_SAVING inside savePlaylist.
            this.status = PlaylistStatus.SAVING;
            putStatus(KEY_STATUS, this.status);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request that is still running in onHandleIntent; the intent is still passed to super
        // and is later ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled or failed, and is fresh
     * enough; a max age of 0 or less skips the check. E.g. with 86400000 a file 90000000 ms old is STALE
     * and null is returned, as is one whose timestamp is in the future (negative age).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before opening, so the age is measured from when the load
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                // If the loader was cancelled without an error, neither branch runs and null is
                // returned with the status still LOADING; onHandleIntent then reports it as
                // cancelled.
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Only a fresh file is read; a stale one is opened but its content is
                        // never read.
                        playlist = this.loader.read(this);
                        this.status = PlaylistStatus.FRESH;
                        putStatus(KEY_STATUS, this.status);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.status = PlaylistStatus.STALE;
                        putStatus(KEY_STATUS, this.status);
                    }
                    return playlist;
                } else if (this.loader.hasError()) {
                    this.status = PlaylistStatus.ERROR_LOADING;
                    putStatus(KEY_STATUS, this.status);
                }
            } catch (FileNotFoundException e2) {
                this.status = PlaylistStatus.NOT_FOUND;
                putStatus(KEY_STATUS, this.status);
                return null;
            } catch (IOException e3) {
                e3.printStackTrace();
                this.status = PlaylistStatus.ERROR_LOADING;
                putStatus(KEY_STATUS, this.status);
                return null;
            }
        }
        return playlist;
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        // commit writes synchronously, so once this returns the new status is stored for
        // readStatus callers.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String string = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(string);
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too, so both checks
     * are true during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    public static String getNamePrefix() {
        return NAME_PREFIX;
    }

    // Builds the full track list of the playlist from the given string-array resources.
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // The expander is stored in the field before the resources are read, so a cancel or
        // onDestroy can reach it during the work.
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (this.expander == null) {
            return null;
        }
        // Each id must name a string-array resource; the ids come from intent extras that default
        // to 0.
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        Playlist.PlaylistExpander playlistExpander = this.expander;
        // Author and artwork are copied from the source playlist; id and title were passed to the
        // constructor.
        playlistExpander.author = playlist.author;
        playlistExpander.artwork = playlist.artwork;
        return playlistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
    }

    /**
     * Writes the playlist to fileName and broadcasts SAVED or ERROR_SAVING; a null playlist or a
     * null or empty name fails before anything is written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.status = PlaylistStatus.ERROR_SAVING;
            putStatus(KEY_STATUS, this.status);
            broadcastError(fileName, null);
            return;
        }
        this.status = PlaylistStatus.SAVING;
        putStatus(KEY_STATUS, this.status);
        // The writer is kept in the loader field, so a cancel in onStartCommand can set its cancel
        // mode, while onDestroy skips it as long as the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, fileName);
            this.status = PlaylistStatus.SAVED;
            putStatus(KEY_STATUS, this.status);
            broadcastSaved(fileName);
            return;
        } catch (IOException e) {
            // After an IOException the code falls through to ERROR_SAVING below.
            e.printStackTrace();
        }
        this.status = PlaylistStatus.ERROR_SAVING;
        putStatus(KEY_STATUS, this.status);
        broadcastError(fileName, null);
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist that the expand and save actions work on, or null before any load.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
