package com.dallarix.remix.mantul;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.dallarix.remix.mantul.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dallarix.remix.mantul.extra.KEY");
        String action = "com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map when there is one, else the file's, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize(), null);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, intent.getStringExtra("com.dallarix.remix.mantul.extra.PATH"));
            cache.setItemFlag(key, true);
            cache.setItemState(key, CacheItem.DownloadState.DOWNLOADED);
            cache.save(this, fileName);
            action = "com.dallarix.remix.mantul.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // KEY, PATH and the AUTOPLAY extras go back as they came.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
