package com.cysania.lebaran_playstorekecil2;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of the audio cache: a {@link CacheItem} for each URL, at most {@code size} of them.
 * Past that, the least recently used item is dropped, and its file deleted if it was cached.
 */
public class AudioCacheMap
{
    /** Told when an item's file is deleted to make room. */
    public interface CacheDeleteListener
    {
        void onDelete(String fileName, String path, boolean success);
    }

    /** The shared map; the service never adopts it, and nobody listens to it. */
    static final AudioCacheMap INSTANCE = new AudioCacheMap(AudioCacheService.defaultSize(), null);

    /**
     * Both listeners are volatile and are read into a local before use, so a listener swapped
     * midway is never called after a null check on the old one.
     */
    volatile CacheStatusListener.CacheStatusCallback statusCallback;
    volatile CacheDeleteListener deleteListener;
    private final int size;
    /** Items in the order of their last use, the least recently used first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        // Runs after each put that adds a new key. With access order, any get also moves an item
        // to the newest end.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
        {
            // Items are dropped only once the map holds more than size. With size 3, adding a
            // fourth key drops the least recently used one.
            if (size() <= AudioCacheMap.this.size) return false;
            final CacheItem item = eldest.getValue();
            // A file is deleted only for an item marked cached with a non-empty path. The listener
            // hears whether the delete worked.
            if (item.cached && item.path.length() > 0)
            {
                // This runs inside put, so the delete and the listener call happen while the map's
                // lock is held.
                final boolean success = new File(item.path).delete();
                final CacheDeleteListener listener = deleteListener;
                if (listener != null) listener.onDelete(eldest.getKey(), item.path, success);
            }
            return true;
        }
    };

    public AudioCacheMap(final int size, final CacheDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /** The item of a key, made if it is new. */
    private CacheItem item(final String key)
    {
        // Callers must hold the map's lock. Every shown caller does.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            final String name = Uri.parse(key).getLastPathSegment();
            // The display name is the last segment of the key's URL, or the whole key when it has
            // none.
            item.displayName = (name == null) ? key : name;
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(final String key)
    {
        // containsKey does not change the use order, but getItem does.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        // An unknown key gets an empty item rather than null, and it is not added to the map.
        return (item == null) ? CacheItem.empty() : item;
    }

    /**
     * Each getter locks on its own, so two calls in a row can see different states of the item.
     */
    public CacheItem.Status getStatus(final String key)
    {
        return getItem(key).status;
    }

    public boolean isCached(final String key)
    {
        return getItem(key).cached;
    }

    public String getPath(final String key)
    {
        return getItem(key).path;
    }

    public String getDisplayName(final String key)
    {
        return getItem(key).displayName;
    }

    public void setStatus(final String key, final CacheItem.Status status)
    {
        final boolean changed;
        synchronized (this)
        {
            final CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        // The callback is called outside the lock, and only when the status really changed.
        final CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (changed && callback != null) callback.onStatusChanged(key, status);
    }

    public synchronized void setCached(final String key, final boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized void setPath(final String key, final String path)
    {
        item(key).path = path;
    }

    public synchronized void setProgress(final String key, final int progress)
    {
        item(key).progress = progress;
    }

    /**
     * Progress and status are set in two separately locked steps, so a reader may see the new
     * progress with the old status.
     */
    public void setProgress(final String key, final int progress, final CacheItem.Status status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The directory of the app's own storage that downloads go into. */
    public String getDirectory()
    {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /** A new path in the directory for a download of the key. */
    public String getTempPath(final String key)
    {
        // The prefix is the current time in base 36, so 1000 ms gives "rs". Two calls in the same
        // millisecond for one key give the same path.
        return new File(getDirectory(), Long.toString(System.currentTimeMillis(), 36) + "_" + getItem(key).displayName).getPath();
    }

    /** Takes a copy of each of another map's items, in place of any item of the same key. */
    public void mergeFrom(final AudioCacheMap other)
    {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and that lock is released before this
        // one is taken. The two locks are never held at once.
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                final CacheItem from = entry.getValue();
                // Each item is copied so the maps never share an item. Merged items become the
                // most recently used and may push older items out past size.
                final CacheItem item = new CacheItem();
                item.status = from.status;
                item.cached = from.cached;
                item.path = from.path;
                item.progress = from.progress;
                item.displayName = from.displayName;
                items.put(entry.getKey(), item);
            }
        }
    }

    /** Writes each item's key, cached flag, path and display name to a file. */
    synchronized void save(final File file) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            // The format is a count, then for each item the key, the cached flag, the path and the
            // display name. Status and progress are not kept. writeUTF takes no null.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().path);
                out.writeUTF(entry.getValue().displayName);
            }
        }
    }

    /** Reads the items of a file written by save; a key the map already holds keeps its item. */
    synchronized void load(final File file) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            // A count of zero or less reads nothing. A file that ends early throws EOFException,
            // which is an IOException.
            for (int count = in.readInt(); count > 0; count--)
            {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                item.path = in.readUTF();
                item.displayName = in.readUTF();
                // Loaded items keep the default status and progress. Adding them may drop least
                // recently used items, and their files with them.
                items.putIfAbsent(key, item);
            }
        }
    }
}
