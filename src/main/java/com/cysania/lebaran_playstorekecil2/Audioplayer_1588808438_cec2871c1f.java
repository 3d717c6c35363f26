/*
 * Binds to AudioService for playback and to AudioCacheService for download state. It listens for
 * local playlist and cache broadcasts and asks the playlist manager to load the saved playlist. If
 * none was saved, it has the manager expand the playlist from resource arrays; the other
 * broadcasts redraw the list from the manager's current playlist. A tap loads a track and plays it
 * once prepared, and a long press offers info, download or delete. Reading track info shows
 * progress dialog 3, starts a timeout and reads metadata in the background; the trackInfo fields
 * fill the view that dialog 2 shows.
 */
package com.cysania.lebaran_playstorekecil2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: lists the tracks of the playlist, plays the one tapped, and on a long press
 * shows a track's info, downloads it into the cache or deletes the download.
 */
public class Audioplayer_1588808438_cec2871c1f extends Activity
{
    /** The file the playlist is saved to. */
    static final String PLAYLIST_FILE = "playlist.dat";
    /** The file of the audio cache index. */
    static final String CACHE_FILE = "audio_cache.dat";
    /** How long reading track info may take before the info dialog shows the track's own details. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    /**
     * Playlist actions and broadcasts share this prefix; the filter and the receiver build their
     * strings from it.
     */
    private static final String PLAYLIST_PREFIX = Audioplayer_1588808438_cec2871c1f_PlaylistManager.getActionPrefix();
    private static final String PLAYLIST_EXTRA = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.";

    /**
     * Cleared on each play; when it is not null, refreshControls shows it in place of the track
     * title.
     */
    String lastErrorMessage;
    /**
     * The six trackInfo fields start empty; updateTrackInfoFields prints them in this order, and a
     * null prints as empty.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    String trackInfoPath = "";
    /** Whether the track info dialog has been filled and shown. */
    boolean showTrackInfo;

