/*
 * Drives the launcher activity through a Host under Robolectric and checks what the player screen
 * shows and does: the track list rows, playback through shadowed MediaPlayer instances, the
 * long-press actions for track info, download and delete, and the landscape grid's column count.
 * setUp records every ShadowMediaPlayer as it is created, so players.get(n) is the n-th player the
 * app made during that test. Clicks whose work runs in started services are followed by
 * host.runServices before anything is asserted. start clears the static playlist and cache map
 * first, so a second start within one test acts like a new process that sees only what the first
 * one saved.
 */
package com.cysania.lebaran_playstorekecil2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen's jobs, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest
{
    /**
     * Replaced on each start; the restart test closes the old host before start assigns a new one,
     * so only one is open at a time.
     */
    private Host host;
    private Audioplayer_1588808438_cec2871c1f player;
    private String[] urls;
    /**
     * Filled by the create listener in creation order, so the first player the app builds is index
     * 0 and the one built for a second track is index 1.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Read from the same resource array the app plays from, so expected data sources follow
        // whatever that array holds.
        urls = org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        // Set before start so that players created during launch are recorded as well.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        start();
    }

    /** Starts the app as in a new process: with no playlist or cache in memory. */
    private void start() throws Exception
    {
        // Both are static and would otherwise carry over into the next launch in the same test,
        // which would hide whether the app reads its saved state back.
        Audioplayer_1588808438_cec2871c1f_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap(Audioplayer_1588808438_cec2871c1f.CACHE_FILE, null);
        host = new Host();
        player = host.launch();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private RecyclerView list()
    {
        return player.findViewById(R.id.track_list);
    }

    private String text(final int id)
    {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Row indexes are the list's attached child views, so this relies on the wanted row being laid
     * out; running services afterwards lets the playback started by the click reach its state
     * before the asserts.
     */
    private void tap(final int row) throws Exception
    {
        list().getChildAt(row).performClick();
        host.runServices();
    }

    /** Long-presses a row and picks an action: 0 track info, 1 download, 2 delete download. */
    private void act(final int row, final int action) throws Exception
    {
        // Services are not run here, so each caller decides when the chosen action's work runs;
        // the timeout test depends on that to leave the metadata read unfinished.
        list().getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private static String field(final Dialog dialog, final int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksExpandedFirstAndLoadedNext() throws Exception
    {
        // Each row joins title, description and download state with " | ".
        final List<String> expected = List.of(
            "Takbir | Takbir for the night of Lebaran | Not downloaded",
            "Ketupat | A song of ketupat | Not downloaded",
            "Mudik | A song for the journey home | Not downloaded");
        assertEquals(expected, Host.rows(player));
        // The first launch builds the list and saves it, leaving SAVED; after a restart the same
        // rows come from the saved file and the status is FRESH.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getStatus(host.app));

        host.close();
        start();
        assertEquals(expected, Host.rows(player));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588808438_cec2871c1f_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void tappingATrackPlaysItAndASecondReplacesIt() throws Exception
    {
        tap(0);
        assertEquals(DataSource.toDataSource(urls[0]), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals("Takbir", text(R.id.status));

        // Playing a second track ends the first player (END) and creates a new one rather than
        // reusing it.
        tap(1);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(DataSource.toDataSource(urls[1]), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals("Ketupat", text(R.id.status));
    }

    @Test
    public void playPauseAndStopControlTheTrack() throws Exception
    {
        tap(0);
        assertEquals("Pause", text(R.id.play_pause));
        player.findViewById(R.id.play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        assertEquals("Play", text(R.id.play_pause));
        player.findViewById(R.id.play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // After stop the first player is in END, so pressing play again creates player 1, which
        // only reaches STARTED once services run.
        player.findViewById(R.id.stop).performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals("Play", text(R.id.play_pause));
        player.findViewById(R.id.play_pause).performClick();
        host.runServices();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void trackThatFailsToLoadShowsItsMessage() throws Exception
    {
        // The shadow throws when this data source is set; the status then reads "Unable to play
        // <url>: <message>" and the button stays on Play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[2]), new IOException("no such track"));
        tap(2);
        assertEquals("Unable to play " + urls[2] + ": no such track", text(R.id.status));
        assertEquals("Play", text(R.id.play_pause));
    }

    @Test
    public void trackInfoShowsTheTracksMetadata() throws Exception
    {
        // Metadata is keyed by a DataSource with an empty header map; it is only returned if the
        // app reads the track with an equal source.
        final DataSource source = DataSource.toDataSource(urls[1], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rina");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hari Raya");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        act(1, 0);
        final Dialog reading = ShadowDialog.getLatestDialog();
        // The first dialog is the one shown while reading; once services run, a different dialog
        // holds the info and no dialog with id 3 is registered on the activity.
        host.runServices();

        final Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(reading, info);
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals("Title: Ketupat", field(info, R.id.info_title));
        assertEquals("Artist: Rina", field(info, R.id.info_artist));
        assertEquals("Album: Hari Raya", field(info, R.id.info_album));
        assertEquals("Genre: Pop", field(info, R.id.info_genre));
        assertEquals("Path: " + urls[1], field(info, R.id.info_path));
    }

    @Test
    public void trackInfoFallsBackToTheTracksOwnDetailsOnTimeout() throws Exception
    {
        act(0, 0);
        // Services never run here, so advancing the main looper by the timeout alone must show the
        // dialog filled from the track's own title and path, with an empty artist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1588808438_cec2871c1f.TRACK_INFO_TIMEOUT_MILLIS));

        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Title: Takbir", field(info, R.id.info_title));
        assertEquals("Artist: ", field(info, R.id.info_artist));
        assertEquals("Path: " + urls[0], field(info, R.id.info_path));
    }

    @Test
    public void failedTrackInfoReadShowsAToast() throws Exception
    {
        // With the read throwing, neither the service run nor the timeout shows an info dialog:
        // only a toast appears and the latest dialog is still the reading one.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[0], new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        act(0, 0);
        final Dialog reading = ShadowDialog.getLatestDialog();
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1588808438_cec2871c1f.TRACK_INFO_TIMEOUT_MILLIS));

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals(reading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadThenDeleteUpdatesTheRowAndPlaysFromTheCache() throws Exception
    {
        // Download is action 1; once it finishes the row reads Downloaded, and tapping the row
        // plays a cached path under the app's files directory instead of the URL, as
        // players.get(0) since no player existed before.
        act(1, 1);
        host.runServices();
        assertEquals("Ketupat | A song of ketupat | Downloaded", Host.rows(player).get(1));

        tap(1);
        final String cached = host.service(AudioCacheService.class).getPath(urls[1]);
        assertTrue(cached.startsWith(host.app.getFilesDir().getPath()));
        assertEquals(DataSource.toDataSource(cached), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        act(1, 2);
        host.runServices();
        assertEquals("Ketupat | A song of ketupat | Not downloaded", Host.rows(player).get(1));
    }

    @Test
    public void downloadErrorShowsItsMessage() throws Exception
    {
        // With mudik.mp3 taken out of host.files, the third track's download fails; the toast must
        // mention 404 and the row reads Download failed.
        host.files.remove("mudik.mp3");
        act(2, 1);
        host.runServices();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals("Mudik | A song for the journey home | Download failed", Host.rows(player).get(2));
    }

    /**
     * The qualifiers give a 1000dp wide landscape screen; a manager built with 2 must report 4
     * spans on each of three attach and detach cycles, so attaching again must not grow the count
     * further, say from 4 to 8.
     */
    @Test
    @Config(qualifiers = "w1000dp-h500dp-land-mdpi")
    public void landscapeColumnCountStaysTheSameOnEveryAttach()
    {
        final RecyclerView view = new RecyclerView(player);
        view.layout(0, 0, 1800, 400);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(player, 2);
        for (int attach = 0; attach < 3; attach++)
        {
            manager.onAttachedToWindow(view);
            assertEquals(4, manager.getSpanCount());
            manager.onDetachedFromWindow(view, null);
        }
    }
}
