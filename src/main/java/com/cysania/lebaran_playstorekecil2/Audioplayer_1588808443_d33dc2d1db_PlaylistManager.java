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
 * The playlist manager, responsible for loading, expanding and saving playlists
 */
public class Audioplayer_1588808443_d33dc2d1db_PlaylistManager extends IntentService {

    // --------------------------------------------------------------------------------------------
    // Static constants and variables
    // --------------------------------------------------------------------------------------------

    /** Intent action to load a playlist */
    private static final String ACTION_LOAD   = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.action.LOAD";

    /** Intent action to expand the current playlist */
    private static final String ACTION_EXPAND = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.action.EXPAND";

    /** Intent action to cancel loading/expanding/saving */
    private static final String ACTION_CANCEL = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.action.CANCEL";

    /** Intent action to save the current playlist to a file */
    private static final String ACTION_SAVE   = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.action.SAVE";

    /** Intent extra - the file name */
    private static final String EXTRA_FILENAME                 = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME";

    /** Intent extra - The id of the resource of the array of file names */
    private static final String EXTRA_FILES_RES_ID             = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILES_RES_ID";

    /** Intent extra - The id of the resource of the array of titles */
    private static final String EXTRA_TITLES_RES_ID            = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent extra - The id of the resource of the array of descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent extra - The id of the resource of the array of track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra - The maximum age of a cached playlist file, expressed in milliseconds*/
    public static final String EXTRA_MAX_AGE_MILLISECS              = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra - The status of the current playlist */
    public static final String EXTRA_STATUS                         = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS";

    /** Intent extra - The id of the playlist */
    public static final String EXTRA_PLAYLIST_ID                    = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra - If true, an expanded playlist will be saved after expanding. Only used by an expand task */
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Broadcast action to inform interested observers that the Playlist manager cannot load the current playlist */
    public static final String ACTION_BROADCAST_NOT_LOADED   = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action to inform interested observers that the Playlist manager has loaded a playlist file */
    public static final String ACTION_BROADCAST_LOADED    = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action to inform interested observers that the Playlist manager has expanded a playlist */
    public static final String ACTION_BROADCAST_EXPANDED  = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action to inform interested observers that the Playlist manager has saved playlist file */
    public static final String ACTION_BROADCAST_SAVED      = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action to inform interested observers that the Playlist manager has run into an error */
    public static final String ACTION_BROADCAST_ERROR      = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.broadcast.ERROR";

    /** The name of the shared preferences group for reading loading and current playlist status */
    private static final String STATUS_PREFS_NAME = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager";

    /** The key under which the status is stored in the shared preferences */
    private static final String PREF_KEY_STATUS = "STATUS";

    /** The default maximum age of a cached playlist, expressed in milliseconds */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /** The currently-loaded playlist */
    private static Playlist currentPlaylist;

    /**
     * Returned prefix ends with a dot and matches the start of every action and broadcast string
     * declared above, so it can be used to test whether an action belongs to this manager.
     */
    public static String getActionPrefix() {
        return "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_d33dc2d1db.PlaylistManager.";
    }

    // --------------------------------------------------------------------------------------------
    // Instance variables
    // --------------------------------------------------------------------------------------------

    /** The current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Flag set when a cancel request is received */
    private volatile boolean cancelled;

    /** The loader currently loading or saving a playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** The expander currently expanding a playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** Broadcast manager for sending intents to observers */
    private LocalBroadcastManager broadcastManager;

    // --------------------------------------------------------------------------------------------
    // Private intent creator methods
    // --------------------------------------------------------------------------------------------

    /**
     * Creates an intent for loading the playlist
     *
     * @param context   the Context
     * @param filename  the path of the file
     * @return  an Intent for loading the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes this intent reach this service only.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588808443_d33dc2d1db_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
        // old it is; omitting this extra would apply the one-day default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // --------------------------------------------------------------------------------------------
    // Public constructors
    // --------------------------------------------------------------------------------------------

    /**
     * Creates the playlist manager service.
     */
    public Audioplayer_1588808443_d33dc2d1db_PlaylistManager() {
        // The simple class name is used as the name of the IntentService worker thread.
        super(Audioplayer_1588808443_d33dc2d1db_PlaylistManager.class.getSimpleName());
    }

