/*
 * Drives the player screen Audioplayer_1579963341_f38c992146 as Android would start it. launch
 * runs the services until the grid shows three tiles and the cache is bound, then checks the
 * tiles' text against R.array.track_titles in order. Each MediaPlayer shadow is collected as it is
 * created, so tests can check what played. Only tests that need downloads to succeed start the
 * local track server. The tests cover the grid's span count, the playlist status across two
 * launches, a tap that plays, a tap with no server, and long-press track info.
 */
package com.dallarix.remix.mantul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trackserver.TrackServer;

/** The player screen's jobs, started as Android starts it, with the app's services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Host host = new Host();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private HttpServer server;

    @Before
    public void start() {
        host.service(AudioCacheService.class);
        // Robolectric's MediaPlayer plays what it is told is a second of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are recorded in creation order, so players.get(0) is the first player the screen
        // creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the screen and waits until it lists the playlist's tracks. */
    private ActivityController<Audioplayer_1579963341_f38c992146> launch() throws Exception {
        final ActivityController<Audioplayer_1579963341_f38c992146> controller =
                Robolectric.buildActivity(Audioplayer_1579963341_f38c992146.class).setup();
        host.runUntil(() -> controller.get().trackGrid.getChildCount() == 3 && controller.get().audioCache != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            shown.add(((TextView) controller.get().trackGrid.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)), shown);
        return controller;
    }

    private String url(int index) {
        return host.app.getResources().getStringArray(R.array.track_files)[index];
    }

    @Test
    public void listsTheTracksInAGridThenFromTheSavedFile() throws Exception {
        ActivityController<Audioplayer_1579963341_f38c992146> first = launch();
        // The first launch builds the playlist and saves it, leaving SAVED. The second launch
        // below finds the saved file and reads FRESH.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1579963341_f38c992146_PlaylistManager.readStatus(host.app));
        Audioplayer_1579963341_f38c992146 activity = first.get();
        // Integer division of the grid's width by the preferred width; with these resources the
        // result is 2.
        assertEquals(activity.trackGrid.getWidth() / ScreenUtils.getPreferredWidth(activity),
                ((GridLayoutManager) activity.trackGrid.getLayoutManager()).getSpanCount());
        assertEquals(2, ((GridLayoutManager) activity.trackGrid.getLayoutManager()).getSpanCount());
        // Attached again, the grid computes the same count.
        ViewGroup parent = (ViewGroup) activity.trackGrid.getParent();
        parent.removeView(activity.trackGrid);
        parent.addView(activity.trackGrid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) activity.trackGrid.getLayoutManager()).getSpanCount());
        // The full lifecycle runs to destroy, so the second launch starts a new activity.
        first.pause().stop().destroy();

        launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1579963341_f38c992146_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tapDownloadsAndPlaysTheTrack() throws Exception {
        server = TrackServer.start();
        final Audioplayer_1579963341_f38c992146 activity = launch().get();
        // With the server up, the tap downloads track 0 into the cache. The first player must then
        // be STARTED on that cached file.
        activity.trackGrid.getChildAt(0).performClick();
        host.runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        String file = activity.audioCache.getFilePath(url(0));
        assertTrue(new File(file).exists());
        assertEquals(DataSource.toDataSource(file), players.get(0).getDataSource());
        // The playlist services told AudioService of the playlist, whose name its notification shows.
        Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.app_name), playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tapWithTheServerDownShowsTheLoadError() throws Exception {
        // No server runs in this test, so the load fails. The toast text matches the message
        // TrackLoader.fail builds from the first track's title, and no player is created.
        launch().get().trackGrid.getChildAt(0).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_load_track, "Morning Remix"), ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        server = TrackServer.start();
        final Audioplayer_1579963341_f38c992146 activity = launch().get();
        // Tapping tracks 0 and 2 caches their files. Track 1 is never downloaded.
        activity.trackGrid.getChildAt(0).performClick();
        activity.trackGrid.getChildAt(2).performClick();
        host.runUntil(() -> activity.audioCache.hasCachedFile(url(0)) && activity.audioCache.hasCachedFile(url(2)));
        String file = activity.audioCache.getFilePath(url(0));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dallarix");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remix");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
        // Reading track 2's file now throws IllegalArgumentException, so its tags cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity.audioCache.getFilePath(url(2))),
                new IllegalArgumentException("No tags"));

        // Title and message pairs for tiles 0 and 1. Tile 0 shows three tag lines followed by its
        // URL. Tile 1 shows only its URL.
        String[] expected = {"Morning Remix", "Dallarix\nRemix\nDance\n" + url(0), "Mantul Beat", url(1)};
        for (int i = 0; i < 2; i++) {
            // The dialog shown before the long press is captured, so the wait can tell when a new
            // dialog has replaced it.
            final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            activity.trackGrid.getChildAt(i).performLongClick();
            // Dialog 3, a ProgressDialog, shows first.
            host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // For tile i, the title is expected[2 * i] and the message is expected[2 * i + 1].
            assertEquals(expected[2 * i], activity.trackInfoTitle);
            assertEquals(expected[2 * i + 1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }

        // Track 2's tags fail to read, so the screen shows the unable_to_get_track_info toast
        // instead of a dialog.
        activity.trackGrid.getChildAt(2).performLongClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
