package com.cysania.lebaran_playstorekecil2;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time, for the player screen that binds to it, and keeps the playlist that
 * the playlist service loaded or expanded.
 */
public class AudioService extends Service
{
    /** The playlist the tracks are played from. */
    static volatile Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;

    static void onPlaylistLoaded(final Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * Loads a track in place of the one before, and tells the callback once it is prepared, or
     * that it failed: onMessage with code -1, then onResult with a result that is not prepared.
     */
    void load(final String source, final ResultCallbacks.ItemCallback callback)
    {
        // The earlier player is released first, so only one MediaPlayer is held at a time.
        stop();
        final MediaPlayer loading = new MediaPlayer();
        player = loading;
        loading.setOnPreparedListener(mediaPlayer -> {
            prepared = true;
            callback.onResult(new AudioLoadResult(source, true));
        });
        loading.setOnErrorListener((mediaPlayer, what, extra) -> {
            fail(source, getString(R.string.unable_to_play, source), callback);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        });
        try
        {
            loading.setDataSource(source);
            // prepareAsync returns at once. The outcome arrives through the prepared or error
            // listener.
            loading.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail(source, getString(R.string.unable_to_play, source) + ": " + e.getMessage(), callback);
        }
    }

    private void fail(final String source, final String message, final ResultCallbacks.ItemCallback callback)
    {
        // The player is released before the callback runs, so play reports false afterwards.
        // onMessage always comes before onResult.
        stop();
        callback.onMessage(message, -1);
        callback.onResult(new AudioLoadResult(source, false));
    }

    /** Starts or resumes the loaded track; false when none is loaded. */
    boolean play()
    {
        // prepared is true only between onPrepared and the next stop, so player is never null
        // here.
        if (!prepared) return false;
        player.start();
        return true;
    }

    void pause()
    {
        if (isPlaying()) player.pause();
    }

    boolean isPlaying()
    {
        return prepared && player.isPlaying();
    }

    /** Stops the track and lets it go. */
    void stop()
    {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    @Override
    public void onDestroy()
    {
        stop();
        super.onDestroy();
    }
}
