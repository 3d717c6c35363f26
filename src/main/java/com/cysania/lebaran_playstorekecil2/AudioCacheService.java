package com.cysania.lebaran_playstorekecil2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for downloading audio files on request and keeping track of them
 * in a cache map. It is driven by intents and by the methods exposed through its local binder.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    /** Cache status callback from client. */
    private CacheStatusListener.CacheStatusCallback callback;
    /** Callback for cache deletion. */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        // The path of a failed delete goes into the error message string, and the filename is sent
        // as FILE.
        @Override
        public void onDelete(final String fileName, final String path, final boolean success)
        {
            if (success)
            {
                // broadcast so activity can update
                broadcastDeleted(fileName, path);
            }
            else
            {
                // broadcast so activity can update
                broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }

    };
    /** Current cache index. */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultSize(), deleteListener);
    /** URLs whose downloads are in progress. */
    private Set<String> pendingUrls;
    /** Active downloads - this is incremented whenever showForeground is called and
     * decremented whenever onTaskFinished is called. If it reaches zero then the
     * service leaves the foreground.
     */
    private int activeDownloads;
    /** Time of the last change to the map. */
    private long lastChangeTime;
    /** Last saved time. */
    private long lastSaveTime;
    /** Time the running save started. */
    private long saveStartTime;
    /** Registered cache maps, by filename. */
    private static Map<String, AudioCacheMap> cacheMaps;
    /** Current cache filename. */
    private String currentFilename = "";
    /** Current cache filename being saved. */
    private String savingFilename;
    /** Current cache filename being loaded. */
    private String loadingFilename;
    /** Pending filename loaded once a saving session completes. */
    private String pendingFilename = "";
    /** Receiver for updated downloader broadcasts. */
    private FileDownloaderReceiver downloaderReceiver;
    /** Receiver for updated cache saver broadcasts. */
    private AudioCacheSaverReceiver saverReceiver;
    /** Receiver for updated cache loader broadcasts. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Receiver for updated cache updater broadcasts. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Status change callback attached to the current map.
     */
    private CacheStatusListener.CacheStatusCallback statusCallback = new CacheStatusListener.CacheStatusCallback()
    {

        /**
         * Notification that the status of a URL has changed.
         * @param url The url, from the service's perspective.
         * @param newStatus The new status of the URL.
         */
        @Override
        public void onStatusChanged(final String url, final CacheItem.Status newStatus)
        {
            // Every status change marks the map dirty, so the next saveIfChanged writes it.
            markChanged();

            // broadcast so activity can update
            Intent updateStatusIntent = new Intent();
            updateStatusIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.STATUS_CHANGE");
            updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.STATUS", newStatus.name());
            updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILE", url);
            localBroadcastManager.sendBroadcast(updateStatusIntent);

            // The client callback runs after the local broadcast, on the same thread, and only if
            // one is set.
            if (callback != null) callback.onStatusChanged(url, newStatus);
        }
    };

    /** The local broadcast manager for broadcasting within the app. */
    LocalBroadcastManager localBroadcastManager;
    /** Notification manager. */
    private NotificationManager notificationManager;
    /** The common notification builder. */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloader broadcast handler.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles an incoming broadcast by updating status as appropriate.
         * @param context The context.
         * @param intent The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // discriminate between downloads for the current cache and for other caches
            String cacheFilename = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.AUDIO_CACHE_FILENAME");
            // mainPass is true only when the broadcast names the current cache file. A broadcast
            // without a filename, or for another file, is handled only if the current map already
            // holds the URL.
            boolean mainPass = (cacheFilename != null) && cacheFilename.equals(currentFilename);

            if ("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI");
                // An empty or missing URL is ignored. It is the key for both the map and the
                // pending set.
                if ((url != null) && (url.length() > 0) && (mainPass || cacheMap.contains(url)))
                {
                    String path = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPending(url);
                    // broadcast so activity can update
                    Intent updateStatusIntent = new Intent();
                    updateStatusIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.DOWNLOADING");
                    updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI", url);
                    updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(updateStatusIntent);
                }
            }

            // This is a plain if, not else-if, so the chain below is tested again after
            // DOWNLOADING. The actions differ, so at most one branch runs.
            if ("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // File is now ready for use.
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI");
                if ((url != null) && (url.length() > 0))
                {
                    boolean pending = false;
                    if (mainPass || cacheMap.contains(url))
                    {
                        String path = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH");
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY", false))
                        {
                            // have an intent available then start it
                            PendingIntent actionIntent = intent.getParcelableExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY_INTENT");
                            if (actionIntent != null)
                            {
                                try { actionIntent.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Only work counted by showForeground is finished here. A download for
                        // another cache that this service never marked pending must not lower the
                        // active count.
                        pending = mainPass || isPending(url);
                        // The URL is removed before onTaskFinished so that, if this was the last
                        // download, the save started there sees an empty pending set.
                        removePending(url);

                        // broadcast so activity can update
                        broadcastDownloaded(url, path);
                        // progress stops when we finish for any reason
                        if (pending) onTaskFinished();
                    }

                    // downloads for another cache are recorded in that cache's file
                    if (!mainPass)
                    {
                        String path = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH");
                        // This runs whether or not the current map also held the URL. The other
                        // cache file gets the entry either way.
                        startUpdater(cacheFilename, url, path, intent);
                    }
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (mainPass || cacheMap.contains(url)))
                {
                    long bytesRead = intent.getLongExtra("com.cysania.lebaran_playstorekecil2.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cysania.lebaran_playstorekecil2.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH");
                    // A missing path gives an empty tag. Otherwise only the final path segment is
                    // shown in the notification.
                    String tag = (path == null) ? "" : AudioCacheService.fileNameOf(path);
                    Notification notification = getNotificationBuilder()
                        .setContentText(tag)
                        .setProgress((int) totalBytes, (int) bytesRead, false)
                        .build();
                    // The same notification id as the foreground notification is used, so progress
                    // updates replace that notification rather than adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // download has been cancelled/timed-out etc
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (mainPass || cacheMap.contains(url)))
                {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    // A cancellation ends the counted task only if it was pending or for the
                    // current cache. This keeps activeDownloads paired with showForeground calls.
                    boolean pending = mainPass || isPending(url);
                    if (pending)
                    {
                        removePending(url);
                        // progress stops when we finish for any reason
                        onTaskFinished();
                    }
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.ERROR".equals(action))
            {
                // handle errors by sending directly back to activity straight away
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (mainPass || cacheMap.contains(url)))
                {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on in the FILE extra. Otherwise the
                    // generic error carries an empty FILE.
                    if ((message != null) && (message.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    // Errors release the pending slot the same way as cancellations. Without this,
                    // the foreground notification would stay up.
                    boolean pending = mainPass || isPending(url);
                    if (pending)
                    {
                        removePending(url);
                        // progress stops when we finish for any reason
                        onTaskFinished();
                    }
                }
            }
        }

    }

    /**
     * Updater broadcast handler - this gets saved broadcasts on updated file entries.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles an incoming broadcast by updating status as appropriate.
         * @param context The context.
         * @param intent The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.KEY");
                if ((url != null) && (url.length() > 0))
                {
                    String path = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.PATH");
                    boolean pending = false;
                    if (intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY", false))
                    {
                        // have an intent available then start it
                        PendingIntent actionIntent = intent.getParcelableExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY_INTENT");
                        if (actionIntent != null)
                        {
                            try { actionIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // The updater reports on keys downloaded for other caches. Only keys this
                    // service marked pending end a counted task.
                    if (isPending(url))
                    {
                        pending = true;
                        removePending(url);
                    }

                    // broadcast so activity can update
                    broadcastDownloaded(url, path);
                    // progress stops when we finish for any reason
                    if (pending) onTaskFinished();
                }

            }
            else if ("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.KEY");
                // Cancel and error from the updater only matter for pending keys. Other keys have
                // no counted task to close.
                if ((url != null) && (url.length() > 0) && isPending(url))
                {
                    removePending(url);
                    // progress stops when we finish for any reason
                    onTaskFinished();
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.KEY");
                if ((url != null) && (url.length() > 0) && isPending(url))
                {
                    removePending(url);
                    // progress stops when we finish for any reason
                    onTaskFinished();
                }
            }
        }

    }

    /**
     * Cache saver broadcast handler.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles an incoming broadcast by updating status as appropriate.
         * @param context The context.
         * @param intent The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cysania.lebaran_playstorekecil2.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // file has been saved
                String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. This stops a
                // stale saver broadcast from clearing the current saving state.
                if ((fileName != null) && fileName.equals(savingFilename))
                {
                    // The save is recorded here, on completion, with the time it started, so a
                    // change made during the save still counts as unsaved.
                    markSaved();
                    // broadcast so activity can update
                    Intent updateStatusIntent = new Intent();
                    updateStatusIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.SAVED");
                    updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(updateStatusIntent);
                    // savingFilename is cleared before the pending load starts. A load queued
                    // while the save was running runs only after the save ends, whether it
                    // succeeded, was cancelled or failed.
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoading(pendingFilename);
                        // pendingFilename is cleared after startLoading. startLoading also clears
                        // it when the names match, so it ends up empty either way.
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // save has been cancelled
                String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFilename))
                {
                    // broadcast so activity can update
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    // load the pending cache if there is one
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    // load the pending cache if there is one
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Cache loader broadcast handler.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles an incoming broadcast by updating status as appropriate.
         * @param context The context.
         * @param intent The incoming intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // file has been loaded
                String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");

                if ((fileName != null) && (fileName.length() > 0))
                {
                    // A merge load is handled first and does not need to match loadingFilename.
                    // mergeCache returns false when no map was registered for the file, and then
                    // nothing is broadcast.
                    if (intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCache(fileName))
                        {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFilename))
                    {
                        // overwrite is true, so entries gathered in the in-memory map while
                        // loading are merged into the loaded map rather than lost.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFilename)) pendingFilename = "";
                        markChanged();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // load has been cancelled
                String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFilename))
                {
                    // broadcast so activity can update
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // the cache file does not exist
                String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
                // For a merge source that does not exist, the name is remembered as not found so
                // later merges skip it. No error is broadcast.
                if (intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && fileName.equals(loadingFilename))
                {
                    // broadcast so activity can update
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
                // Errors during a merge are ignored quietly. Only a failed load of the file being
                // loaded is reported.
                if (!intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.MERGE_AND_DELETE", false) &&
                    (fileName != null) && fileName.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Set the current cache file.
     * The current cache is saved to its file, then the cache for the new name is
     * taken over or loaded.
     * @param name The new cache name.
     */
    public final void setCurrent(final String name)
    {
        // An empty name is ignored. A null name throws here.
        if (name.length() > 0)
        {
            // if same as current don't bother
            if (cacheMap != null)
            {
                // Switching to the cache that is already current does nothing, so it does not
                // start a redundant save or load.
                if (name.equals(currentFilename)) return;

                // The outgoing map is registered before its save starts. The saver and any later
                // switch back can then find it by name instead of reloading it.
                if ((currentFilename != null) && (currentFilename.length() > 0))
                {
                    // register and save the current map before switching
                    registerMap(currentFilename, cacheMap);
                    saveCache(currentFilename);

                    // overwrite is false: the old map has been saved under its own name, so its
                    // entries must not be merged into the new cache.
                    switchCache(name, false);
                }
                else switchCache(name, true);
            }
            else switchCache(name, false);
        }
    }

    /**
     * Load another cache file so that it can be merged into the current one and then deleted.
     * Nothing is done if the file was marked as not found or is the current one.
     * @param name The filename.
     */
    public final void loadAndMerge(final String name)
    {
        if (name.length() > 0)
        {
            // A file already marked not found, or the current file, is never loaded for merging,
            // because merging a cache into itself would then delete it.
            if (!isNotFound(this, name) && !name.equals(currentFilename))
            {
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", name);
                loadCacheIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.MERGE_AND_DELETE", true);
                startService(loadCacheIntent);
            }
        }
    }

    // merges the registered map for the given file into the current one and deletes the file;
    // returns false if no map is registered for it
    private boolean mergeCache(final String name)
    {
        // The same rules as in loadAndMerge are checked again, because the LOADED broadcast may
        // arrive after the current file has changed.
        if (name != null && name.length() > 0 && !name.equals(currentFilename))
        {
            AudioCacheMap nameCacheMap = getMap(name);
            if (nameCacheMap != null)
            {
                // set our handlers to the new map
                nameCacheMap.deleteListener = deleteListener;
                nameCacheMap.statusCallback = statusCallback;
                // merge the current map into it
                if (nameCacheMap != cacheMap && cacheMap != null) nameCacheMap.mergeFrom(cacheMap);
                // use merged
                cacheMap = nameCacheMap;
                // register the merged one under the current filename
                registerMap(currentFilename, cacheMap);

                // delete the file if it exists
                final File pendingFile = getFileStreamPath(name);
                final String path = pendingFile.getAbsolutePath();
                if (pendingFile.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onFileDeleted(boolean success)
                        {
                            // the result is ignored
                        }

                    }).execute(path);
                }

                // Marking the file not found stops it being merged again once it has been deleted.
                markNotFound(this, name);

                if ((name != null) && (name.length() > 0) && (cacheMaps != null))
                {
                    // Dropping the registration means a later switch to this name creates a fresh
                    // map and loads from disk.
                    cacheMaps.remove(name);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Set the cache map.
     * @param path The cache path.
     * @param map The cache.
     * @param overwrite True to merge the current map into the registered one.
     */
    private void switchCache(final String path, final boolean overwrite)
    {
        // check if there is a registered map for this path
        AudioCacheMap pathMap = getMap(path);
        // When no map is registered, a fresh map is created, registered and loaded. Entries added
        // before the LOADED broadcast are merged in by switchCache(name, true).
        if (pathMap == null)
        {
            // no registered map so create a new one and start loading
            cacheMap = new AudioCacheMap(defaultSize(), deleteListener);
            cacheMap.statusCallback = statusCallback;
            registerMap(path, cacheMap);
            startLoading(path);
        }
        else
        {
            pathMap.deleteListener = deleteListener;
            pathMap.statusCallback = statusCallback;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (overwrite && cacheMap != null && pathMap != cacheMap)
            {
                pathMap.mergeFrom(cacheMap);
            }
            cacheMap = pathMap;
        }

        // update current filename
        currentFilename = path;
    }

    /**
     * Test if a file name was marked as not found.
     * The information is saved in shared preferences.
     * @param context The context.
     * @param filename The filename.
     * @return True if not found, false otherwise.
     */
    private static boolean isNotFound(final Context context, final String filename)
    {
        // An empty or null name is never reported as not found.
        if ( (filename==null) || (filename.length()==0) ) return false;

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        boolean result = false;
        if (sharedPref != null)
        {
            // Each file gets its own preference key, "notfound_" followed by the filename, in the
            // service's private preferences.
            result = sharedPref.getBoolean("notfound_"+filename, false);
        }

        return result;
    }

    /**
     * Mark a cache file as not found, so that later merges don't try to load it again.
     * @param context The context.
     * @param filename The filename.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if ( (filename==null) || (filename.length()==0) ) return;

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_"+filename, true);
                // apply writes asynchronously. A read straight after it in the same process still
                // sees the new value.
                editor.apply();
            }
        }
    }

    /**
     * Notification builder.
     * @return The builder to use when constructing a notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is shared by every download and kept across calls, so setContentText and
        // setProgress changes stay on it until they are set again.
        if (notificationBuilder == null)
        {
            // This channel id must match the channel created in onCreate. On Android O and later,
            // notifications on an unknown channel are not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Count a new download and start/update the foreground notification.
     * @param notification The notification to use.
     */
    private void showForeground(Notification notification)
    {
        // update the number of known downloads
        ++activeDownloads;
        // ensure visible
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Indicate that a downloading item has finished; once no downloads are left, save
     * the cache if it changed and leave the foreground.
     */
    private void onTaskFinished()
    {
        // update the number of known downloads
        --activeDownloads;
        // The count is clamped at zero so an extra finish cannot make it negative. The next
        // download then starts counting from one again.
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            // The save is started before leaving the foreground, once all downloads are done. This
            // batches the writes of many downloads into one save.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Record the time of a change in map data.
     */
    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Record the time the map data was saved: the time its save started.
     */
    private void markSaved()
    {
        lastSaveTime = saveStartTime;

    }

    /**
     * Determine if anything has changed since the map was last saved.
     * @return True if changed since the last save.
     */
    private boolean hasChanged()
    {
        // Both times start at zero, so nothing counts as changed until markChanged runs. Changes
        // in the same millisecond as a save are not seen as new.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Test if a URL is in progress.
     * @param url The URL.
     * @return True if already in progress.
     */
    final boolean isPending(final String url)
    {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    /**
     * Add a URL to the pending set.
     * @param url The URL, which is also a unique key to the download.
     */
    private void addPending(final String url)
    {
        // The set is created lazily and set back to null once empty. Every reader must allow for
        // null.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Remove a URL from the pending set.
     * @param url The URL, which is also a unique key to the download.
     */
    private void removePending(final String url)
    {
        if (pendingUrls != null)
        {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) pendingUrls = null;
        }
    }

    /**
     * Save a cache.
     * @param name The filename to save the cache into.
     */
    private void saveCache(final String name)
    {
        startSaving(name, cacheMap);
    }

    /**
     * Start the saver for a map, unless that file is already being saved.
     * @param name The filename to save the cache into.
     * @param map The map to save.
     */
    private void startSaving(final String name, final AudioCacheMap map)
    {
        // A second save of a file already being saved is skipped. Changes made since then are
        // saved by a later saveIfChanged.
        if (name != null && name.length() > 0 && map != null && !name.equals(savingFilename))
        {
            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so the saver can find
            // it by filename.
            registerMap(name, map);
            saveCacheIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", name);
            savingFilename = name;
            saveStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service, so it must call startForeground
            // promptly on Android O and later.
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    /**
     * Record a download made for another cache in that cache's file.
     * @param cacheFilename The other cache's filename.
     * @param key The key of the downloaded item.
     * @param path The path of the downloaded file.
     * @param sourceIntent The downloader broadcast, whose extras are passed on - may be null.
     */
    private void startUpdater(final String cacheFilename, final String key, final String path, final Intent sourceIntent)
    {
        // Nothing is sent unless the cache name, key and path are all non-empty.
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
        {
            Intent updateIntent = new Intent("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null)
            {
                // The downloader's extras, including autoplay and its intent, are copied first.
                // The explicit extras after them then take precedence.
                updateIntent.putExtras(sourceIntent.getExtras());
            }
            updateIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updateIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.KEY", key);
            updateIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Retrieve the cache size, used to initialise the map size constant.
     * @return The cache size.
     */
    static int defaultSize()
    {
        return 1024;
    }

    final void broadcastLoaded(final String fileName)
    {
        // broadcast so activity can update
        Intent updateStatusIntent = new Intent();
        updateStatusIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.LOADED");
        updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(updateStatusIntent);
    }

    final void broadcastCancelled(final String fileName)
    {
        // broadcast so activity can update
        Intent updateStatusIntent = new Intent();
        updateStatusIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.CANCELLED");
        updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(updateStatusIntent);
    }

    final void broadcastError()
    {
        Intent updateStatusIntent = new Intent();
        updateStatusIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.ERROR");
        updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILE", "");
        localBroadcastManager.sendBroadcast(updateStatusIntent);
    }

    final void broadcastError(final String fileName, final String message)
    {
        // broadcast so activity can update
        Intent updateStatusIntent = new Intent();
        updateStatusIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.ERROR");
        updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.ERROR_MESSAGE", message);
        updateStatusIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(updateStatusIntent);
    }

    final void broadcastDeleted(final String fileName, final String path)
    {
        // broadcast so activity can update
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI", fileName);
        deleteIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    final void broadcastDownloaded(final String fileName, final String path)
    {
        // broadcast so activity can update
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI", fileName);
        downloadedIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(final String fileName, final String path)
    {
        // broadcast so activity can update
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI", fileName);
        alreadyInCacheIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    /**
     * Register a map for later getting; a null map removes the registration.
     */
    public static void registerMap(final String filename, final AudioCacheMap map)
    {
        if ( (filename != null) && (filename.length() > 0) )
        {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            if (map != null) cacheMaps.put(filename, map);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Get a map if it is registered.
     */
    public static AudioCacheMap getMap(final String filename)
    {
        AudioCacheMap pathMap = null;

        if ( (filename != null) && (filename.length() > 0) && (cacheMaps != null) )
        {
            pathMap = cacheMaps.get(filename);
        }

        return pathMap;
    }

    /**
     * Retrieve the directory path of the current cache.
     * @return The directory path, or empty string if there is no cache.
     */
    public final String getDirectory()
    {
        String result = "";

        if (cacheMap != null) result = cacheMap.getDirectory();

        return result;
    }

    /**
     * Retrieve the filename from a path.
     * @param path The file path.
     * @return The filename.
     */
    private static String fileNameOf(final String path)
    {
        // A null path gives an empty tag. Without a separator the whole path is used. '/' is tried
        // before '\\'.
        if (path == null) return "";
        // extract filename to use as a tag
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) separatorIndex = path.lastIndexOf('\\');
        String result = path;
        if (separatorIndex >= 0) result = path.substring(separatorIndex + 1);
        return result;
    }

    /**
     * Load a cache.
     * @param name The filename to load the cache from.
     */
    final void startLoading(final String name)
    {
        if (name != null && name.length() > 0)
        {
            // don't start again if this one is already being loaded
            if (!name.equals(loadingFilename))
            {
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", name);
                loadingFilename = name;
                startService(loadCacheIntent);
                // if this is pending then we've now got it being loaded
                if (name.equals(pendingFilename)) pendingFilename = "";
            }
        }
    }

    /**
     * Start saving the current cache if it has been changed.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Get the item representing a file URL.
     * @param key The key to the item.
     * @return The item, or an empty default if there is no cache.
     */
    public final CacheItem getItem(final String key)
    {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Cancel the pending download of the file.
     * @param key The key to the item.
     */
    public final void cancelDownload(final String key)
    {
        if ( (cacheMap != null) && (key != null) && (key.length() > 0) )
        {
            // grab current status
            CacheItem.Status status = cacheMap.getStatus(key);
            // A cancel is sent only for items that are queued or downloading. Other states have
            // nothing to cancel.
            if ( (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) )
            {
                Context context = getApplicationContext();
                Intent cancelIntent = new Intent("com.cysania.lebaran_playstorekecil2.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                cancelIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI", key);
                cancelIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.TIMESTAMP", System.currentTimeMillis());
                // The current cache name is sent so the downloader's CANCELLED broadcast passes
                // the mainPass test.
                cancelIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete the downloaded file from the cache.
     * @param key The key to the file, and identifier for removal.
     * @return True if the item was cached and deletion was started, false otherwise.
     */
    public final boolean deleteCache(final String key)
    {
        // This returns false for items not marked cached.
        if ( (cacheMap == null) || (key == null) || (key.length() == 0) ||
             !cacheMap.isCached(key)) return false;

        final String path = cacheMap.getPath(key);
        if ( (path != null) && (path.length() > 0) )
        {
            // wait for the file to be deleted before updating the map
            if (new File(path).exists())
            {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onFileDeleted(boolean success)
                    {
                        if (success)
                        {
                            // mark it as not here anymore
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);

                            // broadcast so activity can update
                            broadcastDeleted(key, path);
                        }
                        else
                        {
                            // broadcast so activity can update
                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }

                }).execute(path);
            }
            else
            {
                // mark it as not here anymore
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Start downloading a file without overwriting and without autoplay.
     * @param key The key to the file.
     * @return True if ok, false otherwise.
     */
    public final boolean downloadFile(final String key)
    {
        return downloadFile(key, false, false, null);
    }

    /**
     * Start downloading the file passed in from the cache.
     * @param key The key to the file.
     * @param override True to download even if file already cached.
     * @param auto True if we want to automatically start this when the download completes.
     * @param actionIntent The intent to run if downloading succeeds - may be null if not needed
     * @return True if ok, false otherwise.
     */
    public final boolean downloadFile(final String key, final boolean override, final boolean auto, final PendingIntent actionIntent)
    {
        // A key already in the pending set returns true at once, so a repeat request neither
        // counts a second download nor starts the downloader again.
        if (isPending(key)) return true;

        if ( (cacheMap == null) || (key == null) || (key.length() == 0) ) return false;

        // Only an item that is marked cached and whose file still exists on disk counts as a hit.
        // If the file is gone, the download runs again into a new temp path.
        if (!override && cacheMap.isCached(key))
        {
            String cache = cacheMap.getPath(key);
            if (new File(cache).exists())
            {
                // flag that it is ready for use again
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, cache);
                return true;
            }
        }

        if (!NetworkChecker.isConnected()) return false;

        cacheMap.setStatus(key, CacheItem.Status.QUEUED);

        // ensure the directory exists
        new File(cacheMap.getDirectory()).mkdirs();

        // construct the path to the file
        String path = cacheMap.getTempPath(key);
        cacheMap.setPath(key, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI", key);
        downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.TO_PATH", cacheMap.getPath(key));
        downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY", auto);
        downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.TIMESTAMP", System.currentTimeMillis());
        if (actionIntent != null)
        {
            downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY_INTENT", actionIntent);
        }
        // Overwrite is always sent as false to the downloader. The override argument only decides
        // whether the cache check above is skipped.
        downloadIntent.putExtra("com.cysania.lebaran_playstorekecil2.extra.OVERWRITE", false);
        // Any response with one of these MIME types is to be treated as unacceptable by the
        // downloader. A text/html page is not taken as audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.cysania.lebaran_playstorekecil2.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // a single notification is used for all downloads
        showForeground(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);

        // if QUEUED it is pending
        addPending(key);
        return true;
    }

    /**
     * Determine if a key exists in the cache.
     * @param key The key to test for.
     * @return True if key exists, false if not. Note, this doesn't mean that the item is cached,
     * just that its status is known.
     */
    public final boolean contains(final String key)
    {
        return (cacheMap != null) && cacheMap.contains(key);
    }

    /**
     * Determine if an item is cached.
     * @param key The key to the file.
     * @return True if cached, false otherwise or if there is no cache.
     */
    public final boolean isCached(final String key)
    {
        return (cacheMap != null) && cacheMap.isCached(key);
    }

    /**
     * Retrieves the path to a file in the cache.
     * @param key The key to the file.
     * @return The path, empty string if there is no cache.
     */
    public final String getPath(final String key)
    {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    /**
     * Retrieve the display name of the requested key.
     * @param key The key to the file.
     * @return The display name, or empty string if there is no cache.
     */
    public final String getDisplayName(final String key)
    {
        return (cacheMap != null) ? cacheMap.getDisplayName(key) : "";
    }

    /**
     * Mark a URL as cached.
     * @param key The key.
     * @param status True to describe its status as cached, false otherwise.
     */
    public final void setCached(final String key, final boolean status)
    {
        if (cacheMap != null) cacheMap.setCached(key, status);
    }

    /**
     * Set the status of a URL.
     * @param key The key.
     * @param status The new status of the URL.
     */
    public final void setStatus(final String key, final CacheItem.Status status)
    {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Update the progress for an item.
     * @param key The item key.
     * @param progress The progress.
     */
    public final void setProgress(final String key, final int progress)
    {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Update the progress and status for an item.
     * @param key The item key.
     * @param progress The progress.
     * @param status The status.
     */
    public final void setProgress(final String key, final int progress, final CacheItem.Status status)
    {
        if (cacheMap != null) cacheMap.setProgress(key, progress, status);
    }

    /** Returns a local binder for this service. */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is made for every bind. Each one wraps this same service instance.
        return new LocalBinder<>(this);
    }

    /**
     * Destroy the service - clean up anything we need to.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Receivers are unregistered first, so results that arrive later cannot touch a
            // service that is going away. The saving and loading names are reset to match.
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save before going away if necessary
        saveIfChanged();

        if (cacheMap != null)
        {
            // drop references to this service
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        // and from the maps registered for other caches
        if (cacheMaps != null) for (AudioCacheMap map : cacheMaps.values())
        {
            map.statusCallback = null;
            map.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /** Handles the actions sent to the service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or action throws here. This relies on START_NOT_STICKY, so the system
        // never restarts the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.cysania.lebaran_playstorekecil2.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.cysania.lebaran_playstorekecil2.AudioCache.action.SAVE_CACHE"))
        {
            // save the current cache
            String cacheFilename = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
            // An empty filename falls back to the current one. If both are empty, startSaving does
            // nothing.
            if ( ((cacheFilename == null) || (cacheFilename.length() == 0)) &&
                 (currentFilename != null && currentFilename.length() > 0) )
            {
                // no filename given so assume current
                cacheFilename = currentFilename;
            }
            // ONLY_IF_CHANGED turns an unconditional save into one that happens only after a
            // change.
            if (!intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.ONLY_IF_CHANGED", false) || hasChanged())
            {
                saveCache(cacheFilename);
            }
        }
        else if (action.equals("com.cysania.lebaran_playstorekecil2.AudioCache.action.LOAD_CACHE"))
        {
            // load the current cache
            String cacheFilename = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
            if ( ((cacheFilename == null) || (cacheFilename.length() == 0)) &&
                (currentFilename != null && currentFilename.length() > 0) )
            {
                // no filename given so assume current
                cacheFilename = currentFilename;
            }
            startLoading(cacheFilename);
        }
        else if (action.equals("com.cysania.lebaran_playstorekecil2.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.cysania.lebaran_playstorekecil2.AudioCache.action.DOWNLOAD"))
        {
            downloadFile(intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI"),
                intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.cysania.lebaran_playstorekecil2.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FROM_URI"));
        }

        // The service is not restarted after being killed. Cache state is rebuilt only from saved
        // files.
        return AudioCacheService.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Called when a task of the application has been removed.
     * @param rootIntent The intent that started the task.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // channel for the download notification
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.INSTANCE is replaced by a new map, so the service never
        // attaches its listeners to that instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.INSTANCE)
        {
            cacheMap = new AudioCacheMap(defaultSize(), deleteListener);
        }
        cacheMap.statusCallback = statusCallback;

        if (downloaderReceiver == null)
        {
            // filter to handle the broadcast from the downloader service
            IntentFilter downloaderFilter = new IntentFilter("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            // filter to handle the broadcasts from the cache saver service
            IntentFilter saverFilter = new IntentFilter("com.cysania.lebaran_playstorekecil2.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cysania.lebaran_playstorekecil2.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cysania.lebaran_playstorekecil2.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the saving and loading names on registration means the first save or
                // load after creation is not taken as a duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            // filter to handle the broadcasts from the cache loader service
            IntentFilter loaderFilter = new IntentFilter("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            // filter to handle the broadcasts from the cache updater service
            IntentFilter updaterFilter = new IntentFilter("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Allow onRebind to be called when clients bind again.
     * @param intent The intent used for binding.
     * @return Always true.
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

}
