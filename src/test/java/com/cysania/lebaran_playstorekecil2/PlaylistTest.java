/*
 * Tests the playlist IntentService by starting it with the intents the app sends and reading the
 * broadcasts it answers with, and tests Playlist's loader and expander directly. setUp clears the
 * static current playlist and AudioService.playlist and listens under PREFIX + "broadcast.", so
 * run can return the newest broadcast. Saving, loading, expanding and cancelling are checked
 * through their broadcast actions, STATUS extras and the status kept in shared preferences. Cancel
 * cases use host.hold and host.deliverStarted so the CANCEL intent is delivered while the earlier
 * job is still held. The last test repeats the load error, expand and cancel cases on six other
 * manager classes, each with its own prefix.
 */
package com.cysania.lebaran_playstorekecil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist service's jobs, started by intents as the app sends them, and the rules of Playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Action names, broadcast names and, minus its last character, the shared preferences name are
     * all built from this prefix.
     */
    private static final String PREFIX = Audioplayer_1588808438_cec2871c1f_PlaylistManager.getActionPrefix();
    /**
     * Extra keys use one fixed prefix for every manager class, unlike the actions, which use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.cysania.lebaran_playstorekecil2.PlaylistManager.extra.";
    /**
     * Resolved through getFileStreamPath, so the file sits in the app's files directory.
     */
    private static final String FILE = "test.playlist";

    private Host host;
    /**
     * Collects, in arrival order, the broadcasts named in setUp; the tests read its last or first
     * entry.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException
    {
        host = new Host();
        broadcasts = host.listen(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // Both playlists are static and survive between tests in one JVM; clearing them keeps an
        // earlier test's playlist from making a load or expand look successful.
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private static Playlist twoTracks()
    {
        final Playlist playlist = new Playlist("songs", "Songs");
        playlist.author = "me";
        playlist.tracks.add(new AudioItem("http://localhost:8765/a.mp3", "A", "first", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("http://localhost:8765/b.ogg", "B", "second", "audio/ogg"));
        return playlist;
    }

    private static Intent action(final String name)
    {
        // An explicit intent: the prefixed action name plus the manager class as its component.
        return new Intent(PREFIX + "action." + name, null, RuntimeEnvironment.getApplication(), Audioplayer_1588808438_cec2871c1f_PlaylistManager.class);
    }

    /** Sends an intent to the service, runs it, and returns the last broadcast. */
    private Intent run(final Intent intent) throws ClassNotFoundException
    {
        // startService only queues the intent; runServices makes it run, after which the last
        // broadcast is its answer, and a job that broadcast nothing makes the get fail.
        host.app.startService(intent);
        host.runServices();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(final Intent broadcast)
    {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Clears the current playlist after saving so a later load has to read the file to get one
     * back.
     */
    private void save(final Playlist playlist) throws ClassNotFoundException
    {
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(playlist);
        final Intent saved = run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getStatus(host.app));
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Tests that do not check age pass 0; a file just written loads with it.
     */
    private Intent load(final long maxAgeMillisecs) throws ClassNotFoundException
    {
        return run(Audioplayer_1588808438_cec2871c1f_PlaylistManager.createLoadIntent(host.app, FILE)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs));
    }

    @Test
    public void savedPlaylistLoadsWithTheSameTracks() throws Exception
    {
        save(twoTracks());
        // Sent without a max age extra, so this load does not depend on the file's age.
        final Intent loaded = run(Audioplayer_1588808438_cec2871c1f_PlaylistManager.createLoadIntent(host.app, FILE));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("songs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist playlist = Audioplayer_1588808438_cec2871c1f_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", playlist.title);
        assertEquals("me", playlist.author);
        assertEquals(2, playlist.tracks.size());
        final AudioItem second = playlist.tracks.get(1);
        // The four fields are compared as one string so a failure shows all of them together.
        assertEquals("http://localhost:8765/b.ogg|B|second|audio/ogg", second.path + "|" + second.title + "|" + second.description + "|" + second.trackType);
        // Loading also hands the same Playlist object to AudioService and leaves the status FRESH.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception
    {
        // A missing file answers PLAYLIST_NOT_LOADED with NOT_FOUND, and an empty file answers the
        // same action with ERROR_LOADING.
        final Intent missing = load(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        new FileOutputStream(host.app.getFileStreamPath(FILE)).close();
        final Intent empty = load(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", empty.getAction());
        assertEquals("ERROR_LOADING", status(empty));

        // An empty file name is answered with an ERROR broadcast rather than PLAYLIST_NOT_LOADED,
        // and no playlist is set.
        final Intent noName = run(Audioplayer_1588808438_cec2871c1f_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(PREFIX + "broadcast.ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", status(noName));
        assertNull(Audioplayer_1588808438_cec2871c1f_PlaylistManager.getCurrentPlaylist());
    }

    /** Writes the time a saved playlist file says it was written. */
    private void setTimestamp(final long timestamp) throws IOException
    {
        // Relies on a saved file starting with a writeUTF string followed by the write time as a
        // long; readUTF skips the string so writeLong overwrites exactly that time.
        try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath(FILE), "rw"))
        {
            file.readUTF();
            file.writeLong(timestamp);
        }
    }

    @Test
    public void maxAgeRejectsOldAndFutureFiles() throws Exception
    {
        save(twoTracks());
        // With a one hour limit: a file two hours old is STALE, one dated a minute in the future
        // is also STALE, and one a minute old loads.
        final long hour = 3600000L;

        setTimestamp(System.currentTimeMillis() - 2 * hour);
        assertEquals("STALE", status(load(hour)));
        setTimestamp(System.currentTimeMillis() + 60000L);
        assertEquals("STALE", status(load(hour)));
        setTimestamp(System.currentTimeMillis() - 60000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(hour).getAction());
    }

    @Test
    public void expandBuildsOneTrackPerEntryAndSavesIt() throws Exception
    {
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(new Playlist("lebaran", "Lebaran"));
        // Each track is built from the same index of the four arrays, checked at index 2; with
        // SAVE_AFTER_EXPANDING the answers are PLAYLIST_EXPANDED first, then PLAYLIST_SAVED.
        run(action("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        final Playlist expanded = Audioplayer_1588808438_cec2871c1f_PlaylistManager.getCurrentPlaylist();
        final String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[2], expanded.tracks.get(2).path);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_titles)[2], expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.playlist);

        // Clearing the playlist and loading proves the saved file holds every expanded track.
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0).getAction());
        assertEquals(files.length, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception
    {
        // setUp cleared the current playlist, so there is nothing to expand: the answer is ERROR
        // with ERROR_EXPANDING.
        final Intent error = run(action("EXPAND"));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", status(error));
    }

    @Test
    public void cancelEndsLoadAndExpandAsCancelled() throws Exception
    {
        save(twoTracks());
        // The latch is counted down only after both the load and the CANCEL intent are delivered,
        // so the cancel reaches the service while the load is held; the load then ends
        // CANCELLED_LOADING and sets no playlist.
        CountDownLatch held = host.hold(Audioplayer_1588808438_cec2871c1f_PlaylistManager.class);
        host.app.startService(Audioplayer_1588808438_cec2871c1f_PlaylistManager.createLoadIntent(host.app, FILE));
        host.app.startService(action("CANCEL"));
        host.deliverStarted();
        held.countDown();
        host.runServices();
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(broadcasts.size() - 1)));
        assertNull(Audioplayer_1588808438_cec2871c1f_PlaylistManager.getCurrentPlaylist());

        // Broadcasts are cleared so index 0 is the expand's first answer and the size check counts
        // only its broadcasts.
        final Playlist unexpanded = new Playlist("lebaran", "Lebaran");
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(unexpanded);
        broadcasts.clear();
        held = host.hold(Audioplayer_1588808438_cec2871c1f_PlaylistManager.class);
        host.app.startService(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files));
        host.app.startService(action("CANCEL"));
        host.deliverStarted();
        held.countDown();
        host.runServices();
        // A cancelled expand sends exactly one broadcast, stores CANCELLED_EXPANDING and leaves
        // the same unexpanded object as the current playlist.
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getStatus(host.app));
        assertSame(unexpanded, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getCurrentPlaylist());

        // A load afterwards still succeeds, so a cancel affects only the job it was sent against.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0).getAction());
    }

    @Test
    public void statusQueriesReadTheStoredStatus()
    {
        // Each stored status is paired with the expected isLoadingOrExpanding, isExpanding and
        // isSavingOrExpanding results: EXPANDING is true for all three, SAVING only for the third,
        // SAVED for none.
        final String[] stored = { "LOADING", "EXPANDING", "SAVING", "SAVED" };
        final String[] expected = { "true false false", "true true true", "false false true", "false false false" };
        for (int i = 0; i < stored.length; i++)
        {
            // The preferences name is the prefix without its final character; commit writes
            // synchronously, so the queries read the new value.
            host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], expected[i],
                Audioplayer_1588808438_cec2871c1f_PlaylistManager.isLoadingOrExpanding(host.app) + " "
                + Audioplayer_1588808438_cec2871c1f_PlaylistManager.isExpanding(host.app) + " "
                + Audioplayer_1588808438_cec2871c1f_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void loaderAndExpanderStopWhenCancelled() throws Exception
    {
        // A loader given a playlist is pending until written; after write it is neither pending
        // nor running.
        final Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(twoTracks());
        assertTrue(writer.isPending());
        writer.write(host.app, FILE);
        assertFalse(writer.isPending() || writer.isRunning());

        final Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(host.app, FILE);
        // A reader set to CANCEL returns null from read and reports itself cancelled.
        reader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        assertNull(reader.read(host.app));
        assertTrue(reader.isCancelled());

        final Playlist.PlaylistLoader cancelledWriter = new Playlist.PlaylistLoader(twoTracks());
        cancelledWriter.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        try
        {
            // A cancelled write throws InterruptedIOException and leaves no file named other
            // behind.
            cancelledWriter.write(host.app, "other");
            fail("a cancelled write completed");
        }
        catch (InterruptedIOException expected)
        {
            assertFalse(host.app.getFileStreamPath("other").exists());
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title")
            .setTracks(new String[] { "a", "b" }, new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "", "" });
        // An expander cancelled before expand returns null and reports itself cancelled.
        expander.cancel();
        assertNull(expander.expand());
        assertTrue(expander.isCancelled());
    }

    private void writeFileOfAnotherKind() throws IOException
    {
        // Writes only a UTF string with no time or tracks after it.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(host.app.getFileStreamPath(FILE))))
        {
            out.writeUTF("not a playlist");
        }
    }

    @Test
    public void fileOfAnotherKindOpensWithError() throws Exception
    {
        writeFileOfAnotherKind();
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, FILE);
        // Opening such a file sets the loader's error, and loading it through the service answers
        // PLAYLIST_NOT_LOADED with ERROR_LOADING and stores that status.
        assertTrue(loader.hasError());
        final Intent notLoaded = load(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", status(notLoaded));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getStatus(host.app));
    }

    /** The other copies of the playlist service keep the rules of the app's own. */
    @Test
    public void otherManagerCopiesTellLoadErrorsHandOnTheExpandedPlaylistAndCancelOnce() throws Exception
    {
        // Managers and prefixes are paired by index; each manager's prefix comes from its own
        // getter.
        final List<Class<? extends IntentService>> managers = List.of(PlaylistManager.class,
            Audioplayer_1588808438_1022479c0f_PlaylistManager.class, Audioplayer_1588808438_3dc5c6a8e5_PlaylistManager.class,
            Audioplayer_1588808438_825824739c_PlaylistManager.class, Audioplayer_1588808438_b0fce890b7_PlaylistManager.class,
            Audioplayer_1588808443_d33dc2d1db_PlaylistManager.class);
        final List<String> prefixes = List.of(PlaylistManager.getActionPrefix(), Audioplayer_1588808438_1022479c0f_PlaylistManager.getPrefix(),
            Audioplayer_1588808438_3dc5c6a8e5_PlaylistManager.getKeyPrefix(), Audioplayer_1588808438_825824739c_PlaylistManager.getNamePrefix(),
            Audioplayer_1588808438_b0fce890b7_PlaylistManager.getActionPrefix(), Audioplayer_1588808443_d33dc2d1db_PlaylistManager.getActionPrefix());
        for (int i = 0; i < managers.size(); i++)
        {
            final Class<? extends IntentService> manager = managers.get(i);
            final String prefix = prefixes.get(i);
            // A new listener per manager, so received holds only that manager's broadcasts.
            final List<Intent> received = host.listen(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR");
            final Intent load = new Intent(prefix + "action.LOAD", null, host.app, manager).putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            final Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);

            // Overwrites whatever the previous iteration left, so every manager first meets the
            // same unreadable file.
            writeFileOfAnotherKind();
            host.app.startService(load);
            host.runServices();
            assertEquals(prefix, "ERROR_LOADING", status(received.get(received.size() - 1)));

            // Written straight through the loader, bypassing the service; load and expand are
            // queued in that order, so the expand works on the loaded playlist and
            // AudioService.playlist ends with one track per file entry.
            new Playlist.PlaylistLoader(twoTracks()).write(host.app, FILE);
            host.app.startService(load);
            host.app.startService(expand);
            host.runServices();
            assertEquals(prefix, prefix + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 1).getAction());
            assertEquals(prefix, host.app.getResources().getStringArray(R.array.playlist_files).length, AudioService.playlist.tracks.size());

            received.clear();
            final CountDownLatch held = host.hold(manager);
            host.app.startService(expand);
            host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
            host.deliverStarted();
            held.countDown();
            host.runServices();
            // Exactly one broadcast means the held expand, once cancelled, answers only
            // CANCELLED_EXPANDING and nothing after it.
            assertEquals(prefix, 1, received.size());
            assertEquals(prefix, "CANCELLED_EXPANDING", status(received.get(0)));
        }
    }
}
