/*
 * Background service that loads, expands and saves a playlist, handling one queued intent at a
 * time on its worker thread and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the action: loading goes through loadPlaylist, expansion builds a PlaylistExpander
 * from four string-array resources, and saving goes through savePlaylist. Every status change is
 * written both to a volatile field and to private shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any context. The last loaded or expanded
 * playlist sits in a static field shared with callers, and a cancel intent is acted on in
 * onStartCommand.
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

public class PlaylistManager extends IntentService {
	/**
	 * Shared prefix of every action and broadcast name below, so changing it renames all of them
	 * at once.
	 */
	public static String getActionPrefix() {
		return "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_abcf10b52a.PlaylistManager.";
	}
	private static final String ACTION_LOAD_PLAYLIST = PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = PlaylistManager.getActionPrefix() + "action.CANCEL";

	private static final String ACTION_BROADCAST_PREFIX =  PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String ACTION_BROADCAST_ERROR = PlaylistManager.ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_FILENAME = PlaylistManager.EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Maximum accepted age of the saved playlist; createLoadIntent puts 0, which turns the age
	 * check off, while an intent without this extra gets one day.
	 */
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = PlaylistManager.EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Preferences file where setStatus stores the status under the key "STATUS"; readStatus reads
	 * the same file and key.
	 */
	private static final String PREFS_NAME = "com.cysania.lebaran_playstorekecil2.Audioplayer_1588808443_abcf10b52a.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager = null;
	
	public PlaylistManager() {
		super("Audioplayer_1588808443_abcf10b52a_PlaylistManager");
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Static, so it outlives this service instance; the broadcast helpers set it and the expand
	 * and save branches read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the saved file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(PlaylistManager.ACTION_LOAD_PLAYLIST, null, packageContext, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may go on
	 * to save.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistManager.readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistManager.readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistManager.readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctxWrapper.getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					// The loader is cancelled by setting its cancelMode field, not by a method
					// call like the expander.
					this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and later lands in the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, since in that state it is the writer
		// created by savePlaylist.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(PlaylistManager.EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
				// whose filename extra is omitted when null.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loadPlaylist returns and overrides whatever status
				// it set.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// broadcastPlaylistLoaded also stores the playlist as the static loaded
						// playlist that the expand and save branches read.
						this.broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
				}
				else {
					// The not-loaded broadcast carries the status loadPlaylist left behind, such
					// as NOT_FOUND, STALE or ERROR_LOADING.
					Intent broadcastMsg = new Intent();
					broadcastMsg.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastMsg.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
					broadcastMsg.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastMsg);
				}
			}
			else if (PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist already stored by an earlier load or expand; without
				// one it fails with ERROR_EXPANDING.
				Playlist playlist = PlaylistManager.getLoadedPlaylist();
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts after expansion can still name the source playlist.
				String loadedPlaylistId = playlist.id;
				
				// Each of the four extras must name a string-array resource;
				// Resources.getStringArray throws NotFoundException for the 0 default.
				int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				// Skips resource reading and expansion when a cancel arrived before this intent
				// was reached.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else {
					Resources res = this.getResources();
					
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							
							this.expander.description = playlist.description;
							this.expander.author = playlist.author;
							// setTracks returns the expander, so expand runs on the same object
							// with the source playlist's description and author copied in.
							expandedPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).expand();
						}
					}
				}
				
				// A cancel that arrived during expand() wins over any playlist it returned.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loadedPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist, which broadcastPlaylistExpanded stores too.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						this.broadcastPlaylistExpanded(expandedPlaylist);
					}
					
					// Status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, loadedPlaylistId);
				}
			}
			else if (PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				// Saves whatever playlist was last stored by a load or expand; null makes
				// savePlaylist report ERROR_SAVING.
				Playlist playlist = PlaylistManager.getLoadedPlaylist();
				
				this.savePlaylist(playlist, filename);
			}
			else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Opens the file, stops on error or cancel, rejects stale data, then reads it; null is
	 * returned on every failure, with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Taken before open so the age is measured against the moment the read began.
				long readStartTime = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (this.loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.loader.isCancelled() || this.loader.hasError()) {
					return pl;
				}
				
				// Example: a timestamp two hours old gives 7,200,000 ms, accepted under the
				// default 86,400,000; a future timestamp gives a negative age and is treated as
				// stale.
				long ageMillisecs = readStartTime - this.loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return pl;
				}
				
				pl = this.loader.read(this);
				this.setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Replaces this.loader with a writer for the given playlist; a null playlist or a null or
	 * empty filename falls straight through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				
				this.loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				// Returning here skips the error status and broadcast below, which only a rejected
				// argument or an IOException reaches.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so a receiver calling getLoadedPlaylist gets this playlist.
		PlaylistManager.setLoadedPlaylist(playlist);
		broadcastMsg.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		broadcastMsg.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(broadcastMsg);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		PlaylistManager.setLoadedPlaylist(playlist);
		broadcastMsg.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(broadcastMsg);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMsg.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastMsg);
	}
	
	/**
	 * The status extra is the current status, so callers set an error status first; filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(PlaylistManager.ACTION_BROADCAST_ERROR);
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMsg.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastMsg.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastMsg.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastMsg);
	}
	
	/**
	 * Field and preferences are both updated, so this instance and readStatus callers see the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus made after
				// setStatus returns already sees the new status.
				prefEditor.commit();
			}
		}
	}
}
