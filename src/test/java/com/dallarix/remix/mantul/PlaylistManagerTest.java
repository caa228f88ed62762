/*
 * Drives both playlist services through their intent-started jobs under Robolectric and checks
 * what each one reports. Each job is started with an intent that Host delivers to the service's
 * onStartCommand. The test collects local broadcasts until the expected number arrive, then checks
 * each one's action suffix and STATUS extra. Static members of the services are reached by
 * reflection by name, so the same test body runs against every class in SERVICES. Status checks
 * write STATUS straight into the service's SharedPreferences and read it back through the
 * services' static helpers.
 */
package com.dallarix.remix.mantul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of both playlist services, each started by intent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both classes are exercised in turn by every test; their static API is called only through
     * call, so neither class is referenced directly elsewhere.
     */
    private static final Class<?>[] SERVICES = {
            Audioplayer_1579963341_f38c992146_PlaylistManager.class, Audioplayer_1579962588_716739ef54_PlaylistManager.class};
    /**
     * One extras prefix serves both services, unlike actions and broadcasts, which take each
     * service's own prefix from getPrefix.
     */
    private static final String EXTRA = "com.dallarix.remix.mantul.PlaylistManager.extra.";

    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh Host, which
     * resets LocalBroadcastManager and the AudioCacheService caches.
     */
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Calls a static method of a service by name; the two services name some of them alike. */
    private static Object call(Class<?> type, String name, Object... args) throws Exception {
        // The first declared method with a matching name and argument count wins; parameter types
        // are not compared. It is invoked with a null receiver, so only static methods work.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(Class<?> type, String action) throws Exception {
        // The action is the service's prefix, then "action.", then the job name, for example
        // prefix + "action.EXPAND".
        return new Intent(host.app, type).setAction(call(type, "getPrefix") + "action." + action);
    }

    private Intent expand(Class<?> type, String file) throws Exception {
        // SAVE_AFTER_EXPANDING set to true is why a successful expand is expected to send two
        // broadcasts: PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        return intent(type, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intent and returns the service's broadcasts once it has sent count of them. */
    private List<Intent> run(Class<?> type, Intent intent, final int count) throws Exception {
        IntentFilter filter = new IntentFilter();
        // Success and failure events are all listened for, so a failing job still reaches the
        // count and is reported, instead of runUntil timing out after ten seconds.
        for (String event : new String[] {"PLAYLIST_SAVED", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(call(type, "getPrefix") + "broadcast." + event);
        }
        // An IntentFilter rejects an intent that carries a category the filter lacks, so listing
        // the default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                broadcasts.add(broadcast);
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // Clearing happens after registering and before starting, so only this job's broadcasts
        // are counted.
        broadcasts.clear();
        host.app.startService(intent);
        host.runUntil(() -> broadcasts.size() >= count);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // A copy is returned because the next run clears the shared list.
        return new ArrayList<>(broadcasts);
    }

    private static void assertEvent(Intent broadcast, String event, String status) {
        // The action is the assertion message, so a failure shows which event actually arrived.
        assertTrue(broadcast.getAction(), broadcast.getAction().endsWith("broadcast." + event));
        // A null expected status means the broadcast must carry no STATUS extra.
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private void assertTracks(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            titles.add(track.title);
        }
        // Titles must match the resource array exactly and in order.
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)), titles);
    }

    @Test
    public void loadExpandSaveThenLoadTheSavedFile() throws Exception {
        for (Class<?> type : SERVICES) {
            // Each service gets a file named after its class, so one service's saved file is never
            // found by the other.
            String file = type.getSimpleName();
            assertEvent(run(type, (Intent) call(type, "createLoadIntent", host.app, file), 1).get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

            // Expanding needs a current playlist; with none, it fails with ERROR_EXPANDING, as the
            // other test shows.
            call(type, "setCurrentPlaylist", new Playlist("mantul", "Header"));
            List<Intent> sent = run(type, expand(type, file), 2);
            assertEvent(sent.get(0), "PLAYLIST_EXPANDED", null);
            assertEvent(sent.get(1), "PLAYLIST_SAVED", null);
            assertTracks((Playlist) call(type, "getCurrentPlaylist"));
            // AudioService is told of the expanded playlist.
            Field playing = AudioService.class.getDeclaredField("playlist");
            playing.setAccessible(true);
            assertTracks((Playlist) playing.get(null));

            // The current playlist is cleared so that the load below has to rebuild it, including
            // its "mantul" id, from the saved file.
            call(type, "setCurrentPlaylist", (Object) null);
            Intent loaded = run(type, (Intent) call(type, "createLoadIntent", host.app, file), 1).get(0);
            assertEvent(loaded, "PLAYLIST_LOADED", null);
            assertEquals("mantul", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTracks((Playlist) call(type, "getCurrentPlaylist"));
        }
    }

    @Test
    public void failedAndCancelledJobsReportTheirStatus() throws Exception {
        for (Class<?> type : SERVICES) {
            String file = type.getSimpleName();
            call(type, "setCurrentPlaylist", new Playlist("mantul", "Header"));
            assertEvent(run(type, intent(type, "SAVE").putExtra(EXTRA + "FILENAME", file), 1).get(0), "PLAYLIST_SAVED", null);
            // Waiting 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given
            // next, so the load reports STALE.
            Thread.sleep(20);
            assertEvent(run(type, intent(type, "LOAD").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), 1).get(0), "PLAYLIST_NOT_LOADED", "STALE");
            // An empty file aborts the load; a broken one is an error.
            new FileOutputStream(host.app.getFileStreamPath(file)).close();
            assertEvent(run(type, (Intent) call(type, "createLoadIntent", host.app, file), 1).get(0), "PLAYLIST_NOT_LOADED", "LOADING");
            try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(file))) {
                out.write(1);
            }
            assertEvent(run(type, (Intent) call(type, "createLoadIntent", host.app, file), 1).get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
            // This SAVE carries no FILENAME extra and ends in ERROR_SAVING.
            assertEvent(run(type, intent(type, "SAVE"), 1).get(0), "ERROR", "ERROR_SAVING");
            call(type, "setCurrentPlaylist", (Object) null);
            assertEvent(run(type, expand(type, file), 1).get(0), "ERROR", "ERROR_EXPANDING");

            // CANCEL is only queued here. The next runUntil delivers it before the load intent,
            // and the cancellation still holds for the expand after it.
            host.app.startService(intent(type, "CANCEL"));
            assertEvent(run(type, (Intent) call(type, "createLoadIntent", host.app, file), 1).get(0), "ERROR", "CANCELLED_LOADING");
            call(type, "setCurrentPlaylist", new Playlist("mantul", "Header"));
            assertEvent(run(type, expand(type, file), 1).get(0), "ERROR", "CANCELLED_EXPANDING");
        }
    }

    @Test
    public void statusChecksReadTheStoredStatus() throws Exception {
        for (Class<?> type : SERVICES) {
            String prefix = (String) call(type, "getPrefix");
            // The first service exposes its status reader as readStatus, the second as getStatus.
            String read = type == SERVICES[0] ? "readStatus" : "getStatus";
            assertEquals(PlaylistStatus.UNKNOWN, call(type, read, host.app));
            // The preferences file name is the service prefix without its last character.
            SharedPreferences prefs = host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
            for (PlaylistStatus status : PlaylistStatus.values()) {
                // commit writes synchronously, so the read that follows sees the new value.
                prefs.edit().putString("STATUS", status.name()).commit();
                assertEquals(status, call(type, read, host.app));
                assertEquals(status == PlaylistStatus.EXPANDING, call(type, "isExpanding", host.app));
                assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                        call(type, "isLoadingOrExpanding", host.app));
                assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                        call(type, "isSavingOrExpanding", host.app));
            }
        }
    }
}
