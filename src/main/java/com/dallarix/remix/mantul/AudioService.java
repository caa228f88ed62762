/*
 * Plays one file at a time with a single MediaPlayer that lives from onCreate to onDestroy. Each
 * PLAY resets the player, prepares PATH synchronously and starts it, then puts the service in the
 * foreground. Its notification shows TITLE and the name of the playlist last passed to
 * onPlaylistLoaded or onPlaylistExpanded.
 */
package com.dallarix.remix.mantul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service: PLAY plays a file on the device with MediaPlayer, in the foreground
 * under a notification that names the track and the current playlist. The playlist services tell
 * it of that playlist.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.dallarix.remix.mantul.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.dallarix.remix.mantul.extra.PATH";
    static final String EXTRA_TITLE = "com.dallarix.remix.mantul.extra.TITLE";

    /**
     * Static so callers can set it without an instance, and volatile so a write from another
     * thread is seen by onStartCommand.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.0 (API 26); below that, the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        player = new MediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            try {
                // reset returns the player to idle, so setDataSource is accepted whether or not a
                // track was already playing.
                player.reset();
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
                // Read once into a local, so the null check and the use below see the same
                // playlist.
                Playlist current = playlist;
                startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, "audio_player")
                        .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                        .setContentText(current != null ? current.name : null)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true)
                        .build());
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable file stops the service for this start id only; a later start
                // request keeps it running.
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
