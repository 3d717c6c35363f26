/*
 * Runs in the foreground like AudioCacheSaver and handles only SET_DOWNLOADED; a null intent or
 * any other action returns with no broadcast. The item is updated in the registered map when there
 * is one. Otherwise it is updated in a map loaded from the file, which is not registered
 * afterwards. Then the whole map is written back to the file.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for another cache in that cache: SET_DOWNLOADED marks the key as
 * cached at its path in the registered map of the cache file (else in the file itself), saves it,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null || !"com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.KEY");
        final String path = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.PATH");
        // ERROR is replaced only after save has returned.
        Intent broadcast = new Intent("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.ERROR");
        try
        {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            // Loading the existing file first keeps its other entries, since save rewrites the
            // whole file.
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
                if (file.exists()) map.load(file);
            }
            // Path and cached flag are set before the status, so a status callback on a registered
            // map already sees them.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
            broadcast = new Intent("com.cysania.lebaran_playstorekecil2.AudioCacheUpdater.broadcast.SAVED");
            // The path, the autoplay flag and the autoplay PendingIntent go out only with SAVED.
            broadcast.putExtra("com.cysania.lebaran_playstorekecil2.extra.PATH", path);
            broadcast.putExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY",
                intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY", false));
            broadcast.putExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY_INTENT",
                intent.<PendingIntent>getParcelableExtra("com.cysania.lebaran_playstorekecil2.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Both SAVED and ERROR carry the category and the key.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cysania.lebaran_playstorekecil2.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
