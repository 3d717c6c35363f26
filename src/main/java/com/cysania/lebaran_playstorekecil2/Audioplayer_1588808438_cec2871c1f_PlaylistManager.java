/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action. Each step's status is written to a private
 * shared-preferences file, so the static status checks work from any component. Results go out as
 * local broadcasts that carry a file name, a playlist id or a status. A LOAD result becomes the
 * static current playlist that later EXPAND and SAVE requests act on, so a load must finish first,
 * and an expanded playlist then replaces it. A CANCEL intent is caught in onStartCommand before it
 * is queued and flags the running loader or expander.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588808438_cec2871c1f_PlaylistManager extends IntentService
{
    public Audioplayer_1588808438_cec2871c1f_PlaylistManager()
    {
        super("Audioplayer_1588808438_cec2871c1f_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent for this service. Its max age of 0 turns off the staleness check in
     * loadPlaylist, whereas an intent without that extra gets a one-day limit from onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent intent = new Intent(context, Audioplayer_1588808438_cec2871c1f_PlaylistManager.class);
        intent.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager" + ".action.LOAD");
        intent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Opens the file through a new loader kept in the loader field, so that onDestroy and a CANCEL
     * can reach it, and returns the parsed playlist or null. Null comes back when the playlist is
     * stale (STALE), the file is missing (NOT_FOUND), reading fails (ERROR_LOADING) or the loader
     * was cancelled; in the cancelled case the status is left as LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            PlaylistStatus status;
            try
            {
                // The time is taken before open, so the time spent opening is not counted in the
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasError())
                {
                    // With a one-day limit of 86,400,000 ms, a timestamp two days old gives an age
                    // of 172,800,000, which is over the limit, so the playlist is marked STALE and
                    // never read.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // a positive max age rejects playlists older than it (or dated in the future)
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is read only after the open succeeded, and the audio service
                    // gets it before the caller broadcasts PLAYLIST_LOADED.
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasError())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex)
            {
                // A missing file gets its own status, apart from other I/O failures, so receivers
                // can tell the two apart through the status extra.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2)
            {
                ex2.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }
    
    /**
     * Reads the status last persisted by setStatus, so it answers from any context and not just
     * from the running service. With nothing stored, the result is UNKNOWN; otherwise the stored
     * string is turned back into the enum by name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix()
    {
        return "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager.";
    }
    
    /**
     * Replaces the shared playlist that EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a loader built around it, then reports SAVED with a
     * PLAYLIST_SAVED broadcast. It reports ERROR_SAVING with an error broadcast when the playlist
     * or name is null or empty, or when the write throws. The status goes to SAVING first, which
     * keeps onDestroy from cancelling this loader mid-write.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        boolean saved = false;
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)
            {
                try
                {
                    this.loader.write(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    this.broadcastPlaylistSaved(fileName);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                // The saved flag is set only after write returns, so any IOException ends up here.
                if (!saved)
                {
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }
    
    /**
     * The status is kept both in memory, for the broadcast extras, and in preferences, for the
     * static getters.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        this.saveStatusPreference("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusPreference(final String key, final PlaylistStatus playlistStatus)
    {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made afterwards already sees
                // the new value.
                edit.commit();
            }
        }
    }
    
    /**
     * Sends an ERROR broadcast whose status extra is the status set just before. The file name and
     * playlist id are added only when non-null, so callers pass null for whatever does not apply.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager" + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            intent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audioplayer_1588808438_cec2871c1f_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they answer from outside the service. A status
     * left at EXPANDING keeps this true until a later setStatus.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because every broadcast method depends on it, and onHandleIntent only runs
        // after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so a write is not interrupted. A
        // loading one is flagged to cancel, as is any expander that is still running or pending.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
        {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action. Intents with
     * any other action, including a CANCEL after onStartCommand has passed it on, match no branch
     * and do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        String fileName;
        Intent broadcast;
        if ("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the limit defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked through the service flag and both workers, so a CANCEL
                // that arrived during loading turns any result into CANCELLED_LOADING with an
                // error broadcast.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // listeners hear about it, so a receiver can fetch it with
                            // getCurrentPlaylist.
                            Audioplayer_1588808438_cec2871c1f_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded, such as STALE or
                        // NOT_FOUND.
                        broadcast.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        } else if ("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever the last LOAD or EXPAND left in the static field; if that
            // field is null, the request fails as ERROR_EXPANDING.
            final Playlist currentPlaylist = Audioplayer_1588808438_cec2871c1f_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // Each id names a string-array resource, and the four arrays supply the files,
                // titles, descriptions and track types for the expanded tracks.
                final int filesResId = intent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, because only the empty string is excluded;
                // savePlaylist then reports ERROR_SAVING for it.
                final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before it starts work, so a
                            // CANCEL or onDestroy on the main thread can stop it.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Playlist-level details are copied from the current playlist so
                                // that the expanded one keeps them.
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.created = currentPlaylist.created;
                                expanded = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion is never
                // announced as expanded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The service receives the expanded playlist, as the static field does just
                    // below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1588808438_cec2871c1f_PlaylistManager.currentPlaylist = expanded;
                        broadcast.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs only after the expanded playlist has become current and been
                    // broadcast, and it writes that same playlist.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, saveFileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes the shared current playlist to the file name in the intent; savePlaylist
            // reports ERROR_SAVING for a null playlist or name.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audioplayer_1588808438_cec2871c1f_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME"));
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
     * effect while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_cec2871c1f.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance of the service and by the static accessors, and it
     * outlives each service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Once a CANCEL sets it, it stays true for this service instance, so later LOAD and EXPAND
     * requests in the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
}
