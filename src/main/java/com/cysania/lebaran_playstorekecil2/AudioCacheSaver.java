/*
 * Each start first puts the service in the foreground, and then the worker thread handles the
 * queued intent. It writes the map AudioCacheService holds for the file name to that file and
 * broadcasts the result with the file name. AudioCacheUpdater also uses enterForeground.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file of the app's own storage, in
 * the foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService in the foreground. */
    static void enterForeground(final Service service)
    {
        // Uses notification channel audio_cache and the id R.id.audio_cache_notification, so the
        // saver and the updater share one notification slot.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on every start, before the intent is queued for onHandleIntent.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR stays unless save returns, which covers both a missing map and an IOException.
        String result = "ERROR";
        try
        {
            // With no registered map, nothing is written to the file.
            if (map != null)
            {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.cysania.lebaran_playstorekecil2.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