    // --------------------------------------------------------------------------------------------
    // Initialisation
    // --------------------------------------------------------------------------------------------

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor because the service has no usable Context until
        // onCreate; every broadcast method relies on this field being non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Gets the current playlist
     *
     * @return  the current playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // If we are interrupted while not saving, cancel the loader if it is still loading or saving
        if (status != PlaylistStatus.SAVING) {
            // While a save is under way the loader is left alone, so destroying the service does
            // not abort a file that is half written.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // Cancel expanding depending on the phase it is currently executing
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // The expander is cancelled only while it is expanding or loading; once it has
            // finished there is nothing left to stop.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued for
     * {@link #onHandleIntent(Intent)}.
     *
     * @see android.app.IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is passed through to IntentService unchanged.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This flag is never reset, so once set, every later intent queued on this service
                // instance is treated as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once it has handled the intents already queued. The
                // cancel intent itself is still queued by super and reaches onHandleIntent, where
                // it does nothing.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // --------------------------------------------------------------------------------------------
    // Status methods
    // --------------------------------------------------------------------------------------------

    /**
     * Static method to return the current status of the loader ({@link #onHandleIntent(Intent)
     * onHandleIntent} for reference).
     *
     * @param context   the context in which our shared preferences can be found
     * @return  the current status
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status is read from shared preferences, not from a field, so callers get the last
        // stored value even when no service instance is running.
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant of
            // PlaylistStatus.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Static method to return boolean value is playlist is loading or not
     *
     * @param context   the context in which our shared preferences can be found
     * @return  true if loading; false if not
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING also counts as loading, because expanding can load resource tracks.
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Static method to return boolean value if playlist is expanding or not
     *
     * @param context   the Context
     * @return  true if expanding; false if not
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method to return boolean value if playlist is saving or not
     *
     * @param context   the Context
     * @return  true if saving; false if not
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING also counts as saving, because an expand request may save the result
        // afterwards.
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Stores the status in shared preferences
     *
     * @param key   the key for storing the status
     * @param value the current status
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so readers of getStatus in other components see the
                // new value as soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sets the current status and stores it in the shared preferences.
     *
     * @param status    the current status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preference so that broadcastError, which reads the field,
        // always reports the latest status.
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Set the current playlist
     * @param p     the playlist
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // --------------------------------------------------------------------------------------------
    // Action methods, including load & expansion
    // --------------------------------------------------------------------------------------------

    /**
     * Load the playlist in the specified fileName.
     *
     * @param fileName      the name of the file to load
     * @param maxAgeMilliseconds the maximum age of the cached file before a new on is used
     * @return  the loaded playlist
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist p = null;

        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
        // another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentMilliSecs = System.currentTimeMillis();
                loader.open(this, fileName);
                // The playlist is built only when the file opened as a playlist and the load was
                // not cancelled; every other case leaves p null.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long lastModified = loader.timestamp;
                    long elapsed = currentMilliSecs - lastModified;
                    // A max age of 0 or less skips the age check. A negative elapsed time (file
                    // dated in the future) counts as stale. Example: with the default of
                    // 86,400,000 ms, a file modified 25 hours ago is stale.
                    if ((maxAgeMilliseconds <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMilliseconds))) {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the LOADED broadcast is sent from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(p);
                    }
                    else {
                        // The cached file is older than the maximum allowed age
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
           }
        }

        return p;
    }

    /**
     * Save the given playlist with the provided file name
     *
     * @param filename the name of the file to write
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
         // A null playlist or a null or empty file name skips saving and falls through to the
         // error path below.
         if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
             setStatus(PlaylistStatus.SAVING);
             // Replacing the loader field means a later cancel targets this save loader rather
             // than the earlier loader.
             loader = new Playlist.PlaylistLoader(playlist);
             if (loader == null) {
                 return;
             }
             try {
                 loader.write(this, filename);
                 setStatus(PlaylistStatus.SAVED);
                 broadcastPlaylistSaved(filename);
                 // Returning here keeps the success path from reaching the error broadcast below.
                 return;
             } catch (IOException e) {
                 e.printStackTrace();
             }
        }

        // Reached on invalid arguments or an IOException. The filename sent with the error may be
        // null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else.
     *
     * @param intent    the intent with the request
     *
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see #ACTION_CANCEL
     * @see #onStartCommand(Intent, int, int)  especially regarding cancel method.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default maximum age of one day applies.
                // createLoadIntent always sets the extra to 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A request without a file name fails before any loader is created.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAgeMillisecs);

                // Any of the three cancel paths turns the result into CANCELLED_LOADING, even when
                // p was loaded.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                    // Broadcast whether or not the playlist could be loaded
                    if (p != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only when loading succeeds and
                        // was not cancelled.
                        setCurrentPlaylist(p);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status (STALE, NOT_FOUND, ERROR_LOADING, etc.) tells observers why
                        // nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The operation was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist initial = getCurrentPlaylist();
                Playlist expanded = null;
                String playlistId = null;
                if (initial != null) {
                    playlistId = initial.id;

                    // Resource ids default to 0 when missing. getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this empty-string test, so saving can be requested
                    // and is then rejected by savePlaylist's null check.
                    boolean saveAfter = (!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) { // A cancel request has been received
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initial.id);
                        return;
                    }
                    else if (initial != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander is seeded with the current playlist's fields and then
                            // extended with the resource arrays.
                            expander = new Playlist.PlaylistExpander(initial.id, initial.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = initial.description;
                                expanded = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a playlist expanded under a cancel
                    // request is dropped and never becomes current.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which then replaces the
                        // current one.
                        AudioService.onPlaylistExpanded(expanded);

                        // Broadcast that the playlist has been expanded
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs on this same worker thread, so a queued request waits
                        // until saving is done.
                        if (saveAfter) {
                            // Request saving the playlist
                            savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Current playlist not set
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist stores SAVING again before it starts, then SAVED or ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Broadcast methods
    // --------------------------------------------------------------------------------------------

    /**
     * Broadcasts to observers that the playlist has been saved to the specified file
     *
     * @param filename  the file to which the playlist has been saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts to observers that the playlist manager is in an error state
     *
     * @param filename  the file involved, if any
     * @param playlistId    the id of the playlist involved, if any
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was last set, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
