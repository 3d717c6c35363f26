/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread. onHandleIntent
 * handles the LOAD, EXPAND and SAVE actions, and onStartCommand catches CANCEL on the main thread
 * before it is queued. The playlist from a load or an expansion is kept in the static
 * currentPlaylist, so EXPAND and SAVE need an earlier load or a setCurrentPlaylist call to have
 * stored one. After construction, each status change goes through setStatus, which also commits it
 * to private SharedPreferences, so readStatus and the is helpers can check progress without a
 * running instance. Results and failures go out as local broadcasts carrying the file name, the
 * playlist id or the status name.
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

public class Audioplayer_1588808438_1022479c0f_PlaylistManager extends IntentService
{
  /**
   * Static, so static callers and every instance share it. A successful load or expansion replaces
   * it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader and expander fields hold the job in progress so that a cancel can reach it. They
   * are volatile, so writes made on the main thread in onStartCommand or onDestroy are seen by the
   * worker thread in onHandleIntent.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared, so each later LOAD or EXPAND handled by this
   * instance reports a cancel. SAVE does not check it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcast;
  /**
   * Mirrors the last value given to setStatus. readStatus reads the persisted copy, not this
   * field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1588808438_1022479c0f_PlaylistManager()
  {
    super("Audioplayer_1588808438_1022479c0f_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent addressed to this service for the given file name.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent1 = new Intent("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1588808438_1022479c0f_PlaylistManager.class);
    localIntent1.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 disables the age check in loadPlaylist; without the extra the handler
    // would use one day instead.
    localIntent1.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent1;
  }

  /**
   * Opens the file through a new loader and rejects it as STALE when the age check fails.
   * Otherwise it reads the file, marks it FRESH and hands it to AudioService. Stale, missing,
   * erroring or cancelled files return null, and each case except a cancel without an error sets
   * its own status. Example: with paramLong = 86400000 and a file timestamp 90000000 ms before
   * now, age exceeds the limit and the method returns null with STALE.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // now is read before open, so the time spent opening is not counted in the age.
        long now = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if (!this.loader.isCancelled() && !this.loader.hasError())
        {
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects files older than it or dated in the future
          if (paramLong > 0L && (age < 0L || age > paramLong))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Reached with null when the loader was cancelled or errored; a cancel is reported by the
        // caller.
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only the two catch blocks reach this line, because every path through the try block
      // returns.
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the status last committed by storeStatus from any context. It returns UNKNOWN when
   * nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      if (localSharedPreferences.contains("STATUS"))
      {
        localPlaylistStatus1 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return localPlaylistStatus1;
  }

  /**
   * The returned prefix, trailing dot included, begins the action and broadcast names used here,
   * but not the extra keys.
   */
  public static String getPrefix()
  {
    return "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * Writes the playlist through a loader built around it and sends PLAYLIST_SAVED on success. A
   * null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
   * ERROR broadcast, which carries the file name when there is one.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if (paramPlaylist != null && paramString != null && !"".equals(paramString))
    {
      // SAVING is set before the write, so isSavingOrExpanding reports true while the write runs
      // and onDestroy does not flag this loader to cancel.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }

  /**
   * One ERROR action serves every failure, and receivers tell the cause from the STATUS extra.
   * That extra is read from the current status, so setStatus must be called first. Each id extra
   * is left out when its argument is null.
   */
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
    {
      localIntent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null)
    {
      localIntent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcast.sendBroadcast(localIntent);
  }

  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcast.sendBroadcast(localIntent);
  }

  /**
   * Keeps the field and the persisted STATUS key in step. commit writes synchronously on the
   * calling thread, so each change is stored before the next step runs.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }

  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences1 = getSharedPreferences("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences1 != null)
    {
      SharedPreferences.Editor localEditor1 = localSharedPreferences1.edit();
      if (localEditor1 != null)
      {
        localEditor1.putString(paramString, paramPlaylistStatus.name());
        localEditor1.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * This and the next two helpers read the persisted status. A stored LOADING, SAVING or EXPANDING
   * stays until some instance calls setStatus again.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = readStatus(paramContextWrapper);
    return localPlaylistStatus1 == PlaylistStatus.LOADING || localPlaylistStatus1 == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = readStatus(paramContextWrapper);
    return localPlaylistStatus1 == PlaylistStatus.SAVING || localPlaylistStatus1 == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Needed before any intent is handled, since every result path sends through this manager.
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left alone because status is SAVING then. A loader that is still running
    // or pending is only flagged to cancel.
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

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // The system may deliver null when it restarts the service; nothing is done then.
    if (paramIntent == null)
      return;
    String action = paramIntent.getAction();
    if ("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the file name is checked, so an empty name still passes through
      // LOADING before it ends in ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME");
      long maxAgeMillisecs = paramIntent.getLongExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (fileName != null && !"".equals(fileName))
      {
        Playlist localPlaylist2 = loadPlaylist(fileName, maxAgeMillisecs);
        // A cancel from the service flag, the loader or the expander turns the outcome into
        // CANCELLED_LOADING, even when a playlist was read. In that case loadPlaylist may already
        // have passed the playlist to AudioService.
        if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
        {
          if (localPlaylist2 != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast is sent, so receivers that call getCurrentPlaylist get the
            // new playlist.
            currentPlaylist = localPlaylist2;
            localIntent1.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", fileName);
            localIntent1.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.localBroadcast.sendBroadcast(localIntent1);
            return;
          }
          // Sent for a null result without a cancel. STATUS gives the reason set by loadPlaylist,
          // such as STALE or NOT_FOUND.
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          localIntent2.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME", fileName);
          this.localBroadcast.sendBroadcast(localIntent2);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      sendErrorBroadcast(fileName, null);
      return;
    }
    if ("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion builds on currentPlaylist. With no playlist stored, it ends below in
      // ERROR_EXPANDING with no id in the broadcast.
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 != null)
      {
        String playlistId = localPlaylist1.id;
        boolean saveAfterExpanding = false;
        // Each resource id defaults to 0, and getStringArray throws Resources.NotFoundException
        // for an id that does not exist. All four extras therefore have to name string-array
        // resources.
        int filesResId = paramIntent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFileName = paramIntent.getStringExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME");
        // A null file name passes this check, so saveAfterExpanding can be true with no name;
        // savePlaylist then ends in ERROR_SAVING.
        if (!"".equals(saveFileName) && paramIntent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
        {
          saveAfterExpanding = true;
        }
        Playlist localPlaylist4;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, localPlaylist1.id);
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // Stored in the field before expand runs, so a CANCEL arriving during the expansion
            // can reach it.
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
            if (this.expander != null)
            {
              String[] files = localResources.getStringArray(filesResId);
              String[] titles = localResources.getStringArray(titlesResId);
              String[] descriptions = localResources.getStringArray(descriptionsResId);
              String[] trackTypes = localResources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylist4 = localPlaylistExpander.setTracks(files, titles, descriptions, trackTypes).expand();
            }
            else
            {
              localPlaylist4 = null;
            }
          }
          else
          {
            localPlaylist4 = null;
          }
        }
        // Checked before the result, so a cancelled expansion is reported as a cancel even when it
        // still returned a playlist.
        if (this.expander != null && this.expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }
        if (localPlaylist4 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist; currentPlaylist is replaced only after this call.
          AudioService.onPlaylistExpanded(localPlaylist4);
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist4;
          localIntent3.putExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
          this.localBroadcast.sendBroadcast(localIntent3);
          // The save runs on the same worker thread right after the broadcast, so status goes from
          // EXPANDED to SAVING to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(localPlaylist4, saveFileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendErrorBroadcast(null, null);
      return;
    }
    if ("com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever currentPlaylist holds; when it is null, savePlaylist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.FILENAME"));
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onHandleIntent handles intents one at a time, so a queued CANCEL would only be seen after
    // the running job; it is therefore acted on here on the main thread. The intent is still
    // passed to super and queued, and onHandleIntent later ignores it because no branch matches
    // it.
    if (paramIntent != null && "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808438_1022479c0f.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))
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
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
