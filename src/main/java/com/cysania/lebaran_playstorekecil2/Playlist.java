package com.cysania.lebaran_playstorekecil2;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, description, artwork, author, the time it was made, and its tracks.
 */
final class Playlist
{
    final String id;
    final String title;
    String description = "";
    String artwork = "";
    String author = "";
    /**
     * The moment the object is made; read replaces it with the saved value.
     */
    long created = System.currentTimeMillis();
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(final String id, final String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * writeUTF cannot take null, so null fields are saved as empty strings and read back as "".
     */
    private static String text(final String value)
    {
        return (value == null) ? "" : value;
    }

    /** The states of a load, save or expansion, and whether it was cancelled. */
    private static class Task
    {
        /**
         * Pending until a load, save or expansion begins; running until it ends, whether it
         * returned, threw or was cancelled.
         */
        volatile boolean started;
        volatile boolean finished;

        boolean isPending()
        {
            return !started;
        }

        boolean isRunning()
        {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist to a file of the app's own storage, or reads one back: {@link #open} reads
     * the file's header, with the time it was written, and {@link #read} the whole playlist.
     */
    static final class PlaylistLoader extends Task
    {
        enum CancelMode { NONE, CANCEL }

        /** Marks the start of a playlist file. */
        private static final String HEADER = "com.cysania.lebaran_playstorekecil2.Playlist/1";

        /** Set to CANCEL from another thread to stop a running read or write. */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the opened file was written, in milliseconds. */
        long timestamp;
        private final Playlist playlist;
        private String fileName;
        private boolean error;

        PlaylistLoader()
        {
            this(null);
        }

        PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return cancelMode == CancelMode.CANCEL;
        }

        /** Whether the opened file is not a playlist. */
        boolean hasError()
        {
            return error;
        }

        /** Reads the header of a saved playlist; a missing file throws FileNotFoundException. */
        void open(final Context context, final String fileName) throws IOException
        {
            this.fileName = fileName;
            // Only the header is read; the stream is closed at once and read opens the file again.
            input(context).close();
        }

        private DataInputStream input(final Context context) throws IOException
        {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName))));
            try
            {
                // The timestamp is read only after a matching header; a file too short for a
                // header throws instead.
                error = !HEADER.equals(in.readUTF());
                if (!error) timestamp = in.readLong();
                return in;
            }
            catch (IOException e)
            {
                // The caller never gets the stream when the header fails, so it is closed here.
                in.close();
                throw e;
            }
        }

        /** Reads the opened playlist; null when it is not a playlist or the read is cancelled. */
        Playlist read(final Context context) throws IOException
        {
            // finished is set in the finally block, so isRunning turns false even when the read
            // throws or returns null.
            started = true;
            try (DataInputStream in = input(context))
            {
                if (error) return null;
                final Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.description = in.readUTF();
                read.artwork = in.readUTF();
                read.author = in.readUTF();
                read.created = in.readLong();
                // The track count comes first; cancellation is checked before each track and
                // discards the tracks already read.
                for (int count = in.readInt(); count > 0; count--)
                {
                    if (isCancelled()) return null;
                    // Path, title, description and type, in the order write puts them.
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                return read;
            }
            finally
            {
                finished = true;
            }
        }

        /** Saves the playlist with the current time; the old file stays if this fails. */
        void write(final Context context, final String fileName) throws IOException
        {
            started = true;
            final File file = context.getFileStreamPath(fileName);
            // Written beside the real file under ".tmp" and renamed only when complete, so a
            // failed or cancelled save leaves the old file.
            final File temporary = new File(file.getPath() + ".tmp");
            try
            {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary))))
                {
                    // File layout: header, write time, id, title, description, artwork, author,
                    // created, track count, then four strings for each track.
                    out.writeUTF(HEADER);
                    // The time of this save, which open reads back into timestamp.
                    out.writeLong(System.currentTimeMillis());
                    out.writeUTF(text(playlist.id));
                    out.writeUTF(text(playlist.title));
                    out.writeUTF(text(playlist.description));
                    out.writeUTF(text(playlist.artwork));
                    out.writeUTF(text(playlist.author));
                    out.writeLong(playlist.created);
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks)
                    {
                        // A cancel throws, so the rename below never runs.
                        if (isCancelled()) throw new InterruptedIOException("saving " + fileName + " was cancelled");
                        out.writeUTF(text(track.path));
                        out.writeUTF(text(track.title));
                        out.writeUTF(text(track.description));
                        out.writeUTF(text(track.trackType));
                    }
                }
                if (!temporary.renameTo(file)) throw new IOException("unable to write " + file);
            }
            finally
            {
                // Removes the temporary after a failure; after a successful rename it no longer
                // exists.
                temporary.delete();
                finished = true;
            }
        }
    }

    /**
     * Builds a playlist from arrays of files, titles, descriptions and track types, one track for
     * each file.
     */
    static final class PlaylistExpander extends Task
    {
        /**
         * Copied to the playlist as set, null included; created stays 0 unless set.
         */
        String description;
        String artwork;
        String author;
        long created;
        private final String id;
        private final String title;
        /**
         * Empty until setTracks, so expand without it gives a playlist with no tracks.
         */
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile boolean cancelled;

        PlaylistExpander(final String id, final String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are matched by index; titles, descriptions and trackTypes need at least as
         * many entries as files.
         */
        PlaylistExpander setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The new playlist, or null when cancelled. */
        Playlist expand()
        {
            started = true;
            try
            {
                final Playlist expanded = new Playlist(id, title);
                expanded.description = description;
                expanded.artwork = artwork;
                expanded.author = author;
                expanded.created = created;
                for (int i = 0; i < files.length; i++)
                {
                    // Checked before each track, so a cancel drops the tracks built so far.
                    if (cancelled) return null;
                    expanded.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                return expanded;
            }
            finally
            {
                finished = true;
            }
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }
    }
}
