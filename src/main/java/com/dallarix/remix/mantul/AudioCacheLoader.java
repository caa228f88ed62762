/*
 * Loads a saved cache map on a worker thread and registers it with AudioCacheService under its
 * file name. Callers start it with a FILENAME extra and listen for one of three local broadcasts:
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.dallarix.remix.mantul;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.dallarix.remix.mantul.extra.FILENAME");
        String action;
        try {
            // The map gets the service's default size and no listener. putCache runs only if load
            // returns, so a failed read leaves the registry as it was.
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize(), null));
            action = "com.dallarix.remix.mantul.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is reported on its own, apart from other read errors.
            action = "com.dallarix.remix.mantul.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.dallarix.remix.mantul.AudioCacheLoader.broadcast.ERROR";
        }
        // FILENAME and MERGE_AND_DELETE go back as they came.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
