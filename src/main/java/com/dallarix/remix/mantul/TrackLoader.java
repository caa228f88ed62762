/*
 * Resolves an AudioItem's path to a file on the device and reports it to the Callback. When the
 * cache holds the file and it exists on disk, onLoaded fires at once. Otherwise the loader
 * registers itself for the cache's local STATUS_CHANGE broadcasts, asks the cache to download, and
 * answers only the broadcast for its own path. On failure it unregisters, sends a message and code
 * through onStatus, then calls onLoaded with a null path.
 */
package com.dallarix.remix.mantul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's file through the AudioCache: at once when the file is cached, else by
 * downloading it and waiting for the cache to report the download's end.
 */
final class TrackLoader extends BroadcastReceiver {

    /**
     * On failure, onStatus always comes before onLoaded, and its code is one of the STATUS
     * constants below.
     */
    interface Callback {
        void onLoaded(TrackLoadResult result);

        void onStatus(String message, int code);
    }

    /** The download ended without the file. */
    static final int STATUS_FAILED = -1;
    /** The download could not be started. */
    static final int STATUS_NOT_STARTED = -3;

    private final Context context;
    private final AudioCache cache;
    private final AudioItem item;
    private final Callback callback;

    TrackLoader(Context context, AudioCache cache, AudioItem item, Callback callback) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.callback = callback;
    }

    void load() {
        // The cache entry and the file on disk must both exist. An entry whose file is gone falls
        // through to a new download. A null cache also falls through and then fails as not
        // started.
        if (cache != null && cache.hasCachedFile(item.path) && new File(cache.getFilePath(item.path)).exists()) {
            callback.onLoaded(new TrackLoadResult(cache.getFilePath(item.path)));
            return;
        }
        // The receiver is registered before the download request, so any status broadcast that the
        // request triggers finds it already in place.
        IntentFilter filter = new IntentFilter("com.dallarix.remix.mantul.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // fail also unregisters the receiver that was just registered.
        if (cache == null || !cache.download(item.path, false, false, null)) {
            fail(STATUS_NOT_STARTED);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every download shares this action, so only broadcasts whose FILE extra equals this
        // item's path count.
        if (!item.path.equals(intent.getStringExtra("com.dallarix.remix.mantul.extra.FILE"))) {
            return;
        }
        String status = intent.getStringExtra("com.dallarix.remix.mantul.extra.STATUS");
        // Statuses are compared by enum name. Statuses other than the three handled here leave the
        // receiver registered to wait for a later broadcast.
        if (CacheItem.DownloadState.DOWNLOADED.name().equals(status)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            callback.onLoaded(new TrackLoadResult(cache.getFilePath(item.path)));
        } else if (CacheItem.DownloadState.ERROR.name().equals(status)
                || CacheItem.DownloadState.CANCELLED.name().equals(status)) {
            fail(STATUS_FAILED);
        }
    }

    /**
     * Unregistering first means no later broadcast can produce a second result for this load.
     */
    private void fail(int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        callback.onStatus(context.getString(R.string.unable_to_load_track, item.title), code);
        callback.onLoaded(new TrackLoadResult(null));
    }
}
