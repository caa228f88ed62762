/*
 * Tests AudioCache through the binder that AudioCacheService returns. Each test starts the local
 * track server and records the cache's local broadcasts for six events. It then drives downloads,
 * cancels, deletes, saves, loads and merges. await and awaitState run the services until a
 * recorded broadcast or an item's state appears, rather than waiting a fixed time. writeCacheFile
 * and readCacheFile use AudioCacheMap directly to prepare or check what is persisted. The last
 * test checks AudioCacheMap's size limit on its own, with no service.
 */
package com.dallarix.remix.mantul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import trackserver.TrackServer;

/** The audio cache's jobs, with AudioCacheService bound and its helper services run. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Base URL of the local server; test tracks are served under "tracks/", for example TRACKS +
     * "tracks/1.wav".
     */
    private static final String TRACKS = "http://127.0.0.1:" + TrackServer.PORT + "/";
    /**
     * Prefix of the cache's actions and broadcasts, for example A + "broadcast.SAVED" or A +
     * "action.SAVE_CACHE".
     */
    private static final String A = "com.dallarix.remix.mantul.AudioCache.";
    private static final String EXTRA = "com.dallarix.remix.mantul.extra.";

    private final Host host = new Host();
    /**
     * Holds every matching broadcast in arrival order; find returns the earliest match, so a
     * repeated event always yields its first broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private AudioCache cache;

    @Before
    public void start() throws Exception {
        // A new server for each test; stop shuts it down with no delay.
        server = TrackServer.start();
        IntentFilter filter = new IntentFilter();
        // Only these six events are recorded, so STATUS_CHANGE broadcasts never reach the list.
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(A + "broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Taking the AudioCache straight from onBind skips a ServiceConnection; the cast is
        // unchecked.
        cache = ((ServiceBinder<AudioCache>) host.service(AudioCacheService.class).onBind(null)).getService();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the services until a broadcast of the event has come, and returns the first. */
    private Intent await(final String event) throws Exception {
        // runUntil stops once a match exists, so the second find returns the same first broadcast.
        host.runUntil(() -> find(event) != null);
        return find(event);
    }

    private Intent find(String event) {
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(A + "broadcast." + event)) {
                return broadcast;
            }
        }
        return null;
    }

    private void awaitState(final String url, final CacheItem.DownloadState state) throws Exception {
        host.runUntil(() -> cache.getCacheItem(url).state == state);
    }

    /** Writes a cache file holding one downloaded item. */
    private void writeCacheFile(String name, String key, String path) throws Exception {
        // Capacity 10 and no listener. A path plus the flag set to true makes the key count as
        // cached, so writeCacheFile("new", "newKey", "/new.wav") later gives
        // hasCachedFile("newKey") true.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(key, path);
        map.setItemFlag(key, true);
        map.save(host.app, name);
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        return AudioCacheMap.load(host.app, name, 10, null);
    }

    @Test
    public void downloadsKeepTheirFiles() throws Exception {
        // The current file is set first, so every download belongs to the "downloads" cache file.
        cache.setCurrentFile("downloads");
        assertTrue(cache.downloadFile(TRACKS + "tracks/1.wav"));
        assertTrue(cache.downloadFile(TRACKS + "tracks/2.wav"));
        for (String url : new String[] {TRACKS + "tracks/1.wav", TRACKS + "tracks/2.wav"}) {
            awaitState(url, CacheItem.DownloadState.DOWNLOADED);
            assertTrue(cache.hasCachedFile(url));
            // The downloaded size must equal the bytes the server serves for that index: 1.wav is
            // compared with wav(1) and 2.wav with wav(2).
            assertEquals(TrackServer.wav(url.endsWith("1.wav") ? 1 : 2).length, new File(cache.getFilePath(url)).length());
            assertFalse(new File(cache.getPartialPath(url)).exists());
        }
        // A request for a file already cached still returns true. It broadcasts ALREADY_IN_CACHE
        // with TO_PATH set to the existing path.
        assertTrue(cache.downloadFile(TRACKS + "tracks/1.wav"));
        assertEquals(cache.getFilePath(TRACKS + "tracks/1.wav"), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No download runs, so the service has left the foreground.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        cache.setCurrentFile("errors");
        // The return values are not checked. The test requires only that both items end in ERROR
        // and that some broadcast's message contains "HTTP 404".
        cache.downloadFile(TRACKS + "tracks/9.wav");
        cache.downloadFile(TRACKS);
        awaitState(TRACKS + "tracks/9.wav", CacheItem.DownloadState.ERROR);
        awaitState(TRACKS, CacheItem.DownloadState.ERROR);
        assertFalse(cache.hasCachedFile(TRACKS));
        assertTrue(broadcasts.stream().anyMatch(b -> String.valueOf(b.getStringExtra(EXTRA + "ERROR_MESSAGE")).contains("HTTP 404")));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Sends 200 chunks of 1024 bytes, 50 ms apart, which is about ten seconds in total. A
        // length of 0 in sendResponseHeaders makes the response chunked, so the client cannot
        // finish early.
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        cache.setCurrentFile("cancel");
        cache.downloadFile(TRACKS + "slow");
        // Cancelling only after DOWNLOADING is reached means the cancel meets a running transfer,
        // and its partial file must then be removed.
        awaitState(TRACKS + "slow", CacheItem.DownloadState.DOWNLOADING);
        cache.cancelDownload(TRACKS + "slow");
        awaitState(TRACKS + "slow", CacheItem.DownloadState.CANCELLED);
        assertFalse(new File(cache.getPartialPath(TRACKS + "slow")).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = TRACKS + "tracks/3.wav";
        cache.setCurrentFile("delete");
        cache.downloadFile(url);
        awaitState(url, CacheItem.DownloadState.DOWNLOADED);
        String path = cache.getFilePath(url);
        // The DELETED broadcast carries the path that was removed, which is the path captured
        // before the delete.
        assertTrue(cache.deleteCachedFile(url));
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCachedFile(url));
    }

    @Test
    public void savedCacheLoadsInANewInstance() throws Exception {
        cache.setCurrentFile("saved");
        cache.setItemFlag("key", true);
        // The SAVE_CACHE action has no FILENAME extra, and the SAVED broadcast names the current
        // file, "saved".
        host.app.startService(new Intent(A + "action.SAVE_CACHE").setClass(host.app, AudioCacheService.class));
        assertEquals("saved", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Destroying the service and clearing the stored cache for "saved" makes the next load
        // read the file from disk.
        host.destroy(AudioCacheService.class);
        AudioCacheService.putCache("saved", null);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        host.app.startService(new Intent(A + "action.LOAD_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved"));
        // LOAD_CACHE works asynchronously, so the test waits until the stored cache for "saved" is
        // back before choosing it as the current file.
        host.runUntil(() -> AudioCacheService.getCache("saved") != null);
        fresh.setCurrentFile("saved");
        assertTrue(fresh.hasCachedFile("key"));
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws Exception {
        // "new" exists on disk before the switch, so choosing it loads newKey. oldKey lives only
        // in memory until "old" is saved.
        writeCacheFile("new", "newKey", "/new.wav");
        // The first file chosen takes in the items already in memory.
        cache.setItemFlag("oldKey", true);
        cache.setCurrentFile("old");
        assertTrue(cache.hasCachedFile("oldKey"));
        // The switch saves "old" and loads "new". Afterwards oldKey exists only in the saved file,
        // as readCacheFile shows.
        cache.setCurrentFile("new");
        assertEquals("new", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("old", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.hasCachedFile("newKey"));
        assertFalse(cache.hasCachedFile("oldKey"));
        assertTrue(readCacheFile("old").hasCachedFile("oldKey"));
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFile() throws Exception {
        writeCacheFile("other", "otherKey", "/other.wav");
        cache.setCurrentFile("merged");
        cache.setItemFlag("key", true);
        // Both keys must be present after LOADED. The other file is removed later, so its absence
        // is awaited rather than asserted at once.
        cache.mergeAndDelete("other");
        await("LOADED");
        assertTrue(cache.hasCachedFile("otherKey"));
        assertTrue(cache.hasCachedFile("key"));
        host.runUntil(() -> !host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadOfAnotherCacheFileReachesTheUpdater() throws Exception {
        cache.setCurrentFile("current");
        // Simulates a finished download for a different cache file, "elsewhere". The service
        // records it in that file and rebroadcasts DOWNLOADED, while the current cache stays
        // without "url".
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.dallarix.remix.mantul.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere")
                        .putExtra(EXTRA + "FROM_URI", "url").putExtra(EXTRA + "TO_PATH", "/file.wav"));
        assertEquals("url", await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("/file.wav", readCacheFile("elsewhere").getFilePath("url"));
        assertFalse(cache.isCached("url"));
    }

    @Test
    public void withoutNetworkDownloadFails() {
        // With a null active network, NetworkUtils.isConnected returns false, and the test expects
        // downloadFile to refuse.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cache.setCurrentFile("offline");
        assertFalse(cache.downloadFile(TRACKS + "tracks/1.wav"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Trace with capacity 2: first (with a file) and second (QUEUED) fill the map.
        // getCacheItem("first") makes second the least recent, so adding third evicts second.
        // Adding fourth then evicts first and deletes its file. The listener is called only once,
        // for first with success, because second had no file.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.MapListener() {
            @Override
            public void onFileDeleted(String fromUri, String toPath, boolean isSuccessful) {
                deleted.add(fromUri + " " + isSuccessful);
            }
        });
        File file = File.createTempFile("first", ".wav");
        map.setFilePath("first", file.getPath());
        map.setItemFlag("first", true);
        map.setItemState("second", CacheItem.DownloadState.QUEUED);
        map.getCacheItem("first");
        map.setItemFlag("third", true);
        assertTrue(map.isCached("first"));
        assertFalse(map.isCached("second"));
        map.setItemFlag("fourth", true);
        assertFalse(map.isCached("first"));
        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        assertEquals("first true", deleted.get(0));
    }
}