    /**
     * Runs the timeout and the error task on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The adapter's rows; showTracks replaces the whole list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The last track tapped; playPause reloads it when nothing is prepared.
     */
    private AudioItem currentItem;
    /**
     * Only one timeout is pending at a time, because readTrackInfo cancels the previous one.
     */
    private Runnable trackInfoTimer;
    /**
     * Inflated once and reused, so a later info dialog shows the new values.
     */
    private View trackInfoView;
    private TextView statusView;
    private Button playPauseButton;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
        {
            final AudioItem item = tracks.get(position);
            final View row = holder.itemView;
            // Before the cache service binds, each row shows the empty item's READY status.
            final CacheItem cached = (cacheService == null) ? CacheItem.empty() : cacheService.getItem(item.path);
            // The cached flag wins over the status: an entry read from the index file keeps the
            // default READY status with cached true, so it shows as DOWNLOADED. The ordinal
            // indexes R.array.cache_status, which needs one entry per status in enum order.
            final CacheItem.Status status = cached.cached ? CacheItem.Status.DOWNLOADED : cached.status;
            ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
            ((TextView) row.findViewById(R.id.track_description)).setText(item.description);
            ((TextView) row.findViewById(R.id.track_status)).setText(getResources().getStringArray(R.array.cache_status)[status.ordinal()]);
            // Listeners are set on every bind because holders are reused for other positions.
            row.setOnClickListener(view -> play(item));
            row.setOnLongClickListener(view -> {
                showActions(item);
                return true;
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // The binder is the LocalBinder returned by AudioService.onBind.
            audioService = ((LocalBinder<AudioService>) binder).getService();
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Rows are redrawn once bound, since until then they show empty items.
            cacheService.setCurrent(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheService = null;
        }
    };

    /** Takes the playlist and cache broadcasts. */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Expanding takes the place of a redraw here, because there are no tracks to show yet.
            if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
                return;
            }
            if ((CACHE_BROADCAST + "ERROR").equals(intent.getAction()))
            {
                // The message comes from ERROR_MESSAGE, falling back to FILE, and is shown only if
                // it is not empty.
                String message = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.ERROR_MESSAGE");
                if (message == null) message = intent.getStringExtra("com.cysania.lebaran_playstorekecil2.extra.FILE");
                if (message != null && message.length() > 0) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            // Every other registered broadcast, and ERROR after its toast, redraws the list.
            showTracks();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = findViewById(R.id.status);
        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(view -> playPause());
        findViewById(R.id.stop).setOnClickListener(view -> {
            // Stop releases the player, so a later play reloads the current track.
            audioService.stop();
            refreshControls();
        });
        final RecyclerView trackList = findViewById(R.id.track_list);
        // One column gives a plain list.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
        {
            filter.addAction(PLAYLIST_PREFIX + "broadcast." + name);
        }
        for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR" })
        {
            filter.addAction(CACHE_BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before starting the load means its broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1588808438_cec2871c1f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a pending timeout so it cannot run after the activity is gone.
        stopTrackInfoTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(audioConnection);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** With no saved playlist, builds it from the playlist arrays and saves it. */
    private void expandPlaylist()
    {
        // Sets a new Playlist with the resource id and title as current before the manager expands
        // it.
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        final Intent expand = new Intent(PLAYLIST_PREFIX + "action.EXPAND", null, this, Audioplayer_1588808438_cec2871c1f_PlaylistManager.class);
        // The expand request carries four parallel array resources plus the file name, and asks
        // for a save afterwards.
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks()
    {
        // A null playlist leaves the list empty.
        final Playlist playlist = Audioplayer_1588808438_cec2871c1f_PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        if (playlist != null) tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /** Loads a track into the player, from the cache when it is downloaded. */
    private void play(final AudioItem item)
    {
        currentItem = item;
        lastErrorMessage = null;
        // A downloaded track plays from its cached file, any other from its URL; the listener
        // receives this activity and the item.
        audioService.load(cacheService.isCached(item.path) ? cacheService.getPath(item.path) : item.path, new AudioItemLoadListener(this, item));
        refreshControls();
    }

    void onAudioItemLoaded(final AudioItem item, final AudioLoadResult result)
    {
        // On failure AudioService has already sent the message, so only the controls are
        // refreshed.
        if (result.prepared) audioService.play();
        refreshControls();
    }

    private void playPause()
    {
        // Pauses when playing, or else resumes; if play returns false because nothing is prepared,
        // as after stop, the current track is loaded again.
        if (audioService.isPlaying()) audioService.pause();
        else if (!audioService.play() && currentItem != null) play(currentItem);
        refreshControls();
    }

    /** Shows the last error, or the track in the player, and whether play or pause is offered. */
    void refreshControls()
    {
        // Before the audio service binds, the button offers play.
        final boolean playing = (audioService != null) && audioService.isPlaying();
        playPauseButton.setText(playing ? R.string.pause : R.string.play);
        // An error message comes first, then the track title, then nothing.
        statusView.setText((lastErrorMessage != null) ? lastErrorMessage : (currentItem == null) ? "" : currentItem.title);
    }

    private void showActions(final AudioItem item)
    {
        new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.track_actions, (dialog, which) -> {
            // Choices 0, 1 and any other follow R.array.track_actions: info, download, delete.
            if (which == 0) readTrackInfo(item);
            else if (which == 1) cacheService.downloadFile(item.path);
            else cacheService.deleteCache(item.path);
        }).show();
    }

    /** Reads a track's metadata off the main thread, with a timeout that shows what the item has. */
    private void readTrackInfo(final AudioItem item)
    {
        // The progress dialog is created once by onCreateDialog and reused.
        showDialog(3);
        stopTrackInfoTimer();
        trackInfoTimer = new AudioTrackInfoTimeoutTask(this, item);
        // If reading takes longer than the timeout, the timeout task shows the item's own details.
        handler.postDelayed(trackInfoTimer, TRACK_INFO_TIMEOUT_MILLIS);
        new AsyncTask<Void, Void, TrackInfo>()
        {
            @Override
            protected TrackInfo doInBackground(final Void... none)
            {
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
                {
                    // An empty header map lets the retriever read a URL.
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                    // Only artist, album and genre come from the file.
                    return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                }
                catch (IOException | RuntimeException e)
                {
                    // Any failure returns null and takes the error path.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final TrackInfo trackInfo)
            {
                // On success the result goes to AudioTrackInfoListener with this activity and the
                // item.
                if (trackInfo != null)
                {
                    new AudioTrackInfoListener(Audioplayer_1588808438_cec2871c1f.this, item).onTrackInfo(trackInfo);
                }
                else
                {
                    // The timer is stopped first so the timeout does not also run after the error
                    // task.
                    stopTrackInfoTimer();
                    handler.post(new AudioTrackInfoErrorTask(Audioplayer_1588808438_cec2871c1f.this));
                }
            }
        }.execute();
    }

    void stopTrackInfoTimer()
    {
        if (trackInfoTimer != null) handler.removeCallbacks(trackInfoTimer);
        trackInfoTimer = null;
    }

    /** Puts the track info fields into the view of the info dialog. */
    void updateTrackInfoFields()
    {
        // Inflated with no parent because it becomes the dialog's view.
        if (trackInfoView == null) trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        // Index i pairs view id, value and label, so R.array.track_info_labels needs at least six
        // entries.
        final int[] ids = { R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_path };
        final String[] values = { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoPath };
        final String[] labels = getResources().getStringArray(R.array.track_info_labels);
        for (int i = 0; i < ids.length; i++)
        {
            ((TextView) trackInfoView.findViewById(ids[i])).setText(getString(R.string.track_info_field, labels[i], (values[i] == null) ? "" : values[i]));
        }
    }

    /** Dialog 2 shows the track info, dialog 3 that it is being read. */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialog 3 is the progress shown while track info is read.
        if (id == 3)
        {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2)
        {
            // Created once with trackInfoView, so that view must be inflated first;
            // updateTrackInfoFields does this, and later calls update the same view.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
