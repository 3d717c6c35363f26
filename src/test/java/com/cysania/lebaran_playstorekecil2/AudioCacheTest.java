/*
 * Drives AudioCacheService end to end under Robolectric through Host, which runs started services,
 * worker threads and background tasks and serves the playlist's tracks over local HTTP. Each
 * service test binds the service with NAME as its current index and acts through its methods or
 * SAVE_CACHE and LOAD_CACHE intents. It then runs everything until idle and checks item status,
 * files on disk, the saved index and the broadcasts collected since setUp. Some tests hold a
 * worker thread with a latch to force an order of events. The last three tests use AudioCacheMap
 * alone, without the service.
 */
package com.cysania.lebaran_playstorekecil2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache service's jobs, with its downloader, loader, saver and delete task, and the rules of its map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String BROADCAST = "com.cysania.lebaran_playstorekecil2.AudioCache.broadcast.";
    private static final String NAME = "test.cache";

    private Host host;
    private AudioCacheService cache;
    /**
     * Holds every listened-for broadcast since setUp, in order of arrival; received filters it by
     * name.
     */
    private List<Intent> broadcasts;
    private String first;
    private String second;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        // Both index names are registered before the service is bound, since tests later switch to
        // or merge from other.cache.
        AudioCacheService.registerMap(NAME, null);
        AudioCacheService.registerMap("other.cache", null);
        // Listening starts before the bind, so broadcasts sent while setCurrent runs are collected
        // too.
        broadcasts = host.listen(BROADCAST, "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED");
        // Host serves each of these URLs with status 200, type audio/mpeg and the bytes of
        // Host.track.
        final String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        first = files[0];
        second = files[1];
        cache = host.bind(AudioCacheService.class);
        cache.setCurrent(NAME);
        // Lets whatever setCurrent started finish, so each test begins with the service idle.
        host.runServices();
    }

    @After
    public void tearDown()
    {
        host.close();
    }

    private List<String> received(final String name)
    {
        final List<String> keys = new ArrayList<>();
        for (Intent broadcast : broadcasts)
        {
            if ((BROADCAST + name).equals(broadcast.getAction()))
            {
                // The key extra depends on the broadcast: ERROR gives FILE, SAVED and LOADED give
                // FILENAME, and the rest give FROM_URI. So a DOWNLOADED broadcast yields its URL
                // and a SAVED one yields NAME.
                keys.add(broadcast.getStringExtra("com.cysania.lebaran_playstorekecil2.extra." + (name.equals("ERROR") ? "FILE" : name.equals("SAVED") || name.equals("LOADED") ? "FILENAME" : "FROM_URI")));
            }
        }
        return keys;
    }

    private void download(final String... urls) throws Exception
    {
        // Each URL must be accepted before anything runs; runServices then carries the downloads
        // and any saves after them through to the end.
        for (String url : urls) assertTrue(cache.downloadFile(url));
        host.runServices();
    }

    @Test
    public void downloadsLandInTheCacheAndTheIndexIsSaved() throws Exception
    {
        download(first, second);

        for (String url : new String[] { first, second })
        {
            assertTrue(cache.isCached(url));
            assertArrayEquals(Host.track(url), Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        }
        assertEquals(List.of(first, second), received("DOWNLOADED"));
        // Two downloads are expected to give a single SAVED broadcast for NAME, and the foreground
        // must be over once the service is idle.
        assertEquals(List.of(NAME), received("SAVED"));
        assertTrue(host.app.getFileStreamPath(NAME).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cachedItemIsNotDownloadedAgain() throws Exception
    {
        download(first, second);
        assertTrue(cache.downloadFile(first));
        assertTrue(cache.downloadFile(second));
        // A URL already cached must be answered without starting any service.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.runServices();

        assertEquals(List.of(first, second), received("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadNeedsNetworkAndTakesNoForegroundWithout() throws Exception
    {
        // With no active network, both a real URL and an empty one are refused, nothing is started
        // and no foreground notification is shown.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache.downloadFile(first));
        assertFalse(cache.downloadFile(""));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheDownloadEvenWithoutNetwork() throws Exception
    {
        download(first, second);
        final File[] files = { new File(cache.getPath(first)), new File(cache.getPath(second)) };
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Deleting needs no network; a second delete of the same URL returns false because it is
        // no longer cached.
        assertTrue(cache.deleteCache(first));
        assertTrue(cache.deleteCache(second));
        host.runServices();

        assertFalse(files[0].exists() || files[1].exists());
        assertFalse(cache.isCached(first) || cache.isCached(second));
        assertEquals(List.of(first, second), received("DELETED"));
        assertFalse(cache.deleteCache(first));
    }

    @Test
    public void indexSurvivesANewServiceAndLoadsAndSavesByIntent() throws Exception
    {
        download(first, second);
        final String path = cache.getPath(first);
        // The index file is removed so that its reappearance proves SAVE_CACHE wrote it.
        assertTrue(host.app.getFileStreamPath(NAME).delete());
        host.app.startService(new Intent("com.cysania.lebaran_playstorekecil2.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        assertTrue(host.app.getFileStreamPath(NAME).exists());

        // A fresh service instance must read the index back from disk and report the same cached
        // path.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerMap(NAME, null);
        cache = host.bind(AudioCacheService.class);
        cache.setCurrent(NAME);
        host.runServices();
        assertTrue(cache.isCached(first) && cache.isCached(second));
        assertEquals(path, cache.getPath(first));

        host.app.startService(new Intent("com.cysania.lebaran_playstorekecil2.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        // The list holds every LOADED broadcast since setUp, so exactly two naming NAME are
        // expected.
        assertEquals(List.of(NAME, NAME), received("LOADED"));
    }

    @Test
    public void downloadThatEndsDuringASaveIsSavedAfterIt() throws Exception
    {
        final String save = "com.cysania.lebaran_playstorekecil2.AudioCache.action.SAVE_CACHE";
        // Both worker threads are held so the download can finish while the saver is still
        // blocked.
        final CountDownLatch downloading = host.hold(FileDownloader.class);
        final CountDownLatch saving = host.hold(AudioCacheSaver.class);
        assertTrue(cache.downloadFile(first));
        host.app.startService(new Intent(save, null, host.app, AudioCacheService.class));
        host.deliverStarted();
        downloading.countDown();
        // Only the downloader's worker runs here, completing the download while the save waits on
        // its latch.
        host.runWorker(FileDownloader.class);
        saving.countDown();
        host.runWorker(AudioCacheSaver.class);
        // Lets the clock move on at least 2 ms before the remaining work runs.
        Thread.sleep(2);
        host.runServices();
        assertEquals(List.of(first), received("DOWNLOADED"));

        // A save asked for only if something changed must still write the download that ended
        // during the first save, as the file read back below shows.
        host.app.startService(new Intent(save, null, host.app, AudioCacheService.class)
            .putExtra("com.cysania.lebaran_playstorekecil2.extra.ONLY_IF_CHANGED", true));
        host.runServices();
        // The index is read straight from disk, apart from the service's map; the first argument
        // is the capacity, as the eviction test shows with 2.
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app.getFileStreamPath(NAME));
        assertTrue(saved.isCached(first));
    }

    @Test
    public void mergeTakesAnotherIndexAndDeletesItsFile() throws Exception
    {
        download(first);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached(second, true);
        other.setPath(second, "/music/ketupat.mp3");
        other.save(host.app.getFileStreamPath("other.cache"));

        cache.loadAndMerge("other.cache");
        host.runServices();

        assertTrue(cache.isCached(first));
        assertTrue(cache.isCached(second));
        assertEquals("/music/ketupat.mp3", cache.getPath(second));
        // The merged-from file must be deleted, with one LOADED broadcast naming other.cache.
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        assertEquals(List.of("other.cache"), received("LOADED"));
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception
    {
        // Each 1 KiB chunk of takbir.mp3 is followed by a 50 ms pause, so its 40 KiB take about
        // two seconds and the download can be caught while running.
        host.serve("takbir.mp3", 200, "audio/mpeg", Host.track(first), 50);
        assertTrue(cache.downloadFile(first));
        assertTrue(cache.downloadFile(second));
        host.deliverStarted();
        // Polls the main thread until the first download runs; the second stays QUEUED because
        // FileDownloader handles one intent at a time.
        Host.runUntil(() -> cache.getItem(first).status == CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(second).status);

        // The queued download is cancelled before the running one, and both must end CANCELLED
        // with no file left.
        cache.cancelDownload(second);
        cache.cancelDownload(first);
        host.runServices();

        for (String url : new String[] { first, second })
        {
            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
            assertFalse(new File(cache.getPath(url)).exists());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception
    {
        final CountDownLatch held = host.hold(FileDownloader.class);
        assertTrue(cache.downloadFile(first));
        host.deliverStarted();
        // The current index changes while the download is held, so the download ends for a map
        // that is no longer current.
        cache.setCurrent("other.cache");
        host.deliverStarted();
        held.countDown();
        host.runServices();

        assertEquals(List.of(first), received("DOWNLOADED"));
        // The result must be recorded in NAME's file and not in the now-current other.cache map.
        assertFalse(cache.isCached(first));
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app.getFileStreamPath(NAME));
        assertTrue(saved.isCached(first));
        assertArrayEquals(Host.track(first), Files.readAllBytes(new File(saved.getPath(first)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void httpErrorsAndPagesEndInError() throws Exception
    {
        final String missing = Host.BASE_URL + "missing.mp3";
        final String page = Host.BASE_URL + "page.mp3";
        // missing.mp3 is not served and gets a 404, while page.mp3 answers 200 with an HTML type
        // that FileDownloader trims to text/html before checking it.
        host.serve("page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), 0);
        download(missing, page);

        for (String url : new String[] { missing, page })
        {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getPath(url)).exists());
        }
        final List<String> errors = received("ERROR");
        // The last two ERROR broadcasts are expected to belong to these downloads, and each
        // message doubles as the assertion's failure text.
        assertTrue(errors.get(errors.size() - 2), errors.get(errors.size() - 2).contains("404"));
        assertTrue(errors.get(errors.size() - 1), errors.get(errors.size() - 1).contains("text/html"));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws IOException
    {
        final List<String> deleted = new ArrayList<>();
        // The map has capacity 2, and each deletion is recorded as its key and success flag.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        final File a = File.createTempFile("aaa", ".mp3");
        final File b = File.createTempFile("bbb", ".mp3");
        map.setCached("a", true);
        map.setPath("a", a.getPath());
        map.setCached("b", true);
        map.setPath("b", b.getPath());
        // Reading a makes it the most recently used, so adding c as a third item evicts b and
        // deletes b's file.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals(List.of("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists() && map.contains("a") && !map.contains("b"));
    }

    @Test
    public void mapTellsOfAStatusOnlyWhenItChanges()
    {
        final List<String> changes = new ArrayList<>();
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusCallback = (url, status) -> changes.add(url + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // The repeated QUEUED is not reported, while setProgress reports its status change just as
        // setStatus does.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setProgress("a", 50, CacheItem.Status.DOWNLOADING);
        map.setStatus("a", CacheItem.Status.READY);
        assertEquals(List.of("a QUEUED", "a DOWNLOADING", "a READY"), changes);
    }

    @Test
    public void mergeCopiesItemsAndLoadKeepsNewerOnes() throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        map.setPath("a", "/old");
        other.setPath("a", "/new");
        other.setCached("b", true);
        // Merged items are copies: changing other's a afterwards leaves map's at /new.
        map.mergeFrom(other);
        other.setPath("a", "/later");
        assertEquals("/new", map.getPath("a"));
        assertTrue(map.isCached("b"));

        final File file = File.createTempFile("index", ".cache");
        other.save(file);
        // Loading a file that holds /later for a does not replace the /new already in map.
        map.load(file);
        assertEquals("/new", map.getPath("a"));
    }
}
