/*
 * Saves a registered cache map to its app-private file on a worker thread and broadcasts SAVED or
 * ERROR with the FILENAME extra. The service goes to the foreground in onCreate through the shared
 * helper, which AudioCacheUpdater also calls. It finds the map through AudioCacheService.getCache,
 * so the map must be registered before the intent is handled.
 */
package com.dallarix.remix.mantul;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache services are started with startForegroundService, so they go to the foreground at
     * once, on the channel AudioCacheService made.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR stays the result when no map is registered under the name or when save throws.
        String action = "com.dallarix.remix.mantul.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                action = "com.dallarix.remix.mantul.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is copied here, while the loader and updater echo every extra of the
        // request.
        broadcast.putExtra("com.dallarix.remix.mantul.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
