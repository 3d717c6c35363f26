/*
 * Runs each requested download on the IntentService worker thread. onHandleIntent first checks for
 * an earlier cancel and an existing file, then fetches the URL, rejects non-200 replies and listed
 * MIME types, and streams the body to the file while broadcasting progress. Cancels come in
 * through onStartCommand on the main thread and are recorded in cancelTimes, which the worker
 * polls between reads, so a cancel reaches a running download as well as a queued one. Each
 * outcome goes out as a local broadcast carrying the request's URL, path and cache file name.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file, one download at a time on a worker thread, and tells of its
 * progress by local broadcast. A CANCEL intent stops the download of its URL.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.cysania.lebaran_playstorekecil2.extra.";
    private static final String ACTION_CANCEL = "com.cysania.lebaran_playstorekecil2.FileDownloader.action.CANCEL";

    /** The time of the last cancel of each URL; a download asked for before it is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /** Takes a cancel on the main thread, so that it reaches the download in progress. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A cancel is recorded here and not in onHandleIntent because the worker is busy with the
        // very download it should stop. A cancel without TIMESTAMP counts as now, so it covers
        // each request for that URL stamped up to this moment.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancel intents are still queued to the worker like any other; onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String uri, final long timestamp)
    {
        final Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled when the latest cancel of its URL is at or after the request's
        // time: a cancel at 1000 stops requests stamped 1000 or earlier, but not one stamped 1001.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP reads 0, so any recorded cancel of its URL stops it.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // This is checked before any network work, so a download cancelled while still queued ends
        // without opening a connection.
        if (isCancelled(uri, timestamp))
        {
            send(broadcast(intent, "CANCELLED"));
            return;
        }
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            sendError(intent, getString(R.string.file_exists, file.getPath()));
            return;
        }
        send(broadcast(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Only the media type is kept: "text/html; charset=utf-8" becomes "text/html", which
            // can then match an entry of the unacceptable list. A missing header becomes the empty
            // string.
            final String type = (connection.getContentType() == null) ? "" : connection.getContentType().split(";")[0].trim();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK)
            {
                sendError(intent, getString(R.string.download_http_error, code, uri));
                return;
            }
            if (unacceptable != null && unacceptable.contains(type))
            {
                sendError(intent, getString(R.string.download_unacceptable_type, type, uri));
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long received = 0;
            boolean cancelled;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[16384];
                // The cancel check comes before each read, so a cancel stops the copy after at
                // most one more 16 KiB chunk. At end of stream, cancelled was last set to false,
                // which tells a finished copy from a cancelled one.
                for (int count; !(cancelled = isCancelled(uri, timestamp)) && (count = in.read(buffer)) >= 0; )
                {
                    out.write(buffer, 0, count);
                    received += count;
                    send(broadcast(intent, "PROGRESS")
                        .putExtra(EXTRA + "PROGRESS_BYTES", received)
                        .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled)
            {
                // This runs after try-with-resources has closed the streams, removing the partly
                // written file.
                file.delete();
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            send(broadcast(intent, "DOWNLOADED")
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", intent.<PendingIntent>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        }
        catch (IOException e)
        {
            // This is also reached when the connection or a read fails part way, and the target
            // file is deleted either way.
            file.delete();
            sendError(intent, getString(R.string.download_failed, uri, e.getMessage()));
        }
        finally
        {
            // The disconnect sits in finally so the connection is also released on the early
            // returns above.
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast of the download the intent asks for, with its URL, path and cache file. */
    private static Intent broadcast(final Intent request, final String name)
    {
        final Intent broadcast = new Intent("com.cysania.lebaran_playstorekecil2.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" })
        {
            // Copies these three extras from the request so a listener can tell which download a
            // broadcast belongs to; an absent extra is sent as null.
            broadcast.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        return broadcast;
    }

    private void sendError(final Intent request, final String message)
    {
        send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(final Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
