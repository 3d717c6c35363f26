/*
 * Runs on the IntentService worker thread, one intent at a time: it adds the file's entries to the
 * map AudioCacheService holds for that name, or to a fresh one, registers the map, and broadcasts
 * the result with the file name and the request's MERGE_AND_DELETE flag.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file of the app's own storage into the map registered under its name,
 * registering a new map when there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            // A fresh map has the default size and no delete listener.
            if (map == null) map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
            // Keys already in a registered map keep their items; FileNotFoundException is caught
            // first because it is a subclass of IOException.
            map.load(getFileStreamPath(fileName));
            // Reached only when load returns, so a fresh map is not registered after a failure.
            AudioCacheService.registerMap(fileName, map);
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.cysania.lebaran_playstorekecil2.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cysania.lebaran_playstorekecil2.extra.FILENAME", fileName);
        broadcast.putExtra("com.cysania.lebaran_playstorekecil2.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.cysania.lebaran_playstorekecil2.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
